package ru.brarevel.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import contentserver.ContentServer;
import ru.brarevel.library.audio.PlaybackService;

/** Waits for the app's background work, running the main looper meanwhile. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the content-server stand-in and points the app's content URLs at it. */
    public static ContentServer startContentServer() throws IOException {
        ContentServer server = new ContentServer(new File("stubs/content-server"));
        System.setProperty("content.server", "http://127.0.0.1:" + server.start(0));
        return server;
    }

    public static void stopContentServer(ContentServer server) {
        server.stop();
        System.clearProperty("content.server");
    }

    /**
     * Starts MainActivity and waits until first run has filled the database. As the host, the test
     * hands the bound PlaybackService's binder to the app's bindService.
     */
    public static MainActivity startMainActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PlaybackService.class);
        PlaybackService service = Robolectric.buildService(PlaybackService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, PlaybackService.class), service.onBind(intent));
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> new ru.brarevel.library.helpers.PreferenceStore(activity).getBoolean("appInitialzed", false));
        return activity;
    }
}
