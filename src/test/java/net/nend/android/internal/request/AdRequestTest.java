/*
 * Runs the nend request chain from end to end against the server's nend/ad endpoint, using a small
 * video-ad product built from the chain's parts. VideoAdRequest picks VideoRequestBuilder, whose
 * ApiRequest adds spotId, apiKey and uid to the base JSON, and VideoAdHandler turns the reply's
 * "ad" object into a VideoAd. settle subscribes to the Promise it is given and returns either the
 * error or the value. The tests cover a parsed ad, a 403 reply, a network that is not active and a
 * context that has been collected.
 */
package net.nend.android.internal.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

import net.nend.android.NendAdUserFeature;
import net.nend.android.internal.exception.AdRequestException;
import net.nend.android.internal.model.AdModel;
import net.nend.android.internal.promise.Promise;
import net.nend.android.internal.utilities.video.NendVideoAdClientError;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServerStub;
import jp.maru.mrd.Host;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {

    /** A product's request, as the SDK code that uses the chain writes it. */
    static class VideoAdRequest extends AdRequest {
        VideoAdRequest(Context context) {
            super(context);
        }

        @Override
        public RequestBuilder createBuilder(int productId, String apiKey, String uid) {
            return new VideoRequestBuilder(productId, apiKey, uid);
        }

        Promise<VideoAd> load(int spotId, String apiKey, String uid, String jumpUrl) {
            // The handler's own onResponse does nothing, so the result reaches the caller only
            // through the returned promise.
            return request(spotId, apiKey, uid, jumpUrl, new VideoAdHandler());
        }
    }

    static class VideoRequestBuilder extends RequestBuilder<VideoRequestBuilder> {
        final int spotId;
        final String apiKey;
        final String uid;

        VideoRequestBuilder(int spotId, String apiKey, String uid) {
            this.spotId = spotId;
            this.apiKey = apiKey;
            this.uid = uid;
        }

        @Override
        public ApiRequest build() {
            return new ApiRequest(this) {
                @Override
                public JSONObject toJson() throws JSONException {
                    // The server reads app.packageName and device.model from the posted JSON, so
                    // the base toJson is expected to carry them; the three product fields are
                    // added on top.
                    return super.toJson().put("spotId", spotId).put("apiKey", apiKey).put("uid", uid);
                }
            };
        }
    }

    static class VideoAd implements AdModel {
        String title;
        String model;
        String uid;
    }

    static class VideoAdHandler extends JsonResponseHandler<VideoAd> {
        @Override
        protected VideoAd parse(JSONObject json) {
            // The reply has the form {"ad": {...}}, and optString turns any field missing from it
            // into an empty string.
            JSONObject ad = json.optJSONObject("ad");
            VideoAd videoAd = new VideoAd();
            videoAd.title = ad.optString("title");
            videoAd.model = ad.optString("model");
            videoAd.uid = ad.optString("uid");
            return videoAd;
        }

        @Override
        public void onResponse(VideoAd response, Exception e) {
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        AdServerStub.start();
    }

    /** Waits for the promise on the main thread, as the app would; the value, or the error. */
    static Object settle(Promise<VideoAd> promise) {
        AtomicReference<Object> result = new AtomicReference<Object>();
        // The AtomicReference carries the outcome out of the lambda, and an error is kept in
        // preference to a value.
        promise.done((value, error) -> result.set(error != null ? error : value));
        // The wait ends once either outcome is stored; a promise that settles with a null value
        // and no error would never end it.
        Host.until("the ad", () -> result.get() != null);
        return result.get();
    }

    @Test
    public void requestResolvesWithTheParsedAd() {
        Application app = RuntimeEnvironment.getApplication();
        VideoAdRequest request = new VideoAdRequest(app);
        // The user feature goes into the request, but the server's reply does not echo it, so this
        // only checks that a request built with it still succeeds.
        request.setUserFeature(new NendAdUserFeature.Builder().setAge(30).build());
        VideoAd ad = (VideoAd) settle(request.load(7, "key", "user1", "http://jump.example/"));
        // The server builds the title as "Ad for " plus the posted package name and copies the
        // model and uid, so these three checks trace the JSON there and back.
        assertEquals("Ad for " + app.getPackageName(), ad.title);
        assertEquals(Build.MODEL, ad.model);
        assertEquals("user1", ad.uid);
    }

    @Test
    public void errorStatusRejectsWithAdRequestException() {
        // The apiKey "revoked" makes the server reply 403 with {"message":"apiKey revoked"}; the
        // exception keeps that status as its code and shows the message in toString.
        Object error = settle(new VideoAdRequest(RuntimeEnvironment.getApplication()).load(7, "revoked", "u", null));
        assertEquals(403, ((AdRequestException) error).getCode());
        assertTrue(error.toString().contains("apiKey revoked"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void inactiveNetworkRejects() {
        Application app = RuntimeEnvironment.getApplication();
        // With no active network, the promise is rejected with the client's NETWORK_IS_NOT_ACTIVE
        // code and not with a server status.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Object error = settle(new VideoAdRequest(app).load(7, "key", "u", null));
        assertEquals(NendVideoAdClientError.NETWORK_IS_NOT_ACTIVE.getCode(), ((AdRequestException) error).getCode());
    }

    @Test
    public void collectedContextRejects() {
        VideoAdRequest request = new VideoAdRequest(RuntimeEnvironment.getApplication());
        // A WeakReference to null acts like a context that has been collected, and the request is
        // rejected with an IllegalStateException.
        request.contextRef = new WeakReference<Context>(null);
        Object error = settle(request.load(7, "key", "u", null));
        assertEquals("Context is null", ((IllegalStateException) error).getMessage());
    }
}
