/*
 * Two-part drawer in which the first child is the handle and the second is the content. A click on
 * the handle toggles the content between visible and gone, with no animation. The open and close
 * listeners fire only on a real change of state.
 */
package com.solritro.food.pages.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 抽屉：第一个子View是把手，第二个是内容。点把手展开或收起内容，开始收起时内容隐藏。
 */
public class MultiDirectionSlidingDrawer extends LinearLayout {

	public interface OnDrawerOpenListener {
		public void onDrawerOpened();
	}

	public interface OnDrawerCloseListener {
		public void onDrawerClosed();
	}

	public interface OnDrawerScrollListener {
		public void onScrollStarted();

		public void onScrollEnded();
	}

	private View mHandle;
	private View mContent;
	private boolean mExpanded = false;
	private OnDrawerOpenListener mOnDrawerOpenListener;
	private OnDrawerCloseListener mOnDrawerCloseListener;
	private OnDrawerScrollListener mOnDrawerScrollListener;

	/**
	 * There is only the attribute constructor, so the drawer is built by inflating a layout.
	 */
	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The children are taken once inflation has finished; the content starts hidden and the handle
	 * gets the toggle click.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHandle = getChildAt(0);
		mContent = getChildAt(1);
		if (mContent != null) mContent.setVisibility(View.GONE);
		if (mHandle != null) {
			mHandle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The scroll listener is called around the toggle only on a handle click;
					// calling open() or close() directly skips it.
					if (mOnDrawerScrollListener != null) mOnDrawerScrollListener.onScrollStarted();
					toggle();
					if (mOnDrawerScrollListener != null) mOnDrawerScrollListener.onScrollEnded();
				}
			});
		}
	}

	public View getHandle() {
		return mHandle;
	}

	public View getContent() {
		return mContent;
	}

	public boolean isOpened() {
		return mExpanded;
	}

	public void toggle() {
		if (mExpanded) close();
		else open();
	}

	public void open() {
		// Opening an open drawer does nothing, so the open listener is not called twice.
		if (mExpanded) return;
		mExpanded = true;
		if (mContent != null) mContent.setVisibility(View.VISIBLE);
		if (mOnDrawerOpenListener != null) mOnDrawerOpenListener.onDrawerOpened();
	}

	public void close() {
		// Closing a closed drawer does nothing, so the close listener fires only once per close.
		if (!mExpanded) return;
		mExpanded = false;
		if (mContent != null) mContent.setVisibility(View.GONE);
		if (mOnDrawerCloseListener != null) mOnDrawerCloseListener.onDrawerClosed();
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
		mOnDrawerOpenListener = listener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
		mOnDrawerCloseListener = listener;
	}

	public void setOnDrawerScrollListener(OnDrawerScrollListener listener) {
		mOnDrawerScrollListener = listener;
	}
}
