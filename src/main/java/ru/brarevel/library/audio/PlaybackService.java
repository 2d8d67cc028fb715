/*
 * A bound and started Android service that owns the real audio player, audio focus, a media
 * session and the playback notification. It uses a BASS-backed player when the native library
 * loaded and a MediaPlayer-based one otherwise. It implements AudioPlayer by delegating to that
 * player and wraps play, pause and stop with focus requests, foreground state and notification
 * refreshes. Media buttons and transport controls arrive through the media session callback and
 * are mostly passed to the application's AudioStatusController, which drives PlaybackController
 * back into this service. Each notification refresh first rebuilds session metadata and playback
 * state from the current item's neighbours.
 */
package ru.brarevel.library.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.un4seen.bass.BASS;

import java.io.IOException;

import ru.brarevel.library.LibraryApplication;
import ru.brarevel.library.helpers.AudioPlayer;
import ru.brarevel.library.helpers.AudioStatusController;
import ru.brarevel.library.helpers.BassAudioPlayer;
import ru.brarevel.library.helpers.MediaPlayerAudioPlayer;
import ru.brarevel.library.helpers.PlayerListener;
import ru.eyescream.matthew.R;

public class PlaybackService extends Service implements AudioPlayer {

    private AudioPlayer player;
    private AudioManager audioManager;
    private String title;
    private MediaSessionCompat mediaSession;
    private MediaControllerCompat mediaController;
    private NotificationBuilder notificationBuilder;
    /**
     * True from the first successful play that called startForeground until a pause or stop
     * abandons focus; it also decides whether updateNotification posts the notification.
     */
    private boolean isForeground;

    private static final String LOG_TAG  = PlaybackService.class.getSimpleName();

