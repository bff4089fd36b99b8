/*
 * Shows a pageable list of inventory-count orders read from the local database, lets the user
 * narrow it by a date range or by operator, and opens new-order and order-detail screens whose
 * results trigger a reload. Every load goes through asyncTask: doInBackground runs queryInventory,
 * dateFilterInventory or operFilterInventory, which fill mLoadingOrders, and onPostExecute swaps a
 * copy into mOrders and refreshes ListAdapter. The ResultClass in rc is the shared load state:
 * what remembers the active query so pull-up paging repeats it, result decides whether the working
 * list is cleared (false) or appended to (true), and mesg records whether the last page had rows.
 * The current filter lives in the tags of the two filter buttons, and choosing one filter clears
 * the other. Operator names for the filter popup are gathered into mOper as the adapter binds
 * rows.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Interface;
import com.solritro.food.pages.lib.OnLeftMenuListener;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.ProductInventory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReserveInventory extends BasicFragment implements Interface.OnFrgmentDestroyTrigger {

    /**
     * Extra key read from the results of the new and detail screens; when it is present and true,
     * the fragment switches the left menu to the adjust page instead of reloading.
     */
    public static final String PARAMS_GOAJUST = "package com.solritro.food.pages.ReserveInventory.GOAJUST";

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int _RESULT_NEW = 0;
    public static final int _RESULT_DETAIL = 1;

    /**
     * Query selectors passed to asyncTask.execute and stored in rc.what, so LoadingNext can rerun
     * the active query for the next page.
     */
    private static final int ASYNCTASK_KEY_QUERYINVENTORY = 0;
    private static final int ASYNCTASK_KEY_QUERYDATEFILTER = 1;
    private static final int ASYNCTASK_KEY_QUERYOPERFILTER = 2;

    /**
     * Paging bounds handed to the ProductInventory queries. initRc and a pull-down reset them to 0
     * and 20, and each pull-up moves both forward by 20, so the second page asks with 20 and 40.
     */
    private int Request_End = 20;
    private int Request_Start = 0;

    /**
     * mOrders is the list the adapter shows. mLoadingOrders is the working list the query methods
     * fill on the background thread; it is copied into mOrders only in onPostExecute.
     */
    private List<ContentValues> mOrders = new ArrayList<ContentValues>();
    private List<ContentValues> mLoadingOrders = new ArrayList<ContentValues>();
    /**
     * Comma-wrapped set of operator names seen while binding rows, such as ",a,b,". putSaleOper
     * builds it and initFilterPersonSelect splits it.
     */
    private String mOper = "";

    private PullToRefreshListView mPullToRefreshListView;
    private ListView vInventoryList;

    /**
     * Static so the static DatePickerFragment can read it. Its tag holds the active date range as
     * "begin,end", or null when no date filter is active.
     */
    private static Button vDateFilter;
    /**
     * Its tag holds the selected operator name; an empty string or null means no operator filter.
     */
    private Button vOperFilter;

    private Button vInventoryNew;

    private ListAdapter mAdater;

    /**
     * Set only by the pull listener: true after a pull-down and false after a pull-up. It makes
     * the next load clear the working list and picks the message onPostExecute shows.
     */
    private boolean isFirst;

    private RelativeLayout lProgress;

    /**
     * Each is non-null only while its popup is open. The hide methods dismiss and null them, and
     * the init methods return early when they are null.
     */
    private PopupWindow mFilterDateWindow = null;
    private PopupWindow mFilterWindow = null;

    /**
     * Shared with DatePickerFragment. vTime is the begin or end button being edited, and vTimeNav
     * says which side, "begin" or "end", so the picker starts on the saved date for that side.
     */
    private static String vTimeNav;
    private static Button vTime;

    /**
     * Shared load state: what is the active query key, result false means a fresh load and true
     * means paging, and mesg is non-empty when the last query returned rows.
     */
    private ResultClass rc = null;

    /**
     * Begin and end date buttons inside the date popup; their texts are read when the filter is
     * submitted.
     */
    private Button vBegin;
    private Button vEnd;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reserve_inventory, container, false);
    }

    /**
     * Resets isDestroy, wires the views, resets the load state and starts the first unfiltered
     * load behind the progress overlay. When hosted by Main, it passes itself to
     * Main.setFrgmentDestroyTrigger.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isDestroy = false;
        initView();
        initPullToRefreshListView();
        initRc();
        showProgress();
        setGetListDelayMessage();
        if (getActivity() instanceof Main) ((Main) getActivity()).setFrgmentDestroyTrigger(this);
    }

    /**
     * Puts the load state back to a fresh first page of the unfiltered query. result becomes
     * false, so the next query clears the working list, and the page window goes back to 0 and 20.
     * Callers that want a filtered query set rc.what after calling this.
     */
    private void initRc() {
        if (rc == null) rc = new ResultClass();
        rc.what = 0;
        rc.result = false;
        rc.mesg = "";
        Request_End = 20;
        Request_Start = 0;
    }

    /**
     * Shows a one-button prompt anchored to the new-order button and keeps it in mPrompt.
     */
    private void showPrompt(String mesg) {
        this.mPrompt = new Prompt(getActivity(), vInventoryNew)
                        .setText(mesg)
                        .setSureButton("确定", null)
                        .show();
    }

    /**
     * Looks the views up in the activity's layout, so it runs from onActivityCreated once the
     * inflated layout is attached. Each button gets its own Clicks listener, which dispatches by
     * view id.
     */
    private void initView() {
        lProgress = (RelativeLayout) getActivity().findViewById(R.id.reserveInventory_progress);
        vDateFilter = (Button) getActivity().findViewById(R.id.reserveInventory_filter_date);
        vOperFilter = (Button) getActivity().findViewById(R.id.reserveInventory_filter_oper);
        vInventoryNew = (Button) getActivity().findViewById(R.id.reserveInventory_new);
        vDateFilter.setOnClickListener(new Clicks());
        vOperFilter.setOnClickListener(new Clicks());
        vInventoryNew.setOnClickListener(new Clicks());
    }

    /**
     * The loading labels are set only on the end (pull-up) loading layout. The divider is a colour
     * resource drawn 6 pixels high between rows.
     */
    @SuppressLint("NewApi")
    private void initPullToRefreshListView() {
        mPullToRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.reserveInventory_PullToRefreshListView);
        mPullToRefreshListView.setOnRefreshListener(onListener2);
        mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉中");
        mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("刷新中");
        mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("释放刷新");
        vInventoryList = mPullToRefreshListView.getRefreshableView();
        vInventoryList.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
        vInventoryList.setDividerHeight(6);
    }

    /**
     * Starts an unfiltered load. rc must already be set up, because the query reads its result
     * flag and writes its mesg.
     */
    private void setGetListDelayMessage() {
        new asyncTask().execute(ASYNCTASK_KEY_QUERYINVENTORY);
    }

    private void showProgress() {
        lProgress.setVisibility(View.VISIBLE);
    }
    private void hideProgress() {
        lProgress.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The adapter is created and bound once. Later loads only call notifyDataSetChanged, because
     * the adapter reads the mOrders field on every call and so sees the list swapped in by
     * onPostExecute.
     */
    private void setListAdapter() {
        if (mAdater == null) {
            mAdater = new ListAdapter(getActivity());
            vInventoryList.setAdapter(mAdater);
        }
    }

    /**
     * Binds each row of mOrders to the item layout and reuses inflated rows through ViewHolder
     * tags.
     */
    public class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mOrders != null ?
                    mOrders.size()
                    : 0;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * After the fragment is destroyed, the recycled view is returned unchanged. Binding also
         * records the row's operator through putSaleOper and runs one database count per row
         * through queryInventorysum.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (isDestroy) return convertView;
            if (mOrders == null) return convertView;
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.reserve_inventory_item , null);
                holder.vMain = (RelativeLayout) convertView.findViewById(R.id.reserveInventory_item);
                holder.vOrderid = (TextView) convertView.findViewById(R.id.reserveInventory_item_orderid);
                holder.vAddtime = (TextView) convertView.findViewById(R.id.reserveInventory_item_addtime);
                holder.vCount = (TextView) convertView.findViewById(R.id.reserveInventory_item_count);
                holder.vOper = (TextView) convertView.findViewById(R.id.reserveInventory_item_oper);
                holder.vType = (TextView) convertView.findViewById(R.id.reserveInventory_item_exhibittype);
                holder.vRemove = (Button) convertView.findViewById(R.id.reserveInventory_item_remove);
                holder.vRemoveText = (TextView) convertView.findViewById(R.id.reserveInventory_item_remove_ico);
                // The remove button and its icon are hidden for every row; the button only carries
                // the order id tag.
                holder.vRemove.setVisibility(View.GONE);
                holder.vRemoveText.setVisibility(View.INVISIBLE);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The empty-string prefix turns a missing order id into the text "null" instead of
            // calling trim on null.
            String orderid = (""+mOrders.get(position).getAsString("pi_orderid")).trim();
            String addtime = mOrders.get(position).getAsString("pi_addtime");
            double count = mOrders.get(position).getAsDouble("pi_amount");
            Log.e("为什么？", count+"");
            String oper = mOrders.get(position).getAsString("pi_operuser");
            putSaleOper(oper);

            holder.vOrderid.setText(""+orderid);
            holder.vAddtime.setText(""+addtime);
            holder.vCount.setText(Function.getFormatAmount(count));
            holder.vOper.setText(""+oper);
            // This column is computed, not stored: it shows how many distinct products in this
            // order still differ between reserved and real quantities.
            holder.vType.setText(Function.getFormatAmount(queryInventorysum(orderid)));

            // The click listener below is installed on every bind and reads the id back from this
            // tag, so a recycled row always opens the order it currently shows.
            holder.vRemove.setTag(orderid);

            holder.vMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // v is the row container, so findViewById finds this row's own hidden remove
                    // button and the order id in its tag.
                    String orderid = (String) v.findViewById(R.id.reserveInventory_item_remove).getTag();
                    Intent intent = new Intent();
                    // CLASS_KEY carries the page name and PARAMETER a bundle with the order id.
                    // The request code brings the answer back to onActivityResult.
                    intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "InventoryDetail");
                    Bundle bundle = new Bundle();
                    bundle.putString("orderid", orderid+"");
                    intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", bundle);
                    intent.setClass(getActivity(), WindowActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivityForResult(intent, _RESULT_DETAIL);
                    getActivity().overridePendingTransition(R.anim.goin_right, 0);
                }
            });
            return convertView;
        }

        /**
         * Holds the views of one row in the row's tag, so a recycled row skips the findViewById
         * lookups.
         */
        public final class ViewHolder {
            public RelativeLayout vMain; //整体视图
            public TextView vOrderid; //流水号
            public TextView vAddtime; //时间
            public TextView vCount; //数量
            public TextView vOper; //操作员
            public TextView vType; //品项
            public Button vRemove; //删除
            public TextView vRemoveText;
        }
    }

    /**
     * Counts distinct id_prodsn in DT_ProductInventoryDetail for the order, keeping only rows
     * where any of the three reserve-minus-real pairs is non-zero. Single quotes in the id are
     * doubled before it goes into the SQL literal, so o'1 becomes 'o''1'. Returns 0 when the
     * cursor has no row or no "sum" column. Each call opens and releases its own DatabaseHelper.
     */
    public double queryInventorysum(String orderid) {
        String sql = "select count(distinct id_prodsn)sum from DT_ProductInventoryDetail where  ((id_reserve-id_realnum <> 0) or (id_freserve-id_frealnum<>0) or (id_rreserve-id_rrealnum<>0)) and id_orderid='"+orderid.replace("'", "''")+"' ";
        DatabaseHelper dh = getDh();
        Cursor cursor = dh.Select(sql);
        double number = 0;
        while(cursor.moveToNext()) {
            if (cursor.getColumnIndex("sum") != -1)
                number = cursor.getDouble(cursor.getColumnIndex("sum"));
        }
        if (cursor != null)cursor.close();
        dbDestory(dh);
        return number;
    }

    /**
     * Splits the date filter tag into begin and end. A tag of "A,B" gives {"A","B"}, and a tag
     * without a comma gives two empty strings. No tag, or no button, gives an empty array. A tag
     * like "A," gives just {"A"}, because split drops trailing empty parts.
     */
    private static String[] getDates() {
        String[] ss;
        if (vDateFilter != null && vDateFilter.getTag() != null) {
            String dateStr = (String) vDateFilter.getTag();
            if (dateStr.indexOf(",") != -1) ss = dateStr.split("\\,");
            else ss = new String[]{"", ""};
        }
        else ss = new String[]{};
        return ss;
    }

    /**
     * Both getters create an empty ResultClass first when rc is null, so callers never read from a
     * null state.
     */
    private String isRCmesg() {
        if (rc == null) rc = new ResultClass();
        return rc.mesg;
    }
    private Boolean isRCresult() {
        if (rc == null) rc = new ResultClass();
        return rc.result;
    }

    //查询全部盘点单
    private void queryInventory() {
        // When result is false (a fresh load), the working list is cleared first; in paging mode
        // the new page is appended after the rows already loaded. A non-empty page sets mesg, so
        // onPostExecute can tell a page with data from the end of the list.
        if (isDestroy) return;
        DatabaseHelper dh = getDh();
        if (!isRCresult()) mLoadingOrders.clear();
        List<ContentValues> pageRows;
        pageRows = ProductInventory.query(dh.getDb(), Request_Start, Request_End);
        dbDestory(dh);
        if (rc == null) rc = new ResultClass();
        if (pageRows.size() > 0) {
            rc.mesg = "有数据";
            for (int i = 0; i < pageRows.size(); i++) mLoadingOrders.add(pageRows.get(i));
        }
        else rc.mesg = "";
        Log.e("全部了",mLoadingOrders.toString());
        // pageRows is cleared only after its rows have been copied into mLoadingOrders, which
        // still holds the ContentValues objects.
        pageRows.clear();
    }

    //日期筛选盘点单
    private void dateFilterInventory() {
        // begin gets the start of its day and end the end of its day: a tag "A,B" queries from "A
        // 00:00:00" to "B 23:59:59". Without a tag, getDates returns an empty array, both stay
        // empty, no query runs and the page counts as empty.
        String[] date = getDates();
        String begin = "";
        String end = "";
        if (date.length > 0) begin = date[0]+" 00:00:00";
        if (date.length > 1) end = date[1]+" 23:59:59";
        DatabaseHelper dh = getDh();
        if (!isRCresult()) mLoadingOrders.clear();
        List<ContentValues> pageRows = new ArrayList<ContentValues>();
        if (!begin.equals("") && !end.equals(""))
            pageRows = ProductInventory.queryByTime(dh.getDb(), begin, end, Request_Start, Request_End);
        dbDestory(dh);
        if (rc == null) rc = new ResultClass();
        if (pageRows.size() > 0) {
            rc.mesg = "有数据";
            for (int i = 0; i < pageRows.size(); i++) mLoadingOrders.add(pageRows.get(i));
        }
        else rc.mesg = "";
        pageRows.clear();
    }

    //操作员筛选盘点单
    private void operFilterInventory() {
        // The filter is the trimmed tag of vOperFilter. An empty operator is still passed to
        // queryByOper.
        String oper = (vOperFilter.getTag() != null ? (String) vOperFilter.getTag() : "");
        oper = oper.trim();
        DatabaseHelper dh = getDh();
        if (!isRCresult()) mLoadingOrders.clear();
        List<ContentValues> pageRows;
        pageRows = ProductInventory.queryByOper(dh.getDb(), oper, Request_Start, Request_End);
        dbDestory(dh);
        if (rc == null) rc = new ResultClass();
        if (pageRows.size() > 0) {
            rc.mesg = "有数据";
            for (int i = 0; i < pageRows.size(); i++) mLoadingOrders.add(pageRows.get(i));
        }
        else rc.mesg = "";
        pageRows.clear();
    }

    //初始化日期筛选显示
    private void initFilterDateSelect(RelativeLayout layout) {
        // Builds the date popup: default begin and end texts, replaced by the active filter's
        // dates when one is set, plus the picker and submit handlers.
        if (isDestroy || mFilterDateWindow == null || layout == null) return;
        TextView nav = (TextView) layout.findViewById(R.id.dateFilter_nav);
        nav.setText(getResources().getString(R.string.reserveInventory_filter_date));
        vBegin = (Button) layout.findViewById(R.id.dateFilter_begin);
        vEnd = (Button) layout.findViewById(R.id.dateFilter_end);
        // Defaults are written first, so a saved range, when present, overwrites them below.
        getDefaultTime();
        Button vSubmit = (Button) layout.findViewById(R.id.dateFilter_sumbit);
        if (vBegin == null) return;
        if (vDateFilter.getTag() != null) {
            String dateStr = (String) vDateFilter.getTag();
            String ss[];
            if (dateStr.indexOf(",") != -1) ss = dateStr.split("\\,");
            else ss = new String[]{"", ""};
            if (ss.length > 0) vBegin.setText(ss[0]);
            if (ss.length > 1) vEnd.setText(ss[1]);
        }
        vBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These static fields tell the picker which button to write into and which saved
                // date to start from.
                vTime = (Button) v;
                vTimeNav = "begin";
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getFragmentManager(), "StartPicker");
            }
        });
        vEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vTime = (Button) v;
                vTimeNav = "end";
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getFragmentManager(), "StartPicker");
            }
        });
        vSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting the same range as the active one only closes the popup. A new range
                // replaces the filter tag, clears the operator filter and starts a fresh date
                // query. rc.what is set after initRc so later pull-ups page through the same
                // range.
                String begin = vBegin.getText().toString().trim();
                String end = vEnd.getText().toString().trim();
                hideFilterWindow();
                if ((vDateFilter.getTag() != null && ((String) vDateFilter.getTag()).equals(begin+","+end))) return;
                vDateFilter.setTag(begin+","+end);
                vOperFilter.setTag("");
                showProgress();
                initRc();
                rc.what = ASYNCTASK_KEY_QUERYDATEFILTER;
                new asyncTask().execute(ASYNCTASK_KEY_QUERYDATEFILTER);
            }
        });

    }

    // 获取默认的日期 begin end
    public void getDefaultTime() {
        // Begin defaults to the previous day and end to today, both as yyyy-MM-dd with zero
        // padding. On the 15th of the third month, begin ends in "-03-14" and end in "-03-15". On
        // the first of a month the subtraction is skipped, so begin stays on the same day as end.
        if (vBegin == null || vEnd == null) return;
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);
        vBegin.setText(year+"-"+(month+1 < 10 ? "0" : "")+(month+1)+"-"+((day==1?day:day-1) < 10 ? "0" : "")+(day==1?day:day-1));
        vEnd.setText(year+"-"+(month+1 < 10 ? "0" : "")+(month+1)+"-"+(day < 10 ? "0" : "")+day);
    }

    //初始化人员筛选显示
    private void initFilterPersonSelect(LinearLayout layout) {
        // With no operator collected (mOper two characters or shorter), a tip is shown instead of
        // buttons. Each name gets a row from whole_sale_persions_item; the last row uses the
        // layout's second child button and the others use its first.
        if (isDestroy || mFilterWindow == null || layout == null) return;
        Button navBt = (Button) layout.findViewById(R.id.wholeSale_persons_top);
        navBt.setText(getResources().getString(R.string.reserveInventory_oper));
        if(mOper.length() > 2) {
            final String oldPerson = (vOperFilter.getTag() != null ? (String) vOperFilter.getTag() : "").trim();
            String[] persons = mOper.substring(1, mOper.length()-1).split("\\,");
            int personLen = persons.length;
            LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < personLen; i++) {
                LinearLayout ly = (LinearLayout) inflator.inflate(R.layout.whole_sale_persions_item, null);
                Button vButton;
                if (i == personLen-1) vButton = (Button) ly.getChildAt(1);
                else vButton = (Button) ly.getChildAt(0);
                // Names longer than 7 characters are shortened for display to the first 3, a star
                // and the last 4, so "abcdefghij" shows "abc*ghij". The tag keeps the full name
                // used for filtering.
                final String person = persons[i].length() > 7 ? persons[i].substring(0,3)+"*"+persons[i].substring(persons[i].length()-4,persons[i].length()) : persons[i];
                vButton.setText(person+"");
                vButton.setVisibility(View.VISIBLE);
                vButton.setTag(persons[i]+"");
                // The currently selected operator is drawn in orange.
                if (oldPerson.equals(persons[i])) vButton.setTextColor(getResources().getColor(R.color.text_orange));
                vButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hidePersonFilterWindow();
                        // Picking the operator already selected only closes the popup. Otherwise
                        // the operator becomes the filter, the date filter is dropped and a fresh
                        // operator query starts, with rc.what set so pull-ups page through it.
                        if (oldPerson.equals(v.getTag())) return;
                        vOperFilter.setTag(v.getTag());
                        vDateFilter.setTag(null);
                        showProgress();
                        initRc();
                        rc.what = ASYNCTASK_KEY_QUERYOPERFILTER;
                        new asyncTask().execute(ASYNCTASK_KEY_QUERYOPERFILTER);
                    }
                });
                layout.addView(ly);
            }
            // The popup's first child serves as the clear button. With an operator selected, it
            // empties the operator tag and reruns the operator query with an empty name; with none
            // selected, it only closes the popup.
            Button cleanButton = (Button) layout.getChildAt(0);
            cleanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hidePersonFilterWindow();
                    if (oldPerson.equals("")) return;
                    vDateFilter.setTag(null);
                    vOperFilter.setTag("");
                    showProgress();
                    initRc();
                    rc.what = ASYNCTASK_KEY_QUERYOPERFILTER;
                    new asyncTask().execute(ASYNCTASK_KEY_QUERYOPERFILTER);
                }
            });
        }
        else showTips("请先新建盘点单！");
    }

    //显示日期筛选弹窗
    private void showDateFilterWindow() {
        // A new popup and layout are built each time it opens. Focus, a transparent background and
        // outside touch let a tap outside dismiss it, and the negative y offset lays it over the
        // button instead of below it.
        if (isDestroy) return;
        RelativeLayout mSpinner = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.date_filter, null);
        mFilterDateWindow = new PopupWindow(mSpinner, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        mFilterDateWindow.setAnimationStyle(R.style.PopupAnimation);

        mFilterDateWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mFilterDateWindow.setOutsideTouchable(true);
        mFilterDateWindow.setClippingEnabled(true);
        mFilterDateWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        mFilterDateWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        initFilterDateSelect(mSpinner);
        mFilterDateWindow.showAsDropDown(vDateFilter, 0, 0 - vDateFilter.getHeight());
    }

    //隐藏日期筛选弹窗
    private void hideFilterWindow() {
        if (mFilterDateWindow != null) {
            mFilterDateWindow.dismiss();
            mFilterDateWindow = null;
        }
    }

    //显示经手人筛选弹窗
    private void showOperFilterWindow() {
        // Rebuilt on each open, so the operator list reflects every name collected in mOper so
        // far.
        if (isDestroy) return;
        LinearLayout mSpinner = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.whole_sale_persons, null);
        mFilterWindow = new PopupWindow(mSpinner, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        mFilterWindow.setAnimationStyle(R.style.PopupAnimation);

        mFilterWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mFilterWindow.setOutsideTouchable(true);
        mFilterWindow.setClippingEnabled(true);
        mFilterWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        mFilterWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        initFilterPersonSelect(mSpinner);
        mFilterWindow.showAsDropDown(vOperFilter, 0, 0 - vOperFilter.getHeight());
    }

    //隐藏人员筛选弹窗
    private void hidePersonFilterWindow() {
        if (mFilterWindow != null) {
            mFilterWindow.dismiss();
            mFilterWindow = null;
        }
    }

    /**
     * Shared click handler for the three toolbar buttons; removeLoading and closeShoftInputMode
     * run before each action. The new-order button opens WindowActivity with InventoryNew under
     * _RESULT_NEW.
     */
    private class Clicks implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isDestroy) return;
            removeLoading();
            closeShoftInputMode();
            switch (v.getId()) {
                case R.id.reserveInventory_filter_date: //日期筛选
                    showDateFilterWindow();
                    break;

                case R.id.reserveInventory_filter_oper: //经手人筛选
                    showOperFilterWindow();
                    break;

                case R.id.reserveInventory_new: //新建
                    Intent intent = new Intent();
                    intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "InventoryNew");
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.setClass(getActivity(), WindowActivity.class);
                    startActivityForResult(intent, _RESULT_NEW);
                    getActivity().overridePendingTransition(R.anim.goin_right, 0);
                    break;

            }
        }
    }

    //当新建或详情保存成功后返回处理
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        // Cancelled results are ignored. Otherwise data and its extras must be present, and a
        // result from the new page must also carry an "ask" string: "0" shows the saved tip and
        // any other value shows the alternative tip.
        if (isDestroy || resCode == Activity.RESULT_CANCELED) return;
        switch (reqCode) {
            case _RESULT_NEW: //新建页返回
                // When the go-adjust flag is set, the host activity, cast to OnLeftMenuListener,
                // switches to the adjust menu entry and the list is not reloaded.
                if (data.getExtras().containsKey(PARAMS_GOAJUST) && data.getExtras().getBoolean(PARAMS_GOAJUST)) {
                    OnLeftMenuListener.setMenuOnInterface leftMenu = ((OnLeftMenuListener) getActivity()).getLeftMenu();
                    leftMenu.setMenuOn(LeftMenuReserve.CLASS_ADJUST);
                }
                else {
                    reLoadPage();
                    if (data.getExtras().getString("ask").equals("0")) showTips(getResources().getString(R.string.inventoryNew_save_suc));
                    else showTips(getResources().getString(R.string.wholeSaleNew_no_tishi));
                }
                break;

            case _RESULT_DETAIL: //详情页返回
                if (data.getExtras().containsKey(PARAMS_GOAJUST) && data.getExtras().getBoolean(PARAMS_GOAJUST)) {
                    OnLeftMenuListener.setMenuOnInterface leftMenu = ((OnLeftMenuListener) getActivity()).getLeftMenu();
                    leftMenu.setMenuOn(LeftMenuReserve.CLASS_ADJUST);
                }
                else {
                    reLoadPage();
                }
                break;
        }
    }

    //重新加载页面（从头开始）
    private void reLoadPage() {
        // Switches the query choice back to unfiltered and reloads the first page. The filter
        // button tags are left as they are.
        showProgress();
        initRc();
        rc.what = ASYNCTASK_KEY_QUERYINVENTORY;
        new asyncTask().execute(ASYNCTASK_KEY_QUERYINVENTORY);
    }

    //刷新列表显示
    private void notifyOrderChange() {
        // Shows the no-order tip when the published list is empty after the refresh.
        if (isDestroy) return;
        setListAdapter();
        mAdater.notifyDataSetChanged();
        if (mOrders == null || mOrders.size() <= 0) showTips(getResources().getString(R.string.wholeSaleNew_no_order));
    }

    /**
     * Adds an operator once to the comma-wrapped set. With mOper empty, "li" makes ",li,"; then
     * "wu" makes ",li,wu,". A second "li" is found by searching for ",li," and skipped. Blank
     * names are ignored.
     */
    private void putSaleOper(String oper) {
        if (mOper == null) mOper = "";
        if (oper.trim().length() <= 0) return;
        if (mOper.indexOf(","+oper.trim()+",") != -1) return;
        mOper += (mOper.length() == 0 ? "," : "")+oper+",";
    }

    /**
     * Runs one of the three list queries off the UI thread and reports which one ran under "what".
     * The query methods fill a working list, and onPostExecute publishes a copy of it to mOrders
     * and then refreshes the adapter from it.
     */
    private class asyncTask extends AsyncTask<Integer,Integer,Bundle> {
        /**
         * Copy of the working list, made at the end of doInBackground, so mOrders is a separate
         * list from mLoadingOrders, which later loads keep clearing and filling.
         */
        private List<ContentValues> mResult;

        @Override
        protected Bundle doInBackground(Integer... params) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("result", true);
            if (isDestroy) return bundle;
            // After a pull-down, the working list is emptied here, because the query methods skip
            // their own clear while rc.result is true.
            if (isFirst && mLoadingOrders != null) mLoadingOrders.clear();
            switch (params[0]) {
                case ASYNCTASK_KEY_QUERYINVENTORY:
                    bundle.putInt("what", ASYNCTASK_KEY_QUERYINVENTORY);
                    queryInventory();
                    break;
                case ASYNCTASK_KEY_QUERYDATEFILTER:
                    bundle.putInt("what", ASYNCTASK_KEY_QUERYDATEFILTER);
                    dateFilterInventory();
                    break;
                case ASYNCTASK_KEY_QUERYOPERFILTER:
                    bundle.putInt("what", ASYNCTASK_KEY_QUERYOPERFILTER);
                    operFilterInventory();
                    break;
            }
            mResult = new ArrayList<ContentValues>(mLoadingOrders);
            return bundle;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Bundle res) {
            // A load that finishes after the fragment is destroyed changes nothing.
            if (isDestroy) return;
            removeLoading();
            hideProgress();
            if (mResult != null) mOrders = mResult;
            mPullToRefreshListView.onRefreshComplete();
            // After every load the list is set to accept only a pull from its end, which calls
            // onPullUpToRefresh.
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            int what = -1;
            // All three known keys refresh the same adapter; a bundle without "what" leaves the
            // list unrefreshed.
            if (res.containsKey("what")) what = res.getInt("what");
            switch (what) {
                case ASYNCTASK_KEY_QUERYINVENTORY: //查询全部盘点单
                    notifyOrderChange();
                    break;

                case ASYNCTASK_KEY_QUERYDATEFILTER: //日期筛选盘点单
                    notifyOrderChange();
                    break;

                case ASYNCTASK_KEY_QUERYOPERFILTER: //经手人筛选盘点单
                    notifyOrderChange();
                    break;
            }
            // The message depends on the last pull. After a pull-up, a page with rows shows the
            // loaded tip and an empty page shows the no-more-data prompt. Fresh loads from initRc
            // have result false and show nothing. After a pull-down the latest-page prompt
            // appears, and since isFirst keeps its value until the next pull, that prompt also
            // follows later loads.
            if (!isFirst) {
                if (isRCresult() && !isRCmesg().equals(""))
                    showTips("已成功加载下一页数据");
                else if (isRCresult() && isRCmesg().equals(""))
                    showPrompt("没有更多数据");
            }
            else showPrompt("已是最新一页");
        }
    }

    /**
     * Pull-down restarts paging at 0 and 20 in append mode, with the working list cleared through
     * isFirst; pull-up moves the window forward by 20. Both rerun the query named by rc.what.
     */
    PullToRefreshBase.OnRefreshListener2<ListView> onListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            isFirst = true;
            if (rc == null) rc = new ResultClass();
            rc.result = true;
            Request_End = 20;
            Request_Start = 0;
            LoadingNext();
        }
        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            isFirst = false;
            Request_End+=20;
            Request_Start+=20;
            LoadingNext();
        }
    };

    /**
     * Switches to paging mode and reruns whichever query rc.what names. The filter values come
     * from the button tags, so the same filter applies to the next page.
     */
    private void LoadingNext() {
        if (rc == null) rc = new ResultClass();
        rc.result = true;
        switch (rc.what) {
            case ASYNCTASK_KEY_QUERYINVENTORY:
                setGetListDelayMessage();
                break;

            case ASYNCTASK_KEY_QUERYDATEFILTER:
                new asyncTask().execute(ASYNCTASK_KEY_QUERYDATEFILTER);
                break;

            case ASYNCTASK_KEY_QUERYOPERFILTER:
                new asyncTask().execute(ASYNCTASK_KEY_QUERYOPERFILTER);
                break;
        }
    }

    /**
     * Clears the shown rows when the view is torn down.
     */
    private void destroy() {
        if (this.mOrders != null) this.mOrders.clear();
    }

    @Override
    public void onDestroyView() {
        destroy();
        super.onDestroyView();
        System.gc();
    }

    /* Interface.OnFrgmentDestroyTrigger start */
    public Boolean isFrgmentDestroy() {
        return null;
    }
    public void OnFrgmentDestroy(OnLeftMenuListener.setMenuOnInterface menu, int oldId, int newId) {
        if (isDestroy) return;

    }
    public void destroyTrigger() {
    }
    /* Interface.OnFrgmentDestroyTrigger end */

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        /**
         * A static nested fragment, so it reaches the list only through the static fields
         * vDateFilter, vTime and vTimeNav, which the begin and end click handlers set just before
         * showing it.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Defaults to the current date unless a filter date is already set
            final Calendar c = Calendar.getInstance();
            if (vDateFilter != null && vDateFilter.getTag() != null) {
                String[] date = getDates();
                String d[] = new String[]{"","","",};
                if (date.length > 0 && vTimeNav == "begin" && date[0].length() > 0 && date[0].indexOf("-")>0)
                    d = date[0].split("-");
                if (date.length > 1 && vTimeNav == "end" && date[1].length() > 0 && date[1].indexOf("-")>0)
                    d = date[1].split("-");
                // d keeps three empty strings when the edited side has no usable saved date, which
                // leaves today's values in place.
                if (d[0].length() > 0) c.set(Calendar.YEAR, Integer.valueOf(d[0]));
                if (d.length > 1 && d[1].length() > 0 ) {
                    // Calendar months count from 0, so a saved month "03" is set as 2.
                    c.set(Calendar.MONTH, Integer.valueOf(d[1])-1);
                    if (d.length > 2 && d[2].length() > 0) c.set(Calendar.DATE, Integer.valueOf(d[2]));
                }
            }
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DATE);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Writes the picked date as yyyy-MM-dd into the button recorded in vTime. The picker's
         * month is already 0-based and is set as is. The filter itself changes only when the popup
         * is submitted.
         */
        @SuppressLint("SimpleDateFormat")
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (vTime == null) return;
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DATE, day);
            Date date = c.getTime();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            vTime.setText(formatter.format(date));
        }
    }


}
