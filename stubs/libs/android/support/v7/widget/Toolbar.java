// Stand-in for the appcompat v7 Toolbar (android.support.v7.widget.Toolbar); only its type is used.
package android.support.v7.widget;

/** The toolbar type of ActionBarDrawerToggle's constructor; the app always passes null. */
public class Toolbar {
}
