/*
 * Loads HtmlAdView from the server and checks that its load status moves from INCOMPLETE to
 * COMPLETED or FAILED. load builds a new view in a new activity, with a failure callback that sets
 * the failed flag, and then starts loading. A page that is found reaches the web view through
 * loadDataWithBaseURL and completes once onPageFinished is called, while a 404 page sets the flag
 * and the FAILED status.
 */
package net.nend.android.internal.ui.views.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServerStub;
import jp.maru.mrd.Host;

@RunWith(RobolectricTestRunner.class)
public class HtmlAdViewTest {
    static String base;
    final AtomicBoolean failed = new AtomicBoolean();
    HtmlAdView view;

    @BeforeClass
    public static void startServer() throws Exception {
        base = AdServerStub.start();
    }

    void load(String url) {
        view = new HtmlAdView(Robolectric.setupActivity(Activity.class), new RelativeLayout.LayoutParams(300, 250), () -> failed.set(true));
        view.load(url);
        // The status is INCOMPLETE right after load returns, before the page has arrived.
        assertEquals(LoadStatus.INCOMPLETE, view.getStatusCode());
    }

    @Test
    public void pageIsShown() {
        load(base + "html/ad.html");
        Host.until("the page", () -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("<h1>ad.html</h1>"));
        // Robolectric does not finish the page by itself, so the callback is called here to reach
        // COMPLETED.
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://output.nend.net");
        assertEquals(LoadStatus.COMPLETED, view.getStatusCode());
    }

    @Test
    public void missingPageFails() {
        // html/missing has no .html ending, so the server answers 404.
        load(base + "html/missing");
        Host.until("the failure", () -> failed.get());
        assertEquals(LoadStatus.FAILED, view.getStatusCode());
    }
}
