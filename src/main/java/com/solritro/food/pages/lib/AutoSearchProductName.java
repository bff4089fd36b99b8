/*
 * Shows a type-ahead suggestion popup for a product-name EditText. Each edit cancels any pending
 * search. For non-empty text it schedules a new search 500 ms later through the mDelay handler, so
 * only a pause in typing triggers a query. When the handler fires it starts an AsyncTask, and
 * queryProduct runs a LIKE query on DT_ProductDetail in the background, then posts
 * displaySearchTips to the UI thread. displaySearchTips builds or reuses a PopupWindow anchored
 * below vPosition, and listTipsProduct fills it with matching names or, when nothing matches, with
 * a button that opens a new-product page. Picking a name writes it back with the watcher detached
 * and reports it through OnAutoSearchProductNameListener, while removeSearchTips and cancel tear
 * the popup down.
 */
package com.solritro.food.pages.lib;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.libs.ScreenSize;
import com.solritro.food.pages.ProductNew;
import com.solritro.food.pages.R;
import com.solritro.food.pages.WindowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the activity, input box and anchor view it was built with; if the new-product button
 * is used, the activity must be a WindowActivity, because newProduct casts it.
 */
public class AutoSearchProductName
{
    public static final int GET_TYPE_DETAIL = 0;
    public static final int GET_TYPE_BARCODES = 1;
    /**
     * Optional receiver; every use checks it for null, so callers may skip setListener.
     */
    private OnAutoSearchProductNameListener mListener;

    private Activity mActivity;

    /**
     * Kept as a field so the same watcher instance can be removed and re-added by stopTextWather
     * and reStartTextWather.
     */
    private TextWatcher mEditTextWather;

    /**
     * Debounce delay in milliseconds: typing "abc" with less than 500 ms between keys leaves a
     * single query, run 500 ms after the "c".
     */
    private static final int DELAYRUN_TIME_DEFAULT = 500;

    /**
     * Message code for the pending search in mDelay; ASYNCTASK_KEY_QUERYPRODUCT is the separate
     * key that picks the branch inside the AsyncTask.
     */
    private static final int DELAYRUN_WHAT_QUERYPRODUCT = 0;
    private static final int ASYNCTASK_KEY_QUERYPRODUCT = 1;

    /**
     * 提示框界面
     */
    LinearLayout lProdTips = null;

    /**
     * 提示框重叠层
     */
    private PopupWindow mAutoWindow = null;

    /**
     * 是否已显示
     */
    private boolean isShow  = false;

    /**
     * 是否为暂存
     */
    private boolean isStore = false;

    /**
     * 商品名输入框
     */
    private EditText vEditTextName;

    /**
     * 提示框定位视图
     */
    private View vPosition;

    /**
     * Callbacks raised from UI-thread code: text changes on every edit, including clearing the
     * box, and item selection when a suggested name is tapped.
     */
    public interface OnAutoSearchProductNameListener
    {
        void onAutoSearchProductNameError(String error);

        void onAutoSearchProductNameTextChange(String name);

        void onAutoSearchProductNameItemSelected(String name);
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs this object; delayed messages run there, and the AsyncTask is executed from
     * that thread.
     */
    Handler mDelay = new Handler()
        {
            public void handleMessage(android.os.Message msg)
            {
                // Skips the search if the activity is gone by the time the delay expires.
                if (mActivity != null && mActivity.getApplicationContext() != null)
                {
                    switch (msg.what)
                    {
                        case DELAYRUN_WHAT_QUERYPRODUCT:
                            new asyncTask().execute(ASYNCTASK_KEY_QUERYPRODUCT);
                            break;
                        default:
                            break;
                    }
                }
            }
        };

    /**
     * Construct on the UI thread: the text watcher is attached at once and mDelay takes the
     * current thread's looper.
     */
    public AutoSearchProductName(Activity activity, EditText editText, View vPosition)
    {
        this.vEditTextName = editText;
        this.vPosition = vPosition;
        this.mActivity = activity;
        initView();
    }

    /**
     * 初始化
     */
    private void initView()
    {
        // With select-all on focus, tapping back into the box selects the previous name, so the
        // next keystroke replaces it.
        vEditTextName.setSelectAllOnFocus(true);
        addTextWatcher();
    }

    // ----------------------------
    // 延迟操作请放于此处
    // ----------------------------
    /**
     * 延迟操作(移除消息)
     * 
     * @param what 消息
     */
    private void removeDelayMessage(int what)
    {
        if (mActivity != null && mActivity.getApplicationContext() != null)
        {
            if (mDelay != null && mDelay.hasMessages(what))
            {
                mDelay.removeMessages(what);
            }
        }
    }

