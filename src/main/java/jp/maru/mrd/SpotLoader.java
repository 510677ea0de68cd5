/*
 * Keeps a set of Spot banners filled with ad content. A single shared scheduler thread runs
 * refresh_main about once a second for each started loader. Until a session key exists, that
 * method first fetches the advertising ID and the key. After that it asks for the banner list once
 * per refresh interval, for every registered spot, while the screen is on and unlocked and no
 * dialog is showing. Each Spot holds a slot in a 50-entry static index table, and replies are
 * routed back to it by a phase-dependent index through contentLoaded. A banner tap goes through
 * processTouch, which may open a dialog and sends a click request for the landing URL. A later tap
 * on the dialog image can be deferred until that result arrives, and then sends a second click.
 * URL opening and dialog work is posted to the Handler of the thread that built the loader.
 */
package jp.maru.mrd;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Xml;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * インライン広告ローダークラス.
 * </br>
 * setRefreshIntervalで指定された秒数ごとにバナー情報をサーバから取得して、{@link Spot}に提供します.
 *
 */
public class SpotLoader {
    /** バージョン */
    public static final String VERSION = "2.0.0";

    /** バナー更新間隔の最小値 */
    public static final int REFRESH_INTERVAL_MIN = 10;

    /** バナー更新間隔の最大値 */
    public static final int REFRESH_INTERVAL_MAX = 1200;

