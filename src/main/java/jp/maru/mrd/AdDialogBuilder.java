/*
 * Builds the modal ad dialog and the covers laid over its image. createDialog sizes a 324×314
 * reference layout from the display metrics and stacks a close bar, a framed ad image with a wait
 * cover, and an ad label inside a translucent mask. It registers a loader listener that swaps the
 * loaded image in and removes the wait cover. A tap on the image lays a Connecting cover over the
 * frame and reports the click through SpotLoader, whose result listener updates that cover on the
 * UI thread. CoverInfo objects hold each cover's views, so makeCoverForFrame must fill
 * connectingInfo before its result listener runs.
 */
package jp.maru.mrd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint.Align;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 広告モーダル表示。
 *
 */
class AdDialogBuilder {
    protected static final int DEBUG = 0;
/**
 * LinearLayout の LayoutParams のためのヘルパー
 */
    static final int kMATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
    static final int kWRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;


    AdDialogBuilder() {}
    
    /**
     * Follows the host activity's fullscreen flag, so the dialog neither shows a title bar nor
     * brings back the status bar over a fullscreen activity.
     */
    Dialog createDialogBase(Activity activity) {
        int flgs = activity.getWindow().getAttributes().flags;
        int style = ((flgs & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen : android.R.style.Theme_Translucent_NoTitleBar;
        return new Dialog(activity, style);
    }

    
    /**
     * Full-width mask that centres the dialog box; createDialog gives it the close listener, so
     * taps outside the box close the dialog.
     */
    LinearLayout makeOuterLayout(Activity activity) {
      // Dialog のコンテント部分を覆う部分
        LinearLayout view = new LinearLayout(activity);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(getMaskColor());
        view.setLayoutParams(new LinearLayout.LayoutParams(kMATCH_PARENT, kWRAP_CONTENT));
        return view;
    }
    
    /**
     * Eight line frames at 100 ms each make a looping spinner with one revolution every 800 ms;
     * each frame draws the same spoke rotated a further eighth of a turn.
     */
    private static AnimationDrawable _makeIndicatorAnimation(int color) {
        AnimationDrawable a = new AnimationDrawable();
        final int divisions = 8;
        for (int i = 0; i < divisions; i++) {
            Shape line = makeLineShape(1.0f * i / divisions);
            ShapeDrawable d = new ShapeDrawable(line);
            Paint p = d.getPaint();
            p.setColor(color);
            p.setStrokeWidth(40.0f);
            p.setStyle(Style.STROKE);
            p.setStrokeJoin(Join.ROUND);
            a.addFrame(d, 100);
        }
        a.setOneShot(false);
        return a;
    }
    
    /**
     * startAngle is a fraction of a full turn. The spoke runs from radius 270 to radius 81 around
     * the centre of a 1000×1000 viewport, which PathShape scales to the drawable's bounds. For
     * example, 0.25 gives dx=0 and dy=270, so the line runs from (500,770) to (500,581), straight
     * below the centre.
     */
    private static Shape makeLineShape(float startAngle) {
        Path path = new Path();
        float radius = 270.0f;
        
        double radians = startAngle * 2 * Math.PI;
        float dx = (float) Math.cos(radians) * radius;
        float dy = (float) Math.sin(radians) * radius;
        path.moveTo(500 + 1.0f * dx, 500 + 1.0f * dy);
        path.lineTo(500 + dx*0.3f, 500 + dy*0.3f);
        
        return new PathShape(path, 1000f, 1000f);
    }

    /**
     * Returns a two-layer drawable, a fill and a 2 px stroked border in borderColor. The border
     * layer is last, so it is drawn over the fill. An empty colors array fails at colors[0].
     */
    @SuppressWarnings("deprecation")
    Drawable borderedBackgroundShape(int[] colors, int borderColor) {
      // with two or more colors, fill with a diagonal gradient;
      // otherwise fill with the first color only
        ShapeDrawable border = new ShapeDrawable();
        Paint p;
        p = border.getPaint();
        p.setColor(borderColor);
        p.setStrokeWidth(2.0f);
        p.setStyle(Style.STROKE);

        LayerDrawable l = null;
        // Only the length of colors is tested; the gradient always uses the fixed grey palette
        // inside the factory, and the passed values are ignored.
        if (colors.length >= 2 ) {
            ShapeDrawable.ShaderFactory factory = new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    final int[] colors = {0xffcccccc, 0xffffffff, 0xffeeeeee, 0xffbbbbbb};
                    final float[] positions = {0.0f, 0.4f, 0.6f, 1.0f};
                    // 1.732 approximates √3, so the gradient axis rises at about 60° from
                    // bottom-left to top-right. For 324×314: cx≈71.4, slideX≈-17.8 and
                    // slideY≈30.9, giving a start near (43.5, 361.9) and an end near (280.5,
                    // -47.9). CLAMP extends the end colours past those points.
                    float cx = (float) ((width - height/1.732)/2.0);
                    float slideX = -cx/4.0f;
                    float slideY = cx/4.0f * 1.732f;
                    return new LinearGradient(cx + slideX - 10, height + slideY + 17, 10 + (width - cx - slideX), -slideY - 17, colors, positions, Shader.TileMode.CLAMP);
                }
            };
            
            PaintDrawable grad = new PaintDrawable();
            grad.setShape(new RectShape());
            grad.setShaderFactory(factory);
            l = new LayerDrawable(new Drawable[]{grad, border});
        } else {
            PaintDrawable solid = new PaintDrawable(colors[0]);
            l = new LayerDrawable(new Drawable[]{solid, border});
        }

        return l;
    }
    