    /**
     * 延迟操作(发送消息)
     * 
     * @param what 消息
     * @param time 时刻
     */
    private void setDelayMessage(int what, int time)
    {
        if (mActivity != null && mActivity.getApplicationContext() != null)
        {
            if (mDelay != null)
            {
                // Removing first keeps at most one pending message per code, which restarts the
                // 500 ms countdown on each keystroke.
                removeDelayMessage(what);
                mDelay.sendEmptyMessageDelayed(what, time);
            }
        }
    }

    /**
     * 设置商品检索操作(延迟)
     */
    private void setQuerProductDelayMessage()
    {
        setDelayMessage(DELAYRUN_WHAT_QUERYPRODUCT, DELAYRUN_TIME_DEFAULT);
    }

    /**
     * 移除商品检索操作(延迟)
     */
    private void removeQueryProductDelayMessage()
    {
        removeDelayMessage(DELAYRUN_WHAT_QUERYPRODUCT);
    }

    /**
     * 获取数据库管理类
     */
    private DatabaseHelper getDh()
    {
        // Shared helper from DatabaseManager; in queryProduct each getDh is paired with dbDestory
        // after the cursor is closed.
        return DatabaseManager.getInstance(mActivity);
    }

    /**
     * 关闭数据库操作
     */
    private void dbDestory(DatabaseHelper dh)
    {
        // The dh argument is ignored; the release goes through the DatabaseManager static.
        DatabaseManager.dbDestory();
    }

    /**
     * 添加输入框监听
     */
    private void addTextWatcher()
    {
        if (mActivity != null && mActivity.getApplicationContext() != null)
        {
            if (vEditTextName != null)
            {
                this.mEditTextWather = new TextWatcher()
                    {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count)
                        {
                            // 移除队列动作
                            removeQueryProductDelayMessage();

                            // Converts the CharSequence without trimming, so "  " counts as
                            // non-empty here and schedules a search; getText later trims it to "",
                            // queryProduct returns an empty list and displaySearchTips shows
                            // nothing.
                            String name = s + "";
                            if (!name.isEmpty())
                            {
                                setQuerProductDelayMessage(); // 查询
                            }
                            else
                            {
                                // Clearing the box closes the popup at once instead of waiting for
                                // a query.
                                removeSearchTips();
                            }

                            if (mActivity != null && mActivity.getApplicationContext() != null)
                            {
                                if (mListener != null)
                                {
                                    // Fired for every edit, before any search result, with the
                                    // untrimmed text.
                                    mListener.onAutoSearchProductNameTextChange(name + "");
                                }
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                      int after)
                        {
                        }

                        @Override
                        public void afterTextChanged(Editable s)
                        {
                        }
                    };

                vEditTextName.addTextChangedListener(mEditTextWather);
            }
        }
    }

    /**
     * 停止文本框监听
     */
    public void stopTextWather()
    {
        if (mActivity != null && mActivity.getApplicationContext() != null)
        {
            if (vEditTextName != null && mEditTextWather != null)
            {
                // Removes only the watcher this class added; other watchers on the box keep
                // running.
                vEditTextName.removeTextChangedListener(mEditTextWather);
            }
        }
    }

    /**
     * 重启文本框监听
     */
    public void reStartTextWather()
    {
        if (mActivity != null && mActivity.getApplicationContext() != null)
        {
            if (vEditTextName != null && mEditTextWather != null)
            {
                // Must follow stopTextWather; otherwise the same watcher is registered twice and
                // every edit reaches the listener twice.
                vEditTextName.addTextChangedListener(mEditTextWather);
            }
        }
    }

    /**
     * 设置文本框内容
     * 
     * @param name 商品名称
     * @param isSelectAll 是否选中
     */
    public void setText(String name, Boolean isSelectAll)
    {
        // Goes through the watcher, so this starts a search and a text-change callback just as
        // typing does; setTextNoWather avoids both.
        vEditTextName.setText(name);
        // isSelectAll is a boxed Boolean; passing null throws NullPointerException on unboxing.
        if (isSelectAll)
            Selection.selectAll(vEditTextName.getText());
    }

    /**
     * 停止文本框监听，并设置文本框
     * 
     * @param name 商品名称
     * @param isSelectAll 是否选中
     */
    public void setTextNoWather(String name, Boolean isSelectAll)
    {
        // Detaching first means the written text neither schedules a search nor reaches
        // onAutoSearchProductNameTextChange.
        stopTextWather();
        setText(name, isSelectAll);
        reStartTextWather();
    }

