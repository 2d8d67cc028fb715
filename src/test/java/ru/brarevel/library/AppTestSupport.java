/*
 * Shared helpers for these tests: starting and stopping the content server and publishing its
 * address in the content.server system property, launching MainActivity with a ready
 * PlaybackService binder, finding the prayer list and its rows, and registering another app's
 * launcher activity. idleUntil polls a condition, idling the main looper and sleeping 20 ms
 * between checks, for at most 20 s. startMainActivity returns only after the app has stored its
 * initialized flag.
 */
package ru.brarevel.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import contentserver.ContentServer;
import ru.brarevel.library.audio.PlaybackService;
import ru.brarevel.library.database.PrayerRepository;
import ru.eyescream.matthew.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Waits for the app's background work, running the main looper meanwhile. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // A 20 s deadline; past it an AssertionError fails the test instead of letting it hang.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets work outside the main looper progress between checks.
            Thread.sleep(20);
        }
        // A last idle runs whatever was posted just before the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the content-server stand-in and points the app's content URLs at it. */
    public static ContentServer startContentServer() throws IOException {
        ContentServer server = new ContentServer(new File("stubs/content-server"));
        // start(0) returns the port the server bound to, which goes into the published address.
        System.setProperty("content.server", "http://127.0.0.1:" + server.start(0));
        return server;
    }

    public static void stopContentServer(ContentServer server) {
        server.stop();
        System.clearProperty("content.server");
    }

    public static MainActivity startMainActivity() throws Exception {
        return startMainActivity(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Starts MainActivity with this intent and waits until first run has filled the database. As
     * the host, the test hands the bound PlaybackService's binder to the app's bindService.
     */
    public static MainActivity startMainActivity(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, PlaybackService.class);
        PlaybackService service = Robolectric.buildService(PlaybackService.class, bind).create().get();
        // The service is created up front and its binder registered for this intent, so the app's
        // bindService to PlaybackService connects to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, PlaybackService.class), service.onBind(bind));
        // setup() takes the activity through create, start and resume to a visible state.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The flag is read with default false, so the wait ends only once the app has stored true.
        idleUntil(() -> new ru.brarevel.library.helpers.PreferenceStore(activity).getBoolean("appInitialzed", false));
        return activity;
    }

    public static ListView prayerList(MainActivity activity) {
        // Unwraps the sticky-header view to its inner ListView, whose children are the row views.
        return ((StickyListHeadersListView) activity.findViewById(R.id.lvPrayers)).getWrappedList();
    }

    /** The laid-out row of the prayer list showing this prayer. */
    public static View prayerRow(MainActivity activity, long id) {
        // Idles 100 ms first so pending list updates are laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String title = PrayerRepository.getPrayerForId(id).getTitle();
        ListView list = prayerList(activity);
        // Matches rows by the prayer's title among laid-out children only, so an off-screen row
        // ends in AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tvTitle);
            if (text != null && title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row for " + title);
    }

    /** Installs another library's package with a launcher activity, and returns that activity. */
    public static ComponentName installOtherLibrary(Application app) {
        ComponentName psalter = new ComponentName("ru.example.psalter", "ru.example.psalter.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers the component and a MAIN/LAUNCHER filter with the shadow package manager so
        // launcher queries find it; an existing entry is left as is.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(psalter);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(psalter, launcher);
        return psalter;
    }
}
