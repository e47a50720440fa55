// Stand-in for AndroidX AppCompat's AppCompatActivity (not served by any reachable registry):
// the framework Activity, with its own fragment manager and action bar under the support names.
package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
