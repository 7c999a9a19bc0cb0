/*
 * Lets the first child be dragged past its top or bottom edge and, on release, asks a header or
 * footer listener to refresh. dispatchTouchEvent watches each gesture. Once canPull sees the
 * finger past the touch slop with the content at that edge, it cancels the child's gesture and
 * routes the rest to onTouchEvent, which shifts the view by half the drag. mRefreshing is set when
 * a listener fires and blocks new pulls until the matching complete method clears it and scrolls
 * back.
 */
package com.dd.DefinedView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * 下拉刷新、上拉加载：内容在顶部时下拉通知头部监听，在底部时上拉通知底部监听
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	private OnHeaderRefreshListener mHeaderListener;
	private OnFooterRefreshListener mFooterListener;
	private final int mTouchSlop;
	private float mDownY;
	private boolean mRefreshing;
	private boolean mPulling;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mHeaderListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mFooterListener = listener;
	}

	/**
	 * True only when no refresh is running, a child exists, and the drag beyond the slop points
	 * away from an edge the content has reached. With a slop of 8, dy 20 needs the content at its
	 * top, dy -20 needs it at its bottom, and dy 5 never qualifies.
	 */
	private boolean canPull(float dy) {
		View content = getChildAt(0);
		if (mRefreshing || content == null) {
			return false;
		}
		return dy > mTouchSlop ? !content.canScrollVertically(-1)
				: dy < -mTouchSlop && !content.canScrollVertically(1);
	}

	/** Takes the gesture from the content once it pulls past the content's top or bottom. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			mPulling = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && !mPulling && canPull(ev.getY() - mDownY)) {
			mPulling = true;
			// The child gets a cancel copy so it drops its own scroll or press before this view
			// takes over the gesture.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
		}
		return mPulling ? onTouchEvent(ev) : super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mPulling) {
			return super.onTouchEvent(ev);
		}
		float dy = ev.getY() - mDownY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// The view moves half the finger travel: dragging down 200 px gives scrollY -100,
			// revealing 100 px above the content.
			scrollTo(0, (int) (-dy / 2));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Release re-checks canPull, so a drag pulled back within the slop just springs back.
			// While refreshing the view stays shifted, and onHeaderRefreshComplete or
			// onFooterRefreshComplete must follow, or every later pull is refused.
			if (canPull(dy) && dy > 0 && mHeaderListener != null) {
				mRefreshing = true;
				mHeaderListener.onHeaderRefresh(this);
			} else if (canPull(dy) && dy < 0 && mFooterListener != null) {
				mRefreshing = true;
				mFooterListener.onFooterRefresh(this);
			} else {
				scrollTo(0, 0);
			}
			return true;
		default:
			return true;
		}
	}

	public void onHeaderRefreshComplete() {
		mRefreshing = false;
		scrollTo(0, 0);
	}

	public void onFooterRefreshComplete() {
		mRefreshing = false;
		scrollTo(0, 0);
	}
}
