/*
 * Loads the goods lines of one picking order from the server and shows them in a list, with the
 * apply store, product name and formatted amount for each line. onActivityCreated reads the order
 * and store ids from the arguments, shows the progress layout and posts a delayed message. The
 * handler then starts a ThreadTask, which calls queryList for a blocking HTTP GET and
 * parseListJson to fill mList off the UI thread. It then switches to the UI thread to hide the
 * progress layout, attach the adapter and toast any failure. The isDestroy flag is checked at each
 * hop, so work stops once the view is torn down.
 */
package com.solritro.food.pages;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solritro.food.R;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.sql.ProductPrepare;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickingInitDetail extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
    public static final String TAG = "PickingInitDetail";

    private static final int ASYNCTASK_KEY_GETLIST   = 1; // 加载列表
    /**
     * Both constants equal 1 but never clash: one is a Handler Message.what, the other is the key
     * switched on inside ThreadTask.
     */
    private static final int DELAYRUN_WHAT_LIST      = 1;

    public static       int PAGE_WIDTH               = 615;

    /**
     * Keys for the fragment arguments Bundle; the two store ids are read with getInt, so callers
     * must store them as ints or they fall back to 0.
     */
    public  static final String PARAMS_ORDERID       = "com.solritro.food.pages.PickingInitDetail.ORDERID";
    public  static final String PARAMS_STATUS        = "com.solritro.food.pages.PickingInitDetail.STATUS";
    public  static final String PARAMS_APPLYSTOREID  = "com.solritro.food.pages.PickingInitDetail.APPLYSTOREID";
    public  static final String PARAMS_PREPARESTOREID= "com.solritro.food.pages.PickingInitDetail.PREPARESTOREID";
    public  static final String PARAMS_APPLYSTORENAME= "com.solritro.food.pages.PickingInitDetail.APPLYSTORENAME";
    public  static final String PARAMS_PREPARESTORENAME="com.solritro.food.pages.PickingInitDetail.PREPARESTORENAME";

    /**
     * Left at 0 when the matching argument is absent, and sent to the server as-is.
     */
    private int mApplyStoreId               = 0;
    private int mPrepareStoreId             = 0;

    private RelativeLayout lProgress        = null;
    private ListView vList                  = null;

    private ListAdapter mAdater             = null;

    /**
     * When null, queryList sends an empty string as PP_ORDERID.
     */
    private String mOrderid                 = null;
    /**
     * Written by the worker thread in parseListJson and read by ListAdapter on the UI thread; the
     * same instance is cleared and refilled rather than replaced.
     */
    private List<ContentValues> mList       = null;
 
    
    /**
     * The handler is created in onActivityCreated, so it delivers on the UI thread; it ignores
     * messages that arrive after onDestroyView has set isDestroy.
     */
    private void initDelay() {
        mDelay = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isDestroy) {
                    switch (msg.what) {
                        case DELAYRUN_WHAT_LIST:
                            // The ThreadTask constructor starts its thread at once, so the object
                            // itself need not be kept.
                            new ThreadTask(ASYNCTASK_KEY_GETLIST,null);
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.picking_init_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag is reset before anything else so a recreated view is not treated as destroyed;
        // initView must run before showProgress, which uses lProgress and vList.
        isDestroy = false;
        initDelay();
        initView();
        showProgress();
        if (getArguments() != null) {
            if ( getArguments().containsKey(PARAMS_ORDERID) ) {
                mOrderid = getArguments().getString(PARAMS_ORDERID);
            }
            if ( getArguments().containsKey(PARAMS_APPLYSTOREID) ) {
                mApplyStoreId = getArguments().getInt(PARAMS_APPLYSTOREID);
            }
            if ( getArguments().containsKey(PARAMS_PREPARESTOREID) ) {
                mPrepareStoreId = getArguments().getInt(PARAMS_PREPARESTOREID);
            }
        }
        // The list load is deferred through the handler rather than started inline.
        setGetListDelayMessage();
    }

    private void initView(){
        // Views are looked up through the activity, so the fragment layout must already be
        // attached to the activity's view hierarchy here.
        lProgress = ((RelativeLayout)getActivity().findViewById(R.id.pickingInitDetal_progress));
        vList= ((ListView)getActivity().findViewById(R.id.pickingInitDetail_list));
        onTitle();
    }

    protected void setGetListDelayMessage() {
        // 500 is passed as the delay before DELAYRUN_WHAT_LIST reaches the handler.
        setDelayMessage(DELAYRUN_WHAT_LIST, 500);
    }

    protected void removeGetListMenuDelayMessage() {
        removeDelayMessage(DELAYRUN_WHAT_LIST);
    }

    private void showProgress() {
        lProgress.setVisibility(View.VISIBLE);
        vList.setVisibility(View.GONE);
    }

    private void hideProgress() {
        lProgress.setVisibility(View.GONE);
        vList.setVisibility(View.VISIBLE);
    }

    private void setListAdapter(){
        // The adapter is created and attached only once; later calls do nothing, and the adapter
        // reads mList directly.
        if ( !isDestroy ) {
            if ( mAdater == null ) {
                mAdater = new ListAdapter(getActivity());
                vList.setAdapter(mAdater);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs on the worker thread. On success rc.result is true and rc.mesg holds the server's data
     * text, which the caller parses as a JSON array; on failure rc.mesg holds a user-facing
     * message prefixed with submitFail.
     */
    private ResultClass queryList() {
        ResultClass rc = new ResultClass();
        rc.result = true;
        String submitFail = "加载列表失败";

        // If the login info or one of its keys is missing, the NullPointerException is caught
        // below, data stays null and the "数据解析异常" message is returned.
        final Bundle loginInfo = UserAuth.getLoginInfo();
        JSONObject jsonObject = new JSONObject();
        String data = null;
        int versioncode = Function.getVersionCode(getActivity());
        String versionname = Function.getVersionName(getActivity());
        String orderid = "";

        if ( mOrderid != null ) {
            orderid = mOrderid;
        }
        try {
            // Joins code and name with an underscore, e.g. code 12 and name "1.3" give "12_1.3".
            jsonObject.put("APPVERSION",versioncode+"_"+versionname);
            jsonObject.put("APPOS","android_pad_food");
            jsonObject.put("OPER",loginInfo.getString("user"));
            jsonObject.put("DEVICEID",loginInfo.getString("deviceid"));
            jsonObject.put("PP_MERCHANTID",loginInfo.getInt("merchantid"));
            jsonObject.put("PP_STOREID",loginInfo.getInt("storeid"));
            jsonObject.put("PP_ORDERID",orderid);
            jsonObject.put("PP_TYPE",ProductPrepare.VALUE_TYPE_NEW);
            jsonObject.put("PP_APPLY_STOREID",mApplyStoreId);
            jsonObject.put("PP_PREPARE_STOREID",mPrepareStoreId);
            data = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            data = null;
            Log.e(TAG,"queryList JSONException");
        } catch (NullPointerException e) {
            System.out.println("queryList->"+"NullPointerException "+e.getMessage());
            data = null;
        } catch (IllegalStateException e) {
            System.out.println("queryList->"+"IllegalStateException "+e.getMessage());
            data = null;
        }

        if ( data != null ) {
            String act  = "queryMoveGoodsInfo";
            // The sign is computed over the raw JSON text, so it must be taken before the URL
            // encoding below changes data.
            final String sign = Function.getSign(act, data);
            // 对JSON数据进行URL编码
            try {
                // If UTF-8 encoding throws, data keeps the unencoded JSON and the request is still
                // sent.
                data = URLEncoder.encode(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            final String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, data, sign);
            // result[0] is a status flag where 1 means the server answered, and result[1] is the
            // response body.
            String[] result = HttpConnect.httpClientGet(urlStr);
            // If the view was destroyed during the request, the response is not examined and rc
            // keeps result true with a null mesg.
            if (!isDestroy) {
                if (Integer.valueOf(result[0]) != 1) {
                    rc.result = false;
                    rc.mesg = submitFail+"："+"连接服务器失败。";
                } else {
                    Bundle httpRes = JsonParser.parseHttpRes(result[1]);
                    int state = httpRes.getInt("state");
                    if ( state != 1 ) {
                        rc.result = false;
                        rc.mesg = httpRes.getString("mesg");
                        // An empty server message is replaced with "数据格式错误" so the toast is never
                        // just the prefix.
                        rc.mesg = submitFail+"："+(rc.mesg.equals("")? "数据格式错误" : rc.mesg);
                    } else {
                        rc.mesg = httpRes.getString("mesg");
                    }
                }
            }
        } else {
            rc.result = false;
            rc.mesg = submitFail+"："+"数据解析异常。";
        }

        return rc;
    }

    /**
     * Rebuilds mList from a JSON array of rows, one ContentValues per row. On a JSONException or
     * NullPointerException, rows added before the failure stay in the list and no error reaches
     * the caller.
     */
    private void parseListJson(String json) {
        try {
            if ( mList == null ) {
                mList = new ArrayList<ContentValues>();
            } else {
                mList.clear();
            }
            JSONArray jsonArr = new JSONArray(json);
            for (int i=0; i<jsonArr.length(); i++) {
                JSONObject jsonObj = jsonArr.getJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("pp_orderid",jsonObj.getString("pp_orderid"));
                cv.put("pp_prodcode",jsonObj.getString("pp_prodcode"));
                cv.put("pp_prodname",jsonObj.getString("pp_prodname"));
                Double amount = jsonObj.getDouble("pp_amount");
                // The amount is checked through its string form, e.g. 2.5 becomes "2.5"; a
                // rejected value is stored as 0, which getAsDouble later reads as 0.0.
                if ( ValidData.validAmount(""+amount) ) {
                    cv.put("pp_amount",amount);
                } else {
                    cv.put("pp_amount",0);
                }
                String applyStoreid = jsonObj.getString("pp_apply_storeid");
                // The store id arrives as a string and is stored as an Integer only if it
                // validates; anything else, e.g. an empty string, becomes 0.
                if ( ValidData.validInt(applyStoreid) ) {
                    cv.put("pp_apply_storeid",Integer.valueOf(applyStoreid));
                } else {
                    cv.put("pp_apply_storeid",0);
                }

                cv.put("pp_apply_storename",jsonObj.getString("pp_apply_storename"));
                cv.put("pp_prepare_storename",jsonObj.getString("pp_prepare_storename"));
                cv.put("pp_addtime",jsonObj.getString("pp_addtime"));

                mList.add(cv);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroyView() {
        // The flag is set first so the handler, the worker thread and the UI callback all stop
        // before the list is cleared.
        isDestroy = true;
        if ( mList != null ) {
            mList.clear();
        }
        super.onDestroyView();
    }

    @Override
    public void onBackClick() {
        if ( !isDestroy ) {
            // Finishing the activity closes this page; 0 means no enter animation for the page
            // shown underneath.
            getActivity().finish();
            getActivity().overridePendingTransition(0,R.anim.goout_right);
        }
    }

    @Override
    public void onConfirmClick() {
    }

    @Override
    public void onFinishClick() {
    }

    @Override
    public void onCloseClick() {
    }

    @Override
    public void onTitle() {
        if ( !isDestroy ) {
            ((TextView)getActivity().findViewById(R.id.windowTop_center_top)).setText(getResources().getString(R.string.pickingInitDetail_title));
            // Read from the arguments directly rather than from mOrderid; when absent, the
            // concatenation below shows the text "null" after the label.
            String orderid = getArguments() != null ? getArguments().getString(PickingInitDetail.PARAMS_ORDERID) : null;
            ((TextView)getActivity().findViewById(R.id.windowTop_center_bottom)).setText(getResources().getString(R.string.pickingInitDetail_orderid)+orderid);
        }
    }

    @Override
    public String getClassName() {
        return TAG;
    }

    @Override
    public void setResults(Bundle results) {
    }


    /**
     * 异步运行操接口类
     */
    private class ThreadTask {
        /**
         * Starts a new worker thread for the given key; only ASYNCTASK_KEY_GETLIST does work, and
         * any other key posts a default successful result.
         */
        public ThreadTask(final int what, final Bundle args) {
            if ( !isDestroy ) {
                new Thread(new Runnable(){
                    public void run() {
                        if ( !isDestroy ) {
                            ResultClass rc = new ResultClass();
                            rc.result = true;

                            switch ( what ) {
                            case ASYNCTASK_KEY_GETLIST:
                                rc = queryList();
                                if ( rc.result ) {
                                    // Parsing happens only on success, because only then does
                                    // rc.mesg carry the data text rather than an error message.
                                    parseListJson(rc.mesg);
                                }
                                break;
                            default:
                                break;
                            }

                            // The UI callback is posted on failure too, so the progress layout is
                            // always hidden while the view is alive.
                            runOnUiThread(what, rc);
                        }
                    }
                }).start();
            }
        }

        private void runOnUiThread(final int what, final ResultClass rc) {
            if ( !isDestroy ) {
                // getActivity() is called only after the isDestroy check, and the check is
                // repeated inside the Runnable because the view may be destroyed before it runs.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if ( !isDestroy ) {
                            removeLoading();
                            hideProgress();
                            switch ( what ) {
                            case ASYNCTASK_KEY_GETLIST:
                                // On failure the adapter is still attached, and it shows whatever
                                // mList holds, or no rows when it is null.
                                setListAdapter();
                                if ( !rc.result ) {
                                    Toast.makeText(getActivity(), rc.mesg, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            default:
                                break;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads the fragment's mList directly, so its row count follows the list's size at each call;
     * getItem returns null and getItemId returns 0 for every position.
     */
    public class ListAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public ListAdapter(Context cxt){
            context = cxt;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Once the view is destroyed or no data exists, the recycled view is handed back
            // untouched.
            if ( isDestroy || mList == null ) {
                return convertView;
            }
            
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                
                // Inflated without a parent, and the holder is stored as the tag so a recycled row
                // skips the three lookups.
                convertView = inflater.inflate(R.layout.picking_init_detail_item, null);
                holder.vStore = (TextView)convertView.findViewById(R.id.pickingInitDetail_item_storename);
                holder.vProdname = (TextView)convertView.findViewById(R.id.pickingInitDetail_item_prodname);
                holder.vCount = (TextView)convertView.findViewById(R.id.pickingInitDetail_item_count);
                
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ContentValues cv = mList.get(position);

            // The "" prefix turns a missing value into the text "null" instead of passing null to
            // setText.
            holder.vStore.setText(""+cv.getAsString("pp_apply_storename"));
            holder.vProdname.setText(""+cv.getAsString("pp_prodname"));
            // The amount was stored as a Double or as 0, so getAsDouble yields a number for every
            // parsed row.
            holder.vCount.setText(Function.getFormatAmount(cv.getAsDouble("pp_amount")));

            return convertView;
        }

        /**
         * Caches the three text views of one row so they are found once per inflated view.
         */
        public final class ViewHolder {
            public TextView vStore;
            public TextView vProdname;
            public TextView vCount;
        }
    }
}
