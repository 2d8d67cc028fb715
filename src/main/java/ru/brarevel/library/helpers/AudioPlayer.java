/*
 * Playback contract that BassAudioPlayer and MediaPlayerAudioPlayer both implement: open a URL or
 * file, then play, pause, seek and read times, all in seconds.
 */
package ru.brarevel.library.helpers;

import java.io.IOException;

public interface AudioPlayer {
    void pause();

    void seekTo(double progress);

    void setVolume(float v);

    void open(String url) throws IOException;

    void setListener(PlayerListener listener);

    void release();

    void openFile(String fileName) throws IOException;

    boolean isReady();

    boolean isPlaying();

    double getDuration();

    double getPosition();

    boolean play();

    void stop();
}
