package com.onesignal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * Stand-in for the OneSignal 3.x push SDK, which no registry here serves. It keeps the app's
 * opened-notification handler and delivers to the app the two events a push brings: its arrival,
 * which goes to the app's NotificationExtenderService, and its opening, which goes to the
 * handler. There is no push service here, so whatever receives a push calls these.
 */
public final class OneSignal {

    /** Told when the user opens a notification. */
    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    private static NotificationOpenedHandler openedHandler;

    private OneSignal() {
    }

    public static void setNotificationOpenedHandler(NotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    /**
     * A push arrived: starts the app's service declared with the action
     * com.onesignal.NotificationExtender, with the payload in the intent. Returns false when the
     * app declares no such service.
     */
    public static boolean receiveNotification(Context context, OSNotificationPayload payload) {
        Intent intent = new Intent(NotificationExtenderService.ACTION).setPackage(context.getPackageName());
        ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
        if (service == null) {
            return false;
        }
        intent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
        payload.putInto(intent);
        context.startService(intent);
        return true;
    }

    /**
     * The user opened the notification with this payload: passes it to the handler set by
     * setNotificationOpenedHandler. Without a handler nothing happens.
     */
    public static void openNotification(OSNotificationPayload payload) {
        if (openedHandler == null) {
            return;
        }
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = payload;
        openedHandler.notificationOpened(result);
    }
}
