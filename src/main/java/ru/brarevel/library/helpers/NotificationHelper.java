/*
 * Posts a notification that opens MainActivity when tapped, and gives each one a new id so earlier
 * notifications stay visible. On Android 8.0 and later the low-importance channel is created on
 * every call; once it exists, creating it again only updates its name and description. The id
 * counter is a static field that starts at 1000 and resets when the process restarts.
 */
package ru.brarevel.library.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ru.brarevel.library.MainActivity;
import ru.eyescream.matthew.R;

public class NotificationHelper {
    private static int notificationId = 1000;
    private static String channelId = "notification_channel";

    private static void createChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelName = "Уведомления";
        String channelDescription = "Управление уведомлениями";

        // Low importance shows the notification without sound.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(channelDescription);
        channel.setShowBadge(false);
        // Lets the full content appear on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
    }

    public static void showNotification(Context context, String title, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createChannel(context);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // SINGLE_TOP reuses MainActivity if it is already on top instead of stacking another copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The notification id is the request code, so each notification gets its own one-shot
        // pending intent and tapping one does not cancel the others'.
        PendingIntent intent = PendingIntent.getActivity(context, notificationId,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        builder.setContentIntent(intent);
        builder.setSmallIcon(R.mipmap.ic_estimate);
        builder.setContentTitle(title);
        builder.setAutoCancel(true);
        builder.setContentText(text);
        Notification notification = builder.build();
        // notify uses the id before the increment, so the first call posts 1000 and the next 1001;
        // reusing an id would replace that notification.
        NotificationManagerCompat.from(context).notify(notificationId, notification);
        notificationId++;
    }

}
