/*
 * Receives the video info triple from RequestInfoFunction. It passes the triple to
 * AdRequest.buildRequest together with the Context, builder and jump URL captured at construction,
 * so its promise resolves to the request JSON or rejects on a JSONException.
 */
package net.nend.android.internal.request;

import android.content.Context;

import net.nend.android.internal.promise.Function;
import net.nend.android.internal.promise.Promise;
import net.nend.android.internal.promise.Triple;

import org.json.JSONObject;

class RequestBuildFunction implements Function<Triple<JSONObject, JSONObject, JSONObject>, Promise<? extends JSONObject>> {

    private final AdRequest request;

    private final Context context;

    private final RequestBuilder builder;

    private final String jumpUrl;

    RequestBuildFunction(
            AdRequest request,
            Context context,
            RequestBuilder builder,
            String jumpUrl) {
        this.request = request;
        this.context = context;
        this.builder = builder;
        this.jumpUrl = jumpUrl;
    }

    @Override
    public Promise<? extends JSONObject> apply(Triple<JSONObject, JSONObject, JSONObject> videoInfo) {
        return request.buildRequest(context, builder, videoInfo, jumpUrl);
    }
}
