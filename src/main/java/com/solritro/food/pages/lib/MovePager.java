/*
 * Horizontal pager in which each child is stretched to the pager's full size and laid out side by
 * side. Moving between screens changes the scroll offset, either at once or through a Scroller
 * whose steps are applied in computeScroll. The listener hears the direction when a move starts
 * and MoveFinish when it ends.
 */
package com.solritro.food.pages.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向排列的多层面板（每个子视图占一屏），snapToScreen 移到指定的一屏。
 */
public class MovePager extends ViewGroup {

	public interface ScreenMoveListener {
		public void screenMoveLeft();

		public void screenMoveRight();

		public void MoveFinish();
	}

	private Scroller mScroller;
	private int mCurScreen = 0;
	private ScreenMoveListener mScreenMoveListener;

	public MovePager(Context context) {
		this(context, null);
	}

	public MovePager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	public void setmScreenMoveListener(ScreenMoveListener listener) {
		mScreenMoveListener = listener;
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		for (int i = 0; i < getChildCount(); i++) {
			// Each child is measured to exactly the pager's size, so one child fills one screen.
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int width = child.getMeasuredWidth();
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
		// After each layout, the scroll is put back on the current screen so that a size change
		// keeps the same page in view.
		scrollTo(mCurScreen * getWidth(), 0);
	}

	/**
	 * 从 currentScreen 移到 whichScreen；immediate 为 true 时不做动画
	 */
	public void snapToScreen(int currentScreen, int whichScreen, boolean immediate) {
		// The target is clamped to the existing children; for example, 5 with three children
		// becomes 2, and any target with no children becomes 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		if (mScreenMoveListener != null) {
			// Moving to a higher index reports screenMoveLeft, a lower one screenMoveRight, and
			// the same index neither.
			if (whichScreen > currentScreen) {
				mScreenMoveListener.screenMoveLeft();
			} else if (whichScreen < currentScreen) {
				mScreenMoveListener.screenMoveRight();
			}
		}
		mCurScreen = whichScreen;
		int delta = whichScreen * getWidth() - getScrollX();
		if (immediate || delta == 0) {
			mScroller.abortAnimation();
			scrollTo(whichScreen * getWidth(), 0);
			if (mScreenMoveListener != null) {
				mScreenMoveListener.MoveFinish();
			}
		} else {
			// The animation lasts one millisecond per pixel, so moving one 800 px screen takes 800
			// ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		}
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
			// During an animated move, MoveFinish fires on the step where the scroller reports it
			// is finished.
			if (mScroller.isFinished() && mScreenMoveListener != null) {
				mScreenMoveListener.MoveFinish();
			}
		}
	}
}
