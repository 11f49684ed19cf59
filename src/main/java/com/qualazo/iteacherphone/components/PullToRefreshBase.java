/*
 * Vertical container that wraps a list-like view between a header and a footer to add
 * pull-to-refresh at both ends. onInterceptTouchEvent takes over a drag once the list is at its
 * top or bottom and the finger passes the touch slop. onTouchEvent then turns half the drag
 * distance into the height of the header or footer, and releasing past the threshold enters
 * REFRESHING and calls the listener. Touches are ignored until onRefreshComplete() resets
 * everything. The list helpers assume the wrapped view is an AbsListView.
 */
package com.qualazo.iteacherphone.components;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载下一页的容器：表头(header)、可刷新的列表视图、表尾(footer)纵向排列。
 * 列表到顶时下拉露出表头，到底时上拉露出表尾；拉过 mThreshold 后松手即进入刷新状态并回调监听器，
 * 直到调用 onRefreshComplete() 收起。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** 拉动方向 */
	public static enum Mode {
		PULL_FROM_START, PULL_FROM_END
	}

	/**
	 * The states run RESET to PULL_TO_REFRESH to RELEASE_TO_REFRESH, then REFRESHING or back to
	 * RESET.
	 */
	public static enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
	}

	public static interface OnRefreshListener2<V extends View> {
		public void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		public void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	public static interface OnPullEventListener<V extends View> {
		public void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
	}

	protected final T mRefreshableView;
	protected final LoadingLayout mHeaderLayout, mFooterLayout;
	private OnRefreshListener2<T> mOnRefreshListener;
	private State mState = State.RESET;
	/**
	 * The active pull direction is null when no pull has been claimed. setState uses it to choose
	 * between header and footer.
	 */
	private Mode mDirection;
	/**
	 * The drag origin is reset when a pull is claimed, so the measured distance starts from zero.
	 */
	private float mStartY;
	private final int mTouchSlop, mThreshold;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setPadding(0, 0, 0, 0); // XML 属性(含 padding)交给内部的列表视图
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The refresh threshold is 60dp, which is 120px at density 2.
		mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
		mHeaderLayout = new LoadingLayout(context, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, "下拉刷新");
		mFooterLayout = new LoadingLayout(context, Gravity.TOP | Gravity.CENTER_HORIZONTAL, "上拉加载更多");
		// The child view is created before addHeader runs, because subclasses that override
		// addHeader may use mRefreshableView.
		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableView.setId(View.generateViewId());
		addHeader(mHeaderLayout);
		// A zero height with weight 1 gives the list all the space the header and footer do not
		// take.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(mFooterLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** 表头默认放在容器顶部；列表把它作为第一行(见 PullToRefreshListView)。 */
	protected void addHeader(LoadingLayout header) {
		addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	/**
	 * This cast throws if the refreshable view is not an AbsListView.
	 */
	private AbsListView list() {
		return (AbsListView) mRefreshableView;
	}

	public void setAdapter(ListAdapter adapter) {
		list().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		list().setOnItemClickListener(listener);
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		list().setOnItemLongClickListener(listener);
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener = listener;
	}

	/** 刷新(或加载)结束，收起表头和表尾 */
	public void onRefreshComplete() {
		// Clearing the direction first makes setState collapse both the header and the footer.
		mDirection = null;
		setState(State.RESET, 0);
	}

	private boolean isAtTop() {
		AbsListView v = list();
		View first = v.getChildAt(0);
		// An empty list counts as being at the top, as does a first row that is not scrolled past
		// the top padding.
		return first == null || (v.getFirstVisiblePosition() == 0 && first.getTop() >= v.getPaddingTop());
	}

	private boolean isAtEnd() {
		AbsListView v = list();
		View last = v.getChildAt(v.getChildCount() - 1);
		// An empty list counts as being at the end, as does a fully visible last row.
		return last == null || (v.getLastVisiblePosition() >= v.getCount() - 1
				&& last.getBottom() <= v.getHeight() - v.getPaddingBottom());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While refreshing, touches pass through to the list untouched.
		if (mState == State.REFRESHING) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = ev.getY();
			mDirection = null;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mStartY;
			// A downward drag past the slop at the top claims a pull-down. An upward drag at the
			// bottom claims a pull-up.
			if (dy > mTouchSlop && isAtTop()) {
				mDirection = Mode.PULL_FROM_START;
			} else if (dy < -mTouchSlop && isAtEnd()) {
				mDirection = Mode.PULL_FROM_END;
			}
			if (mDirection != null) {
				mStartY = ev.getY();
			}
			break;
		}
		// Once a direction is set, returning true routes the rest of the gesture to onTouchEvent.
		return mDirection != null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A gesture that was never claimed here is refused.
		if (mDirection == null || mState == State.REFRESHING) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mStartY;
			// The drag is halved for resistance. With a 120px threshold, a 150px pull gives 75 and
			// PULL_TO_REFRESH, while 240px gives 120 and RELEASE_TO_REFRESH. Pulling back past the
			// origin clamps to 0.
			int distance = Math.max(0, (int) ((mDirection == Mode.PULL_FROM_START ? dy : -dy) / 2));
			setState(distance >= mThreshold ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH, distance);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mState == State.RELEASE_TO_REFRESH) {
				// During a refresh, the header or footer holds at the threshold height.
				setState(State.REFRESHING, mThreshold);
				if (mOnRefreshListener != null) {
					if (mDirection == Mode.PULL_FROM_START) {
						mOnRefreshListener.onPullDownToRefresh(this);
					} else {
						mOnRefreshListener.onPullUpToRefresh(this);
					}
				}
			} else {
				// Releasing short of the threshold, or cancelling, collapses the header and footer
				// without a callback.
				onRefreshComplete();
			}
			break;
		}
		return true;
	}

	private void setState(State state, int height) {
		mState = state;
		// Only the side that matches the direction shows the state. The other side is forced to
		// RESET and so has zero height.
		mHeaderLayout.show(mDirection == Mode.PULL_FROM_START ? state : State.RESET, height);
		mFooterLayout.show(mDirection == Mode.PULL_FROM_END ? state : State.RESET, height);
	}

	/** 表头/表尾：一行提示文字，高度随拉动的距离变化 */
	protected static class LoadingLayout extends TextView implements ILoadingLayout {
		/**
		 * The last-updated line is appended under the label once it is set.
		 */
		private CharSequence mPullLabel, mReleaseLabel, mRefreshingLabel, mLastUpdatedLabel;
		private int mHeight;

		LoadingLayout(Context context, int gravity, CharSequence pullLabel) {
			super(context);
			setGravity(gravity);
			int pad = (int) (12 * getResources().getDisplayMetrics().density);
			setPadding(pad, pad, pad, pad);
			setPullLabel(pullLabel);
			setReleaseLabel("松开刷新");
			setRefreshingLabel("正在加载...");
			show(State.RESET, 0);
		}

		void show(State state, int height) {
			CharSequence label = state == State.REFRESHING ? mRefreshingLabel
					: state == State.RELEASE_TO_REFRESH ? mReleaseLabel : mPullLabel;
			setText(mLastUpdatedLabel == null ? label : label + "\n" + mLastUpdatedLabel);
			// RESET always gives zero height, whatever height is passed in.
			mHeight = state == State.RESET ? 0 : height;
			requestLayout();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Text is measured with unbounded height, then the height is replaced by the pull
			// distance, so the view grows with the drag.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			setMeasuredDimension(getMeasuredWidth(), mHeight);
		}

		public void setTextTypeface(Typeface tf) {
			setTypeface(tf);
		}

		public void setLoadingDrawable(Drawable imageDrawable) {
			setCompoundDrawablesWithIntrinsicBounds(imageDrawable, null, null, null);
		}

		public void setReleaseLabel(CharSequence releaseLabel) {
			mReleaseLabel = releaseLabel;
		}

		public void setPullLabel(CharSequence pullLabel) {
			mPullLabel = pullLabel;
		}

		public void setRefreshingLabel(CharSequence refreshingLabel) {
			mRefreshingLabel = refreshingLabel;
		}

		public void setLastUpdatedLabel(CharSequence lastUpdatedLabel) {
			mLastUpdatedLabel = lastUpdatedLabel;
		}
	}
}
