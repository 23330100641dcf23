// Stand-in for the support library v4 FragmentActivity (android.support.v4.app.FragmentActivity).
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.util.HashMap;

/**
 * An activity that hosts support fragments: it passes its lifecycle, options menu and activity
 * results on to them.
 */
public class FragmentActivity extends Activity {
    private final FragmentManager fragments = new FragmentManager(this);
    private final HashMap<Integer, Fragment> resultFragments = new HashMap<Integer, Fragment>();
    private int resultRequests;

    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Starts an activity for a fragment. The high 16 bits of the request code name the fragment,
     * so onActivityResult can hand the result back to it.
     */
    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if (requestCode < 0) {
            startActivity(intent);
            return;
        }
        resultRequests++;
        resultFragments.put(resultRequests, fragment);
        // Unlike the support library, which throws IllegalArgumentException when the request code
        // uses more than the low 16 bits, this stub silently keeps only those bits.
        startActivityForResult(intent, (resultRequests << 16) | (requestCode & 0xffff));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment fragment = resultFragments.remove(requestCode >>> 16);
        if (fragment != null) {
            fragment.onActivityResult(requestCode & 0xffff, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragments.dispatch(Fragment.STARTED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        fragments.dispatch(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        fragments.dispatch(Fragment.STARTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        fragments.dispatch(Fragment.CREATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fragments.dispatch(Fragment.INITIALIZING);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        boolean show = super.onCreatePanelMenu(featureId, menu);
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            for (Fragment fragment : fragments.menuFragments()) {
                fragment.onCreateOptionsMenu(menu, getMenuInflater());
                show = true;
            }
        }
        return show;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (super.onMenuItemSelected(featureId, item)) {
            return true;
        }
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            for (Fragment fragment : fragments.menuFragments()) {
                if (fragment.onOptionsItemSelected(item)) {
                    return true;
                }
            }
        }
        return false;
    }
}
