package net.nend.android.internal.ui.views.html;

/**
 * Hears that an HtmlAdView could not load its HTML.
 */
public interface HtmlLoadListener {
    void onLoadFailed();
}
