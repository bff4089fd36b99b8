/*
 * Base activity that pages extend for shared behaviour. It keeps the screen on, sends the user to
 * login on each resume unless mustLogin is off, blocks the back key when canBack is false, and
 * hides the soft keyboard on touches no view takes. It also offers a debounce helper over a
 * subclass-supplied mDelay handler, database access through DatabaseManager, two-decimal
 * formatting, percent conversion, dip-to-pixel conversion, button enable styling and log methods
 * gated by a constant flag.
 */
package com.solritro.food.pages.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ScrollView;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.ScreenSize;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.R;

import java.text.DecimalFormat;

public class BasicActivity extends Activity
{
    public static final String TAG = "BasicActivity";
    /**
     * Final and false, so the log methods below never write anything.
     */
    private final Boolean isLog = false; // 是否开启日志

    /**
     * Read in onResume; a subclass turns it off with setMustLogin before that runs.
     */
    protected Boolean mustLogin = true; // 是否必须要验证登陆
    protected Boolean canBack = true; // 是否可以回跳

    /**
     * Checked by setDelayMessage and getPixels to stop work after teardown; this class only reads
     * it.
     */
    protected Boolean isDestroy = false; // 是否已销毁

    public Loading mLoading = null; // Loading动作
    @SuppressWarnings("unused")
    protected LSToast mToast;   // Toast
    public Prompt mPrompt; // Prompt动作

    /**
     * Non-static inner holder, so each instance needs an enclosing BasicActivity.
     */
    public class ResultClass
    {
        public Boolean result = false;
        public int what = 0;
        public String mesg = "";
        public Bundle args;
        public Double doubleVal = 0.0;
    }

    public static final int DELAYRUN_TIME_DEFAULT = 500;

