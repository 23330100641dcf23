/*
 * Passes each scroll change to one optional listener, with the new and old offsets, after
 * ScrollView has handled it.
 */
package com.ralrevan.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener each time it scrolls.
 */
public class ScrollViewWithScrollListener extends ScrollView {

    public interface ScrollListener {
        void onScroll(ScrollViewWithScrollListener scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    /**
     * Null until setOnScrollListener is called; only one listener is kept, and a later call
     * replaces the earlier one.
     */
    ScrollListener scrollListener;

    public ScrollViewWithScrollListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        // Without a listener, scrolling behaves as in a plain ScrollView.
        if (scrollListener != null) {
            scrollListener.onScroll(this, scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }
}
