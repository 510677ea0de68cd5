/*
 * Draws one loaded content as a square image centered in the view, with an optional diagonal title
 * treatment and a small information mark, and turns touches into taps, notice requests or presses
 * on the mark. A SpotLoader delivers content through the spotLoader callbacks, which notify the
 * listener and then reset the frame, the shadow images and both timers. The shared
 * AnimationChecker thread calls _refreshAnimDraw, which picks the frame for the elapsed time,
 * hides the notice after three seconds and posts redraws that onDraw serves. Window visibility
 * drives registration with the loader and the checker, and sizes fit the view only after onLayout
 * runs.
 */
package jp.maru.mrd;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.util.concurrent.atomic.AtomicReferenceArray;

public class Spot extends View {

    /**
     * These callbacks run before the spot swaps in the new content or clears it. Any exception
     * they throw is printed and swallowed, so the content update still happens.
     */
    public static interface ContentChangedListener {
        public void spotDidReceiveContent(Spot v, SpotContent content);

        public void spotDidFailToLoad(Spot v);

        public void spotClearContent(Spot v);
    }

    /**
     * The loader this spot is registered with. addToLoader refuses a second one until
     * removeFromLoader clears this field.
     */
    private SpotLoader _spotLoader;

    /**
     * These are baseline positions for the mark and notice text; the constructor's
     * applyIconRectChanged call replaces the defaults at once.
     */
    private int _privacyPositionX = 100;
    private int _privacyPositionY = 100;
    private int _privacyNoticePositionX = 100;
    private int _privacyNoticePositionY = 100;

    private static final float
            DEFAULT_PRIVACY_MARK_SIZE = 11;
    private static final float
            DEFAULT_LARGE_INFO_MARK_SIZE = 90;
    public static final float
            DEFAULT_TITLE_TEXT_SIZE = 10;

    private int _privacyTapFeedbackPositionX = 57;
    private int _privacyTapFeedbackPositionY = 57;

    public static final int DEFAULT_TITLE_TEXT_MAX_LENGTH = 12;
    public static final Paint.Align DEFAULT_TITLE_TEXT_ALIGN = Paint.Align.CENTER;
    /**
     * Template for the title paints; onLayout shrinks it when the view is too short for one line
     * of text.
     */
    private Paint _textPaint = new Paint();
    private Paint _titleShadowPaint = new Paint();
    private Paint _privacyMarkPaint = new Paint();
    private Paint _privacyTextPaint = new Paint();
    private Paint _largeInfoMarkPaint = new Paint();

    /**
     * Square, centered area that the image and overlays are drawn into. The 114-pixel default
     * holds until onLayout sets it from the view size.
     */
    private Rect _imageBounds = new Rect(0, 0, 114, 114);
    private Rect _frameDrawBounds = new Rect(0, 0, 114, 114);

    private Path _iconPath = new Path();
    private Path _privacyMarkPath = new Path();
    private Path _privacyNoticePath = new Path();
    private Path _privacyTapFeedbackPath = new Path();

    /**
     * Source rectangle for drawing a frame. Left and top stay 0, while onDraw sets right and
     * bottom to the current frame's size.
     */
    private final Rect _curImageRect = new Rect(0, 0, 114, 114);

    private Rect _privacyMarkBounds = new Rect(0, 0, 114, 114);
    private Rect _privacyNoticeBounds = new Rect(0, 100, 114, 114);
    private Rect _privacyTapFeedbackBounds = new Rect(57, 57, 114, 114);

    /**
     * When true, onDraw covers the image with the translucent highlight.
     */
    private boolean _isInTouched = false;
    /**
     * True while the window is visible and the spot is registered with the checker and, if one is
     * set, the loader. It makes _updateLoaderEntry act only on real changes.
     */
    private boolean _isAttached = false;

    private static final String INFO_MARK_TEXT = "\u24D8";
    private static final String INFO_TM_TEXT = "\u2122";
    private static final String INFO_ADS_TEXT = INFO_MARK_TEXT + "Ads by Asta" + INFO_TM_TEXT;


    /**
     * Set while a finger is down on the mark. onDraw then shows the enlarged mark, and lifting the
     * finger starts the notice instead of a tap.
     */
    private boolean _isPrivacyMarkPressed = false;
    /**
     * Set when a touch starts on the shown notice band; the matching ACTION_UP calls the loader's
     * openOptoutInfoPage.
     */
    private boolean _isPrivacyNoticeTouchesBegan = false;

    private Paint _shadowPaint = null;
    private Paint _spotPaint = null;
    private Paint _highlightPaint = null;
    private Paint _privacyPaint = null;

    private boolean _shouldDrawShadow = true;
    private boolean _shouldDrawAnimation = true;
    private boolean _shouldUseInformationMark = true;
    /**
     * Blur radius for shadow extraction. applyIconRectChanged resets it to 5% of the image height,
     * e.g. 5.7 for a 114-pixel image.
     */
    private float _shadowRadius = 2.0f;
    /**
     * The cap applies only to shadow images, not to which frame onDraw picks.
     */
    private static final int GIF_ANIMATION_MAX_FRAME_COUNT = 15;
    /**
     * Frame index into the content. An out-of-range value makes onDraw fall back to 0.
     */
    private int _curFrame = 0;
    /**
     * Start of the animation clock; imageIndexForDelay receives the milliseconds elapsed since
     * this time.
     */
    private long _contentChangedAt = 0;
    /**
     * 0 means the notice band is hidden. Otherwise it holds the time in ms when the band appeared,
     * and _refreshAnimDraw clears it 3000 ms later.
     */
    private long _privacyNoticeShowStarted = 0;

