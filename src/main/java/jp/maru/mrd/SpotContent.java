package jp.maru.mrd;

import android.graphics.Bitmap;

/**
 * Class which stores information of the ad. 
 *
 */
public class SpotContent implements IconContent {

    /**
     * Cap on the frames imageIndexForDelay considers; frames past it are never selected there.
     */
    static final int _GIF_ANIMATION_MAX_FRAME_COUNT = 20;
    
    protected SpotContent() {
    }
    
    protected void setTitle(String title) {
        this._title = title;
    }
    
    /**
     * Returns the title of an ad.
     * 
     * @return Title of an ad
     */
    public String getTitle() {
        return this._title;
    }
    
    private String _title;

    protected void setExpandAltText(String s) {
        this._expandAltText = s;
    }
    
    /**
     * Returns the alternative text of an ad. 
     * 
     * @return An alternative text
     */
    public String getExpandAltText() {
        return this._expandAltText;
    }

    private String _expandAltText;

    protected void setExpandURL(String url) { 
    	this._expandURL = url; 
    }
    
    /**
     * Returns the expand url of an ad.
     * 
     * @return Expand url of an ad
     */
    public String getExpandURL() {
    	return this._expandURL; 
    }

    private String _expandURL; 
    
    protected void setHasEffect(boolean b) {
    	this._hasEffect = b; 
    }
    
    /**
     * Returns whether an effect is applied or not.
     * 
     * @return Information whether an effect is applied or not
     */
    public boolean getHasEffect() {
    	return this._hasEffect; 
    }
    
    private boolean _hasEffect; 

    protected void setKey(String key) {
        this._key = key;
    }
    
    public String getKey() {
        return this._key;
    }

    private String _key;
    
    /**
     * Returns the first image of the ad.
     * 
     * @return Bitmap of the ad, or null if there is none
     */
    public Bitmap getImage() {
        if (_numImages > 0) {
            return getImageAt(0);
        }

        return null;
    }

    /**
     * Returns the image of an icon: its first frame.
     */
    public Bitmap getIcon() {
        return getImage();
    }

    @Override
    public String toString() {
        return super.toString() + "{title:'" + this._title + "'}";
    }
    
    protected void setLoopCount(int loopCount) {
        this._loopCount = loopCount;
    }
    
    /**
     * Returns the number of animation loop of an ad.
     * 
     * @return The number of animation loop of an ad
     */
    public int getLoopCount() {
        return this._loopCount;
    }

    /**
     * Both arrays grow by 5 slots when full, so capacity goes 1, 6, 11, and so on. Delays are
     * forced to rise by at least 100: the first is at least 100, each later one at least the
     * previous plus 100. Inputs 50, 120, 130 become 100, 200, 300.
     */
    synchronized void addImage(Bitmap image, int delay) {
        if (image == null) {
            throw new IllegalArgumentException("Null was passed to addImage()");
        }

        if (_images.length < _numImages + 1) {
            final int expandCount = 5;
            
            Bitmap newImages[] = new Bitmap[_numImages + expandCount];
            System.arraycopy(_images, 0, newImages, 0, this._numImages);
            _images = newImages;

            int newDelays[] = new int[_numImages + expandCount];
            System.arraycopy(_delays, 0, newDelays, 0, _numImages);
            _delays = newDelays;
        }
        
        _images[_numImages] = image;

        if (_numImages > 0) {
            /* 前のフレームから最低100ミリ秒空ける */
            if (delay - _delays[_numImages - 1] < 100) {
                delay = _delays[_numImages - 1] + 100;
            }
        } else {
            if (delay < 100) {
                delay = 100;
            }
        }

        _delays[_numImages] = delay;

        _numImages++;
    }

    /**
     * Returns the number of still images which construct the animation effect of an ad.
     * 
     * @return Number of still images
     */
    public int getImageCount() {
        return _numImages;
    }

    /**
     * Returns the still image which construct the animation effect of an ad. 
     *
     * @param index Number
     * @return Bitmap
     */
    public Bitmap getImageAt(int index) {
        if ((index >= _numImages) || (index < 0)) {
            throw new IndexOutOfBoundsException("wrong index:" + index);
        }

        return _images[index];
    }

    public int getDelayAt(int index) {
        if ((index >= _numImages) || (index < 0)) {
            throw new IndexOutOfBoundsException("wrong index:" + index);
        }

        return _delays[index];
    }

    /** 特定経過秒数の画像を取得する。
     * @param millis 経過時間(ミリ秒)
     * @return          画像のindex
     */
    public int imageIndexForDelay(int millis) {
        // Reads each delay as the end time of its frame and the last one (capped) as the length of
        // one loop. With delays 100, 200, 300, an input of 250 gives index 2 and 350 gives index 0
        // in the second loop. With no images, _delays[-1] throws.
        int lastIndex = _numImages - 1;
        if (_numImages > _GIF_ANIMATION_MAX_FRAME_COUNT) {
            lastIndex = _GIF_ANIMATION_MAX_FRAME_COUNT - 1;
        }

        int totalDelay = _delays[lastIndex];

        int times = millis/totalDelay;
        // A loop count of 0 or less repeats forever; otherwise the final frame holds once the
        // loops are used up.
        if (times > _loopCount && _loopCount > 0) {
            return lastIndex;
        }

        int effectiveMillis = millis - totalDelay * times;
        for (int i = 0; i <= lastIndex; i++) {
            if (effectiveMillis < _delays[i]) {
                return i;
            }
        }

        return lastIndex;
    }

    private Bitmap _images[] = new Bitmap[1];
    private int _delays[] = new int[1];
    private int _numImages = 0;
    private int _loopCount = 0;
}
