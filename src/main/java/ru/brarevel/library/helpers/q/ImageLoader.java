/*
 * Shows remote images in ImageViews by looking in a memory cache, then in a disk file, then
 * downloading. displayImage records which URL each view should show, then either sets a cached
 * bitmap at once or sets a placeholder and queues a PhotoLoadRunnable on a five-thread pool. That
 * worker decodes the image or downloads it, caches it in memory and posts a DisplayBitmapRunnable
 * through the handler. Both runnables first check imageViews, so a view that has been given
 * another URL in the meantime is left alone.
 */
package ru.brarevel.library.helpers.q;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.eyescream.matthew.R;

/**
 * Class which loads image from url and displays them
 */
public class ImageLoader {

    MemoryCache memoryCache = new MemoryCache();
    DiskCache diskCache;
    /**
     * Holds the latest URL asked for each view. Weak keys let views that are no longer referenced
     * drop out, and the synchronized wrapper lets pool threads read it while the UI thread writes.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executor;
    /**
     * Bound to the thread that builds the loader, which is where every DisplayBitmapRunnable runs
     * and touches its view.
     */
    Handler handler = new Handler();

    public ImageLoader(Context context) {
        diskCache = new DiskCache(context);
        executor = Executors.newFixedThreadPool(5);
    }

    private Bitmap decodeFile(File f) {
        try {
            // decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A bounds-only pass fills outWidth and outHeight without allocating pixels, so the
            // size is known before the sample size is chosen.
            o.inJustDecodeBounds = true;
            // When the file is not yet in the disk cache, this throws FileNotFoundException, which
            // leads to the null return that getBitmap reads as a miss.
            FileInputStream stream1 = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();

            // Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE = 85;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            // Keeps halving while both halves stay at least 85. For 400x300, 200x150 passes and
            // scale becomes 2; then 100x75 fails on height, so scale stays 2 and the image decodes
            // near 200x150.
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            FileInputStream stream2 = new FileInputStream(f);
            // Returns null when the file holds no decodable image, and getBitmap treats that as a
            // miss.
            Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();
            return bitmap;
        } catch (IOException e) {
        }
        return null;
    }


    private Bitmap getBitmap(String url) {
        File f = diskCache.getFile(url);

        //from disk cache
        Bitmap b = decodeFile(f);
        if(b != null) {
            return b;
        }

        //from web
        try {
            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            // The try-with-resources closes both streams before the finally disconnects, so the
            // file is complete before it is decoded.
            try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(f)) {
                StreamUtils.copyStream(is, os);
            } finally {
                conn.disconnect();
            }
            // Decoding from the saved file, not from the network stream, applies the same
            // downsampling as a disk hit.
            return decodeFile(f);
        } catch (Throwable ex){
            if (ex instanceof OutOfMemoryError) {
                // On running out of memory, the downloaded file is kept and the memory cache is
                // freed instead.
                memoryCache.clear();
            } else {
                // A download cut short leaves no partial file in the disk cache.
                f.delete();
            }

            return null;
        }
    }

    /**
     * Queues a photo to load
     */
    private void queuePhoto(String url, ImageView imageView) {
        PhotoToLoad p = new PhotoToLoad(url, imageView);
        executor.submit(new PhotoLoadRunnable(p));
    }

    /**
     * Displays the loaded image in the UI thread
     */
    class DisplayBitmapRunnable implements Runnable {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;

        public DisplayBitmapRunnable(Bitmap bmp, PhotoToLoad pl) {
            bitmap = bmp;
            photoToLoad = pl;
        }

        @Override
        public void run() {
            // Runs on the handler's thread; the view may have been given a new URL after the
            // worker's own check.
            if (imageViewReused(photoToLoad)) {
                return;
            }

            if (bitmap != null) {
                photoToLoad.imageView.setImageBitmap(bitmap);
            } else {
                photoToLoad.imageView.setImageResource(R.mipmap.ic_list);
            }
        }
    }

    /**
     * Unique task for load image and append it from memory/disk cache or from web
     */
    class PhotoLoadRunnable implements Runnable {
        PhotoToLoad photoToLoad;

        PhotoLoadRunnable(PhotoToLoad photoToLoad) {
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run() {
            try {
                if (imageViewReused(photoToLoad)) {
                    return;
                }

                Bitmap bitmap = getBitmap(photoToLoad.url);
                // A failed load is tried once more; if that fails too, the null bitmap is not
                // cached and shows the placeholder, so an unreachable URL frees this pool thread.
                if (bitmap == null) {
                    bitmap = getBitmap(photoToLoad.url);
                    Thread.sleep(1000);
                }

                // Only decoded bitmaps enter the memory cache, so a later displayImage for a
                // failed URL queues a new load.
                if (bitmap != null) memoryCache.put(photoToLoad.url, bitmap);

                if (imageViewReused(photoToLoad)) {
                    return;
                }

                DisplayBitmapRunnable bitmapRunnable = new DisplayBitmapRunnable(bitmap, photoToLoad);
                handler.post(bitmapRunnable);
            } catch (Throwable t) {

            }
        }
    }

    public void displayImage(String url, ImageView imageView) {
        // Recorded before the cache lookup, so any load still running for the view's previous URL
        // is seen as stale and dropped.
        imageViews.put(imageView, url);

        //from memory cache
        Bitmap b = memoryCache.get(url);
        if(b != null) {
            imageView.setImageBitmap(b);
        } else {
            //from web
            queuePhoto(url, imageView);
            // The placeholder stays until the queued load posts its result.
            imageView.setImageResource(R.mipmap.ic_list);
        }
    }

    boolean imageViewReused(PhotoToLoad photoToLoad) {
        String tag = imageViews.get(photoToLoad.imageView);
        // A view missing from the map, or mapped to a different URL, counts as reused.
        if (tag == null || !tag.equals(photoToLoad.url)) {
            return true;
        }

        return false;

    }

    private class PhotoToLoad {
        public String url;
        public ImageView imageView;

        public PhotoToLoad(String u, ImageView i) {
            url = u;
            imageView = i;
        }
    }

}
