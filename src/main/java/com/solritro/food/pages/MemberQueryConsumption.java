/*
 * Shows one member's consumption records in a list and lets the operator print them when a receipt
 * printer is open. onCreate builds the views, reads the card number from the launching intent,
 * shows a spinner and starts a ThreadTask. On a worker thread, that task calls queryConsumption
 * for a signed HTTP GET, then parseListJson fills Data. It then posts to the UI thread, which
 * hides the spinner and points vListData at Data so the adapter shows the rows. The UI thread also
 * shows the print button or an error prompt. The isDestroy flag is checked before each stage, so
 * work stops once the page is gone.
 */
package com.solritro.food.pages;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicActivity;
import com.solritro.food.pages.lib.PrinterSalesTicket;
import com.solritro.food.pages.lib.Prompt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员消费明细
 * 
 */
public class MemberQueryConsumption extends BasicActivity {
    
    // log.e tag
    public static final String TAG = "MemberQueryConsumption";
    
    /**
     * Selects the query branch in both switch blocks of ThreadTask; it is the only task code the
     * class starts.
     */
    private final int DELAYRUN_WHAT_QUERYDATA = 1;
    
    private RelativeLayout progress;
    
    private Button vBack, vPrint;
    private TextView vTitle;
    private ListView vList;
    
    /**
     * Parsed records, filled on the worker thread. After a successful query, vListData refers to
     * this same list, which is also the one handed to MemberPrint.
     */
    public List<ContentValues> Data;
    /**
     * The list the adapter reads. It is assigned only on the UI thread, so rows change only when
     * adapterNotify runs after it.
     */
    public List<ContentValues> vListData;
    
    private Adapater adapter;
    
    /**
     * The "mesg" bundle from the launching intent; queryConsumption reads mm_cardno and mm_mobile
     * from it.
     */
    private Bundle args;

