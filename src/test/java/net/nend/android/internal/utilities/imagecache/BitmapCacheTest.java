/*
 * Checks BitmapCache's replacement rule for one key: a second put leaves a live bitmap in place, a
 * put after the held bitmap is recycled replaces it, and a recycled entry reads back as null. The
 * cache is reached through static methods, so the key "icon" is shared with any other test in the
 * process that uses it.
 */
package net.nend.android.internal.utilities.imagecache;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {
    static Bitmap bitmap() {
        return Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void liveBitmapIsKeptAndRecycledOneReplacedOrDropped() {
        Bitmap first = bitmap();
        BitmapCache.putBitmap("icon", first);
        BitmapCache.putBitmap("icon", bitmap());
        assertSame(first, BitmapCache.getBitmap("icon"));

        first.recycle();
        Bitmap second = bitmap();
        BitmapCache.putBitmap("icon", second);
        assertSame(second, BitmapCache.getBitmap("icon"));

        second.recycle();
        assertNull(BitmapCache.getBitmap("icon"));
    }
}
