/*
 * Walks a host app through the SDK under Robolectric and prints what each step shows. The steps
 * are a Spot fed by a SpotLoader, a wall picked by WallMediationLoader, and the icon wall Activity
 * that showWall starts. Each step waits through Host.until, which pumps the main looper and fails
 * after 15 seconds.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import adserver.AdServerStub;
import jp.maru.mrd.Host;
import jp.maru.mrd.Spot;
import jp.maru.mrd.SpotContent;
import jp.maru.mrd.SpotLoader;
import jp.maru.mrd.astawall.MrdAstaWallActivity;
import jp.maru.mrd.wall.mediation.WallMediationLoader;

/**
 * A host app's part, run under Robolectric against the stand-in ad server:
 * mvn test -Dtest=HostAppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    @Test
    public void run() throws Exception {
        System.out.println("ad server stand-in at " + AdServerStub.start());

        // A Spot in the app's Activity, added to a loader for the app's media code.
        Activity activity = Robolectric.setupActivity(Activity.class);
        Spot spot = new Spot(activity);
        Host.show(activity, spot);
        // Gives the anonymous listener a final holder to set, which the waiting lambda below then
        // reads.
        AtomicReference<SpotContent> shown = new AtomicReference<SpotContent>();
        spot.setContentChangedListener(new Spot.ContentChangedListener() {
            public void spotDidReceiveContent(Spot v, SpotContent content) {
                shown.set(content);
            }

            public void spotDidFailToLoad(Spot v) {
            }

            public void spotClearContent(Spot v) {
            }
        });
        SpotLoader loader = new SpotLoader("example-anim-effect", activity);
        spot.addToLoader(loader);
        loader.startLoading();
        // Loading is asynchronous, so the main looper is pumped until the listener has stored
        // content.
        Host.until("the spot's content", () -> shown.get() != null);
        System.out.println("spot shows: " + shown.get().getTitle() + " (" + shown.get().getImageCount() + " frames)");
        loader.stopLoading();

        // A wall chosen by the mediation list.
        WallMediationLoader walls = new WallMediationLoader("example-ast");
        walls.startLoading(activity);
        // showWall is retried until it returns true; the Intent it started is then read back from
        // the shadow Activity.
        Host.until("the walls", () -> walls.showWall(activity));
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        System.out.println("showWall started: " + started.getComponent().getClassName() + " with id " + started.getStringExtra("id"));

        // The icon wall, as Android starts it.
        MrdAstaWallActivity wall = Robolectric.buildActivity(MrdAstaWallActivity.class, started).setup().get();
        Host.show(wall, null);
        StringBuilder titles = new StringBuilder();
        // The eight icon views are looked up by the resource names mrd_asta_wall_icon1 to
        // mrd_asta_wall_icon8, and the loop waits on each until its title TextView has text.
        for (int n = 1; n <= 8; n++) {
            View icon = wall.findViewById(wall.getResources().getIdentifier("mrd_asta_wall_icon" + n, "id", wall.getPackageName()));
            TextView title = (TextView) icon.findViewWithTag("title");
            Host.until("icon " + n, () -> title.getText().length() > 0);
            // Titles are joined with commas, with no separator before the first.
            titles.append(n == 1 ? "" : ", ").append(title.getText());
        }
        System.out.println("icon wall shows: " + titles);
    }
}
