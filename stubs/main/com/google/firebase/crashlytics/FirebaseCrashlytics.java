package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for the crash-report cloud service, which can't run offline here: the members the app
 * calls, writing to the Android log instead of sending reports.
 */
public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private String userId = "";

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String identifier) {
        userId = identifier;
        Log.i(TAG, "user " + identifier);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "non-fatal for user " + userId, throwable);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }
}
