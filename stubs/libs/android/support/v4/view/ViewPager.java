// Stand-in for the support library v4 ViewPager (android.support.v4.view.ViewPager).
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shows one page of its adapter at a time. The pages within the offscreen limit of the current one
 * are kept created (hidden); the others are destroyed.
 */
public class ViewPager extends FrameLayout {
    private PagerAdapter adapter;
    private OnPageChangeListener listener;
    private int current;
    private int offscreenLimit = 1;
    private final HashMap<Integer, Object> items = new HashMap<Integer, Object>();

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            for (Map.Entry<Integer, Object> item : items.entrySet()) {
                this.adapter.destroyItem(this, item.getKey(), item.getValue());
            }
            items.clear();
            this.adapter.pager = null;
        }
        this.adapter = adapter;
        current = 0;
        if (adapter != null) {
            adapter.pager = this;
            populate();
        }
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenLimit = Math.max(1, limit);
        populate();
    }

    /** Shows the page; the listener hears of it when the current page changes. */
    public void setCurrentItem(int item) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item != current) {
            current = item;
            populate();
            if (listener != null) {
                listener.onPageSelected(item);
            }
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    void dataSetChanged() {
        int item = Math.max(0, Math.min(current, adapter.getCount() - 1));
        boolean changed = item != current;
        current = item;
        populate();
        if (changed && listener != null) {
            listener.onPageSelected(item);
        }
    }

    private void populate() {
        if (adapter == null) {
            return;
        }
        int first = Math.max(0, current - offscreenLimit);
        int last = Math.min(adapter.getCount() - 1, current + offscreenLimit);
        Iterator<Map.Entry<Integer, Object>> it = items.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Object> item = it.next();
            if (item.getKey() < first || item.getKey() > last) {
                it.remove();
                adapter.destroyItem(this, item.getKey(), item.getValue());
            }
        }
        for (int i = first; i <= last; i++) {
            if (!items.containsKey(i)) {
                items.put(i, adapter.instantiateItem(this, i));
            }
        }
        Object shown = items.get(current);
        // Pages are stacked and only the current one is shown, unlike the support ViewPager, which
        // lays pages side by side and swipes between them; here the page changes only through
        // setCurrentItem.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean visible = shown != null && adapter.isViewFromObject(child, shown);
            child.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** Hears of page changes. */
    public interface OnPageChangeListener {
        /**
         * This stub never calls onPageScrolled or onPageScrollStateChanged, unlike the support
         * ViewPager, which reports scrolling to them.
         */
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }
}
