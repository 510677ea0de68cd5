/*
 * Last step of the request chain. It takes the built request JSON and, if the network is active,
 * runs RequestQueue.HttpRequest on the shared executor, so the promise resolves to the listener's
 * result. Otherwise it rejects at once with AdRequestException NETWORK_IS_NOT_ACTIVE and sends
 * nothing.
 */
package net.nend.android.internal.request;

import android.content.Context;

import java.util.concurrent.ExecutorService;

import net.nend.android.internal.exception.AdRequestException;
import net.nend.android.internal.promise.Function;
import net.nend.android.internal.promise.Promise;
import net.nend.android.internal.promise.Promises;
import net.nend.android.internal.utilities.RequestQueue;
import net.nend.android.internal.utilities.video.NendVideoAdClientError;

import org.json.JSONObject;

class NetworkRequestFunction<V> implements Function<JSONObject, Promise<V>> {

    private final AdRequest request;

    private final Context context;

    private final ExecutorService executor;

    private final RequestQueue.ResponseListener<V> listener;

    NetworkRequestFunction(AdRequest request,
                           Context context,
                           ExecutorService executor,
                           RequestQueue.ResponseListener<V> listener) {
        this.request = request;
        this.context = context;
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public Promise<V> apply(JSONObject t) {
        return NetworkChecker.isNetworkActive(context)
                ? Promises.async(executor, RequestQueue.HttpRequest.create(listener, t))
                : Promises.reject(new AdRequestException(NendVideoAdClientError.NETWORK_IS_NOT_ACTIVE));
    }
}