    private Resources _resources;
    private SpotContent _content;

    private Paint _paperPaint = new Paint();
    private Paint _paperGradationPaint = new Paint();
    private Paint _titlePaint = new Paint();
    private Paint _backGroundPaint = new Paint();
    private Path _paperPath = new Path();
    private Path _backGroundPath = new Path();

    /**
     * Destination of the mask and the image inside _tmpBmp, in raw pixels that density does not
     * scale. At density 2 the bitmap is 228 pixels wide, yet the image still fills 20 to 120.
     */
    private Rect _spotImageRect = new Rect(20, 20, 120, 120);
    private Canvas _tmpCanvas = new Canvas();
    /**
     * Scratch bitmap, 114 dp square, that _createTmpBitmap rebuilds on every effect draw.
     */
    private Bitmap _tmpBmp;
    private Bitmap _paperBmp;
    private Bitmap _backGroundBmp;
    /**
     * Gradient mask built once in the constructor; its opaque parts cut the image away in
     * _createTmpBitmap.
     */
    private Bitmap _maskBmp;
    private float _density = 1.0f;

    /**
     * Blurred alpha copies of the frames, one slot per frame up to 15, swapped in and recycled by
     * _updateShadowImages.
     */
    private AtomicReferenceArray<Bitmap>
            _shadowImages;

    /**
     * Half the diagonal with a 5% margin, about 0.672. onDraw puts the rotated title at 0.672
     * times the image height, e.g. 76.6 for 114 pixels.
     */
    private static final float DIAGONAL_HALF_SCALE = (float) (Math.sqrt(2.0) / 2.0 * 0.95f);

    private ContentChangedListener _contentChangedListener = null;

