/*
 * Drives an IconLoader keyed by slot index and serves as its IconHandler for every slot. The
 * expected call order is construct, setupIconLoader, addIcon for each slot view, then start; stop
 * and start follow pause and resume, and release clears all state. Each accepted LinearLayout gets
 * the next index, sends its clicks to the loader under that index, and is filled with image and
 * title when content for that index arrives. The activity is held only weakly, and loader
 * callbacks reach the UI thread through it. A one-shot callback reports the first content
 * delivery.
 */
package jp.maru.mrd.astawall;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import jp.maru.mrd.IconContent;
import jp.maru.mrd.IconHandler;
import jp.maru.mrd.IconLoader;
import jp.maru.mrd.IconLoader.URLOpener;

/**
 * Asta iconの管理を行うクラス
 */
public class MrdAstaWallIconAd implements
  IconHandler<Integer> {
  /** ログのログタグに用いる */
  protected static final String LOG_TAG_ = "jp.maru.mrd.astawall";
  
  /** アイコンローダ */
  IconLoader<Integer> mIconLoader;
  
  /** アイコンローダに登録したアイコン数 */
  private int mIconCount;  
  
  /** アクティビティへの弱参照 */
  private WeakReference<Activity> mActRef;  
  
  /** コンテキスト */
  Context mContext;    
  
  /** メディアコード */
  String mMediaCode;
    
  /** インターバル */
  int refreshInterval;
  
  /** 最初のアイコンのコンテンツが読み込まれた時に一度だけ呼び出すコールバック */
  private Runnable mLoadedCallback;  
  
  /** アイコンレイアウトを保持しておくリスト */
  ArrayList<LinearLayout> mIconLayouts;
  
  /**
   * コンストラクタ<br/>
   * メインスレッドからのみ呼び出すこと
   * @param activity アクティビティ
   * @param context コンテキスト 
   * @param mediacode 媒体コード
   * @param refreshInterval 
   */
  public MrdAstaWallIconAd(
      Activity activity, Context context, String mediacode, int refreshInterval) {
    // All later runOnUiThread calls go through this weak reference.
    mActRef = new WeakReference<Activity>(activity);
    mContext = context;
    mMediaCode = mediacode;    
    this.refreshInterval = refreshInterval;
  }
  
  /**
   * 最初のアイコンのコンテンツが読み込まれたときに呼び出すコールバックを登録する
   * @param callback
   */
  public void setLoadedCallback(Runnable callback) {
    // The callback is cleared once it has run, so it fires for the first delivery only.
    mLoadedCallback = callback;    
  }
  
  /**
   * アイコンローダの初期化<br/>
   * メインスレッドから呼び出すこと
   */
  public void setupIconLoader() {
    // 一旦初期化
    mIconCount = 0;
    // When called on the main thread, as the activity does, runOnUiThread runs the runnable at
    // once, so the loader exists on return; from another thread it is posted, and addIcon calls
    // made before it runs return early.
    mIconLoader = null;    
    
    // IconLoaderはUIスレッドで生成する
    mActRef.get().runOnUiThread(new Runnable() {
      public void run() {
        mIconLoader = new IconLoader<Integer>(mContext, mMediaCode, MrdBuild.VERSION);        
      }
    });
  }  
  
  
  /**
   * オプトアウト情報ページの表示
   */
  public void openOptoutInfoPage() {
    if(mIconLoader == null) {
      return;
    }
    // Requests made while the loader is handling an icon touch are dropped.
    if(mIconLoader.hasActiveTouchProcess()) {
      // タッチ処理中は終了
      return;
    }
    try {      
      // The static optoutInformationUrl method is found by reflection and invoked with a null
      // target; if the loader class lacks it, the exception is swallowed and nothing opens.
      Method method = IconLoader.class.getMethod("optoutInformationUrl");
      final Object url = method.invoke(null);        
      // The opener is fetched on the calling thread and null-checked later on the UI thread.
      final URLOpener opener = mIconLoader.getURLOpener(); 
      mActRef.get().runOnUiThread(new Runnable() {
        public void run() {
          if(opener == null) {
            return;
          }
          opener.openURL((String)url);          
        }
      });

    } catch (NoSuchMethodException e) {
      // 現在のiconLoaderにはまだメソッドが実装されていない
    } catch (IllegalAccessException e) {      
    } catch (InvocationTargetException e) {
    }
  }
  
  /**
   * Viewを指定の透明度でアニメーションさせる
   * @param imageContainer
   * @param alpha
   * @param duration
   */
  final void startAlphaAnime(View imageContainer, float alpha, long duration) {
    // From and to alpha are equal, so the view holds that alpha for the duration and, with
    // fillAfter false, reverts afterwards; a press dims it to 0.5 for up to 500 ms, and release
    // ends that with a 0 ms animation at full alpha.
    AlphaAnimation alphaAnim = new AlphaAnimation(alpha, alpha);
    alphaAnim.setDuration(duration);
    alphaAnim.setFillAfter(false);
    imageContainer.startAnimation(alphaAnim);
  }
  
  /**
   * アイコンを登録する
   * @param v
   */
  public void addIcon(View v) {
    // Icons added before setupIconLoader has created the loader are silently ignored.
    if(mIconLoader == null) {
      return;
    }
    if(v == null) {
      return;
    }
    
    // LinearLayoutのみサポート
    if(!(v instanceof LinearLayout)) {
      return;
    }
    // Rejected views never take an index, so list positions and loader indices stay aligned.
    LinearLayout iconLayout = (LinearLayout)v; 
    
    // レイアウトのクリックリスナを登録
    final int iconIndex = mIconCount;
    iconLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View button) {
        // The index captured when this layout was added selects which icon the loader opens.
        mIconLoader.startTouch(iconIndex);
      }
    });
    
    iconLayout.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View imageContainer, MotionEvent event) {
        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          startAlphaAnime(imageContainer, 0.5f, 500);
          break;
        case MotionEvent.ACTION_UP:
          startAlphaAnime(imageContainer, 1f, 0);
          break;
        }
        // Returning false leaves the event unconsumed so the click listener still fires.
        return false;
      }
    });
    
    if(mIconLayouts == null) {
      mIconLayouts = new ArrayList<LinearLayout>();
    }
    // This view's list position equals iconIndex, because the list and mIconCount grow together.
    mIconLayouts.add(iconLayout);
    
    // IconLoaderに登録
    mIconLoader.putIconHandler(mIconCount, this);
    
    ++mIconCount;
    
  } 
  
  /**
   * 解放する
   */
  public void release() {
    // Loading stops before the handlers are removed.
    if(mIconLoader != null) {
      mIconLoader.stopLoading();
      // Handler indices run from 0 to mIconCount − 1, matching what addIcon registered.
      for(int i = 0; i < mIconCount; ++i) {
        mIconLoader.removeIconHandler(i);
      }      
    }
    // Full reset so setupIconLoader and addIcon can rebuild from index 0.
    mIconLoader = null;
    mIconLayouts = null;
    mIconCount = 0;
    mLoadedCallback = null;
  }  
  
  /**
   * 開始する
   */
  public void start() {
    // Does nothing before setupIconLoader or after release.
    if(mIconLoader != null) {
      mIconLoader.startLoading();  
    }    
  }
  
  /**
   * 停止する
   */
  public void stop() {
    if(mIconLoader != null) {
      mIconLoader.stopLoading();
    }
  }
  
  /**
   * イベント処理
   */
  @Override
  public void iconLoaderDidReceiveContent(IconLoader<Integer> loader,
      final Integer index, final IconContent content) {
    // The loader may call this off the main thread, so view updates are posted to the UI thread.
    mActRef.get().runOnUiThread(new Runnable() {
      public void run() {
        if(mIconLayouts == null) {
          return;
        }
        // Deliveries after release, or for an index with no layout, are ignored.
        if(mIconLayouts.size() <= 0 || index >= mIconLayouts.size()) {
          return;
        }
        LinearLayout iconLayout = mIconLayouts.get(index);     
        if(iconLayout == null) {
          return;
        }
        // Child views are found by tag, so a slot without an "iconImage" or "title" tag keeps that
        // part blank.
        ImageView iconImage = (ImageView)iconLayout.findViewWithTag("iconImage");        
        if (iconImage != null) {
          if(content.getImageCount() > 1) {
            // アニメ付きGIF
            AnimationDrawable ad = new AnimationDrawable();
            // getDelayAt is treated as a running total, and each frame lasts the difference from
            // the previous total; delays 100, 250, 400 give frames of 100, 150 and 150 ms.
            int prevdelay = 0;
            for(int i = 0; i < content.getImageCount(); ++i) {
              ad.addFrame(new BitmapDrawable(mContext.getResources(), content.getImageAt(i)),
                  content.getDelayAt(i) - prevdelay);
              prevdelay = content.getDelayAt(i);
            }
            // The animation loops forever.
            ad.setOneShot(false);
            iconImage.setImageDrawable(ad);
            ad.start();
          } else {
            // 静止画
            iconImage.setImageBitmap(content.getIcon());
          }
        }
          
        TextView titleText = (TextView)iconLayout.findViewWithTag("title");
        if(titleText != null) {
          titleText.setText(content.getTitle());
        }
      }        
    });
    // This runs on the loader's calling thread, not inside the posted UI runnable; the field is
    // cleared before running so it fires only once.
    if (mLoadedCallback != null) {
      final Runnable callback = mLoadedCallback;
      mLoadedCallback = null;
      callback.run();
    }
    
  }

  /**
   * Clear and failure events leave the slot's views unchanged.
   */
  @Override
  public void iconLoaderClearContent(IconLoader<Integer> loader, Integer index) {
  }

  @Override
  public void iconLoaderDidFailToLoad(IconLoader<Integer> loader, Integer index) {
  }
}
