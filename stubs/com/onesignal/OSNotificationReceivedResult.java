package com.onesignal;

/**
 * Stand-in for the OneSignal 3.x push SDK's OSNotificationReceivedResult, which no registry here
 * serves: what NotificationExtenderService.onNotificationProcessing is given for an arrived push.
 */
public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
}
