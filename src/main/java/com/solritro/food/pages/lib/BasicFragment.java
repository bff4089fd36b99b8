/*
 * Gives page fragments common helpers that all work through the host activity. These cover delayed
 * messages on a subclass-provided Handler, database access through DatabaseManager, short toasts
 * and the loading window. They also cover two-decimal number formatting, dip-to-pixel conversion,
 * button enabling and hiding the soft keyboard. isDestroy is the shared flag that stops new
 * delayed messages and pixel lookups once the page is gone. ResultClass is the plain result holder
 * that background tasks fill and UI code reads.
 */
package com.solritro.food.pages.lib;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.ScreenSize;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.R;

import java.text.DecimalFormat;

/**
 * Base fragment: the fragment counterpart of BasicActivity, with the same delayed-message,
 * database, tips, loading, number-format and logging helpers, working on the host activity.
 */
public class BasicFragment extends Fragment
{
    /**
     * Fixed false, so logE never prints anything.
     */
    private final Boolean isLog = false; // 是否开启日志

    /**
     * setDelayMessage and getPixels read this; nothing here sets it to true.
     */
    protected Boolean isDestroy = false; // 是否已销毁

    /**
     * Public, so helpers such as RechargeAccounts can put their own loading window here and let
     * removeLoading close it.
     */
    public Loading mLoading = null; // Loading动作
    protected LSToast mToast;   // Toast
    /**
     * Shared by every fragment, like the single window Prompt itself keeps.
     */
    public static Prompt mPrompt; // Prompt动作

    /**
     * An inner, non-static class, so it is created through a fragment instance, as in fragment.new
     * ResultClass().
     */
    public class ResultClass
    {
        public Boolean result = false;
        public int what = 0;
        public String mesg = "";
        public Bundle args;
        public Double doubleVal = 0.0;
    }

    /**
     * Subclasses must create this handler themselves; until they do, the delay helpers do nothing.
     */
    protected Handler mDelay;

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
            // Removing first means a repeated call restarts the delay instead of queuing a second
            // message. Calling with 500 twice leaves one message, due 500 ms after the second
            // call.
            removeDelayMessage(what);
            // After destruction the old message is still removed, but no new one is queued.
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
        return DatabaseManager.getInstance(getActivity());
    }

    /**
     * 结束数据库操作
     * 
     * @param dh 数据库
     */
    protected void dbDestory(DatabaseHelper dh)
    {
        DatabaseManager.dbDestory();
    }

    public void showTips(String mesg)
    {
        // Each call replaces the stored toast with a new one for the given text.
        mToast = new LSToast(getActivity(), mesg, LSToast.LENGTH_SHORT);
    }

    /**
     * 移除lLoading
     */
    public void removeLoading()
    {
        if (mLoading != null)
        {
            mLoading.dismiss();
            mLoading = null;
        }
    }

    /**
     * 比例转百分比
     */
    protected int getDecimalToPercent(Double dble)
    {
        // The value is multiplied through DoubleMethod, then formatted with no decimals before
        // parsing, so 0.856 becomes 85.6 and then 86.
        return Integer.valueOf(new DecimalFormat("0").format(DoubleMethod.mul(dble, 100)));
    }

    /**
     * 百分比转比例(小数点左移)
     */
    public double getPercentToDouble(String percent)
    {
        // Starts at 1, so an invalid percent string gives a ratio of 1 rather than 0. A valid "85"
        // gives 0.85 after division to two places.
        double dble = 1;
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
        // Stays "0.00" if rounding or formatting throws IllegalArgumentException, which is caught
        // and ignored.
        String ret = "0.00";
        try
        {
            Double result = doubleRound(doubleVal);

            // Rounded to two places first, then formatted with two fixed decimals, so 3.5 prints
            // as "3.50".
            ret = new DecimalFormat("0.00").format(result);
        }
        catch (IllegalArgumentException e)
        {
        }

        return ret;
    }

    /**
     * 按控件宽度截取文字，放不下时以省略号结尾
     */
    public CharSequence getCharSequence(String text, TextView view)
    {
        // Only the content width counts, so the padding does not take space from the text.
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        // Before the view is laid out its width is 0, and the text is returned whole.
        if (width <= 0)
            return text;

        return TextUtils.ellipsize(text, view.getPaint(), width, TextUtils.TruncateAt.END);
    }

    /**
     * 同getCharSequence，空值(null或"null")显示为空
     */
    public CharSequence getCharSequenceUnNull(String text, TextView view)
    {
        // The literal text "null" is blanked the same way as a real null.
        if (text == null || text.equals("null"))
            text = "";

        return getCharSequence(text, view);
    }

    /**
     * 获取真实像素
     * 
     * @param dip
     */
    protected int getPixels(int dip)
    {
        int pixels = 0;
        if (!isDestroy && getActivity() != null)
        {
            int density = ScreenSize.getIntDensity(getActivity());
            // Scales by density over 160, so at density 240, 10 dip gives 15 pixels. Integer
            // division drops any fraction, and a destroyed or detached page gives 0.
            pixels = (dip * density) / 160;
        }
        return pixels;
    }

    /**
     * 设置按钮的属性
     */
    protected void setRedBtnClickable(Button button, Boolean valid)
    {
        // The Boolean tag holds the state last applied, so colours, background and clickability
        // change only when the requested state differs.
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
            button.setClickable(valid);
        }
    }

    /**
     * 设置按钮的属性
     */
    protected void setOrangeBtnClickable(Button button, Boolean valid)
    {
        // Uses the same tag scheme as setRedBtnClickable, with the orange background for the
        // enabled state.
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
     * 动态隐藏软键盘
     */
    public void closeShoftInputMode()
    {
        final Activity activity = getActivity();
        if (activity == null)
            return;

        // Posted to the UI thread, so it can be called from a worker thread.
        activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                    // The window token comes from the focused view; with no focus there is no
                    // token and nothing is hidden.
                    if (activity.getCurrentFocus() != null)
                    {
                        if (inputMethodManager.isActive())
                        {
                            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                                                                           .getWindowToken(),
                                                                       InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                }
            });
    }
}
