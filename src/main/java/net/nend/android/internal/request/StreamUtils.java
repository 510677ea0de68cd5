/*
 * Reads an input stream to its end into a byte array, 1 KB at a time. A null stream or a read
 * error yields null, so callers cannot tell the two apart. The stream is not closed here;
 * HttpClient closes it.
 */
package net.nend.android.internal.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class StreamUtils {

    static byte[] readBytes(final InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        try {
            int len;
            // read returns -1 at end of stream. A zero-length read writes nothing and the loop
            // goes on.
            while ((len = inputStream.read(buffer)) >= 0) {
                output.write(buffer, 0, len);
            }
        } catch (IOException e) {
            return null;
        }
        return output.toByteArray();
    }
}
