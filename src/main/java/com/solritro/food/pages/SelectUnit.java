/*
 * Shows the units from the local database as an expandable list grouped by initial letter, lets
 * the user tick one or narrow the list by search text, and returns the pick as a "name,key"
 * string. The first load starts from a 500 ms delayed handler message. Each load runs an asyncTask
 * whose background step fills mList and whose UI step rebuilds the grouping and adapter through
 * notifyCategoryChange. The selection lives in two shared fields: units, the current pick, and
 * passedUnit, the value received in arguments, which stays ticked until the user picks a row or
 * the list is reloaded. Most callbacks check isDestroy, set in onDestroy, so work finishing after
 * teardown does nothing.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.libs.AssortPinyinList;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.LanguageComparator_CN;
import com.solritro.food.pages.lib.AssortView;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.CheapType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * 单位选择列表
 * 
 */
public class SelectUnit extends BasicFragment implements
        WindowFrameTop.OnWindowFrameTopActionListener {

    public final static String TAG = "SelectUnit";

    /**
     * Key for the full "name,key" string, read from arguments as the preselection and written back
     * with the result.
     */
    public final static String PARAMS_TAG = "com.solritro.food.pages.SelectUnit.TAG";

    /**
     * Result key for the number after the last comma of the selection.
     */
    public final static String PARAMS_ID = "com.solritro.food.pages.SelectUnit.ID";

    /**
     * Result key for the text before the last comma of the selection.
     */
    public final static String PARAMS_NAME = "com.solritro.food.pages.SelectUnit.NAME";

    public static int PAGE_WIDTH = 615;
    /**
     * What-code of the delayed first-load message, handled by the handler built in initDelay.
     */
    private final static int DELAYRUN_WHAT_LIST = 1;
    /**
     * Keys passed to asyncTask.execute; doInBackground stores the same numbers under "what" so
     * onPostExecute can tell a full load from a search.
     */
    private final static int ASYNCTASK_KEY_GETLIST = 1;
    private final static int ASYNCTASK_KEY_SEARCH = 2;

    private AssortView vAssortView;

    private RelativeLayout lProgress;

    private LinearLayout vContent;

    private RelativeLayout lSearch;

    private LinearLayout vCategory;

    private LinearLayout vPinyin;

    private ExpandableListView vList;

    /**
     * Grouping of the "name,key" strings; onPostExecute replaces it before each rebuild, so it
     * only holds the latest query's rows.
     */
    private AssortPinyinList assort = new AssortPinyinList();

    /**
     * Orders both the group keys and the members inside each group.
     */
    private LanguageComparator_CN cnSort = new LanguageComparator_CN();

    private PinyinAdapter mPinyinAdapter;

    private EditText et_category_search;

    private TextWatcher mCategoryWatcher;

    private Button selectCategory_search_btn;

    /**
     * Rows of the latest query; sort reads each row's "name" and "key" columns.
     */
    private List<ContentValues> mList;

    /**
     * Current pick as "name,key"; empty means nothing is chosen, and success then shows a prompt
     * instead of returning.
     */
    private String units = "";

    /**
     * True only for the delayed first load, which keeps passedUnit and the clicked position;
     * reLoadPage sets it false so that a cleared search drops them.
     */
    private boolean isFrist = true;

    /**
     * Selection received in arguments. While it is non-empty, units still equals it, because only
     * a row click changes units and that click also clears this field.
     */
    private String passedUnit = "";

    /**
     * Separator between name and key in stored values, and between group and child positions in
     * the list's tag.
     */
    private static final String SEP = ",";

    private static final String SEP2 = "_";

    /**
     * Built in onActivityCreated, so messages are handled on that thread; a message arriving after
     * onDestroy is ignored.
     */
    private void initDelay() {
        mDelay = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (isDestroy) {
                    return;
                }
                switch (msg.what) {
                case DELAYRUN_WHAT_LIST:
                    // The delayed first load keeps the selection passed in by the caller; see the
                    // check in onPostExecute.
                    isFrist = true;
                    new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
                    break;
                }

            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_unit_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cleared here because the delayed load and each task step return early while it is set;
        // initView must run before showProgress, which uses the views it finds.
        isDestroy = false;
        initDelay();
        initView();
        showProgress();
        setGetListDelayMessage();
    }

    private void initView() {
        this.lProgress = (RelativeLayout) getActivity().findViewById(
                R.id.selectUnit_progress);
        this.vList = (ExpandableListView) getActivity().findViewById(
                R.id.selectUnit_list);
        // passedUnit is empty when there are no arguments, when PARAMS_TAG is absent, or when it is
        // an empty string. Otherwise it holds a "name,key" value.
        passedUnit = getArguments() == null ? "" : getArguments()
                .containsKey(PARAMS_TAG) ? getArguments().getString(PARAMS_TAG)
                .equals("") ? "" : getArguments().getString(PARAMS_TAG) : "";
        // units starts as the passed selection, so confirming without touching the list returns it
        // unchanged.
        units = passedUnit;

        vAssortView = (AssortView) getActivity().findViewById(
                R.id.selectUnit_assort);
        this.lSearch = (RelativeLayout) getActivity().findViewById(
                R.id.selectUnit_search);
        this.et_category_search = (EditText) getActivity().findViewById(
                R.id.et_selectUnit_search);
        this.selectCategory_search_btn = (Button) getActivity().findViewById(
                R.id.selectUnit_search_btn);
        this.vContent = (LinearLayout) getActivity().findViewById(
                R.id.filterProduct_content);

        // The search button starts disabled and dark; the text watcher enables it once the box
        // holds non-blank text.
        this.selectCategory_search_btn.setClickable(false);
        this.selectCategory_search_btn
                .setBackgroundResource(R.drawable.button_dark_background_xml);

        selectCategory_search_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Blank text after trimming does nothing; otherwise this runs the same LIKE search
                // that typing triggers.
                if (getSearch().equals("") || getSearch() == null) {
                    return;
                } else {
                    new asyncTask().execute(ASYNCTASK_KEY_SEARCH);
                }
            }
        });
        onTitle();
    }

    /**
     * Trimmed search text, also read by queryUnit while the task runs in the background.
     */
    private String getSearch() {
        return et_category_search.getText().toString().trim();
    }

    /**
     * Installed only once, after the first result is shown (see notifyCategoryChange), so typing
     * before the data arrives starts no task.
     */
    private void searchCategoryChange() {
        mCategoryWatcher = new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void afterTextChanged(Editable s) {
                String attr = "" + s;

                String dest = "";
                // Trims whitespace and removes the two-character texts backslash-n and backslash-r
                // (the patterns are escaped, not newline characters) before testing for emptiness.
                dest += attr.trim().replace("\\n", "").replace("\\r", "");
                // Clearing the box reloads the full list rather than keeping the last search
                // result.
                if (dest.isEmpty()) {
                    selectCategory_search_btn.setClickable(false);
                    selectCategory_search_btn
                            .setBackgroundResource(R.drawable.button_dark_background_xml);
                    reLoadPage();

                } else {
                    if (isDestroy) {
                        return;
                    }
                    if (!dest.isEmpty()) {
                        selectCategory_search_btn.setClickable(true);
                        selectCategory_search_btn
                                .setBackgroundResource(R.drawable.button_orange_xml);
                        // Each change that leaves non-blank text starts its own search task.
                        new asyncTask().execute(ASYNCTASK_KEY_SEARCH);
                    }
                }
            }
        };
        et_category_search.addTextChangedListener(mCategoryWatcher);
    }

    /**
     * isFrist false makes onPostExecute clear passedUnit and the list's tag, so the passed
     * preselection is not restored after a search has been cleared.
     */
    private void reLoadPage() {
        showProgress();
        isFrist = false;
        new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
    }

    /**
     * Called on the UI thread after onPostExecute has reset assort and mPinyinAdapter. A null or
     * empty result shows the tip and skips sort, leaving the fresh grouping unfilled.
     * setPinyinListAdapter then builds and attaches a new adapter, because mPinyinAdapter is null.
     */
    public void notifyCategoryChange() {
        if (isDestroy) {
            return;
        }
        if (mList == null || mList.size() <= 0) {
            showTips("没有记录");
        }
        if (mList != null && mList.size() > 0) {
            sort();
        }
        setPinyinListAdapter();
        mPinyinAdapter.notifyDataSetChanged();

        if (mCategoryWatcher == null) {
            searchCategoryChange();
        }
    }

    /**
     * The first query waits 500 ms; it is sent after showProgress, so the spinner shows in the
     * meantime.
     */
    protected void setGetListDelayMessage() {
        setDelayMessage(DELAYRUN_WHAT_LIST, 500);
    }

    protected void removeGetListMenuDelayMessage() {
        removeDelayMessage(DELAYRUN_WHAT_LIST);
    }

    private void showProgress() {
        this.lProgress.setVisibility(View.VISIBLE);
        this.vContent.setVisibility(View.GONE);
    }

    /**
     * onPostExecute calls this before rebuilding, swapping the spinner back for the content.
     */
    private void hideProgress() {
        this.lProgress.setVisibility(View.GONE);
        this.vContent.setVisibility(View.VISIBLE);

    }

    /**
     * Runs on the background thread: it opens a helper, replaces mList with the full unit list and
     * releases the helper through dbDestory.
     */
    private void queryList() {
        mList = new ArrayList<ContentValues>();
        DatabaseHelper dh = getDh();
        mList = CheapType.queryUnitList(dh.getDb());
        dbDestory(dh);
    }

    /**
     * Replaces mList with the rows CheapType.LikeQuery returns for the current search text.
     */
    private void queryUnit() {
        mList = new ArrayList<ContentValues>();
        DatabaseHelper dh = getDh();
        mList = CheapType.LikeQuery(dh.getDb(), getSearch());
        dbDestory(dh);
    }

    private void queryUnitAccurate() {
        mList = new ArrayList<ContentValues>();
        DatabaseHelper dh = getDh();
        mList = CheapType.LikeQuery(dh.getDb(), getSearch());
        dbDestory(dh);
    }

    /**
     * Turns each row into "name,key" (name "box" with key 12 becomes "box,12") and adds it to
     * assort, which does the grouping. It then orders the group keys, and each group's members,
     * with cnSort. It adds to whatever assort holds, so callers replace assort first to keep only
     * this query's rows.
     */
    private void sort() {
        if (isDestroy) {
            return;
        }
        try {
            StringBuilder sBuilder;
            for (ContentValues cv : mList) {
                if (isDestroy) {
                    break;
                }
                sBuilder = new StringBuilder();
                sBuilder.append(cv.getAsString("name")).append(SEP)
                        .append(cv.getAsInteger("key"));
                assort.getHashList().add(sBuilder.toString());
            }

            if (isDestroy) {
                return;
            }

            // Group order, and so the order of headers and of indexOfKey results, comes from
            // cnSort.
            assort.getHashList().sortKeyComparator(cnSort);

            int length = assort.getHashList().size();
            for (int i = 0; i < length; i++) {
                if (isDestroy) {
                    break;
                }
                Collections.sort(assort.getHashList().getValueListIndex(i),
                        cnSort);
            }
        } catch (ConcurrentModificationException e) {
            Log.e(TAG, "sort ConcurrentModificationException = " + e.getMessage());
        }
    }

    /**
     * The first call after a reset creates and attaches the adapter, expands every group so all
     * rows show without tapping headers, and hooks up the index bar. Later calls, such as after a
     * row click, only redraw so that the radios follow the new tag.
     */
    private void setPinyinListAdapter() {
        if (isDestroy) {
            return;
        }
        if (mPinyinAdapter == null) {
            mPinyinAdapter = new PinyinAdapter(getActivity(), mList);
            vList.setAdapter(mPinyinAdapter);
            int length = mPinyinAdapter.getGroupCount();
            for (int i = 0; i < length; i++) {
                vList.expandGroup(i);
            }
            setAssortViewTouchListener();
        } else {

            mPinyinAdapter.notifyDataSetChanged();
        }
    }

    private void setAssortViewTouchListener() {
        vAssortView.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {
            public void onTouchAssortUP() {
            }

            // The letter touched on the index bar is looked up among the group keys; -1 means no
            // group has it and the list does not move.
            public void onTouchAssortListener(String key) {
                if (mPinyinAdapter != null) {
                    int index = mPinyinAdapter.getAssort().getHashList()
                            .indexOfKey(key);
                    if (index != -1) {
                        vList.setSelectedGroup(index);
                    }
                }
            }
        });
    }

    /**
     * Builds the name, two spaces, then snAttr, and draws the spaces and snAttr at an absolute
     * size of 12 pixels. For name "box" and snAttr "pcs", start is 3 and end is 3+3+2 = 8, the
     * full length.
     */
    private SpannableStringBuilder getItemText(String name, String snAttr) {
        SpannableStringBuilder SS;
        String space = "  ";
        int start = name.length(), end = start + snAttr.length()
                + space.length();
        SS = new SpannableStringBuilder(name + space + snAttr);
        SS.setSpan(new AbsoluteSizeSpan(12), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return SS;
    }

    /**
     * Reads groups and children straight from the outer assort field, not from the list passed to
     * its constructor, so assort must be filled and sorted before this adapter is attached.
     */
    public class PinyinAdapter extends BaseExpandableListAdapter {

        public final class ViewHolder {
            public RadioButton vRadio;

            public TextView vName;
        }

        private LayoutInflater inflater;

        public PinyinAdapter(Context context, List<ContentValues> cvList) {
            if (isDestroy) {
                return;
            }
            inflater = LayoutInflater.from(context);
        }

        /**
         * Each child is a "name,key" string from assort, at the given group and child positions.
         */
        public Object getChild(int groupPosition, int childPosition) {
            return assort.getHashList().getValueIndex(groupPosition, childPosition);
        }

        /**
         * Ids are plain positions, so they stay stable only until the next rebuild replaces
         * assort.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @SuppressLint("NewApi")
        public View getChildView(final int group, final int child,
                boolean isLastChild, View convertView, ViewGroup parent) {
            if (isDestroy) {
                return convertView;
            }

            final LinearLayout layout;
            ViewHolder holder = null;
            // Recycled rows keep their views in a ViewHolder tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.list_item_radio, null);

                holder.vRadio = (RadioButton) convertView
                        .findViewById(R.id.listItemRadio_radio);

                holder.vName = (TextView) convertView
                        .findViewById(R.id.listItemRadio_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The click target is the name's parent layout, not convertView itself.
            layout = (LinearLayout) holder.vName.getParent();
            final String unit = (String) assort.getHashList()
                    .getValueIndex(group, child);
            // The name is everything before the last comma, so a name that itself holds commas
            // stays whole: "a,b,7" shows "a,b".
            String name = unit.substring(0, unit.lastIndexOf(SEP));
            holder.vName.setText(name);

            // The list's tag holds the clicked "group,child" positions; ticking by position keeps
            // recycled rows correct, since each redraw sets the radio again.
            if (vList.getTag() != null) {

                String[] ids = ((String) vList.getTag()).split(SEP);
                int tagGroup = Integer.valueOf(ids[0]);
                int tagChild = Integer.valueOf(ids[1]);
                if (group == tagGroup && child == tagChild) {
                    holder.vRadio.setChecked(true);
                } else {
                    holder.vRadio.setChecked(false);
                }
            } else {
                holder.vRadio.setChecked(false);
            }

            // Also ticks any row whose name matches the passed selection's name; units still
            // equals passedUnit here, so its last comma splits passedUnit correctly.
            if (!passedUnit.equals("")) {
                String passedUnitName = passedUnit.substring(0, units.lastIndexOf(SEP));
                if (passedUnitName.equals(name)) {
                    holder.vRadio.setChecked(true);
                }
            }

            layout.setBackgroundResource(R.drawable.list_item_bg_foc);
            // A click stores the row's positions and its value, then redraws so that only the
            // clicked row stays ticked.
            layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    vList.setTag(new StringBuilder().append(group).append(SEP)
                            .append(child).toString());
                    units = unit;
                    // 防止使用上次的缓存
                    passedUnit = "";
                    // mPinyinAdapter is non-null here, so this only calls notifyDataSetChanged.
                    setPinyinListAdapter();
                }
            });

            return convertView;
        }

        public int getChildrenCount(int groupPosition) {
            return assort.getHashList().getValueListIndex(groupPosition).size();
        }

        public Object getGroup(int groupPosition) {
            return assort.getHashList().getValueListIndex(groupPosition);
        }

        public int getGroupCount() {
            return assort.getHashList().size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Each header shows the first character that assort derives from the group's first child,
         * so a group with no children cannot be drawn.
         */
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.filter_group_item, null);
                convertView.setClickable(true);
            }
            TextView vCategory = (TextView) convertView
                    .findViewById(R.id.filterGroupItem);
            vCategory.setText(assort.getFirstChar((String) assort.getHashList()
                    .getValueIndex(groupPosition, 0)));
            return convertView;
        }

        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        public AssortPinyinList getAssort() {
            return assort;
        }

    }

    /**
     * Queries run in the background, and the list is rebuilt on the UI thread in onPostExecute.
     * Each run replaces the grouping state and drops the adapter there, after querying, so the
     * attached adapter never reads a half-built state.
     */
    private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

        @Override
        protected Bundle doInBackground(Integer... params) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("result", true);
            if (isDestroy) {
                return bundle;
            }
            switch (params[0]) {
            case ASYNCTASK_KEY_GETLIST:
                bundle.putInt("what", 1);
                queryList();
                break;
            case ASYNCTASK_KEY_SEARCH:
                bundle.putInt("what", 2);
                // The full list and the search differ only in the query; both fill mList, which
                // onPostExecute then regroups.
                queryUnit();
                break;
            }
            return bundle;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Bundle res) {
            if (isDestroy) {
                return;
            }
            // Both loading views are removed before the rebuild, whichever key the task ran with.
            removeLoading();
            hideProgress();

            // -1 when "what" is missing, which matches neither case.
            int what = res.containsKey("what") ? res.getInt("what") : -1;
            switch (what) {
            case ASYNCTASK_KEY_GETLIST:
                // Fresh grouping and comparator, and a null adapter, so that setPinyinListAdapter
                // attaches a new adapter built on them.
                assort = new AssortPinyinList();
                cnSort = new LanguageComparator_CN();
                mPinyinAdapter = null;
                // 首次加载时保留传入的选中项
                if (!isFrist) {
                    // A reload after the search was cleared drops both the passed preselection and
                    // the clicked position.
                    passedUnit = "";
                    vList.setTag(null);
                }
                notifyCategoryChange();
                break;

            case ASYNCTASK_KEY_SEARCH:
                assort = new AssortPinyinList();
                cnSort = new LanguageComparator_CN();
                mPinyinAdapter = null;
                // A search always drops the clicked position, because group and child indexes
                // change with the filter; passedUnit is kept, so a matching name can still show
                // ticked.
                vList.setTag(null);
                notifyCategoryChange();
                break;
            }

        }
    }

    @Override
    public void onDestroy() {
        // Set first so that pending handler messages and task steps return early; the rows are
        // then cleared.
        isDestroy = true;
        if (mList != null) {
            mList.clear();
        }
        super.onDestroy();
    }

    /**
     * Without a target class in the arguments, this closes the activity with no result set here;
     * otherwise it shows the named fragment, using the replace key from the arguments.
     */
    @Override
    public void onBackClick() {
        if (isDestroy) {
            return;
        }
        closeShoftInputMode();
        String backClass = getArguments() == null ? null
                : getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY") ? getArguments()
                        .getString("com.solritro.food.pages.WindowActivity.CLASS_KEY") : null;
        if (backClass == null || backClass.equals("")) {
            getActivity().finish();
            getActivity().overridePendingTransition(0,
                    R.anim.goout_right);
            return;
        }
        Fragment fragment = ((WindowActivity) getActivity())
                .getFragment(backClass);
        ((WindowActivity) getActivity()).showFragment(fragment, true,
                getArguments().getString(
                        "com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
    }

    @Override
    public void onConfirmClick() {
        success();
    }

    /**
     * Splits units at the last comma: "box,12" gives PARAMS_ID 12 and PARAMS_NAME "box", with the
     * full string under PARAMS_TAG. Integer.valueOf throws NumberFormatException if the part after
     * the comma is not a number.
     */
    private void success() {
        if (isDestroy) {
            return;
        }
        closeShoftInputMode();
        if (units.equals("")) {
            mPrompt = new Prompt(getActivity(), vList)
                    .setSureButton(getResources().getString(R.string.close),
                            null).setText("请先选择单位").show();
        } else {
            String backClass = getArguments() == null ? null
                    : getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY") ? getArguments()
                            .getString("com.solritro.food.pages.WindowActivity.CLASS_KEY") : null;
            // With no target class, the values go back as an activity result under the "bundle"
            // extra.
            if (backClass == null || backClass.equals("")) {
                Bundle res = new Bundle();
                res.putInt(PARAMS_ID, Integer.valueOf(units.substring(units
                        .lastIndexOf(SEP) + 1)));
                res.putString(PARAMS_NAME, units.substring(0,
                        units.lastIndexOf(SEP)));
                res.putString(PARAMS_TAG, units);
                Intent intent = new Intent();
                intent.putExtra("bundle", res);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                getActivity().overridePendingTransition(0,
                        R.anim.goout_right);
                return;
            }
            Fragment fragment = ((WindowActivity) getActivity())
                    .getFragment(backClass);
            // The target fragment gets the values through setResults before showFragment, so they
            // are in place when it is shown.
            Bundle bundle = new Bundle();
            bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY",
                    getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
            bundle.putString(PARAMS_NAME,
                    units.substring(0, units.lastIndexOf(SEP)));
            bundle.putInt(PARAMS_ID, Integer.valueOf(units.substring(units
                    .lastIndexOf(SEP) + 1)));
            bundle.putString(PARAMS_TAG, units);
            ((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(bundle);
            ((WindowActivity) getActivity()).showFragment(fragment, true,
                    getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
        }
    }

    @Override
    public void onFinishClick() {
        success();
    }

    @Override
    public void onCloseClick() {

    }

    @Override
    public String getClassName() {
        return TAG;
    }

    /**
     * This page takes no results from other pages.
     */
    @Override
    public void setResults(Bundle bundle) {

    }

    /**
     * Sets the shared top bar's centre title; initView calls it once the views are found.
     */
    @Override
    public void onTitle() {
        if (isDestroy) {
            return;
        }
        ((TextView) getActivity().findViewById(R.id.windowTop_center))
                .setText(getResources().getString(R.string.selectUnit_title));
    }

}
