// Stand-in for the support library v4 ActionBarDrawerToggle (android.support.v4.app.ActionBarDrawerToggle).
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/** A drawer listener whose opening and closing callbacks do nothing unless overridden. */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    /**
     * Ignores its arguments, unlike the support toggle.
     */
    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
            int openDrawerContentDescRes, int closeDrawerContentDescRes) {
    }

    /** Called when the drawer has opened. */
    @Override
    public void onDrawerOpened(View drawerView) {
    }

    /** Called when the drawer has closed. */
    @Override
    public void onDrawerClosed(View drawerView) {
    }
}
