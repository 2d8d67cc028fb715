package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Random;

/**
 * Stand-in for the OneSignal 3.x push SDK's NotificationExtenderService, which no registry here
 * serves. OneSignal.receiveNotification starts the app's subclass with an arrived push; the
 * subclass decides in onNotificationProcessing whether and how it is shown. It returns true when
 * it has displayed the notification itself (through displayNotification) or wants it hidden;
 * when it returns false and displayed nothing, the notification is displayed as it came.
 */
public abstract class NotificationExtenderService extends Service {
    /** The action the app's subclass is declared with in the manifest. */
    public static final String ACTION = "com.onesignal.NotificationExtender";
    private static final String CHANNEL_ID = "onesignal_default";
    private static final Random notificationIds = new Random();

    private OSNotificationPayload processedPayload;
    private OSNotificationDisplayedResult displayedResult;

    /** Changes to the notification displayNotification posts. */
    public static class OverrideSettings {
        /** Applied to the notification's builder after the title, text and small icon are set. */
        public NotificationCompat.Extender extender;
    }

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            processNotification(OSNotificationPayload.readFrom(intent));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void processNotification(OSNotificationPayload payload) {
        processedPayload = payload;
        displayedResult = null;
        OSNotificationReceivedResult receivedResult = new OSNotificationReceivedResult();
        receivedResult.payload = payload;
        if (!onNotificationProcessing(receivedResult) && displayedResult == null) {
            displayNotification(null);
        }
        processedPayload = null;
    }

    /**
     * Posts the notification being processed: the payload's title and body, the application's icon
     * as small icon, then the override settings' extender. Only callable from
     * onNotificationProcessing. Returns the id it was posted under.
     */
    protected OSNotificationDisplayedResult displayNotification(OverrideSettings overrideSettings) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // The channel is named after the app; creating it again changes nothing.
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(getApplicationInfo().loadLabel(getPackageManager()))
                .build());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(processedPayload.title)
                .setContentText(processedPayload.body)
                .setAutoCancel(true);
        if (overrideSettings != null && overrideSettings.extender != null) {
            builder.extend(overrideSettings.extender);
        }

        displayedResult = new OSNotificationDisplayedResult();
        // A random id each time: the SDK's OverrideSettings also has an androidNotificationId to
        // choose it, which this stub lacks.
        displayedResult.androidNotificationId = notificationIds.nextInt();
        manager.notify(displayedResult.androidNotificationId, builder.build());
        return displayedResult;
    }

    /** The service is only started, never bound. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
