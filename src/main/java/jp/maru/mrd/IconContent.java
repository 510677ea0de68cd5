package jp.maru.mrd;

import android.graphics.Bitmap;

/**
 * What an icon shows: its title and image frames, with the end time of each frame in ms.
 */
public interface IconContent {
    public String getTitle();

    public Bitmap getIcon();

    public int getImageCount();

    public Bitmap getImageAt(int index);

    public int getDelayAt(int index);
}
