/*
 * Stand-in for the Fabric SDK, which Maven Central does not serve: starting it with its kits only
 * logs which kits were given.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    /**
     * Real Fabric.with returns its instance; this returns nothing.
     */
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i(TAG, "started " + kit.getClass().getName());
        }
    }
}
