// Stand-in for the appcompat v7 ActionBar (android.support.v7.app.ActionBar).
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentTransaction;

/**
 * The activity's action bar over the framework action bar, which shows the title, icon, home
 * item and tabs. Tab selections, by code or by the framework's tab strip, reach the tab's
 * TabListener; as in the framework, adding the first tab in tab mode selects it.
 */
public class ActionBar {
    public static final int NAVIGATION_MODE_TABS = android.app.ActionBar.NAVIGATION_MODE_TABS;

    final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Hides the action bar. */
    public void hide() {
        bar.hide();
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }

    /** Sets the icon. */
    public void setIcon(Drawable icon) {
        bar.setIcon(icon);
    }

    public void setNavigationMode(int mode) {
        bar.setNavigationMode(mode);
    }

    public Tab newTab() {
        return new Tab(bar.newTab());
    }

    public void addTab(Tab tab) {
        // Never throws for a missing listener, as the framework tab always has one; appcompat
        // requires a TabListener.
        bar.addTab(tab.tab);
    }

    public void setSelectedNavigationItem(int position) {
        bar.setSelectedNavigationItem(position);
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
                        // Passes null; appcompat hands the listener a support transaction it
                        // commits afterwards.
                        listener.onTabSelected(Tab.this, null);
                    }
                }

                @Override
                public void onTabUnselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    if (listener != null) {
                        listener.onTabUnselected(Tab.this, null);
                    }
                }

                @Override
                public void onTabReselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    if (listener != null) {
                        listener.onTabReselected(Tab.this, null);
                    }
                }
            });
        }

        public Tab setText(CharSequence text) {
            tab.setText(text);
            return this;
        }

        public Tab setTabListener(TabListener listener) {
            this.listener = listener;
            return this;
        }

        public CharSequence getText() {
            return tab.getText();
        }

        /** The tab's index in the bar, or -1 before it is added. */
        public int getPosition() {
            return tab.getPosition();
        }
    }

    /** Hears of tab selection. The transaction is always null. */
    public interface TabListener {
        void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction);

        void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction);

        void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction);
    }
}
