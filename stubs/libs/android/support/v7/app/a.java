// Stand-in for the appcompat v7 ActionBar under its obfuscated name (android.support.v7.app.a).
package android.support.v7.app;

/** The activity's action bar, over the framework action bar; ActionBar adds the rest of it. */
public class a {
    final android.app.ActionBar bar;

    a(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Hides the action bar (hide). */
    public void c() {
        bar.hide();
    }
}