    /**
     * Not created here; a subclass must assign it, and until then the delay helpers do nothing.
     */
    protected Handler mDelay;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Applies to the window for the activity's whole life, so the screen does not dim while
        // the page is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initView();
    }

    private void initView()
    {

    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    // ----------------------------
    // 延迟动作处理
    // ----------------------------
    /**
     * 移除某个动作
     */
    protected void removeDelayMessage(int what)
    {
        if (mDelay != null && mDelay.hasMessages(what))
        {
            mDelay.removeMessages(what);
        }
    }

    /**
     * 设置某个动作
     */
    protected void setDelayMessage(int what, int time)
    {
        if (mDelay != null)
        {
            removeDelayMessage(what);
            // Any pending copy is removed even after destroy, but no new message is scheduled once
            // isDestroy is true.
            if (!isDestroy)
                mDelay.sendEmptyMessageDelayed(what, time);
        }
    }

    // ----------------------------
    // 数据库处理
    // ----------------------------
    /**
     * 获取数据库管理
     */
    protected DatabaseHelper getDh()
    {
        return DatabaseManager.getInstance(this);
    }

    /**
     * 结束数据库操作
     * 
     * @param dh 数据库
     */
    protected void dbDestory(DatabaseHelper dh)
    {
        // The dh argument is ignored; the release goes through the DatabaseManager static.
        DatabaseManager.dbDestory();
    }

    public void showTips(String mesg)
    {
        mToast = new LSToast(BasicActivity.this, mesg, LSToast.LENGTH_SHORT);
    }

    /**
     * 移除lLoading
     */
    public void removeLoading()
    {
        // Dropping the reference makes a second call a no-op.
        if (mLoading != null)
        {
            mLoading.dismiss();
            mLoading = null;
        }
    }

    /**
     * 设置是否必须登陆
     */
    protected void setMustLogin(Boolean must)
    {
        this.mustLogin = must;
    }

    /**
     * 设置是否可以回跳
     */
    protected void setCanBack(Boolean can)
    {
        this.canBack = can;
    }

    /**
     * 比例转百分比
     */
    protected int getDecimalToPercent(Double dble)
    {
        // Scales by 100, formats with no decimals and parses the text back: a product of 25.6
        // becomes 26. DecimalFormat rounds half-even by default, so 12.5 gives 12.
        return Integer.valueOf(new DecimalFormat("0").format(DoubleMethod.mul(dble, 100)));
    }

    /**
     * 百分比转比例(小数点左移)
     */
    public double getPercentToDouble(String percent)
    {
        double dble = 1;
        // Strings that fail validPercent fall back to 1, meaning 100%; "85" gives 85 / 100 = 0.85.
        if (ValidData.validPercent(percent))
            dble = DoubleMethod.div(Double.valueOf(percent), 100, 2);

        return dble;
    }

    /**
     * 返回两位小数的结果
     */
    public double doubleRound(double doubleVal)
    {
        return DoubleMethod.round(doubleVal, 2);
    }

    /**
     * 返回两位小数的字符串
     */
    public String formatDouble(double doubleVal)
    {
        String ret = "0.00";
        try
        {
            // Rounded first, then padded to exactly two decimals, so 3.1 gives "3.10"; if
            // formatting throws IllegalArgumentException the default "0.00" is returned.
            Double result = doubleRound(doubleVal);

            ret = new DecimalFormat("0.00").format(result);
        }
        catch (IllegalArgumentException e)
        {
        }

        return ret;
    }

    /**
     * 延迟滚动到指定位置
     * 
     * @param s 滚动条
     * @param time 延迟时间
     */
    public void setScrollTo(final ScrollView s, final int x, final int y, final int time)
    {
        // Waits on a separate thread so the caller is not blocked, then scrolls on the UI thread;
        // an interrupt cuts the wait short and scrolls at once.
        new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Thread.sleep(time);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                s.smoothScrollTo(x, y);
                            }
                        });

                }
            }).start();
    }

    /**
     * 获取真实像素
     * 
     * @param dip
     */
    protected int getPixels(int dip)
    {
        int pixels = 0;
        if (!isDestroy)
        {
            int density = ScreenSize.getIntDensity(this);
            // Integer math truncates: 10 dip at density 240 gives 15, and at 213 gives 2130 / 160
            // = 13. Once isDestroy is true the result is 0.
            pixels = (dip * density) / 160;
        }
        return pixels;
    }

    /**
     * 设置按钮的属性
     */
    protected void setRedBtnClickable(Button button, Boolean valid)
    {
        // The button tag caches the last applied state, so repeat calls with the same value skip
        // restyling; the tag must be null or a Boolean.
        if (button.getTag() == null || (Boolean)button.getTag() != valid)
        {
            if (valid)
            {
                button.setTextColor(getResources().getColor(R.color.text_theme_light));
                button.setBackgroundResource(R.drawable.button_red_xml);
            }
            else
            {
                button.setTextColor(getResources().getColor(R.color.col_btn_dark_text));
                button.setBackgroundResource(R.drawable.button_dark_background_xml);
            }

            button.setTag(valid);
            // A disabled button also stops taking clicks; it does not only change colour.
            button.setClickable(valid);
        }
    }

    /**
     * 设置按钮的属性
     */
    protected void setOrangeBtnClickable(Button button, Boolean valid)
    {
        // Same tag caching as setRedBtnClickable, with an orange background for the enabled state.
        if (button.getTag() == null || (Boolean)button.getTag() != valid)
        {
            if (valid)
            {
                button.setTextColor(getResources().getColor(R.color.text_theme_light));
                button.setBackgroundResource(R.drawable.button_orange_xml);
            }
            else
            {
                button.setTextColor(getResources().getColor(R.color.col_btn_dark_text));
                button.setBackgroundResource(R.drawable.button_dark_background_xml);
            }

            button.setTag(valid);
            button.setClickable(valid);
        }
    }

    /**
     * startActivityForResult
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 打印错误日志
     */
    public void logE(String tag, String log)
    {
        if (isLog)
        {
            Log.e(tag, log);
        }
    }

    /**
     * 打印详细日志
     */
    public void logV(String tag, String log)
    {
        if (isLog)
        {
            Log.v(tag, log);
        }
    }

    /**
     * 打印调试日志
     */
    public void logD(String tag, String log)
    {
        if (isLog)
        {
            Log.d(tag, log);
        }
    }

    /**
     * 打印信息日志
     */
    public void logI(String tag, String log)
    {
        if (isLog)
        {
            Log.i(tag, log);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume, so returning to the page checks login again.
        if (mustLogin)
            UserAuth.validToLogin(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    private void destroy_2()
    {

    }

    @Override
    protected void onDestroy()
    {
        destroy_2();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK: // 回退键
                // When canBack is true the case falls through to default and normal back handling
                // runs; otherwise the key is consumed here.
                if (!canBack)
                {
                    ret = true;
                    break;
                }
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Activity.onTouchEvent only receives touches no view consumed, so tapping empty space
        // hides the keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            closeShoftInputMode();
        }

        return super.onTouchEvent(event);
    }

    /**
     * 动态隐藏软键盘
     */
    public void closeShoftInputMode()
    {
        // Posted with runOnUiThread so it may be called from any thread; nothing happens when no
        // view has focus.
        runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

                    // 得到InputMethodManager的实例
                    if (getCurrentFocus() != null)
                    {
                        if (inputMethodManager.isActive())
                        {
                            // 如果开启则关闭软键盘
                            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                                                                           .getWindowToken(),
                                                                       InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                }
            });
    }
}
