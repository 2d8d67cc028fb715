package com.un4seen.bass;

import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the BASS audio library for Android (un4seen), which no registry here serves. It
 * decodes and sounds nothing, but keeps streams the way BASS reports them. Each stream has a handle
 * (0 means failure, as in BASS), a state (stopped, playing, paused) and a byte position that runs
 * on SystemClock.uptimeMillis while it plays. A stream's length is its file's size, or its URL's
 * Content-Length (-1 when the server gives none), and bytes and seconds convert at 128 kbit/s.
 * When a playing stream reaches its length it stops and its END syncs are called: from a timer
 * thread while anything plays, or from the first call that looks at the stream after that.
 */
public class BASS {
    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_SYNC_END = 2;
    public static final int BASS_STREAM_PRESCAN = 0x20000;

    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_STALLED = 2;
    public static final int BASS_ACTIVE_PAUSED = 3;

    /** Called when a sync's event happens on its channel. */
    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    /** Given the data of a URL stream as it downloads. */
    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    /** 128 kbit/s. */
    private static final int BYTES_PER_SECOND = 16000;
    private static final int NET_TIMEOUT_MS = 5000;
    private static final long END_CHECK_PERIOD_MS = 100;

    private static final Map<Integer, Stream> streams = new HashMap<>();
    private static int lastHandle;
    private static float volume = 1f;
    private static Timer endTimer;

    private static class Sync {
        final int handle;
        final SYNCPROC proc;
        final Object user;

        Sync(int handle, SYNCPROC proc, Object user) {
            this.handle = handle;
            this.proc = proc;
            this.user = user;
        }
    }

    private static class Stream {
        /** In bytes, -1 when unknown. */
        final long length;
        int state = BASS_ACTIVE_STOPPED;
        /** In bytes; while playing, the position at playStartTime. */
        long position;
        long playStartTime;
        final List<Sync> endSyncs = new ArrayList<>();

        Stream(long length) {
            this.length = length;
        }

        long currentPosition() {
            if (state != BASS_ACTIVE_PLAYING) {
                return position;
            }
            long elapsed = Math.max(0, SystemClock.uptimeMillis() - playStartTime);
            long pos = position + elapsed * BYTES_PER_SECOND / 1000;
            return length >= 0 ? Math.min(pos, length) : pos;
        }

        boolean atEnd() {
            // A stream of unknown length never ends here; BASS ends a URL stream when its data
            // runs out.
            return length >= 0 && currentPosition() >= length;
        }
    }

    /** The native library needs no loading in the stand-in, so it is always there. */
    public static boolean isSuccessLoadLibrary() {
        return true;
    }

