/*
 * Keeps the application instance and the objects built in onCreate in static fields, so any class
 * can reach the context, package name, downloader and audio controller without holding a
 * reference. The getters read these fields directly, so before onCreate has run they return null,
 * or throw NullPointerException for the methods that go through instance.
 */
package ru.brarevel.library;

import android.app.Application;
import android.content.Context;

import com.onesignal.OneSignal;

import ru.brarevel.library.database.GreenDaoContext;
import ru.brarevel.library.helpers.AudioStatusController;
import ru.brarevel.library.http.RequestQueue;
import ru.brarevel.library.notification.NotificationOpenedHandler;
import ru.eyescream.matthew.R;

/**
 * Process-wide state: the database session, the one download queue and the one audio status
 * controller, all created on the main thread in onCreate.
 */
public class LibraryApplication extends Application {
    private static LibraryApplication instance;
    private static AudioStatusController audioStatusController;
    private static RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        GreenDaoContext.init(this);
        requestQueue = new RequestQueue(getApplicationContext());
        // The controller gets the same queue that getDownloader returns. The database must be set
        // up and the queue built before the controller is created.
        audioStatusController = new AudioStatusController(getApplicationContext(), requestQueue);
        OneSignal.setNotificationOpenedHandler(new NotificationOpenedHandler(this));
    }

    public static String getAppPackageName() {
        return instance.getPackageName();
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static AudioStatusController getAudioStatusController() {
        return audioStatusController;
    }

    public static RequestQueue getDownloader() {
        return requestQueue;
    }

    public static boolean isTablet() {
        return instance.getResources().getBoolean(R.bool.isTablet);
    }
}
