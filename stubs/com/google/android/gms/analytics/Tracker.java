package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics v4 SDK's Tracker, which no registry here serves. There is no
 * analytics service to send to: each hit is written to the log, and the last one is kept so it
 * can be looked at.
 */
public class Tracker {
    private static final String TAG = "Tracker";
    private Map<String, String> lastHit;

    /** Records one hit, such as the map built by HitBuilders.EventBuilder. */
    public void send(Map<String, String> params) {
        lastHit = new HashMap<>(params);
        Log.d(TAG, "hit: " + lastHit);
    }

    /** The last hit sent through this tracker, or null before the first. */
    public Map<String, String> getLastHit() {
        return lastHit;
    }
}
