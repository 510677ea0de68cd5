/*
 * Shows a full-screen wall of icon ads with a gradient title bar and a privacy mark in its
 * top-right corner. onCreate picks a portrait or landscape layout by name, styles the title bar,
 * adds the privacy mark, then builds an MrdAstaWallIconAd from the "id" intent extra and registers
 * the icon slot views found in the layout. Resume, pause and destroy start, stop and release that
 * ad object. The back key and the close button both finish the activity. The privacy mark calls
 * back into openOptoutInfoPage, which passes the request to the ad object.
 */
package jp.maru.mrd.astawall;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * ウォールページを表示するActivity
 */
public class MrdAstaWallActivity extends Activity {
  
  /**
   * Start and end ARGB colours of the title bar gradient, painted left to right.
   */
  private final static int TITLE_DEFAULT_COLOR_START  = 0xff2fc7db;
  private final static int TITLE_DEFAULT_COLOR_END    = 0xff0f9bd9;
  /**
   * Layout names are resolved with getIdentifier at runtime, so the app must ship layouts with
   * exactly these names.
   */
  private static final String LAYOUT_FILE_NAME_P = "mrd_asta_wall";
  private static final String LAYOUT_FILE_NAME_L = "mrd_asta_wall_l";
  /**
   * Slots mrd_asta_wall_icon1 through mrd_asta_wall_icon20 are probed, and any the layout lacks
   * are skipped.
   */
  private static final int MAX_ICON = 20;
  
  /**
   * Stays null when no "id" extra is given, so every use below checks for null first.
   */
  private MrdAstaWallIconAd       iconAd;

  /** 
   * onCreate
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // タイトルバーを消す
    requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
    
    // ステータスバーを消す
    getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
    // 画面の向きを検出してレイアウトファイルを決定
    String layoutname = LAYOUT_FILE_NAME_P;
    // Only landscape picks the _l layout; every other orientation value keeps the portrait one.
    if(getResources().getConfiguration().orientation 
        == Configuration.ORIENTATION_LANDSCAPE) {
      layoutname = LAYOUT_FILE_NAME_L;
    }
    int resid = getResources().getIdentifier(layoutname, "layout", 
        getPackageName());
    setContentView(resid);
    // Both setup calls look up the title view inside the layout just set, so they must run after
    // setContentView.
    setupTitleBar();
    setupOptoutLink();
    // Only the Context of the content root is used, to build the ad object.
    setupIconAd((ViewGroup)findViewById(android.R.id.content));
  }
  
  /**
   * opt-outページを開く
   */
  protected void openOptoutInfoPage() {
    // No ad object exists when the intent had no "id" extra, so the link does nothing.
    if(iconAd == null) {
      return;
    }    
    iconAd.openOptoutInfoPage();
  }
  
  /**
   * クローズボタンクリック時に呼ばれる
   * @param view
   */
  public void onClickClose(View view) {
    closeActivity();
  }
  
  /**
   * AstaWallを閉じる
   */
  private void closeActivity() {
    finish();
  }
  
  /**
   * 戻るボタンクリック時に呼ばれる
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event){ 
    // Back is consumed by returning true, so the default back handling never runs; other keys go
    // to the superclass.
    switch(keyCode){ 
      case KeyEvent.KEYCODE_BACK:
        closeActivity();
        return true;
    } 
    return super.onKeyDown(keyCode, event);
  } 
  
  /**
   * タイトルバー設定
   */
  private void setupTitleBar() {
    GradientDrawable gd = new GradientDrawable(Orientation.LEFT_RIGHT,
        new int[] {TITLE_DEFAULT_COLOR_START, TITLE_DEFAULT_COLOR_END});
    View titlebar = findViewById(getResources().getIdentifier(
        "mrd_asta_wall_title", "id", getPackageName()));
    titlebar.setBackgroundDrawable(gd);
  }
  
  /**
   * opt-outボタン設定
   */
  private void setupOptoutLink() {
    // The cast requires the title view in both layouts to be a FrameLayout.
    FrameLayout titlebar =
      (FrameLayout)findViewById(getResources()
          .getIdentifier("mrd_asta_wall_title", "id", getPackageName()));
    
    // A full-size RelativeLayout is laid over the title bar so the mark can be placed with a left
    // margin.
    RelativeLayout rl = new RelativeLayout(this);
    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.FILL_PARENT, 
        RelativeLayout.LayoutParams.FILL_PARENT);
    rl.setLayoutParams(rlp);
    titlebar.addView(rl);
    
    MrdAstaWallPrivacyMark pmark = new MrdAstaWallPrivacyMark(this, null);
    // The mark is 70 by 40 dp, converted to pixels for this screen.
    int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
        70, getResources().getDisplayMetrics());
    int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
        40, getResources().getDisplayMetrics());
    RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(
        width, height);
     
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    // The left margin is the screen width in dp minus 70, converted back to pixels, so the mark
    // sits against the right edge; e.g. 720 px at density 2 gives 360 − 70 = 290 dp, a 580 px
    // margin.
    clp.setMargins((int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, (dm.widthPixels / dm.density) - 70,
        getResources().getDisplayMetrics()), 0, 0, 0);
    pmark.setLayoutParams(clp);
    rl.addView(pmark);
  }
  
  /**
   * アイコンリンク読み込み完了時に呼び出される
   */
  final void stopLoading() {
    // Reached through the loaded callback set in setupIconAd, at most once per ad object.
    this.runOnUiThread(new Runnable() {
      public void run() {
        
      }
    });
  }
  
  /**
   * IconLoader登録
   */
  private void setupIconAd(View contentView) {
    
    // msgidがない場合は無処理で返る
    String msgid = getIntent().getStringExtra("id");
    // Without an "id" extra no ads are set up, so lifecycle and opt-out calls become no-ops.
    if(msgid == null) {
      return;
    }
    
    // 既に初期化されていたら解放
    if(iconAd != null) {
      // A previous ad object is released first so its loader stops and drops its handlers.
      iconAd.release();
    }
    // IconAd生成
    iconAd = new MrdAstaWallIconAd(this, contentView.getContext(),
        msgid, 60 * 60);
    
    // IconLoader生成
    iconAd.setupIconLoader();
    
    // アイコンのコンテンツが最初に読み込まれたときのコールバックを登録
    iconAd.setLoadedCallback(new Runnable() {
      public void run() {
        stopLoading();
      }
    });
    
    // アイコンの登録
    for (int i = 0; i < MAX_ICON; ++i) {
      // Slot names are 1-based while the loop index starts at 0.
      int resid = getResources().getIdentifier("mrd_asta_wall_icon" + (i + 1),
          "id", getPackageName());
      // getIdentifier returns 0 for an unknown name, so missing slots are skipped.
      if (resid != 0) {
        View iconLayout = findViewById(resid);
        if (iconLayout != null) {
          iconAd.addIcon(iconLayout);
        }
      }
    }
    // Loading starts only after every slot is registered, so each slot index already has a
    // handler.
    iconAd.start();
  }
  
  /**
   * resume時に呼ばれる
   */
  @Override
  public void onResume() {
    super.onResume();
    // Restarts loading that onPause stopped.
    if(iconAd != null) {
      iconAd.start();
    }
  }
  
  /**
   * pause時に呼ばれる
   */
  @Override
  public void onPause() {
    super.onPause();
    // Stops loading while the activity is not in the foreground.
    if(iconAd != null) {
      iconAd.stop();
    }
  }
  
  /**
   * destroy時に呼ばれる
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops the loader and removes its handlers so they do not outlive the activity.
    if(iconAd != null) {
      iconAd.release();
    }
  }

}