    /**
     * Sizes come from frame.getWidth() and getHeight() at call time, so the frame must already be
     * laid out; the image click listener only calls this after the dialog is shown. Each call adds
     * a new cover to the frame and overwrites the fields in info.
     */
    static void makeCoverForFrame(FrameLayout frame, CoverInfo info) {
        Context context = frame.getContext();
    
        // 「Connecting ...」ウィンドウ
        LinearLayout l = new LinearLayout(context);
        l.setBackgroundColor(getBaseBackgroundColor());
        l.setOrientation(LinearLayout.VERTICAL);
        
        // activity indicator
        View ci = new View(context);
        final AnimationDrawable anim = _makeIndicatorAnimation(0xffffffff);
        ci.setBackgroundDrawable(anim);
        // Starting is deferred with post so that it runs on the UI thread once the view is in its
        // hierarchy, not while the cover is still being built.
        ci.post(new Runnable() {
            @Override
            public void run() {
            anim.start();
            }
        });
        
        // The spinner gets the top half of the frame, clamped to the frame width. For a 600×500
        // frame it is 250×250; for 200×500 it is 200×250.
        int w = frame.getWidth();
        int h = frame.getHeight()/2;
        int size = (w > h) ? h : w;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, h);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        l.addView(ci, layoutParams);
    
        // Connecting ...
        TextView text = info.textView = new TextView(context);
        text.setText("Connecting ...");
        text.setTextColor(0xffffffff);
        text.setGravity(Gravity.CENTER);
        // The text fills the lower half, so spinner and text together cover the whole frame
        // height.
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(frame.getWidth(), frame.getHeight()/2);
        textLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        l.addView(text, textLayoutParams);
    
        // ...ブロッキングできるようにクリッカブルにしておく
        l.setClickable(true);
        
        // Kept so the click result listener's runnables can clear the spinner and change the text
        // later.
        info.layout = l;
        info.activityIndicator = ci;
    
