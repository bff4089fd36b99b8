/*
 * Shows the store's member types from the local database in a list, and lets the user open an
 * editor for a new or existing type or delete one with a long press. Loading and deleting both run
 * in mAsyncTask. doInBackground either reads rows through initData2 or calls deleteMemberType,
 * which posts to the cloud API and then deletes locally. onPostExecute applies the result on the
 * UI thread. A reload goes through the mDelay handler after onActivityCreated and after a
 * successful delete, and onActivityResult starts one directly when the editor returns RESULT_OK.
 * intitView must run before show or hide, because both use member_progress.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员设置类
 * 列出门店中的所有会员类型, 并可以新建会员类型.
 */
public class MemberType extends BasicFragment {

    private final String Tag = "MemberType"; /** Log打印 */

    /**
     * Request codes for the editor activity; onActivityResult treats both the same way and reloads
     * the list on RESULT_OK.
     */
    private final int RequestUpdate = 1;
    private final int RequestNew = 2;

    /**
     * Passed as the first argument to mAsyncTask.execute and written back under "what" in the
     * result Bundle, so onPostExecute knows which branch ran.
     */
    static final int ASYNCTASK_MESSAGE = 168;      //　获取会员类型列表
    static final int ASYNCTASK_DELETE = 169;  //删除会员类型

    /** 查询期间显示的加载动画 */
    private RelativeLayout member_progress;
    private ListView listView;
    private Button membertype_new;
    /**
     * Rows behind the adapter; null before the first load and after Destroy, and getCount reports
     * 0 in both cases.
     */
    private List<ContentValues> data = null;
    private Adapter adapter;

    /**
     * Message code for mDelay; handling it starts a reload task.
     */
    private final int MESSAGE = 9527;

    /**
     * Raw response from HttpConnect.urlConnectPost: index 0 is parsed as an integer status, where
     * 0 means the connection failed, and index 1 holds the body.
     */
    private String[] result;

    /**
     * Shared between the worker thread, which sets it in doInBackground and deleteMemberType, and
     * the UI thread, which reads it in the delete branch of onPostExecute.
     */
    private ResultClass rc;
    /**
     * Set from the "freshtime" field of a successful delete response when that field is present;
     * otherwise it keeps its previous value.
     */
    private String JsonFreshTime = "";
    /**
     * 异步加载
     */
    private class mAsyncTask extends AsyncTask<Integer, Integer, Bundle> {

        /**
         * Each reload builds a new mAsyncTask, so every task has its own loaded list.
         */
        private List<ContentValues> loaded;

        @Override
        protected Bundle doInBackground(Integer... params) {
            Bundle bundle = new Bundle();
            // An empty bundle has no "what" key, so onPostExecute, if it gets past its own check,
            // only hides the progress view.
            if (isDestroy || getActivity() == null) {
                return bundle;
            }

            // rc starts as a success for every task; only the delete branch replaces it, with
            // whatever deleteMemberType returns.
            rc = new ResultClass();
            rc.result = true;

            switch (params[0]) {
                case ASYNCTASK_MESSAGE:
                    // The list is loaded on the background thread and handed to data in
                    // onPostExecute, right before adapterNotify.
                    loaded = initData2();
                    bundle.putInt("what", ASYNCTASK_MESSAGE);
                    break;
                case ASYNCTASK_DELETE:
                    // params[1] is the member-type level supplied by the long-press confirm
                    // handler.
                    rc = deleteMemberType(params[1]);
                    bundle.putInt("what", ASYNCTASK_DELETE);
                    break;
            }
            return bundle;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            super.onPostExecute(result);
            if (isDestroy || getActivity() == null) {
                return;
            }

            // The progress view is hidden for every outcome, including a bundle without "what".
            hide();

            // 0 matches neither case, so a missing key does nothing more.
            int what = 0;
            if (result.containsKey("what")) {
                what = result.getInt("what");
            }
            switch (what) {
                case ASYNCTASK_MESSAGE:
                    // The static CATEGORY list on the sql MemberType class is cleared and dropped
                    // after every reload, and again after a successful delete.
                    if (com.solritro.food.pages.sql.MemberType.CATEGORY != null) {
                        com.solritro.food.pages.sql.MemberType.CATEGORY.clear();
                        com.solritro.food.pages.sql.MemberType.CATEGORY = null;
                    }
                    data = loaded;
                    adapterNotify();
                    break;
                case ASYNCTASK_DELETE:
                    if (isDestroy) {
                        return;
                    }

                    // Closes the Loading dialog that the long-press confirm handler opened before
                    // starting the delete.
                    removeLoading();

                    if (rc.result) {
                        if (com.solritro.food.pages.sql.MemberType.CATEGORY != null) {
                            com.solritro.food.pages.sql.MemberType.CATEGORY.clear();
                            com.solritro.food.pages.sql.MemberType.CATEGORY = null;
                        }
                        showTips(rc.mesg);
                        // On success a reload is queued through mDelay, which shows the progress
                        // view again; adapterNotify redraws the rows still held until that reload
                        // assigns the new list.
                        mDelaySendMessge(MESSAGE);
                        adapterNotify();
                    } else {
                        // On failure the message is shown in a Prompt anchored on the new-type
                        // button, with a confirm button that has no action.
                        mPrompt = new Prompt(getActivity(), membertype_new).setSureButton(getResources().getString(R.string.confirm), null).setText(rc.mesg).show();
                    }
                    break;
            }
        }
    }

