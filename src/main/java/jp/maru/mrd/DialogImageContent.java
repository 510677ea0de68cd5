/*
 * Holds an image's frames as two parallel lists, a bitmap and its delay at the same index, plus a
 * loop count. The list methods lock on the object, so a frame added on one thread never shows up
 * without its delay on another.
 */
package jp.maru.mrd;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * The frames of a downloaded image, each with its own display time in ms.
 */
class DialogImageContent {
    private final ArrayList<Bitmap> _images = new ArrayList<Bitmap>();
    private final ArrayList<Integer> _delays = new ArrayList<Integer>();
    private int _loopCount = 0;

    synchronized void addImage(Bitmap image, int delay) {
        _images.add(image);
        _delays.add(delay);
    }

    void setLoopCount(int loopCount) {
        _loopCount = loopCount;
    }

    int getLoopCount() {
        return _loopCount;
    }

    synchronized int getImageCount() {
        return _images.size();
    }

    synchronized Bitmap getImageAt(int index) {
        return _images.get(index);
    }

    synchronized int getDelayAt(int index) {
        return _delays.get(index);
    }
}