    /**
     * Opens a file as a stream of its bytes from offset, length bytes long (0: to the end of the
     * file). Returns 0 when the file cannot be read or holds no bytes there.
     */
    public static synchronized int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        File f = new File(file);
        if (!f.isFile() || !f.canRead() || offset < 0 || length < 0) {
            return 0;
        }
        long available = f.length() - offset;
        if (available <= 0) {
            return 0;
        }
        return addStream(length == 0 ? available : Math.min(length, available));
    }

    /**
     * Opens an http(s) URL as a stream from byte offset, its length the response's
     * Content-Length. Returns 0 when the server cannot be reached or does not answer 2xx. The
     * stand-in reads no audio data, so proc is never called.
     */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        HttpURLConnection connection = null;
        try {
            URLConnection urlConnection = new URL(url).openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                return 0;
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(NET_TIMEOUT_MS);
            connection.setReadTimeout(NET_TIMEOUT_MS);
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            if (connection.getResponseCode() / 100 != 2) {
                return 0;
            }
            // -1 when the server sends no Content-Length: the stream then has no known length.
            int contentLength = connection.getContentLength();
            synchronized (BASS.class) {
                return addStream(contentLength);
            }
        } catch (IOException e) {
            return 0;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static synchronized boolean BASS_StreamFree(int handle) {
        return streams.remove(handle) != null;
    }

    /**
     * The stand-in has no plugin libraries to load (https URLs need none here), so this fails as
     * BASS does for a plugin file it cannot open: 0.
     */
    public static int BASS_PluginLoad(String file, int flags) {
        return 0;
    }

    /**
     * Sets a sync on a stream; only BASS_SYNC_END is kept. Returns the sync's handle, or 0 for an
     * unknown stream, another sync type or no proc.
     */
    public static synchronized int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Stream stream = stream(handle);
        if (stream == null || type != BASS_SYNC_END || proc == null) {
            return 0;
        }
        int syncHandle = ++lastHandle;
        stream.endSyncs.add(new Sync(syncHandle, proc, user));
        return syncHandle;
    }

    /**
     * Starts or resumes a stream; restart, or a stream stopped at its end, starts it from the
     * beginning.
     */
    public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
        Stream stream = stream(handle);
        if (stream == null) {
            return false;
        }
        long position = stream.currentPosition();
        stream.position = restart || stream.atEnd() ? 0 : position;
        stream.playStartTime = SystemClock.uptimeMillis();
        stream.state = BASS_ACTIVE_PLAYING;
        startEndTimer();
        return true;
    }

    /** Returns false when the stream is unknown or not playing. */
    public static synchronized boolean BASS_ChannelPause(int handle) {
        Stream stream = stream(handle);
        if (stream == null || stream.state != BASS_ACTIVE_PLAYING) {
            return false;
        }
        stream.position = stream.currentPosition();
        stream.state = BASS_ACTIVE_PAUSED;
        return true;
    }

    /** Stops a stream where it is; playing it again without restart goes on from there. */
    public static synchronized boolean BASS_ChannelStop(int handle) {
        Stream stream = stream(handle);
        if (stream == null) {
            return false;
        }
        stream.position = stream.currentPosition();
        stream.state = BASS_ACTIVE_STOPPED;
        return true;
    }

    /** BASS_ACTIVE_STOPPED for an unknown stream. */
    public static synchronized int BASS_ChannelIsActive(int handle) {
        Stream stream = stream(handle);
        return stream == null ? BASS_ACTIVE_STOPPED : stream.state;
    }

    /** The output volume, from 0 to 1. */
    public static synchronized boolean BASS_SetVolume(float volume) {
        if (volume < 0 || volume > 1) {
            return false;
        }
        BASS.volume = volume;
        return true;
    }

    /** -1 for an unknown stream, a mode other than BASS_POS_BYTE or a length not known. */
    public static synchronized long BASS_ChannelGetLength(int handle, int mode) {
        Stream stream = stream(handle);
        if (stream == null || mode != BASS_POS_BYTE) {
            return -1;
        }
        return stream.length;
    }

    /** -1 for an unknown stream or a mode other than BASS_POS_BYTE. */
    public static synchronized long BASS_ChannelGetPosition(int handle, int mode) {
        Stream stream = stream(handle);
        if (stream == null || mode != BASS_POS_BYTE) {
            return -1;
        }
        return stream.currentPosition();
    }

    /** Fails for an unknown stream, another mode, or a position before 0 or past the length. */
    public static synchronized boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Stream stream = stream(handle);
        if (stream == null || mode != BASS_POS_BYTE || pos < 0 || (stream.length >= 0 && pos > stream.length)) {
            return false;
        }
        stream.position = pos;
        stream.playStartTime = SystemClock.uptimeMillis();
        return true;
    }

    /** -1 for an unknown stream. */
    public static synchronized long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        if (stream(handle) == null) {
            return -1;
        }
        return (long) (pos * BYTES_PER_SECOND);
    }

    /** A negative value for an unknown stream or a negative byte position. */
    public static synchronized double BASS_ChannelBytes2Seconds(int handle, long pos) {
        if (stream(handle) == null || pos < 0) {
            return -1;
        }
        return pos / (double) BYTES_PER_SECOND;
    }

    private static int addStream(long length) {
        int handle = ++lastHandle;
        streams.put(handle, new Stream(length));
        return handle;
    }

    /**
     * The stream with this handle, or null. A playing stream that has reached its end is stopped
     * there first, and its END syncs are called.
     */
    private static Stream stream(int handle) {
        Stream stream = streams.get(handle);
        if (stream != null && stream.state == BASS_ACTIVE_PLAYING && stream.atEnd()) {
            stream.position = stream.length;
            stream.state = BASS_ACTIVE_STOPPED;
            for (Sync sync : new ArrayList<>(stream.endSyncs)) {
                // Called on the caller's thread with the BASS lock held, whereas BASS runs sync
                // procs on a thread of its own.
                sync.proc.SYNCPROC(sync.handle, handle, 0, sync.user);
            }
        }
        return stream;
    }

    /** Runs while any stream plays, so a stream nobody looks at still ends. */
    private static void startEndTimer() {
        if (endTimer != null) {
            return;
        }
        endTimer = new Timer("BASS end sync", true);
        endTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkEnds();
            }
        }, END_CHECK_PERIOD_MS, END_CHECK_PERIOD_MS);
    }

    private static synchronized void checkEnds() {
        boolean anyPlaying = false;
        for (Integer handle : new ArrayList<>(streams.keySet())) {
            Stream stream = stream(handle);
            if (stream != null && stream.state == BASS_ACTIVE_PLAYING) {
                anyPlaying = true;
            }
        }
        if (!anyPlaying && endTimer != null) {
            endTimer.cancel();
            endTimer = null;
        }
    }
}