    /**
     * 判断是否已显示
     */
    public boolean isShow()
    {
        return isShow;
    }

    /**
     * 商品名输入框
     */
    public String getText()
    {
        // Trimmed, so the SQL search and the new-product name never carry leading or trailing
        // spaces.
        return vEditTextName.getText().toString().trim();
    }

    /**
     * 主动注销
     */
    public void cancel()
    {
        // The pending search is dropped first, so a search still waiting in mDelay cannot start
        // and reopen the popup.
        removeQueryProductDelayMessage();
        removeSearchTips();
    }

    /**
     * Runs queryProduct off the UI thread; onPostExecute does not use the returned Bundle, because
     * results reach the UI through runOnUiThread inside queryProduct.
     */
    private class asyncTask extends AsyncTask<Integer, Integer, Bundle>
    {
        @Override
        protected Bundle doInBackground(Integer... params)
        {
            int task_Key = 0;
            Bundle bundle = new Bundle();

            if (mActivity != null && mActivity.getApplicationContext() != null)
            {
                bundle.putBoolean("result", true);

                task_Key = params[0]; // 这是任务的主键，根据不同的主键执行不同的异步任务，这样同一个类中，可能会有几个异步事物放在这里面处理

                switch (task_Key)
                {
                    case ASYNCTASK_KEY_QUERYPRODUCT:
                        // getText reads the box when the task runs, not when the search was
                        // scheduled.
                        queryProduct(getText());
                        break;
                    default:
                        break;
                }
            }

            return bundle;
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {

        }

        @Override
        protected void onPostExecute(Bundle bundle)
        {

            if (mActivity != null && mActivity.getApplicationContext() != null)
            {

            }
        }
    }

