/*
 * Builds server URLs for images and prayers, and passes each through content so a configured
 * server can replace the host.
 */
package ru.brarevel.library.http;

import android.app.Activity;
import android.util.DisplayMetrics;

public class UrlFactory {

    /**
     * Points a content URL at the server named by the setting "content.server" (a system
     * property such as "http://127.0.0.1:8765"), keeping its path and query; unset, the URL
     * stays as it is.
     */
    public static String content(String url) {
        String server = System.getProperty("content.server");
        return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    public static String getImageUrl(Activity activity, String imageName) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        String scaleSuffix = "";

        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                scaleSuffix = "@1.5x.png";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                scaleSuffix = "@2x.png";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                scaleSuffix = "@3x.png";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                scaleSuffix = "@4x.png";
                break;
            default:
                scaleSuffix = ".png";
        }

        return content(new StringBuilder().append(String.format("https://media-host.example/LibraryImages/%s", imageName)).append(scaleSuffix).toString());
    }

    public static String getPrayerUrl(Long serverId) {
        // The id fills %d, so 42 gives "...prayer.php?id=42".
        return content(String.format("http://www.media-host.example/prayer.php?id=%d", serverId));
    }
}
