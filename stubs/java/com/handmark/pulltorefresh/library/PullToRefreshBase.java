// Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh.library), which no registry
// serves. There is no touch gesture here: setRefreshing() and pullUpToRefresh() stand for the pulls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout that holds the refreshable view (a ListView, a GridView) as its only child,
 * filling it. The refreshable view is built with the same XML attributes, so list attributes
 * written on the wrapper (divider, numColumns, ...) reach it; it does not take the id, so
 * findViewById finds the wrapper.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** The ends of the view that can be pulled. */
	public static enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public static interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public static interface OnRefreshListener2<V extends View> {
		public void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		public void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Sets the texts shown by the pull indicator at the ends the proxy was asked for. */
	public class LoadingLayoutProxy {
		private final boolean mStart;
		private final boolean mEnd;

		LoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
			mStart = includeStart;
			mEnd = includeEnd;
		}

		public void setPullLabel(CharSequence label) {
			setLabel(LABEL_PULL, label);
		}

		public void setRefreshingLabel(CharSequence label) {
			setLabel(LABEL_REFRESHING, label);
		}

		public void setReleaseLabel(CharSequence label) {
			setLabel(LABEL_RELEASE, label);
		}

		private void setLabel(int which, CharSequence label) {
			if (mStart) {
				mStartLabels[which] = label;
			}
			if (mEnd) {
				mEndLabels[which] = label;
			}
		}
	}

	private static final int LABEL_PULL = 0;
	private static final int LABEL_REFRESHING = 1;
	private static final int LABEL_RELEASE = 2;

	private final T mRefreshableView;
	private final CharSequence[] mStartLabels = new CharSequence[3];
	private final CharSequence[] mEndLabels = new CharSequence[3];
	private Mode mMode = Mode.PULL_FROM_START;
	private boolean mRefreshing = false;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableView.setId(View.NO_ID);
		addView(mRefreshableView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}

	/** Builds the view that this one wraps. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final LoadingLayoutProxy getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
		return new LoadingLayoutProxy(includeStart, includeEnd);
	}

	public final Mode getMode() {
		return mMode;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	public final boolean isRefreshing() {
		return mRefreshing;
	}

	/**
	 * Starts a refresh as if pulled from the start (from the end when the mode is PULL_FROM_END)
	 * and calls the listener. Nothing happens while a refresh is still running.
	 */
	public final void setRefreshing() {
		if (mRefreshing) {
			return;
		}
		mRefreshing = true;
		callRefreshListener(mMode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START);
	}

	/**
	 * Does what pulling up at the end of the view does: when the mode allows pulling from the end
	 * and no refresh is running, starts one and calls onPullUpToRefresh (or onRefresh).
	 */
	public final void pullUpToRefresh() {
		if (mRefreshing || !mMode.permitsPullFromEnd()) {
			return;
		}
		mRefreshing = true;
		callRefreshListener(Mode.PULL_FROM_END);
	}

	/** Ends the running refresh, so the view can be pulled again. */
	public final void onRefreshComplete() {
		mRefreshing = false;
	}

	private void callRefreshListener(Mode from) {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		} else if (mOnRefreshListener2 != null) {
			if (from == Mode.PULL_FROM_END) {
				mOnRefreshListener2.onPullUpToRefresh(this);
			} else {
				mOnRefreshListener2.onPullDownToRefresh(this);
			}
		}
	}
}