        frame.addView(l);
    }
        
    /**
     * Unlike makeCoverForFrame, this takes explicit sizes because the frame has not been measured
     * when createDialog calls it, and it returns the layout without adding it; the caller adds it
     * to the frame.
     */
    static LinearLayout makeCoverForWaitImage(FrameLayout frame, int frameWidth, int frameHeight, CoverInfo info, String expandAltText, View.OnClickListener clickListener) {
        Context context = frame.getContext();
    
        // 「Waiting for ...」ウィンドウ
        LinearLayout l = new LinearLayout(context);
        l.setBackgroundColor(getBaseBackgroundColor());
        l.setOrientation(LinearLayout.VERTICAL);
        l.setGravity(Gravity.TOP);
    
        // activity indicator
        View ci = new View(context);
        final AnimationDrawable anim = _makeIndicatorAnimation(0xffffffff);
        ci.setBackgroundDrawable(anim);
        ci.post(new Runnable() {
            @Override
            public void run() {
            anim.start();
            }
        });
        
        // Same spinner sizing rule as makeCoverForFrame, but computed from the passed dimensions.
        int w = frameWidth;
        int h = frameHeight/2;
        int size = (w > h) ? h : w;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, h);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    
        // alt message
        TextView text = info.textView = new TextView(context);
        text.setText(expandAltText);
        text.setTextColor(0xffffffff);
        text.setGravity(Gravity.TOP | Gravity.LEFT);
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(frameWidth, frameHeight/4);
        textLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    
        // add views
        l.addView(text, textLayoutParams);
        l.addView(ci, layoutParams);
        l.setClickable(true);
    
        // Given the image's click listener, so a tap during loading starts the same Connecting
        // flow as a tap on the loaded image.
        l.setOnClickListener(clickListener);
        
        info.layout = l;
        info.activityIndicator = ci;
    
        return l;
    }
    
    
    static DisplayMetrics displayMetricsForActivity(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        return metrics;
    }
    
    /**
     * Opaque background shared by the waiting and connecting covers.
     */
    static int getBaseBackgroundColor() {
        return 0xff150000;
    }

    /**
     * Builds one BitmapDrawable frame per image in content order, each shown for that index's
     * getDelayAt value in milliseconds. Looping is left to the caller.
     */
    static AnimationDrawable _makeAnimationDrawable(DialogImageContent content, Activity activity) {
        AnimationDrawable a = new AnimationDrawable();
        Resources resources = activity.getResources();
        int numImages = content.getImageCount();
        for (int i = 0; i < numImages; i++) {
            Bitmap bitmap = content.getImageAt(i);
            int delay = content.getDelayAt(i);
            BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
            a.addFrame(drawable, delay);
        }

        return a;
    }
    

    /**
     * Lays out the reference sizes in dp-like units: a 32 close bar, a 300×250 image and a 32
     * label bar make up the 314 height, inside a 324 width. All of them are scaled by a single
     * ratio so the dialog keeps its proportions.
     */
    @SuppressWarnings("deprecation")
    Dialog createDialog(final SpotLoader controller, final SpotContent content) {
        Activity activity = controller.getActivity();
        
        // Determine the layout of the dialog
        Dialog dlg = createDialogBase(activity);
        LinearLayout outerLayout = makeOuterLayout(activity);
        
        DisplayMetrics metrics = displayMetricsForActivity(activity);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        /* 画面からやや余裕を持たせた領域に収める */
        int displayWidth = screenWidth - (int) (metrics.density * 20.0f);      /* 横 */
        // Leaves a 20 dp horizontal margin and a 30 dp vertical margin around the dialog.
        int displayHeight = screenHeight - (int) (metrics.density * 30.0f);    /* 縦 */
        
        /* 広告の元となる画像サイズと下部のテキリンの高さ */
        float imageWidth = 300.0f;
        float imageHeight = 250.0f;
        float textLinkHeight = 32.0f;

        /* ダイアログ全体の基準サイズ */
        float dialogWidth = 324.0f;
        float dialogHeight = 314.0f;

        /* 基準サイズに対する表示倍率 */
        float ratioWidth = displayWidth / dialogWidth;
        // ratio starts as the height-fit scale; the smaller of the two fits decides the final
        // scale.
        float ratio = displayHeight / dialogHeight;
        
        // For example, a 720×1280 px screen at density 2 gives displayWidth 680 and displayHeight
        // 1220, so ratioWidth ≈ 2.10 and ratio ≈ 3.89. Width is then the limit, and because 360 dp
        // is not over 500, ratio becomes ≈ 2.10. A screen wider than 500 dp loses another 60 dp of
        // width, which leaves more mask to tap.
        if (ratio > ratioWidth) {
            /* 縦の領域に余裕がある場合は横幅に合わせる */
            if (screenWidth/metrics.density > 500.0f) {
                /* もしタブレット等で大きい端末の場合、タップするエリアを確保する */
                ratio = (displayWidth - (int) (metrics.density * 60.0f)) / dialogWidth;
            } else {
                ratio = ratioWidth;
            }
        }

        /* 表示領域のpx目のサイズ */
        int lWidth = (int) (dialogWidth * ratio);
        // Continuing the example, the box is 680×659 px and padding is 4 px.
        int lHeight = (int) (dialogHeight * ratio);

        int padding = (int) (2.0f * ratio);

        /* 広告領域のpx目のサイズ */
        int dWidth = (int) (imageWidth * ratio);
        // Rounds the image width down to a whole number of dp. In the example, 629 px becomes 314
        // dp and then 628 px; the height becomes 524 px the same way.
        dWidth = (int) (dWidth/metrics.density);
        dWidth *= metrics.density;

        int dHeight = (int) (imageHeight * ratio);
        dHeight = (int) (dHeight/metrics.density);
        dHeight *= metrics.density;

        /* 閉じるボタン領域のpx目のサイズ */
        int closeBarHeight = (int) (textLinkHeight * ratio);

        // the main container view
        LinearLayout l = new LinearLayout(activity);
        // Vertical stacking gives, top to bottom, the close bar, the image frame and the label
        // bar.
        l.setOrientation(LinearLayout.VERTICAL);
        Drawable bg = controller.getDialogBackgroundImage();
        // Without a custom background, a two-element array selects the gradient branch of
        // borderedBackgroundShape; the zero values inside it are never read.
        if (bg == null) {
            int[] colors = new int[2];
            l.setBackgroundDrawable(borderedBackgroundShape(colors, 0xffffffff));
        } else {
            l.setBackgroundDrawable(bg);
        }
        // Being clickable, the box consumes taps, so taps inside it do not fall through to the
        // mask's close listener.
        l.setClickable(true);
        l.setLayoutParams(new LinearLayout.LayoutParams(lWidth, lHeight));
        l.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);


        //=====================================================================
        // 閉じるバー
        //=====================================================================
        
        // The close bar includes the close button.
        RelativeLayout controlBar = new RelativeLayout(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(kMATCH_PARENT, closeBarHeight);
        controlBar.setLayoutParams(layoutParams);
        
        /* 閉じるボタン */
        // Shared by the close button and the outer mask.
        View.OnClickListener onClickCloseButton = new DialogCloseButtonClickListener(this, controller, dlg);
    
        ImageView btn = new ImageView(activity);
        // The button is inset by padding on each side of the bar and is twice as wide as it is
        // high; in the example the bar is 67 px, giving a 118×59 px button.
        int cbsz = closeBarHeight - 2 * padding;
        RelativeLayout.LayoutParams clayout = new RelativeLayout.LayoutParams(cbsz*2, cbsz);
        clayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        clayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        clayout.rightMargin = padding;
        clayout.bottomMargin = padding;
        btn.setLayoutParams(clayout);
        // 必要ならボタンの背景を変更
        Drawable buttonImage = controller.getDialogCloseButtonImage();
        if (buttonImage == null) {      // not set
            // The generated bitmap is the same size as the button, so the image is not scaled.
            btn.setImageBitmap(_makeCloseButtonBitmap(cbsz*2, cbsz, metrics));
        } else {
            btn.setImageDrawable(buttonImage);
        }

        btn.setOnClickListener(onClickCloseButton);


        // 外側のマスク部分のクリックでも閉じる
        outerLayout.setOnClickListener(onClickCloseButton);
        // Clicks on the mask use the same listener as the button, so both report to
        // dialogCloseButtonWasClicked.
        outerLayout.setClickable(true);
        
        //=====================================================================
        // カバー
        //=====================================================================
        FrameLayout cover = new FrameLayout(activity);

        // Left empty until the first image tap, when makeCoverForFrame fills it; the click result
        // listener reads it through clickResultListener.coverInfo.
        final CoverInfo connectingInfo = new CoverInfo();
        DialogClickAgentResultListenerImpl clickResultListener = new DialogClickAgentResultListenerImpl();
        clickResultListener.coverInfo = connectingInfo;
        clickResultListener.buttonParent = cover;
        
        // Filled by makeCoverForWaitImage and read by the image loader listener to remove the wait
        // cover.
        final CoverInfo waitImageInfo = new CoverInfo();
        
        /* 広告部分クリック */
        View.OnClickListener clickableOnClickListener = new DialogInnerViewClickListener(this, cover, connectingInfo, controller, clickResultListener, dlg);

        // 広告画像の本体。読み込みまでは待機用のカバーをかぶせる
        ImageView imageView = new ImageView(activity);
        // The listener is attached now, but the image stays non-clickable until the loader
        // listener enables it after an image arrives.
        imageView.setOnClickListener(clickableOnClickListener);

        FrameLayout.LayoutParams layoutParamCover = new FrameLayout.LayoutParams(dWidth, dHeight);
        /* 上部へ */
        layoutParamCover.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        imageView.setLayoutParams(layoutParamCover);
        // click being blocked
        imageView.setClickable(false);


        // Frame and image share the rounded dp size, so the covers later sized from the frame
        // match the image exactly.
        cover.setLayoutParams(new LinearLayout.LayoutParams(dWidth, dHeight));

        /* 閉じるバー2 左部分　*/
        RelativeLayout controlBar2 = new RelativeLayout(activity);
        LinearLayout.LayoutParams layoutParam2 = new LinearLayout.LayoutParams(kMATCH_PARENT, closeBarHeight);
        controlBar2.setLayoutParams(layoutParam2);

        // opt out 用ボタン
        View.OnClickListener onClickOptOutLinkButton = new DialogOptOutLinkButtonClickListener(this, controller);

        ImageView imageView2 = new ImageView(activity);
        // The label is 100 dp wide and 12·ratio high; the bitmap is drawn at the same size.
        RelativeLayout.LayoutParams clayout2 = new RelativeLayout.LayoutParams((int) (100f * metrics.density), (int) (12.0f * ratio));
        clayout2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        clayout2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        clayout2.leftMargin = padding * 3;
        clayout2.bottomMargin = 0;
        imageView2.setLayoutParams(clayout2);
        imageView2.setImageBitmap(_makeOptoutLinkButtonBitmap((int) (100f * metrics.density), (int) (12.0f * ratio), metrics));
        imageView2.setOnClickListener(onClickOptOutLinkButton);
        
        //=====================================================================
        // レイアウト
        //=====================================================================
        dlg.setContentView(outerLayout);
        // Children are added after setContentView; the nesting is mask, then box, then bars and
        // frame.
        outerLayout.addView(l);

        // Adding order sets the vertical order inside the box: close bar first, then the frame,
        // then the label bar.
        l.addView(controlBar);
        controlBar.addView(btn);

        l.addView(cover);
        // The image is added to the frame before the wait cover, so the cover is drawn on top of
        // it.
        cover.addView(imageView);

        // 画像の読み込み待ちのカバー
       final LinearLayout waitImageCover = makeCoverForWaitImage(cover, dWidth, dHeight, waitImageInfo, content.getExpandAltText(), clickableOnClickListener);

        // This listener needs contentView's parent to be the frame when the result arrives,
        // because it removes the wait cover through that parent.
        DialogImageLoaderResultListenerImpl imageResultListener = new DialogImageLoaderResultListenerImpl();
        imageResultListener.contentView = imageView;
        imageResultListener.coverInfoForWaitImage = waitImageInfo;
        imageResultListener.controller = controller;

        controller.setDialogImageLoaderResultListener(imageResultListener);
        // A FrameLayout gives children added without layout params MATCH_PARENT, so the wait cover
        // spans the whole frame.
        cover.addView(waitImageCover);

        // 広告表記
        l.addView(controlBar2);
        controlBar2.addView(imageView2);

        // The dialog is returned unshown; showing it is left to the caller.
        return dlg;
    }


