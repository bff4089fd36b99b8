package com.solritro.food.pages.lib;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solritro.food.pages.R;

/**
 * 自定义样式的消息提示
 */
public class LSToast {

	public static final int LENGTH_SHORT = 0;
	public static final int LENGTH_LONG = 1;
	/**
	 * One Toast is shared by every LSToast, so a new message replaces the text of the one on
	 * screen instead of stacking toasts.
	 */
	private static Toast mToast = null;

	/**
	 * 
	 * @param context
	 * @param msg
	 * @param duration
	 *            请使用 LSToast.LENGTH_SHORT 或者 LSToast.LENGTH_LONG <br />
	 *            实现方法： 静态变量 Toast 只实例化一次，  其它时候更改 文本
	 */
	public LSToast(Context context, String msg, int duration) {
		// Values other than the two constants fall back to the short duration.
		if (duration != LENGTH_SHORT && duration != LENGTH_LONG) {
			duration = Toast.LENGTH_SHORT;
		}

		// On reuse, the first-creation duration and layout stay as they were; only the text
		// changes.
		if (mToast != null) { // 此单例变量 不为空 ，更改 text即可 应用场景：快速点击

			LinearLayout layout = (LinearLayout) mToast.getView();
			// Relies on the TextView added at first creation being the layout's only child.
			TextView tv = (TextView) layout.getChildAt(0);
			tv.setText(msg);

		} else { // 为空，首次 实例化
			// A toast with its own view: makeText gives no view on newer Android versions.
			mToast = new Toast(context);
			mToast.setView(new LinearLayout(context));
			mToast.setDuration(duration);

			LinearLayout layout = (LinearLayout) mToast.getView();
			// The default toast view is cleared so only the custom TextView is shown.
			layout.removeAllViews();
			layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.lstoast_bg));
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lps.setMargins(10, 0, 10, 0);
			layout.setLayoutParams(lps);

			// 间隔 background 内边距
			layout.setPadding(0, 0, 0, 0);

			// -- 设置padding值,主要实际测试效果 进行设置
			int padding = dip2px(context, 10D);
			TextView tv = new TextView(context);
			ViewGroup.LayoutParams lpstv = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			tv.setLayoutParams(lpstv);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(Color.WHITE);
			// 字体大小
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

			// 四周上下左右 间隔

			tv.setPadding(padding, padding, padding, padding);
			// 背景色
			tv.setBackgroundColor(Color.parseColor("#00ffffff"));
			// 文本信息
			tv.setText(msg);
			layout.addView(tv);
			// 消息显示位置
			mToast.setGravity(Gravity.CENTER, 0, 0);
		}

		mToast.show();

	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px
	 */
	public int dip2px(Context context, double dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel. Example: 10dp at density 1.5
		// gives 15px.
		return (int) (dpValue * scale + 0.5);
	}

	/**
	 * 取消显示
	 */
	public void cancel() {
		if (mToast != null) {
			mToast.cancel();
		}

		// Clearing the shared instance makes the next LSToast build a fresh Toast with the new
		// context and duration.
		mToast = null;
	}

}
