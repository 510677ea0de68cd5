package net.nend.android.internal.ui.views.html;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Marks the view's load complete once its page has finished, unless the load had failed.
 */
class HtmlAdViewClient extends WebViewClient {
    private final HtmlAdView adView;

    HtmlAdViewClient(HtmlAdView adView) {
        this.adView = adView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (adView.status == LoadStatus.INCOMPLETE) {
            adView.status = LoadStatus.COMPLETED;
        }
    }
}
