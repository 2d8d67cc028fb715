package ru.brarevel.library.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import ru.brarevel.library.MainActivity;
import ru.eyescream.matthew.R;

/**
 * Builds the media-style playback notification from the session's metadata and state. The
 * buttons send media button intents, which MediaButtonReceiver hands back to PlaybackService.
 */
public class NotificationBuilder {

    /**
     * Used both to create the channel and to post to it. A changed id makes a new channel, and the
     * old channel's settings stay with the old id.
     */
    private static String channelId = "playback_channel";

    private PlaybackService service;

    public NotificationBuilder(PlaybackService service) {
        this.service = service;
    }

    private void createChannel() {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(PlaybackService.NOTIFICATION_SERVICE);

        // Low importance shows the notification without sound; creating an existing channel again
        // does nothing.
        NotificationChannel channel = new NotificationChannel(channelId, "Воспроизведение", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Управление воспроизведением");
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Metadata or state may be null when the session has none yet; the notification then has no
     * text and no buttons.
     */
    public Notification buildNotification(MediaMetadataCompat metadata, PlaybackStateCompat state,
                                          MediaSessionCompat.Token token) {
        // Channels exist only from API 26, and NotificationChannel cannot be used below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createChannel();

        // A null state gives no allowed actions, so no buttons are added.
        long actions = state != null ? state.getActions() : 0;
        // Any state other than STATE_PLAYING, such as buffering, counts as paused, so the play
        // button is offered.
        boolean isPlaying = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, channelId);

        // Only the buttons the session's actions allow are added. The compact view shows all of
        // them, at most three.
        int actionCount = 0;
        if ((actions & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            builder.addAction(android.R.drawable.ic_media_previous, "Предыдущая",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
            actionCount++;
        }
        // ic_42 draws the pause glyph, shown while playing, and ic_40 the play glyph, shown while
        // paused (PlayerFragment.showPauseButton/showPlayButton).
        if (isPlaying && (actions & PlaybackStateCompat.ACTION_PAUSE) != 0) {
            builder.addAction(R.mipmap.ic_42, "Пауза",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PAUSE));
            actionCount++;
        } else if (!isPlaying && (actions & PlaybackStateCompat.ACTION_PLAY) != 0) {
            builder.addAction(R.mipmap.ic_40, "Воспроизвести",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PLAY));
            actionCount++;
        }
        if ((actions & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(android.R.drawable.ic_media_next, "Следующая",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
            actionCount++;
        }
        // Indices refer to actions in the order they were added. With only previous and next
        // allowed, the array is {0, 1}.
        int[] compactView = new int[actionCount];
        for (int i = 0; i < actionCount; i++) {
            compactView[i] = i;
        }

        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(token)
                .setShowActionsInCompactView(compactView));

        // Each metadata value may itself be null, and the notification then lacks that text or the
        // icon.
        if (metadata != null) {
            builder.setContentTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            builder.setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            builder.setLargeIcon(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
        }

        Intent notificationIntent = new Intent(service, MainActivity.class);
        // SINGLE_TOP reuses MainActivity if it is already on top.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // UPDATE_CURRENT with request code 0 makes every rebuild reuse one PendingIntent and
        // replace its extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23. From API 31 every PendingIntent must state whether it
        // is mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        builder.setContentIntent(PendingIntent.getActivity(service, 0, notificationIntent, flags));

        builder.setSmallIcon(R.mipmap.ic_estimate);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // No timestamp, since a rebuilt notification would otherwise show a fresh time on each
        // state change.
        builder.setShowWhen(false);
        // The notification is rebuilt on every state change; only the first one alerts.
        builder.setOnlyAlertOnce(true);
        return builder.build();
    }
}