    public class LocalBinder extends Binder {
        /**
         * Returns this same instance, which works only for clients in the same process, as
         * PlaybackController is.
         */
        PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate");
        if (BASS.isSuccessLoadLibrary()) {
            player = new BassAudioPlayer();
        } else {
            Log.e(LOG_TAG, "Can't start bass audio engine. Will be used default android player.");
            player = new MediaPlayerAudioPlayer();
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        initMediaSession();
        notificationBuilder = new NotificationBuilder(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
        // Stops and releases the player and drops focus; the session is released only on Lollipop
        // and later.
        player.stop();
        player.release();
        audioManager.abandonAudioFocus(audioFocusListener);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mediaSession.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand");
        // Hands media-button intents to the session, which dispatches them to the callback set in
        // initMediaSession; START_NOT_STICKY means the system does not recreate the service on its
        // own after killing it.
        if (intent != null && mediaSession != null) {
            MediaButtonReceiver.handleIntent(mediaSession, intent);
        }
        return START_NOT_STICKY;
    }

    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            AudioStatusController ctrl = LibraryApplication.getAudioStatusController();
            switch (focusChange) {
                // Permanent and transient loss both pause through the status controller and differ
                // only in the first flag passed.
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.e(LOG_TAG, "AUDIOFOCUS_LOSS");
                    ctrl.pauseService(true, false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.e(LOG_TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    ctrl.pauseService(false, false);
                    break;
                // Ducking lowers the volume to 10% instead of pausing; AUDIOFOCUS_GAIN sets it
                // back to 1.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.e(LOG_TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    PlaybackController.setVolume(0.1f);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.i(LOG_TAG, "AUDIOFOCUS_GAIN");
                    PlaybackController.setVolume(1f);
                    // On a full gain the current item is started again only if nothing is playing
                    // now.
                    if (!PlaybackController.isPlaying()) {
                        ctrl.playElement(ctrl.getCurrentId());
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    Log.i(LOG_TAG, "AUDIOFOCUS_GAIN_TRANSIENT");
                    // Transient gains resume the current item from its saved position.
                    ctrl.play(ctrl.getCurrentId(), ctrl.getSavedPosition(ctrl.getCurrentId()), false);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    Log.i(LOG_TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                    ctrl.play(ctrl.getCurrentId(), ctrl.getSavedPosition(ctrl.getCurrentId()), false);
                    break;
            }
        }

    };

    private boolean requestAudioFocus() {
        // Asks for long-term focus on the music stream; true only when the request is granted.
        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void setVolume(float vol) {
        player.setVolume(vol);
    }

    @Override
    public void seekTo(double sec) {
        player.seekTo(sec);
    }

    @Override
    public void open(String path) throws IOException {
        player.open(path);
    }

    @Override
    public boolean play() {

        // Without focus nothing starts, and the session is activated only after the player has
        // really started.
        if (!requestAudioFocus()) {
            return false;
        }

        if (!player.play()) {
            return false;
        }

        mediaSession.setActive(true);

        if (!isForeground) {
            // Uses the same notification id that updateNotification later posts with, so refreshes
            // replace the foreground notification.
            startForeground(412, updateNotification());
            isForeground = true;
        }

        // isForeground is now true, so this call also posts through NotificationManager; when the
        // service was already foreground, this is the only refresh.
        updateNotification();

        return true;
    }

    @Override
    public void pause() {
        pausePlayback(true, false);
    }

    public void pausePlayback(boolean abandonFocus, boolean removeNotification) {
        player.pause();
        // The notification is refreshed so it shows the paused state. Only with abandonFocus does
        // the service leave the foreground, removing the notification only if removeNotification
        // is set. isForeground is cleared so the next play calls startForeground again.
        updateNotification();

        if (abandonFocus) {
            audioManager.abandonAudioFocus(audioFocusListener);
            stopForeground(removeNotification);
            isForeground = false;
        }
    }

    public void onPlaybackStopped() {}

    @Override
    public boolean isReady() {
        return player.isReady();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public void setListener(PlayerListener listener) {
        player.setListener(listener);
    }

    @Override
    public void stop() {
        stopPlayback(true, false);
    }

    public void stopPlayback(boolean abandonFocus, boolean removeNotification) {
        // Same steps as pausePlayback, but the player is stopped instead of paused.
        player.stop();
        updateNotification();

        if (abandonFocus) {
            audioManager.abandonAudioFocus(audioFocusListener);
            stopForeground(removeNotification);
            isForeground = false;
        }
    }

    @Override
    public void openFile(String path) throws IOException {
        player.openFile(path);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public double getDuration() {
        return player.getDuration();
    }

    @Override
    public double getPosition() {
        return player.getPosition();
    }

    private void initMediaSession() {
        mediaSession = new MediaSessionCompat(this, PlaybackService.class.getSimpleName());

        mediaSession.setCallback(new MediaSessionCompat.Callback() {


            @Override
            public void onSeekTo(long pos) {
                // Session positions are in milliseconds and the player seeks in seconds; for
                // example, 90500 ms becomes 90.5 s.
                seekTo(pos / 1000.0);
            }

            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                    KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (event == null) {
                        return super.onMediaButtonEvent(intent);
                    }

                    int keycode = event.getKeyCode();
                    int keyAction = event.getAction();

                    // Only the first key-down of a press is handled; repeats and key-ups fall
                    // through to the default handling.
                    if (event.getRepeatCount() == 0 && keyAction == KeyEvent.ACTION_DOWN) {
                        switch (keycode) {
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                // Goes through the controller of this same session, so the
                                // onSkipToNext, onPause and onPlay callbacks below do the work.
                                mediaController.getTransportControls().skipToNext();
                                return true;

                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                mediaController.getTransportControls().skipToPrevious();
                                return true;

                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                // While playing, play/pause pauses; otherwise the case falls
                                // through to KEYCODE_MEDIA_PLAY and starts playback.
                                if (isPlaying()) {
                                    mediaController.getTransportControls().pause();
                                    return true;
                                }
                             case KeyEvent.KEYCODE_MEDIA_PLAY:
                                mediaController.getTransportControls().play();
                                return true;

                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                mediaController.getTransportControls().pause();
                                return true;
                        }
                    }
                }
                return super.onMediaButtonEvent(intent);
            }

            @Override
            public void onSkipToNext() {
                LibraryApplication.getAudioStatusController().playNext(LibraryApplication.getAudioStatusController().getCurrentId());
                updateNotification();
            }

            @Override
            public void onSkipToPrevious() {
                // Previous goes through restartOrSkip rather than a plain jump to the previous
                // item.
                LibraryApplication.getAudioStatusController().restartOrSkip(LibraryApplication.getAudioStatusController().getCurrentId());
                updateNotification();
            }

            @Override
            public void onStop() {
                stop();
                onPlaybackStopped();
            }

            @Override
            public void onPause() {
                // Play and pause go through the status controller, which comes back to this
                // service through PlaybackController.
                LibraryApplication.getAudioStatusController().pausePlayback();
                }

            @Override
            public void onPlay() {
                LibraryApplication.getAudioStatusController().playElement(LibraryApplication.getAudioStatusController().getCurrentId());
                }
        });

        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mediaSession.setMediaButtonReceiver(null);


        // The controller wraps this service's own session, so its transport controls reach the
        // callback above and its getters return what updateMediaSession last set.
        mediaController = new MediaControllerCompat(this, mediaSession.getSessionToken());
    }


    public Notification updateNotification() {

        // Must run first, because the notification is built from the controller's copy of the
        // metadata and playback state.
        updateMediaSession();

        Notification notification = notificationBuilder.buildNotification(mediaController.getMetadata(), mediaController.getPlaybackState(),
                mediaController.getSessionToken());

        // When not foreground the notification is only returned, for example to startForeground in
        // play, and not posted.
        if (isForeground) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(412, notification);
        }
        return notification;

        }

    private void updateMediaSession() {
        // Only playing or paused is reported, so a stopped player shows as paused.
        int mediaStatus = isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_large_icon);
        // The session is updated only on Lollipop and later; below that its metadata and state are
        // left as they are.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            AudioStatusController c = LibraryApplication.getAudioStatusController();
            Long prev = c.findPreviousId(c.getCurrentId());
            Long next = c.findNextId(c.getCurrentId());
            // A neighbour counts as present when its id is above -1, and the track numbers are
            // derived from the neighbours: with both, track 2 of 3; only next, 1 of 2; only
            // previous, 2 of 2; neither, 1 of 1.
            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                            .putString(MediaMetadata.METADATA_KEY_ARTIST, getString(R.string.app_name))
                            .putString(MediaMetadata.METADATA_KEY_TITLE, this.title)
                            .putLong(MediaMetadata.METADATA_KEY_DURATION, 0)
                            .putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER,
                                    prev > -1 ? 2 : 1)
                            .putLong(MediaMetadata.METADATA_KEY_NUM_TRACKS,
                                    prev > -1 ? (next > -1 ? 3 : 2) : (next > -1 ? 2 : 1))
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, icon)
                            .build()
            );


            // Play and pause are always offered; skip actions are added only when the matching
            // neighbour exists.
            long allactions = PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE;

            if (prev > -1) {
                allactions = allactions | PlaybackState.ACTION_SKIP_TO_PREVIOUS;
            }
            if (next > -1) {
                allactions = allactions | PlaybackState.ACTION_SKIP_TO_NEXT;
            }

            // The position is always reported as 0 at normal speed 1; only the state and the
            // allowed actions change.
            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setState(mediaStatus, 0, 1)
                    .setActions(allactions).build());
        }
    }
}
