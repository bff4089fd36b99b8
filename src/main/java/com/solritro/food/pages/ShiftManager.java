/*
 * Shows shift handover records from the last 30 days in a pull-to-refresh list and opens a detail
 * window when a row is tapped. onCreate builds the views, shows the progress panel and schedules a
 * delayed message. The handler from initDelay turns that message into a ThreadTask, which fetches
 * rows with StatisticsList on a background thread and hands them back to the UI thread. There
 * mList is replaced, the progress panel is hidden and ListAdapter is created or notified. The
 * isDestroy flag is checked at each step, so work that finishes after onDestroy leaves the views
 * alone.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.pages.lib.BasicActivity;
import com.solritro.food.pages.lib.StatisticsList;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ShiftManager extends BasicActivity{

    /**
     * Task key passed to ThreadTask. Only this key makes run() call downloadData and makes the UI
     * step assign mList, so any other key fetches nothing and leaves mList unchanged.
     */
    private final static int ASYNCTASK_KEY_GETLIST = 1;
    /**
     * Message what for the delayed first load. It has the same value as the task key but belongs
     * to the switch in the mDelay handler.
     */
    private final static int DELAYRUN_WHAT_LIST = 1;

    private final int mList_Max = 60;
    private final int Request_Max = 10;
    /**
     * Paging offset. It is reset to 0 on pull-down and on a new result, and grows by Request_Max
     * on each pull-up, e.g. 0, 10, 20.
     */
    private int Request_Cursor = 0;


    /**
     * Rows from the last fetch, read directly by ListAdapter. Each load replaces the whole list
     * rather than appending to it, and the list is null before the first load.
     */
    private List<ContentValues> mList;

    private boolean isFirst;
    private boolean isUpPull = false;


    private Button back;
    private RelativeLayout lProgress;

    /** 列表类数据 */
    private PullToRefreshListView mPullToRefreshListView;
    private ListAdapter mAdater;
    private ListView vList;

    //交班
    public final static int _RESULT_NEW = 1;

    private void initDelay() {
        // Created in onCreate without a looper argument, so it runs on the UI thread and starts
        // the task from there. The isDestroy check drops messages that arrive after onDestroy.
        mDelay = new Handler() {
            public void handleMessage(Message msg) {
                if (isDestroy) {
                    return;
                }
                switch (msg.what) {
                    case DELAYRUN_WHAT_LIST:
                        new ThreadTask(ASYNCTASK_KEY_GETLIST, null);
                        break;
                }
            }
        };

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shift_manager);
        // Reset before anything is scheduled, because every later callback returns early while it
        // is true.
        isDestroy = false;
        // Order matters here: the handler must exist before setGetListDelayMessage, and lProgress
        // and vList must be found before showProgress uses them.
        initDelay();
        initView();
        initPullToRefreshListView();
        // loading
        showProgress();
        // to load data
        setGetListDelayMessage();
    }

    private void initView() {
        lProgress = (RelativeLayout) findViewById(R.id.picking_progress);
        back = (Button) findViewById(R.id.windowTop_back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // A zero enter animation keeps the screen below still while this one slides out to
                // the right.
                overridePendingTransition(0, R.anim.goout_right);
            }
        });
        back.setVisibility(View.VISIBLE);

        TextView vTitle  =(TextView) findViewById(R.id.windowTop_center);
        vTitle.setText(getResources().getString(R.string.Shift_Manager_Title));
        vTitle.setVisibility(View.VISIBLE);
    }

    @SuppressLint("NewApi")
    private void initPullToRefreshListView() {
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.picking_PullToRefreshListView);
        mPullToRefreshListView.setOnRefreshListener(onListener2);
        mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
                "上拉中");
        // The labels go only on the end (pull-up) loading layout, since the first argument false
        // excludes the start layout. The mode starts DISABLED, so no pull gesture reaches
        // onListener2 while it stays that way.
        mPullToRefreshListView.setMode(Mode.DISABLED);
        mPullToRefreshListView.getLoadingLayoutProxy(false, true)
                .setRefreshingLabel("刷新中");
        mPullToRefreshListView.getLoadingLayoutProxy(false, true)
                .setReleaseLabel("释放刷新");
        // vList is the inner ListView. The progress panel, divider and adapter all work on it
        // rather than on the wrapper.
        vList = mPullToRefreshListView.getRefreshableView();
        vList.setDivider(getResources().getDrawable(
                R.color.bgcolor_windowbg));
        vList.setDividerHeight(6);


    }

    // ******************列表操作*********************************************
    protected void setGetListDelayMessage() {
        // 500 is the delay passed with DELAYRUN_WHAT_LIST. The handler built in initDelay answers
        // that what by starting the list task.
        setDelayMessage(DELAYRUN_WHAT_LIST, 500);
    }

    protected void removeGetListMenuDelayMessage() {
        removeDelayMessage(DELAYRUN_WHAT_LIST);
    }

    // *****显示*******
    private void showProgress() {
        lProgress.setVisibility(View.VISIBLE);
        vList.setVisibility(View.GONE);

    }

    private void hideProgress() {
        lProgress.setVisibility(View.GONE);
        vList.setVisibility(View.VISIBLE);

    }

    // ******************设置列表*********************************************
    private void setListAdapter() {
        if (isDestroy) {
            return;
        }
        // The first load creates and attaches the adapter. Later loads only notify it, because it
        // reads mList directly and sees the new list at once.
        if (mAdater == null) {
            mAdater = new ListAdapter(ShiftManager.this);
            vList.setAdapter(mAdater);
        } else {
            mAdater.notifyDataSetChanged();
        }
    }


        @SuppressLint("SimpleDateFormat")
        private List<ContentValues> downloadData() {

        int type = 0;

        List<ContentValues> data;

        //查询时间
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String end = df.format(new Date());

        Calendar c = Calendar.getInstance();
        // The query start is 30 days before now, formatted as year-month-day with dashes.
        c.add(Calendar.DATE, -30);
        Date d = c.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String StartDate = format.format(d);



        StatisticsList stati = new StatisticsList(this);
        // type is 0, so the third argument is the string "0". This runs on the ThreadTask worker
        // thread, not the UI thread.
        data=stati.getList("DT_Shift",StartDate,type+"");

        logE("cff", "下载的交班管理数据" +
                "data为:"+data.toString().trim());

        return data;
    }

    /**
     * Pull-down restarts from offset 0 and pull-up advances the offset by Request_Max. Both then
     * run the same list task, whose result replaces mList.
     */
    OnRefreshListener2<ListView> onListener2 = new OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            isFirst = true;
            isUpPull = false;
            Request_Cursor = 0;
            new ThreadTask(ASYNCTASK_KEY_GETLIST, null);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            isFirst = false;
            isUpPull = true;
            Request_Cursor += Request_Max;
            new ThreadTask(ASYNCTASK_KEY_GETLIST, null);
        }
    };


    // 下拉刷新完成 关闭
    private void getCompleteFresh() {
        // Ends the refresh animation and turns pulling off again after every load, whether or not
        // it returned rows.
        mPullToRefreshListView.onRefreshComplete();
        mPullToRefreshListView.setMode(Mode.DISABLED);
    }

    /** 适配器，交班记录列表 **/
    public class ListAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;

        public ListAdapter(Context context) {

            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the adapter can exist before data arrives.
            return (mList != null) ? mList.size() : 0;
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
            if (isDestroy || mList == null) {
                return convertView;
            }
            ViewHolder holder;
            // Rows are inflated once and then recycled. The holder stored as the tag saves the
            // four findViewById lookups on reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.shift_manager_item, null);
                holder.vOperUser = (TextView) convertView
                        .findViewById(R.id.sf_operuser);
                holder.vNextUser = (TextView) convertView
                        .findViewById(R.id.sf_nextuser);
                holder.vCurTime = (TextView) convertView
                        .findViewById(R.id.sf_curtime);
                holder.vShiftTime = (TextView) convertView
                        .findViewById(R.id.sf_shifttime);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ContentValues cv = mList.get(position);
            String operUser=cv.getAsString("sf_operuser");
            // User ids show only their last four characters, e.g. "13812345678" shows "5678". Null
            // values and values shorter than four characters are shown as they are.
            if (operUser != null && operUser.length() >= 4) {
                holder.vOperUser.setText(""
                        +operUser.substring(operUser.length()-4,operUser.length()));
            } else {
                holder.vOperUser.setText(operUser);
            }
            // A missing or empty next user shows "--". Otherwise the same last-four rule applies,
            // e.g. "abc" stays "abc".
            String nextUser = "--";
            if(cv.getAsString("sf_nextuser") != null&& !cv.getAsString("sf_nextuser").equals("")){
                nextUser = cv.getAsString("sf_nextuser");
                if(nextUser.length()>=4){
                    holder.vNextUser.setText("" + nextUser.substring(nextUser.length()-4, nextUser.length()));
                }else {
                    holder.vNextUser.setText(nextUser);
                }

            }else{
                holder.vNextUser.setText(nextUser);
            }

            holder.vCurTime.setText(cv.getAsString("sf_curtime"));
            holder.vShiftTime.setText("" + cv.getAsString("sf_shifttime"));

            // The click target is the row layout that holds vOperUser. The listener is set again
            // on every bind, so a recycled row opens the record it now shows rather than its
            // earlier one.
            LinearLayout layout=(LinearLayout) holder.vOperUser.getParent();
            layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle information = new Bundle();
                    // ContentValues is Parcelable, so the whole row travels as shift_detail inside
                    // the PARAMETER Bundle, with CLASS_KEY carrying "ShiftDetail" for
                    // WindowActivity.
                    information.putParcelable("shift_detail",cv);
                    Intent intent = new Intent(ShiftManager.this, WindowActivity.class);
                    intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY",
                            "ShiftDetail");
                    intent.putExtra(
                            "com.solritro.food.pages.WindowActivity.PARAMETER",
                            information);
                    // REORDER_TO_FRONT brings an existing WindowActivity in the task to the front
                    // instead of starting a second one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    overridePendingTransition(R.anim.goin_right, 0);
                }
            });

            return convertView;
        }

        public final class ViewHolder {
            public TextView vOperUser;
            public TextView vOutshop;
            public TextView vNextUser;
            public TextView vShiftTime;
            public TextView vCurTime;

        }

    }
    // ************************异步线程**************************************
    private class ThreadTask {
        /**
         * Work starts in the constructor itself. Callers create the object only for this side
         * effect and keep no reference to it.
         */
        public ThreadTask(int what, Bundle param) {

            if (isDestroy) {
                return;
            }

            new Thread(new Runnable() {
                // Holds the fetched rows until they are handed to runOnUiThread. It stays null for
                // any key other than ASYNCTASK_KEY_GETLIST.
                public List<ContentValues> data = null;

                @Override
                public void run() {
                    // Checked again on the worker thread, because the activity may be destroyed
                    // between scheduling and the start of run.
                    if (isDestroy) {
                        return;
                    }
                    ResultClass rc = new ResultClass();
                    rc.result = true;
                    switch (what) {
                        case ASYNCTASK_KEY_GETLIST:
                            // The fetch runs here, off the UI thread, so the screen stays
                            // responsive while it waits.
                            data = downloadData();
                            break;

                    }
                    runOnUiThread(what, data);
                }

            }).start();

        }

        /**
         * Posts to the activity's runOnUiThread, because views may only be changed on the UI
         * thread.
         */
        private void runOnUiThread(final int what,
                                   final List<ContentValues> data) {
            if (isDestroy) {
                return;
            }
            ShiftManager.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A third check covers the gap between posting and running.
                    if (isDestroy) {
                        return;
                    }

                    // 关闭loading面板
                    getCompleteFresh();
                    removeLoading();
                    hideProgress();

                    switch (what) {
                        case ASYNCTASK_KEY_GETLIST:
                            // The new list replaces the old one even when it is null or empty, so
                            // an empty fetch clears the rows shown.
                            mList = data;
                            if(mList!=null&&mList.size()>0){
                               mPullToRefreshListView.setMode(Mode.DISABLED);
                            }else{
                                showTips(getResources()
                                        .getString(R.string.wholeSaleNew_no_order));
                                //加载失败
                                mPullToRefreshListView.setMode(Mode.DISABLED);
                            }
                            setListAdapter();
                            if (mList == null || mList.size() == 0) {
                                showTips("没有记录");
                            }
                            break;
                    }

                }
            });

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(isDestroy)
            return;
        // Only a result that is not canceled, for request code _RESULT_NEW and carrying extras,
        // triggers a reload from offset 0.
        if (resultCode == RESULT_CANCELED || _RESULT_NEW != requestCode) {
            return;
        }
        if (data == null || data.getExtras() == null) {
            return;
        }
        isFirst=true;
        Request_Cursor=0;
        new ThreadTask(ASYNCTASK_KEY_GETLIST, null);

    }




    public void onDestroy() {
        // Set first so that pending handler messages, worker threads and UI posts see it and
        // return. The cleared list then counts as zero rows.
        isDestroy = true;
        if(mList != null){
            mList.clear();
        }
        super.onDestroy();
    }

}
