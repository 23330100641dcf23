// Stand-in for the support library v4 FragmentManager under its obfuscated name (android.support.v4.app.p).
package android.support.v4.app;

/** The fragment manager type that FragmentActivity hands out and that pager adapters take. */
public class p extends FragmentManager {
    p(FragmentActivity activity) {
        super(activity);
    }
}
