/*
 * Shows the member levels and their discounts as a list, loaded from the database off the UI
 * thread. Once the activity exists, the views are wired and a handler message starts an AsyncTask.
 * The task reads discounts through MemberType, formats them and returns them in a Bundle.
 * onPostExecute hides the progress overlay, swaps in the shared data list and notifies the
 * adapter. Tapping a row opens BasicInfoMemberSetting for a result, and its return reloads the
 * list; the store tab replaces this fragment with BasicInfoStore.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.sql.MemberType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class BasicInfoMember extends BasicFragment {

    private Button vStore;

    private ListView listView;

    private Adapter adapter;
    /**
     * Stays null until the first load finishes, and the adapter counts zero rows while it is null.
     * It is assigned only in onPostExecute on the UI thread and cleared again in Destroy.
     */
    private ArrayList<ContentValues> data = null;

    /**
     * MESSAGE is the handler's what code, while ASYNCTASK_MESSAGE is both the task's parameter and
     * the "what" value in the result bundle.
     */
    private final int MESSAGE = 9527;
    static final int ASYNCTASK_MESSAGE = 0xA8;

    private RelativeLayout member_progress;

    @SuppressLint("HandlerLeak")
    private Handler mDelay = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // While isDestroy is set the message is dropped and no load starts.
            if (!isDestroy) {
                switch (msg.what) {
                case MESSAGE:

                    new mAsyncTask().execute(ASYNCTASK_MESSAGE);
                    break;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.basic_info_member, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        intitView();

        // Runs after intitView because show() needs member_progress to be looked up already.
        mDelaySendMessge(MESSAGE);
    }

    private void mDelaySendMessge(int what) {

        show();

        if (mDelay != null) {
            // Removing queued copies first keeps at most one pending load message for this what
            // code.
            RemovemDelay(what);
            mDelay.sendEmptyMessage(what);
        }
    }

    private void RemovemDelay(int what) {
        if (mDelay != null && mDelay.hasMessages(what)) {
            mDelay.removeMessages(what);
        }
    }

    private void intitView() {

        // Only the info tab gets a click listener; the type tab is just drawn as selected.
        Button vType = (Button) getActivity().findViewById(R.id.basic_tab_type);
        vType.setBackgroundResource(R.drawable.tab_selected);

        vStore = (Button) getActivity().findViewById(R.id.basic_tab_info);
        vStore.setOnClickListener(new Clicks());

        member_progress = (RelativeLayout) getActivity().findViewById(
                R.id.member_progress);

        listView = (ListView) getActivity().findViewById(R.id.basic_member);
        // The adapter is attached before any data exists, so the list starts empty until the task
        // delivers rows.
        listView.setAdapter(initAdapter());

    }

    private void show() {
        member_progress.setVisibility(View.VISIBLE);
    }

    private void hide() {
        member_progress.setVisibility(View.GONE);

    }

    /**
     * Only keys 1 to 3 of the map are read, and any other key is ignored. Entries that are
     * missing, null, shorter than three fields or have an empty level are skipped. For example
     * {"2","0.855","Gold"} becomes discount "86%", because 85.5 rounds to 86. A discount that is
     * not a number makes Double.valueOf throw on the background thread.
     */
    private ArrayList<ContentValues> initData2(){
        ArrayList<ContentValues> mList = new ArrayList<ContentValues>();

        DatabaseHelper dh = getDh();
        LinkedHashMap<Integer, String[]> link = MemberType
                .getMemberDiscount(dh
                        .getDb());
        // The helper is released right after the query, so the loop that follows works only on the
        // returned map.
        dbDestory(dh);
        int len = 4;
        for (int i = 1; i < len; i++) {
            ContentValues values = new ContentValues();
            if(link.containsKey(i)){
                String[] info = link.get(i);
                System.out.println(Arrays.toString(info) + "---");
                if(info != null && info.length >= 3){
                    String level = info[0];
                    String discount = info[1];
                    String name = info[2];
                    if(level.equals("")){
                        continue;
                    }
                    // the stored rate is a fraction; it is shown as a whole percentage
                    double rate = Double.valueOf(discount);
                    values.put("discount", Math.round(rate * 100) + "%");
                    values.put("name", name);
                    values.put("level", level);
                    mList.add(values);
                }
            }
        }
        return mList;
    }

    private Adapter initAdapter() {
        if (adapter == null) {
            adapter = new Adapter(getActivity());
        }
        return adapter;
    }

    private void adapterNotify(){
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 123 is the request code used when a row opens the settings screen. The list reloads
        // whatever the result code is, and without show(), so the overlay is not displayed for
        // this reload.
        if(requestCode == 123){
            new mAsyncTask().execute(ASYNCTASK_MESSAGE);
        }
    }

    private class Clicks implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.basic_tab_info:
                goStore();
                break;
            }
        }
    }

    private void goStore() {
        FragmentManager fManager = getActivity().getFragmentManager();
        FragmentTransaction mFt = fManager.beginTransaction();
        // Together with addToBackStack, this lets Back return to this list with the reverse slide.
        mFt.setCustomAnimations(R.animator.slide_in_left,
                R.animator.slide_out_right);
        mFt.replace(R.id.main_RightMain, new BasicInfoStore(),
                "fragment_RigntContent");
        mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        mFt.addToBackStack(null);
        mFt.commit();
    }

    private class Adapter extends BaseAdapter {

        private Context context;

        public Adapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The null check means getView is never asked for rows before the first load has
            // filled data.
            return data == null ? 0 : data.size();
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
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            ViewHolder vHolder;
            if (convertView == null) {
                vHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.basic_member_item, null);
                vHolder.mName = (TextView) convertView
                        .findViewById(R.id.basic_name);
                vHolder.mDiscount = (TextView) convertView
                        .findViewById(R.id.basic_discount);

                vHolder.mLayout = (LinearLayout) convertView.findViewById(R.id.basic_item_layout);

                convertView.setTag(vHolder);
            } else {
                vHolder = (ViewHolder) convertView.getTag();
            }

            vHolder.mName.setText(data.get(position).getAsString("name"));
            vHolder.mDiscount.setText(data.get(position).getAsString("discount"));

            // The listener is attached again on every bind so that a recycled row captures its
            // current position.
            vHolder.mLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bd = new Bundle();
                    bd.putString("name", data.get(position).getAsString("name"));
                    String dis = data.get(position).getAsString("discount");
                    // Drops the trailing "%", so "85%" is passed as "85". The whole list also goes
                    // along as the "list" extra, which works because ContentValues is Parcelable.
                    bd.putString("discount", dis.substring(0, dis.length()-1));
                    bd.putString("level", data.get(position).getAsString("level"));
                    intent.putExtras(bd);
                    intent.putParcelableArrayListExtra("list", data);
                    intent.setClass(getActivity(), BasicInfoMemberSetting.class);
                    startActivityForResult(intent, 123);
                }
            });
            return convertView;
        }
    }

    private class ViewHolder {
        TextView mName;
        TextView mDiscount;
        LinearLayout mLayout;
    }

    private class mAsyncTask extends AsyncTask<Integer, Integer, Bundle> {

        @Override
        protected Bundle doInBackground(Integer... params) {
            Bundle bundle = new Bundle();
            // When destroyed, the bundle comes back empty. onPostExecute then finds no "what",
            // matches no case and only hides the overlay.
            if (!isDestroy) {
                switch (params[0]) {
                case ASYNCTASK_MESSAGE:
                    // The list is built on the background thread and only swapped in on the UI
                    // thread in onPostExecute, right before the adapter is notified.
                    bundle.putParcelableArrayList("list", initData2());
                    bundle.putInt("what", ASYNCTASK_MESSAGE);
                    break;
                }
            }
            return bundle;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            super.onPostExecute(result);
            hide();
            int res = 0;
            if (result.containsKey("what")) {
                res = result.getInt("what");
            }

            switch (res) {
            case ASYNCTASK_MESSAGE:
                // Replaces the list wholesale instead of merging, so rows from an earlier load do
                // not remain.
                data = result.getParcelableArrayList("list");
                adapterNotify();
                break;
            }
        }
    }

    /**
     * Called from onDestroyView. Clearing data makes the adapter report zero rows until a later
     * load assigns a new list.
     */
    public void Destroy() {
        if (data != null) {
            data.clear();
            data = null;
        }
        // This only asks the runtime to collect; it does not force a collection.
        System.gc();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Destroy();
    }
}
