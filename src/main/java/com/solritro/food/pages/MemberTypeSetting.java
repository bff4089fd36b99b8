/*
 * Adds a new member type, or edits an existing one, by saving it to the server first and then
 * writing it to the local member-type table. When arguments are present, the fragment runs in edit
 * mode (isFlag is true): the fields are filled from the Bundle and the level field is locked. The
 * Finish button runs isValid and then starts a ThredTask, whose background thread calls update()
 * or insetData(). Each of those signs a parameter map, posts it, keeps the freshtime from the
 * reply, and writes the local row through getContentValue, which also stamps tableconfig. The
 * result comes back on the UI thread, which removes the loading view and then either closes the
 * activity with RESULT_OK or shows the error in a Prompt.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Selection;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.MemberType;
import com.solritro.food.pages.sql.TableConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员类型编辑
 */
public class MemberTypeSetting extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
    public static int PAGE_WIDTH = 615;// 页面的width

    private final String Tag = "MemberTypeSetting";
    private EditText vMenmber_name;// 会员名字
    private EditText basicinfo_et_off;// 会员折扣
    private EditText basicinfo_et_level;// 会员等级
    private Button basicInfo_notice;// 详细设置按钮,打开或关闭方法
    private ImageView notice;// 详细设置图片
    private EditText basicinfo_et_consumption;// 最小消费
    private EditText basicinfo_et_rebate;// 返利
    /**
     * Filled from the freshtime value of a successful server reply. getJsonFreshTime returns an
     * empty string when the key is missing or the reply is not JSON, so after a successful save
     * this is non-null but may be empty.
     */
    private String freshTime = null;// 服务器返回的刷新时间
    private LinearLayout basicInfo_notice_layout;// 详细设置点击区域
    /**
     * Tracks whether the detail image is shown. isNotice flips it on each click of
     * basicInfo_notice_layout, and it starts false to match the image being hidden in initView.
     */
    private boolean boo = false;// 点击时是用来判断是弹出窗口还是关闭窗口
    /**
     * True in edit mode; onActivityCreated sets it once from whether arguments exist. It chooses
     * the title, the ThredTask kind, whether the duplicate-level check runs and which columns
     * getContentValue writes.
     */
    private boolean isFlag = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.member_type_edit, container, false);
    }

    /**
     * Parcelable list taken from the arguments in edit mode; Destroy clears it and drops the
     * reference.
     */
    private ArrayList<ContentValues> list = null;
    /**
     * The arguments Bundle, and non-null only in edit mode. update(), isValid and
     * updateDT_MeberType read the original "level", "name" and "discount" from it, so it must stay
     * set until the save finishes.
     */
    private Bundle IncomingBundle = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts a background query of the local member types (QUERY_LEVEL). It yields no
        // ResultClass, so its UI-thread step only removes any loading view. It can run before
        // initView because queryType touches no views.
        new ThredTask(QUERY_LEVEL, null);
        initView();
        IncomingBundle = getArguments();
        if (IncomingBundle != null) {
            // Read before initData; after this point only Destroy uses it.
            list = getArguments().getParcelableArrayList("list");
            initData(IncomingBundle);
            isFlag = true;
        } else {
            isFlag = false;
        }
        // Runs after isFlag is set, because the title and whether the level field can take focus
        // depend on the mode.
        onTitle();
    }

    private void showLoading() {
        // Only one loading view is created. Its text says "modifying" or "adding" depending on
        // whether arguments came in, and the task's UI-thread callback calls removeLoading when it
        // ends.
        if (mLoading == null) {
            mLoading = new Loading(getActivity(), vMenmber_name);
            if (IncomingBundle != null) {
                mLoading.setText("正在修改");
            } else {
                mLoading.setText("正在新增");
            }
            mLoading.show();
        }
    }

    /**
     * 初始化VIEW
     */
    private void initView() {
        vMenmber_name = (EditText) getActivity().findViewById(R.id.basic_window_name);
        basicinfo_et_off = (EditText) getActivity().findViewById(R.id.basicinfo_et_off);
        basicinfo_et_level = (EditText) getActivity().findViewById(R.id.basicinfo_et_level);
        basicinfo_et_consumption = (EditText) getActivity().findViewById(R.id.basicinfo_et_consumption);
        // Consumption, rebate, discount and name all select their whole text on focus. For
        // consumption and rebate, the Clicks handler also reselects on each tap, so typing
        // replaces the whole value.
        basicinfo_et_consumption.setSelectAllOnFocus(true);
        basicinfo_et_consumption.setOnClickListener(new Clicks());
        basicinfo_et_rebate = (EditText) getActivity().findViewById(R.id.basicinfo_et_rebate);
        basicinfo_et_rebate.setSelectAllOnFocus(true);
        basicinfo_et_rebate.setOnClickListener(new Clicks());
        basicInfo_notice = (Button) getActivity().findViewById(R.id.basicInfo_notice);
        notice = (ImageView) getActivity().findViewById(R.id.notice);
        basicInfo_notice_layout = (LinearLayout) getActivity().findViewById(R.id.basicInfo_notice_layout);
        basicinfo_et_off.setSelectAllOnFocus(true);
        vMenmber_name.setSelectAllOnFocus(true);
        // The detail image starts hidden, in line with boo starting false.
        notice.setVisibility(View.GONE);
        basicinfo_et_off.setVisibility(View.VISIBLE);
        basicInfo_notice.setOnClickListener(new Clicks());
        basicInfo_notice_layout.setOnClickListener(new Clicks());
    }

    /**
     * 填充数据
     *
     * @param bd
     */
    private void initData(Bundle bd) {
        vMenmber_name.setText(bd.getString("name", ""));
        basicinfo_et_level.setText(bd.getString("level", ""));
        // Minimum consumption is shown through formatDouble, while rebate and discount are shown
        // through getDecimalToPercent. On save, the rebate text is divided by 100 again.
        basicinfo_et_consumption.setText(formatDouble(bd.getDouble("miniconsume")));
        basicinfo_et_rebate.setText(getDecimalToPercent(bd.getDouble("return")) + "");
        basicinfo_et_off.setText(getDecimalToPercent(bd.getDouble("discount")) + "");
    }

    private void showPrompt(String mesg) {
        // A prompt with a single confirm button and no callback, anchored to the name field; it
        // replaces the current mPrompt reference.
        mPrompt = new Prompt(getActivity(), vMenmber_name).setText(mesg).setSureButton("确定", null).show();
    }

    // --------------*********数据库交互************---------------

    /**
     * 修改数据
     *
     * @return
     */
    private ResultClass update() {
        // rc starts as a success. The branches below overwrite it on a connection failure, on a
        // server state other than 1, or when the local update fails.
        ResultClass rc = new ResultClass();
        rc.result = true;
        rc.mesg = "修改会员类型成功";
        Bundle userBundle = UserAuth.getLoginInfo();
        int merchantid = userBundle.getInt("merchantid");
        String oper = userBundle.getString("user");
        String mDeviceid = userBundle.getString("deviceid");
        int storeid = userBundle.getInt("storeid");
        //获取当前版本号和名称
        int versioncode = Function.getVersionCode(getActivity());
        String versionname = Function.getVersionName(getActivity());
        String act = "chgMemberType";
        Map<String, Object> map = new HashMap<String, Object>();
        // The version code and version name are joined with an underscore.
        map.put("appversion", versioncode + "_" + versionname);
        map.put("appos", "android_pad_food");
        map.put("oper", oper);
        map.put("deviceid", mDeviceid);
        map.put("merchantid", merchantid);
        map.put("storeid", storeid);
        map.put("member", getMemberName());//需要修改的值
        // The level sent is the one passed in, not the field text, so the server finds the record
        // by its original level. The level field cannot take focus in edit mode anyway.
        map.put("level", IncomingBundle.getString("level"));//原始id
        // Sent as a parsed double, whereas insetData sends the raw field text.
        map.put("miniconsume", getMiniconsume());
        Log.e("cff", getMiniconsume() + "");
        // The rebate field holds a percentage: "5" becomes 0.05, and an empty field reads as
        // "0.00", giving 0.0. Text that is not a number throws here, which is why isValid checks
        // it before a save.
        double r = Double.valueOf(getMemberRebate()) / 100;
        Log.e("cff", r + "");
        map.put("return", r);
        map.put("valid", 1);

        // The discount text goes through getPercentToDouble and is sent the same way in both
        // branches below.
        double dis = getPercentToDouble(getMemberDiscount());
        Log.e("cff", dis + "");
        Log.e("cff", IncomingBundle.getDouble("discount") + "");
        if (dis != IncomingBundle.getDouble("discount")) {
            Log.e("cff", "折扣为:" + dis);
            map.put("discount", dis);

        } else {
            map.put("discount", dis);

        }
        logE("MemberTypeSetting---map", map.toString());
        // The signature and the packed payload are both built from the same map, so every key must
        // be in place before these two calls.
        String sign = Function.getSign(act, map);
        String p = Function.getP(map);
        String param = getPostParam(act, p, sign);
        // A blocking POST on this worker thread. result[0] is read as a status code, where 0 means
        // the connection failed, and result[1] is read as the reply body.
        String[] result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, param);
        // If the fragment was destroyed during the request, the reply is not read and nothing is
        // written locally.
        if (isDestroy || getActivity() == null) {
            return rc;
        }
        Log.e("cff", "服务器返回的result为:" + Arrays.toString(result));
        Bundle bundle = JsonParser.parseHttpRes(result[1]);
        Log.d("cff", "bundle对象为:" + bundle);
        // Integer.valueOf throws if result[0] is not numeric.
        int resCode = Integer.valueOf(result[0]).intValue();
        if (resCode == 0) {
            rc.result = false;
            rc.mesg = "修改会员类型失败(连接失败)";
        } else {
            Bundle bd = JsonParser.parseHttpRes(result[1]);
            int state = bd.getInt("state");
            if (state == 1) {
                // Only on state 1 is the freshtime inside the mesg JSON kept and the local row
                // updated. If the local step fails, rc becomes a failure with a message saying the
                // cloud copy was saved.
                freshTime = getJsonFreshTime(bd.getString("mesg"));
                rc = updateDT_Discount(rc);
            } else {
                rc.result = false;
                rc.mesg = bd.getString("mesg");
                // An empty server message is replaced with a local "data format error" text.
                rc.mesg = rc.mesg.equals("") ? "修改会员类型失败,数据格式错误." : rc.mesg;
            }
        }
        return rc;
    }

    /**
     * 新增数据
     *
     * @return
     */
    private ResultClass insetData() {
        // Same flow as update(), but with act addMemberType and every value taken from the fields;
        // on state 1 the row is inserted locally instead of updated.
        ResultClass rc = new ResultClass();
        rc.result = true;
        rc.mesg = "新增会员类型成功";
        Bundle userBundle = UserAuth.getLoginInfo();
        int merchantid = userBundle.getInt("merchantid");
        String oper = userBundle.getString("user");
        String mDeviceid = userBundle.getString("deviceid");
        int storeid = userBundle.getInt("storeid");
        //获取当前版本号和名称
        int versioncode = Function.getVersionCode(getActivity());
        String versionname = Function.getVersionName(getActivity());
        String act = "addMemberType";
        Map<String, Object> map = new HashMap<>();
        map.put("appversion", versioncode + "_" + versionname);
        map.put("appos", "android_pad_food");
        map.put("oper", oper);
        map.put("deviceid", mDeviceid);
        map.put("merchantid", merchantid);
        map.put("storeid", storeid);

        map.put("member", getMemberName());
        // Level and minimum consumption are sent as trimmed field text, not as parsed numbers.
        map.put("level", basicinfo_et_level.getText().toString().trim());
        Log.e("cff", basicinfo_et_level.getText().toString().trim() + "");
        map.put("miniconsume", basicinfo_et_consumption.getText().toString().trim());
        Log.e("cff", basicinfo_et_consumption.getText().toString().trim() + "");
        double r = Double.valueOf(getMemberRebate()) / 100;
        Log.e("cff", r + "");
        map.put("return", r);
        // The discount field is a whole percentage, so "85" becomes 0.85. getContentValue stores
        // the same value locally for a new type.
        double discount = Double.valueOf(getMemberDiscount()) / 100;
        Log.e("cff", discount + "");
        map.put("discount", discount);
        logE("MemberTypeSetting---map", map.toString());
        String sign = Function.getSign(act, map);
        String p = Function.getP(map);
        String param = getPostParam(act, p, sign);
        String[] result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, param);
        // As in update(), a destroyed fragment ends the task without touching the local database.
        if (isDestroy || getActivity() == null) {
            return rc;
        }
        Log.e("cff", Arrays.toString(result));
        Bundle bundle = JsonParser.parseHttpRes(result[1]);
        Log.d("cff", bundle + "");
        int resCode = Integer.valueOf(result[0]).intValue();
        if (resCode == 0) {
            rc.result = false;
            rc.mesg = "新增会员类型失败(连接失败)";
        } else {
            Bundle bd = JsonParser.parseHttpRes(result[1]);
            int state = bd.getInt("state");
            if (state == 1) {
                freshTime = getJsonFreshTime(bd.getString("mesg"));
                // insetDT_MeberType turns rc into a failure if the local insert fails after the
                // server has accepted the type.
                rc = insetDT_MeberType(rc);
            } else {
                rc.result = false;
                rc.mesg = bd.getString("mesg");
                rc.mesg = rc.mesg.equals("") ? "新增会员类型失败,数据格式错误." : rc.mesg;
            }
        }
        return rc;
    }

    /**
     * 查询本地已有的会员等级
     */
    private void queryType() {
        // Runs on the ThredTask worker thread, and dbDestory releases the helper once the query
        // returns.
        DatabaseHelper dh = getDh();
        MemberType.queryMemberNames(dh.getDb());
        dbDestory(dh);
    }

    private String getPostParam(String act, String p, String sign) {
        // Builds the form body. r is a random number, so no two bodies are equal; p and sign are
        // inserted as given, with no encoding here.
        return "act=" + act + "&p=" + p + "&sign=" + sign + "&r=" + Math.random();
    }

    /**
     * Task kinds for ThredTask: UPDATE and NEW save and hand back a ResultClass, while QUERY_LEVEL
     * hands back null.
     */
    private final int ASYNCTASK_UPDATE = 1;
    private final int ASYNCTASK_NEW = 2;
    private final int QUERY_LEVEL = 3;

    /**
     * 得到用户填入最小消费
     *
     * @return
     */
    private double getMiniconsume() {
        // An empty field counts as 0. Any other text must parse as a double, or Double.valueOf
        // throws; isValid refuses such text before the save.
        return basicinfo_et_consumption.getText().toString().trim().equals("") ? 0 : Double.valueOf(basicinfo_et_consumption.getText().toString().trim());
    }

    /**
     * Starts its work on a new thread as soon as it is constructed, then passes the result to the
     * UI thread; callers never keep the instance.
     */
    private class ThredTask {
        public ThredTask(final int what, final Bundle args) {
            // No thread starts once the fragment is destroyed or detached.
            if (isDestroy || getActivity() == null) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ResultClass rc = new ResultClass();
                    rc.result = true;
                    switch (what) {
                        case ASYNCTASK_UPDATE:
                            rc = update();
                            break;
                        case ASYNCTASK_NEW:
                            rc = insetData();// 新增
                            break;
                        case QUERY_LEVEL:
                            queryType();
                            // The null is never read, because the UI-thread switch has no case for
                            // QUERY_LEVEL.
                            rc = null;
                            break;
                        default:
                            break;
                    }
                    runOnUiThread(what, rc);
                }
            }).start();
        }

        private void runOnUiThread(final int what, final ResultClass rc) {
            // Checked again here because the fragment may have been destroyed while the worker
            // ran.
            if (isDestroy) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked a third time because the posted Runnable runs later still.
                    if (isDestroy || getActivity() == null) {
                        return;
                    }
                    // The loading view is removed for every task kind before any result is shown.
                    removeLoading();
                    switch (what) {
                        case ASYNCTASK_UPDATE:
                            // 修改
                            if (rc.result) {
                                // After a successful save, the cached level map is emptied, the
                                // success message is shown and the activity closes with RESULT_OK.
                                MemberType.CATEGORY.clear();
                                showTips(rc.mesg);
                                finishs();
                            } else {
                                // On failure the screen stays open and the message is shown with a
                                // close button. The message comes from the server or from one of
                                // the local texts.
                                mPrompt = new Prompt(getActivity(), basicinfo_et_off).setSureButton(getResources().getString(R.string.close), null).setText(rc.mesg).show();
                            }
                            break;
                        case ASYNCTASK_NEW:
                            // 新增
                            if (rc.result) {
                                MemberType.CATEGORY.clear();
                                showTips(rc.mesg);
                                finishs();
                            } else {
                                mPrompt = new Prompt(getActivity(), basicinfo_et_off).setSureButton(getResources().getString(R.string.close), null).setText(rc.mesg).show();
                            }
                            break;
                        default:
                            break;
                    }
                }

            });
        }
    }

    /**
     * 修改成功数据返回数据库的DT_MeberType表
     */
    private ResultClass updateDT_Discount(ResultClass rc) {
        // A thin wrapper whose result is exactly that of updateDT_MeberType.
        rc = updateDT_MeberType(rc);
        return rc;
    }

    /**
     * 获取成功数据返回数据库的DT_MeberType表时使用的FRESHTIME
     *
     * @param json
     * @return
     */
    private String getJsonFreshTime(String json) {
        // Defaults to an empty string, which is what comes back when the JSON cannot be parsed or
        // its freshtime is missing or null.
        String Time = "";
        try {
            JSONObject obj = new JSONObject(json);
            if (!obj.isNull("freshtime")) {
                Time = obj.getString("freshtime");
                Log.d("MemberTypeSetting   JsonTime", Time);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Time;
    }

    /**
     * 把tableconfig时间数据插入或修改到本地tableconfig表中
     *
     * @param db
     * @param TableName
     * @param Merchantid
     * @param Storeid
     * @param FreshTime
     * @return
     */
    private boolean insertTableConfig(SQLiteDatabase db, String TableName, int Merchantid, int Storeid, String FreshTime) {
        // One tableconfig entry per table name, marked valid and carrying the new fresh time.
        // TableConfig.operation stores it and returns a boolean, which getContentValue does not
        // check.
        ContentValues values = new ContentValues();
        values.put("tc_merchantid", Merchantid);
        values.put("tc_storeid", Storeid);
        values.put("tc_tablename", TableName);
        values.put("tc_valid", 1);
        values.put("tc_freshtime", FreshTime);
        return TableConfig.operation(db, values, TableName);
    }

    /**
     * 服务器时间为空时使用本地时间代替
     *
     * @return
     */
    private String getTimes() {
        // Falls back to the local time from Function.getDateTime only when freshTime is null; an
        // empty string is kept as is.
        if (freshTime == null) {
            freshTime = Function.getDateTime(0, null);
        }
        return freshTime;
    }

    /**
     * 得到会员的名字
     *
     * @return
     */
    private String getMemberName() {
        return vMenmber_name.getText().toString().trim();
    }

    /**
     * 得到会员等级的内容
     *
     * @return
     */
    private String getMemberLevel() {
        return basicinfo_et_level.getText().toString().trim();
    }

    /**
     * 得到会员折扣内容
     *
     * @return
     */
    private String getMemberDiscount() {
        return basicinfo_et_off.getText().toString().trim();
    }

    /**
     * 得到会员返利内容
     *
     * @return
     */
    private String getMemberRebate() {
        // A blank field counts as "0.00", so the later Double.valueOf and division by 100 give 0.0
        // instead of throwing.
        return basicinfo_et_rebate.getText().toString().trim().equals("") ? "0.00" : basicinfo_et_rebate.getText().toString().trim();
    }

    /**
     * 修改数据成功后返回到时间和本地数据库,是否创建成功
     *
     * @param rc 用来返回成功或失败信息
     * @return
     */
    private ResultClass updateDT_MeberType(ResultClass rc) {
        // Runs on the worker thread after the server accepted the change. Rows are matched on the
        // original level from the arguments. In edit mode getContentValue writes no mt_level, so
        // the level column stays as it was, and it also writes tableconfig on the same database.
        DatabaseHelper dh = getDh();
        // 修改数据
        if (!dh.update("DT_MemberType", getContentValue(dh.getDb()), "mt_level = ?", new String[]{IncomingBundle.getString("level")})) {
            rc.result = false;
            rc.mesg = "修改会员类型已经保存于云端，本地保存会员类型信息失败。";
        }
        dbDestory(dh);
        return rc;
    }

    /*
     * 新增数据到本地数据库,是否创建成功
     * @param rc 用来返回成功或失败信息
     *
     * @return
     */
    private ResultClass insetDT_MeberType(ResultClass rc) {
        // getContentValue writes the tableconfig entry on this same database before the insert
        // runs.
        DatabaseHelper dh = getDh();
        // 新增数据
        if (!MemberType.insert(dh.getDb(), getContentValue(dh.getDb()))) {
            rc.result = false;
            rc.mesg = "新增会员类型已经保存于云端，本地保存会员类型信息失败。";
        }
        dbDestory(dh);
        return rc;
    }

    /*
     * 组装本地保存的会员类型数据,并更新tableconfig的刷新时间
     *
     * @param db
     *
     * @return
     */
    private ContentValues getContentValue(SQLiteDatabase db) {
        // Builds the row for the local table and, as a side effect, records the fresh time in
        // tableconfig. It returns an empty ContentValues when no user is logged in.
        ContentValues values = new ContentValues();
        // 未登录则退出
        if (!UserAuth.validLogin()) {
            return values;
        }
        // Edit mode writes only the editable columns: name, operator, minimum consumption,
        // discount and rebate, plus the fresh time when the server gave one.
        if (isFlag) {
            // freshTime is non-null here because getJsonFreshTime runs before this method in both
            // save paths. An empty value skips both the column and the tableconfig write.
            if (!freshTime.equals("")) {// 时间为空时，不新增
                values.put("mt_freshtime", freshTime);
                Bundle loginInfo = UserAuth.getLoginInfo();
                int Merchantid = loginInfo.getInt("merchantid");
                int storeid = loginInfo.getInt("storeid");
                insertTableConfig(db, MemberType.getTableName(), Merchantid, storeid, freshTime);
            }

            values.put("mt_name", getMemberName());
            values.put("mt_operuser", UserAuth.getLoginInfo().getString("user"));
            values.put("mt_miniconsume", getMiniconsume());
            values.put("mt_discount", getPercentToDouble(basicinfo_et_off.getText().toString().trim()));
            values.put("mt_return", Double.valueOf(getMemberRebate()) / 100);

        } else {
            if (!freshTime.equals("")) {// 时间为空时，不新增
                values.put("mt_freshtime", freshTime);
                Bundle loginInfo = UserAuth.getLoginInfo();
                int Merchantid = loginInfo.getInt("merchantid");
                int storeid = loginInfo.getInt("storeid");
                insertTableConfig(db, MemberType.getTableName(), Merchantid, storeid, freshTime);
            }
            // New mode writes the full row, including store, merchant, add time, level and the
            // valid flag.
            Bundle bd = UserAuth.getLoginInfo();
            values.put("mt_storeid", bd.getInt("storeid"));
            values.put("mt_merchantid", bd.getInt("merchantid"));
            values.put("mt_addtime", Function.getDateTime(0, null));
            // Put unconditionally, so a new type gets an empty string as its fresh time when the
            // server gave none.
            values.put("mt_freshtime", freshTime);
            values.put("mt_level", basicinfo_et_level.getText().toString().trim());
            values.put("mt_valid", 1);
            values.put("mt_name", getMemberName());
            values.put("mt_operuser", bd.getString("user"));
            values.put("mt_miniconsume", getMiniconsume());
            values.put("mt_return", Double.valueOf(getMemberRebate()) / 100);
            // Uses the same percentage-to-decimal rule as the request, so "85" gives 0.85; edit
            // mode uses getPercentToDouble instead.
            values.put("mt_discount", Double.valueOf(getMemberDiscount()) / 100);
            logE("++++++", values.toString());
        }
        return values;
    }

    /**
     * Each wired view gets its own instance, and the switch picks the action by view id; ids
     * without a case do nothing.
     */
    private class Clicks implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.basicInfo_notice_layout:
                    isNotice(boo);
                    break;
                case R.id.basicinfo_et_consumption:
                    // The text is set back trimmed, then the whole value is selected so the next
                    // keystroke replaces it.
                    basicinfo_et_consumption.setText(basicinfo_et_consumption.getText().toString().trim());
                    Selection.selectAll(basicinfo_et_consumption.getText());
                    break;
                case R.id.basicinfo_et_rebate:
                    basicinfo_et_rebate.setText(basicinfo_et_rebate.getText().toString().trim());
                    Selection.selectAll(basicinfo_et_rebate.getText());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 展开或收起详细设置
     *
     * @param isOpen
     */
    @SuppressLint("NewApi")
    private void isNotice(boolean isOpen) {
        // isOpen is the current state held in boo. True collapses the detail image and shows the
        // mm_down background; false expands it and shows mm_up. boo is then flipped to match.
        if (isOpen) {
            notice.setVisibility(View.GONE);
            basicInfo_notice.setBackground(getResources().getDrawable(R.drawable.mm_down));
            boo = false;
        } else {
            notice.setVisibility(View.VISIBLE);
            basicInfo_notice.setBackground(getResources().getDrawable(R.drawable.mm_up));
            boo = true;
        }

    }

    /**
     * 判断是否符合提交条件
     *
     * @return
     */
    private boolean isValid() {
        // Checks run in order and stop at the first failure, each showing its own tip.
        String name = getMemberName();
        if (name.equals("")) {
            showTips("会员名称不能为空");
            return false;
        }

        if (getMemberLevel().equals("") || getMemberLevel() == null) {
            showTips("会员等级不能为空");
            return false;
        }
        if (getMemberDiscount().equals("") || getMemberDiscount() == null) {
            showTips("会员折扣不能为空");
            return false;
        }
        // The discount must be a whole number. Input such as "8.5" is treated as 0 and shows the
        // tip.
        int discount;
        try {
            discount = Integer.valueOf(getMemberDiscount());
        } catch (NumberFormatException e) {
            discount = 0;
        }
        if (discount <= 0 || discount > 100) {// 校验输入的折扣，只能输入1~100之间的整数
            showTips("请输入正确的折扣，1~100之间的整数");
            return false;
        }
        // Only checks that the rebate parses as a number; any number passes, negative ones
        // included.
        try {
            Double.valueOf(getMemberRebate());
        } catch (NumberFormatException e) {
            showTips("请输入正确的返利");
            return false;
        }
        // Parses the minimum consumption, with blank counting as 0.
        try {
            getMiniconsume();
        } catch (NumberFormatException e) {
            showTips("请输入正确的最小消费");
            return false;
        }
        // In edit mode a save is refused when the name equals the passed-in name and the entered
        // discount equals the passed-in discount after its int cast. If only rebate or minimum
        // consumption changed, the save is refused as well.
        if (isFlag) {
            if (IncomingBundle.getString("name").equals(name) && discount == (int) IncomingBundle.getDouble("discount")) {
                showPrompt("没有修改，不能提交完成");
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    // ============================工具函数====================================

    public void Destroy() {
        // Calling it again does nothing, since the field is null by then.
        if (list != null) {
            list.clear();
            list = null;
        }
    }

    private void finishs() {
        if (isDestroy || getActivity() == null) {
            return;
        }
        // The caller gets RESULT_OK with state "OK" whether or not a save happened, because the
        // back button also ends here.
        Intent intent = new Intent();
        intent.putExtra("state", "OK");
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
        // No enter animation (0), and goout_right as the exit animation.
        getActivity().overridePendingTransition(0, R.anim.goout_right);
    }

    // =======================系统工具函数===========================================
    // 返回上一级-按钮事件监听
    @Override
    public void onBackClick() {
        // Back reports RESULT_OK through finishs without saving.
        finishs();
    }

    // 新增确定按钮事件监听
    @Override
    public void onConfirmClick() {

    }

    // 完成按钮事件监听
    @Override
    public void onFinishClick() {
        if (isDestroy || getActivity() == null) {
            return;
        }
        // The duplicate check runs only for new types. The typed level is compared as text with
        // each key of MemberType.CATEGORY, so "3" matches key 3 but "03" does not.
        if (isValid()) {
            final String levelStr = basicinfo_et_level.getText().toString().trim();
            if (!isFlag) {//新增会员,判断级别
                for (Map.Entry<Integer, String> entry : MemberType.CATEGORY.entrySet()) {
                    int val = entry.getKey();
                    if (levelStr.equals(val + "")) {
                        showTips("该会员级别已存在!");
                        return;
                    }
                }
            }
            // The loading view is shown before the worker starts, and the worker's UI-thread
            // callback removes it.
            showLoading();
            if (isFlag) {
                new ThredTask(ASYNCTASK_UPDATE, null);
            } else {
                new ThredTask(ASYNCTASK_NEW, null);
            }
        }
    }

    @Override
    public void onCloseClick() {

    }

    @SuppressLint("NewApi")
    @Override
    public void onTitle() {
        // 取得标题TEXTVIEW实例
        if (isDestroy || getActivity() == null) {
            return;
        }
        if (isFlag) {
            TextView title = (TextView) getActivity().findViewById(R.id.windowTop_center);
            title.setText(getResources().getString(R.string.member_lv_type_update));
            // In edit mode the level field cannot take focus, because both the request and the
            // local update find the record by the level that was passed in.
            basicinfo_et_level.setFocusable(false);
            basicinfo_et_level.setBackground(null);
        } else {
            TextView title = (TextView) getActivity().findViewById(R.id.windowTop_center);
            title.setText(getResources().getString(R.string.member_lv_type_add));
        }
    }

    @Override
    public void setResults(Bundle bundle) {

    }

    @Override
    public String getClassName() {
        return null;
    }

}
