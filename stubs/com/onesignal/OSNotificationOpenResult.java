package com.onesignal;

/**
 * Stand-in for the OneSignal 3.x push SDK's OSNotificationOpenResult, which no registry here
 * serves: what OneSignal.NotificationOpenedHandler is given when a notification is opened.
 */
public class OSNotificationOpenResult {
    public OSNotification notification;
}
