/*
 * Checks the library sync that MainActivity runs against a local content server, reading back what
 * it stores in LibraryRepository and PrayerRepository and which files it writes. Most tests start
 * the stub server through AppTestSupport, start the activity, and poll with idleUntil until the
 * background sync reaches the awaited state. The content.server system property points the app at
 * a server. One test serves a library list edited in a temp directory, and another points at a
 * closed port so the sync cannot connect. tearDown resets the unlock ownership and that property
 * so neither carries into the next test.
 */
package ru.brarevel.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.android.vending.billing.BillingService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import contentserver.ContentServer;
import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.LibraryRepository;
import ru.brarevel.library.database.Prayer;
import ru.brarevel.library.database.PrayerRepository;
import ru.brarevel.library.helpers.PrayerPaths;
import ru.eyescream.matthew.R;

/** The library sync MainActivity runs after first run (MainActivity.loadLibraries). */
@RunWith(ProbeTestRunner.class)
public class LibrarySyncTest {
    /**
     * Product id of the unlock purchase; the offline test marks it owned in the billing stub, and
     * tearDown resets it.
     */
    private static final String UNLOCK = "ru.eyescream.matthew.unlock_all";

    /**
     * Runs after every test, because both the system property and the static billing ownership
     * outlive a single test and would change the next test's first run.
     */
    @After
    public void tearDown() {
        BillingService.setOwned(UNLOCK, false);
        System.clearProperty("content.server");
    }

    @Test
    public void startSyncsLibrariesAndDownloadsChangedPages() throws Exception {
        // The finally block stops this server even when an assertion fails, so it does not keep
        // serving into later tests.
        ContentServer server = AppTestSupport.startContentServer();
        try {
            // The host's free space for the app's files (Robolectric's StatFs reports none by default).
            ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1000, 1000, 1000);
            MainActivity activity = AppTestSupport.startMainActivity();
            // Pages are queued for prayer 2 (text version raised) and the new prayer 7, in that order.
            AppTestSupport.idleUntil(() -> PrayerRepository.getPrayerForId(7L) != null
                    && PrayerRepository.getPrayerForId(7L).getLocalTextVersion() == 1);

            // Library 2 comes only from the server. After the sync it is stored as highlighted
            // with three prayers, and the new-libraries count, asked with the own library's free
            // flag, is above zero.
            Library other = LibraryRepository.getLibraryForId(2L);
            assertNotNull(other);
            assertTrue(other.getHighlighted());
            assertEquals(3, other.getPrayerList().size());
            Library own = LibraryRepository.getLibraryForPackageName(activity.getPackageName());
            assertTrue(LibraryRepository.getNewLibrariesCount(own.getIsFree()) > 0);

            // Version 2 for prayer 2 shows its raised text was fetched. The saved page must equal
            // the stub's bytes, and no .part file may be left beside it.
            assertEquals(Integer.valueOf(2), PrayerRepository.getPrayerForId(2L).getLocalTextVersion());
            File page = new File(PrayerPaths.getHtmlFile(activity, 2L));
            assertArrayEquals(Files.readAllBytes(new File("stubs/content-server/pages/2.html").toPath()), Files.readAllBytes(page.toPath()));
            assertFalse(new File(page.getPath() + ".part").exists());
        } finally {
            AppTestSupport.stopContentServer(server);
        }
    }

    @Test
    public void libraryServedWithoutGroupsIsStoredWithItsPrayers() throws Exception {
        // A private copy of the stub data lets the second library lose its groups array without
        // touching the shared stub files.
        File data = Files.createTempDirectory("content-server").toFile();
        JSONObject libraries = new JSONObject(new String(Files.readAllBytes(new File("stubs/content-server/libraries.json").toPath()), StandardCharsets.UTF_8));
        libraries.getJSONArray("data").getJSONObject(1).remove("groups");
        Files.write(new File(data, "libraries.json").toPath(), libraries.toString().getBytes(StandardCharsets.UTF_8));
        ContentServer server = new ContentServer(data);
        // start(0) lets the server pick a free port and returns it, and the property sends the app
        // to that port.
        System.setProperty("content.server", "http://127.0.0.1:" + server.start(0));
        try {
            AppTestSupport.startMainActivity();
            AppTestSupport.idleUntil(() -> LibraryRepository.getLibraryForId(2L) != null);

            // Even without groups, the library is stored with getIsHaveGroups false and its
            // prayers, here id 101, are still saved.
            assertFalse(LibraryRepository.getLibraryForId(2L).getIsHaveGroups());
            assertEquals("Псалом 1", PrayerRepository.getPrayerForId(101L).getTitle());
        } finally {
            AppTestSupport.stopContentServer(server);
        }
    }

    @Test
    public void audioDownloadedBeforeIsFetchedAgainWhenTheServerRaisedItsVersionAndTheUserIsTold() throws Exception {
        ContentServer server = AppTestSupport.startContentServer();
        try {
            ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1000, 1000, 1000);
            MainActivity activity = AppTestSupport.startMainActivity();
            // Waiting for prayer 7 means the first sync has finished, so the later loadLibraries
            // call is a second sync over a known state.
            AppTestSupport.idleUntil(() -> PrayerRepository.getPrayerForId(7L) != null);
            // Prayer 1's audio was downloaded at version 0 into internal storage.
            File audio = new File(PrayerPaths.getAudioFileIn(activity, 1L, 1));
            audio.getParentFile().mkdirs();
            // One placeholder byte stands for the old audio; after the re-download it must equal
            // the stub's 1.mp3 bytes.
            Files.write(audio.toPath(), new byte[] {0});
            Prayer prayer = PrayerRepository.getPrayerForId(1L);
            prayer.setIsDownloaded(true);
            prayer.setDownloadType(1);
            prayer.setLocalAudioVersion(0);
            // Marks the prayer downloaded at audio version 0 with download type 1, matching the
            // internal path used for the file above.
            PrayerRepository.insertOrUpdate(prayer);

            // The sync is run again by hand; the server's higher audio version must make it fetch
            // the file again and raise the local version to 1.
            activity.loadLibraries();
            AppTestSupport.idleUntil(() -> PrayerRepository.getPrayerForId(1L).getLocalAudioVersion() == 1);

            assertArrayEquals(Files.readAllBytes(new File("stubs/content-server/audio/1.mp3").toPath()), Files.readAllBytes(audio.toPath()));
            // The first posted notification must carry the audio-update title and the prayer's
            // title as its text.
            Notification notice = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
            assertEquals(activity.getString(R.string.notification_update_audio), notice.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Отче наш", notice.extras.getString(Notification.EXTRA_TEXT));
        } finally {
            AppTestSupport.stopContentServer(server);
        }
    }

    @Test
    public void unreachableServerRestoresPurchasesAndWritesNothing() throws Exception {
        // Binding port 0 and closing the socket at once leaves a port with no listener, so the
        // sync's requests cannot connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("content.server", "http://127.0.0.1:" + closed.getLocalPort());
        MainActivity activity = AppTestSupport.startMainActivity();

        // Owned in the store only after first run has priced the products, so only a restore marks it.
        BillingService.setOwned(UNLOCK, true);
        activity.loadLibraries();
        // Waiting on getIsOwner proves that the restore marked the own library even though the
        // sync failed.
        AppTestSupport.idleUntil(() -> LibraryRepository.getLibraryForPackageName(activity.getPackageName()).getIsOwner());

        // Only the first-run data remains: one library and six prayers, with nothing added from
        // the server.
        assertEquals(1, LibraryRepository.getAllLibraries().size());
        assertEquals(6, PrayerRepository.getAllPrayers().size());
    }
}
