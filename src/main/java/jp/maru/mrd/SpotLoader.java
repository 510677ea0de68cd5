package jp.maru.mrd;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;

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
     * One flag per index slot, shared by every loader in the process; a slot stays held from
     * putSpot until removeSpot or finalize releases it.
     */
    private static final boolean[] _sharedIndexSpaces = new boolean[50];
    private static ScheduledExecutorService _sharedScheduler =
            Executors.newScheduledThreadPool(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setName("SpotLoader-SharedScheduler");
                    return t;
                }
            });

    /*package*/ final String _mediaCode;
    /*package*/ final Context _appContext;
    private final Activity _activity;
    private final PowerManager _powerManager;
    private final KeyguardManager _keyguardManager;

    private IdentityHashMap<Spot, _HandlerWithIndex> _handlersMap;
    private final Handler _appHandler;

    private int _refreshInterval = 30; //sec.
    private long _lastRefreshed = 0;
    private volatile boolean _isStarted = false;
    private Map<Object, Future<?>> _activeTasks;

    private long _nextRetryLoadSessionKey = 0;
    private int _numRetryLoadSessionKey = 0;

    private long _nextRetryLoadPlayServices = 0;
    private int _numRetryLoadPlayServices = 0;

    private long _lastTouched = 0;

    /*package*/ static String _sessionKey = null;
    /*package*/ static String _advertisingId = null;
    /*package*/ static Boolean _shouldLimitAdTracking = null;

    /*package*/ URLOpener _urlOpener = new URLOpenerImpl(this);

    private Drawable _dialogBackgroundImage = null;
    private Drawable _dialogCloseButtonImage = null;

    private Future<?> _pendingClickResult = null;

    /*package*/ Dialog _activeDialog = null;
    private String _activeDialogLpURL = null;
    private Runnable _activeDialogImageRunnable = null;
    private Spot _activeDialogTouchedSpot = null;
    private SpotContent _activeDialogSpotContent = null;

    private DialogClickPendingProcessHolder _dialogClickPendingProcess = null;

    private HashMap<String, String> _userAttributes;


    //event listeners
    private WillHandleTapOnSpotListener _willHandleTapOnSpotListener;
    private WillOpenURLListener _willOpenURLListener;
    private WillOpenURLAfterOpenDialogListener _willOpenURLAfterOpenDialogListener;
    private DialogDidCreatedListener _dialogDidCreatedListener;
    private DialogDidShowListener _dialogDidShowListener;
    private WillHandleDialogClickedListener _willHandleDialogClickedListener;
    private WillHandleDialogCloseButtonClickedListener _willHandleDialogCloseButtonClickedListener;
    private DialogClickAgentResultListener _dialogClikentListener;
    /*package*/ DialogImageLoaderResultListener _dialogImgLoaderListener;


    /**
     * Hands out the lowest free slot and marks it held, or returns -1 when all 50 are taken;
     * static synchronized because all loaders share the array.
     */
    private synchronized static int _findAndHoldFreeIndex() {
        for (int i = 0; i <= _MAX_INDEX; i++) {
            if (_sharedIndexSpaces[i] == false) {
                _sharedIndexSpaces[i] = true;
                return i;
            }
        }
        return -1;
    }
    private synchronized static void _releaseIndex(int i) {
        _sharedIndexSpaces[i] = false;
    }

    /**
     * Create Instance
     *
     * @param mediaCode              Media Code(Required)
     * @param attachedActivityContext attached Activity Context(Required)
     */
    public SpotLoader(String mediaCode, Activity attachedActivityContext) {
        // Arguments are checked before any field is set.
        if (SpotLoader.isValidMediaCode(mediaCode) == false) {
            throw new IllegalArgumentException("Incorrect mediaCode was given" + mediaCode);
        }
        if (attachedActivityContext == null) {
            throw new IllegalArgumentException("Null appContext was given");
        }

        _activity = attachedActivityContext;
        _mediaCode = mediaCode;

        _appHandler = new Handler();
        _appContext = attachedActivityContext.getApplicationContext();
        _powerManager = (PowerManager)_appContext.getSystemService(Context.POWER_SERVICE);
        _keyguardManager = (KeyguardManager)_appContext.getSystemService(Context.KEYGUARD_SERVICE);
        // If the package info cannot be found it is simply not registered, and construction
        // continues.
        try {
            PackageInfo packageInfo;
            packageInfo = _appContext.getPackageManager().getPackageInfo(_appContext.getPackageName(),  0);
            HttpAgent.registerPackageInfo(packageInfo);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Spots are keyed by reference, not by equals.
        this._handlersMap = new IdentityHashMap<Spot, _HandlerWithIndex>(5);
        // Identity keys let each task or agent object map to its own future; the map is
        // synchronized because scheduler threads remove entries.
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
        // Adding a spot twice returns false and keeps the slot it already holds.
        _HandlerWithIndex handlerWithIndex = this._handlersMap.get(handler);
        if (handlerWithIndex != null) {
            return false;
        }

        // When all 50 shared slots are taken, a garbage collection may let unreachable loaders run
        // finalize and release their slots, so the search is tried once more before failing.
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
        // The first spot added asks for an immediate fetch; this has effect only while loading is
        // started.
        if (this._handlersMap.size() == 1) {
            this.refresh();
        }
        return true;
    }

    /**
     * 登録済みの{@link Spot}を除去する.
     */
    /*package*/ synchronized Spot removeSpot(Spot handler) {
        _HandlerWithIndex handlerWithIndex = this._handlersMap.remove(handler);

        // An unknown spot returns null and releases nothing.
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
        // Both bounds are inclusive: 10 and 1200 are accepted, 9 and 1201 are not.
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
        // The attributes are copied when set, but the getter returns that stored copy itself.
        this._userAttributes = new HashMap<String, String>(userAttributes);
    }

    /**
     * 設定されたユーザー属性を取得する.
     */
    public HashMap<String, String> getUserAttributes() {
        return this._userAttributes;
    }

    private boolean ensureHandleClickForSpot(Spot spot) {
        return this.willHandleTapOnSpot(spot);
    }

    /**
     * バナーがタップされた際のタッチ処理.
     * 拡張URLがあればダイアログを表示し、クリック先URLとダイアログ画像の取得を開始する.
     */
    /*package*/ synchronized void processTouchSpot(Runnable onEndAction, Spot spot) {
        long now = System.currentTimeMillis();
        // Touches within 1000 ms of the last accepted touch are ignored; after one accepted at
        // 5000 ms, a touch at 5800 ms is dropped and one at 6000 ms goes through.
        if (this._isStarted == false || this._lastTouched + 1000L > now) {
            // Every early exit runs onEndAction so the caller is never left waiting.
            if (onEndAction != null) {
                onEndAction.run();
            }
            return;
        }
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
        // Stamped only after the listener has accepted the tap, so a vetoed tap does not start the
        // 1 s lockout.
        this._lastTouched = now;

        final _HandlerWithIndex handlerWithIndex = this._handlersMap.get(spot);
        // The spot must have been added with putSpot first.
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
        if (handlerWithIndex._content.getExpandURL() != null) {
            dialog = new AdDialogBuilder().createDialog(this, handlerWithIndex._content);
            this.dialogDidCreated(dialog, spot);
            this._activeDialog = dialog;
            this._activeDialogLpURL = null;
            this._activeDialogTouchedSpot = spot;
            this._activeDialogSpotContent = handlerWithIndex._content;
            dialog.show();
            this.dialogDidShow(dialog, spot);
        }

        final DialogImageLoader imageLoader = new DialogImageLoader();
        if (handlerWithIndex._dialogImageContent == null && handlerWithIndex._content.getExpandURL() != null) {
            imageLoader.imageURL_ = handlerWithIndex._content.getExpandURL();
            imageLoader._index = handlerWithIndex.getIndexCurrentPhase();
            imageLoader._contentBeforeWaitingDialogImageResponse = handlerWithIndex._content;
            imageLoader._handlex = handlerWithIndex;
            imageLoader._targetDialog = dialog;
            imageLoader.startSending();
        }

        // A landing URL cached for this content is reused without a request, and onEndAction runs
        // at once.
        if (handlerWithIndex._lpURL == null) {
            final ClickAgent clickAgent = new ClickAgent();
            clickAgent._parent = this;
            clickAgent._index = handlerWithIndex.getIndexCurrentPhase();
            clickAgent._onEndAction = onEndAction;
            clickAgent._contentBeforeWaitingClickResponse = handlerWithIndex._content;
            clickAgent._handlex = handlerWithIndex;
            clickAgent._spot = spot;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    clickAgent.startSending();
                }
            };
            synchronized (task) {
                Future<?> future = _sharedScheduler.submit(task);
                this._activeTasks.put(clickAgent, future);
                // hasActiveTouchProcess and processTouchDialog read this future to tell whether
                // the click result is still pending.
                this._pendingClickResult = future;
            }
        } else {
            this._activeDialogLpURL = handlerWithIndex._lpURL;
            if (onEndAction != null) {
                onEndAction.run();
            }
        }

        // Without an expand URL no dialog was shown, so there is no dialog image to load.
        if (handlerWithIndex._content.getExpandURL() == null) {
            return;
        }
        if (handlerWithIndex._dialogImageContent == null) {
            Runnable imageTask = new Runnable() {
                @Override
                public void run() {
                    // Once the task starts it drops its own entry, so stopLoading or a dialog tap
                    // no longer cancels it.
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

        final DialogImageContent dialogImageContent = handlerWithIndex._dialogImageContent;
        // The cached dialog image is handed to the listener on the thread that created this
        // loader.
        this._appHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_dialogImgLoaderListener != null) {
                    _dialogImgLoaderListener.dialogImageLoaded(handlerWithIndex, dialogImageContent);
                }
            }
        });
    }

    /**
     * ダイアログ画像がタップされた際のタッチ処理.
     * クリック結果の取得中であれば、取得完了後に処理を行う.
     */
    /*package*/ void processTouchDialog(final Spot spot) {
        if (this._isStarted == false) {
            return;
        }
        // A tap on the dialog cancels the image load if it has not started yet.
        Runnable imageRunnable = this._activeDialogImageRunnable;
        if (imageRunnable != null) {
            Future<?> future = this._activeTasks.remove(imageRunnable);
            if (future != null) {
                future.cancel(true);
            }
            this._activeDialogImageRunnable = null;
        }
        // Shares its lock with the click callbacks: a tap either queues its processing to run when
        // the click result arrives, or runs now after the result has been stored. Only one queued
        // process is kept, and a later tap replaces it.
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
        this.processTouchDialogAfterResult(spot);
    }

    /*package*/ void processTouchDialogAfterResult(Spot spot) {
        if (this._activeDialog == null || this._isStarted == false) {
            return;
        }
        // No landing URL means the click request failed or returned nothing, so the failure is
        // reported instead.
        if (this._activeDialogLpURL == null) {
            if (this._dialogClikentListener != null) {
                this._dialogClikentListener.didFailToLoad();
            }
            return;
        }
        final DialogClickAgent dialogClickAgent = new DialogClickAgent();
        dialogClickAgent._parent = this;
        dialogClickAgent._lpURL = this._activeDialogLpURL;
        dialogClickAgent._spot = spot;
        dialogClickAgent._content = this._activeDialogSpotContent;
        _sharedScheduler.submit(new Runnable() {
            @Override
            public void run() {
                dialogClickAgent.startSending();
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
        // Ticks first after 100 ms, then 1 s after each run ends; refresh_main itself decides when
        // a fetch is due.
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
        synchronized (this._dialogClickPendingProcess) {
            this._pendingClickResult = null;
            this._dialogClickPendingProcess._pendingProcess = null;
        }

        // Keys are copied first so entries can be removed while looping.
        Object[] keyset = this._activeTasks.keySet().toArray();
        for (Object key : keyset) {
            Future<?> future = this._activeTasks.remove(key);
            if (future != null) {
                future.cancel(true);
            }
        }
        this._activeDialogImageRunnable = null;
        // Reset so that a later startLoading fetches on its first tick.
        this._lastRefreshed = 0;
        this._lastTouched = 0;

        // Spots are told to clear their content, not that loading failed.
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

        // A zero timestamp makes the interval check in refresh_main pass on the next tick.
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
        // If the listener throws, the tap is handled as if it had returned true.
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
        if(this._willHandleDialogClickedListener != null){
            try{
                this._willHandleDialogClickedListener.willHandleDialogClicked(dialog, spot);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
         // The listener cannot stop the tap; dialog processing always follows.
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
        // Fields are cleared before dismissing, so the refresh loop and later taps no longer see
        // an active dialog.
        this._activeDialog = null;
        this._activeDialogLpURL = null;
        dialog.dismiss();
    }

    /**
     * Dismiss dialog.
     */
    public void closeDialog() {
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
        // The opt-out page is not opened while a click result is pending.
        if(hasActiveTouchProcess() == true)return;

        final String informationUrl = SpotLoader.optoutInformationUrl();
        this._appHandler.post(new Runnable(){
            @Override
            public void run() {
                getURLOpener().didFinishLoadGO(informationUrl, SpotLoader.this);
            }
        });
    }

    /*package*/ final void refresh_main() {
        // The session key and advertising ID are static, so once one loader has them, other
        // loaders skip this step.
        if(SpotLoader._sessionKey == null) {
            // The advertising ID is tried only while its result is unknown, at most five times
            // (counts 0 to 4), and only when Play Services is available.
            if((SpotLoader._shouldLimitAdTracking == null) &&
                    (this._numRetryLoadPlayServices <= 4) &&
                    AdvertisingIdLoader.initPlayServicesEnabled(this._appContext) == true) {
                long now = System.currentTimeMillis();
                if(this._nextRetryLoadPlayServices > now) { //skip
                    return;
                }

                AdvertisingIdLoader adIdLoader = new AdvertisingIdLoader(this._appContext);
                Thread thread = new Thread(adIdLoader);
                thread.start();
                try {
                    // Waits at most 10 s for the loader thread; if it is still running it is
                    // interrupted and its result is read anyway, which leads to a retry when that
                    // result is null.
                    thread.join(10000L);
                } catch (InterruptedException e) {
                    thread.interrupt();
                    // Retry delay doubles per failure, 1000 * 2^n ms, capped at the refresh
                    // interval; with n = 3 it is 8000 ms, and with n = 5 and a 30 s interval 32000
                    // ms is cut to 30000 ms.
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

            long now = System.currentTimeMillis();
            if(this._nextRetryLoadSessionKey > now) { //skip
                return;
            }

            SessKeyLoader sessKeyLoader= new SessKeyLoader();
            sessKeyLoader.startSending();
            String rs = sessKeyLoader.getResult();
            if(rs == null) {
                //Failure
                long interval = 1000L * (1 << this._numRetryLoadSessionKey);
                interval = interval > (1000L * this._refreshInterval) ?
                        (1000L * this._refreshInterval) : interval;
                this._nextRetryLoadSessionKey = now + interval;

                // The count is checked before it is incremented, so every failure from the fifth
                // one on tells all spots that loading failed.
                if(this._numRetryLoadSessionKey > 3)this.failedToLoadAll();
                this._numRetryLoadSessionKey++;
                return;
            }
            SpotLoader._sessionKey = rs;
        }

        long now = System.currentTimeMillis();
        // Fetches at most once per refresh interval; with _lastRefreshed at 100000 and a 30 s
        // interval, the next fetch runs at or after 130000 ms.
        if (this._lastRefreshed + 1000L * this._refreshInterval > now) {
            return;
        }
        // These checks return before _lastRefreshed is updated, so the fetch happens on the first
        // tick after the screen is back on, unlocked, or the dialog has closed.
        if(this._isAppScreenOpen() == false) {
            //Suspended as the screen is off or locked.
            return;
        }
        if(this._activeDialog != null) {
            if(this._activeDialog.isShowing() == true) {
                //Suspended as active dialog was shown.
                return;
            }
        }
        // Stamped before the request, so a failed request still waits a full interval before the
        // next one.
        this._lastRefreshed = now;

        int[] idxlist = this.getHandlerIndices();
        if((idxlist == null) || (idxlist.length == 0)) {
            //Suspended as no registered Spots.
            return;
        }

        try {
            BannerListLoader iconLoader =
                    new BannerListLoader(idxlist, this._mediaCode);
            iconLoader._parent = this;
            iconLoader.startSending();

            SpotContentStub[] stubs = iconLoader.getResult();
            if(stubs != null){
                for(int i = 0; i < stubs.length; i++) {
                    if(stubs[i] == null)continue;
                    SpotContentStub stub = stubs[i];
                    // Each stub's image is loaded in its own scheduler task.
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

    /*package*/ protected synchronized int[] getHandlerIndices() {
        // Reports each spot's next-phase index; contentLoaded matches responses by the same value.
        int[] results = new int[this._handlersMap.size()];
        int i = 0;
        for (_HandlerWithIndex hi : this._handlersMap.values()) {
            results[i++] = hi.getIndexNextPhase();
        }
        return results;
    }

    /*package*/ protected void contentLoaded(int index, SpotContent content) {
        Spot handler = null;
        synchronized (this) {
            for (_HandlerWithIndex hi : this._handlersMap.values()) {
                // After a match the cached landing URL and dialog image are dropped, since they
                // belong to the previous content.
                if (hi.getIndexNextPhase() == index) {
                    handler = hi.handler;
                    hi.switchPhase();
                    hi.setContent(content);
                    hi._lpURL = null;
                    hi._dialogImageContent = null;
                    break;
                }
            }
        }

        // Spot callbacks run outside the lock on this loader; null content is reported as a
        // failure.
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
        IdentityHashMap<Spot, _HandlerWithIndex> copiedHandlersMap;
        synchronized (this) {
            // Copied under the lock so the callbacks below run without holding it.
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
    /*package*/ void setDialogClickAgentResultListenr(DialogClickAgentResultListener listener) {
        this._dialogClikentListener = listener;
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
        String iuri = this.wrapLpURL(resultLpUrl);

        final Runnable onEndAction = caller._onEndAction;
        final SpotLoader self = this;
        final ClickAgent final_caller = caller;
        this._appHandler.post( new Runnable(){
            @Override
            public void run() {
                URLOpener opener = self.getURLOpener();
                opener.didReceiveCO(iuri, final_caller._spot, final_caller._contentBeforeWaitingClickResponse, self);
                if(onEndAction != null){
                    onEndAction.run();
                }
            }
        });

        // The landing URL is stored only while a dialog is open; the pending future is cleared
        // before the queued tap runs so that it sees the new URL.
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
        if (caller._onEndAction != null) {
            // On failure onEndAction still runs, posted to the loader's handler thread.
            _appHandler.post(caller._onEndAction);
        }
        synchronized (this._dialogClickPendingProcess) {
            // Clearing the URL makes a queued dialog tap report didFailToLoad.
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
    	String iuri = this.wrapLpURL(resultLpUrl);
    	if (this._dialogClikentListener != null) this._dialogClikentListener.didReceiveResult();
    	this._appHandler.post(new Runnable() {
			@Override
			public void run() {
				URLOpener opener = getURLOpener();
				SpotLoader spotLoader = SpotLoader.this;
				opener.didReceiveCO(iuri, spotLoader._activeDialogTouchedSpot, caller._content, spotLoader);
				opener.didFinishLoadGO(caller._lpURL, spotLoader);
			}
		});
    }

    /*package*/ final void dialogImageLoaded(DialogImageContent dialogImage,
            DialogImageLoader caller)
    {
        final DialogImageLoader final_caller = caller;
        final SpotLoader self = this;
        final DialogImageContent final_dg = dialogImage;

        this._appHandler.post(new Runnable() {
            @Override
            public void run() {
                if(self._dialogImgLoaderListener != null){
                    self._dialogImgLoaderListener.dialogImageLoaded(final_caller._handlex, final_dg);
                }
            }
        });

        // Cleared after the result is posted, so a later dialog tap finds no image load to cancel.
        this._activeDialogImageRunnable = null;
    }

    private String wrapLpURL(String originalURL)
    {
        String encoded_lpURL;
        CharSequence tmp = originalURL;

        encoded_lpURL = Uri.encode((String)tmp);
        // Builds the jump URL from the media code, the URL-encoded landing URL and the static
        // session key.
        return HttpAgent.baseURL() + this._mediaCode + "/jump.cgi?url=" + encoded_lpURL + "&bt=g&ucd=" + SpotLoader._sessionKey;
    }

    @Override
    protected void finalize() throws Throwable {
        // Returns this loader's slots to the shared pool when it is collected.
        for(_HandlerWithIndex hi: this._handlersMap.values()) {
            SpotLoader._releaseIndex(hi.getIndex());
        }

        super.finalize();
    }

    /*package*/ final void subtaskStarted(Runnable task) {
        this._activeTasks.remove(task);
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
        // True only while a click-URL future exists that is neither cancelled nor done.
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
        return "http://public.spotads.example/optout/";
    }
}
