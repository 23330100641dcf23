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

/**
 * A part of an activity's screen with its own view and lifecycle, hosted by a FragmentManager.
 * The manager calls the short-named methods; their base bodies call the long-named ones where the
 * app overrides those.
 */
public class Fragment {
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

    /** Same as getActivity(). */
    public final FragmentActivity m() {
        return activity;
    }

    /** The resources of the host activity. */
    public final Resources n() {
        return requireActivity().getResources();
    }

    public final Resources getResources() {
        return n();
    }

    public final String getTag() {
        return tag;
    }

    /** True while the fragment is added and its view is shown in a window. */
    public final boolean w() {
        return activity != null && view != null && view.getWindowToken() != null
                && view.getVisibility() == View.VISIBLE;
    }

    /** Makes the fragment add items to the options menu (setHasOptionsMenu). */
    public void f(boolean hasMenu) {
        if (this.hasMenu != hasMenu) {
            this.hasMenu = hasMenu;
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    public void setHasOptionsMenu(boolean hasMenu) {
        f(hasMenu);
    }

    /** Same as startActivity(Intent). */
    public void a(Intent intent) {
        requireActivity().startActivity(intent);
    }

    public void startActivity(Intent intent) {
        a(intent);
    }

    /** Starts an activity whose result comes back to this fragment's onActivityResult. */
    public void a(Intent intent, int requestCode) {
        requireActivity().startActivityFromFragment(this, intent, requestCode);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        a(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Creates the fragment's view (onCreateView). */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** Called when the fragment starts (onStart). */
    public void d() {
    }

    /** Called when the fragment resumes (onResume). */
    public void C() {
        onResume();
    }

    public void onResume() {
    }

    /** Called when the fragment pauses (onPause). */
    public void D() {
        onPause();
    }

    public void onPause() {
    }

    /** Called when the fragment is destroyed (onDestroy). */
    public void E() {
    }

    /** Adds the fragment's items to the options menu (onCreateOptionsMenu). */
    public void a(Menu menu, MenuInflater inflater) {
        onCreateOptionsMenu(menu, inflater);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /** Handles a selected options menu item (onOptionsItemSelected). */
    public boolean a(MenuItem item) {
        return onOptionsItemSelected(item);
    }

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
