// Stand-in for Fabric (io.fabric.sdk.android): Fabric.with starts the given kits, here only
// noting that it was called.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static volatile Fabric singleton;

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            Log.i("Fabric", "Initialized with " + kits.length + " kit(s)");
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }
}
