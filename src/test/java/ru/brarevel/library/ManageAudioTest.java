/*
 * Drives the prayer list's selection mode to remove downloaded audio and to move it between
 * internal and SD storage. Each test checks the files on disk, the prayer rows in PrayerRepository
 * and the statuses reported by AudioStatusController. Every test starts from a synced app
 * (startSynced) and fakes a finished download with download(). It then checks rows with select()
 * and taps a bar action with clickAction(), which idles the main looper so the action's work runs
 * before the assertions. The server is stopped after each test.
 */
package ru.brarevel.library;

import static ru.brarevel.library.AppTestSupport.prayerList;
import static ru.brarevel.library.AppTestSupport.prayerRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import contentserver.ContentServer;
import ru.brarevel.library.database.Prayer;
import ru.brarevel.library.database.PrayerRepository;
import ru.brarevel.library.helpers.AudioStatusController;
import ru.brarevel.library.helpers.PrayerPaths;
import ru.eyescream.matthew.R;

/** Issue 7: managing downloaded audio from the list's selection mode. */
@RunWith(ProbeTestRunner.class)
public class ManageAudioTest {
    private ContentServer server;
    private MainActivity activity;
    /**
     * The application's shared controller, taken after the sync so its statuses cover the synced
     * prayers.
     */
    private AudioStatusController audio;

    /** Starts the app and waits until the start's library sync (prayer 7 joins) has rebuilt the list. */
    @Before
    public void startSynced() throws Exception {
        server = AppTestSupport.startContentServer();
        activity = AppTestSupport.startMainActivity();
        // The adapter reaches 8 entries only after the sync has added prayer 7 and the list has
        // been rebuilt.
        AppTestSupport.idleUntil(() -> prayerList(activity).getAdapter().getCount() == 8);
        audio = LibraryApplication.getAudioStatusController();
    }

    @After
    public void stopServer() {
        AppTestSupport.stopContentServer(server);
    }

    @Test
    public void removeAudioDeletesTheFileAndMakesThePrayerDownloadableAgain() throws Exception {
        File file = download(1L, 1);
        // Code 3 is what the controller reports for prayer 1 once download() has written the file
        // and refreshed the statuses.
        assertEquals(3, audio.getStatus(1L).getCode());

        select(1L);
        clickAction(R.id.menu_prayers_action_remove_audio);

        assertFalse(file.exists());
        Prayer prayer = PrayerRepository.getPrayerForId(1L);
        assertFalse(prayer.getIsDownloaded());
        assertEquals(0, (int) prayer.getDownloadType());
        // After removal the code changes from 3 to 6, the prayer reads as not downloaded with type
        // 0, and its row hides the audio checkbox.
        assertEquals(6, audio.getStatus(1L).getCode());
        assertEquals(View.GONE, prayerRow(activity, 1L).findViewById(R.id.cbCheckAudio).getVisibility());
    }

    @Test
    public void moveGoesToTheSdDirectoryAndBack() throws Exception {
        // The storage is reported mounted here. The next test leaves it unmounted and the move is
        // refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File internal = download(1L, 1);
        // The SD copy must exist after the move, with the internal copy gone and download type 2.
        // The move back restores the internal file and type 1.
        File sd = new File(PrayerPaths.getSdAudioFile(activity, 1L));

        select(1L);
        clickAction(R.id.menu_prayers_action_move_to_sd);
        assertTrue(sd.exists());
        assertFalse(internal.exists());
        assertEquals(2, (int) PrayerRepository.getPrayerForId(1L).getDownloadType());
        assertEquals(3, audio.getStatus(1L).getCode());

        select(1L);
        clickAction(R.id.menu_prayers_action_move_to_internal);
        assertTrue(internal.exists());
        assertFalse(sd.exists());
        assertEquals(1, (int) PrayerRepository.getPrayerForId(1L).getDownloadType());
    }

    @Test
    public void withoutSdNothingMovesAndTheUserIsTold() throws Exception {
        File internal = download(1L, 1);

        select(1L);
        clickAction(R.id.menu_prayers_action_move_to_sd);

        // Without mounted storage the app shows its no-SD toast, and neither the file nor the
        // stored download type changes.
        assertEquals(activity.getString(R.string.message_no_sd), ShadowToast.getTextOfLatestToast());
        assertTrue(internal.exists());
        assertEquals(1, (int) PrayerRepository.getPrayerForId(1L).getDownloadType());
    }

