/*
 * Shows a paged history of stock adjustments for one of three warehouses, with a product-code
 * filter, a scanner and a pull-up that loads more rows. Each load runs in asyncTask: the worker
 * thread calls queryAdjustHistory or searchAdjustHistory, which fill mLoaded, and onPostExecute
 * moves that list into mAdjust, which ListAdapter reads on the UI thread. Paging state lives in
 * Request_start/Request_End and in rc: its result flag decides whether earlier rows are kept, and
 * its message decides which note follows a pull-up. The chosen warehouse is the Integer tag of
 * vOwnHouse (1, 2 or 3), and vProdSearch's tag holds the code of the last product search.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.pages.lib.AutoSearchProduct;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.ReserveAdjust;
import com.solritro.food.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Also receives AutoSearchProduct callbacks from the product code field; those callbacks start a
 * product search or, when the field is emptied after a search, a full reload.
 */
public class ReserveAdjustHistory extends BasicFragment implements AutoSearchProduct.OnAutoSearchProductListener {
    /**
     * Keys passed to asyncTask.execute; doInBackground copies them into the result Bundle under
     * "what", so onPostExecute knows which list it received.
     */
    private final static int ASYNCTASK_KEY_QUERYHISTORY = 0;
    private final static int ASYNCTASK_KEY_SEARCHPRODUCT = 1;
    private final static int DELAYRUN_WHAT_QUERYHISTORY = 0;
    /**
     * Used twice per first load: as the handler delay before reLoadPage and again as the
     * worker-thread pause before the query.
     */
    private final static int DELAYRUN_TIME_DEFAULT = 500;
    /**
     * Request code for the scanner activity; onActivityResult only acts on this code.
     */
    public final static int _RESULT_SCANNER = 0;

    /**
     * The window starts at 0..20 and moves by 20 on each pull-up; End minus start is the page size
     * handed to the query.
     */
    private int Request_End = 20;                // 请求区间最后一条
    private int Request_start = 0;            // 请求区间第一条

    private ListView vProductList;
    private ListAdapter mAdater;
    /**
     * Read live by ListAdapter; it is replaced as a whole in onPostExecute. It is null before the
     * first load finishes.
     */
    private List<ContentValues> mAdjust = null;
    private List<ContentValues> mLoaded = null;  // rows built on the worker thread, published in onPostExecute
    private Button vProdSearch;
    private EditText vProdcode;
    private Button vOwnHouse;
    private Button vGoBack;
    private TextWatcher mProductWather;
    private PopupWindow mWarehouseWindow = null;
    private AutoSearchProduct mASP;
    private RelativeLayout lProgress;
    private PullToRefreshListView mPullToRefreshListView;
    /**
     * result is false after initRc and true once a pull gesture started the load; mesg is
     * non-empty when the last history query returned rows.
     */
    private BasicFragment.ResultClass rc = null;

