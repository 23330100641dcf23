// Stand-in for the appcompat v7 AppCompatActivity (android.support.v7.app.AppCompatActivity).
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/** A fragment-hosting activity whose support action bar wraps the window's framework action bar. */
public class AppCompatActivity extends FragmentActivity {
    private ActionBar supportActionBar;

    /** The action bar, or null when the window has none. */
    public ActionBar getSupportActionBar() {
        // Unlike appcompat, this stub wraps the framework action bar.
        android.app.ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (supportActionBar == null || supportActionBar.bar != bar) {
            supportActionBar = new ActionBar(bar);
        }
        return supportActionBar;
    }
}
