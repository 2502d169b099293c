// Stand-in for the XListView pull-to-refresh list: a ListView with a pull-down refresh header and a "load more" footer, built in code.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	private TextView mHeader;
	private TextView mFooter;
	private int mPadding;
	private int mThreshold;
	private float mLastY = -1;
	private boolean mPulling;
	private boolean mRefreshing;
	private boolean mLoading;
	private boolean mPullLoadEnable;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mPadding = (int) (10 * density);
		mThreshold = (int) (60 * density);

		// Each view sits in a container, so that a GONE view leaves no gap in the list.
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setText("下拉刷新");
		mHeader.setVisibility(View.GONE);
		LinearLayout header = new LinearLayout(context);
		header.addView(mHeader, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addHeaderView(header, null, false);

		mFooter = new TextView(context);
		mFooter.setGravity(Gravity.CENTER);
		mFooter.setPadding(0, mPadding, 0, mPadding);
		mFooter.setText("查看更多");
		mFooter.setVisibility(View.GONE);
		mFooter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		LinearLayout footer = new LinearLayout(context);
		footer.addView(mFooter, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);

		setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		mFooter.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeader.setText("下拉刷新");
		mHeader.setVisibility(View.GONE);
	}

	/** more: 1 when more may come, 0 when there is nothing more. */
	public void stopLoadMore(int more) {
		// The XListView library's stopLoadMore takes no argument; this stub's flag only picks the
		// footer text, and loading stays enabled either way, so a later scroll to the end still
		// calls onLoadMore.
		mLoading = false;
		mFooter.setText(more == 0 ? "没有更多了" : "查看更多");
	}

	private void startLoadMore() {
		if (!mPullLoadEnable || mLoading || mListener == null) {
			return;
		}
		mLoading = true;
		mFooter.setText("正在加载...");
		mListener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY < 0 && getFirstVisiblePosition() == 0) {
				mLastY = ev.getY();
			}
			float pull = mLastY < 0 ? 0 : (ev.getY() - mLastY) / 2;
			if ((pull > 0 || mPulling) && !mRefreshing) {
				if (!mPulling) {
					// the list itself must not take this gesture as a tap or a scroll
					mPulling = true;
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
				mHeader.setVisibility(pull > 0 ? View.VISIBLE : View.GONE);
				mHeader.setPadding(0, (int) Math.max(pull, 0), 0, mPadding);
				mHeader.setText(pull > mThreshold ? "松开刷新" : "下拉刷新");
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean pulled = mPulling;
			mPulling = false;
			if (pulled && !mRefreshing) {
				if (ev.getActionMasked() == MotionEvent.ACTION_UP
						&& (ev.getY() - mLastY) / 2 > mThreshold && mListener != null) {
					mRefreshing = true;
					mHeader.setPadding(0, mPadding, 0, mPadding);
					mHeader.setText("正在刷新...");
					mListener.onRefresh();
				} else {
					mHeader.setVisibility(View.GONE);
				}
			}
			mLastY = -1;
			if (pulled) {
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loading more starts when scrolling stops with the last row (the footer container) in
		// view, or on a tap of the footer; the XListView library instead loads on a pull up past
		// the footer.
		if (scrollState == SCROLL_STATE_IDLE && getCount() > 0
				&& getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
