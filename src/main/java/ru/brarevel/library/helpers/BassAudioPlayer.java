/*
 * Plays audio through the BASS library and holds one stream handle at a time; a handle of zero
 * means no stream is open. open and openFile free any earlier stream, create a new one and
 * register an end-of-stream sync. That sync posts through the Handler, so the listener gets null
 * data on the Handler's thread. While the handle is zero, the other controls do nothing or return
 * -1 or false, so calling them before opening is tolerated.
 */
package ru.brarevel.library.helpers;

import android.os.Handler;
import android.util.Log;

import com.un4seen.bass.BASS;

import java.io.IOException;

public class BassAudioPlayer implements AudioPlayer {
    private static final String TAG = "BassAudioPlayer";
    /**
     * Zero is the no-stream marker that every method checks before it calls BASS with the handle.
     */
    private int streamHandle;
    private boolean ready;

    private PlayerListener listener;
    /**
     * new Handler() binds to the Looper of the thread that builds the player, so construct it on a
     * thread with a Looper, usually the main one.
     */
    private Handler handler;

    public BassAudioPlayer() {
        handler = new Handler();
    }

    @Override
    public void pause() {
        if (streamHandle != 0)
            BASS.BASS_ChannelPause(streamHandle);
    }

    @Override
    public void seekTo(double progress) {
        if (streamHandle != 0) {
            // The position is set in bytes, so seconds are converted first. For example, 2.5 s on
            // a 44.1 kHz stereo 16-bit stream is 44100 × 2 × 2 × 2.5 = 441000 bytes.
            long pos = BASS.BASS_ChannelSeconds2Bytes(streamHandle, progress);
            BASS.BASS_ChannelSetPosition(streamHandle, pos, BASS.BASS_POS_BYTE); // position in bytes
        }
    }

    @Override
    public void setVolume(float v) {
        // This sets BASS's output volume rather than a level on the stream, so it works even with
        // no stream open.
        BASS.BASS_SetVolume(v);
    }

    @Override
    public void open(String url) throws IOException {
        // Frees the previous stream first so only one handle is live at a time. If the create
        // below fails, the handle stays zero and ready stays false.
        release();

        streamHandle = BASS.BASS_StreamCreateURL(url, 0, 0, null, null);
        if (streamHandle == 0)
            throw new IOException("Error open url: " + url);

        // The sync callback runs on a BASS thread; posting it moves the listener call onto the
        // Handler's thread.
        BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_END, 0, new BASS.SYNCPROC() {
            @Override
            public void SYNCPROC(int syncHandle, int channel, int data, Object user) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onEvent(null);
                        }
                    }
                });
            }
        }, null);
        // isReady reports this flag, not whether sound is actually playing.
        ready = true;
    }

    @Override
    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        if (streamHandle != 0) {
            BASS.BASS_ChannelStop(streamHandle);
            BASS.BASS_StreamFree(streamHandle);
            streamHandle = 0;
        }
        // Cleared even when there was no stream, so isReady is false after any failed open.
        ready = false;
    }

    @Override
    public void openFile(String fileName) throws IOException {
        release();
        // First tries a prescanned open, which scans the file for exact length and seek points. If
        // that fails, a plain open is tried before giving up.
        streamHandle = BASS.BASS_StreamCreateFile(fileName, 0, 0, BASS.BASS_STREAM_PRESCAN);

        //try simple open in BASS
        if (streamHandle == 0) {
            streamHandle = BASS.BASS_StreamCreateFile(fileName, 0, 0, 0);
            if (streamHandle == 0)
                throw new IOException("Error open file: " + fileName);
        }
        BASS.BASS_PluginLoad("libbass_ssl.so", 0);
        BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_END, 0, new BASS.SYNCPROC() {
            @Override
            public void SYNCPROC(int syncHandle, final int channel, int data, Object user) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onEvent(null);
                        }
                    }
                });
            }
        }, null);
        ready = true;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public boolean isPlaying() {
        // A stalled stream counts as playing, because it has started and is only waiting for data,
        // as with a slow URL.
        return streamHandle != 0 && (BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_PLAYING || BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_STALLED);
    }


    @Override
    public double getDuration() {
        if (streamHandle != 0) {
            long pos = BASS.BASS_ChannelGetLength(streamHandle, BASS.BASS_POS_BYTE); // position in bytes
            return BASS.BASS_ChannelBytes2Seconds(streamHandle, pos);
        }
        // -1 means no open stream. MediaPlayerAudioPlayer returns 0 in the same case, so callers
        // must not rely on one sentinel.
        return -1;
    }


    @Override
    public double getPosition() {
        if (streamHandle != 0) {
            long pos = BASS.BASS_ChannelGetPosition(streamHandle, BASS.BASS_POS_BYTE); // position in bytes
            return BASS.BASS_ChannelBytes2Seconds(streamHandle, pos);
        }
        return -1;
    }

    @Override
    public boolean play() {
        if (streamHandle != 0) {
            if (!BASS.BASS_ChannelPlay(streamHandle, false)) {
                Log.e(TAG, "Can't start play");
                return false;
            } else {
                // Each successful start resets the output to full volume, which undoes an earlier
                // setVolume.
                setVolume(1f);
            }
            return true;
        }
        return false;
    }

    @Override
    public void stop() {
        if (streamHandle != 0) {
            BASS.BASS_ChannelStop(streamHandle);
        }
    }
}
