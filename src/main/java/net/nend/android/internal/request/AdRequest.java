/*
 * Builds an ad request from device, app and video data and sends it as a chain of promises. The
 * chain first loads the Android id on the shared executor. RequestInfoFunction then stores that id
 * in the builder and loads three video info objects. The chain then moves to an executor on the
 * main looper, where RequestBuildFunction calls buildRequest to turn the builder into JSON.
 * NetworkRequestFunction sends that JSON. Subclasses supply the builder through createBuilder, and
 * the same builder is changed step by step along the chain.
 */
package net.nend.android.internal.request;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

import net.nend.android.NendAdUserFeature;
import net.nend.android.internal.model.AdModel;
import net.nend.android.internal.promise.LooperExecutor;
import net.nend.android.internal.promise.Promise;
import net.nend.android.internal.promise.Promises;
import net.nend.android.internal.promise.Triple;
import net.nend.android.internal.request.entity.json.params.AppInfo;
import net.nend.android.internal.request.entity.json.params.DeviceInfo;
import net.nend.android.internal.request.entity.json.params.Payload;
import net.nend.android.internal.request.entity.json.params.ScreenInfo;
import net.nend.android.internal.request.info.SdkInfo;
import net.nend.android.internal.utilities.RequestQueue;
import net.nend.android.internal.utilities.StringUtils;
import net.nend.android.internal.utilities.video.PermissionUtils;
import net.nend.android.internal.utilities.video.VideoInfo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdRequest {

    public SdkInfo sdkInfo;

    /**
     * Shared by every AdRequest instance and filled on the first userAgent call; a null or empty
     * value makes the next call read the user agent again.
     */
    private static String cachedUserAgent;

    private NendAdUserFeature userFeature;

    /**
     * Held weakly, so a pending request does not keep the Context alive; request rejects when the
     * referent is gone.
     */
    protected WeakReference<Context> contextRef;

    public AdRequest(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.sdkInfo = SdkInfo.getInstance(context);
    }

    public void setUserFeature(NendAdUserFeature feature) {
        userFeature = feature;
    }

    protected static String encode(String text) {
        return StringUtils.encode(text);
    }

    /**
     * Creates a WebView only to read its default user-agent string, then destroys it; creating a
     * WebView needs the main thread, which is why buildRequest runs after the switch to the main
     * looper.
     */
    private static String userAgent(final Context context) {
        if (TextUtils.isEmpty(cachedUserAgent)) {
            final WebView webView = new WebView(context);
            cachedUserAgent = webView.getSettings().getUserAgentString();
            webView.destroy();
        }
        return cachedUserAgent;
    }

    @SuppressWarnings("deprecation")
    private static String language(final Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? context.getResources().getConfiguration().getLocales().get(0).getLanguage()
                : context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Returns 1 for portrait and 2 for any other configuration value, including landscape and
     * undefined.
     */
    private static int orientation(final Context context) {
        return context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT
                ? 1
                : 2;
    }

    /**
     * Width and height are the current display metrics in pixels, so they swap when the device
     * rotates.
     */
    private static ScreenInfo screenMetrics(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new ScreenInfo.Builder()
                .setWidth(metrics.widthPixels)
                .setHeight(metrics.heightPixels)
                .setDpi(metrics.densityDpi)
                .build();
    }

    private static Payload buildPayload(
            JSONObject request, JSONObject response, JSONObject userInfo) {
        return new Payload.Builder()
                .setRequest(request)
                .setResponse(response)
                .setUserInfo(userInfo)
                .build();
    }

    /**
     * Reports the music stream volume, or 0 when no AudioManager is available.
     */
    protected static int volume(final Context context) {
        final AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
    }

    /**
     * Yields null when the READ_PHONE_STATE permission is missing or there is no TelephonyManager,
     * so the carrier field can be null.
     */
    protected static String networkOperator(Context context) {
        if (PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager != null ? telephonyManager.getNetworkOperatorName() : null;
        }
        return null;
    }

    /**
     * An unknown package name gives an empty string rather than an exception.
     */
    private static String appVersion(final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo =
                    packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Rejects at once with IllegalStateException if the Context has been collected; otherwise the
     * returned promise settles with the listener's parsed model.
     */
    protected <V extends AdModel> Promise<V> request(
            final int productId,
            final String apiKey,
            final String uid,
            final String jumpUrl,
            RequestQueue.ResponseListener<V> responseListener) {
        final Context context = contextRef.get();
        if (context == null) {
            return Promises.reject(new IllegalStateException("Context is null"));
        }

        // The same RequestQueue executor runs both the Android id task and, later, the HTTP call.
        ExecutorService executor = RequestQueue.getInstance().getExecutor();
        LooperExecutor uiHandler = new LooperExecutor(context.getMainLooper());

        // The builder is created fresh for each call. RequestInfoFunction writes the Android id
        // into it before buildRequest reads it, so the chain order must stay as is.
        RequestBuilder requestBuilder = createBuilder(productId, apiKey, uid);
        VideoInfo videoInfo = new VideoInfo(context);
        // Loads the device id, collects the video info, builds the request JSON and sends it
        return Promises.async(executor, new RequestQueue.AndroidIdTask(context))
                .then(new RequestInfoFunction(this, requestBuilder, videoInfo))
                .on(uiHandler)
                .then(new RequestBuildFunction(this, context, requestBuilder, jumpUrl))
                .then(new NetworkRequestFunction<>(this, context, executor, responseListener));
    }

    public abstract RequestBuilder createBuilder(int productId, String apiKey, String uid);

    /**
     * Fills the device and app builders from the Context and puts them into the request builder.
     * The triple's first, second and third values become the payload's request, response and user
     * info. A JSONException during serialization turns into a rejected promise instead of a thrown
     * error.
     */
    public Promise<JSONObject> buildRequest(
            Context context,
            RequestBuilder requestBuilder,
            Triple<JSONObject, JSONObject, JSONObject> videoInfo,
            String jumpUrl) {
        DeviceInfo requestDevice = requestBuilder.deviceBuilder
                .setOsType(2)
                .setOsVersion(Build.VERSION.RELEASE)
                .setModel(Build.MODEL)
                .setUserAgent(userAgent(context))
                .setLanguage(language(context))
                .setOrientation(orientation(context))
                .setScreen(screenMetrics(context))
                .setPayload(buildPayload(videoInfo.first, videoInfo.second, videoInfo.third))
                .setVolume(volume(context))
                .setCarrier(networkOperator(context))
                .setConnectionType(NetworkChecker.getConnectionType(context))
                .build();
        AppInfo requestAppInfo = requestBuilder.appBuilder
                .setPackageName(context.getPackageName())
                .setVersion(appVersion(context))
                .setJumpUrl(jumpUrl)
                .build();

        // The timestamp is the current time in epoch milliseconds. userFeature is null unless
        // setUserFeature was called.
        ApiRequest apiRequest = requestBuilder
                .setDevice(requestDevice)
                .setAppInfo(requestAppInfo)
                .setSdkName("Nend SDK")
                .setSdkVersion("5.0.2")
                .setTimestamp(System.currentTimeMillis())
                .setUserFeature(userFeature)
                .build();
        try {
            return Promises.resolve(apiRequest.toJson());
        } catch (JSONException e) {
            return Promises.reject(e);
        }
    }
}
