/*
 * Draws a translucent tab with an info symbol and the text "privacy policy", sized by screen
 * density, and asks the activity to open the opt-out page when a press starts and ends inside the
 * tab. All sizes are computed once in the constructor. Touch handling tracks whether the finger is
 * inside the tab, draws a highlight while it is, and redraws only when that state changes. Every
 * touch event is consumed.
 */
package jp.maru.mrd.astawall;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * プライバシーポリシーを表示するViewクラス
 */
public class MrdAstaWallPrivacyMark extends View {
  
  /**
   * Base text size, multiplied by display density in the constructor.
   */
  public static final float DEFAULT_TITLE_TEXT_SIZE       = 9;
  public static final Paint.Align DEFAULT_TITLE_TEXT_ALIGN = Paint.Align.CENTER;
  
  private static final String INFO_MARK_TEXT =    "\u24d8";
  
  private Paint _privacyTextPaint = new Paint();
  private Paint _highlightPaint = new Paint();
  /**
   * This value is replaced in the constructor.
   */
  private Rect _privacyMarkBounds = new Rect(52, 1, 66, 15);
  private Path _privacyMarkPath = new Path();
  private Paint _privacyPaint = null;
  private MrdAstaWallActivity _parentActivity;
  private boolean _isInTouched = false;
  private int _privacyMarkPositionY;
  private int _privacyMarkPositionX;
  private Resources _resources;
  
  public MrdAstaWallPrivacyMark(MrdAstaWallActivity act, AttributeSet attrs) {
    super(act, attrs);
    
    _parentActivity = act;
    _resources = act.getResources();
    
    // The display density scales every size below; at density 2 a 9-unit text becomes 18 px.
    float zoomRate = _resources.getDisplayMetrics().density;
    
    _privacyTextPaint.setTextAlign(DEFAULT_TITLE_TEXT_ALIGN);
    _privacyTextPaint.setTextSize(DEFAULT_TITLE_TEXT_SIZE * zoomRate);
    _privacyTextPaint.setAntiAlias(true);
    _privacyTextPaint.setFilterBitmap(true);
    // The text is white at alpha 175 of 255.
    _privacyTextPaint.setARGB(175, 255, 255, 255);
    _privacyTextPaint.setStrokeWidth(0.1f);
    
    _privacyPaint = new Paint();    
    // The tab background is translucent black, and the highlight drawn over it is translucent
    // white.
    _privacyPaint.setColor(0x33000000);
    _highlightPaint.setColor(0x88ffffff);
    
    // The tab is 70 units wide and 1.2 times the text size tall; at density 2 that is 140 by 21
    // px, after 21.6 is truncated.
    _privacyMarkBounds = new Rect(
        0, 
        0,
        (int) (70 * zoomRate), 
        (int) (DEFAULT_TITLE_TEXT_SIZE * zoomRate * 1.2f));
    
    // The baseline sits at 0.9 times the text size, and x is the tab centre because the text is
    // centre-aligned; at density 2 that gives (70, 16).
    _privacyMarkPositionY = (int) (DEFAULT_TITLE_TEXT_SIZE * zoomRate * 0.9f);
    _privacyMarkPositionX = _privacyMarkBounds.width() / 2;
    
    // privacy-markの形を設定
    Rect r = new Rect(0, 0, _privacyMarkBounds.bottom, _privacyMarkBounds.bottom);
    // A square with side equal to the tab height, used for the corner arc.
    RectF rf = new RectF(r);
    
    _privacyMarkPath.reset();
    _privacyMarkPath.moveTo(_privacyMarkBounds.left, _privacyMarkBounds.top);
    _privacyMarkPath.lineTo(_privacyMarkBounds.left,
        _privacyMarkBounds.top + _privacyMarkBounds.bottom / 2);
    // The arc sweeps −90° from 180°, running from the square's left midpoint to its bottom
    // midpoint, so the tab's bottom-left corner is rounded.
    _privacyMarkPath.addArc(rf, 180, -90);
    _privacyMarkPath.lineTo(_privacyMarkBounds.right, _privacyMarkBounds.bottom);
    _privacyMarkPath.lineTo(_privacyMarkBounds.right, _privacyMarkBounds.top);
    _privacyMarkPath.lineTo(_privacyMarkBounds.left, _privacyMarkBounds.top);
  }
    
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Drawing order is background, text, then the highlight on top while touched.
    canvas.drawPath(_privacyMarkPath, _privacyPaint);
    
    canvas.drawText(
        INFO_MARK_TEXT + "privacy policy", 
        _privacyMarkPositionX, 
        _privacyMarkPositionY,
        _privacyTextPaint);
    
    if(_isInTouched) {
      canvas.drawPath(_privacyMarkPath, _highlightPaint);
    }
  }
  
  /**
   * プライバシーポリシーのページを表示する処理を呼び出す
   */
  private void _processTouchUp() {
    // Opening the page depends on the parent activity passed to the constructor.
    if(_parentActivity == null) {
      return;
    }
    _parentActivity.openOptoutInfoPage();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float tx = event.getX();
    float ty = event.getY();
    // Bounds start at (0,0), the same origin as getX and getY, so the test matches the drawn tab.
    boolean isInPrivacyMark = _privacyMarkBounds.contains((int) tx, (int) ty);
    
    boolean oldIsInTouched = _isInTouched;
    
    switch(event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      if(isInPrivacyMark) {
        _isInTouched = true;
      }
      break;
    case MotionEvent.ACTION_UP:
      // The page opens only on release inside the tab while the touched flag is set.
      if(isInPrivacyMark && _isInTouched) {
        _processTouchUp();
      }
      _isInTouched = false;
      break;
    case MotionEvent.ACTION_MOVE:
      // Moving inside the tab sets the flag even if the press began outside, and moving out clears
      // it.
      if(isInPrivacyMark) {
        _isInTouched = true;
      } else {
        _isInTouched = false;
      }
      break;
    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_OUTSIDE:
      _isInTouched = false;
      break;
    }
    
    // Redraw happens only when the highlight state changes.
    if(oldIsInTouched != _isInTouched) {
      invalidate();
    }
    
    // Returning true keeps the view receiving the rest of each gesture.
    return true;
  }  
}
