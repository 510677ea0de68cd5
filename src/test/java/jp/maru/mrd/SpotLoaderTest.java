package jp.maru.mrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class SpotLoaderTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AdServerStub.start();
    }

    static class Recorder implements Spot.ContentChangedListener {
        final List<String> events = new ArrayList<String>();
        volatile SpotContent content;

        public synchronized void spotDidReceiveContent(Spot v, SpotContent c) {
            content = c;
            events.add("content");
        }

        public synchronized void spotDidFailToLoad(Spot v) {
            events.add("fail");
        }

        public synchronized void spotClearContent(Spot v) {
            events.add("clear");
        }
    }

    @Test
    public void loadsAndShowsAnimatedContent() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Spot spot = new Spot(activity);
        Host.show(activity, spot);
        Recorder recorder = new Recorder();
        spot.setContentChangedListener(recorder);

        SpotLoader loader = new SpotLoader("test-anim-effect", activity);
        spot.addToLoader(loader);
        assertTrue(loader.startLoading());
        Host.until("content", () -> recorder.content != null);

        SpotContent content = recorder.content;
        assertTrue(content.getTitle().startsWith("Ad "));
        assertTrue(content.getExpandAltText().startsWith("About ad "));
        assertTrue(content.getHasEffect());
        assertEquals(3, content.getImageCount());
        assertEquals(300, content.getDelayAt(0));
        assertEquals(900, content.getDelayAt(2));
        assertNotNull(content.getKey());

        loader.stopLoading();
        assertEquals("clear", recorder.events.get(recorder.events.size() - 1));
    }
}
