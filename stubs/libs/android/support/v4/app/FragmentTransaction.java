// Stand-in for the support library v4 FragmentTransaction (android.support.v4.app.FragmentTransaction).
package android.support.v4.app;

import java.util.ArrayList;

/** A set of fragment changes that run when committed. */
public class FragmentTransaction {
    private final FragmentManager manager;
    private final ArrayList<Runnable> ops = new ArrayList<Runnable>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    /** Replaces the fragments in the container with the given one. */
    public FragmentTransaction replace(final int containerViewId, final Fragment fragment, final String tag) {
        ops.add(new Runnable() {
            @Override
            public void run() {
                manager.replace(containerViewId, fragment, tag);
            }
        });
        return this;
    }

    /** Runs the changes at once; returns -1, as no back stack entry is made. */
    public int commit() {
        // Runs at once; the support class runs commits later.
        for (Runnable op : ops) {
            op.run();
        }
        ops.clear();
        return -1;
    }
}
