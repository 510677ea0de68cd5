/*
 * Passes a finished HTML request's decoded body to its ad view for rendering.
 */
package net.nend.android.internal.ui.views.html;

import net.nend.android.internal.utilities.RequestQueue.ResponseListener;

class HtmlResponseListener implements ResponseListener<String> {
    final HtmlAdView adView;

    HtmlResponseListener(HtmlAdView adView) {
        this.adView = adView;
    }

    @Override
    public void onResponse(String responseData, Exception e) {
        // The exception is ignored; a null body makes renderHtml take its failure path.
        adView.renderHtml(responseData);
    }
}
