package ru.brarevel.library.helpers.q;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Keeps decoded bitmaps by URL in memory. The cache is bounded by size in bytes, an eighth of the
 * heap the VM may use, and drops the least recently used bitmaps first.
 */
public class MemoryCache {

    private LruCache<String, Bitmap> cache;

    public MemoryCache() {
        // The budget is in bytes: a VM limit of 256 MB gives a cache of 32 MB.
        int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String url, Bitmap bitmap) {
                // This must count bytes, in the same unit as maxSize, or eviction would follow
                // entry counts instead of memory.
                return bitmap.getByteCount();
            }
        };
    }

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public void clear() {
        cache.evictAll();
    }
}