    /**
     * Handles only the new-type button; other ids fall through.
     */
    private class Clicks implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.membertype_new:
                    logE(Tag, "___点点__");
                    // Unlike a row click, no parameter bundle is attached, and the result comes
                    // back as RequestNew.
                    Intent intent = new Intent(getActivity(), WindowActivity.class);
                    intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "MemberTypeSetting");
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivityForResult(intent, RequestNew);
                    getActivity().overridePendingTransition(R.anim.goin_right, 0);
                    break;
            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.member_type, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // intitView must come first: mDelaySendMessge calls show(), which needs member_progress.
        intitView();
        mDelaySendMessge(MESSAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code, and cancelled results, are ignored.
        if ((requestCode == RequestUpdate || RequestNew == requestCode) &&
                resultCode == Activity.RESULT_OK) {
            logE(Tag, "返回");
            mAsyncTask mAsyncTask = new mAsyncTask();
            mAsyncTask.execute(ASYNCTASK_MESSAGE);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mDelay = new Handler() {
        public void handleMessage(Message msg) {
            if (!isDestroy)
                switch (msg.what) {
                    case MESSAGE:
                        mAsyncTask mAsyncTask = new mAsyncTask();
                        mAsyncTask.execute(ASYNCTASK_MESSAGE);
                        break;
                }
        }


    };

    /**
     * Shows the progress view, drops any queued message with the same code, then sends a new one
     * at once. Calls made before the handler runs therefore collapse into one reload.
     */
    private void mDelaySendMessge(int i) {
        show();
        if (mDelay != null) {
            RemovemDelay(i);
            mDelay.sendEmptyMessage(i);
        }
    }

    private void RemovemDelay(int i) {
        if (mDelay != null && mDelay.hasMessages(i))
            mDelay.removeMessages(i);
    }

    /**
     * Views are looked up through the activity, not the fragment's own view; initAdapter returns
     * the same adapter on later calls.
     */
    private void intitView() {
        member_progress = (RelativeLayout) getActivity().findViewById(R.id.member_progress);
        listView = (ListView) getActivity().findViewById(R.id.membertype_list);
        membertype_new = (Button) getActivity().findViewById(R.id.membertype_new);
        membertype_new.setOnClickListener(new Clicks());
        listView.setAdapter(initAdapter());
    }

    /**
     * 显示加载动画
     */
    private void show() {
        member_progress.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏加载动画
     */
    private void hide() {
        member_progress.setVisibility(View.GONE);
    }

    /**
     * Runs on the worker thread: opens a DatabaseHelper, queries all member types and closes it
     * through dbDestory before returning the list.
     */
    private List<ContentValues> initData2() {
        DatabaseHelper dh = getDh();
        List<ContentValues> mList = com.solritro.food.pages.sql.MemberType.QueryAll(dh.getDb());
        dbDestory(dh);
        logE("BasicFragment---initData2", mList.toString());
        return mList;
    }

    private class ViewHolder {
        TextView mName, mDiscount, mLevel, mZuidi, mReturn;
        LinearLayout mLayout;
    }

    /**
     * act, p and sign are joined as given; r adds a random value so that every request body is
     * different.
     */
    private String getPostParam(String act, String p, String sign) {
        return "act=" + act + "&p=" + p + "&sign=" + sign + "&r="
                + Math.random();
    }

    /**
     * 在云端删除会员类型, 成功后在本地删除
     *
     * @param level
     * @return
     */
    private ResultClass deleteMemberType(int level) {
        // Returns null when the fragment is gone, and doInBackground then stores that null in rc.
        Log.e("cff","**deleteMemberType**");
        if (isDestroy || getActivity() == null) {
            return null;
        }

        Map<String, Object> map = new HashMap<>();
        int versioncode = Function.getVersionCode(getActivity());
        String versionname = Function.getVersionName(getActivity());
        Bundle userBundle = UserAuth.getLoginInfo();
        int merchantid = userBundle.getInt("merchantid");
        String oper = userBundle.getString("user");
        String mDeviceid = userBundle.getString("deviceid");
        int storeid = userBundle.getInt("storeid");
        // Combines version code and name, for example code 12 and name "1.2" give "12_1.2".
        map.put("appversion", versioncode + "_" + versionname);
        map.put("appos", "android_pad_food");
        map.put("oper", oper);
        map.put("deviceid", mDeviceid);
        map.put("merchantid", merchantid);
        map.put("storeid", storeid);
        map.put("member", "");
        map.put("level", level);
        map.put("discount", "");
        map.put("miniconsume", "");
        map.put("reruen", "");
        // The change request is sent with valid set to 0 and empty strings for the other type
        // fields; only level carries the type to remove.
        map.put("valid", 0);
        logE("cff", "deleteMember map = " + map);
        String act = "chgMemberType";// 修改会员类型的云端接口
        // The sign is computed from the same map that is sent, so every map entry must be in place
        // before this call.
        String sign = Function.getSign(act, map);

        String temp = getPostParam(act, Function.getP(map), sign);
        result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, temp);
        // If the fragment was destroyed during the request, the current shared rc is returned
        // unchanged.
        if (isDestroy || getActivity() == null) {
            return rc;
        }
        logE("cff", "deleteMember result = " + Arrays.toString(result));
        rc = new ResultClass();
        // A status of 0 means the connection failed; any other value means the body in result[1]
        // is parsed.
        if (Integer.valueOf(result[0]) == 0) {
            // 连接失败
            rc.result = false;
            rc.mesg = "删除会员类型失败(连接失败)";
        } else {
            Bundle http = JsonParser.parseHttpRes(result[1]);
            int httpState = http.getInt("state");
            // If the state is not 1, the server's message is used, or a fixed format-error text
            // when that message is empty.
            if (httpState != 1) {
                // 数据解析错误
                rc.result = false;
                rc.mesg = http.getString("mesg");
                rc.mesg = rc.mesg.equals("") ? "删除会员类型失败,"
                        + "数据格式错误." : rc.mesg;
            } else {
                // 解析云端返回JSON对象,保存最新同步时间
                Log.e("cff","deleteMember mesg = "+http.getString("mesg"));
                try {
                    // On success the message is parsed as JSON; a parse failure is only printed
                    // and does not change the outcome.
                    org.json.JSONObject json = new org.json.JSONObject(http.getString("mesg"));
                    if (json.has("freshtime")) {
                        JsonFreshTime = json.getString("freshtime");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //云端删除成功,本地进行删除
                boolean res = false;
                // Local rows are deleted only after the cloud reports success; if that local
                // delete fails, rc reports the split outcome.
                DatabaseHelper dh = getDh();
                res = MemberLocalDelete(dh.getDb(), level);
                dbDestory(dh);
                if (!res) {
                    rc.result = false;
                    rc.mesg = "云端删除会员类型成功，本地删除会员类型失败。";
                } else {
                    rc.result = true;
                    rc.mesg = "删除会员类型成功";
                }
            }
        }
        return rc;
    }

    /**
     * 会员类型本地删除
     *
     * @param level，待删除的会员类型等级
     */
    private boolean MemberLocalDelete(SQLiteDatabase db, int level) {
        // Delegates to the sql MemberType class, matching by level.
        return com.solritro.food.pages.sql.MemberType.deleteMemberType(db, level);
    }


    /**
     * Created once on first use and reused afterwards.
     */
    private Adapter initAdapter() {
        if (adapter == null) {
            adapter = new Adapter(getActivity());
        }
        return adapter;
    }

    /**
     * Does nothing before intitView has created the adapter.
     */
    private void adapterNotify() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private class Adapter extends BaseAdapter {

        private Context context;

        public Adapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId are not used by this list; getView reads data by position
            // directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vHolder;
            // New rows inflate the item layout and cache their views in a ViewHolder; recycled
            // rows reuse that holder from the tag.
            if (convertView == null) {
                vHolder = new ViewHolder();
                convertView = (LayoutInflater.from(context).inflate(R.layout.member_type_item, null));
                vHolder.mName = (TextView) convertView.findViewById(R.id.basic_name);
                vHolder.mDiscount = (TextView) convertView.findViewById(R.id.basic_discount);
                vHolder.mLevel = (TextView) convertView.findViewById(R.id.basic_level);
                vHolder.mZuidi = (TextView) convertView.findViewById(R.id.basic_zuidixiaofei);
                vHolder.mReturn = (TextView) convertView.findViewById(R.id.basic_return);
                vHolder.mLayout = (LinearLayout) convertView.findViewById(R.id.basic_item_layout);
                convertView.setTag(vHolder);
            } else {
                vHolder = (ViewHolder) convertView.getTag();
            }
            // If position is beyond data, for example after Destroy cleared it, a recycled row
            // keeps its old text and listeners.
            if (data != null && data.size() > position) {
                vHolder.mName.setText(data.get(position).getAsString("mt_name"));
                // Discount is stored as a fraction and shown as a whole percentage, rounded;
                // e.g. 0.29 shows as 29%.
                long discount = Math.round(data.get(position).getAsDouble("mt_discount") * 100);
                vHolder.mDiscount.setText(discount + "%");
                vHolder.mLevel.setText(data.get(position).getAsInteger("mt_level") + "");
                // Minimum spend is shown with two decimals, for example 12.5 shows as "12.50元".
                vHolder.mZuidi.setText(new DecimalFormat("0.00").format(data.get(position).getAsDouble("mt_miniconsume")) + "元");
                // The return rate is shown the same way as the discount, for example 0.05 shows as
                // 5%.
                long mt_return = Math.round(data.get(position).getAsDouble("mt_return") * 100);
                vHolder.mReturn.setText(mt_return + "%");
                // Listeners are set again on every bind, so the captured position always matches
                // the row being shown.
                vHolder.mLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), WindowActivity.class);
                        intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "MemberTypeSetting");
                        Bundle bundle = new Bundle();
                        // The edit bundle carries this row's fields plus the whole list; the cast
                        // only succeeds if the list from QueryAll is an ArrayList.
                        bundle.putString("name", data.get(position).getAsString("mt_name"));
                        bundle.putDouble("discount", data.get(position).getAsDouble("mt_discount"));
                        bundle.putString("level", data.get(position).getAsInteger("mt_level") + "");
                        bundle.putDouble("miniconsume", data.get(position).getAsDouble("mt_miniconsume"));
                        bundle.putDouble("return", data.get(position).getAsDouble("mt_return"));
                        bundle.putParcelableArrayList("list", (ArrayList<? extends Parcelable>) data);
                        intent.putExtras(bundle);
                        // The same bundle is attached twice: as top-level extras and under the
                        // PARAMETER key.
                        intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", bundle);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivityForResult(intent, RequestUpdate);
                        getActivity().overridePendingTransition(R.anim.goin_right, 0);
                    }
                });
                vHolder.mLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mPrompt = new Prompt(getActivity(), membertype_new).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The level is read when confirm is pressed, from the data held at
                                // that moment.
                                int level = data.get(position).getAsInteger("mt_level");
                                mLoading = new Loading(getActivity(), membertype_new);
                                mLoading.setText("正在删除");
                                mLoading.show();
                                mAsyncTask mAsyncTask = new mAsyncTask();
                                mAsyncTask.execute(ASYNCTASK_DELETE, level);
                            }
                        }).setCloseButton(getResources().getString(R.string.close), null).setText(getResources().getString(R.string.member_delete_tips)).show();
                        // Returning true consumes the long press so the click handler does not fire.
                        return true;
                    }
                });
            }
            return convertView;
        }

    }


    /**
     * 回收资源，回收list，System.gc();
     */
    public void Destroy() {
        // After clearing, data is null, so the adapter reports no rows until the next load.
        if (data != null) {
            data.clear();
            data = null;
        }
        // System.gc only asks the runtime to collect; it does not force a collection.
        System.gc();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the rows together with the view; onActivityCreated starts a fresh load when the
        // view is created again.
        Destroy();
    }

}