    /**
     * Blend modes for composing _tmpBmp. SRC_OUT keeps the image only where the mask is
     * transparent, and DST_OVER fills in behind it.
     */
    private final PorterDuffXfermode PORTER_DST_OVER = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
    private final PorterDuffXfermode PORTER_SRC_OUT = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);

    /**
     * The smaller of width/114 and height/114, from onLayout. onDraw multiplies the 10-unit title
     * size by it, so a 228-pixel square view gets 20-pixel titles.
     */
    private float _imgFactor;

    /**
     * How long the notice band stays up after new content arrives or the mark is pressed.
     */
    private static final int PRIVACY_NOTICE_DISPOSAL_DELAY_MILLI_SEC = 3000;

    /**
     * Builds every paint with density-scaled text sizes, then the scratch, mask, paper and
     * background bitmaps and the overlay paths from the default bounds. The mark paint must be
     * sized before applyIconRectChanged, which derives the mark square from its ascent.
     */
    public Spot(Context context, AttributeSet attrs) {
        super(context, attrs);
        _resources = this.getContext().getResources();
        _density = _resources.getDisplayMetrics().density;
        _textPaint.setTextAlign(DEFAULT_TITLE_TEXT_ALIGN);
        _textPaint.setTextSize(DEFAULT_TITLE_TEXT_SIZE * _density);
        _textPaint.setAntiAlias(true);
        _textPaint.setFilterBitmap(true);
        _textPaint.setARGB(0xFF, 0x00, 0x00, 0x00);
        _textPaint.setFakeBoldText(true);

        _privacyMarkPaint.setTextAlign(DEFAULT_TITLE_TEXT_ALIGN);
        _privacyMarkPaint.setTextSize(DEFAULT_PRIVACY_MARK_SIZE * _density);
        _privacyMarkPaint.setAntiAlias(true);
        _privacyMarkPaint.setFilterBitmap(true);
        _privacyMarkPaint.setARGB(0xFF, 0x00, 0x00, 0xFF);
        _privacyMarkPaint.setFakeBoldText(true);

        _privacyTextPaint.setTextAlign(Paint.Align.LEFT);
        _privacyTextPaint.setTextSize(DEFAULT_TITLE_TEXT_SIZE * _density);
        _privacyTextPaint.setAntiAlias(true);
        _privacyTextPaint.setFilterBitmap(true);
        _privacyTextPaint.setARGB(0xFF, 0x00, 0x00, 0xFF);
        _privacyTextPaint.setFakeBoldText(true);

        _largeInfoMarkPaint.setTextAlign(DEFAULT_TITLE_TEXT_ALIGN);
        _largeInfoMarkPaint.setTextSize(DEFAULT_LARGE_INFO_MARK_SIZE * _density);
        _largeInfoMarkPaint.setAntiAlias(true);
        _largeInfoMarkPaint.setFilterBitmap(true);
        _largeInfoMarkPaint.setARGB(0xFF, 0x00, 0x00, 0xFF);
        _largeInfoMarkPaint.setFakeBoldText(true);

        // Copied from _textPaint, so the shadow inherits its alignment, size and bold style; only
        // the color and the shadow layer differ.
        _titleShadowPaint = new Paint(_textPaint);
        _titleShadowPaint.setColor(0x8A000000);
        _titleShadowPaint.setShadowLayer(2.0f, 2.0f, 2.0f, 0x8A000000);

        _spotPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        _shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        _shadowPaint.setMaskFilter(new BlurMaskFilter(_shadowRadius,
                BlurMaskFilter.Blur.OUTER));
        // Maps every color channel to 0x01 and keeps alpha, so anything drawn with this paint
        // comes out near-black.
        _shadowPaint.setColorFilter(new LightingColorFilter(0xFF000000, 0x00010101));

        _highlightPaint = new Paint();
        _highlightPaint.setColor(0x88FFFFFF);

        _privacyPaint = new Paint();
        _privacyPaint.setColor(0xCCFFFFFF);

        _paperPaint.setColor(0xFFFFFFFF);
        _paperPaint.setAntiAlias(true);
        _paperPaint.setStyle(Paint.Style.FILL);
        _paperPaint.setFilterBitmap(true);
        _paperGradationPaint.set(_paperPaint);

        _backGroundPaint.setStyle(Paint.Style.FILL);
        _backGroundPaint.setFilterBitmap(true);
        _backGroundPaint.setAntiAlias(true);
        _backGroundPaint.setColor(Color.rgb(170, 170, 153));

        _titlePaint.set(_textPaint);
        // Sized like the mask, paper and background bitmaps, 114 dp on a side, so all four line up
        // when composed.
        _tmpBmp = Bitmap.createBitmap((int) (114 * _density),
                (int) (114 * _density), Bitmap.Config.ARGB_8888);
        _createMaskBitmap();
        _createPaperBitmap();
        _createBackgroundBitmap();
        applyIconRectChanged();
        _shadowImages = new AtomicReferenceArray<Bitmap>(
                new Bitmap[GIF_ANIMATION_MAX_FRAME_COUNT]);
    }

    /**
     * The color is baked into _paperBmp, so the bitmap is rebuilt before the redraw.
     */
    public void setPaperRollupColor(int color) {
        _paperPaint.setColor(color);
        _createPaperBitmap();
        this.invalidate();
    }

    public int getPaperRollupColor() {
        return _paperPaint.getColor();
    }

    public void setTitleColor(int color) {
        _titlePaint.setColor(color);
        this.invalidate();
    }

    public int getTitleColor() {
        return _titlePaint.getColor();
    }

    /**
     * Also recolors the shadow layer, since setColor alone would leave the shadow at the old
     * color.
     */
    public void setTitleShadowColor(int color) {
        _titleShadowPaint.setColor(color);
        _titleShadowPaint.setShadowLayer(2.0f, 2.0f, 2.0f, color);
        this.invalidate();
    }

    public int getTitleShadowColor() {
        return _titleShadowPaint.getColor();
    }

    public void setShouldDrawAnimation(boolean shouldDrawAnimation) {
        _shouldDrawAnimation = shouldDrawAnimation;
        this.invalidate();
    }

    public boolean getShouldDrawAnimation() {
        return _shouldDrawAnimation;
    }

    public void setShouldUseInformationMark(boolean shouldUseInfoMark) {
        _shouldUseInformationMark = shouldUseInfoMark;
        this.invalidate();
    }

    public boolean getShouldUseInformationMark() {
        return _shouldUseInformationMark;
    }

    public Spot(Context context) {
        this(context, null);
    }

    /**
     * Throws even when the same loader is passed twice. A detached spot only remembers the loader;
     * _updateLoaderEntry calls putSpot once the window becomes visible.
     */
    public void addToLoader(SpotLoader loader) {
        if (_spotLoader != null)
            throw new IllegalArgumentException(
                    "Cannot add Spot to multiple loader; spot:" + this);
        _spotLoader = loader;
        if (_isAttached) loader.putSpot(this);
    }

    /**
     * Returns false when there is no loader. While attached, success needs the loader's removeSpot
     * to return non-null, and the loader is kept when it does not. While detached, the spot just
     * forgets the loader and returns true.
     */
    public boolean removeFromLoader() {
        if (_spotLoader == null) return false;
        boolean ret = false;
        if (_isAttached) {
            ret = (_spotLoader.removeSpot(this) != null);
            if (ret)
                _spotLoader = null;
            return ret;
        } else {
            _spotLoader = null;
            return true;
        }
    }

    /**
     * All three loader callbacks end here, null included. Restarting both clocks means each new
     * content plays from frame 0 with the notice up for 3000 ms. postInvalidate, unlike
     * invalidate, is allowed off the UI thread.
     */
    private void _setContent(SpotContent content) {
        _content = content;
        _curFrame = 0;
        _updateShadowImages();
        _contentChangedAt = System.currentTimeMillis();
        _privacyNoticeShowStarted = System.currentTimeMillis();
        _isPrivacyMarkPressed = false;
        postInvalidate();
    }

    /**
     * Null content returns early and keeps the old shadows. The first loop recycles old shadows
     * from slot 0 up and stops at the first slot past the new count that is already empty. For
     * example, 5 old frames and 3 new ones clear slots 0 to 4 and stop at 5. The second loop then
     * fills slots 0 to cnt-1.
     */
    private void _updateShadowImages() {
        final SpotContent content = _content;
        if (content == null) {
            return;
        }

        int cnt = content.getImageCount();
        if (cnt > GIF_ANIMATION_MAX_FRAME_COUNT)
            cnt = GIF_ANIMATION_MAX_FRAME_COUNT;
        for (int i = 0; i < GIF_ANIMATION_MAX_FRAME_COUNT; i++) {
            if (i >= cnt && _shadowImages.get(i) == null) {
                break;
            }
            Bitmap curShadowImg = _shadowImages.getAndSet(i, null);
            if (curShadowImg != null) {
                // Locking the bitmap makes recycle wait for any code that holds the same lock on
                // it.
                synchronized (curShadowImg) {
                    curShadowImg.recycle();
                }
            }
        }
        for (int i = 0; i < cnt; i++) {
            Bitmap img = content.getImageAt(i);
            // The blur in _shadowPaint widens the extract; its offset is written into the
            // throwaway array and not kept.
            _shadowImages.set(i, img.extractAlpha(_shadowPaint, new int[2]));
        }
    }

    /**
     * Runs on the checker thread about every 100 ms. Without content it does nothing. Otherwise it
     * first checks whether the notice has expired, then advances the frame, and posts a redraw
     * only when something visible changed.
     */
    final void _refreshAnimDraw() {
        SpotContent content = _content;
        if (content == null) {
            return;
        }
        long current_time = System.currentTimeMillis();

        // Expiry example: the notice started at 10000 and now is 13050, so 10050 > 10000 and the
        // notice is cleared. The redraw is posted even with animation off or a single frame, so
        // the band always disappears, and this tick returns without the frame check.
        if (_privacyNoticeShowStarted > 0 &&
                (current_time - (PRIVACY_NOTICE_DISPOSAL_DELAY_MILLI_SEC)) > _privacyNoticeShowStarted) {
            _privacyNoticeShowStarted = 0;
            if (_shouldDrawAnimation) {
                _curFrame = content.imageIndexForDelay(
                        (int) (current_time - _contentChangedAt));
            }
            postInvalidate();
            return;
        }

        if (!_shouldDrawAnimation) return;

        // A still image has no frames to advance.
        if (content.getImageCount() <= 1) {
            return;
        }
        int newFrame = content.imageIndexForDelay(
                (int) (current_time - _contentChangedAt));
        if (_curFrame != newFrame) {
            _curFrame = newFrame;
            postInvalidate();
        }
    }

    void spotLoaderDidReceiveContent(SpotLoader loader, SpotContent content) {
        if (Config.LOG_LEVEL_ > 0) {
            new StringBuilder("didReceiveContent:").append(this);
        }
        final ContentChangedListener l = _contentChangedListener;
        if (l != null) {
            try {
                l.spotDidReceiveContent(this, content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The spot switches to the new content only after the listener returns.
        _setContent(content);
    }

    void spotLoaderDidFailToLoad(SpotLoader loader) {
        final ContentChangedListener l = _contentChangedListener;
        if (l != null) {
            try {
                l.spotDidFailToLoad(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A failed load clears the shown content rather than keeping the previous one.
        _setContent(null);
    }

    void spotLoaderClearContent(SpotLoader loader) {
        final ContentChangedListener l = _contentChangedListener;
        if (l != null) {
            try {
                l.spotClearContent(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        _setContent(null);
    }

    public void setContentChangedListener(ContentChangedListener l) {
        _contentChangedListener = l;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        if (Config.LOG_LEVEL_ > 0) {
            new StringBuilder("onLayout:").append(this).append(", c:")
                    .append(changed).append(",l:").append(left).append(",t:")
                    .append(top).append(",r:").append(right).append(",b:")
                    .append(bottom);
        }
        super.onLayout(changed, left, top, right, bottom);
        // Only a changed layout with positive size recomputes anything; a zero or negative
        // dimension leaves the previous bounds and text sizes in place.
        if (changed) {
            int width = right - left;
            int height = bottom - top;
            if (width <= 0 || height <= 0) return;
            _frameDrawBounds.left = 0;
            _frameDrawBounds.right = width;
            _frameDrawBounds.bottom = height;
            float wfactor = width / 114.0f;
            float hfactor = height / 114.0f;
            // nw is the square's side, the smaller dimension. For example, 200x114 gives nw 114,
            // image left 43, right 157, top 0 and bottom 114.
            float nw = width;
            if (width < height) {
                nw = width;
            } else {
                nw = height;
            }
            float left_padding = (width - nw) / 2.0f;
            float right_padding = width - (width - nw) / 2.0f;
            float top_padding = (height - nw) / 2.0f;
            float bottom_padding = height - (height - nw) / 2.0f;

            // Equals min(width, height)/114; it is 1.0 in the 200x114 example.
            _imgFactor = (wfactor > hfactor) ? hfactor : wfactor;

            _imageBounds.top = (int) top_padding;
            _imageBounds.left = (int) left_padding;
            _imageBounds.right = (int) right_padding;
            _imageBounds.bottom = (int) bottom_padding;

            Paint.FontMetrics fmet;
            fmet = _textPaint.getFontMetrics();
            if (Config.LOG_LEVEL_ > 0) {
                new StringBuilder("onLayout:").append(this).append(", fmet:")
                        .append(fmet);
            }
            float fmheight = (fmet.bottom - fmet.top);
            // bottom_padding holds the image's bottom edge. If that is shorter than one line of
            // title text, both title paints shrink by the ratio; a 10-pixel-tall view with a
            // 12-pixel line scales the text by 10/12.
            if (bottom_padding < fmheight) {
                float factor = bottom_padding / fmheight;
                float nsize = _textPaint.getTextSize() * factor;
                _textPaint.setTextSize(nsize);
                _titleShadowPaint.setTextSize(nsize);
                _textPaint.getFontMetrics(fmet);
            }

            // The overlay geometry depends on _imageBounds, so it is rebuilt after the bounds
            // change.
            applyIconRectChanged();
        }
    }

    /**
     * Derives all overlay geometry from _imageBounds: the mark square at the bottom-right corner,
     * the notice band along the bottom, the press feedback area up and left of the mark, their
     * paths, the text sizes and the shadow blur.
     */
    void applyIconRectChanged() {
        float density = _resources.getDisplayMetrics().density;
        Paint.FontMetrics fmet = _privacyMarkPaint.getFontMetrics();
        // ascent is negative, so dim is 1.1 times the mark font's ascent height; it is the side of
        // the mark square.
        int dim = (int) (-1 * 1.1f * fmet.ascent);
        // iscale is the image width relative to 114 dp; a 57-pixel image at density 1 gives 0.5.
        float iscale = _imageBounds.width() / (114 * density);

        _privacyMarkBounds = new Rect(
                _imageBounds.right - dim,
                _imageBounds.bottom - dim,
                _imageBounds.right,
                _imageBounds.bottom);
        _privacyPositionY = _imageBounds.bottom;
        _privacyPositionX = _imageBounds.right - dim / 2;

        int textHeight = 10;
        // The band is 10 dp tall at the image's bottom and spans the full image width. Its text
        // baseline sits 1.1 dp above the bottom edge.
        float npheight = textHeight * density;
        _privacyNoticeBounds = new Rect(
                _imageBounds.left,
                (int) (_imageBounds.bottom - npheight),
                _imageBounds.right,
                _imageBounds.bottom);
        _privacyNoticePositionY = (int) (_imageBounds.bottom - 1.1f * density);
        _privacyNoticePositionX = _privacyNoticeBounds.left;


        int tapFeedbackInset = 57;
        // The feedback area starts 57 dp before the image's right and bottom edges, or at its left
        // and top if the image is no larger, and ends at the mark's top-left corner. At density 1
        // with a 114-pixel image, it spans from 57 to 114 minus dim.
        int feedbackOffsetX = (_imageBounds.width() > (tapFeedbackInset * density)) ? (int) (_imageBounds.width() - (tapFeedbackInset * density)) : 0;
        int feedbackOffsetY = (_imageBounds.height() > (tapFeedbackInset * density)) ? (int) (_imageBounds.height() - (tapFeedbackInset * density)) : 0;

        _privacyTapFeedbackBounds = new Rect(
                _imageBounds.left + feedbackOffsetX,
                _imageBounds.top + feedbackOffsetY,
                _privacyMarkBounds.left,
                _privacyMarkBounds.top);

        // The large mark's baseline sits at 90% of the area's height, with the text centered
        // horizontally.
        _privacyTapFeedbackPositionY = _privacyTapFeedbackBounds.top + (int) (_privacyTapFeedbackBounds.height() * 0.9f);
        _privacyTapFeedbackPositionX = _privacyTapFeedbackBounds.left + _privacyTapFeedbackBounds.width() / 2;

        // Notice text shrinks with iscale only for images under 114 dp, e.g. 5 pixels instead of
        // 10 at iscale 0.5; larger images keep 10 dp.
        if (_imageBounds.width() < (114 * density)) {
            _privacyTextPaint.setTextSize(textHeight * density * iscale);
        } else {
            _privacyTextPaint.setTextSize(textHeight * density);
        }
        // Scales the 90 dp large mark by the feedback area's shorter side, divided by 114 dp minus
        // dim.
        float lmscale = DEFAULT_LARGE_INFO_MARK_SIZE * density * (_privacyTapFeedbackBounds.width() < _privacyTapFeedbackBounds.height()
                ? _privacyTapFeedbackBounds.width() / (114 * density - dim)
                : _privacyTapFeedbackBounds.height() / (114 * density - dim));
        _largeInfoMarkPaint.setTextSize(lmscale);

        synchronized (_iconPath) {
            _iconPath.reset();
            RectF cur = new RectF(_imageBounds);
            _iconPath.addRect(cur, Path.Direction.CW);

            _privacyMarkPath.reset();
            // Mark outline: up the left edge by half of dim, a 90-degree arc over the mark square
            // from its left to its top, then along the right and bottom edges.
            _privacyMarkPath.moveTo(_privacyMarkBounds.left, _privacyMarkBounds.bottom);
            _privacyMarkPath.lineTo(_privacyMarkBounds.left, _privacyMarkBounds.bottom - dim / 2);
            _privacyMarkPath.addArc(new RectF(_privacyMarkBounds), 180, 90);
            _privacyMarkPath.lineTo(_privacyMarkBounds.right, _privacyMarkBounds.top);
            _privacyMarkPath.lineTo(_privacyMarkBounds.right, _privacyMarkBounds.bottom);
            _privacyMarkPath.lineTo(_privacyMarkBounds.left, _privacyMarkBounds.bottom);

            _privacyNoticePath.reset();
            RectF npcur = new RectF(_privacyNoticeBounds);
            // Corner radii are 16% of the band or area size, floored; a 10-pixel band gets a
            // 1-pixel radius.
            _privacyNoticePath.addRoundRect(npcur, (float) Math.floor(npcur.height() * 0.16f), (float) Math.floor(npcur.height() * 0.16f), Path.Direction.CW);

            _privacyTapFeedbackPath.reset();
            RectF lmCur = new RectF(_privacyTapFeedbackBounds);
            _privacyTapFeedbackPath.addRoundRect(lmCur, (float) Math.floor(lmCur.width() * 0.16f), (float) Math.floor(lmCur.height() * 0.16f), Path.Direction.CW);

        }

        _shadowRadius = _imageBounds.height() * 0.05f;
        // A new BlurMaskFilter is built because a filter's radius is fixed when the filter is
        // created.
        BlurMaskFilter filter = new BlurMaskFilter(_shadowRadius,
                BlurMaskFilter.Blur.OUTER);
        _shadowPaint.setMaskFilter(filter);
    }

    /**
     * Draws the frame, either plainly or composed with the diagonal treatment when the content
     * reports an effect. Then it draws the information overlay in one of three states, and the
     * touch highlight last so it covers everything.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (Config.LOG_LEVEL_ > 0)
            new StringBuilder("onDraw in ").append(this);
        if (_content == null) return;
        SpotContent con = _content;
        String title = con.getTitle();

        Bitmap frame;
        // An out-of-range _curFrame falls back to frame 0, and 0 is stored for later draws.
        try {
            frame = con.getImageAt(_curFrame);
        } catch (IndexOutOfBoundsException e) {
            _curFrame = 0;
            frame = con.getImageAt(_curFrame);
        }
        if (_content.getHasEffect()) {
            int fw = this.getWidth();
            int fh = this.getHeight();
            int dim = _imageBounds.height();
            _curImageRect.right = frame.getWidth();
            _curImageRect.bottom = frame.getHeight();
            // For the centered image these equal its left and top edges, which are the pivot for
            // the title rotation.
            float imgX = fw / 2.0f - _imageBounds.width() / 2.0f;
            float imgY = fh / 2.0f - _imageBounds.height() / 2.0f;
            float textX = 0;
            float textY = dim * DIAGONAL_HALF_SCALE;

            // Composes mask, frame and background into _tmpBmp; the next line reads it back with
            // _curImageRect as the frame-sized source region.
            _createTmpBitmap(frame);

            canvas.drawBitmap(_tmpBmp, _curImageRect, _imageBounds, _spotPaint);
            canvas.drawBitmap(_paperBmp, null, _imageBounds, _paperPaint);
            // The title is drawn rotated 45 degrees counterclockwise about the image's top-left
            // corner. The rotate and translate are undone in reverse order, so later drawing uses
            // the original canvas.
            canvas.translate(imgX, imgY);
            canvas.rotate(-45.0f);
            if (_shouldDrawShadow) {
                _titleShadowPaint.setTextSize(DEFAULT_TITLE_TEXT_SIZE * _imgFactor);
                canvas.drawText(title, textX, textY, _titleShadowPaint);
            }
            _titlePaint.setTextSize(DEFAULT_TITLE_TEXT_SIZE * _imgFactor);
            canvas.drawText(title, textX, textY, _titlePaint);
            canvas.rotate(45.0f);
            canvas.translate(-imgX, -imgY);
        } else {
            _curImageRect.right = frame.getWidth();
            _curImageRect.bottom = frame.getHeight();
            canvas.drawBitmap(frame, _curImageRect, _imageBounds, _spotPaint);
        }

        if (_shouldUseInformationMark) {
            // The notice wins over the mark while its timestamp is set. Otherwise a pressed mark
            // shows in the large feedback area and an idle mark in its corner.
            if (_privacyNoticeShowStarted > 0) {
                canvas.drawPath(_privacyNoticePath, _privacyPaint);
                canvas.drawText(INFO_ADS_TEXT, _privacyNoticePositionX,
                        _privacyNoticePositionY, _privacyTextPaint);
            } else {
                if (_isPrivacyMarkPressed) {
                    canvas.drawPath(_privacyTapFeedbackPath, _privacyPaint);
                    canvas.drawText(INFO_MARK_TEXT, _privacyTapFeedbackPositionX,
                            _privacyTapFeedbackPositionY, _largeInfoMarkPaint);
                } else {
                    canvas.drawPath(_privacyMarkPath, _privacyPaint);
                    canvas.drawText(INFO_MARK_TEXT, _privacyPositionX, _privacyPositionY, _privacyMarkPaint);
                }
            }
        }
        if (_isInTouched) {
            canvas.drawPath(_iconPath, _highlightPaint);
        }
    }

    /**
     * Builds the 114 dp mask once. After clearing, three black-to-transparent gradients fill a
     * left strip below 45% height, a top strip right of 45% width, and the whole square along its
     * diagonal from the top-left. The opaque parts later hide the image in _createTmpBitmap.
     */
    private void _createMaskBitmap() {
        int w = (int) (114 * _density);
        int h = w;
        _maskBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(_maskBmp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Path path = new Path();

        path.addRect(0.0f, h * 0.45f, w * 0.19f, h, Path.Direction.CW);
        path.close();
        float[] stopsLeft = {0.0f, 0.2f, 1.0f};
        int[] colorsLeft = {Color.BLACK, Color.BLACK, Color.TRANSPARENT};
        _drawGradientPart(0.0f, h * 0.45f, w * 0.19f, h * 0.45f, stopsLeft, colorsLeft, paint, maskCanvas, path);

        path.reset();
        path.addRect(h * 0.45f, 0.0f, w, w * 0.19f, Path.Direction.CW);
        path.close();
        float[] stopsUpper = {0.0f, 0.2f, 1.0f};
        int[] colorsUpper = {Color.BLACK, Color.BLACK, Color.TRANSPARENT};
        _drawGradientPart(w * 0.45f, 0.0f, w * 0.45f, w * 0.19f, stopsUpper, colorsUpper, paint, maskCanvas, path);

        path.reset();
        path.moveTo(0.0f, h);
        path.lineTo(w, h);
        path.lineTo(w, 0.0f);
        path.lineTo(0.0f, 0.0f);
        path.close();
        float[] stops = {0.0f, 0.3f, 0.45f, 1.0f};
        int[] colors = {Color.BLACK, Color.BLACK, Color.TRANSPARENT, Color.TRANSPARENT};
        _drawGradientPart(0.0f, 0.0f, w, h, stops, colors, paint, maskCanvas, path);
    }

    /**
     * Leaves the shader on the shared paint; each call replaces it before drawing.
     */
    private void _drawGradientPart(float x0, float y0, float x1, float y1, float[] stops, int[] colors, Paint paint, Canvas maskCanvas, Path path) {
        LinearGradient lg = new LinearGradient(x0, y0, x1, y1, colors, stops, Shader.TileMode.CLAMP);
        paint.setShader(lg);
        maskCanvas.drawPath(path, paint);
    }

    /**
     * Paints a shape bounded by the bottom-left-to-top-right diagonal and two curves bending
     * toward (20, 20) dp. The shape is filled first with the paper color and then with the
     * diagonal gradient on top.
     */
    private void _createPaperBitmap() {
        float paperStops[] = {0.08f, 0.1f, 0.3f, 0.6f};
        int paperColors[] = {0x33FFFFFF, 0x8CFFFFFF, 0x8CFFFFFF, 0xB4000000};
        LinearGradient paperGradation = new LinearGradient(
                0, 0, 114 * _density, 114 * _density * 0.98f, paperColors, paperStops, Shader.TileMode.CLAMP);

        _paperBmp = Bitmap.createBitmap((int) (114 * _density), (int) (114 * _density), Bitmap.Config.ARGB_8888);
        Canvas paperCanvas = new Canvas(_paperBmp);
        _paperGradationPaint.setShader(paperGradation);

        _paperPath.moveTo(0, 114 * _density);
        _paperPath.cubicTo(17 * _density, 100 * _density, 19 * _density, 20 * _density, 20 * _density, 20 * _density);
        _paperPath.cubicTo(35 * _density, 22 * _density, 97 * _density, 20 * _density, 114 * _density, 0);
        _paperPath.close();
        // paint broken part
        paperCanvas.drawPath(_paperPath, _paperPaint);
        paperCanvas.drawPath(_paperPath, _paperGradationPaint);
    }

    /**
     * Fills the triangle below the bottom-left-to-top-right diagonal. Its gradient is black along
     * that diagonal and reaches the fixed color by 60% of the way toward the bottom-right corner.
     */
    private void _createBackgroundBitmap() {
        float backGroundStops[] = {0.5f, 0.6f, 1.0f};
        int backGroundColors[] = {Color.BLACK, 0xFFAAAA99, 0xFFAAAA99};
        LinearGradient backGradation = new LinearGradient(
                0, 0, 114 * _density, 114 * _density, backGroundColors, backGroundStops, Shader.TileMode.CLAMP);

        _backGroundBmp = Bitmap.createBitmap((int) (114 * _density), (int) (114 * _density), Bitmap.Config.ARGB_8888);
        Canvas backGroundCanvas = new Canvas(_backGroundBmp);

        _backGroundPath.moveTo(0, 114 * _density);
        _backGroundPath.lineTo(114 * _density, 114 * _density);
        _backGroundPath.lineTo(114 * _density, 0);
        _backGroundPath.close();

        _backGroundPaint.setShader(backGradation);
        // paint background
        backGroundCanvas.drawPath(_backGroundPath, _backGroundPaint);
    }

    /**
     * The order matters. The cleared bitmap gets the mask; SRC_OUT then draws the frame only where
     * the mask is clear and erases the mask itself, so a pixel under 60% mask alpha keeps 40% of
     * the frame; DST_OVER puts the background behind the result. Resetting the Xfermode is needed
     * because onDraw reuses _spotPaint for drawing _tmpBmp and plain frames.
     */
    private void _createTmpBitmap(Bitmap loaded) {
        _tmpCanvas.setBitmap(_tmpBmp);
        _tmpCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        _tmpCanvas.drawBitmap(_maskBmp, null, _spotImageRect, _spotPaint);
        _spotPaint.setXfermode(PORTER_SRC_OUT);
        _tmpCanvas.drawBitmap(loaded, null, _spotImageRect, _spotPaint);
        _spotPaint.setXfermode(PORTER_DST_OVER);
        // Drawn into _curImageRect, so the background covers the frame-sized region that onDraw
        // later reads back.
        _tmpCanvas.drawBitmap(_backGroundBmp, null, _curImageRect, _spotPaint);
        _spotPaint.setXfermode(null);
        _backGroundPaint.setXfermode(null);
    }

    /**
     * With content present and a loader set, disables the view and blinks it (200 ms fades,
     * reversing, 9999 repeats) while the loader handles the tap. A spot removed from its loader
     * keeps its content, so its taps do nothing.
     */
    private void _processTouchUp() {
        SpotContent con = _content;
        SpotLoader loader = _spotLoader;
        if (con != null && loader != null) {
            TouchUpCallback done = new TouchUpCallback(this);
            this.setEnabled(false);
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(200);
            anim.setRepeatCount(9999);
            anim.setRepeatMode(Animation.REVERSE);
            this.setAnimation(anim);
            loader.processTouchSpot(done, this);
        }
    }

    /**
     * Does nothing unless both content and a loader are present.
     */
    private void _processPrivacyNoticeTouchUp() {
        SpotContent con = _content;
        SpotLoader loader = _spotLoader;
        if (con != null && loader != null) {
            loader.openOptoutInfoPage();
        }
    }


    /**
     * Always returns true, so the view keeps receiving the rest of each gesture. DOWN decides what
     * the gesture targets. MOVE can turn a plain touch into a mark press or drop the highlight. UP
     * acts on the target, and CANCEL and OUTSIDE reset all three flags.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (Config.LOG_LEVEL_ > 1) {
            new StringBuilder("onTouchEvent in ").append(this).append(", event:").append(e);
        } else if (Config.LOG_LEVEL_ > 0)
            new StringBuilder("onTouchEvent in ").append(this);
        boolean oldInTouched = _isInTouched;
        boolean oldPrivacyPressed = _isPrivacyMarkPressed;
        // inRect excludes the view's edges. The rect tests truncate to whole pixels, so 113.7
        // counts as 113.
        boolean inRect = (0.0f < e.getX() && e.getX() < this.getWidth() && 0.0f < e.getY() && e.getY() < this.getHeight());
        boolean privacyMarkIsSelected = _privacyMarkBounds.contains((int) (e.getX()), (int) (e.getY()));
        boolean infoNoticeArea = _privacyNoticeBounds.contains((int) (e.getX()), (int) (e.getY()));

        switch (e.getAction()) {
            case MotionEvent.ACTION_UP:
                // Lifting from the mark only starts the notice timer; nothing is sent to the
                // loader.
                if (_isPrivacyMarkPressed) {
                    _privacyNoticeShowStarted = System.currentTimeMillis();
                    _isPrivacyMarkPressed = false;
                    _isInTouched = false;
                } else if (_isPrivacyNoticeTouchesBegan) {
                    _isPrivacyNoticeTouchesBegan = false;
                    _processPrivacyNoticeTouchUp();
                    _isInTouched = false;
                } else {
                    // A plain tap counts only if the finger is lifted inside the view.
                    if (inRect) {
                        _processTouchUp();
                    }
                    _isInTouched = false;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // The notice band takes the touch only while it is drawn, that is with the mark on.
                if (_privacyNoticeShowStarted > 0 && _shouldUseInformationMark) {
                    if (infoNoticeArea) {
                        _isPrivacyNoticeTouchesBegan = true;
                    } else {
                        _isInTouched = true;
                    }
                } else if (privacyMarkIsSelected && _shouldUseInformationMark) {
                    _isPrivacyMarkPressed = true;
                } else {
                    _isInTouched = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a mark press or a notice touch has started, moving never brings back the
                // plain highlight.
                if (!(inRect) || _isPrivacyNoticeTouchesBegan || _isPrivacyMarkPressed) {
                    _isInTouched = false;
                } else if (privacyMarkIsSelected && _shouldUseInformationMark) {
                    _isPrivacyMarkPressed = true;
                    _isInTouched = false;
                } else {
                    _isInTouched = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                _isInTouched = false;
                _isPrivacyMarkPressed = false;
                _isPrivacyNoticeTouchesBegan = false;
                break;
        }


        // Redraws only when the highlight or the mark press flipped, resyncing the animation frame
        // first; without content it returns early.
        if (oldInTouched != _isInTouched || oldPrivacyPressed != _isPrivacyMarkPressed) {
            SpotContent con = _content;
            if (con == null) return true;
            long current_time = System.currentTimeMillis();
            int delay = (int) (current_time - _contentChangedAt);
            if (_shouldDrawAnimation) {
                _curFrame = con.imageIndexForDelay(delay);
            }
            this.invalidate();
        }

        return true;
    }

    /**
     * Registers with the loader and the checker when the window turns visible, and unregisters
     * from both when it stops being visible. _isAttached makes repeated calls with the same state
     * no-ops.
     */
    private void _updateLoaderEntry(int windowVisibility) {
        if (_isAttached) {
            if (windowVisibility != View.VISIBLE) {
                _isAttached = false;
                _animationChecker.removeSpot(this);
                SpotLoader loader = _spotLoader;
                if (loader != null)
                    loader.removeSpot(this);
            }
        } else {
            if (windowVisibility == View.VISIBLE) {
                _isAttached = true;
                SpotLoader loader = _spotLoader;
                if (loader != null)
                    loader.putSpot(this);
                _animationChecker.addSpot(this);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        _updateLoaderEntry(this.getWindowVisibility());
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching is handled as becoming invisible, so the spot leaves both the loader and the
        // checker.
        _updateLoaderEntry(View.GONE);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        _updateLoaderEntry(visibility);
    }

    @Override
    public boolean equals(Object o) {
        // Identity equality, so each Spot is its own key in AnimationChecker's map.
        return o == this;
    }

    /**
     * One checker, and so one refresh thread, serves all spots; it starts when this class is
     * initialized.
     */
    private static AnimationChecker _animationChecker = new AnimationChecker();

    /**
     * Ends the blink of a tap once the loader has handled it, whether it succeeded or failed.
     */
    private static class TouchUpCallback implements Runnable {
        /**
         * Strong reference, so the spot stays reachable as long as this callback is.
         */
        private final Spot _spot;

        TouchUpCallback(Spot spot) {
            _spot = spot;
        }

        @Override
        public void run() {
            // Undoes _processTouchUp: re-enables the view and stops the blink.
            _spot.setEnabled(true);
            _spot.clearAnimation();
        }
    }
}
