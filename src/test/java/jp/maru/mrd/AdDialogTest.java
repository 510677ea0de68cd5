/*
 * Robolectric tests for the expand dialog that a Spot opens when tapped. openDialog loads expand
 * content from the AdServerStub server, taps the Spot and checks that the dialog is up. Each test
 * then drives the dialog's image, close button or label. Dialog listener calls are appended to
 * events in order, so created and shown sit at indexes 0 and 1 and later actions land from index 2
 * on.
 */
package jp.maru.mrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class AdDialogTest {
    /**
     * Base URL of the server, which is started once for the whole class.
     */
    static String base;
    Activity activity;
    Spot spot;
    SpotLoader loader;
    Dialog dialog;
    final List<String> events = new ArrayList<String>();

    @BeforeClass
    public static void startServer() throws Exception {
        base = AdServerStub.start();
    }

    /**
     * Every test here calls openDialog first, and openDialog is what sets the loader and spot this
     * cleanup uses.
     */
    @After
    public void stop() {
        loader.stopLoading();
        spot.removeFromLoader();
    }

    /** Loads expand content into a Spot and taps it: the dialog opens. */
    void openDialog(String mediaCode) {
        activity = Robolectric.setupActivity(Activity.class);
        spot = new Spot(activity);
        SpotLoaderTest.Recorder recorder = new SpotLoaderTest.Recorder();
        spot.setContentChangedListener(recorder);
        Host.show(activity, spot);
        loader = new SpotLoader(mediaCode, activity);
        // Keeps the dialog from the creation callback, because the tests reach its views only
        // through this reference.
        loader.setDialogDidCreatedListener((d, s) -> {
            dialog = d;
            events.add("created");
        });
        loader.setDialogDidShowListener((d, s) -> events.add("shown"));
        loader.setWillHandleDialogClickedListener((d, s) -> events.add("clicked"));
        loader.setWillHandleDialogCloseButtonClickedListener((d, s) -> events.add("closed"));
        loader.setWillOpenURLAfterOpenDialogListener((url, s) -> events.add("open " + url));
        spot.addToLoader(loader);
        loader.startLoading();
        Host.until("content", () -> recorder.content != null);
        assertNotNull(recorder.content.getExpandURL());

        // isShowing is checked with no wait, so the tap must show the dialog synchronously.
        SpotLoaderTest.tap(spot);
        assertTrue(dialog.isShowing());
        assertEquals("[created, shown]", events.toString());
        assertNotNull(find(TextView.class, recorder.content.getExpandAltText()));
    }

    /** The views of a class in the dialog, depth first; with text, only those that show it. */
    <T extends View> List<T> all(Class<T> type, String text) {
        List<T> found = new ArrayList<T>();
        collect(dialog.getWindow().getDecorView(), type, text, found);
        return found;
    }

    <T extends View> T find(Class<T> type, String text) {
        List<T> found = all(type, text);
        return found.isEmpty() ? null : found.get(0);
    }

    static <T extends View> void collect(View view, Class<T> type, String text, List<T> found) {
        // A text filter needs type to be a TextView class, because matching views are cast to
        // TextView to read their text.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, text, found);
            }
        }
    }

    /** The close button, the ad image and the "Ads by" label. */
    ImageView image(int which) {
        return all(ImageView.class, null).get(which);
    }

    void tapImageAndOpen(String mediaCode) {
        ImageView image = image(1);
        // The click is made only after the image reports itself clickable, which is waited on by
        // pumping the main looper.
        Host.until("the dialog image", () -> image.isClickable());
        image.performClick();
        // The Connecting text is checked right after the click, before any looper run.
        assertNotNull(find(TextView.class, "Connecting ..."));
        // peek leaves the Intent queued, so the following getNextStartedActivity still returns it.
        Host.until("the jump URL", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertFalse(dialog.isShowing());
        String url = shadowOf(activity).getNextStartedActivity().getDataString();
        assertTrue(url, url.startsWith(base + mediaCode + "/jump.cgi?url="));
        // After created and shown, the click is the third event and the URL listener's open is the
        // fourth; that open names a landing page under lp/<mediaCode>/.
        assertEquals("clicked", events.get(2));
        assertTrue(events.get(3).startsWith("open " + base + "lp/" + mediaCode + "/"));
    }

    @Test
    public void stillImageTapOpensTheJumpUrl() {
        openDialog("test-expand");
        tapImageAndOpen("test-expand");
        // A still image is drawn as a BitmapDrawable, unlike the AnimationDrawable in the animated
        // test.
        assertTrue(image(1).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void animatedImagePlaysItsFrames() {
        openDialog("test-anim-expand");
        ImageView image = image(1);
        Host.until("the dialog image", () -> image.isClickable());
        AnimationDrawable animation = (AnimationDrawable) image.getDrawable();
        assertEquals(3, animation.getNumberOfFrames());
        assertEquals(300, animation.getDuration(0));
        tapImageAndOpen("test-anim-expand");
    }

    @Test
    public void noLandingUrlShowsNetworkError() {
        openDialog("test-expand-noclick");
        ImageView image = image(1);
        // The image must be clickable, the loader must have no touch process and the spot must be
        // enabled before the click, so that the click starts a fresh touch process.
        Host.until("the dialog image", () -> image.isClickable() && !loader.hasActiveTouchProcess());
        Host.until("the tap's end", () -> spot.isEnabled());
        image.performClick();
        // With no landing URL, the dialog stays open showing Network error and starts no Activity.
        Host.until("the error", () -> find(TextView.class, "Network error") != null);
        assertTrue(dialog.isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void closeButtonClosesAndLabelOpensOptOut() {
        openDialog("test-expand-close");
        Host.until("the click result", () -> !loader.hasActiveTouchProcess());
        // image(2) is the Ads by label, whose click opens the opt-out information page; image(0)
        // below is the close button.
        image(2).performClick();
        Host.until("the opt-out page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SpotLoader.optoutInformationUrl(), shadowOf(activity).getNextStartedActivity().getDataString());
        image(0).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("closed", events.get(2));
    }
}
