/*
 * Runs after the Android id lookup. It stores the id in the shared device builder, then waits on
 * the request, response and user video info together. Promises.all returns them as a Triple in
 * that order, which buildRequest maps to the payload fields.
 */
package net.nend.android.internal.request;

import net.nend.android.internal.promise.Function;
import net.nend.android.internal.promise.Promise;
import net.nend.android.internal.promise.Promises;
import net.nend.android.internal.promise.Triple;
import net.nend.android.internal.utilities.video.VideoInfo;

import org.json.JSONObject;

class RequestInfoFunction implements Function<String, Promise<? extends Triple<JSONObject, JSONObject, JSONObject>>> {

    private final AdRequest request;

    private final RequestBuilder builder;

    private final VideoInfo videoInfo;

    RequestInfoFunction(AdRequest request,
                        RequestBuilder builder,
                        VideoInfo videoInfo) {
        this.request = request;
        this.builder = builder;
        this.videoInfo = videoInfo;
    }

    @Override
    public Promise<? extends Triple<JSONObject, JSONObject, JSONObject>> apply(String androidId) {
        // Must happen here, before buildRequest builds DeviceInfo from this builder.
        builder.deviceBuilder.setAndroidId(androidId);
        return Promises.all(videoInfo.loadRequestInfo(), videoInfo.loadResponseInfo(), videoInfo.loadUserInfo());
    }
}
