package com.onesignal;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the OneSignal 3.x push SDK's OSNotificationPayload, which no registry here serves:
 * the content of one push. It travels to the extender service as intent extras.
 */
public class OSNotificationPayload {
    private static final String EXTRA_TITLE = "com.onesignal.title";
    private static final String EXTRA_BODY = "com.onesignal.body";
    private static final String EXTRA_LAUNCH_URL = "com.onesignal.launchURL";
    private static final String EXTRA_ADDITIONAL_DATA = "com.onesignal.additionalData";

    public String title;
    public String body;
    public String launchURL;
    /** The sender's custom key/value data, or null when the push has none. */
    public JSONObject additionalData;

    void putInto(Intent intent) {
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_BODY, body);
        intent.putExtra(EXTRA_LAUNCH_URL, launchURL);
        if (additionalData != null) {
            intent.putExtra(EXTRA_ADDITIONAL_DATA, additionalData.toString());
        }
    }

    static OSNotificationPayload readFrom(Intent intent) {
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.title = intent.getStringExtra(EXTRA_TITLE);
        payload.body = intent.getStringExtra(EXTRA_BODY);
        payload.launchURL = intent.getStringExtra(EXTRA_LAUNCH_URL);
        String data = intent.getStringExtra(EXTRA_ADDITIONAL_DATA);
        if (data != null) {
            try {
                payload.additionalData = new JSONObject(data);
            } catch (JSONException e) {
                // putInto wrote it from a JSONObject, so only a foreign intent gets here: no data.
                payload.additionalData = null;
            }
        }
        return payload;
    }
}
