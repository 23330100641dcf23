// Stand-in for the support library v4 PagerAdapter (android.support.v4.view.PagerAdapter).
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

/** Supplies the pages of a ViewPager. */
public abstract class PagerAdapter {
    ViewPager pager;

    /** The number of pages. */
    public abstract int getCount();

    /** Creates the page at the position inside the container and returns the object that stands for it. */
    protected abstract Object instantiateItem(ViewGroup container, int position);

    /** Removes the page made by instantiateItem. */
    protected abstract void destroyItem(ViewGroup container, int position, Object object);

    /** Whether the view is the page's view. */
    protected abstract boolean isViewFromObject(View view, Object object);

    /** Tells the pager that the pages changed. */
    public void notifyDataSetChanged() {
        if (pager != null) {
            pager.dataSetChanged();
        }
    }
}
