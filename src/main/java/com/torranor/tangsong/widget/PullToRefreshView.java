/*
 * Turns vertical drags at either end of the wrapped list into refresh or load-more requests.
 * onFinishInflate takes the existing first child as the list, inserts the header before it with a
 * negative top margin and appends the footer. onInterceptTouchEvent claims a drag once it passes
 * the touch slop at an end the list can't scroll past. onTouchEvent then moves the header margin
 * and, on release, either calls the matching listener or springs back. The refreshing flag blocks
 * new pulls until onHeaderRefreshComplete or onFooterRefreshComplete is called.
 */
package com.torranor.tangsong.widget;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torranor.tangsong.R;

/**
 * Wraps one ListView or GridView (its child in the layout) with refresh_header above and
 * refresh_footer below. The header's top margin moves the header, the list and the footer together:
 * -headerHeight hides both, 0 shows the header, -(headerHeight+footerHeight) shows the footer.
 */
public class PullToRefreshView extends LinearLayout {
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private View headerView;
	private View footerView;
	private AdapterView<?> adapterView;
	private int headerHeight;
	private int footerHeight;
	private ImageView headerImage;
	private ImageView footerImage;
	private ProgressBar headerProgress;
	private ProgressBar footerProgress;
	private TextView headerText;
	private TextView footerText;
	private TextView headerUpdatedAt;
	/**
	 * Raw screen Y of the previous event. Each move is measured from it.
	 */
	private int lastY;
	/**
	 * 0 when no pull is under way, otherwise PULL_DOWN or PULL_UP. isRefreshable sets it and the
	 * release handling clears it.
	 */
	private int pullMode;
	/**
	 * True from the start of a refresh until the matching complete call. While it is true, no new
	 * pull is intercepted.
	 */
	private boolean refreshing;
	private int touchSlop;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Moves shorter than this stay with the list, so taps and small scrolls are not taken as
		// pulls.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Must run before the header is added, because the list is child 0 only until the header
		// takes index 0.
		adapterView = (AdapterView<?>) getChildAt(0);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		headerView = inflater.inflate(R.layout.refresh_header, this, false);
		headerImage = (ImageView) headerView.findViewById(R.id.pull_to_refresh_image);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.pull_to_refresh_progress);
		headerText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
		headerUpdatedAt = (TextView) headerView.findViewById(R.id.pull_to_refresh_updated_at);
		// Measured unconstrained because the view is not laid out yet, which gives the header's
		// natural height.
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = headerView.getMeasuredHeight();
		// Fixed heights: the list fills the view, so wrap_content would leave the footer no room.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		// Puts the header just above the top edge, out of sight.
		params.topMargin = -headerHeight;
		addView(headerView, 0, params);

		footerView = inflater.inflate(R.layout.refresh_footer, this, false);
		footerImage = (ImageView) footerView.findViewById(R.id.pull_to_load_image);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.pull_to_load_progress);
		footerText = (TextView) footerView.findViewById(R.id.pull_to_load_text);
		footerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		footerHeight = footerView.getMeasuredHeight();
		// Added after the list, so it sits below the visible area until the margin moves
		// everything up.
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Recorded on each down, so the first move is measured from where the touch began.
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - lastY;
			// Returning true takes the rest of the gesture away from the list and sends it to
			// onTouchEvent.
			if (!refreshing && Math.abs(deltaY) > touchSlop && isRefreshable(deltaY)) {
				return true;
			}
			break;
		}
		return false;
	}

	// Pull down when the first item is at the top, pull up when the last item is at the bottom.
	private boolean isRefreshable(int deltaY) {
		// first is null for an empty list, which counts as being at the top, so an empty list can
		// still be pulled down.
		View first = adapterView.getChildAt(0);
		if (deltaY > 0) {
			if (first == null || (adapterView.getFirstVisiblePosition() == 0
					&& first.getTop() >= adapterView.getPaddingTop())) {
				pullMode = PULL_DOWN;
				return true;
			}
		} else {
			View last = adapterView.getChildAt(adapterView.getChildCount() - 1);
			// Up needs the last adapter item in view with its bottom inside the bottom padding. An
			// empty list never qualifies, since last is then null.
			if (last != null && adapterView.getLastVisiblePosition() == adapterView.getCount() - 1
					&& last.getBottom() <= adapterView.getHeight() - adapterView.getPaddingBottom()) {
				pullMode = PULL_UP;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (pullMode == 0) {
			// No pull is claimed, so the view behaves as a plain LinearLayout.
			return super.onTouchEvent(e);
		}
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// For example, with headerHeight 60, a 40-pixel drag down from -60 moves the margin to
			// -40, and the header is fully shown at 0.
			int topMargin = moveHeader(y - lastY);
			lastY = y;
			if (pullMode == PULL_DOWN) {
				headerText.setText(topMargin >= 0 ? "松开刷新" : "下拉刷新");
			} else {
				// For a pull up, the footer is fully in view once the margin reaches
				// -(headerHeight + footerHeight).
				footerText.setText(-topMargin >= headerHeight + footerHeight ? "松开加载" : "上拉加载更多");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int margin = getHeaderTopMargin();
			if (pullMode == PULL_DOWN && margin >= 0) {
				headerRefreshing();
			} else if (pullMode == PULL_UP && -margin >= headerHeight + footerHeight) {
				footerRefreshing();
			} else {
				// Not pulled far enough, so the view snaps back to the resting position.
				setHeaderTopMargin(-headerHeight);
			}
			// Reset on each release, so the next gesture goes through the intercept checks again.
			pullMode = 0;
			break;
		}
		return true;
	}

	// Moves by half the finger distance; a pull down never hides past the start, a pull up never
	// shows the header.
	private int moveHeader(int deltaY) {
		// Halving makes the content trail the finger: a 100-pixel drag moves it 50.
		int topMargin = getHeaderTopMargin() + deltaY / 2;
		if (pullMode == PULL_DOWN) {
			// A pull down can't take the margin below -headerHeight, so the content can't move up.
			// A pull up keeps the margin at or below it, so the header stays hidden.
			topMargin = Math.max(topMargin, -headerHeight);
		} else {
			topMargin = Math.min(topMargin, -headerHeight);
		}
		setHeaderTopMargin(topMargin);
		return topMargin;
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) headerView.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) headerView.getLayoutParams();
		params.topMargin = topMargin;
		// setLayoutParams requests a new layout, which is what makes the margin change show.
		headerView.setLayoutParams(params);
	}

	private void headerRefreshing() {
		// Set before the listener runs, so a pull during the callback is already blocked.
		refreshing = true;
		setHeaderTopMargin(0);
		headerImage.setVisibility(View.GONE);
		headerProgress.setVisibility(View.VISIBLE);
		headerText.setText("正在刷新…");
		// Needs a listener set through setOnHeaderRefreshListener before any pull down is released
		// far enough.
		mOnHeaderRefreshListener.onHeaderRefresh(this);
	}

	private void footerRefreshing() {
		refreshing = true;
		// Holds the footer in view while loading.
		setHeaderTopMargin(-(headerHeight + footerHeight));
		footerImage.setVisibility(View.GONE);
		footerProgress.setVisibility(View.VISIBLE);
		footerText.setText("正在加载…");
		// Needs a listener set through setOnFooterRefreshListener before any pull up is released
		// far enough.
		mOnFooterRefreshListener.onFooterRefresh(this);
	}

	public void onHeaderRefreshComplete() {
		// Back to the resting position: header hidden, footer below the list.
		setHeaderTopMargin(-headerHeight);
		headerImage.setVisibility(View.VISIBLE);
		headerProgress.setVisibility(View.GONE);
		headerText.setText("下拉刷新");
		// Shows the device clock's hours and minutes at completion.
		headerUpdatedAt.setText("更新于：" + new SimpleDateFormat("HH:mm").format(new Date()));
		headerUpdatedAt.setVisibility(View.VISIBLE);
		refreshing = false;
	}

	public void onFooterRefreshComplete() {
		setHeaderTopMargin(-headerHeight);
		footerImage.setVisibility(View.VISIBLE);
		footerProgress.setVisibility(View.GONE);
		footerText.setText("上拉加载更多");
		refreshing = false;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerRefreshListener) {
		mOnHeaderRefreshListener = headerRefreshListener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener footerRefreshListener) {
		mOnFooterRefreshListener = footerRefreshListener;
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
