/*
 * Measures entries in KB, so the cache's maxSize is a KB budget.
 */
package net.nend.android.internal.utilities.imagecache;

import android.graphics.Bitmap;
import android.util.LruCache;

final class BitmapLruCache extends LruCache<String, Bitmap> {

    BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected final int sizeOf(String key, Bitmap value) {
        return sizeInKb(key, value);
    }

    protected final int sizeInKb(String key, Bitmap bitmap) {
        // Integer division rounds down, so a bitmap under 1024 bytes counts as 0 KB.
        return bitmap.getByteCount() / 1024;
    }
}
