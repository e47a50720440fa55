// Stand-in for Fabric (a crash-reporting service that is not rebuilt here): starting kits only
// logs which ones the app asked for.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private Fabric() {
    }

    public abstract static class Kit {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "Initialised " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
    }
}
