// Stand-in for Firebase Crashlytics (not served): it logs each exception it is handed.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    public static final String TAG = "FirebaseCrashlyticsStandIn";
    private static FirebaseCrashlytics instance;

    public static FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "recordException", throwable);
    }
}
