/*
 * Builds paths for prayer audio, HTML text and data, all under a prayers folder in internal files
 * storage or an external location. Audio files are named after the record id with .mp3, and
 * directory strings end in a slash so a file name can be appended directly. Methods that depend on
 * external storage return null when it isn't available.
 */
package ru.brarevel.library.helpers;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PrayerPaths {
    public static String getAudioFile(Context context, Long recordId) {
        // Always internal storage, because type 1 isn't 2. For example, id 42 gives
        // <filesDir>/prayers/audio/42.mp3.
        return String.format("%1$s%2$d.mp3",
                PrayerPaths.getAudioDirectory(context, 1), recordId);
    }

    public static String getHtmlFile(Context context, Long recordId) {
        // Built by string concatenation, so a null id yields a file named null.html.
        return PrayerPaths.getTextDirectory(context) + recordId + ".html";
    }


    /**
     * Any storageType other than 2 means internal storage.
     */
    public static String getAudioFileIn(Context context, Long recordId, int storageType) {
        String audioDirectory = getAudioDirectory(context, storageType);
        if (audioDirectory != null)
            return String.format("%1$s%2$d.mp3", audioDirectory, recordId);
        return null;
    }

    public static String getSdAudioFile(Context context, Long recordId) {
        String sdAudioDirectory = getAudioDirectory(context, 2);
        if (sdAudioDirectory != null)
            return String.format("%1$s%2$d.mp3", sdAudioDirectory, recordId);
        return null;
    }

    public static String getPrayersDirectory(Context context) {
        return context.getFilesDir().getPath() + "/prayers/";
    }

    // storageType 2 — внешняя SD-карта, иначе внутреннее хранилище
    public static String getAudioDirectory(Context context, int storageType) {
        String basePath;
        if (storageType == 2) {
            // Returns null when no SD card is found, and the file helpers then return null as
            // well.
            File sd = Utils.getExternalSdCardDir(context);
            if (sd == null)
                return null;
            basePath = sd.getPath();
        } else basePath = context.getFilesDir().getPath();
        return basePath + "/prayers/audio/";
    }

    public static String getTextDirectory(Context context) {
        return context.getFilesDir().getPath() + "/prayers/text/";
    }

    public static String getExternalAudioDirectory(Context context, int storageType) {
        String basePath;
        if (storageType == 2) {
            // Unlike getAudioDirectory, type 2 here means the app-specific external files folder,
            // and only when that storage is mounted.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && context.getExternalFilesDir(null) != null)
                basePath = context.getExternalFilesDir(null).getPath();
            else return null;
        } else basePath = context.getFilesDir().getPath();
        return basePath + "/prayers/audio/";
    }

    public static String getExternalAudioFile(Context context, Long id, int storageType) {
        String audioDirectory = getExternalAudioDirectory(context, storageType);
        if (audioDirectory != null)
            return String.format("%1$s%2$d.mp3", audioDirectory, id);
        else return null;
    }
}
