package net.nend.android.internal.utilities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.nend.android.internal.request.HttpClient;
import net.nend.android.internal.request.HttpResponse;

import org.json.JSONObject;

/**
 * Runs the SDK's HTTP requests on its own threads.
 */
public class RequestQueue {

    /**
     * Where ad requests are posted: AD_REQUEST_URL of the config.properties beside this class, or
     * the default below.
     */
    static final String AD_REQUEST_URL;

    static {
        Properties properties = new Properties();
        InputStream in = RequestQueue.class.getResourceAsStream("config.properties");
        try {
            if (in != null) {
                properties.load(in);
                in.close();
            }
        } catch (IOException e) {
            // The default stays.
        }
        AD_REQUEST_URL = properties.getProperty("AD_REQUEST_URL", "https://ad.example/na/v1/ad");
    }

    private static final RequestQueue INSTANCE = new RequestQueue();

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static RequestQueue getInstance() {
        return INSTANCE;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Runs request, then hands its response, or what it threw, to listener on the main thread.
     */
    public <T> void enqueue(final HttpRequest<T> request, final ResponseListener<T> listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T response = null;
                Exception error = null;
                try {
                    response = request.call();
                } catch (Exception e) {
                    error = e;
                }
                final T finalResponse = response;
                final Exception finalError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(finalResponse, finalError);
                    }
                });
            }
        });
    }

    /** Reads the device's android id. */
    public static class AndroidIdTask implements Callable<String> {
        private final Context context;

        public AndroidIdTask(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public String call() {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    /**
     * A GET of the converter's URL whose body the converter makes into the response, or a POST of
     * an ad request's JSON to AD_REQUEST_URL whose reply the listener parses.
     */
    public static class HttpRequest<T> implements Callable<T> {
        private final ResponseConverter converter;
        private final ResponseListener<T> listener;
        private final JSONObject json;

        public HttpRequest(ResponseConverter converter) {
            this(converter, null, null);
        }

        private HttpRequest(ResponseConverter converter, ResponseListener<T> listener, JSONObject json) {
            this.converter = converter;
            this.listener = listener;
            this.json = json;
        }

        public static <T> HttpRequest<T> create(ResponseListener<T> listener, JSONObject json) {
            return new HttpRequest<T>(null, listener, json);
        }

        @Override
        @SuppressWarnings("unchecked")
        public T call() {
            if (converter != null) {
                return (T) converter.makeResponse(HttpClient.send(converter.getRequestUrl(), "GET", null, true).getBody());
            }
            return listener.parseResponse(HttpClient.send(AD_REQUEST_URL, "POST", json, false));
        }
    }

    public interface ResponseConverter {
        String getRequestUrl();

        Object makeResponse(byte[] data);
    }

    public interface ResponseListener<V> {
        default V makeResponse(byte[] response) {
            return null;
        }

        /** By default the body alone makes the response. */
        default V parseResponse(HttpResponse response) {
            return makeResponse(response.getBody());
        }

        void onResponse(V response, Exception e);
    }
}
