/*
 * A ListView that is its own scroll listener and touch handler, with a hidden header text for
 * pull-to-refresh and a hidden footer text for load-more. onScroll records the visible window.
 * When scrolling stops with the last row shown, the footer appears and ILoadListener.onLoad fires,
 * and it does not fire again until loadComplete. A downward drag begun at the top shows the
 * header, and releasing past 60 dp calls IReflashListener.onReflash, blocking new pulls until
 * reflashComplete. isLoading and isReflashing are cleared only by those two complete methods, so
 * callers must call them.
 */
package net.it577.decorate.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载的ListView：一个刷新头（位置0），一个加载尾
 */
public class LoadReflashView extends ListView implements OnScrollListener {

	private TextView header;
	private TextView footer;
	private int totalItemCount;
	private int lastVisibleItem;
	private int firstVisibleItem;
	private boolean isLoading;
	private boolean isRemark;
	private boolean isReflashing;
	private int startY;
	private int space;
	private ILoadListener iLoadListener;
	private IReflashListener iReflashListener;

	public LoadReflashView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int p = DipPx.dip2px(context, 15);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setPadding(0, p, 0, p);
		header.setVisibility(View.GONE);
		// Header and footer are unselectable list items, so they count in totalItemCount and
		// adapter positions: data row i sits at position i + 1.
		addHeaderView(header, null, false);
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setPadding(0, p, 0, p);
		footer.setText("正在加载...");
		footer.setVisibility(View.GONE);
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		// Index just past the last visible item, so it equals totalItemCount only when the end is
		// on screen: first 5 with 6 visible of 11 gives 11.
		this.lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only an idle stop at the very end starts a load; isLoading blocks repeats until
		// loadComplete, and with no listener nothing happens.
		if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE
				&& !isLoading && iLoadListener != null) {
			isLoading = true;
			footer.setVisibility(View.VISIBLE);
			iLoadListener.onLoad();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull is tracked only while position 0, the header's slot, is visible and no
			// refresh is running.
			if (firstVisibleItem == 0 && !isReflashing) {
				isRemark = true;
				startY = (int) ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isRemark) {
				// Pixels dragged since ACTION_DOWN; moving back above the start point makes this
				// negative and hides the header again.
				space = (int) ev.getY() - startY;
				header.setVisibility(space > 0 ? View.VISIBLE : View.GONE);
				header.setText(space > DipPx.dip2px(getContext(), 60) ? "松开可以刷新" : "下拉可以刷新");
			}
			break;
		case MotionEvent.ACTION_UP:
			// Releasing beyond 60 dp (120 px at density 2.0) starts a refresh; a shorter pull
			// hides the header unless a refresh is already showing it.
			if (isRemark && space > DipPx.dip2px(getContext(), 60) && iReflashListener != null) {
				isReflashing = true;
				header.setText("正在刷新...");
				iReflashListener.onReflash();
			} else if (!isReflashing) {
				header.setVisibility(View.GONE);
			}
			// Cleared so the next gesture must begin with a fresh ACTION_DOWN at the top.
			isRemark = false;
			space = 0;
			break;
		}
		// The event is always passed on, so the list keeps scrolling normally during a pull.
		return super.onTouchEvent(ev);
	}

	/** 刷新完毕 */
	public void reflashComplete() {
		isReflashing = false;
		header.setVisibility(View.GONE);
	}

	/** 加载完毕 */
	public void loadComplete() {
		isLoading = false;
		footer.setVisibility(View.GONE);
	}

	public void setLoadInterface(ILoadListener iLoadListener) {
		this.iLoadListener = iLoadListener;
	}

	public void setReflashInterface(IReflashListener iReflashListener) {
		this.iReflashListener = iReflashListener;
	}

	/** 加载更多数据的回调接口 */
	public interface ILoadListener {
		public void onLoad();
	}

	/** 刷新数据接口 */
	public interface IReflashListener {
		public void onReflash();
	}
}
