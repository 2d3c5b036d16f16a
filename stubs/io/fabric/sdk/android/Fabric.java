// Stand-in for Fabric (io.fabric.sdk.android:fabric, not served by any registry): the crash-reporting
// bootstrap. with() keeps the kits and starts nothing; no report ever leaves the device.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
