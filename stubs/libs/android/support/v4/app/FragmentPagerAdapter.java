// Stand-in for the support library v4 FragmentPagerAdapter (android.support.v4.app.FragmentPagerAdapter).
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/** A pager adapter whose pages are fragments, added to the activity's fragment manager inside the pager. */
public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager manager;

    public FragmentPagerAdapter(FragmentManager fm) {
        manager = fm;
    }

    /** The fragment of the page. */
    public abstract Fragment getItem(int position);

    @Override
    protected Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getItem(position);
        manager.add(container, fragment, "android:switcher:" + container.getId() + ":" + position);
        return fragment;
    }

    @Override
    protected void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the fragment, where the support adapter only detaches it.
        manager.remove((Fragment) object);
    }

    @Override
    protected boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).view == view;
    }
}