    /**
     * 显示商品提示列表
     * 
     * @param list 商品列表
     */
    private void listTipsProduct(final List<ContentValues> list)
    {
        // Called after the background query; all view work runs on the UI thread.
        if (mActivity != null && mActivity.getApplicationContext() != null)
        {
            mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        // Renders only while a popup layout exists and there is either a result or
                        // non-blank text; once removeSearchTips has nulled lProdTips, a queued
                        // render does nothing.
                        if (lProdTips != null && mActivity != null
                            && mActivity.getApplicationContext() != null
                            && ((list instanceof List && list.size() > 0) || getText().length() > 0))
                        {
                            LinearLayout lLine = (LinearLayout)lProdTips.findViewById(R.id.pur_prodtips_list);
                            if (lLine.getChildCount() > 0)
                            {
                                // Old rows are cleared so each result set replaces the previous
                                // one instead of appending to it.
                                lLine.removeAllViews();
                            }
                            int density = ScreenSize.getIntDensity(mActivity);

                            LayoutInflater inflator = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            LinearLayout v = null;

                            int listSize = list.size();
                            // isStore was set by displaySearchTips: false for a result list, true
                            // when non-blank text found no match.
                            if (!isStore)
                            {
                                for (int i = 0; i < listSize; i++)
                                {
                                    v = (LinearLayout)inflator.inflate(R.layout.pur_prodtips_list, null);

                                    final String prodname = list.get(i).getAsString("pd_prodname");
                                    TextView nameText = (TextView)v.findViewById(R.id.text_v1);
                                    nameText.setText(prodname);
                                    lLine.addView(v, i);

                                    // Set again on each row, so the container ends with a single
                                    // listener that closes the popup and keyboard on taps outside
                                    // any name.
                                    lLine.setOnClickListener(new OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                removeQueryProductDelayMessage();
                                                removeSearchTips();
                                                closeShoftInputMode();
                                            }
                                        });

                                    ViewGroup.LayoutParams lps = nameText.getLayoutParams();
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                                                                                 lps);

                                    // Each row after the first gets a 1-pixel top margin, leaving
                                    // a thin line between rows.
                                    if (i > 0)
                                        lp.setMargins(0, 1, 0, 0);

                                    // Row height falls as density rises: density 160 gives 9600 /
                                    // 160 = 60, while density 240 gives 40, which is raised to the
                                    // floor of 45.
                                    int h = (160 * 60) / density;

                                    if (h < 45)
                                        h = 45;

                                    lp.height = h;
                                    nameText.setLayoutParams(lp);

                                    nameText.setOnClickListener(new OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                if (mActivity != null
                                                    && mActivity.getApplicationContext() != null)
                                                {
                                                    // Greyed as tap feedback just before the popup is
                                                    // removed.
                                                    v.setBackgroundColor(Color.GRAY);
                                                    // Written with the watcher detached, so filling in
                                                    // the chosen name does not start another search.
                                                    setTextNoWather(prodname, false);
                                                    removeQueryProductDelayMessage();
                                                    removeSearchTips();
                                                    closeShoftInputMode();
                                                    if (mListener != null)
                                                    {
                                                        mListener.onAutoSearchProductNameItemSelected(prodname);
                                                    }
                                                }
                                            }
                                        });
                                }
                            }
                            else
                            {
                                /**
                                 * 暂存功能
                                 */
                                LinearLayout l = (LinearLayout)inflator.inflate(R.layout.pur_prodtips_layout,
                                                                                null);
                                // Shown when no name matches the non-blank text, offering to
                                // create a product from that text.
                                Button btn = (Button)l.findViewById(R.id.pur_new_pur_Merchandise);
                                btn.setOnClickListener(new OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            // Passes an empty product code and the current trimmed
                                            // text as the name; cancel then closes the popup.
                                            newProduct("", getText());
                                            closeShoftInputMode();
                                            cancel();
                                        }
                                    });

                                lLine.removeAllViews();
                                lLine.addView(l);

                                l.setOnClickListener(new OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            if (mActivity != null
                                                    && mActivity.getApplicationContext() != null)
                                            {
                                                closeShoftInputMode();
                                            }
                                        }
                                    });
                            }
                            // Empties the caller's list after rendering, so the list passed in
                            // must not be reused afterwards.
                            list.clear();
                        }
                    }
                });
        }
    }

    /**
     * 链接到新建商品
     */
    private void newProduct(String prodcode, String prodname)
    {
        Bundle b = new Bundle();
        b.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", "PurchaseNew");
        b.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "ProductNew");
        b.putString(ProductNew.PARAMS_PRODCODE, prodcode);
        b.putString(ProductNew.PARAMS_PRODNAME, prodname);
        // Shown through WindowActivity.showFragment, so the hosting activity must be a
        // WindowActivity or the cast below throws ClassCastException.
        Fragment fragment = new ProductNew();
        fragment.setArguments(b);
        ((WindowActivity)mActivity).showFragment(fragment, false);
    }

    /**
     * 移除显示提示框
     */
    public void removeSearchTips()
    {
        if (mActivity != null && mActivity.getApplicationContext() != null)
        {
            // Posted to the UI thread so it may be called from any thread; from a background
            // thread the dismissal happens later.
            mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mAutoWindow != null && mAutoWindow instanceof PopupWindow)
                        {
                            if (mActivity != null && mActivity.getApplicationContext() != null)
                            {
                                // dismiss can throw BadTokenException when the activity window is
                                // already gone; it is ignored.
                                try
                                {
                                    // A window that exists but is not showing stays referenced;
                                    // displaySearchTips then builds a new one, because its reuse
                                    // check also needs isShowing.
                                    if (mAutoWindow.isShowing())
                                    {
                                        mAutoWindow.dismiss();
                                        mAutoWindow = null;
                                    }
                                }
                                catch (BadTokenException e)
                                {
                                }
                            }
                        }

                        // Cleared whether or not a window was dismissed, which also stops any
                        // queued listTipsProduct render.
                        lProdTips = null;
                    }
                });
        }
    }

    /**
     * 显示提示框
     * 
     */
    private void displaySearchTips(final List<ContentValues> list)
    {
        if (mActivity != null && mActivity.getApplicationContext() != null)
        {
            // Reset on each call. Example: "tea" with 3 matches keeps false, "zzz" with none sets
            // true, and empty text with no matches returns without touching the popup.
            isStore = false;
            if (list == null || list.size() == 0)
            {
                if (getText().equals(""))
                    return;
                isStore = true;
            }

            // The visible popup is reused only when the window and its layout both exist and it is
            // showing; otherwise a new one is built.
            if (mAutoWindow != null && mAutoWindow instanceof PopupWindow
                && mAutoWindow.isShowing() && lProdTips != null
                && lProdTips instanceof LinearLayout)
            {
                if (isStore)
                {
                    // New-product mode makes the popup focusable and not outside-touchable, while
                    // list mode restores outside touches and clipping.
                    mAutoWindow.setOutsideTouchable(false);
                    mAutoWindow.setClippingEnabled(false);
                    mAutoWindow.setFocusable(true);
                }
                else
                {
                    mAutoWindow.setOutsideTouchable(true);
                    mAutoWindow.setClippingEnabled(true);
                    mAutoWindow.setTouchable(true);
                }

                listTipsProduct(list);
            }
            else
            {
                // 获取LayoutInflater实例
                LayoutInflater inflater = LayoutInflater.from(mActivity);
                lProdTips = (LinearLayout)inflater.inflate(R.layout.pur_prodtips, null);
                // Sized to wrap its content; lProdTips is the inflated layout that listTipsProduct
                // fills.
                mAutoWindow = new PopupWindow(lProdTips, LayoutParams.WRAP_CONTENT,
                                                   LayoutParams.WRAP_CONTENT);
                
                mAutoWindow.setAnimationStyle(R.style.PopupAnimation);

                // Color value 0 is fully transparent, so only the layout's own background shows.
                mAutoWindow.setBackgroundDrawable(new ColorDrawable(0));

                mAutoWindow.setOutsideTouchable(true);
                mAutoWindow.setClippingEnabled(false);
                mAutoWindow.setTouchable(true);
                // INPUT_METHOD_NEEDED keeps the soft keyboard usable while the popup is up, so
                // typing can continue.
                mAutoWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                mAutoWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                // This method runs on the UI thread, so runOnUiThread inside listTipsProduct
                // renders the rows at once, before the window is shown below.
                listTipsProduct(list);

                if (mActivity != null && mActivity.getApplicationContext() != null)
                {
                    mActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (mAutoWindow instanceof PopupWindow && mAutoWindow != null)
                                {
                                    if (mActivity != null
                                        && mActivity.getApplicationContext() != null)
                                    {
                                        try
                                        {
                                            // Offset 80 px right and 170 px up from the anchor's
                                            // bottom-left corner; BadTokenException from a closed
                                            // activity window is ignored.
                                            mAutoWindow.showAsDropDown(vPosition, 80, -170);
                                        }
                                        catch (BadTokenException e)
                                        {
                                        }
                                    }
                                }
                            }
                        });
                }
            }
        }
    }

    /**
     * 查询操作
     */
    private void queryProduct(String strSearch)
    {
        if (mActivity != null && mActivity.getApplicationContext() != null)
        {
            ContentValues values = null;
            List<ContentValues> prod = new ArrayList<ContentValues>();
            DatabaseHelper dh = getDh();
            Cursor cursor = null;

            // Blank text runs no query and yields an empty list.
            if (strSearch != null && !strSearch.equals(""))
            {
                // 转义单引号，避免拼接SQL出错
                String escaped = strSearch.replace("'", "''");
                // len ranks matches by how many characters a name has beyond the search text: for
                // "tea", "tea" scores 0 and "green tea" scores 6, so closer names come first.
                // group by keeps one row per name, and limit 0,20 caps the list at 20.
                String sql = "select pd_prodname,pd_prodcode,(length(pd_prodname)-length('"
                             + escaped
                             + "')) as len from DT_ProductDetail where pd_valid = 1 and pd_prodname like '%"
                             + escaped
                             + "%'  group by pd_prodname order by len ASC limit 0,20";

                cursor = dh.Select(sql);

                while (cursor.moveToNext())
                {
                    values = new ContentValues();

                    // Each column is checked by index before reading, so a row that lacks a column
                    // just omits that key.
                    if (cursor.getColumnIndex("pd_prodname") != -1)
                        values.put("pd_prodname",
                                        cursor.getString(cursor.getColumnIndex("pd_prodname")));

                    if (cursor.getColumnIndex("pd_prodcode") != -1)
                        values.put("pd_prodcode",
                                        cursor.getString(cursor.getColumnIndex("pd_prodcode")));

                    prod.add(values);
                }
            }

            // The cursor is closed and the helper released before any UI work is posted.
            if (cursor != null)
                cursor.close();
            dbDestory(dh);

            final List<ContentValues> result = prod;
            // Rendering goes to the UI thread because this method runs inside
            // AsyncTask.doInBackground.
            mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        displaySearchTips(result);
                    }
                });
        }
    }

    /**
     * 加载监听处理器
     * 
     * @param listener
     */
    public void setListener(OnAutoSearchProductNameListener listener)
    {
        this.mListener = listener;
    }

    /**
     * 动态隐藏软键盘
     */
    private void closeShoftInputMode()
    {
        if (mActivity != null && mActivity.getApplicationContext() != null)
        {
            // Hides the keyboard for whichever view has focus and does nothing when no view has
            // focus; runOnUiThread lets it be called from any thread.
            mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        InputMethodManager inputMethodManager = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

                        // 得到InputMethodManager的实例
                        if (mActivity.getCurrentFocus() instanceof View)
                        {
                            if (inputMethodManager.isActive())
                            {
                                // 如果开启则关闭软键盘
                                inputMethodManager.hideSoftInputFromWindow(mActivity.getCurrentFocus()
                                                                               .getWindowToken(),
                                                                           InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    }
                });
        }
    }
}
