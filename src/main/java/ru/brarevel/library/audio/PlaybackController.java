/*
 * A static front end that starts and binds PlaybackService, then forwards playback commands to it
 * through a weak reference that is set when the binding connects. Commands only take effect after
 * bindToService has been called and onServiceConnected has run. Before that, or after a disconnect
 * clears the reference, every forwarding method does nothing and every query returns 0.0 or false.
 * Exceptions thrown by the service are swallowed; the only visible reaction is that playUrl and
 * playFile pause playback when opening fails. Position and duration are cached in static fields so
 * they can still be reported while the player is not ready.
 */
package ru.brarevel.library.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.lang.ref.WeakReference;

import ru.brarevel.library.LibraryApplication;
import ru.brarevel.library.helpers.PlayerListener;

public class PlaybackController {

    /**
     * Held weakly and empty at first; each method reads it again with get(), so null means not yet
     * connected or already disconnected.
     */
    private static WeakReference<PlaybackService> serviceRef = new WeakReference<PlaybackService>( null );

    /**
     * Last values read from a ready player, -1 until the first such read; they are returned
     * unchanged while the service is bound but not ready.
     */
    private static double lastDuration = -1;
    private static double lastPosition = -1;

    private static final String LOG_TAG = "PlaybackController";

    private static ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(LOG_TAG, "onServiceConnected");
            PlaybackService.LocalBinder b = (PlaybackService.LocalBinder) service;
            PlaybackController.serviceRef = new WeakReference<>(b.getService());

            // Attaches the application's playback listener on every connect, so player events
            // reach the status controller again after a reconnect as well.
            PlaybackController.setListener(LibraryApplication.getAudioStatusController().getPlaybackListener());
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(LOG_TAG, "onServiceDisconnected");
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            serviceRef.clear();
        }
    };

    public static void bindToService(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        // Starting the service as well as binding it keeps it running after unbind, so playback
        // can go on in the background.
        context.startService(intent);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public static void unbindFromService(Context context) {
        context.unbindService(connection);

        // Unbinding does not clear serviceRef, so isPlaying still reaches the service here; the
        // started service is stopped only when nothing is playing.
        if (!isPlaying()) {
            context.stopService(new Intent(context, PlaybackService.class));
        }
    }

    public static double getPosition() {
        try {
            if (serviceRef.get() != null) {
                // For example, bound but not ready returns the cached lastPosition (-1 if it was
                // never read), while not bound at all returns 0.0.
                if (!isLoaded()) {
                    return lastPosition;
                }
                lastPosition = serviceRef.get().getPosition();
                return lastPosition;
            }
        } catch (Exception e){
        }
        return 0.0;
    }

    public static double getDuration() {
        try {
            if (serviceRef.get() != null) {
                if (!isLoaded()) {
                    return lastDuration;
                }
                lastDuration = serviceRef.get().getDuration();
                return lastDuration;
            }
        } catch (Exception e){
        }
        return 0.0;
    }

    public static void setListener(PlayerListener listener) {
        try {
            if (serviceRef.get() != null) {
                serviceRef.get().setListener(listener);
            }
        } catch (Exception e){
        }
    }

    public static boolean isLoaded() {
        try {
            if (serviceRef.get() != null) {
                return serviceRef.get().isReady();
            }
        } catch (Exception e){
        }
        return false;
    }

    public static void playUrl(String url) {
        try {
            if (serviceRef.get() != null) {
                serviceRef.get().open(url);
            }
        } catch (Exception e){
            // Any failure while opening pauses playback without abandoning focus or removing the
            // notification.
            pausePlayback(false, false);
        }

    }

    public static void stopPlayback(boolean abandonFocus, boolean removeNotification) {
        try {
            if (serviceRef.get() != null) {
                serviceRef.get().stopPlayback(abandonFocus, removeNotification);
            }
        } catch (Exception e){
        }
    }

    public static void playFile(String path) {
        try {
            if (serviceRef.get() != null) {
                serviceRef.get().openFile(path);
            }
        } catch (Exception e){
            pausePlayback(false, false);
        }

    }

    public static void pausePlayback(boolean abandonFocus, boolean removeNotification) {
        try {
            if (serviceRef.get() != null) {
                serviceRef.get().pausePlayback(abandonFocus, removeNotification);
            }
        } catch (Exception e){
        }
    }

    public static void refreshNotification() {
        try {
            if (serviceRef.get() != null) {
                serviceRef.get().updateNotification();
            }
        } catch (Exception e){
        }
    }

    public static boolean isPlaying() {
        try {
            if (serviceRef.get() != null) {
                return serviceRef.get().isPlaying();
            }
        } catch (Exception e){
        }
        return false;
    }

    public static boolean startPlayback() {
        try {
            if (serviceRef.get() != null) {
                return serviceRef.get().play();
            }
        } catch (Exception e){
            // This is the only forwarding method that logs the swallowed exception.
            e.printStackTrace();
        }
        return false;
    }

    public static void setTitle(String title) {
        try {
            if (serviceRef.get() != null) {
                serviceRef.get().setTitle(title);
            }
        } catch (Exception e){
        }
    }

    public static void setVolume(float vol) {
        try {
            if (serviceRef.get() != null) {
                serviceRef.get().setVolume(vol);
            }
        } catch (Exception e){
        }
    }

    public static void seekTo(double sec) {
        try {
            if (serviceRef.get() != null) {
                serviceRef.get().seekTo(sec);
            }
        } catch (Exception e){
        }
    }
}
