package jp.maru.mrd;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes an animated GIF into its frames with Glide's GIF decoder.
 */
class GifDecoder {
    static final int STATUS_OK = StandardGifDecoder.STATUS_OK;

    private final ArrayList<Bitmap> _frames = new ArrayList<Bitmap>();
    private final ArrayList<Integer> _delays = new ArrayList<Integer>();
    private int _loopCount = 1;

    /**
     * Reads the whole stream; 0 when it was a GIF whose frames all decoded.
     */
    int read(InputStream inputStream) {
        StandardGifDecoder decoder = new StandardGifDecoder(new BitmapProvider());
        int status = decoder.read(inputStream, 0);
        for (int i = 0; status == STATUS_OK && i < decoder.getFrameCount(); i++) {
            decoder.advance();
            Bitmap frame = decoder.getNextFrame();
            status = decoder.getStatus();
            if (frame == null) {
                status = StandardGifDecoder.STATUS_FORMAT_ERROR;
            } else {
                _frames.add(frame);
                _delays.add(decoder.getDelay(i));
            }
        }
        // 0 repeats forever; a GIF without a loop count plays once.
        int netscapeLoopCount = decoder.getNetscapeLoopCount();
        _loopCount = netscapeLoopCount < 0 ? 1 : netscapeLoopCount;
        return status;
    }

    int getFrameCount() {
        return _frames.size();
    }

    Bitmap getFrame(int index) {
        return _frames.get(index);
    }

    /** The display time of a frame, in ms. */
    int getDelay(int index) {
        return _delays.get(index);
    }

    int getLoopCount() {
        return _loopCount;
    }

    /** Each frame gets a bitmap of its own, which the decoder never takes back. */
    private static class BitmapProvider implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        public void release(Bitmap bitmap) {
        }

        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        public void release(byte[] bytes) {
        }

        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        public void release(int[] array) {
        }
    }
}
