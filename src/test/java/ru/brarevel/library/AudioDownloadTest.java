/*
 * Tests the download flow of a free prayer. Tapping prayer 1's hit box opens a destination dialog,
 * and OK starts the fetch from the content server. Results are checked in the prayer's database
 * record, the file under the app's files directory, the stored download mode and the raw status
 * codes of the audio status controller. The cases cover an internal download, remembered online
 * streaming, no network and no free space. rowView is also used by AudioPlaybackTest.
 */
package ru.brarevel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import contentserver.ContentServer;
import ru.brarevel.library.audio.PlaybackController;
import ru.brarevel.library.database.LibraryRepository;
import ru.brarevel.library.database.Prayer;
import ru.brarevel.library.database.PrayerRepository;
import ru.brarevel.library.helpers.PreferenceStore;
import ru.eyescream.matthew.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The status button of a free prayer row asks where to put its audio and fetches it. */
@RunWith(ProbeTestRunner.class)
public class AudioDownloadTest {
    private ContentServer server;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startContentServer();
        activity = AppTestSupport.startMainActivity();
        // Waits until the start sync has stored more than one library before any row is tapped.
        AppTestSupport.idleUntil(() -> LibraryRepository.getAllLibraries().size() > 1);
    }

    @After
    public void stop() {
        // BASS and the bound service outlive the test's application: leave nothing playing.
        LibraryApplication.getAudioStatusController().pausePlayback();
        AppTestSupport.stopContentServer(server);
    }

    /** A view of the list row showing this prayer. */
    static View rowView(MainActivity activity, long elementId, int viewId) {
        ListView list = ((StickyListHeadersListView) activity.findViewById(R.id.lvPrayers)).getWrappedList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View hitBox = list.getChildAt(i).findViewById(R.id.rlHitBox);
            // The hit box tag must equal the id as a Long, so an Integer tag would not match; the
            // requested view is then taken from that row.
            if (hitBox != null && Long.valueOf(elementId).equals(hitBox.getTag())) return list.getChildAt(i).findViewById(viewId);
        }
        throw new AssertionError("no row for prayer " + elementId);
    }

    /** Taps the status button of prayer 1 and picks a destination in the dialog that opens. */
    private void downloadFirstPrayer(int destination, boolean remember) {
        rowView(activity, 1, R.id.rlHitBox).performClick();
        // Idling lets the destination dialog show before it is fetched as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(destination).performClick();
        if (remember) dialog.findViewById(R.id.cbRemember).performClick();
        // OK is tapped last, after the choices it acts on are set.
        dialog.findViewById(R.id.btnOK).performClick();
    }

    private static int status(long elementId) {
        // Returns the controller's numeric code, which the tests compare as raw numbers, e.g. 6
        // before a download and 3 after.
        return LibraryApplication.getAudioStatusController().getStatus(elementId).getCode();
    }

    @Test
    public void internalDownloadPutsTheFileInPlaceAndMakesThePrayerPlayable() throws Exception {
        // Registers 1000 total, free and available blocks for the files directory so the space
        // check passes; the last test shows the failure without it.
        ShadowStatFs.registerStats(activity.getFilesDir(), 1000, 1000, 1000);
        assertEquals(6, status(1));

        downloadFirstPrayer(R.id.rbInternal, false);
        // The download completes in the background; waits up to 20 s for the record's downloaded
        // flag.
        AppTestSupport.idleUntil(() -> Boolean.TRUE.equals(PrayerRepository.getPrayerForId(1L).getIsDownloaded()));

        File file = new File(activity.getFilesDir(), "prayers/audio/1.mp3");
        assertEquals(5004, file.length());
        // The full 5004 bytes land at prayers/audio/1.mp3, and no .part file is left beside it.
        assertFalse(new File(file.getPath() + ".part").exists());
        Prayer prayer = PrayerRepository.getPrayerForId(1L);
        assertEquals(1, (int) prayer.getDownloadType());
        assertEquals(1, (int) prayer.getLocalAudioVersion());
        // The duration is bytes over 16000 per second: 5004 / 16000 = 0.31275 s.
        assertEquals(5004 / 16000.0, prayer.getAudioDuration(), 1e-9);
        assertEquals(3, status(1));
    }

    @Test
    public void onlineRememberedMakesFreePrayersStreamableAndPlaysTheServersStream() throws Exception {
        downloadFirstPrayer(R.id.rbOnline, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, (int) new PreferenceStore(activity).getDownloadMode());
        // With remember ticked, mode 3 holds for free prayers generally, so prayer 2 also has code
        // 3 without its own dialog.
        assertEquals(3, status(1));
        assertEquals(3, status(2));
        // Streaming writes no local file.
        assertFalse(new File(activity.getFilesDir(), "prayers/audio/1.mp3").exists());

        // The same tap now plays instead of asking, opening the server's stream.
        rowView(activity, 1, R.id.rlHitBox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, LibraryApplication.getAudioStatusController().getCurrentId());
        // The stream opened (a failed open leaves nothing loaded), its length the server's
        // Content-Length: 5004 bytes.
        assertTrue(PlaybackController.isLoaded());
        assertEquals(5004 / 16000.0, PlaybackController.getDuration(), 1e-9);
    }

    @Test
    public void offlineOrFullStorageShowsItsMessageAndLeavesThePrayerNotDownloaded() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The active network is kept for restoring later, then cleared so the app sees no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        downloadFirstPrayer(R.id.rbInternal, false);
        // The no-network message arrives as a toast; waits until one is shown.
        AppTestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.message_no_online), ShadowToast.getTextOfLatestToast());
        assertNotEquals(Boolean.TRUE, PrayerRepository.getPrayerForId(1L).getIsDownloaded());
        // The failed attempt leaves code 6, as before any download.
        assertEquals(6, status(1));

        // Online again, but the storage (no StatFs registered) has no free space.
        shadowOf(cm).setActiveNetworkInfo(network);
        downloadFirstPrayer(R.id.rbInternal, false);
        // Waits until the latest dialog has a message view, which the space error alert has and
        // the destination dialog does not.
        AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.message_not_enough_space_availabled), message.getText().toString());
        assertNotEquals(Boolean.TRUE, PrayerRepository.getPrayerForId(1L).getIsDownloaded());
        // The download type stays 0 after the space failure, where the internal download set 1.
        assertEquals(0, (int) PrayerRepository.getPrayerForId(1L).getDownloadType());
        assertEquals(6, status(1));
    }
}
