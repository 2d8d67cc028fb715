package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for the Firebase Crashlytics SDK, which no registry here serves. There is no crash
 * service to report to: log messages go to the device log instead.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        // Needs no FirebaseApp, unlike the SDK, which throws when none is initialized.
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    /** Adds a message to the log that a crash report would carry. */
    public void log(String message) {
        Log.i(TAG, message);
    }
}
