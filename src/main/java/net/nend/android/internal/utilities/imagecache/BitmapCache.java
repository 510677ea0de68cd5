/*
 * Keeps bitmaps in one static LRU cache sized to an eighth of the heap in KB, and treats recycled
 * bitmaps as missing.
 */
package net.nend.android.internal.utilities.imagecache;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {

    private static final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    /**
     * With a 256 MB heap, 262144 KB / 8 gives a 32768 KB limit.
     */
    private static final int cacheSizeKb = maxMemoryKb / 8;
    private static LruCache<String, Bitmap> cache;

    static {
        cache = new BitmapLruCache(cacheSizeKb);
    }

    public static void putBitmap(String key, Bitmap bitmap) {
        // A live bitmap already stored under the key is kept, and the new one is dropped.
        Bitmap oldValue = getBitmap(key);
        if (oldValue == null || oldValue.isRecycled()) {
            cache.put(key, bitmap);
        }
    }

    public static Bitmap getBitmap(String key) {
        Bitmap bitmap = cache.get(key);
        if (bitmap != null && bitmap.isRecycled()) {
            cache.remove(key);
            return null;
        }
        return bitmap;
    }
}
