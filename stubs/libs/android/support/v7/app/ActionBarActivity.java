// Stand-in for the appcompat v7 ActionBarActivity (android.support.v7.app.ActionBarActivity).
package android.support.v7.app;

/** The older name of AppCompatActivity. */
public class ActionBarActivity extends AppCompatActivity {
}
