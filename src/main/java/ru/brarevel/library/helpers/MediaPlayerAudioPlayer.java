/*
 * Wraps Android's MediaPlayer behind AudioPlayer and converts seconds to milliseconds and back.
 * open and openFile release the current player, build a new one with the shared completion
 * listener and prepare it synchronously. They mark it prepared only if that succeeds. All other
 * controls catch Exception and either log it or return a default, so calls made in the wrong
 * player state don't throw.
 */
package ru.brarevel.library.helpers;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class MediaPlayerAudioPlayer implements AudioPlayer {
    private MediaPlayer player;
    private static final String TAG = "MediaPlayerAudioPlayer";
    private PlayerListener listener;
    private boolean prepared;

    /**
     * Sends completion to the listener with null data, as the BASS player does. The listener field
     * is read when completion happens, so a listener set later still receives it.
     */
    public MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (listener != null) {
                listener.onEvent(null);
            }
        }
    };

    /**
     * A player is created up front so the first open has one to release.
     */
    public MediaPlayerAudioPlayer() {
        player = new MediaPlayer();
    }

    @Override
    public void pause() {
        try {
            player.pause();
        } catch (Exception ex) {
            Log.e(TAG, "Can't pause current stream");
        }
    }

    @Override
    public void seekTo(double progress) {
        try {
            // Seconds become milliseconds and are truncated by the int cast: 12.3456 s becomes
            // 12345 ms.
            player.seekTo((int) (progress * 1000));
        } catch (Exception ex) {
            Log.e(TAG, "Can't seek audio to position " + progress);
        }
    }


    @Override
    public void setVolume(float v) {
        try {
            player.setVolume(v, v);
        } catch (Exception ex) {

        }
    }

    @Override
    public void open(String url) throws IOException {
        release();
        try {
            player = new MediaPlayer();
            player.setOnCompletionListener(completionListener);
            player.setDataSource(url);
            // prepare blocks until the source is ready, which for a URL means network work on the
            // calling thread.
            player.prepare();
            prepared = true;
        } catch (Exception ex) {
            throw new IOException("Can't load url " + url);
        }
    }

    @Override
    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        try {
            // stop catches its own failures, such as on a player that was never started, so
            // player.release still runs.
            stop();
            player.release();
        } catch (Exception ex) {
            Log.e(TAG, "Can't release audio");
        }
        prepared = false;
    }

    @Override
    public void openFile(String fileName) throws IOException {
        release();
        try {
            player = new MediaPlayer();
            player.setOnCompletionListener(completionListener);
            player.setDataSource(fileName);
            player.prepare();
            prepared = true;
        } catch (Exception ex) {
            throw new IOException("Can't load file " + fileName);
        }

    }

    @Override
    public boolean isReady() {
        return prepared;
    }

    @Override
    public boolean isPlaying() {
        try {
            return player.isPlaying();
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public double getDuration() {
        try {
            // Milliseconds become seconds through a float division, so 95500 ms gives 95.5. On
            // error this returns 0, unlike the -1 from the BASS player.
            return player.getDuration() / 1000f;
        } catch (Exception ex) {
            return 0;
        }
    }

    @Override
    public double getPosition() {
        try {
            return player.getCurrentPosition() / 1000f;
        } catch (Exception ex) {
            return 0;
        }
    }

    @Override
    public boolean play() {
        try {
            player.start();
            // Each successful start resets the volume to full.
            player.setVolume(1, 1);
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "Can't start play current stream");
            return false;
        }
    }

    @Override
    public void stop() {
        try {
            player.stop();
        } catch (Exception ex) {
            Log.e(TAG, "Can't stop current stream");
        }

    }
}