    //Index slots shared by all loaders, from 0 to _MAX_INDEX.
    private static final int _MAX_INDEX = 49;
    /**
     * One flag per index slot, true while a Spot of any loader holds it. Only the two synchronized
     * static methods below touch it, so the class monitor guards it.
     */
    private static final boolean[] _sharedIndexSpaces = new boolean[_MAX_INDEX + 1];
    /**
     * A pool of one thread serves every loader. Periodic refreshes, banner image loads, click
     * requests and dialog-image waits all run one after another on it, so a blocking step such as
     * the 10 s advertising ID wait delays all the others.
     */
    private static ScheduledExecutorService _sharedScheduler =
            Executors.newScheduledThreadPool(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    // Named so the shared worker can be told apart from other threads in stack
                    // dumps.
                    t.setName("SpotLoader-SharedScheduler");
                    return t;
                }
            });

    /*package*/ final String _mediaCode;
    /*package*/ final Context _appContext;
    /**
     * Returned by getActivity, which URLOpenerImpl uses to start the browser intent.
     */
    private final Activity _activity;
    /**
     * Used with _keyguardManager only by _isAppScreenOpen, so refreshes pause while the screen is
     * off or locked.
     */
    private final PowerManager _powerManager;
    private final KeyguardManager _keyguardManager;

    /**
     * Keyed by identity, so two Spots that are equal() still get separate slots. Reads and writes
     * happen under this loader's monitor, except in handlerForKey and finalize.
     */
    private IdentityHashMap<Spot, _HandlerWithIndex> _handlersMap;
    /**
     * Created in the constructor, so it posts to the looper of the constructing thread. Opening
     * URLs, dismissing dialogs and dialog-image delivery all go through it.
     */
    private final Handler _appHandler;

    /**
     * Seconds between banner-list requests, kept within 10 to 1200 by setRefreshInterval. It also
     * caps the retry backoff in refresh_main.
     */
    private int _refreshInterval = 30; //sec.
    /**
     * Milliseconds of the last banner-list request. Zero makes the next tick request at once,
     * which is how refresh, putSpot and stopLoading force a reload.
     */
    private long _lastRefreshed = 0;
    /**
     * Volatile because the scheduler thread reads it in refresh_main while startLoading and
     * stopLoading write it on the caller's thread.
     */
    private volatile boolean _isStarted = false;
    /**
     * Futures of background work keyed by their Runnable (or ClickAgent), so stopLoading can
     * cancel them. A task drops its own entry through subtaskStarted once it starts, after which
     * it can no longer be cancelled this way.
     */
    private Map<Object, Future<?>> _activeTasks;

    /**
     * Time before which no session key request is sent, and the count of failed requests that sets
     * the next delay.
     */
    private long _nextRetryLoadSessionKey = 0;
    /**
     * Only incremented, never reset, so the backoff keeps growing for this loader until a key is
     * obtained.
     */
    private int _numRetryLoadSessionKey = 0;

    /**
     * Same backoff pair for the advertising ID lookup. refresh_main stops trying once the count
     * passes 4.
     */
    private long _nextRetryLoadPlayServices = 0;
    private int _numRetryLoadPlayServices = 0;

    /**
     * Time of the last accepted banner tap. Taps within 1000 ms of it are dropped.
     */
    private long _lastTouched = 0;

    /*package*/ static String _sessionKey = null;
    /*package*/ static String _advertisingId = null;
    /*package*/ static Boolean _shouldLimitAdTracking = null;

    /*package*/ URLOpener _urlOpener = new URLOpenerImpl(this);

    /**
     * The two dialog images are only stored here and returned by their getters.
     */
    private Drawable _dialogBackgroundImage = null;
    private Drawable _dialogCloseButtonImage = null;

    /**
     * Future of the click request started by the last tap. It is written and cleared under
     * _dialogClickPendingProcess, and it is non-null while the landing URL is still being fetched.
     */
    private Future<?> _pendingClickResult = null;

    /*package*/ Dialog _activeDialog = null;
    /**
     * Landing URL for the open dialog's second click. It is set from the handler's cached URL or
     * from a click result, and null makes processTouchDialogAfterResult report failure.
     */
    private String _activeDialogLpURL = null;
    /**
     * The task waiting for the dialog image, kept so a tap on the dialog can cancel it and
     * dialogImageLoaded can clear it.
     */
    private Runnable _activeDialogImageRunnable = null;
    /**
     * Spot and content of the tap that opened the current dialog. The content later supplies the
     * key for click2nd.
     */
    private Spot _activeDialogTouchedSpot = null;
    private SpotContent _activeDialogSpotContent = null;

    /**
     * Serves as the lock for the click-result handoff and holds at most one dialog tap deferred
     * until that result arrives.
     */
    private DialogClickPendingProcessHolder _dialogClickPendingProcess = null;

    /**
     * A private copy made by setUserAttributes. BannerListLoader sends it as a header on each
     * banner-list request.
     */
    private HashMap<String, String> _userAttributes;


    //event listeners
    private WillHandleTapOnSpotListener _willHandleTapOnSpotListener;
    /**
     * Optional callbacks, each may be null. The wrapper methods below print and swallow any
     * exception thrown by one. The boolean wrappers then return true, as if no listener were set.
     */
    private WillOpenURLListener _willOpenURLListener;
    private WillOpenURLAfterOpenDialogListener _willOpenURLAfterOpenDialogListener;
    private DialogDidCreatedListener _dialogDidCreatedListener;
    private DialogDidShowListener _dialogDidShowListener;
    private WillHandleDialogClickedListener _willHandleDialogClickedListener;
    private WillHandleDialogCloseButtonClickedListener _willHandleDialogCloseButtonClickedListener;
    private DialogClickAgentResultListener _dialogClickAgentListener;
    /*package*/ DialogImageLoaderResultListener _dialogImgLoaderListener;


    /*package*/ synchronized static int _findAndHoldFreeIndex() {
        // Linear scan under the class lock. It marks and returns the lowest free slot, or returns
        // -1 when all 50 are held, for example 3 when slots 0–2 are taken.
        for (int i = 0; i <= _MAX_INDEX; i++) {
            if (_sharedIndexSpaces[i] == false) {
                _sharedIndexSpaces[i] = true;
                return i;
            }
        }
        return -1;
    }
    /*package*/ synchronized static void _releaseIndex(int i) {
        // Called from removeSpot and finalize. The slot becomes free for any loader's next
        // putSpot.
        _sharedIndexSpaces[i] = false;
    }

    /**
     * Create Instance
     *
     * @param mediaCode              Media Code(Required)
     * @param attachedActivityContext attached Activity Context(Required)
     */
    public SpotLoader(String mediaCode, Activity attachedActivityContext) {
        // Validation happens before any field is set, so a rejected call leaves no partly built
        // loader.
        if (SpotLoader.isValidMediaCode(mediaCode) == false) {
            throw new IllegalArgumentException("Incorrect mediaCode was given" + mediaCode);
        }
        if (attachedActivityContext == null) {
            throw new IllegalArgumentException("Null appContext was given");
        }

        _activity = attachedActivityContext;
        _mediaCode = mediaCode;

        // Handler() binds to the current thread's Looper, so the constructor must run on a thread
        // that has one, normally the UI thread.
        _appHandler = new Handler();
        // Long-lived services and later requests use the application context, not the Activity.
        _appContext = attachedActivityContext.getApplicationContext();
        _powerManager = (PowerManager)_appContext.getSystemService(Context.POWER_SERVICE);
        _keyguardManager = (KeyguardManager)_appContext.getSystemService(Context.KEYGUARD_SERVICE);
        try {
            PackageInfo packageInfo;
            // Package info is handed to HttpAgent for its requests. If the package cannot be
            // found, the exception is ignored and nothing is registered.
            packageInfo = _appContext.getPackageManager().getPackageInfo(_appContext.getPackageName(),  0);
            HttpAgent.registerPackageInfo(packageInfo);
        } catch (PackageManager.NameNotFoundException e) {
        }

        this._handlersMap = new IdentityHashMap<Spot, _HandlerWithIndex>(5);
        // Wrapped as synchronized because entries are added on the caller's thread and removed on
        // the scheduler thread. Identity keys keep distinct Runnables apart.
        this._activeTasks = Collections.synchronizedMap(new IdentityHashMap<Object, Future<?>>());
        this._dialogClickPendingProcess = new DialogClickPendingProcessHolder();
    }

    /**
     * Check whether the given mediaCode is valid or not.
     * 
     * @param target
     * @return true: valid
     */
    public static boolean isValidMediaCode(String target) {
        // A valid code has 2 to 63 characters, all ASCII letters, digits, underscore, hyphen or
        // dot. "ab_1" passes, while "a" (too short) and "a b" (space) fail.
        if (target == null) {
            return false;
        }
        if (target.length() < 2) {
            return false;
        }
        if (target.length() > 63) {
            return false;
        }
        if (target.matches("^[a-zA-Z0-9_\\-\\.]+$") == false) {
            return false;
        }

        return true;
    }

    /**
     * バナー表示{@link Spot}を追加する.
     */
    /*package*/ synchronized boolean putSpot(Spot handler) {
        // A Spot already registered is left untouched and reported with false, so it keeps its
        // slot and content.
        _HandlerWithIndex handlerWithIndex = this._handlersMap.get(handler);
        if (handlerWithIndex != null) {
            return false;
        }

        // When all 50 slots are taken, a collection may finalize unreachable loaders, whose
        // finalize releases their slots. So after requesting one, the search is tried once more
        // before giving up.
        int idx = SpotLoader._findAndHoldFreeIndex();
        if (idx < 0) {
            System.gc();
            idx = SpotLoader._findAndHoldFreeIndex();
            if (idx < 0) {
                throw new RuntimeException("IconLoader(s) have too many handler. please remove at first.");
            }
        }
        handlerWithIndex = new _HandlerWithIndex(handler, idx);
        this._handlersMap.put(handler, handlerWithIndex);
        // The first registered spot forces a request on the next tick. refresh does nothing when
        // the loader has not been started.
        if (this._handlersMap.size() == 1) {
            this.refresh();
        }
        return true;
    }

    /**
     * 登録済みの{@link Spot}を除去する.
     */
    /*package*/ synchronized Spot removeSpot(Spot handler) {
        // Removal frees the slot at once but sends no clear callback to the spot. A banner reply
        // for that index later finds no handler and is dropped.
        _HandlerWithIndex handlerWithIndex = this._handlersMap.remove(handler);

        if (handlerWithIndex != null) {
            SpotLoader._releaseIndex(handlerWithIndex.getIndex());
            return handlerWithIndex.handler;
        }

        return null;
    }


    /**
     * バナー取得間隔(秒)を設定する
     *
     * @param interval REFRESH_INTERVAL_MIN ～ MAX　の間
     */
    public void setRefreshInterval(int interval) {
        // Bounds are inclusive: 10 and 1200 are accepted, 9 and 1201 throw, and the current
        // interval stays as it was.
        if (interval < REFRESH_INTERVAL_MIN || interval > REFRESH_INTERVAL_MAX) {
            throw new IllegalArgumentException("Refresh interval must be in range (REFRESH_INTERVAL_MIN to MAX)");
        }
        this._refreshInterval = interval;
    }

    /**
     * ユーザー属性を設定します。
     *
     * @param userAttributes ユーザー属性
     */
    public void setUserAttributes(HashMap<String, String> userAttributes) {
        if (userAttributes == null) {
            this._userAttributes = null;
            return;
        }
        // Copied, so later changes to the caller's map do not reach requests. The getter hands
        // back this copy itself.
        this._userAttributes = new HashMap<String, String>(userAttributes);
    }

    /**
     * 設定されたユーザー属性を取得する.
     */
    public HashMap<String, String> getUserAttributes() {
        return this._userAttributes;
    }

    /**
     * Lets the tap listener veto a tap before any state changes.
     */
    private boolean ensureHandleClickForSpot(Spot spot) {
        return this.willHandleTapOnSpot(spot);
    }

    /**
     * バナーがタップされた際のタッチ処理.
     * 拡張URLがあればダイアログを表示し、クリック先URLとダイアログ画像の取得を開始する.
     */
    /*package*/ void processTouchSpot(Runnable onEndAction, Spot spot) {
        // A Spot is both the target and the key of its own handler entry.
        this.processTouch(onEndAction, spot, spot);
    }

    /**
     * The tap on the content that key holds: a Spot, or an icon of IconLoader, whose spot is null.
     */
    /*package*/ synchronized void processTouch(Runnable onEndAction, Spot spot, Object key) {
        // The checks before _lastTouched is set drop a tap without effect. Each of them still runs
        // onEndAction so the caller's end-of-tap work happens.
        long now = System.currentTimeMillis();
        // Ignores taps while stopped and taps within a second of the last accepted one. With a tap
        // accepted at t, a tap at t+600 ms is dropped and one at t+1000 ms passes.
        if (this._isStarted == false || this._lastTouched + 1000L > now) {
            if (onEndAction != null) {
                onEndAction.run();
            }
            return;
        }
        // While an earlier click request is still running, new taps are dropped.
        if (this.hasActiveTouchProcess()) {
            if (onEndAction != null) {
                onEndAction.run();
            }
            return;
        }
        if (this.ensureHandleClickForSpot(spot) == false) {
            if (onEndAction != null) {
                onEndAction.run();
            }
            return;
        }
        // Only a tap that passed every check moves the debounce window.
        this._lastTouched = now;

        // An unregistered key is a caller error and throws. A registered spot with no content yet
        // simply ends the tap below.
        final _HandlerWithIndex handlerWithIndex = this.handlerForKey(key);
        if (handlerWithIndex == null) {
            throw new IllegalArgumentException("Handler for the given spot is not set.");
        }
        if (handlerWithIndex._content == null) {
            if (onEndAction != null) {
                onEndAction.run();
            }
            return;
        }

        Dialog dialog = null;
        // Content with an expand URL opens its dialog at once, before the landing URL is known.
        // The listeners see it both before and after show().
        if (handlerWithIndex._content.getExpandURL() != null) {
            dialog = new AdDialogBuilder().createDialog(this, handlerWithIndex._content);
            this.dialogDidCreated(dialog, spot);
            this._activeDialog = dialog;
            // Cleared here and filled later, either from the cached URL below or by
            // clickAgentDidReceiveLpUrl.
            this._activeDialogLpURL = null;
            this._activeDialogTouchedSpot = spot;
            this._activeDialogSpotContent = handlerWithIndex._content;
            dialog.show();
            this.dialogDidShow(dialog, spot);
        }

        // Built always but configured only without a cached dialog image. startSending is called
        // here on the tapping thread, and getResult is read later by imageTask on the scheduler.
        final DialogImageLoader imageLoader = new DialogImageLoader();
        if (handlerWithIndex._dialogImageContent == null && handlerWithIndex._content.getExpandURL() != null) {
            imageLoader.imageURL_ = handlerWithIndex._content.getExpandURL();
            // The current-phase index and content are captured so DialogImageTask caches the image
            // only if the handler still shows the same banner.
            imageLoader._index = handlerWithIndex.getIndexCurrentPhase();
            imageLoader._contentBeforeWaitingDialogImageResponse = handlerWithIndex._content;
            imageLoader._handlerWithIndex = handlerWithIndex;
            imageLoader._targetDialog = dialog;
            imageLoader.startSending();
        }

        // A landing URL cached by ClickOpenTask for this content skips the click request.
        // contentLoaded clears the cache whenever new content arrives.
        if (handlerWithIndex._lpURL == null) {
            final ClickAgent clickAgent = new ClickAgent();
            clickAgent._parent = this;
            // Clicks send the current-phase index, the one the shown content was loaded under.
            clickAgent._index = handlerWithIndex.getIndexCurrentPhase();
            clickAgent._onEndAction = onEndAction;
            clickAgent._contentBeforeWaitingClickResponse = handlerWithIndex._content;
            clickAgent._handlerWithIndex = handlerWithIndex;
            clickAgent._spot = spot;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    clickAgent.run();
                }
            };
            // Held like the click callbacks, so a click that ends at once still finds its future
            // stored, and clears it.
            synchronized (this._dialogClickPendingProcess) {
                // Submitting and recording the future happen inside the holder lock. The agent's
                // callbacks take the same lock, so they cannot clear _pendingClickResult before it
                // is set.
                Future<?> future = _sharedScheduler.submit(task);
                this._activeTasks.put(clickAgent, future);
                this._pendingClickResult = future;
            }
        } else {
            // With a cached URL, no request is needed. The dialog gets the URL now and the tap
            // ends at once.
            this._activeDialogLpURL = handlerWithIndex._lpURL;
            if (onEndAction != null) {
                onEndAction.run();
            }
        }

        // Without an expand URL there is no dialog and no image to deliver.
        if (handlerWithIndex._content.getExpandURL() == null) {
            return;
        }
        // The image wait runs on the scheduler and is recorded so processTouchDialog or
        // stopLoading can cancel it before it starts.
        if (handlerWithIndex._dialogImageContent == null) {
            Runnable imageTask = new Runnable() {
                @Override
                public void run() {
                    // Dropping its own entry means that, from here on, only processTouchDialog's
                    // lookup by this runnable could find it, and it no longer can.
                    subtaskStarted(this);
                    DialogImageContent dialogImage = imageLoader.getResult();
                    if (dialogImage != null) {
                        dialogImageLoaded(dialogImage, imageLoader);
                    }
                }
            };
            Future<?> future = _sharedScheduler.submit(imageTask);
            this._activeTasks.put(imageTask, future);
            this._activeDialogImageRunnable = imageTask;
            return;
        }

        // A cached image is delivered through the listener on the handler thread, the same thread
        // DialogImageTask uses.
        final DialogImageContent dialogImageContent = handlerWithIndex._dialogImageContent;
        this._appHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_dialogImgLoaderListener != null) {
                    _dialogImgLoaderListener.didReceiveResult(dialogImageContent);
                }
            }
        });
    }

    /**
     * ダイアログ画像がタップされた際のタッチ処理.
     * クリック結果の取得中であれば、取得完了後に処理を行う.
     */
    /*package*/ void processTouchDialog(final Spot spot) {
        // Dialog taps are ignored after stopLoading.
        if (this._isStarted == false) {
            return;
        }
        // Tapping the dialog stops waiting for its image. The waiting task is removed and
        // cancelled with interruption if it is still registered.
        Runnable imageRunnable = this._activeDialogImageRunnable;
        if (imageRunnable != null) {
            Future<?> future = this._activeTasks.remove(imageRunnable);
            if (future != null) {
                future.cancel(true);
            }
            this._activeDialogImageRunnable = null;
        }
        // While the click result is pending, the second click is deferred to whichever click
        // callback runs next. Only one deferred tap is kept, so a later tap replaces an earlier
        // one.
        synchronized (this._dialogClickPendingProcess) {
            if (this._pendingClickResult != null) {
                this._dialogClickPendingProcess._pendingProcess = new Runnable() {
                    @Override
                    public void run() {
                        processTouchDialogAfterResult(spot);
                    }
                };
                return;
            }
        }
        // No click pending, so the landing URL is either known or its fetch has failed, and
        // processing goes on at once.
        this.processTouchDialogAfterResult(spot);
    }

    /*package*/ void processTouchDialogAfterResult(Spot spot) {
        // The dialog may have been closed, or the loader stopped, while the click result was
        // pending.
        if (this._activeDialog == null || this._isStarted == false) {
            return;
        }
        // A null URL means the click request failed or the dialog never got one. The listener
        // hears didFailToLoad and no second click is sent.
        if (this._activeDialogLpURL == null) {
            if (this._dialogClickAgentListener != null) {
                this._dialogClickAgentListener.didFailToLoad();
            }
            return;
        }
        // The second click runs on the scheduler and reports through
        // dialogClickAgentDidReceiveResult. It is not recorded in _activeTasks.
        final DialogClickAgent dialogClickAgent = new DialogClickAgent();
        dialogClickAgent._parent = this;
        dialogClickAgent._lpURL = this._activeDialogLpURL;
        dialogClickAgent._spot = spot;
        dialogClickAgent._content = this._activeDialogSpotContent;
        _sharedScheduler.submit(new Runnable() {
            @Override
            public void run() {
                dialogClickAgent.run();
            }
        });
    }

    /**
     * 使用中のURLオープナーを取得する.
     *
     * @return URLOpener instance.
     */
    public URLOpener getURLOpener() {
        return this._urlOpener;
    }

    /**
     * Set custom URL opener class.
     *
     * @param opener URLOpener instance.
     */
    public void setURLOpener(URLOpener opener) {
        // A null opener is refused, so _urlOpener is never null when the open tasks call it.
        if (opener == null) {
            throw new IllegalArgumentException("Opener cannot be null");
        }
        this._urlOpener = opener;
    }

    /**
     * ダイアログ背景に表示する画像を指定する
     *
     * @param dialogBackgroundImage ダイアログ背景に指定する画像
     */
    public void setDialogBackgroundImage(Drawable dialogBackgroundImage) {
        this._dialogBackgroundImage = dialogBackgroundImage;
    }

    /**
     * ダイアログ背景として設定された画像を取得する
     */
    public Drawable getDialogBackgroundImage() {
        return this._dialogBackgroundImage;
    }

    /**
     * ダイアログ閉じるボタンに表示する画像を指定する
     *
     * @param closeButtonImage ダイアログ閉じるボタン画像に指定する画像
     */
    public void setDialogCloseButtonImage(Drawable closeButtonImage) {
        this._dialogCloseButtonImage = closeButtonImage;
    }

    /**
     * ダイアログ閉じるボタン画像として設定された画像を取得する
     */
    public Drawable getDialogCloseButtonImage() {
        return _dialogCloseButtonImage;
    }

    /**
     * バナーの取得を開始する.
     *
     * @return リクエストを開始したらtrue.
     */
    public synchronized boolean startLoading() {
        // A second start is refused, so one loader never has two refresh loops.
        if (this._isStarted == true) {
            return false; //already started
        }
        this._isStarted = true;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                refresh_main();
            }
        };
        // First run after 100 ms, then 1000 ms after each run ends. refresh_main decides itself
        // whether a request is due, so the refresh interval is checked about once a second.
        ScheduledFuture<?> future = _sharedScheduler.scheduleWithFixedDelay(
                task, 100, 1000, TimeUnit.MILLISECONDS);
        this._activeTasks.put(task, future);

        return true;
    }

    /**
     * バナー取得定期処理を停止します.
     */
    public synchronized boolean stopLoading() {
        if (this._isStarted == false) {
            return false;
        }

        this._isStarted = false;
        // Clearing both under the holder lock makes hasActiveTouchProcess false and drops any
        // deferred dialog tap.
        synchronized (this._dialogClickPendingProcess) {
            this._pendingClickResult = null;
            this._dialogClickPendingProcess._pendingProcess = null;
        }

        // Iterates over a snapshot of the keys, because tasks remove their own entries
        // concurrently.
        Object[] keyset = this._activeTasks.keySet().toArray();
        for (Object key : keyset) {
            Future<?> future = this._activeTasks.remove(key);
            if (future != null) {
                // cancel(true) also interrupts tasks already running, such as a blocking request.
                future.cancel(true);
            }
        }
        this._activeDialogImageRunnable = null;
        // Reset so that after a restart the first tick requests at once and the first tap is
        // accepted.
        this._lastRefreshed = 0;
        this._lastTouched = 0;

        // Each spot gets spotLoaderClearContent rather than a failure callback.
        this.clearContentAll(false);
        return true;
    }

    /**
     * バナーの再取得・再表示を要求する.
     * 前回のバナー取得からの経過時間にかかわらず次の定期処理実行時にリクエストを行います。
     */
    public synchronized void refresh() {
        if (this._isStarted == false) {
            return;
        }

        // Only moves the timestamp. The request itself waits for the next tick and its other
        // checks (screen, dialog, spots).
        this._lastRefreshed = 0;
    }

    /*package*/ protected Activity getActivity() {
        return this._activity;
    }

    /**
     * ダイアログを開いたバナーの{@link Spot}を取得する.
     */
    /*package*/ protected Spot getActiveDialogTouchedSpot() {
        return this._activeDialogTouchedSpot;
    }

    /**
     * 表示されたバナーがタップされた際に呼び出される.
     * リスナーが設定されていればその結果に従う.
     *
     * @return タッチ処理を継続するならtrue.
     */
    /*package*/ protected boolean willHandleTapOnSpot(Spot spot) {
        // Returning false here ends the tap in processTouch before any click request or dialog.
        if(this._willHandleTapOnSpotListener != null){
            try{
                return  this._willHandleTapOnSpotListener.willHandleTapOnSpot(spot);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * URLを開く前に呼び出される.
     * リスナーが設定されていればその結果に従う.
     *
     * @param url 開く対象のURL
     * @param spot 処理を実行するSpot
     * @return タッチ処理を継続するならtrue.
     */
    /*package*/ protected boolean willOpenURL(String url, Spot spot) {
        // Asked only by ClickOpenTask, for content without a dialog, just before the landing URL
        // would open.
        if(this._willOpenURLListener != null){
            try{
                return  this._willOpenURLListener.willOpenURL(url, spot);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * ダイアログ表示後にURLを開く前に呼び出される.
     * リスナーが設定されていればその結果に従う.
     *
     * @param targetURL 開く対象のURL
     * @param spot 処理を実行するSpot
     * @return タッチ処理を継続するならtrue.
     */
    /*package*/ protected boolean willOpenURLAfterOpenDialog(String targetURL, Spot spot) {
        // Asked by DismissDialogTask after the dialog is dismissed, so a false answer leaves the
        // dialog closed and the URL unopened.
        if(this._willOpenURLAfterOpenDialogListener != null){
            try{
                return  this._willOpenURLAfterOpenDialogListener.willOpenURLAfterOpenDialog(targetURL, spot);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * 広告ダイアログが生成されたタイミングで実行される処理
     *
     * @param dialog  バナーが表示されるダイアログ
     * @param spot 処理を実行するSpot
     */
    /*package*/ protected void dialogDidCreated(Dialog dialog, Spot spot) {
        // The dialog exists but is not shown yet, so a listener can still adjust it.
        if(this._dialogDidCreatedListener != null){
            try{
                this._dialogDidCreatedListener.dialogDidCreated(dialog, spot);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 広告ダイアログが表示されたタイミングで実行される処理
     *
     * @param dialog  バナーが表示されるダイアログ
     * @param spot 処理を実行するSpot
     */
    /*package*/ protected void dialogDidShow(Dialog dialog, Spot spot) {
        if(this._dialogDidShowListener != null){
            try{
                this._dialogDidShowListener.dialogDidShow(dialog, spot);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 広告ダイアログの画像がタップされた場合に実行される処理
     *
     * @param imageView  クリックされたImageView
     * @param spot 処理を実行するSpot
     */
    /*package*/ protected void dialogImageWasClicked(Dialog dialog, View imageView, Spot spot) {
        // The listener is told first, then the tap goes on through processTouchDialog whatever it
        // does.
        if(this._willHandleDialogClickedListener != null){
            try{
                this._willHandleDialogClickedListener.willHandleDialogClicked(dialog, spot);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
         this.processTouchDialog(spot);
    }

    /**
     * 広告ダイアログの閉じるボタンがタップされた場合に実行される処理
     *
     * @param imageView  クリックされたImageView
     * @param spot 処理を実行するSpot
     */
    /*package*/ protected void dialogCloseButtonWasClicked(Dialog dialog, View imageView, Spot spot) {
        if(this._willHandleDialogCloseButtonClickedListener != null){
            try{
                this._willHandleDialogCloseButtonClickedListener.willHandleDialogCloseButtonClicked(dialog, spot);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // The loader's dialog state is cleared before dismiss, so a pending DismissDialogTask or
        // image delivery finds no active dialog.
        this._activeDialog = null;
        this._activeDialogLpURL = null;
        dialog.dismiss();
    }

    /**
     * Dismiss dialog.
     */
    public void closeDialog() {
        // Does nothing when no dialog is active or it is already hidden. Otherwise it clears the
        // state the same way the close button does.
        Dialog dialog = this._activeDialog;
        if (dialog == null) {
            return;
        }
        if (dialog.isShowing() == false) {
            return;
        }
        this._activeDialog = null;
        this._activeDialogLpURL = null;
        dialog.dismiss();
    }

    /**
     * Opens the opt-out information page.
     */
    /*package*/ protected void openOptoutInfoPage() {
        // Ignored while a click request is running. The page opens later on the handler thread
        // through the current URLOpener.
        if(hasActiveTouchProcess() == true)return;

        final String informationUrl = SpotLoader.optoutInformationUrl();
        this._appHandler.post(new OptOutTask(this, informationUrl));
    }

    /*package*/ final void refresh_main() {
        // The session key is shared by all loaders. Until it exists, each tick tries the
        // advertising ID and then the key, and no banner request is sent.
        if(SpotLoader._sessionKey == null) {
            // The ID is fetched only while no tracking flag is known, for at most five attempts
            // (counts 0 to 4), and only when Play services report available.
            if((SpotLoader._shouldLimitAdTracking == null) &&
                    (this._numRetryLoadPlayServices <= 4) &&
                    AdvertisingIdLoader.initPlayServicesEnabled(this._appContext) == true) {
                long now = System.currentTimeMillis();
                if(this._nextRetryLoadPlayServices > now) { //skip
                    return;
                }

                // The lookup runs on its own thread, and this scheduler thread waits at most 10 s
                // for it.
                AdvertisingIdLoader adIdLoader = new AdvertisingIdLoader(this._appContext);
                Thread thread = new Thread(adIdLoader);
                thread.start();
                try {
                    thread.join(10000L);
                } catch (InterruptedException e) {
                    thread.interrupt();
                    // The delay doubles per failed attempt, 1, 2, 4, 8 and 16 s for counts 0 to 4,
                    // capped at the refresh interval. For example, 16 s becomes 10 s when the
                    // interval is 10.
                    long interval = 1000L * (1 << this._numRetryLoadPlayServices);
                    interval = interval > (1000L * this._refreshInterval) ?
                            (1000L * this._refreshInterval) : interval;
                    this._nextRetryLoadPlayServices = now + interval;
                    this._numRetryLoadPlayServices++;
                    return;
                }
                //InterruptedException was not occured.
                if(thread.isAlive() ==true) {
                    thread.interrupt();
                }
                Boolean shouldOptoutRet = adIdLoader.shouldLimitAdTracking();
                if(shouldOptoutRet == null) {
                    long interval = 1000L * (1 << this._numRetryLoadPlayServices);
                    interval = interval > (1000L * this._refreshInterval) ?
                            (1000L * this._refreshInterval) : interval;
                    this._nextRetryLoadPlayServices = now + interval;
                    this._numRetryLoadPlayServices++;
                    return;
                }

                //successful retrieved Advertising ID
                SpotLoader._shouldLimitAdTracking = shouldOptoutRet;
                SpotLoader._advertisingId = adIdLoader.getAdvertisingId();
            }

            // Reached after a successful lookup and also when the ID step is skipped. The session
            // key URL then reports which state applies.
            long now = System.currentTimeMillis();
            if(this._nextRetryLoadSessionKey > now) { //skip
                return;
            }

            // The request is sent and awaited here on the scheduler thread.
            SessKeyLoader sessKeyLoader= new SessKeyLoader();
            sessKeyLoader.startSending();
            String sessionKey = sessKeyLoader.getResult();
            if(sessionKey == null) {
                //Failure
                long interval = 1000L * (1 << this._numRetryLoadSessionKey);
                interval = interval > (1000L * this._refreshInterval) ?
                        (1000L * this._refreshInterval) : interval;
                this._nextRetryLoadSessionKey = now + interval;

                if(this._numRetryLoadSessionKey > 3)this.failedToLoadAll();
                this._numRetryLoadSessionKey++;
                return;
            }
            // Stored statically and never cleared here, so later ticks of every loader go straight
            // to the banner request.
            SpotLoader._sessionKey = sessionKey;
        }

        long now = System.currentTimeMillis();
        // With an interval of 30 and the last request at 100000 ms, nothing is sent before 130000
        // ms.
        if (this._lastRefreshed + 1000L * this._refreshInterval > now) {
            return;
        }
        // These early returns leave _lastRefreshed unchanged, so a request goes out on the first
        // tick after the screen is usable again.
        if(this._isAppScreenOpen() == false) {
            //Suspended as the screen is off or locked.
            return;
        }
        // No new banners while an ad dialog is showing, so its content is not replaced underneath
        // it.
        if(this._activeDialog != null) {
            if(this._activeDialog.isShowing() == true) {
                //Suspended as active dialog was shown.
                return;
            }
        }
        // Set before the request, so a failed request still waits a full interval before the next
        // one.
        this._lastRefreshed = now;

        // Each spot asks under its next-phase index, and the reply's idx tells contentLoaded which
        // spot it belongs to.
        int[] idxlist = this.getHandlerIndices();
        if((idxlist == null) || (idxlist.length == 0)) {
            //Suspended as no registered Spots.
            return;
        }

        try {
            // The list request runs synchronously here. The parser calls startSending on each
            // stub's image as soon as its element ends.
            BannerListLoader bannerListLoader =
                    new BannerListLoader(idxlist, this._mediaCode);
            bannerListLoader._parent = this;
            bannerListLoader.startSending();

            SpotContentStub[] stubs = bannerListLoader.getResult();
            if(stubs != null){
                for(int i = 0; i < stubs.length; i++) {
                    if(stubs[i] == null)continue;
                    SpotContentStub stub = stubs[i];
                    // Each stub finishes on its own scheduler task. loadImage waits for the image
                    // and then calls contentLoaded.
                    Runnable task = new Runnable()
                    {
                        @Override
                        public void run() {
                            subtaskStarted(this);
                            stub.loadImage(SpotLoader.this._appContext);
                        }
                    };
                    Future<?> future = SpotLoader._sharedScheduler.submit(task);
                    this._activeTasks.put(task, future);
                }
            }
        } catch (Exception e) {
            if(Config.LOG_LEVEL_ > 0) {
                e.printStackTrace();
            }
            // Any error in the list request tells every registered spot it failed to load.
            this.failedToLoadAll();
        }
    }

    private boolean _isAppScreenOpen() {
        //the screen must be on and unlocked

        if(this._powerManager.isScreenOn() == false) {
            return false;
        }
        if(this._keyguardManager.inKeyguardRestrictedInputMode() == true) {
            return false;
        }
        return true;
    }

    /*package*/ protected _HandlerWithIndex handlerForKey(Object key) {
        // Unsynchronized identity lookup, called from processTouch while the monitor is already
        // held.
        return this._handlersMap.get(key);
    }

    /*package*/ protected synchronized int[] getHandlerIndices() {
        // Returns one next-phase index per spot, in map order. Slot 3 at phase 0 yields 53, and at
        // phase 1 yields 3.
        int[] results = new int[this._handlersMap.size()];
        int i = 0;
        for (_HandlerWithIndex hi : this._handlersMap.values()) {
            results[i++] = hi.getIndexNextPhase();
        }
        return results;
    }

    /*package*/ protected void contentLoaded(int index, SpotContent content) {
        // Finds the spot whose next-phase index equals the reply's idx and switches its phase, so
        // that index becomes the current one used by clicks. Slot 3 at phase 0 asked with 53, so a
        // reply for 53 moves it to phase 1, with current 53 and next 3. A null content still
        // switches and clears the banner. A reply that matches no spot is dropped.
        Spot handler = null;
        synchronized (this) {
            for (_HandlerWithIndex hi : this._handlersMap.values()) {
                if (hi.getIndexNextPhase() == index) {
                    handler = hi.handler;
                    hi.switchPhase();
                    hi.setContent(content);
                    // New content invalidates the cached landing URL and dialog image of the
                    // previous banner.
                    hi._lpURL = null;
                    hi._dialogImageContent = null;
                    break;
                }
            }
        }

        // Spot callbacks run outside the loader's monitor, on the scheduler thread.
        if(handler != null){
            try{
                if(content != null){
                    handler.spotLoaderDidReceiveContent(this, content);
                }else{
                    handler.spotLoaderDidFailToLoad(this);
                }
            }catch (Exception e){
                //exceptions thrown by the spot are ignored
            }
        }
    }

    /*package*/ protected void failedToLoadAll() {
        this.clearContentAll(true);
    }

    /*package*/ protected void clearContentAll(boolean isFailed) {
        // The map is copied under the monitor and the callbacks run outside it, so a spot may call
        // putSpot or removeSpot from its callback.
        IdentityHashMap<Spot, _HandlerWithIndex> copiedHandlersMap;
        synchronized (this) {
            copiedHandlersMap = new IdentityHashMap<Spot, _HandlerWithIndex>(this._handlersMap);
        }
        for (_HandlerWithIndex hi : copiedHandlersMap.values()) {
            try{
                if(isFailed == true){
                    hi.handler.spotLoaderDidFailToLoad(this);
                }else{
                    hi.handler.spotLoaderClearContent(this);
                }
            }catch (Exception e){
                //exceptions thrown by the spot are ignored
            }
        }
    }

    /**
     * ダイアログのクリック処理の結果を受け取るリスナーを設定する.
     */
    /*package*/ void setDialogClickAgentResultListener(DialogClickAgentResultListener listener) {
        this._dialogClickAgentListener = listener;
    }

    /**
     * ダイアログ画像の取得結果を受け取るリスナーを設定する.
     */
    /*package*/ void setDialogImageLoaderResultListener(DialogImageLoaderResultListener listener) {
        this._dialogImgLoaderListener = listener;
    }

    /**
     * Add callback that will handles tap on spot
     *
     * @param listener willHandleTapOnSpot implemented listener
     */
    public void setWillHandleTapOnSpotListener(WillHandleTapOnSpotListener listener){
        this._willHandleTapOnSpotListener = listener;
    }

    /**
     * Add callback that will handles url
     *
     * @param listener willOpenURLListener implemented listener
     */
    public void setWillOpenURLListener(WillOpenURLListener listener){
        this._willOpenURLListener = listener;
    }

    /**
     * Add callback that will handles after open dialog
     *
     * @param listener willOpenURLAfterOpenDialogListener implemented listener
     */
    public void setWillOpenURLAfterOpenDialogListener(WillOpenURLAfterOpenDialogListener listener){
        this._willOpenURLAfterOpenDialogListener = listener;
    }

    /**
     * Add callback that will handles when dialog created.
     *
     * @param listener DialogDidCreatedListener implemented listener
     */
    public void setDialogDidCreatedListener(DialogDidCreatedListener listener){
        this._dialogDidCreatedListener = listener;
    }

    /**
     * Add callback that will handles when dialog shown.
     *
     * @param listener DialogDidShowListener implemented listener
     */
    public void setDialogDidShowListener(DialogDidShowListener listener){
        this._dialogDidShowListener = listener;
    }

    /**
     * Add callback that will handles when dialog image clicked.
     *
     * @param listener WillHandleDialogClickedListener implemented listener
     */
    public void setWillHandleDialogClickedListener(WillHandleDialogClickedListener listener){
        this._willHandleDialogClickedListener = listener;
    }

    /**
     * Add callback that will handles when close button of dialog clicked
     *
     * @param listener WillHandleDialogCloseButtonClickedListener implemented listener
     */
    public void setWillHandleDialogCloseButtonClickedListener(WillHandleDialogCloseButtonClickedListener listener){
        this._willHandleDialogCloseButtonClickedListener = listener;
    }

    /*package*/ final void clickAgentDidReceiveLpUrl(
            String resultLpUrl, ClickAgent caller)
    {
        // The raw landing URL is kept for caching and listeners. The wrapped jump URL is what gets
        // opened.
        String iuri = this.wrapLpURL(resultLpUrl);

        // Opening and onEndAction happen on the handler thread through ClickOpenTask.
        this._appHandler.post(new ClickOpenTask(this, iuri, caller, this, resultLpUrl, caller._onEndAction));

        // The dialog gets the URL only if one is open. Any deferred dialog tap then runs here on
        // the scheduler thread, while the holder lock is still held.
        synchronized (this._dialogClickPendingProcess) {
            if (_activeDialog != null) {
                this._activeDialogLpURL = resultLpUrl;
            }
            this._pendingClickResult = null;

            Runnable pendingProcess = this._dialogClickPendingProcess._pendingProcess;
            if (pendingProcess != null) {
                pendingProcess.run();
                this._dialogClickPendingProcess._pendingProcess = null;
            }
        }
    }

    /*package*/ final void clickAgentDidFailToReceiveLpUrl(
            ClickAgent caller)
    {
        // On failure, only onEndAction is posted. With the URL cleared, a deferred dialog tap ends
        // in didFailToLoad.
        if (caller._onEndAction != null) {
            _appHandler.post(caller._onEndAction);
        }
        synchronized (this._dialogClickPendingProcess) {
            this._activeDialogLpURL = null;
            this._pendingClickResult = null;
            Runnable pendingProcess = this._dialogClickPendingProcess._pendingProcess;
            if (pendingProcess != null) {
                pendingProcess.run();
                this._dialogClickPendingProcess._pendingProcess = null;
            }
        }
    }

    /*package*/ final void dialogClickAgentDidReceiveResult(
    		String resultLpUrl, DialogClickAgent caller)
    {
    	// The result listener runs here on the scheduler thread. Dismissal and opening are posted
    	// to the handler.
    	String iuri = this.wrapLpURL(resultLpUrl);
    	if (this._dialogClickAgentListener != null) this._dialogClickAgentListener.didReceiveResult();
    	this._appHandler.post(new DismissDialogTask(this, iuri, caller._lpURL, caller));
    }

    /*package*/ final void dialogImageLoaded(DialogImageContent dialogImage,
            DialogImageLoader caller)
    {
        // Delivery is posted to the handler. The reference is cleared so processTouchDialog finds
        // nothing left to cancel.
        this._appHandler.post(new DialogImageTask(this, caller, this, dialogImage));

        this._activeDialogImageRunnable = null;
    }

    private String wrapLpURL(String originalURL)
    {
        String encoded_lpURL = Uri.encode(originalURL);
        return HttpAgent.baseURL() + this._mediaCode + "/jump.cgi?url=" + encoded_lpURL + "&bt=g&ucd=" + SpotLoader._sessionKey;
    }

    @Override
    protected void finalize() throws Throwable {
        // Gives back the slots of spots still registered when the loader is collected. putSpot's
        // collection retry depends on this.
        for(_HandlerWithIndex hi: this._handlersMap.values()) {
            SpotLoader._releaseIndex(hi.getIndex());
        }

        super.finalize();
    }

    /*package*/ final void subtaskStarted(Runnable task) {
        // Called first thing by tasks that manage their own life, so finished work does not pile
        // up in _activeTasks.
        this._activeTasks.remove(task);
    }

    /**
     * One held index slot. Each slot has two request indices, slot and slot + 50: the banner list
     * is asked for the next-phase one, a click sends the current-phase one, and a reply matched by
     * the next-phase index switches the two.
     */
    static class _HandlerWithIndex {
        /**
         * _content is the banner shown now, or null before the first success or after a failed
         * load. _lpURL and _dialogImageContent cache the click and dialog results for that banner.
         */
        final Spot handler;
        private final int _index;
        private int _phase = 0;
        SpotContent _content;
        String _lpURL;
        DialogImageContent _dialogImageContent;

        _HandlerWithIndex(Spot handler, int index) {
            this.handler = handler;
            this._index = index;
        }

        int getIndex() {
            return _index;
        }

        int getIndexCurrentPhase() {
            // Slot 3 gives 3 at phase 0 and 53 at phase 1. The two values never collide with
            // another slot's, since slots run 0 to 49.
            return _index + _phase * (_MAX_INDEX + 1);
        }

        int getIndexNextPhase() {
            // The other value of the pair, for slot 3 at phase 0 that is 53.
            return _index + (1 - _phase) * (_MAX_INDEX + 1);
        }

        void switchPhase() {
            _phase = 1 - _phase;
        }

        void setContent(SpotContent content) {
            _content = content;
        }
    }

    /**
     * One content of the banner list. Its spot image is requested as soon as its element is
     * parsed, and loadImage turns the image into the SpotContent that the loader hands on.
     */
    static class SpotContentStub extends DialogImageLoader {
        SpotLoader _parent;
        int idx_;
        String key_;
        boolean hasEffect_;
        String expandURL_;
        String spotURL_;
        String title_;
        String alt_;

        public void startSending() {
            // The small spot image URL becomes the request URL. Without one, DialogImageLoader
            // sends nothing.
            imageURL_ = spotURL_;
            super.startSending();
        }

        void loadImage(Context context) {
            // Waits for the image requested during parsing. No image or zero frames give null
            // content, which contentLoaded reports as a failure.
            DialogImageContent image = getResult();
            SpotContent content = null;
            if (image != null && image.getImageCount() > 0) {
                content = new SpotContent();
                content.setTitle(title_);
                content.setExpandAltText(alt_);
                content.setExpandURL(expandURL_);
                content.setHasEffect(hasEffect_);
                content.setKey(key_);
                // SpotContent keeps the end time of each frame.
                int endTime = 0;
                // Frame delays of 100, 200 and 150 ms become end times 100, 300 and 450.
                for (int i = 0; i < image.getImageCount(); i++) {
                    endTime += image.getDelayAt(i);
                    content.addImage(image.getImageAt(i), endTime);
                }
                content.setLoopCount(image.getLoopCount());
            }
            // Reports under the index the server returned, even when content is null.
            _parent.contentLoaded(idx_, content);
        }
    }

    /**
     * Opens the URLs of taps, of the dialog and of the opt-out page.
     */
    public static interface URLOpener {
        public void openURL(String url);
    }

    /**
     * Opens a URL in the browser, from the loader's activity.
     */
    static class URLOpenerImpl implements URLOpener {
        private final SpotLoader _loader;

        URLOpenerImpl(SpotLoader loader) {
            _loader = loader;
        }

        @Override
        public void openURL(String url) {
            // Uses ACTION_VIEW with the parsed URL, started from the loader's Activity rather than
            // the application context.
            _loader.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Returning false drops the tap before any dialog or click request.
     */
    public static interface WillHandleTapOnSpotListener {
        public boolean willHandleTapOnSpot(Spot spot);
    }

    /**
     * Returning false keeps the URL from opening. The conversion session is still recorded by
     * ClickOpenTask.
     */
    public static interface WillOpenURLListener {
        public boolean willOpenURL(String url, Spot spot);
    }

    /**
     * Asked after the dialog is dismissed, so it decides only whether the URL opens.
     */
    public static interface WillOpenURLAfterOpenDialogListener {
        public boolean willOpenURLAfterOpenDialog(String url, Spot spot);
    }

    public static interface DialogDidCreatedListener {
        public void dialogDidCreated(Dialog dialog, Spot spot);
    }

    /**
     * Called right after dialog.show() in processTouch.
     */
    public static interface DialogDidShowListener {
        public void dialogDidShow(Dialog dialog, Spot spot);
    }

    /**
     * Called before the dialog tap is processed; it cannot stop it.
     */
    public static interface WillHandleDialogClickedListener {
        public void willHandleDialogClicked(Dialog dialog, Spot spot);
    }

    public static interface WillHandleDialogCloseButtonClickedListener {
        public void willHandleDialogCloseButtonClicked(Dialog dialog, Spot spot);
    }

    /*package*/ static interface DialogClickAgentResultListener {
        void didReceiveResult();

        void didFailToLoad();
    }

    /*package*/ static interface DialogImageLoaderResultListener {
        void didReceiveResult(DialogImageContent content);
    }

    private static class DialogClickPendingProcessHolder {
        protected Runnable _pendingProcess;
    }
    
    /**
     * クリック先URLの取得中かどうかを返す.
     *
     * @return 取得中ならtrue.
     */
    public boolean hasActiveTouchProcess() {
        // True only while a click future exists and is neither cancelled nor done. stopLoading and
        // the click callbacks clear the future.
        if (this._pendingClickResult == null) {
            return false;
        }
        if (this._pendingClickResult.isCancelled()) {
            return false;
        }
        return !_pendingClickResult.isDone();
    }

    /**
     * Returns the URL of the opt-out information page.
     */
    public static String optoutInformationUrl() {
        // Returns a constant address, which openOptoutInfoPage hands to the current URLOpener.
        return "http://public.spotads.example/optout/";
    }

    /**
     * One instance runs on its own thread per attempt from refresh_main. refresh_main reads the
     * results through the getters after the join.
     */
    static class AdvertisingIdLoader implements Runnable {
        /**
         * Static cache of the Play services check, shared by all loaders. SessKeyLoader reads it
         * to pick its URL.
         */
        private static Integer _playServicesUnavailableCause;
        private static Boolean _playServicesEnabled;
        private String _advertisingId = null;
        private Context _context;
        private Boolean _isLAT = null;

        AdvertisingIdLoader(Context context) {
            _context = context;
        }

        static boolean playServicesEnabled() {
            return _playServicesEnabled;
        }

        /**
         * The first decided answer is cached for the process. Versions up to Froyo count as
         * disabled without asking Play services.
         */
        static boolean initPlayServicesEnabled(Context context) {
            if (_playServicesEnabled != null) {
                return _playServicesEnabled.booleanValue();
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                _playServicesEnabled = false;
                return false;
            }
            try {
                // The status code is stored whatever it is. SessKeyLoader sends it when services
                // are not available.
                _playServicesUnavailableCause= Integer.valueOf(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context));
                // Any code other than SUCCESS stays stored as the unavailable cause.
                if (_playServicesUnavailableCause.intValue() == ConnectionResult.SUCCESS) {
                    _playServicesEnabled=true;
                } else {
                    _playServicesEnabled=false;
                }
                if (Config.LOG_LEVEL_>0) {
                    (new StringBuilder("isGooglePlayServicesAvailable =")).append(_playServicesEnabled);
                }
            }
            catch (IllegalStateException exception) {
                // This case returns true without caching, so the next call checks again.
                return true;
            }
            return _playServicesEnabled;
        }

        protected static Integer getPlayServicesUnavailableCause() {
            return _playServicesUnavailableCause;
        }

        public void run() {
            try {
                // This call blocks, which is why it runs on a separate thread with a 10 s wait.
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(_context);
                _isLAT = info.isLimitAdTrackingEnabled();
                _advertisingId = info.getId();
            }
            catch (IOException exception) {
                if (Config.LOG_LEVEL_>0) {
                    exception.printStackTrace();
                }
            }
            catch (IllegalStateException exception) {
                // Rethrown wrapped, ending the lookup thread with the results unset.
                throw new IllegalStateException(exception);
            }
            catch (GooglePlayServicesNotAvailableException exception) {
            }
            catch (GooglePlayServicesRepairableException exception) {
            }
        }

        protected Boolean shouldLimitAdTracking() {
            return _isLAT;
        }

        protected String getAdvertisingId() {
            return _advertisingId;
        }
    }

    static class BannerListLoader extends HttpAgent<SpotContentStub[]> {
        private final int _indices[];
        SpotLoader _parent;
        private String _mediaCode;

        protected BannerListLoader(int indices[], String mediaCode) {
            _indices = indices;
            _mediaCode = mediaCode;
        }

        public String getURLString() {
            // Each index adds "&idx=" and its digits. Indices 3 and 52 give "&idx=3&idx=52" after
            // the session key.
            StringBuilder indexParams = new StringBuilder(6 * _indices.length);
            for (int i = 0; i < _indices.length; i++) {
                (indexParams.append("&idx=")).append(_indices[i]);
            }

            return (new StringBuilder(String.valueOf(baseURL()))).append(_mediaCode).append("/mbget.cgi?size=114x114&ucd=").append(SpotLoader._sessionKey).append(indexParams.toString()).toString();
        }

        protected HttpGet makeHttpGet() {
            HttpGet httpget = super.makeHttpGet();
            // Each pair is sent as Base64 of "key=value", joined by commas. {"age":"20"} gives
            // "YWdlPTIw". No header is added when the map is null or empty.
            HashMap userAttributes = _parent.getUserAttributes();
            if (userAttributes != null) {
                Object keys[] = userAttributes.keySet().toArray();
                if (keys.length > 0) {
                    // comma separated list of Base64 encoded "key=value" pairs
                    StringBuilder builder = new StringBuilder();
                    boolean first = true;
                    for (int j = 0; j < keys.length; j++) {
                        Object key = keys[j];
                        // String.valueOf turns a null value into the text "null".
                        String pair = (new StringBuilder(String.valueOf(key))).append("=").append(userAttributes.get(key)).toString();
                        if (first) {
                            first = false;
                        } else {
                            builder.append(",");
                        }
                        // NO_WRAP, so no line breaks end up inside the header value.
                        String encoded = Base64.encodeToString(pair.getBytes(), Base64.NO_WRAP);
                        builder.append(encoded);
                    }

                    httpget.addHeader("X-Mrd-User-Attributes", new String(builder));
                }
            }
            return httpget;
        }

        protected SpotContentStub[] readStream(InputStream inputstream) {
            XmlPullParser parser = Xml.newPullParser();
            // Sized to the number of requested indices, so at most that many stubs are stored.
            SpotContentStub stubs[] = new SpotContentStub[_indices.length];
            int count = 0;
            try {
                parser.setInput(inputstream, "UTF-8");
                count = parseXMLIntoStubs(parser, stubs);
            }
            catch (Exception exception) {
                // count is still 0 here, so the loop recounts the leading stored stubs. Those
                // stubs keep their image requests, and the loader still waits on them.
                exception.printStackTrace();
                // The stubs stored before the error are kept; they have started loading.
                while (count < stubs.length && stubs[count] != null) {
                    count++;
                }
            }
            // Trimmed so the caller sees exactly the stored stubs, with no trailing nulls.
            if (stubs.length > count) {
                SpotContentStub trimmed[] = new SpotContentStub[count];
                System.arraycopy(stubs, 0, trimmed, 0, count);
                return trimmed;
            } else {
                return stubs;
            }
        }

        private int parseXMLIntoStubs(XmlPullParser parser, SpotContentStub stubs[]) throws XmlPullParserException, IOException {
            // The tag stack allows nesting up to 8 levels. The element name at each depth is used
            // to match end tags.
            String tagStack[] = new String[8];
            int eventType = parser.getEventType();
            int depth = -1;
            int count = 0;
            SpotContentStub stub = null;
            String imageBase = null;
            for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (Config.LOG_LEVEL_>2) {
                    (new StringBuilder("xml eventType:")).append(eventType);
                }
                switch (eventType) {
                default:
                    break;

                case XmlPullParser.START_TAG:
                    tagStack[++depth] = parser.getName();
                    // A content element opens a stub only when none is open. Its idx and key
                    // attributes come from that element.
                    if (tagStack[depth].equals("content")) {
                        if (stub == null) {
                            stub = new SpotContentStub();
                        stub._parent = _parent;
                            stub.idx_ = Integer.parseInt(getAttrInParserForName(parser, "idx"));
                            stub.key_=getAttrInParserForName(parser, "key");
                            if (Config.LOG_LEVEL_>0) {
                                (new StringBuilder(" new content key:")).append(stub.key_).append(",idx:").append(stub.idx_);
                            }
                        }
                    } else
                    if (tagStack[depth].equals("imgbase")) {
                        // Later relative paths are resolved against this base.
                        imageBase = getAttrInParserForName(parser, "href");
                    } else
                    if (tagStack[depth].equals("effect")) {
                        // The effect flag is set only for class "paper_rollup" on the spot.
                        if (getAttrInParserForName(parser, "class").equals("paper_rollup") && getAttrInParserForName(parser, "for").equals("spot")) {
                            stub.hasEffect_=true;
                        }
                    } else
                    if (tagStack[depth].equals("path")) {
                        String prefix = "";
                        String name = getAttrInParserForName(parser, "name");
                        // Moves to the text token. The loop's own next() then reaches this
                        // element's end tag, so depth stays balanced.
                        parser.next();
                        String text = parser.getText();
                        // relative paths are resolved against the image base
                        if (text.indexOf("http://") != 0 && text.indexOf("https://") != 0) {
                            prefix = imageBase;
                        }
                        // r300x250 is the dialog image and imgSmall is the banner image. Other
                        // names are ignored.
                        if (name.equals("r300x250")) {
                            stub.expandURL_=(new StringBuilder(String.valueOf(prefix))).append(text).toString();
                        } else
                        if (name.equals("imgSmall")) {
                            stub.spotURL_=(new StringBuilder(String.valueOf(prefix))).append(text).toString();
                        }
                    } else
                    if (tagStack[depth].equals("text")) {
                        String name = getAttrInParserForName(parser, "name");
                        parser.next();
                        String text = parser.getText();
                        if (name.equals("title")) {
                            stub.title_=text;
                        } else
                        if (name.equals("alt")) {
                            stub.alt_=text;
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (tagStack[depth].equals("content") && stub != null) {
                        // A stub is stored and its image request started when its content element
                        // closes. More content elements than requested indices end parsing with an
                        // exception that readStream catches.
                        stubs[count++] = stub;
                        stub.startSending();
                        stub= null;
                    }
                    tagStack[depth--] = null;
                    break;
                }
            }

            return count;
        }

        private static String getAttrInParserForName(XmlPullParser parser, String name) {
            // Returns the first attribute with that exact name, or null when absent.
            int attributeCount = parser.getAttributeCount();
            for (int j = 0; j < attributeCount; j++) {
                if (name.equals(parser.getAttributeName(j))) {
                    return parser.getAttributeValue(j);
                }
            }

            return null;
        }
    }

    static class ClickAgent extends HttpAgent<String>
        implements Runnable {
        SpotContent _contentBeforeWaitingClickResponse;
        _HandlerWithIndex _handlerWithIndex;
        int _index;
        Runnable _onEndAction;
        SpotLoader _parent;
        Spot _spot;

        public String getURLString() {
            // Sends the current-phase index of the tapped banner with the session key.
            return (new StringBuilder(String.valueOf(baseURL()))).append(_parent._mediaCode).append("/click.cgi?ucd=").append(SpotLoader._sessionKey).append("&idx=").append(_index).toString();
        }

        /**
         * Redirects are not followed, so the landing URL can be read from the redirect response
         * itself.
         */
        protected boolean shouldRedirectAutomatically() {
            return false;
        }

        /**
         * Only a 301 or 302 counts as success. Any other status leaves the result null, which
         * reports failure.
         */
        protected boolean isStatusLineValid(StatusLine statusLine) {
            int statusCode = statusLine.getStatusCode();
            return statusCode == 301 || statusCode == 302;
        }

        protected String readContentFromResponse(HttpResponse httpresponse) {
            Header headers[] = httpresponse.getHeaders("Location");
            if (headers != null && headers.length != 0) {
                // The first Location header is the landing URL.
                return headers[0].getValue();
            } else {
                return null;
            }
        }

        public void run() {
            // Removes its entry so the map does not keep finished clicks. The click future stays
            // in _pendingClickResult.
            _parent.subtaskStarted(this);
            startSending();
            String lpURL = getResult();
            if (Config.LOG_LEVEL_> 0) {
                (new StringBuilder("clickent(")).append(getURLString()).append(") \n lpURL: ").append(lpURL);
            }
            if (lpURL != null) {
                _parent.clickAgentDidReceiveLpUrl(lpURL, this);
            } else {
                _parent.clickAgentDidFailToReceiveLpUrl(this);
            }
        }
    }

    static class ClickOpenTask implements Runnable {
        private final SpotLoader _spotLoader;
        private final ClickAgent _clickAgent;
        private final String _interURL;
        private final SpotLoader _lock;
        private final Runnable _onEndAction;
        private final String _url;

        ClickOpenTask(SpotLoader spotLoader, String interURL, ClickAgent clickAgent, SpotLoader lock, String url, Runnable onEndAction) {
            this._spotLoader = spotLoader;
            this._interURL = interURL;
            this._clickAgent = clickAgent;
            this._lock = lock;
            this._url = url;
            this._onEndAction = onEndAction;
        }

        public void run() {
            if (Config.LOG_LEVEL_> 0) {
                (new StringBuilder("now open url: ")).append(this._interURL);
            }
            try {
                // Caches the landing URL only for dialog content, and only if the handler still
                // shows the same content under the same phase.
                if (_clickAgent._contentBeforeWaitingClickResponse.getExpandURL()!=null) {
                    synchronized (this._lock) {
                        // only store the landing page URL if the handler still shows the same content and phase
                        if (_clickAgent._contentBeforeWaitingClickResponse== _clickAgent._handlerWithIndex._content && _clickAgent._index == _clickAgent._handlerWithIndex.getIndexCurrentPhase()) {
                            _clickAgent._handlerWithIndex._lpURL=this._url;
                        }
                    }
                }
                // onEndAction runs on the handler thread before any URL opens.
                if (this._onEndAction != null) {
                    this._onEndAction.run();
                }
                // Content without a dialog opens the jump URL now, if the listener allows. Dialog
                // content waits for the tap on the dialog image.
                if (_clickAgent._contentBeforeWaitingClickResponse.getExpandURL()==null && this._spotLoader.willOpenURL(this._url, this._clickAgent._spot)) {
                    this._spotLoader._urlOpener.openURL(this._interURL);
                }
                // Each received click result records the session key with CvStorage, whether or
                // not a URL was opened.
                CvStorage.addSession(SpotLoader._sessionKey,this._spotLoader._appContext);
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    static class DialogClickAgent extends HttpAgent<String>
        implements Runnable {
        SpotContent _content;
        String _lpURL;
        SpotLoader _parent;
        Spot _spot;

        public String getURLString() {
            if (_content!=null) {
                // Adds the content key when the dialog's content is known.
                return (new StringBuilder(String.valueOf(baseURL()))).append(_parent._mediaCode).append("/click2nd.cgi?ucd=").append(SpotLoader._sessionKey).append("&key=").append(_content.getKey()).toString();
            } else {
                return (new StringBuilder(String.valueOf(baseURL()))).append(_parent._mediaCode).append("/click2nd.cgi?ucd=").append(SpotLoader._sessionKey).toString();
            }
        }

        protected String readStream(InputStream inputstream) {
            // Reads once into a 200-byte buffer and closes the stream whether or not the read
            // succeeds.
            byte buffer[] = new byte[200];
            try {
                int length = inputstream.read(buffer);
                return new String(buffer, 0, length);
            }
            catch (IOException exception) {
                exception.printStackTrace();
                return null;
            }
            finally {
                try {
                    inputstream.close();
                }
                catch (IOException exception) { }
            }
        }

        /**
         * After the request, it always reports back with the dialog's landing URL, so the
         * dismiss-and-open step follows.
         */
        public void run() {
            startSending();
            getResult();
            _parent.dialogClickAgentDidReceiveResult(_lpURL, this);
        }
    }

    static class DialogImageLoader extends HttpAgent<DialogImageContent> {
        SpotContent _contentBeforeWaitingDialogImageResponse;
        _HandlerWithIndex _handlerWithIndex;
        String imageURL_;
        int _index;
        Dialog _targetDialog;

        public void startSending() {
            // Without an image URL, nothing is sent.
            if (imageURL_ == null) {
                return;
            } else {
                super.startSending();
                return;
            }
        }

        public String getURLString() {
            return imageURL_;
        }

        protected DialogImageContent readContentFromResponse(HttpResponse httpresponse) throws IOException {
            Header headers[] = httpresponse.getHeaders("Content-Type");
            // A response without Content-Type yields no image.
            if (headers == null || headers.length == 0) {
                return null;
            }
            String contentType = headers[0].getValue();
            InputStream inputstream = httpresponse.getEntity().getContent();
            // GIFs are decoded frame by frame. Every other type goes to BitmapFactory.
            if (contentType.startsWith("image/gif")) {
                return _readStreamAsGifAnim(inputstream);
            } else {
                return _readStreamAsBitmap(inputstream);
            }
        }

        protected DialogImageContent _readStreamAsBitmap(InputStream inputstream) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            // Decodes to full 32-bit colour. The stream is buffered with 8 KB unless it is already
            // buffered.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.outHeight = 600;
            options.outWidth = 500;
            Rect rect = new Rect(0, 0, 0, 0);
            InputStream bufferedStream;
            Bitmap bitmap;
            if (inputstream instanceof BufferedInputStream) {
                bufferedStream = inputstream;
            } else {
                bufferedStream = new BufferedInputStream(inputstream, 8192);
            }
            bitmap = BitmapFactory.decodeStream(bufferedStream, rect, options);
            if (bitmap == null) {
                return null;
            } else {
                DialogImageContent dialogImageContent = new DialogImageContent();
                // A still image becomes a single frame with a 1000 ms delay.
                dialogImageContent.addImage(bitmap, 1000);
                return dialogImageContent;
            }
        }

        protected DialogImageContent _readStreamAsGifAnim(InputStream inputstream) {
            GifDecoder gifDecoder = new GifDecoder();
            // Any status other than STATUS_OK counts as failure and yields no image.
            if (gifDecoder.read(inputstream) != GifDecoder.STATUS_OK) {
                return null;
            }
            DialogImageContent dialogImageContent = new DialogImageContent();
            int frameCount = gifDecoder.getFrameCount();
            // Each frame keeps the delay the decoder reports, and the loop count is copied as
            // well.
            for (int j = 0; j < frameCount; j++) {
                dialogImageContent.addImage(gifDecoder.getFrame(j), gifDecoder.getDelay(j));
            }

            dialogImageContent.setLoopCount(gifDecoder.getLoopCount());
            return dialogImageContent;
        }
    }

    static class DialogImageTask implements Runnable {
        private final SpotLoader _spotLoader;
        private final DialogImageLoader _imgLoader;
        private final SpotLoader _lock;
        private final DialogImageContent _content;

        DialogImageTask(SpotLoader spotLoader, DialogImageLoader imgLoader, SpotLoader lock, DialogImageContent content) {
            this._spotLoader = spotLoader;
            this._imgLoader = imgLoader;
            this._lock = lock;
            this._content = content;
        }

        public void run() {
            // The image is dropped if its dialog is no longer the active one, whether closed or
            // replaced by a newer tap.
            if (this._imgLoader._targetDialog != this._spotLoader._activeDialog) {
                return;
            }
            synchronized (this._lock) {
                // only store the image if the handler still shows the same content and phase
                if (this._imgLoader._contentBeforeWaitingDialogImageResponse == this._imgLoader._handlerWithIndex._content && this._imgLoader._index == this._imgLoader._handlerWithIndex.getIndexCurrentPhase()) {
                    this._imgLoader._handlerWithIndex._dialogImageContent=this._content;
                }
            }
            // The listener receives the image even when the handler had moved on and the cache was
            // not updated.
            if (this._spotLoader._dialogImgLoaderListener != null) {
                this._spotLoader._dialogImgLoaderListener.didReceiveResult(this._content);
            }
        }
    }

    static class DismissDialogTask implements Runnable {
        private final SpotLoader _spotLoader;
        private final DialogClickAgent _clickAgent;
        private final String _interURL;
        private final String _url;

        DismissDialogTask(SpotLoader spotLoader, String interURL, String url, DialogClickAgent clickAgent) {
            this._spotLoader = spotLoader;
            this._interURL = interURL;
            this._url = url;
            this._clickAgent = clickAgent;
        }

        public void run() {
            if (Config.LOG_LEVEL_> 0) {
                (new StringBuilder("now open url: ")).append(this._interURL);
            }
            try {
                // The dialog is dismissed only if still showing, and the loader forgets it.
                Dialog dialog = this._spotLoader._activeDialog;
                if (dialog != null && dialog.isShowing() == true) {
                    dialog.dismiss();
                    this._spotLoader._activeDialog= null;
                }
                // The listener sees the raw landing URL, while the opener gets the wrapped jump
                // URL.
                if (this._spotLoader.willOpenURLAfterOpenDialog(this._url, this._clickAgent._spot)) {
                    this._spotLoader._urlOpener.openURL(this._interURL);
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    static class OptOutTask implements Runnable {
        private final SpotLoader _spotLoader;
        private final String _optoutURL;

        OptOutTask(SpotLoader spotLoader, String optoutURL) {
            this._spotLoader = spotLoader;
            this._optoutURL = optoutURL;
        }

        public void run() {
            if (Config.LOG_LEVEL_> 0) {
                (new StringBuilder("now open url: ")).append(this._optoutURL);
            }
            try {
                // Errors from the opener are printed and do not reach the handler loop.
                this._spotLoader._urlOpener.openURL(this._optoutURL);
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    static class SessKeyLoader extends HttpAgent<String> {

        SessKeyLoader() {
        }

        /**
         * The URL reports the ID state. Services enabled give the ID when tracking is allowed,
         * "lat" when limited, and "retryfailed" when no flag was obtained. Services disabled give
         * "gmserror" plus the stored status code, or "previousFroyo" when no code was stored.
         */
        public String getURLString() {
            Integer unavailableCause = AdvertisingIdLoader.getPlayServicesUnavailableCause();
            if (AdvertisingIdLoader.playServicesEnabled()) {
                if (SpotLoader._shouldLimitAdTracking == null) {
                    return (new StringBuilder(String.valueOf(baseURL()))).append("getsess/g?na=retryfailed").toString();
                }
                if (SpotLoader._shouldLimitAdTracking.booleanValue() == false) {
                    return (new StringBuilder(String.valueOf(baseURL()))).append("getsess/g?idfa=").append(SpotLoader._advertisingId).toString();
                } else {
                    return (new StringBuilder(String.valueOf(baseURL()))).append("getsess/g?na=lat").toString();
                }
            }
            if (unavailableCause != null) {
                return (new StringBuilder(String.valueOf(baseURL()))).append("getsess/g?na=gmserror").append(unavailableCause.intValue()).toString();
            } else {
                return (new StringBuilder(String.valueOf(baseURL()))).append("getsess/g?na=previousFroyo").toString();
            }
        }

        protected String readStream(InputStream inputstream) {
            // The key is whatever a single read of up to 200 bytes returns. The stream is closed
            // afterwards.
            byte buffer[] = new byte[200];
            try {
                int length = inputstream.read(buffer);
                return new String(buffer, 0, length);
            }
            catch (IOException exception) {
                exception.printStackTrace();
                return null;
            }
            finally {
                try {
                    inputstream.close();
                }
                catch (IOException exception) { }
            }
        }
    }
}
