// Stand-in for the appcompat v7 ActionBarDrawerToggle (android.support.v7.app.ActionBarDrawerToggle).
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;

/**
 * Ties the action bar's home item to the start drawer: the home item opens or closes it, and
 * the drawer's opening and closing are passed on to onDrawerOpened(View) and onDrawerClosed(View).
 */
public class ActionBarDrawerToggle extends android.support.v4.app.ActionBarDrawerToggle {
    private final DrawerLayout drawerLayout;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
            int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, 0, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.drawerLayout = drawerLayout;
    }

    /** Syncs the indicator with the drawer; the home icon stays the one the app sets. */
    public void syncState() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // syncState is empty in this stub; appcompat's redraws the drawer indicator to match the
        // drawer.
        syncState();
    }

    /** Toggles the start drawer for the home item; false for every other item. */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home) {
            return false;
        }
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
        return true;
    }
}
