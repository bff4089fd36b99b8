/*
 * Routes every touch event through a GestureDetector. A mostly horizontal drag reaches
 * scrollColumns, which clamps the new offset to the header's scrollable width and scrolls the
 * header and each visible row's second child to it, while other events go on to the list. Nothing
 * scrolls sideways until mListHead is set, and getHeadScrollX reports 0 without a header.
 */
package com.solritro.food.libs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * 可横向滚动的列表：每行的第二个子视图与表头 mListHead 的第二个子视图一起横向滚动，
 * 第一个子视图（固定列）不动。
 */
public class HVListView extends ListView {

	/** 表头，由使用者设置 */
	public LinearLayout mListHead;
	private GestureDetector mGesture;

	public HVListView(Context context) {
		super(context);
		init(context);
	}

	public HVListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HVListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event keeps the detector tracking the gesture, so later moves
				// reach onScroll.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Equal distances count as vertical and are left to the list.
				if (Math.abs(distanceX) <= Math.abs(distanceY)) return false;
				scrollColumns((int) distanceX);
				return true;
			}
		});
	}

	/** 表头横向滚动的位置 */
	public int getHeadScrollX() {
		View head = headScroll();
		return head != null ? head.getScrollX() : 0;
	}

	private View headScroll() {
		if (mListHead == null) return null;
		return mListHead.getChildCount() > 1 ? mListHead.getChildAt(1) : mListHead;
	}

	/** 表头和所有可见行一起横向移动dx，限制在可滚动宽度内 */
	private void scrollColumns(int dx) {
		View head = headScroll();
		if (head == null) return;
		int max = 0;
		if (head instanceof ViewGroup && ((ViewGroup) head).getChildCount() > 0) {
			ViewGroup g = (ViewGroup) head;
			int contentWidth = 0;
			for (int i = 0; i < g.getChildCount(); i++) contentWidth += g.getChildAt(i).getWidth();
			// E.g. children 200, 300 and 300 wide in a 500-wide head give max 300; a head with no
			// children cannot scroll.
			max = Math.max(0, contentWidth - head.getWidth());
		}
		// E.g. scroll 280 plus dx 50 gives 330, clamped to 300; below 0 it is clamped to 0.
		int x = Math.max(0, Math.min(max, head.getScrollX() + dx));
		head.scrollTo(x, 0);
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1) {
				((ViewGroup) row).getChildAt(1).scrollTo(x, 0);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 横向手势交给表头和行同步滚动，纵向手势仍由列表处理
		if (mGesture.onTouchEvent(ev) && ev.getAction() == MotionEvent.ACTION_MOVE) return true;
		return super.dispatchTouchEvent(ev);
	}
}
