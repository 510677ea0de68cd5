package jp.maru.mrd;

import android.content.pm.PackageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * One GET request to the ad server. startSending starts it on a thread of its own, and getResult
 * waits for it and gives what readContentFromResponse made of the answer.
 */
abstract class HttpAgent<T> {
    private static final int TIMEOUT_MILLIS = 10000;
    private static final ExecutorService _executor = Executors.newCachedThreadPool();
    private static String _userAgent = "SpotLoader/" + SpotLoader.VERSION;

    private static final Registry<ConnectionSocketFactory> _socketFactories = socketFactories();

    private Future<T> _result;

    /**
     * https needs httpclient's SSL classes, whose initialization fails where the platform's older
     * org.apache.http classes stand before httpclient's (Android's own, and Robolectric's); http
     * then still works.
     */
    private static Registry<ConnectionSocketFactory> socketFactories() {
        RegistryBuilder<ConnectionSocketFactory> builder = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory());
        try {
            builder.register("https", SSLConnectionSocketFactory.getSocketFactory());
        } catch (LinkageError e) {
            if (Config.LOG_LEVEL_ > 0) {
                e.printStackTrace();
            }
        }
        return builder.build();
    }

    static String baseURL() {
        return Config.BASE_URL_;
    }

    /**
     * The app's package and version go with every request, in the User-Agent header.
     */
    static void registerPackageInfo(PackageInfo packageInfo) {
        _userAgent = "SpotLoader/" + SpotLoader.VERSION + " (" + packageInfo.packageName + " " + packageInfo.versionName + ")";
    }

    public abstract String getURLString();

    public void startSending() {
        _result = _executor.submit(() -> send());
    }

    /**
     * Null when nothing was sent, the request failed, or its status line was not valid.
     */
    public T getResult() {
        if (_result == null) {
            return null;
        }
        try {
            return _result.get();
        } catch (Exception e) {
            if (Config.LOG_LEVEL_ > 0) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private T send() throws IOException {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS)
                .setSocketTimeout(TIMEOUT_MILLIS).setRedirectsEnabled(shouldRedirectAutomatically()).build();
        try (CloseableHttpClient client = HttpClientBuilder.create().setDefaultRequestConfig(config)
                .setConnectionManager(new BasicHttpClientConnectionManager(_socketFactories)).build();
             CloseableHttpResponse response = client.execute(makeHttpGet())) {
            if (!isStatusLineValid(response.getStatusLine())) {
                return null;
            }
            return readContentFromResponse(response);
        }
    }

    protected HttpGet makeHttpGet() {
        HttpGet httpGet = new HttpGet(getURLString());
        httpGet.setHeader("User-Agent", _userAgent);
        return httpGet;
    }

    protected T readContentFromResponse(HttpResponse response) throws IOException {
        return readStream(response.getEntity().getContent());
    }

    /**
     * Agents that read the body override this; the others read the response itself.
     */
    protected T readStream(InputStream inputStream) {
        return null;
    }

    protected boolean isStatusLineValid(StatusLine statusLine) {
        return statusLine.getStatusCode() == 200;
    }

    protected boolean shouldRedirectAutomatically() {
        return true;
    }
}
