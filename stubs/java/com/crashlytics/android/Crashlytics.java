/*
 * Stand-in for Crashlytics (the crash-report service is not rebuilt here): a logged exception
 * goes to Android's log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Logged exception", throwable);
    }
}
