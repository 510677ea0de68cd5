/*
 * Fetches ad HTML through the shared request queue and shows it in this WebView. load resets
 * status, stores the URL and enqueues a string request built around this view, which supplies the
 * URL and decodes the response bytes. HtmlResponseListener then hands the decoded text to
 * renderHtml. A null result sets status to FAILED and notifies the listener.
 */
package net.nend.android.internal.ui.views.html;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;

import net.nend.android.internal.utilities.ErrorCode;
import net.nend.android.internal.utilities.NendLog;
import net.nend.android.internal.utilities.RequestQueue;
import net.nend.android.internal.utilities.RequestQueue.HttpRequest;
import net.nend.android.internal.utilities.RequestQueue.ResponseConverter;

public class HtmlAdView extends WebView implements ResponseConverter {
    final HtmlLoadListener listener;
    /**
     * Starts as INCOMPLETE and is reset by every load; in this class only renderHtml sets FAILED.
     */
    LoadStatus status = LoadStatus.INCOMPLETE;
    private String requestUrl = "";

    public HtmlAdView(Context context, RelativeLayout.LayoutParams params, HtmlLoadListener listener) {
        super(context);
        this.listener = listener;

        // Passing false clears the in-memory resource cache but keeps files on disk.
        clearCache(false);
        setLayoutParams(params);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // width size fit
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // With caching off, each load fetches the ad content fresh from the network.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        setWebViewClient(new HtmlAdViewClient(this));
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void load(String url) {
        // Reset before enqueueing so a FAILED result from an earlier load does not remain while
        // the new request is pending.
        status = LoadStatus.INCOMPLETE;
        this.requestUrl = url;
        HttpRequest<String> request = new HttpRequest<String>(this);
        RequestQueue.getInstance().enqueue(request, new HtmlResponseListener(this));
    }

    public LoadStatus getStatusCode() {
        return status;
    }

    @Override
    public String getRequestUrl() {
        return requestUrl;
    }

    @Override
    public Object makeResponse(byte[] data) {
        // Returns a String, which fits the HttpRequest<String> created in load.
        return decodeBody(data);
    }

    public String decodeBody(byte[] data) {
        // Null input and a failed decode both return null, and renderHtml treats null as a load
        // failure.
        String responseData = null;
        if (data != null) {
            try {
                responseData = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                NendLog.logException(ErrorCode.ERR_HTTP_REQUEST, e);
            }
        }
        return responseData;
    }

    final void renderHtml(String html) {
        if (html != null) {
            // A fixed base URL lets relative links in the ad markup resolve against it.
            loadDataWithBaseURL("http://output.nend.net", html, "text/html", "UTF-8", null);
        } else {
            status = LoadStatus.FAILED;
            listener.onLoadFailed();
        }
    }
}