    private String mReserveName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reserve_adjust_history, container, false);
    }

    /**
     * Puts paging back to the first window and clears the flags. It runs at start-up and before
     * each warehouse change, so the next load replaces the list instead of appending to it.
     */
    private void initRc() {
        if (rc == null) {
            rc = new ResultClass();
        }
        rc.result = false;
        rc.mesg = "";
        Request_End = 20;
        Request_start = 0;
    }

    @SuppressLint("NewApi")
	private void initPullToRefreshListView() {
        mPullToRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.reserveAdjustHistory_PullToRefreshListView);
        mPullToRefreshListView.setOnRefreshListener(onListener2);
        // The (false, true) proxy is the loading layout at the list's end, so these labels apply
        // only to the pull-up gesture.
        mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉中");
        mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("刷新中");
        mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("释放刷新");
        vProductList = mPullToRefreshListView.getRefreshableView();
        vProductList.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
        vProductList.setDividerHeight(6);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isDestroy = false;
        // initView must run first: mASP needs vProdcode, and the first reload reads vOwnHouse's
        // tag. initDelay must run before setGetListDelayMessage so the handler exists when the
        // message is posted.
        initView();
        initPullToRefreshListView();
        initRc();
        initDelay();
        // Asks the base class for a delayed DELAYRUN_WHAT_QUERYHISTORY message, the value the
        // handler from initDelay turns into reLoadPage.
        setGetListDelayMessage();
        mASP = new AutoSearchProduct(getActivity(), vProdcode);
        mASP.setListener(this);
    }

    @SuppressLint("HandlerLeak")
    private void initDelay() {
        mDelay = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages that arrive after destroy are dropped.
                if (isDestroy) return;
                switch (msg.what) {
                    case DELAYRUN_WHAT_QUERYHISTORY:
                        reLoadPage();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void initView() {
        lProgress = (RelativeLayout) getActivity().findViewById(R.id.reserveAdjustHistory_progress);
        vProdcode = (EditText) getActivity().findViewById(R.id.reserveAdjustHistory_prodcode);
        vProdSearch = (Button) getActivity().findViewById(R.id.reserveAdjustHistory_prodcode_search);
        vOwnHouse = (Button) getActivity().findViewById(R.id.reserveAdjustHistory_filter_warehouse);
        vGoBack = (Button) getActivity().findViewById(R.id.reserveAdjustHistory_back);
        // Key 2 is the default warehouse; the same key indexes getWareHouseLists for the name on
        // the button.
        vOwnHouse.setTag(2);
        mReserveName = getWareHouseLists().get(2);
        vOwnHouse.setText(mReserveName);
        vProdcode.setFocusable(true);
        vProdcode.setFocusableInTouchMode(true);
        vProdcode.requestFocus();
    }

    /**
     * Delegates to ReserveAdjustList so both screens map warehouse keys to names the same way;
     * this class uses keys 1, 2 and 3.
     */
    public static SparseArray<String> getWareHouseLists() {
        return ReserveAdjustList.getWareHouseLists();
    }

    private void setGetListDelayMessage() {
        setDelayMessage(DELAYRUN_WHAT_QUERYHISTORY, DELAYRUN_TIME_DEFAULT);
    }

    private void showProgress() {
        lProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        lProgress.setVisibility(View.GONE);
    }

    /**
     * Called from doInBackground, so only the worker thread pauses; an interrupt ends the pause
     * early and is only logged.
     */
    private void sleeps(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * The adapter is created once and reads mAdjust live, so changes to the list only need
     * notifyDataSetChanged; a list view built anew (Back from the adjust list) is given it again.
     */
    private void setListAdapter() {
        if (mAdater == null || vProductList.getAdapter() == null) {
            mAdater = new ListAdapter(getActivity());
            vProductList.setAdapter(mAdater);
        }
    }

    /**
     * Runs on the worker thread. Example: on the first load rows starts empty and the query asks
     * for offset 0, count 20. After one pull-up (start 20, end 40, rc.result true), rows is seeded
     * with the 20 shown rows and the next 20 are appended, giving up to 40.
     */
    private void queryAdjustHistory() {
        if (null == mAdjust) {
            mAdjust = new ArrayList<ContentValues>();
        }
        // Falls back to warehouse 2 when the button has no tag.
        int reserve = 2;
        if (vOwnHouse.getTag() != null) reserve = ((Integer) vOwnHouse.getTag()).intValue();


        DatabaseHelper dh = getDh();
        // Rows are collected in a new list that onPostExecute publishes; a pull-up keeps the
        // earlier rows and appends the newly requested window.
        List<ContentValues> rows = new ArrayList<ContentValues>();
        List<ContentValues> shown = mAdjust;
        if (Request_start > 0 && shown != null) rows.addAll(shown);

        // After initRc (start-up or a warehouse change) rc.result is false, so any seeded rows are
        // dropped and the list starts over.
        if (!isRCresult()) {
            rows.clear();
        }

        List<ContentValues> pageRows;
        // The query takes an offset and a row count, so the window 20..40 of one pull-up asks for
        // the 20 rows after the first 20.
        pageRows = ReserveAdjust.query(dh.getDb(), reserve, Request_start, Request_End - Request_start);
        // The database helper is released as soon as the query returns, before the rows are
        // copied.
        dbDestory(dh);
        if (rc == null) rc = new ResultClass();
        // onPostExecute reads this message: "有数据" leads to the next-page tip, and an empty message
        // after a pull-up leads to the no-more-data prompt. Example: a pull-up that finds 0 rows
        // leaves mesg empty.
        if (pageRows.size() > 0) {
            rc.mesg = "有数据";
            for (int i = 0; i < pageRows.size(); ++i) {
                rows.add(pageRows.get(i));
            }
        } else {
            rc.mesg = "";
        }

        // Only the temporary list is emptied; the row objects already copied into rows stay
        // referenced.
        pageRows.clear();
        mLoaded = rows;
    }

    /**
     * Both getters create rc on demand, so they can be called before initRc has run.
     */
    private Boolean isRCresult() {
        if (rc == null) rc = new ResultClass();
        return rc.result;
    }

    private String isRCmesg() {
        if (rc == null) rc = new ResultClass();
        return rc.mesg;
    }

    /**
     * Runs on the worker thread. It makes one query by product code inside the current warehouse,
     * with no paging; the result replaces the list rather than being appended.
     */
    private void searchAdjustHistory(String product) {
        if (null == mAdjust) {
            mAdjust = new ArrayList<ContentValues>();
        }
        int reserve = 2;
        if (vOwnHouse.getTag() != null) reserve = ((Integer) vOwnHouse.getTag()).intValue();


        DatabaseHelper dh = getDh();

        // The query result is handed to onPostExecute, which replaces the list the adapter
        // reads.
        mLoaded = ReserveAdjust.query(dh.getDb(), product, reserve);
        dbDestory(dh);
    }

    /**
     * Labels the popup buttons with the names for keys 2, 1 and 3 and colours the currently
     * selected one orange. Each button gets its own Clicks, which tells them apart by view id.
     */
    private void initFilterSelect(LinearLayout layout) {
        if (layout != null) {

            Button vFront = (Button) layout.findViewById(R.id.warehouse_front);

            Button vBack = (Button) layout.findViewById(R.id.warehouse_back);

            Button vReturn = (Button) layout.findViewById(R.id.warehouse_return);


            vFront.setText(ReserveAdjustList.getWareHouseLists().get(2));
            vBack.setText(ReserveAdjustList.getWareHouseLists().get(1));
            vReturn.setText(ReserveAdjustList.getWareHouseLists().get(3));
            int val = 2;
            if (vOwnHouse.getTag() != null) val = (Integer) vOwnHouse.getTag();

            if (val == 1)
                vBack.setTextColor(getResources().getColor(R.color.text_orange));
            if (val == 2)
                vFront.setTextColor(getResources().getColor(R.color.text_orange));
            if (val == 3)
                vReturn.setTextColor(getResources().getColor(R.color.text_orange));

            vFront.setOnClickListener(new Clicks());
            vBack.setOnClickListener(new Clicks());
            vReturn.setOnClickListener(new Clicks());
        }
    }

    /**
     * A new popup is built each time; passing true makes it focusable, so it takes touches until
     * dismissed.
     */
    private void showWarehouseWindow() {
        if (isDestroy) return;

        LinearLayout mSpinner = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.warehouse_spinner, null);
        mWarehouseWindow = new PopupWindow(mSpinner, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        mWarehouseWindow.setAnimationStyle(R.style.PopupAnimation);
        mWarehouseWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWarehouseWindow.setOutsideTouchable(true);
        mWarehouseWindow.setClippingEnabled(true);
        mWarehouseWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        mWarehouseWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        initFilterSelect(mSpinner);
        // The y offset of minus the button height moves the popup up by that height, so it opens
        // over vOwnHouse instead of below it.
        mWarehouseWindow.showAsDropDown(vOwnHouse, 0, 0 - vOwnHouse.getHeight());
    }

    /**
     * Nulls the field after dismissing, so a second call does nothing.
     */
    private void hideFilterWindow() {
        if (mWarehouseWindow != null) {
            mWarehouseWindow.dismiss();
            mWarehouseWindow = null;
        }
    }

    /**
     * Always runs the history query, not the product search; its onPostExecute clears
     * vProdSearch's tag, which drops any product filter.
     */
    private void reLoadPage() {
        showProgress();
        new asyncTask().execute(ASYNCTASK_KEY_QUERYHISTORY);
    }

    private void showPrompt(String mesg) {
        mPrompt = new Prompt(getActivity(), vProductList).setText(mesg).setSureButton("确定", null).show();
    }

    /**
     * Makes sure an adapter is attached before notifying it, then shows the no-data tip when the
     * list is empty.
     */
    private void notifyProductChange() {
        if (isDestroy) return;
        setListAdapter();
        mAdater.notifyDataSetChanged();
        if (mAdjust == null || mAdjust.size() <= 0) {
            showTips(getResources().getString(R.string.wholeSaleNew_no_order));
        }
    }

    /**
     * With no product search active, choosing the warehouse already selected returns without
     * reloading. Example: tag 2 and the first button tapped means nothing happens. With an active
     * search it always reloads, which replaces the filtered list with the warehouse's history. The
     * argument is only used for that comparison; the tag set below is fixed.
     */
    private void frontWarehouseSelect(int wareHoust) {
        String prodcode = vProdSearch.getTag() != null ? (String) vProdSearch.getTag() : "";
        prodcode = prodcode.trim();
        if (!prodcode.equals("")) {

        } else {
            if (vOwnHouse.getTag() != null) {
                if (wareHoust == ((Integer) vOwnHouse.getTag()).intValue()) {
                    return;
                }
            }
        }
        vOwnHouse.setTag(2);
        mReserveName = getWareHouseLists().get(2);
        vOwnHouse.setText(mReserveName);
        reLoadPage();
    }

    /**
     * Same flow as frontWarehouseSelect, for key 1.
     */
    private void backWarehouseSelect(int wareHoust) {
        String prodcode = vProdSearch.getTag() != null ? (String) vProdSearch.getTag() : "";
        prodcode = prodcode.trim();
        if (!prodcode.equals("")) {

        } else {
            if (vOwnHouse.getTag() != null) {
                if (wareHoust == ((Integer) vOwnHouse.getTag()).intValue()) {
                    return;
                }
            }
        }
        vOwnHouse.setTag(1);
        mReserveName = getWareHouseLists().get(1);
        vOwnHouse.setText(mReserveName);
        reLoadPage();
    }

    /**
     * Same flow as frontWarehouseSelect, for key 3.
     */
    private void returnWarehouseSelect(int wareHoust) {
        String prodcode = vProdSearch.getTag() != null ? (String) vProdSearch.getTag() : "";
        prodcode = prodcode.trim();
        if (!prodcode.equals("")) {

        } else {
            if (vOwnHouse.getTag() != null) {
                if (wareHoust == ((Integer) vOwnHouse.getTag()).intValue()) {
                    return;
                }
            }
        }
        vOwnHouse.setTag(3);
        mReserveName = getWareHouseLists().get(3);
        vOwnHouse.setText(mReserveName);
        reLoadPage();
    }

    /**
     * Swaps this fragment out of main_RightMain for ReserveAdjustList and adds the swap to the
     * back stack, so Back rebuilds this view through onCreateView and onActivityCreated.
     */
    private void adjustList() {
        if (isDestroy) return;
        FragmentTransaction mFt = getActivity().getFragmentManager().beginTransaction();
        mFt.replace(R.id.main_RightMain, new ReserveAdjustList(), "fragment_RigntContent");
        mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        mFt.addToBackStack(null);
        mFt.commit();
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        if (isDestroy) return;
        // Any result but RESULT_CANCELED is treated as success; only the scanner request is handled.
        if (resCode != Activity.RESULT_CANCELED) {
            String s = "";
            switch (reqCode) {
                case _RESULT_SCANNER:
                    if (data.hasExtra("value"))
                        s = data.getStringExtra("value").trim();

                    if (s.length() > 0) {
                        // Puts the scanned code into the field through mASP. The search that
                        // follows reads the code back from vProdcode in doInBackground;
                        // notifyProductChange only redraws the current list first.
                        mASP.setTextNoWather("" + s, true);
                        notifyProductChange();
                        new asyncTask().execute(ASYNCTASK_KEY_SEARCHPRODUCT);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * isDestroy is set first so pending handler messages, running tasks and adapter calls return
     * early. mAdjust is only cleared and nulled when it has rows.
     */
    private void destroy() {
        isDestroy = true;
        mDelay = null;
        if (mToast != null) mToast.cancel();
        removeLoading();
        if (mAdjust != null && mAdjust.size() > 0) {
            mAdjust.clear();
            mAdjust = null;
        }
        mProductWather = null;
    }

    @Override
    public void onDestroyView() {
        destroy();
        super.onDestroyView();
        System.gc();
    }

    private class Clicks implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Every click removes the loading view and closes the soft keyboard before it is
            // dispatched by view id.
            if (isDestroy) return;
            removeLoading();
            closeShoftInputMode();
            switch (v.getId()) {
                case R.id.reserveAdjustHistory_prodcode_search:
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), CaptureActivity.class);
                    startActivityForResult(intent, _RESULT_SCANNER);
                    break;
                case R.id.reserveAdjustHistory_filter_warehouse:
                    showWarehouseWindow();
                    break;
                case R.id.reserveAdjustHistory_back:
                    adjustList();
                    break;
                //warehouse
                case R.id.warehouse_front:
                    // initRc before each warehouse change makes the new warehouse load from its
                    // first page, without the old rows.
                    initRc();
                    hideFilterWindow();
                    frontWarehouseSelect(2);
                    break;
                case R.id.warehouse_back:
                    initRc();
                    hideFilterWindow();
                    backWarehouseSelect(1);
                    break;
                case R.id.warehouse_return:
                    initRc();
                    hideFilterWindow();
                    returnWarehouseSelect(3);
                    break;
            }
        }
    }

    @Override
    public void onAutoSearchProductItemSelected(String prodcode) {
        // A search starts only when the field has non-blank text. The prodcode argument is not
        // read, because doInBackground searches with the field's text.
        if (vProdcode.getText().toString().trim().length() > 0) {
            showProgress();
            new asyncTask().execute(ASYNCTASK_KEY_SEARCHPRODUCT);
        }
    }

    @Override
    public void onAutoSearchProductItemSelected(String prodcode, String prodsn) {
    	if (vProdcode.getText().toString().trim().length() > 0) {
            showProgress();
            new asyncTask().execute(ASYNCTASK_KEY_SEARCHPRODUCT);
        }
    }

    @Override
    public void onAutoSearchElebalanceProductItemSelected(String barcode) {
        if (vProdcode.getText().toString().trim().length() > 0) {
            showProgress();
            new asyncTask().execute(ASYNCTASK_KEY_SEARCHPRODUCT);
        }
    }

    /**
     * Set once a search has returned rows, so the text-change callback can tell an emptied search
     * field from a field that was never used.
     */
    private boolean isSearchCode = false;
    @Override
    public void onAutoSearchProductTextChange(String text) {
        // Example: a search finds rows, then the user clears the field; the flag is reset, paging
        // goes back to 0..20 and the full history for the warehouse reloads.
        if (text.isEmpty() && isSearchCode) {
            isSearchCode = false;
            initRc();
            reLoadPage();
        }
    }

    @Override
    public void onAutoSearchNoProduct(String text) {
    	
    }

    @Override
    public void onAutoSearchProductError(String mesg) {

    }

    /**
     * The row count comes from mAdjust at each call, and every row's data is read from it in
     * getView; getItem and getItemId carry no data.
     */
    public class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mAdjust != null ? mAdjust.size() : 0;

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
            if (isDestroy) return convertView;
            if (null == mAdjust) return convertView;
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.reserve_adjust_history_item, null);
                holder.vMain = (RelativeLayout) convertView.findViewById(R.id.reserveAdjustHistory_item);
                holder.vProdcode = (TextView) convertView.findViewById(R.id.reserveAdjustHistory_item_prodcode);
                holder.vProdname = (TextView) convertView.findViewById(R.id.reserveAdjustHistory_item_prodname);
                holder.vOwnHouse = (TextView) convertView.findViewById(R.id.reserveAdjustHistory_item_ownhouse);
                holder.vBefore = (TextView) convertView.findViewById(R.id.reserveAdjustHistory_item_before);
                holder.vAfter = (TextView) convertView.findViewById(R.id.reserveAdjustHistory_item_after);
                holder.vTime = (TextView) convertView.findViewById(R.id.reserveAdjustHistory_item_time);
                holder.vid = (TextView) convertView.findViewById(R.id.reserveAdjustHistory_item_id);
                holder.vDele = (LinearLayout) convertView.findViewById(R.id.wholeSale_dele);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Columns are read by name from the row's ContentValues; the "" + prefix turns each
            // value into a String before trim.
            final String prodcode = ("" + mAdjust.get(position).getAsString("ra_prodcode")).trim();
            final String prodsn = ("" + mAdjust.get(position).getAsString("ra_prodsn")).trim();
            final String prodname = ("" + mAdjust.get(position).getAsString("ra_prodname")).trim();
            double before = mAdjust.get(position).getAsDouble("ra_reserveamount");
            double after = mAdjust.get(position).getAsDouble("ra_realamount");
            final String time = ("" + mAdjust.get(position).getAsString("ra_adjustime")).trim();
            final String raid = ("" + mAdjust.get(position).getAsString("ra_id")).trim();
            final String orderid = ("" + mAdjust.get(position).getAsString("ra_orderid")).trim();

            holder.vProdcode.setText("" + prodcode);

            holder.vProdname.setText("" + prodname);

            // Every row shows the name of the currently selected warehouse, since the list only
            // holds that warehouse's rows.
            holder.vOwnHouse.setText("" + mReserveName);

            holder.vBefore.setText(Function.getFormatAmount(before));
            holder.vAfter.setText(Function.getFormatAmount(after));
            holder.vTime.setText("" + time);

            holder.vid.setText("" + raid);

            // A new listener is made at each bind and captures this row's values. A tap opens
            // WindowActivity, which hosts ReserveAdjustNew, with warehouse, product code, serial
            // and order id in a Bundle under the PARAMETER extra.
            holder.vMain.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The warehouse is read when the row is tapped, not when it was bound.
                    int what = 2;
                    if (vOwnHouse.getTag() != null) {
                        what = (Integer) vOwnHouse.getTag();
                    }
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), WindowActivity.class);
                    intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "ReserveAdjustNew");
                    Bundle bd = new Bundle();
                    bd.putBoolean("className", false);
                    bd.putInt("com.solritro.food.pages.ReserveAdjustNew.warehouse", what);
                    bd.putString("com.solritro.food.pages.ReserveAdjustNew.product_code", "" + prodcode);
                    bd.putString("com.solritro.food.pages.ReserveAdjustNew.product_sn", "" + prodsn);
                    bd.putString("com.solritro.food.pages.ReserveAdjustNew.product_orderid", ""+orderid);
                    // REORDER_TO_FRONT brings an activity instance that is already running forward
                    // instead of starting another.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", bd);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.goin_right, 0);
                }
            });


            return convertView;
        }

        public final class ViewHolder {
            public RelativeLayout vMain;
            public TextView vProdcode;
            public TextView vProdname;
            public TextView vOwnHouse;
            public TextView vBefore;
            public TextView vAfter;
            public TextView vTime;
            public LinearLayout vDele;
            public TextView vid;

        }
    }

    /**
     * Each execute handles one key. The returned Bundle always has result true, and it has "what"
     * only when the work ran.
     */
    private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

        @Override
        protected Bundle doInBackground(Integer... params) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("result", true);
            // When the fragment is already destroyed the Bundle has no "what", and onPostExecute
            // returns on its own isDestroy check.
            if (isDestroy) return bundle;
            switch (params[0]) {
                case ASYNCTASK_KEY_QUERYHISTORY:
                    bundle.putInt("what", ASYNCTASK_KEY_QUERYHISTORY);
                    sleeps(DELAYRUN_TIME_DEFAULT);
                    queryAdjustHistory();
                    break;
                case ASYNCTASK_KEY_SEARCHPRODUCT:
                	bundle.putInt("what", ASYNCTASK_KEY_SEARCHPRODUCT);
                    // The search code is read from the field inside the worker thread, at the
                    // moment the task runs.
                    String prodcode = vProdcode.getText().toString().trim();
                    sleeps(DELAYRUN_TIME_DEFAULT);
                    searchAdjustHistory(prodcode);
                    break;
                default:
                    break;
            }
            return bundle;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Bundle res) {
            if (isDestroy) return;
            removeLoading();
            hideProgress();
            // Ends the refresh animation and first sets pull-up mode; only the history branch
            // below changes it again.
            mPullToRefreshListView.onRefreshComplete();
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            int what = -1;
            if (res.containsKey("what"))
                what = res.getInt("what");
            switch (what) {
                // Example for the mode check below: a first page of 13 rows under Request_End 20
                // disables pulling, and a full 20 keeps pull-up on. After one pull-up, 27 rows
                // under 40 disables it.
                case ASYNCTASK_KEY_QUERYHISTORY:
                    // The list is published on the UI thread only, so the adapter never sees a
                    // list that is still being built.
                    mAdjust = mLoaded;
                    mLoaded = null;
                    notifyProductChange();

                    vProdSearch.setTag(null);
                    // mProductWather is only ever set to null in this class, so the three buttons
                    // get fresh Clicks after every history load; until the first load finishes,
                    // this class has given them no listeners.
                    if (mProductWather == null) {
                        vProdSearch.setOnClickListener(new Clicks());
                        vOwnHouse.setOnClickListener(new Clicks());
                        vGoBack.setOnClickListener(new Clicks());
                    }
                    // More pages are offered only when the result filled the window up to
                    // Request_end.
                    if (mAdjust.size() >= Request_End) {
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    } else {
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                    }
                    if (mAdjust == null || mAdjust.size() == 0) {
                        showTips("" + getResources().getString(R.string.wholeSaleNew_no_order));
                    }
                    break;
                case ASYNCTASK_KEY_SEARCHPRODUCT:
                    mAdjust = mLoaded;
                    mLoaded = null;
                    notifyProductChange();
                    String prodcode = vProdcode.getText().toString().trim();
                    // Storing the searched code makes a later warehouse choice reload even when
                    // the same warehouse is picked again.
                    vProdSearch.setTag(prodcode);
                    if (mAdjust == null || mAdjust.size() == 0) {
                        showTips("" + getResources().getString(R.string.wholeSaleNew_no_order));
                    } else {
                        isSearchCode = true;
                    }
                    break;
                default:
                    break;
            }

            // isFirst is true only after a pull-down, which always ends with the latest-page
            // prompt. Example: on the start-up load isFirst is false and rc.result is false, so
            // neither note is shown.
            if (!isFirst) {
                if (isRCresult() && !isRCmesg().equals("")) {
                    showTips("已成功加载下一页数据");
                } else if (isRCresult() && isRCmesg().equals("")) {
                    showPrompt("没有更多数据");
                }
            } else {
                showPrompt("已是最新一页");
            }

        }

    }

    /**
     * Written by the refresh listener and read in onPostExecute to tell a pull-down result from a
     * pull-up one.
     */
    private boolean isFirst;
    /**
     * Installed on the list in initPullToRefreshListView.
     */
    PullToRefreshBase.OnRefreshListener2<ListView> onListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {

        @Override
        public void onPullDownToRefresh(
                PullToRefreshBase<ListView> refreshView) {
            // A pull-down goes back to the first window. With Request_start at 0 no earlier rows
            // are seeded, so the list is rebuilt from the top.
            isFirst = true;
            Request_start = 0;
            Request_End = 20;
            if (rc == null) rc = new ResultClass();
            rc.result = true;
            new asyncTask().execute(ASYNCTASK_KEY_QUERYHISTORY);
        }

        @Override
        public void onPullUpToRefresh(
                PullToRefreshBase<ListView> refreshView) {
            // Example: from 0..20 the window becomes 20..40, so the query asks for offset 20,
            // count 20, and the rows are appended to those already shown.
            Request_start += 20;
            Request_End += 20;
            isFirst = false;
            if (rc == null) rc = new ResultClass();
            rc.result = true;
            new asyncTask().execute(ASYNCTASK_KEY_QUERYHISTORY);

        }

    };

}
