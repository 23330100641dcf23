// Stand-in for the support library v4 Fragment (android.support.v4.app.Fragment).
package android.support.v4.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/** A part of an activity's screen with its own view and lifecycle, hosted by a FragmentManager. */
public class Fragment {
    /**
     * The support class has six states, with activity-created and stopped between created and
     * started.
     */
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int STARTED = 2;
    static final int RESUMED = 3;

    int state = INITIALIZING;
    FragmentActivity activity;
    ViewGroup container;
    View view;
    String tag;
    boolean hasMenu;

    public Fragment() {
    }

    /** The activity the fragment is attached to, or null when it is not attached. */
    public final FragmentActivity getActivity() {
        return activity;
    }

    /** The resources of the host activity. */
    public final Resources getResources() {
        return requireActivity().getResources();
    }

    public final String getTag() {
        return tag;
    }

    /** True while the fragment is added and its view is shown in a window. */
    public final boolean isVisible() {
        return activity != null && view != null && view.getWindowToken() != null
                && view.getVisibility() == View.VISIBLE;
    }

    /** Makes the fragment add items to the options menu. */
    public void setHasOptionsMenu(boolean hasMenu) {
        if (this.hasMenu != hasMenu) {
            this.hasMenu = hasMenu;
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    public void startActivity(Intent intent) {
        requireActivity().startActivity(intent);
    }

    /** Starts an activity whose result comes back to this fragment's onActivityResult. */
    public void startActivityForResult(Intent intent, int requestCode) {
        requireActivity().startActivityFromFragment(this, intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Creates the fragment's view. */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** Called when the fragment starts. */
    public void onStart() {
    }

    /** Called when the fragment resumes. */
    public void onResume() {
    }

    /** Called when the fragment pauses. */
    public void onPause() {
    }

    /** Called when the fragment is destroyed. */
    public void onDestroy() {
    }

    /** Adds the fragment's items to the options menu. */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /** Handles a selected options menu item. */
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    private FragmentActivity requireActivity() {
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity");
        }
        return activity;
    }
}
