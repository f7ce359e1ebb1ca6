/*
 * Stand-in for the Crashlytics crash-reporting kit, which Maven Central does not serve: it sends
 * nothing anywhere, it only logs what it is given.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