    /**
     * The print button works only while this printer exists and reports itself open.
     */
    private PrinterSalesTicket mPrinterSalesTicket;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_query_consumption);
        
        // The printer is fetched before initView, because the print click handler and isPrinter
        // read this field.
        mPrinterSalesTicket = PrinterSalesTicket.getInstance(getApplicationContext(), "");
        
        initView();
        
        getIntents();
        
        // The spinner stays visible until the UI-thread half of ThreadTask hides it, whether the
        // query succeeds or fails.
        showProgress();
        new ThreadTask(DELAYRUN_WHAT_QUERYDATA, null);
    }
    
    /**
     * 初始调用参数
     */
    private void getIntents() {
        if (getIntent() == null) {
            finishs();
        }
        
        // The card number is required, since it is sent as "cardno" in queryConsumption.
        args = getIntent().getBundleExtra("mesg");
        if (args == null || !args.containsKey("mm_cardno")) {
            finishs();
        }
    }
    
    /**
     * 初始布局
     */
    private void initView() {
        vList = (ListView) findViewById(R.id.consumption_listview);
        // initDataAndAdapter also creates the empty Data list, so Data is non-null before any
        // query runs.
        vList.setAdapter(initDataAndAdapter());
        
        vBack = (Button) findViewById(R.id.windowTop_back);
        vBack.setVisibility(View.VISIBLE);
        
        vPrint = (Button) findViewById(R.id.windowTop_finish);
        // Sets the width in pixels so the longer "打印明细" label fits in the title-bar slot.
        vPrint.getLayoutParams().width = 150;
        vPrint.setText("打印明细");
        // Hidden until a query returns at least one record while the printer is open.
        hidePrint();
        
        vTitle = (TextView) findViewById(R.id.windowTop_center);
        vTitle.setVisibility(View.VISIBLE);
        vTitle.setText("会员消费明细详情");
        
        progress = (RelativeLayout) findViewById(R.id.MemberQueryConsumption_progressRoot);
        
        vPrint.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDestroy) {
                    return; // 销毁后不执行
                }

                // The printer state is checked again at click time because it may have closed
                // after the button was shown.
                if (isPrinter()) {
                    new MemberPrint(MemberQueryConsumption.this, Data, mPrinterSalesTicket);
                }
            }
        });
        
        vBack.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishs();
            }
        });
    }
    
    /**
     * Only swaps the printer and logs when it is open. It does not show the print button, which
     * only the query result path does.
     */
    public void setPrinterSalesTicket(PrinterSalesTicket printer) { 
        mPrinterSalesTicket = printer; 
        if (isPrinter()) {
            this.logE("这是真的？", "all right");
        }
    }
    
    /** 相关辅助方法 */
    private boolean isPrinter() {
        return mPrinterSalesTicket != null && mPrinterSalesTicket.isOpenPrinter();
    }
    
    private void showPrint() {
        vPrint.setVisibility(View.VISIBLE);
    }

    private void hidePrint() {
        vPrint.setVisibility(View.GONE);
    }

    private void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }
    
    private void hideProgress() {
        progress.setVisibility(View.GONE);
    }
    
    /**
     * Closes the page with a slide-out-right exit animation; the back button and the intent checks
     * use it.
     */
    private void finishs() {
        finish();
        overridePendingTransition(R.anim.slide_out_right, 0);
    }
    
    /**
     * Lazily creates Data and the adapter, so repeated calls return the same adapter instance.
     */
    private Adapater initDataAndAdapter() {
        if (Data == null) {
            Data = new ArrayList<ContentValues>();
        }
        
        if (adapter == null) {
            adapter = new MemberQueryConsumption.Adapater(this);
        }
        
        return adapter;
    }
    
    private void adapterNotify() {
        if (adapter == null) {
            adapter = initDataAndAdapter();
        }
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Reads vListData, not Data, so rows follow only what the UI thread has published.
     */
    private class Adapater extends BaseAdapter{

        private Context context;
        public Adapater(Context context) {
            this.context = context;
        }
        @Override
        public int getCount() {
            return vListData == null ? 0 : vListData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the record; callers read rows through vListData instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            
            // Reuses recycled rows through ViewHolder tags, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                
                convertView = LayoutInflater.from(this.context).inflate(R.layout.member_query_consumption_item, null);
                
                holder.vTime = (TextView) convertView.findViewById(R.id.member_query_consumption_time);
                holder.vOrder = (TextView) convertView.findViewById(R.id.member_query_consumption_order);
                holder.vName = (TextView) convertView.findViewById(R.id.member_query_consumption_name);
                holder.vPrice = (TextView) convertView.findViewById(R.id.member_query_consumption_sellprice);
                holder.vCount = (TextView) convertView.findViewById(R.id.member_query_consumption_count);
                
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Guards against a position outside vListData; the row then keeps whatever text the
            // recycled view already held.
            if (vListData != null && vListData.size() > position) {
                holder.vTime.setText(vListData.get(position).getAsString("sd_addtime"));
                holder.vOrder.setText(vListData.get(position).getAsString("sd_orderid"));
                holder.vName.setText(vListData.get(position).getAsString("sd_prodname"));
                // Both fields are stored as numbers by parseListJson. An invalid amount is stored as
                // Integer 0, which getAsDouble still reads as 0.0.
                double price = vListData.get(position).getAsDouble("sd_sellprice");
                double count = vListData.get(position).getAsDouble("sd_sellamount");
                
                // "0.00" always prints two decimals: 5 becomes "5.00" and 3.5 becomes "3.50".
                DecimalFormat format = new DecimalFormat("0.00");
                holder.vPrice.setText("￥ " + format.format(price));
                holder.vCount.setText(Function.getFormatAmount(count));
            }
            return convertView;
        }
        
    }
    private final class ViewHolder {
        TextView vTime;
        TextView vOrder;
        TextView vName;
        TextView vPrice;
        TextView vCount;
    }
    
    private void showPrompt(String mesg) {
        
        if (isDestroy) {
            return; // 销毁后不执行
        }
        
        // Any open prompt is dismissed first, so at most one prompt is kept in mPrompt.
        if (mPrompt != null) {
            mPrompt.dismiss();
            mPrompt = null;
        }
        
        mPrompt = new Prompt(this, vList).setText(mesg).setSureButton("确定", null).show();
    }
    
    /**
     * 查询会员消费明细
     *
     * @return
     */
    public ResultClass queryConsumption() {
        // rc starts as success; each failure branch below sets result to false and a message
        // prefixed with submitFail.
        ResultClass rc = new ResultClass();
        rc.result = true;
        
        String submitFail = "查询消费明细失败";
        
        Bundle bundle = UserAuth.getLoginInfo();
        
        // 参数
        JSONObject jsonObject = new JSONObject();
        // par stays null if building the JSON throws, which leads to the "数据解析异常" branch at the
        // end.
        String par = null;
        
        int versioncode = Function.getVersionCode(getApplicationContext());
        String versionname = Function.getVersionName(getApplicationContext());
        
        try {
            // Joins version code and name with an underscore, for example code 12 and name "1.3"
            // give "12_1.3".
            jsonObject.put("appversion", String.valueOf(versioncode) + "_" + versionname);
            jsonObject.put("appos", "android_pad_food");
            jsonObject.put("oper", bundle.getString("user"));
            jsonObject.put("deviceid", bundle.getString("deviceid"));
            jsonObject.put("merchantid", bundle.getInt("merchantid"));
            jsonObject.put("storeid", bundle.getInt("storeid"));
            
            logE(TAG, "args = " + args.toString());
            jsonObject.put("cardno", args.getString("mm_cardno"));
            jsonObject.put("mobile", args.getString("mm_mobile"));
            
            par = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        String result[];
        if (par != null) {
            logE(TAG, par);
            
            String action = "queryMemConsumption";
            
            // The signature is computed over the raw JSON text, before URL encoding replaces par.
            String sign = Function.getSign(action, par);
            
            try {
                par = URLEncoder.encode(par, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            String urlStr = Function.getHttpGetUrl(action, Ini._API_SERVER_CHAIN, par, sign);
            
            logE(TAG, "savePicking urlStr = " + urlStr);
            
            // result[0] holds the connection status as a string and result[1] holds the response
            // body.
            result = HttpConnect.httpClientGet(urlStr);
            
            logE(TAG, "result = " + Arrays.toString(result));
            
            // The page may have been destroyed while the request was in flight. The result is then
            // dropped, and rc reports failure with no message.
            if (isDestroy) {
                rc.result = false;
                return rc;
            }
            
            if (Integer.valueOf(result[0]).intValue() != 1) {
                rc.result = false;
                rc.mesg = submitFail + "：连接服务器失败。";
            } else {
                // The body is parsed into a bundle whose "state" of 1 means the server accepted
                // the request.
                Bundle http = JsonParser.parseHttpRes(result[1]);
                int state = http.getInt("state");
                if (state != 1) {
                    rc.result = false;
                    rc.mesg = http.getString("mesg");
                    // An empty server message is replaced, so the text becomes "查询消费明细失败：数据格式错误".
                    rc.mesg = submitFail + "：" + (rc.mesg.equals("") ? "数据格式错误" : rc.mesg);

                } else {
                    Log.d(TAG, "savePicking mesg = " + http.getString("mesg"));
                    // On success the server's "mesg" field carries the record list as JSON. The
                    // worker passes it to parseListJson.
                    rc.mesg = http.getString("mesg");
                }
            }
        } else {
            // Reached only when the request JSON could not be built, so no request is sent.
            rc.result = false;
            rc.mesg = submitFail + "：数据解析异常。";
        }
        return rc;
    }

    /**
     * 解析列表
     * 
     * @param json
     */
    private void parseListJson(String json) {
        // An empty reply or a list holding one empty object returns at once, leaving Data as it
        // was.
        if (json.equals("[{}]") || json.equals("")) {
            return;
        }

        logE(TAG, json);
        try {
            // Data is cleared rather than replaced, so the list that vListData may share keeps the
            // same identity.
            if (Data == null) {
                Data = new ArrayList<ContentValues>();
            } else {
                Data.clear();
            }

            JSONObject jsonObj;
            
            JSONArray jsonArr = new JSONArray(json);
            for (int i = 0; Data != null && i < jsonArr.length(); i++) {
                jsonObj = jsonArr.getJSONObject(i);
                ContentValues cv = new ContentValues();
                
                cv.put("sd_addtime", jsonObj.getString("sd_addtime"));
                
                String totalprice = jsonObj.getString("sd_sellprice");
                // An invalid price string is stored as 0.0, so the adapter's getAsDouble never
                // meets text it cannot read.
                if (ValidData.validPrice(totalprice)) {
                    cv.put("sd_sellprice", Double.valueOf(totalprice));
                } else {
                    cv.put("sd_sellprice", Double.valueOf(0));
                }
                
                cv.put("sd_orderid", jsonObj.getString("sd_orderid"));
                cv.put("sd_prodname", jsonObj.getString("sd_prodname"));
                
                String amount = jsonObj.getString("sd_sellamount");
                if (ValidData.validAmount(amount)) {
                    cv.put("sd_sellamount", Double.valueOf(amount));
                } else {
                    cv.put("sd_sellamount", Integer.valueOf(0));
                }
                
                Data.add(cv);
            }
        } catch (JSONException e) {
            // A bad record stops the loop; records added before it stay in Data.
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
    
    private class ThreadTask {
        /**
         * The constructor itself launches the work, so creating the object is enough to start a
         * task.
         */
        public ThreadTask(final int what, final Bundle arg) {
            if (isDestroy) {
                return; // 销毁后不执行
            }

            // The network call runs here because HTTP on the UI thread would block the screen.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isDestroy) {
                        return; // 销毁后不执行
                    }

                    ResultClass rc = new ResultClass();
                    rc.result = true;
                    rc.mesg = null;
                    switch (what) {
                        case DELAYRUN_WHAT_QUERYDATA:
                            // On success, rc.mesg carries the record JSON that parseListJson
                            // consumes.
                            rc = queryConsumption();
                            if (rc.result) {
                                parseListJson(rc.mesg);
                            } else {
                                // 置空
                                if (Data != null) {
                                    // On failure the old records are dropped, and rc.mesg keeps
                                    // the error text for the prompt.
                                    Data.clear();
                                }
                            }
                            break;
                    }
                    // This is reached for every task code, so the spinner is always hidden
                    // afterwards unless the page was destroyed.
                    runOnUiThread(what, rc);
                }
            }).start();
        }
        
        private void runOnUiThread(final int what, final ResultClass rc) {
            if (isDestroy) {
                return; // 销毁后不执行
            }

            // All view changes happen inside this posted Runnable, because Android views may only
            // be touched on the UI thread.
            MemberQueryConsumption.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isDestroy) {
                        return; // 销毁后不执行
                    }

                    hideProgress();

                    switch (what) {
                        case DELAYRUN_WHAT_QUERYDATA: 
                            if (rc.result) {
                                // The print button appears only with at least one record and an
                                // open printer; it is never hidden again here.
                                if (Data != null && Data.size() > 0) {
                                    if (isPrinter()) {
                                        showPrint();
                                    }
                                } else {
                                    logE(TAG, Data.toString());
                                    
                                    showTips("没有记录");
                                }
                                // 赋值
                                vListData = Data;
                                // Notify
                                adapterNotify();
                            } else {
                                // Shows the failure text built in queryConsumption, or null if the
                                // page was destroyed mid-request.
                                showPrompt(rc.mesg);
                            }
                            
                            break;
                    }
                }
            });
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the base class; this page starts no activity for a result.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Set after the base call so any pending worker or UI Runnable sees it and stops.
        isDestroy = true;
        
        // Data and vListData usually refer to one list, so the second clear may act on an already
        // empty list.
        if (Data != null) {
            Data.clear();
        }
        
        if (vListData != null) {
            vListData.clear();
        }
        System.gc();
    }
}
