package com.onesignal;

/**
 * Stand-in for the OneSignal 3.x push SDK's OSNotificationDisplayedResult, which no registry here
 * serves: the id under which NotificationExtenderService.displayNotification posted the
 * notification.
 */
public class OSNotificationDisplayedResult {
    public int androidNotificationId;
}
