/*
 * Static-only string helper that URL-encodes text as UTF-8.
 */
package net.nend.android.internal.utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class StringUtils {

    private StringUtils() {
    }

    /** URL-encodes text as UTF-8; null stays null. */
    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this unchecked rethrow is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }
}
