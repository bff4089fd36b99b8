/*
 * Vertical index bar that draws "#" and A–Z in equal slots across the view's height. A touch maps
 * its y position to a slot and reports the letter only when the slot changes, and lifting the
 * finger reports the end. The touched slot is drawn in white until the finger lifts.
 */
package com.solritro.food.pages.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The letter bar beside a pinyin list: "#" and A-Z drawn top to bottom. Touching or sliding over
 * it reports the letter under the finger, and lifting the finger reports the end of the touch.
 */
public class AssortView extends View {

	public interface OnTouchAssortListener {
		public void onTouchAssortListener(String s);

		public void onTouchAssortUP();
	}

	/**
	 * Slot height is the view height divided by these 27 entries. For example, a 540 px view gives
	 * 20 px slots and a text size of 14 px, with each letter drawn on its slot's bottom edge.
	 */
	private String[] assort = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private Paint paint = new Paint();
	private int selectIndex = -1;
	private OnTouchAssortListener onTouch;

	public AssortView(Context context) {
		super(context);
	}

	public AssortView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AssortView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTouchAssortListener(OnTouchAssortListener onTouch) {
		this.onTouch = onTouch;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		int interval = height / assort.length;
		paint.setAntiAlias(true);
		paint.setTextSize(interval * 0.7f);
		for (int i = 0; i < assort.length; i++) {
			paint.setColor(i == selectIndex ? Color.WHITE : Color.GRAY);
			float x = width / 2 - paint.measureText(assort[i]) / 2;
			float y = interval * (i + 1);
			canvas.drawText(assort[i], x, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		int height = getHeight();
		// The y position is scaled to a slot index. For example, with height 540, y = 100 gives
		// (int)(100 / 540 × 27) = 5, which is "E", and y = 540 gives 27, which is out of range. A
		// zero height yields −1.
		int index = height > 0 ? (int) (event.getY() / height * assort.length) : -1;
		if (index >= 0 && index < assort.length) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (selectIndex != index) {
					selectIndex = index;
					if (onTouch != null)
						onTouch.onTouchAssortListener(assort[selectIndex]);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (onTouch != null)
					onTouch.onTouchAssortUP();
				selectIndex = -1;
				break;
			}
		} else {
			// Any event outside the letter slots, including a move, clears the selection and
			// reports the end of the touch.
			selectIndex = -1;
			if (onTouch != null)
				onTouch.onTouchAssortUP();
		}
		invalidate();
		return true;
	}
}
