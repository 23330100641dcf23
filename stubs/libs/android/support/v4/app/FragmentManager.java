// Stand-in for the support library v4 FragmentManager (android.support.v4.app.FragmentManager).
package android.support.v4.app;

import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Keeps the fragments of one activity, puts their views into containers and moves them through
 * the activity's lifecycle states. Transactions run at once when committed.
 */
public class FragmentManager {
    final FragmentActivity activity;
    private final ArrayList<Fragment> added = new ArrayList<Fragment>();
    private int state = Fragment.CREATED;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /** The most recently added fragment with that tag, or null. */
    public Fragment findFragmentByTag(String tag) {
        for (int i = added.size() - 1; i >= 0; i--) {
            Fragment fragment = added.get(i);
            if (tag != null && tag.equals(fragment.tag)) {
                return fragment;
            }
        }
        return null;
    }

    /** Removes the fragments shown in the container, then adds the fragment there. */
    void replace(int containerId, Fragment fragment, String tag) {
        // A missing container id gives null here; the support class throws
        // IllegalArgumentException.
        ViewGroup container = (ViewGroup) activity.findViewById(containerId);
        for (Fragment old : new ArrayList<Fragment>(added)) {
            if (old.container == container) {
                remove(old);
            }
        }
        add(container, fragment, tag);
    }

    /** Attaches the fragment, puts its view into the container and brings it to the activity's state. */
    void add(ViewGroup container, Fragment fragment, String tag) {
        fragment.tag = tag;
        fragment.container = container;
        added.add(fragment);
        moveTo(fragment, state);
    }

    void remove(Fragment fragment) {
        added.remove(fragment);
        moveTo(fragment, Fragment.INITIALIZING);
    }

    /** Moves every fragment to the activity's new state. */
    void dispatch(int newState) {
        state = newState;
        for (Fragment fragment : new ArrayList<Fragment>(added)) {
            moveTo(fragment, newState);
        }
        if (newState == Fragment.INITIALIZING) {
            added.clear();
        }
    }

    /** The added fragments that contribute to the options menu. */
    ArrayList<Fragment> menuFragments() {
        ArrayList<Fragment> result = new ArrayList<Fragment>();
        for (Fragment fragment : added) {
            if (fragment.hasMenu && fragment.activity != null) {
                result.add(fragment);
            }
        }
        return result;
    }

    private void moveTo(Fragment f, int target) {
        if (f.state < Fragment.CREATED && target >= Fragment.CREATED) {
            f.activity = activity;
            f.state = Fragment.CREATED;
            // Only onCreateView runs; the support class also calls onAttach, onCreate and
            // onActivityCreated.
            f.view = f.onCreateView(activity.getLayoutInflater(), f.container, null);
            if (f.view != null && f.container != null) {
                f.container.addView(f.view);
            }
        }
        if (f.state < Fragment.STARTED && target >= Fragment.STARTED) {
            f.state = Fragment.STARTED;
            f.onStart();
        }
        if (f.state < Fragment.RESUMED && target >= Fragment.RESUMED) {
            f.state = Fragment.RESUMED;
            f.onResume();
        }
        if (f.state > Fragment.STARTED && target <= Fragment.STARTED) {
            f.state = Fragment.STARTED;
            f.onPause();
        }
        // No onStop here, unlike the support class, which calls it on this step.
        if (f.state > Fragment.CREATED && target <= Fragment.CREATED) {
            f.state = Fragment.CREATED;
        }
        if (f.state > Fragment.INITIALIZING && target <= Fragment.INITIALIZING) {
            f.state = Fragment.INITIALIZING;
            if (f.view != null && f.container != null) {
                f.container.removeView(f.view);
            }
            f.onDestroy();
            if (f.hasMenu && state > Fragment.INITIALIZING) {
                activity.invalidateOptionsMenu();
            }
            f.view = null;
            f.activity = null;
        }
    }
}
