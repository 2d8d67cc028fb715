/*
 * Maps each URL to a file in the app's cache directory, named by the decimal form of the URL's
 * hashCode, such as "-1234".
 */
package ru.brarevel.library.helpers.q;

import android.content.Context;

import java.io.File;

public class DiskCache {

    private File dir;

    public DiskCache(Context context) {
        dir = context.getCacheDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public File getFile(String url) {
        String filename = String.valueOf(url.hashCode());
        return new File(dir, filename);
    }
}
