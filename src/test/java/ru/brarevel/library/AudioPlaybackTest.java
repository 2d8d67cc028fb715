/*
 * Exercises playback controls for two prayers whose audio files are written into the app's files
 * directory before each test. The controls are the row's status button, the list's play button,
 * the details panel's play/pause and next buttons, the media notification's actions and audio
 * focus changes. State is read from PlaybackController (playing flag, position, duration) and from
 * the audio status controller (current id and raw status codes such as 11 and 12). Time passes
 * only as the test advances the main looper, so positions and track ends are driven by advance().
 */
package ru.brarevel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import contentserver.ContentServer;
import ru.brarevel.library.audio.PlaybackController;
import ru.brarevel.library.database.LibraryRepository;
import ru.brarevel.library.helpers.AudioStatusController;
import ru.brarevel.library.helpers.PreferenceStore;
import ru.eyescream.matthew.R;

/**
 * Plays prayers 1 and 2, downloaded beforehand, through the bound PlaybackService and the BASS
 * stand-in, whose clock is the looper's. In list order the next playable prayer after 1 is 2 (4
 * and 6 are not owned); none follows 2. The looper's frames also move the clock, so positions are
 * compared with the clock itself.
 */
@RunWith(ProbeTestRunner.class)
public class AudioPlaybackTest {
    private ContentServer server;
    private MainActivity activity;
    private AudioStatusController audio;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startContentServer();
        activity = AppTestSupport.startMainActivity();
        // Waits until the start sync has stored more than one library, so the prayer rows exist.
        AppTestSupport.idleUntil(() -> LibraryRepository.getAllLibraries().size() > 1);
        // The server's silent frames, repeated to about 10 s at the stand-in's byte rate.
        byte[] frames = Files.readAllBytes(new File("stubs/content-server/audio/1.mp3").toPath());
        // The files go under the same prayers/audio/<id>.mp3 path that the internal download
        // writes.
        File dir = new File(activity.getFilesDir(), "prayers/audio");
        dir.mkdirs();
        for (String name : new String[]{"1.mp3", "2.mp3"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                // If the frames are the 5004 bytes the server serves, 32 copies make 160128 bytes,
                // 10.008 s at 16000 bytes per second, which an 11000 ms advance outlasts.
                for (int i = 0; i < 32; i++) out.write(frames);
            }
        }
        audio = LibraryApplication.getAudioStatusController();
    }

    @After
    public void stop() {
        // Pauses so nothing keeps playing into the next test.
        audio.pausePlayback();
        AppTestSupport.stopContentServer(server);
    }

    private void tapStatusButton(long elementId) {
        // Reuses AudioDownloadTest's row lookup; idling lets the tap's effects settle.
        AudioDownloadTest.rowView(activity, elementId, R.id.rlHitBox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(long ms) {
        // Advances the looper clock by ms and runs the tasks due on the way; the playback position
        // follows this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int actionIcon(NotificationManager notifications, String title) {
        // Reads the notification with id 412 and returns the icon resource of its action with this
        // title.
        for (Notification.Action action : shadowOf(notifications).getNotification(412).actions) {
            if (title.contentEquals(action.title)) return action.getIcon().getResId();
        }
        throw new AssertionError("no action " + title);
    }

    @Test
    public void playAdvancesWithTheClockPausesResumesAndNextPlaysTheNextPlayablePrayer() throws Exception {
        tapStatusButton(1);
        assertTrue(PlaybackController.isPlaying());
        // Code 11 is asserted while playing, and 12 after a pause.
        assertEquals(11, audio.getStatus(1L).getCode());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The media notification: pause, and next since a playable prayer follows.
        Notification.Action[] actions = shadowOf(notifications).getNotification(412).actions;
        assertEquals("Пауза", actions[0].title);
        assertEquals("Следующая", actions[1].title);
        long clock = SystemClock.uptimeMillis();
        double start = PlaybackController.getPosition();
        advance(100);
        assertTrue(SystemClock.uptimeMillis() - clock >= 100);
        // The position must grow by the elapsed looper time in seconds: 100 ms gives 0.1, or more
        // if frames moved the clock further.
        assertEquals((SystemClock.uptimeMillis() - clock) / 1000.0, PlaybackController.getPosition() - start, 1e-6);

        tapStatusButton(1);
        assertFalse(PlaybackController.isPlaying());
        assertEquals(12, audio.getStatus(1L).getCode());
        double paused = PlaybackController.getPosition();
        advance(100);
        // While paused, 100 ms of clock leaves the position unchanged.
        assertEquals(paused, PlaybackController.getPosition(), 1e-6);

        clock = SystemClock.uptimeMillis();
        tapStatusButton(1);
        assertTrue(PlaybackController.isPlaying());
        double resumed = PlaybackController.getPosition() - paused;
        // The position gained after resuming lies between 0 and the time since the tap, e.g. 0 to
        // 0.016 s after 16 ms.
        assertTrue(resumed >= 0 && resumed <= (SystemClock.uptimeMillis() - clock) / 1000.0);

        // The player panel of the prayer's details.
        AudioDownloadTest.rowView(activity, 1, R.id.rlItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Its button draws what the notification's action for a tap draws: pause while playing.
        ImageButton playPause = ((View) activity.findViewById(R.id.btnNext).getParent()).findViewById(R.id.btnPlayPause);
        // Compares resource ids: the one the drawable was created from against the action's icon.
        assertEquals(actionIcon(notifications, "Пауза"), shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PlaybackController.isPlaying());
        assertEquals(actionIcon(notifications, "Воспроизвести"), shadowOf(playPause.getDrawable()).getCreatedFromResId());
        // Next from paused prayer 1 starts prayer 2 playing and leaves 1 with code 3.
        activity.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, audio.getCurrentId());
        assertTrue(PlaybackController.isPlaying());
        assertEquals(3, audio.getStatus(1L).getCode());
    }

    @Test
    public void atTheEndAutoNextPlaysTheNextPlayablePrayerAndStopsAfterTheLast() throws Exception {
        // Stored before playback starts, so the end of prayer 1 moves on by itself.
        new PreferenceStore(activity).put("playAutoNext", true);
        tapStatusButton(1);
        // 11000 ms passes the end of the roughly 10 s track.
        advance(11000);
        AppTestSupport.idleUntil(() -> audio.getCurrentId() == 2);
        assertTrue(PlaybackController.isPlaying());
        // The list's play button shows the playing state, so a tap pauses.
        assertEquals(11, activity.findViewById(R.id.btnPlayPause).getTag());

        advance(11000);
        // Prayer 2 has no playable successor, so playback stops at its end, keeping 2 as current
        // with code 3.
        AppTestSupport.idleUntil(() -> !PlaybackController.isPlaying());
        assertEquals(2, audio.getCurrentId());
        assertEquals(3, audio.getStatus(2L).getCode());
    }

    @Test
    public void theListsPlayButtonPlaysTheFirstPlayablePrayerAndPausesIt() throws Exception {
        View button = activity.findViewById(R.id.btnPlayPause);
        // With nothing played yet, the list's button starts the first playable prayer, 1.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, audio.getCurrentId());
        assertTrue(PlaybackController.isPlaying());

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PlaybackController.isPlaying());
        assertEquals(12, audio.getStatus(1L).getCode());
    }

    @Test
    public void losingAudioFocusPausesAndItsReturnResumes() throws Exception {
        tapStatusButton(1);
        AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Takes the listener from the app's last focus request and calls it directly, as the
        // system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Transient loss pauses at once, without idling, and sets code 12.
        assertFalse(PlaybackController.isPlaying());
        assertEquals(12, audio.getStatus(1L).getCode());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // Regaining focus resumes the same prayer with code 11.
        assertTrue(PlaybackController.isPlaying());
        assertEquals(11, audio.getStatus(1L).getCode());
    }
}
