// Stand-in for the support library v4 ActionBarDrawerToggle under its obfuscated name (android.support.v4.app.a).
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/** A drawer listener that passes opening and closing on to a(View) and b(View). */
public class a implements DrawerLayout.DrawerListener {

    public a(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
            int openDrawerContentDescRes, int closeDrawerContentDescRes) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        a(drawerView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        b(drawerView);
    }

    /** Called when the drawer has opened. */
    public void a(View drawerView) {
    }

    /** Called when the drawer has closed. */
    public void b(View drawerView) {
    }
}
