// Stand-in for the appcompat v7 ActionBar (android.support.v7.app.ActionBar).
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentTransaction;

/**
 * The activity's action bar over the framework action bar, which shows the title, icon, home
 * item and tabs. Tab selections, by code or by the framework's tab strip, reach the tab's
 * TabListener; as in the framework, adding the first tab in tab mode selects it.
 */
public class ActionBar extends a {
    public static final int NAVIGATION_MODE_TABS = android.app.ActionBar.NAVIGATION_MODE_TABS;

    ActionBar(android.app.ActionBar bar) {
        super(bar);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Same as setDisplayHomeAsUpEnabled. */
    public void a(boolean showHomeAsUp) {
        setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** Same as setHomeButtonEnabled. */
    public void b(boolean enabled) {
        setHomeButtonEnabled(enabled);
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }

    /** Same as setTitle. */
    public void a(CharSequence title) {
        setTitle(title);
    }

    /** Sets the icon (setIcon). */
    public void a(Drawable icon) {
        bar.setIcon(icon);
    }

    public void setNavigationMode(int mode) {
        bar.setNavigationMode(mode);
    }

    /** Same as setNavigationMode. */
    public void b(int mode) {
        setNavigationMode(mode);
    }

    public Tab newTab() {
        return new Tab(bar.newTab());
    }

    /** Same as newTab. */
    public Tab b() {
        return newTab();
    }

    public void addTab(Tab tab) {
        bar.addTab(tab.tab);
    }

    /** Same as addTab. */
    public void a(Tab tab) {
        addTab(tab);
    }

    public void setSelectedNavigationItem(int position) {
        bar.setSelectedNavigationItem(position);
    }

    /** Same as setSelectedNavigationItem. */
    public void a(int position) {
        setSelectedNavigationItem(position);
    }

    /** A tab of the action bar, over a framework tab. */
    public static class Tab {
        final android.app.ActionBar.Tab tab;
        private TabListener listener;

        Tab(android.app.ActionBar.Tab tab) {
            this.tab = tab;
            tab.setTabListener(new android.app.ActionBar.TabListener() {
                @Override
                public void onTabSelected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    if (listener != null) {
                        listener.a(Tab.this, null);
                    }
                }

                @Override
                public void onTabUnselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    if (listener != null) {
                        listener.b(Tab.this, null);
                    }
                }

                @Override
                public void onTabReselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    if (listener != null) {
                        listener.c(Tab.this, null);
                    }
                }
            });
        }

        public Tab setText(CharSequence text) {
            tab.setText(text);
            return this;
        }

        /** Same as setText. */
        public Tab a(CharSequence text) {
            return setText(text);
        }

        public Tab setTabListener(TabListener listener) {
            this.listener = listener;
            return this;
        }

        /** Same as setTabListener. */
        public Tab a(TabListener listener) {
            return setTabListener(listener);
        }

        public CharSequence getText() {
            return tab.getText();
        }

        /** Same as getText. */
        public CharSequence c() {
            return getText();
        }

        /** The tab's index in the bar, or -1 before it is added. */
        public int getPosition() {
            return tab.getPosition();
        }

        /** Same as getPosition. */
        public int a() {
            return getPosition();
        }
    }

    /**
     * Hears of tab selection. The bar calls a, b and c, which pass on to onTabSelected,
     * onTabUnselected and onTabReselected; a listener overrides either set. The transaction
     * is always null.
     */
    public interface TabListener {
        default void a(Tab tab, FragmentTransaction fragmentTransaction) {
            onTabSelected(tab, fragmentTransaction);
        }

        default void b(Tab tab, FragmentTransaction fragmentTransaction) {
            onTabUnselected(tab, fragmentTransaction);
        }

        default void c(Tab tab, FragmentTransaction fragmentTransaction) {
            onTabReselected(tab, fragmentTransaction);
        }

        default void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
        }

        default void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
        }

        default void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
        }
    }
}