    @Test
    public void movingAnOnlinePrayerDownloadsItToTheChosenStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the host's disk has room for the download (FileDownloadRequest asks StatFs)
        ShadowStatFs.registerStats(activity.getFilesDir(), 1000, 1000, 1000);
        // Prayer 1 has no local file here, so the move to internal storage has to fetch it. The
        // wait ends when the file exists and the status is back at 3.
        audio.download(1L, false, 3);
        File internal = new File(PrayerPaths.getAudioFile(activity, 1L));

        select(1L);
        clickAction(R.id.menu_prayers_action_move_to_internal);
        AppTestSupport.idleUntil(() -> internal.exists() && audio.getStatus(1L).getCode() == 3);

        assertEquals(1, (int) PrayerRepository.getPrayerForId(1L).getDownloadType());
    }

    @Test
    public void aFileThatCannotBeDeletedIsReportedAndKept() throws Exception {
        // The file is deleted but the prayer stays marked downloaded, so the removal fails. The
        // toast names the prayer, and isDownloaded stays true.
        download(1L, 1).delete();

        select(1L);
        clickAction(R.id.menu_prayers_action_remove_audio);

        assertEquals("Не удалось удалить аудио Отче наш", ShadowToast.getTextOfLatestToast());
        assertTrue(PrayerRepository.getPrayerForId(1L).getIsDownloaded());
    }

    @Test
    public void selectAllAndDeselectAllChooseTheDownloadedRows() throws Exception {
        File first = download(1L, 1);
        File second = download(2L, 1);
        // A long press opens selection mode. Select-all then checks every downloaded row, here
        // prayers 1 and 2, and deselect-all clears them before they are selected again and
        // removed.
        prayerRow(activity, 1L).findViewById(R.id.rlItem).performLongClick();

        clickAction(R.id.menu_prayers_action_select_all);
        assertTrue(((CheckBox) prayerRow(activity, 2L).findViewById(R.id.cbCheckAudio)).isChecked());
        clickAction(R.id.menu_prayers_action_deselect_all);
        assertFalse(((CheckBox) prayerRow(activity, 2L).findViewById(R.id.cbCheckAudio)).isChecked());
        clickAction(R.id.menu_prayers_action_select_all);
        clickAction(R.id.menu_prayers_action_remove_audio);

        assertFalse(first.exists());
        assertFalse(second.exists());
    }

    /**
     * Puts the file where PrayerPaths says, sets the fields as the download's onSuccess does, and
     * lets the controller report the statuses as its onFinished does.
     */
    private File download(long id, int type) throws Exception {
        File file = new File(PrayerPaths.getAudioFileIn(activity, id, type));
        file.getParentFile().mkdirs();
        // 4096 zero bytes give the file a nonzero size on disk.
        Files.write(file.toPath(), new byte[4096]);
        Prayer prayer = PrayerRepository.getPrayerForId(id);
        prayer.setDownloadType(type);
        // The local version is set equal to the latest, so the audio does not count as outdated.
        prayer.setLocalAudioVersion(prayer.getLatestAudioVersion());
        prayer.setAudioDuration(1d);
        prayer.setIsDownloaded(true);
        PrayerRepository.insertOrUpdate(prayer);
        // Makes the controller report statuses again, as a finished download would, so rows and
        // status codes reflect the fake download.
        audio.refreshStatuses();
        return file;
    }

    /** A long press on the row opens the selection mode, a tap on the row then checks it. */
    private void select(long id) {
        // The row is looked up again for each press and for the checkbox, instead of reusing one
        // view across the list's updates.
        prayerRow(activity, id).findViewById(R.id.rlItem).performLongClick();
        prayerRow(activity, id).findViewById(R.id.rlItem).performClick();
        CheckBox check = prayerRow(activity, id).findViewById(R.id.cbCheckAudio);
        assertEquals(View.VISIBLE, check.getVisibility());
        assertTrue(check.isChecked());
    }

    /** Taps the action button of the selection mode's bar. */
    private void clickAction(int id) {
        // The selection bar's buttons are not inside the list, so they are searched for from the
        // window's decor view.
        activity.getWindow().getDecorView().findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // Runs the main-looper tasks that fall due within the next 100 ms of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
