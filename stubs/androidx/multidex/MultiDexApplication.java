// Stand-in for AndroidX MultiDex's MultiDexApplication (not served by any reachable registry):
// the framework Application; the host loads every class without secondary dex files.
package androidx.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