/**
 * 閉じるボタンのイメージ表示用
 */
    private static Bitmap _makeCloseButtonBitmap(int w, int h, DisplayMetrics metrics) {
        // Draws a rounded rectangle with a translucent fill, centred title text and a faint
        // outline, all on a cleared ARGB bitmap of exactly w×h.
        Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(dst);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);

        // Clears with CLEAR mode, so the corners outside the rounded path stay fully transparent.
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Path path = new Path();
        path.reset();

        {
          // 長方形
            RectF r = new RectF(0, 0, w, h);

            // 0 is square and half of the height is round
            float radius = (float) Math.floor(r.height() * 0.16f);
            
            // The same path is used for both the fill and the outline. For h=59 the corner radius
            // is floor(9.44)=9.
            path.addRoundRect(r, radius, radius, Path.Direction.CW);
        }

        {
        	// Alpha 204 of 255 makes the fill about 80% opaque.
        	p.setARGB(204, 163, 196, 239);
            p.setStyle(Style.FILL);
            c.drawPath(path, p);
        }
        {
        	p.setARGB(204, 51, 51, 51);
            p.setTextAlign(Align.CENTER);
            // The text size is in dp scaled to pixels; a baseline at 65% of the height roughly
            // centres cap-height text vertically.
            p.setTextSize(11.0f * metrics.density);
            c.drawText(getTitleOfCloseButton(), 
                w/2.0f, 
                h * 0.65f, 
                p);
        }
        {
            // The outline is drawn last and is one dp wide, so it sits over the fill's edge.
            p.setARGB(51, 0, 0, 0);
            p.setStyle(Style.STROKE);
            p.setStrokeWidth(1.0f * metrics.density);
            c.drawPath(path, p);
        }
            
        return dst;
    }
    
    
    /**
     * CloseButton用のTitleを返す。
     * 
     * @return CloseButton用のTitle
     */
    static String getTitleOfCloseButton() {

        // Drawn into the close button bitmap by _makeCloseButtonBitmap.
        return "Close";
    }


