/*
 * Builds its view tree in code once per instance: a vertical layout holding a progress circle and
 * a text label. The label stays hidden until setText gets a non-empty value. show places the
 * full-screen window over the parent view's window, and dismiss closes it. updateText and setFix
 * only call setText, so the text can change while the window is shown.
 */
package com.solritro.food.pages.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中提示框: a dimmed window over the whole screen of the parent view, with a progress circle
 * and a text. It takes every touch, so the screen behind cannot be used while it is shown.
 */
public class Loading {
	private View mParentView;
	private TextView vText;
	private PopupWindow mWindow;

	public Loading(Context context, View pView) {
		this.mParentView = pView;

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);

		ProgressBar progress = new ProgressBar(context);
		layout.addView(progress, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		vText = new TextView(context);
		vText.setGravity(Gravity.CENTER);
		vText.setTextColor(Color.WHITE);
		vText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		vText.setVisibility(View.GONE);
		layout.addView(vText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(0x7a000000));
		mWindow.setOutsideTouchable(false);
		mWindow.setClippingEnabled(true);
	}

	/**
	 * 设置提示文字
	 */
	public void setText(String text) {
		vText.setText(text);
		// Null or empty text hides the label, so only the circle stays centered.
		vText.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * 显示中更改提示文字
	 */
	public void updateText(String text) {
		setText(text);
	}

	/**
	 * 显示后设置提示文字
	 */
	public void setFix(String text) {
		setText(text);
	}

	/**
	 * 显示，返回键可关闭
	 */
	public void show() {
		show(true);
	}

	/**
	 * 显示
	 * 
	 * @param canBack 返回键是否可关闭; false时只有dismiss能关闭
	 */
	public void show(Boolean canBack) {
		// A second show while the window is showing does nothing, and without a parent view there
		// is no window to attach to.
		if (mWindow.isShowing() || mParentView == null)
			return;

		// A focusable window takes the keys and closes on BACK; an unfocusable one leaves the
		// keys to the screen behind it.
		mWindow.setFocusable(canBack);
		try {
			mWindow.showAtLocation(mParentView, Gravity.TOP | Gravity.LEFT, 0, 0);
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭
	 */
	public void dismiss() {
		try {
			if (mWindow.isShowing())
				mWindow.dismiss();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
