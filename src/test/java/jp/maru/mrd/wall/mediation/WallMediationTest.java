/*
 * Checks that the wall mediation loader picks the wall named by the server's mediation list and
 * that each kind of wall shows itself. The server gives weight 1 to each provider named in the
 * media code and 0 to the others, so "test-ast", "test-gamefeat" and "test-applipromotion" each
 * leave one provider to choose. showWall follows the order the loader needs: showWall is false
 * before loading, startLoading comes next, and the started intent is read after that.
 * GamefeatController and WallWebViewActivity are also tested on their own for activation order,
 * link handling and the back key.
 */
package jp.maru.mrd.wall.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import adserver.AdServerStub;
import jp.maru.mrd.Host;
import jp.maru.mrd.astawall.MrdAstaWallActivity;

@RunWith(RobolectricTestRunner.class)
public class WallMediationTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AdServerStub.start();
    }

    /** Loads the walls of code, and shows one as soon as they are loaded. */
    static Intent showWall(Activity activity, String code) {
        WallMediationLoader loader = new WallMediationLoader(code);
        // Before startLoading nothing is known, so a request to show is refused.
        assertFalse(loader.showWall(activity));
        assertTrue(loader.startLoading(activity));
        // The wait ends the first time showWall returns true, and by then it has started the
        // chosen wall's activity.
        Host.until("the walls", () -> loader.showWall(activity));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void astStartsTheIconWall() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Only "ast" appears in "test-ast", so the ast line has weight 1 and the other two have 0;
        // the icon wall gets the code as its "id" extra.
        Intent intent = showWall(activity, "test-ast");
        assertEquals(MrdAstaWallActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("test-ast", intent.getStringExtra("id"));
    }

    @Test
    public void applipromotionStartsTheWebWall() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Intent intent = showWall(activity, "test-applipromotion");
        assertEquals(WallWebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The applipromotion line's HTML carries a market link that ends in the media code, and
        // the whole HTML goes to the web wall in the "html" extra.
        assertTrue(intent.getStringExtra("html").contains("market://details?id=test-applipromotion"));
    }

    @Test
    public void gamefeatShowsThatSdksWall() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        WallMediationLoader loader = new WallMediationLoader("test-gamefeat");
        loader.startLoading(activity);
        // the SDK is activated on the UI thread once the list names it
        Host.until("the GameFeat wall", () -> loader.showWall(activity) && ShadowAlertDialog.getLatestAlertDialog() != null);
        // The third field of the gamefeat line is "wall-" plus the code, so the dialog reads
        // "wall: wall-test-gamefeat"; no activity is started for this provider.
        assertEquals("wall: wall-test-gamefeat", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test(expected = IllegalArgumentException.class)
    public void invalidMediaCodeIsRefused() {
        // A one-letter code must fail in the constructor, before any loading.
        new WallMediationLoader("x");
    }

    @Test
    public void gamefeatControllerShowsOnlyOnceActivated() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        GamefeatController controller = new GamefeatController();
        // Before activate, showWall shows no dialog.
        controller.showWall(activity, "early");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(controller.activate(activity));
        controller.showWall(activity, "w1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("wall: w1", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void webWallShowsHtmlAndFollowsItsLinks() {
        String html = "<a href=\"mrdwall://closeview\">Close</a>";
        WallWebViewActivity activity = Robolectric.buildActivity(WallWebViewActivity.class,
                new Intent().putExtra("html", html)).setup().get();
        // The web view is the only child of the content frame, and it gets the extra's HTML
        // unchanged through loadDataWithBaseURL.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(html, shadowOf(webView).getLastLoadDataWithBaseURL().data);
        // A loading dialog stays up while the page loads; the page-finished callback is never run
        // in this test.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // A market link is taken over (true) and sent as an intent with the same URI, and the wall
        // stays open.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=app"));
        assertEquals("market://details?id=app", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(activity.isFinishing());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mrdwall://closeview");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webWallBackFinishesAndNoHtmlShowsNothing() {
        WallWebViewActivity activity = Robolectric.buildActivity(WallWebViewActivity.class, new Intent()).setup().get();
        // With no "html" extra no web view is added, yet back still finishes the activity.
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }
}
