package com.onesignal;

/**
 * Stand-in for the OneSignal 3.x push SDK's OSNotification, which no registry here serves: the
 * notification that was opened, holding its payload.
 */
public class OSNotification {
    public OSNotificationPayload payload;
}
