// Stand-in for the support library v4 ActionBarDrawerToggle (android.support.v4.app.ActionBarDrawerToggle).
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;

/** The v4 drawer toggle under its real name; see a. */
public class ActionBarDrawerToggle extends a {

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
            int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
    }
}
