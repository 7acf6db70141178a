/*
 * Keeps the last scroll state reported by an AbsListView, readable through getScrollState, and
 * uses it to decide when to refresh the given adapter.
 */
package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

/*
 * This OnScrollListener refreshes the adapter when the scrolling state 
 * changes from SCROLL_STATE_FLING to SCROLL_STATE_IDLE.
 */
public final class ScrollRefreshListener implements OnScrollListener {
	private android.widget.BaseAdapter adapter = null;

	private boolean userScrolled = false;
	private int scrollState = 0;

	public ScrollRefreshListener( final android.widget.BaseAdapter adapter ) {
		this.adapter = adapter;
	}

	public int getScrollState() {
		return this.scrollState;
	}

	public void onScroll( final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount ) {
	}

	public void onScrollStateChanged( final AbsListView view, final int scrollState ) {

		if( scrollState == OnScrollListener.SCROLL_STATE_FLING ) {
			this.userScrolled = true;
		} else {
			// The previous state is checked before it is overwritten below, so only a direct step
			// from FLING to IDLE refreshes. Example: FLING then IDLE refreshes, but FLING,
			// TOUCH_SCROLL, IDLE does not, and userScrolled stays true until a later fling ends in
			// IDLE.
			if( scrollState == OnScrollListener.SCROLL_STATE_IDLE && this.scrollState == OnScrollListener.SCROLL_STATE_FLING && this.userScrolled ) {
				this.userScrolled = false;
				this.adapter.notifyDataSetChanged();
			}
		}

		this.scrollState = scrollState;
	}
}