/**
 * OPT OUTリンク用のイメージ表示
 */
    private static Bitmap _makeOptoutLinkButtonBitmap(int w, int h, DisplayMetrics metrics) {
        // Draws only left-aligned text on a cleared bitmap, with its baseline at 80% of h so the
        // descenders fit inside the bitmap.
        Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(dst);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);

        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        {
        	p.setARGB(204, 51, 51, 51);
            p.setTextAlign(Align.LEFT);
            p.setTextSize(9.0f * metrics.density);

            // The label text ends with TM_MARK_TEXT.
            c.drawText("Ads by Corvan" + TM_MARK_TEXT,
                0, 
                h * 0.8f, 
                p);
       }
        return dst;
    }

    
    /**
     * ダイアログ背後のマスク色を返す。
     * 
     * @return マスク色
     */
    static int getMaskColor() {

        // Alpha 0x88 makes the mask translucent black, so the activity stays visible behind the
        // dialog.
        return 0x88000000;
    }
    
    /**
     * The trademark sign appended to the ad label text.
     */
    private static final String TM_MARK_TEXT = "\u2122";


    /**
     * Receives the loaded ad image and replaces the wait cover with it; createDialog fills all
     * three fields before registering this listener with the controller.
     */
    static class DialogImageLoaderResultListenerImpl implements SpotLoader.DialogImageLoaderResultListener {

    SpotLoader  controller;
    ImageView   contentView;

    // hidden once the image is loaded
    CoverInfo   coverInfoForWaitImage;

    @Override
    public void didReceiveResult(DialogImageContent content) {
        // Set the image content and remove the wait cover
        if ((content != null) && ((content.getImageCount() > 0))) {
            // Several frames become a looping animation; a single frame is set as a still bitmap.
            if (content.getImageCount() > 1) {
                final AnimationDrawable anim = AdDialogBuilder._makeAnimationDrawable(content, controller.getActivity());
                contentView.setImageDrawable(anim);

                anim.setOneShot(false);
                contentView.post(new Runnable() {
                    @Override
                    public void run() {
                        anim.start();
                    }
                });
            } else {
                Bitmap image = content.getImageAt(0);
                contentView.setImageBitmap(image);
            }

            // The image only starts taking taps here; removing the wait cover through the image's
            // parent relies on both views being children of the same frame.
            contentView.setClickable(true);
            ((ViewGroup) contentView.getParent()).removeView(coverInfoForWaitImage.layout);
        } else {
            // A null or empty result only stops the spinner; the wait cover and its alt text stay
            // in place.
            coverInfoForWaitImage.activityIndicator.setBackgroundDrawable(null);
        }
    }

    }

    /** Views of a cover laid over the dialog image. */
    static class CoverInfo {
        /**
         * layout is the cover's root, textView its message and activityIndicator the view that
         * holds the spinner animation.
         */
        LinearLayout layout;
        TextView textView;
        View activityIndicator;
    }

    /**
     * Hears the second click's result, which SpotLoader reports from its scheduler thread as well
     * as from the UI thread, and brings each change to the UI thread through buttonParent.
     */
    static class DialogClickAgentResultListenerImpl implements SpotLoader.DialogClickAgentResultListener {
        /**
         * Both fields are set in createDialog. coverInfo is only filled once makeCoverForFrame has
         * run, which DialogInnerViewClickListener does before this listener is registered.
         */
        CoverInfo coverInfo;
        FrameLayout buttonParent;

        @Override
        public void didReceiveResult() {
            // Posting through buttonParent moves the work to the UI thread, whichever thread
            // reports the result.
            buttonParent.post(new LogLevelRunnable(this));
        }

        @Override
        public void didFailToLoad() {
            // The error change is also posted, because views may only be changed on the UI thread.
            buttonParent.post(new ErrorRunnable(this));
        }

        /**
         * Turns the Connecting cover into an error message and keeps it in place over the image.
         */
        static class ErrorRunnable implements Runnable {

            ErrorRunnable(DialogClickAgentResultListenerImpl impl) {
        		this.impl = impl;
        	}
            private final DialogClickAgentResultListenerImpl impl;
    
            @Override
            public void run() {
                // Clearing the background removes the spinner animation and leaves the view empty.
                impl.coverInfo.activityIndicator.setBackgroundDrawable(null);

                // The text replaces "Connecting ..." on the same cover.
                impl.coverInfo.textView.setText("Network error");
        
                // consume further clicks on the cover
                impl.coverInfo.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Config.LOG_LEVEL_ > 0) {
                            new StringBuilder().append("coverInfo.layout clicked:").append(impl.coverInfo.layout);
                        }
                    }
                });
            }
        }

        static class LogLevelRunnable implements Runnable {

            LogLevelRunnable(DialogClickAgentResultListenerImpl impl) {
        		this.impl = impl;
        	}
            private final DialogClickAgentResultListenerImpl impl;
    
            @Override
            public void run() {
            	final int mLevel = Config.LOG_LEVEL_;
            }
        }
    }

    /** The Close button and the mask close the dialog. */
    static class DialogCloseButtonClickListener implements View.OnClickListener {
        /**
         * Holds the dialog so the controller can be told which dialog was closed.
         */
        private final AdDialogBuilder builder;
        private final SpotLoader controller;
        private final Dialog dialog;

        DialogCloseButtonClickListener(AdDialogBuilder builder, SpotLoader controller, Dialog dialog) {
            this.builder = builder;
            this.controller = controller;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // Passes the currently touched spot from the controller along with the dialog and the
            // clicked view.
            controller.dialogCloseButtonWasClicked(dialog, v, controller.getActiveDialogTouchedSpot());
        }
    }

    /** A tap on the image shows the Connecting cover and sends the second click. */
    static class DialogInnerViewClickListener implements View.OnClickListener {
        /**
         * cover and connectingInfo are the frame and the empty CoverInfo from createDialog;
         * resultListener already points at both.
         */
        private final AdDialogBuilder builder;
        private final FrameLayout cover;
        private final CoverInfo connectingInfo;
        private final SpotLoader controller;
        private final DialogClickAgentResultListenerImpl resultListener;
        private final Dialog dialog;

        DialogInnerViewClickListener(AdDialogBuilder builder, FrameLayout cover, CoverInfo connectingInfo,
                SpotLoader controller, DialogClickAgentResultListenerImpl resultListener, Dialog dialog) {
            this.builder = builder;
            this.cover = cover;
            this.connectingInfo = connectingInfo;
            this.controller = controller;
            this.resultListener = resultListener;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // The order matters: the cover must exist and connectingInfo must be filled before the
            // result listener can fire. The new clickable cover fills the frame, so later taps
            // land on it rather than on the image.
            makeCoverForFrame(cover, connectingInfo);
            controller.setDialogClickAgentResultListener(resultListener);
            controller.dialogImageWasClicked(dialog, v, controller.getActiveDialogTouchedSpot());
        }
    }

    /** The "Ads by" label opens the opt-out page. */
    static class DialogOptOutLinkButtonClickListener implements View.OnClickListener {
        /**
         * Only the controller is used; opening the page is handed to it.
         */
        private final AdDialogBuilder builder;
        private final SpotLoader controller;

        DialogOptOutLinkButtonClickListener(AdDialogBuilder builder, SpotLoader controller) {
            this.builder = builder;
            this.controller = controller;
        }

        @Override
        public void onClick(View v) {
            // A tap on the label bitmap goes straight to the controller.
            controller.openOptoutInfoPage();
        }
    }
}
