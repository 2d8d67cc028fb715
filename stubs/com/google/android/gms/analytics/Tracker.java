package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Google Analytics v4 SDK's Tracker, which no registry here serves. There is no
 * analytics service to send to: each hit is written to the log.
 */
public class Tracker {
    private static final String TAG = "Tracker";

    /** Records one hit, such as the map built by HitBuilders.EventBuilder. */
    public void send(Map<String, String> params) {
        Log.d(TAG, "hit: " + params);
    }
}
