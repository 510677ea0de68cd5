package jp.maru.mrd.astawall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import adserver.AdServerStub;
import jp.maru.mrd.Host;
import jp.maru.mrd.IconLoader;

@RunWith(RobolectricTestRunner.class)
public class MrdAstaWallActivityTest {
    static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        base = AdServerStub.start();
    }

    /**
     * With no id the intent carries no "id" extra at all, and the empty-wall test relies on that.
     */
    static ActivityController<MrdAstaWallActivity> open(String id) {
        Intent intent = new Intent();
        if (id != null) {
            intent.putExtra("id", id);
        }
        ActivityController<MrdAstaWallActivity> controller =
                Robolectric.buildActivity(MrdAstaWallActivity.class, intent).setup();
        Host.show(controller.get(), null);
        return controller;
    }

    /**
     * Slots are named mrd_asta_wall_icon1 to mrd_asta_wall_icon8, so n starts at 1; the id is
     * looked up by name when the test runs.
     */
    static View icon(MrdAstaWallActivity activity, int n) {
        return activity.findViewById(activity.getResources().getIdentifier("mrd_asta_wall_icon" + n, "id", activity.getPackageName()));
    }

    static boolean tapPrivacyMark(MrdAstaWallActivity activity) {
        ViewGroup title = (ViewGroup) activity.findViewById(activity.getResources()
                .getIdentifier("mrd_asta_wall_title", "id", activity.getPackageName()));
        // The mark is the first child of the title bar's last child, so a change to the order of
        // the title layout breaks this lookup.
        View mark = ((ViewGroup) title.getChildAt(title.getChildCount() - 1)).getChildAt(0);
        mark.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        mark.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // peekNextStartedActivity leaves the intent in the queue, so this stays true for any
        // earlier start that getNextStartedActivity has not yet taken.
        return shadowOf(activity).peekNextStartedActivity() != null;
    }

    @Test
    public void showsIconsAndOpensThem() {
        ActivityController<MrdAstaWallActivity> controller = open("test-wall-anim");
        MrdAstaWallActivity activity = controller.get();
        for (int n = 1; n <= 8; n++) {
            TextView title = (TextView) icon(activity, n).findViewWithTag("title");
            Host.until("icon " + n, () -> title.getText().length() > 0);
            assertTrue(title.getText().toString().startsWith("Ad "));
            // three frames each, played as an animation
            assertEquals(3, ((AnimationDrawable) ((ImageView) icon(activity, n).findViewWithTag("iconImage")).getDrawable()).getNumberOfFrames());
        }

        icon(activity, 3).performClick();
        Host.until("the jump URL", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the jump intent off the queue; without that, the
        // privacy-mark wait below would end at once on this old intent.
        String url = shadowOf(activity).getNextStartedActivity().getDataString();
        // The media code contains "anim", so the server's list points at .gif images; the jump
        // link is built under base plus the media code.
        assertTrue(url, url.startsWith(base + "test-wall-anim/jump.cgi?url="));

        // the privacy mark does nothing while a tap is in hand, so it is tapped until it opens
        Host.until("the opt-out page", () -> tapPrivacyMark(activity));
        assertEquals(IconLoader.optoutInformationUrl(), shadowOf(activity).getNextStartedActivity().getDataString());

        // Back is pressed after pause, and onKeyDown must still take the key and finish the
        // activity.
        controller.pause();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        controller.destroy();
    }

    @Test
    public void opensEmptyWithoutId() {
        MrdAstaWallActivity activity = open(null).get();
        // With no id nothing loads, so the mark starts no activity and the first title stays
        // empty.
        assertFalse(tapPrivacyMark(activity));
        assertEquals("", ((TextView) icon(activity, 1).findViewWithTag("title")).getText().toString());
        activity.onClickClose(null);
        assertTrue(activity.isFinishing());
    }
}
