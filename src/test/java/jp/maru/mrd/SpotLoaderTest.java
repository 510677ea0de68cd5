/*
 * Robolectric tests of SpotLoader against the AdServerStub server. They cover host-app setup,
 * content parsing, taps and their listeners, the information band, phase-indexed replies,
 * session-key retries and banner list XML. Recorder logs each Spot callback in order as content,
 * fail or clear. A touch is a down and an up sent at one point, and waits go through Host.until,
 * which pumps the main looper.
 */
package jp.maru.mrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

import java.io.ByteArrayInputStream;
import java.time.Duration;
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
public class SpotLoaderTest {
    static String base;
    Activity activity;
    Spot spot;
    SpotLoader loader;
    final Recorder recorder = new Recorder();

    @BeforeClass
    public static void startServer() throws Exception {
        base = AdServerStub.start();
    }

    /**
     * Null checks are needed because some tests set neither field and the session-key test sets
     * only loader.
     */
    @After
    public void stop() {
        if (loader != null) {
            loader.stopLoading();
        }
        if (spot != null) {
            spot.removeFromLoader();
        }
    }

    /**
     * Keeps the last content and an ordered list of callback names that the tests assert against.
     */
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

    /** The host app's part: a Spot in its Activity, added to a loader. */
    void addSpot(String mediaCode) {
        activity = Robolectric.setupActivity(Activity.class);
        spot = new Spot(activity);
        spot.setContentChangedListener(recorder);
        Host.show(activity, spot);
        loader = new SpotLoader(mediaCode, activity);
        spot.addToLoader(loader);
    }

    /** The loader started, until the spot shows its content. */
    SpotContent load(String mediaCode) {
        addSpot(mediaCode);
        // startLoading must report that it started; the method then waits until Recorder holds
        // content.
        assertTrue(loader.startLoading());
        Host.until("content", () -> recorder.content != null);
        return recorder.content;
    }

    static void touch(Spot spot, float x, float y) {
        // Both events use time 0 and meta state 0, and a down followed by an up at the same point
        // makes a tap.
        spot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        spot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void tap(Spot spot) {
        // A tap at the centre keeps clear of the bottom-left point the notice tests touch.
        touch(spot, spot.getWidth() / 2f, spot.getHeight() / 2f);
    }

    String openedUrl() {
        // This consumes the next started Intent, so a second call sees the Intent after it, or
        // null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void loadsAndShowsAnimatedContent() {
        SpotContent content = load("test-anim-effect");
        assertTrue(content.getTitle().startsWith("Ad "));
        assertTrue(content.getExpandAltText().startsWith("About ad "));
        assertTrue(content.getHasEffect());
        assertNull(content.getExpandURL());
        // three frames of 300 ms, kept as end times
        assertEquals(3, content.getImageCount());
        // The third frame ends at 300 + 300 + 300 = 900 ms.
        assertEquals(300, content.getDelayAt(0));
        assertEquals(900, content.getDelayAt(2));
        assertTrue(content.getKey().startsWith("test-anim-effect-"));

        // Stopping the loader clears the spot, so clear is the last event recorded.
        loader.stopLoading();
        assertEquals("clear", recorder.events.get(recorder.events.size() - 1));
    }

    @Test
    public void stillContentWithoutEffect() {
        SpotContent content = load("test-still");
        assertFalse(content.getHasEffect());
        assertEquals(1, content.getImageCount());
        assertEquals(114, content.getIcon().getWidth());
    }

    @Test
    public void missingImageReachesDidFailToLoad() {
        addSpot("test-error");
        loader.startLoading();
        Host.until("failure", () -> recorder.events.contains("fail"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void invalidMediaCodeIsRefused() {
        new SpotLoader("bad code!", Robolectric.setupActivity(Activity.class));
    }

    @Test
    public void tapOpensJumpUrlAndRecordsSession() {
        load("test-tap");
        List<String> asked = new ArrayList<String>();
        loader.setWillOpenURLListener((url, s) -> asked.add(url));
        tap(spot);
        // The spot disables itself as soon as the tap is taken and is enabled again once the tap's
        // handling ends.
        assertFalse(spot.isEnabled());
        Host.until("the jump URL", () -> !asked.isEmpty());
        Host.until("the tap's end", () -> spot.isEnabled());

        String landing = asked.get(0);
        assertTrue(landing, landing.startsWith(base + "lp/test-tap/"));
        // The opened URL wraps the Uri-encoded landing URL in the media code's jump.cgi, adding
        // bt=g and ucd set to the session key.
        assertEquals(base + "test-tap/jump.cgi?url=" + Uri.encode(landing) + "&bt=g&ucd=" + SpotLoader._sessionKey, openedUrl());
        // The session key is also stored in CvStorage's shared preferences set.
        assertTrue(activity.getSharedPreferences(CvStorage.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getStringSet(CvStorage.SESSIONS_KEY, null).contains(SpotLoader._sessionKey));
    }

    @Test
    public void listenersMayVetoTheTapAndTheUrl() {
        load("test-veto");
        // A tap handler that returns false vetoes the tap, so the spot stays enabled and no touch
        // process starts.
        loader.setWillHandleTapOnSpotListener(s -> false);
        tap(spot);
        assertTrue(spot.isEnabled());
        assertFalse(loader.hasActiveTouchProcess());

        loader.setWillHandleTapOnSpotListener(s -> true);
        // The tap is allowed but the URL listener refuses, so the tap runs to its end yet opens
        // nothing; the extra idle flushes any pending start.
        loader.setWillOpenURLListener((url, s) -> false);
        tap(spot);
        Host.until("the tap's end", () -> spot.isEnabled() && !loader.hasActiveTouchProcess());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(openedUrl());
    }

    @Test
    public void tapsWithinASecondOfTheLastAreDropped() throws InterruptedException {
        load("test-lockout");
        List<Spot> taps = new ArrayList<Spot>();
        // taps.add returns true, so every tap it records is also allowed.
        loader.setWillHandleTapOnSpotListener(s -> taps.add(s));
        loader.setWillOpenURLListener((url, s) -> false);
        tap(spot);
        Host.until("the tap's end", () -> spot.isEnabled() && !loader.hasActiveTouchProcess());
        // Only 100 ms of looper time passes, so the second tap comes less than a second after the
        // first and is dropped without disabling the spot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(spot);
        assertEquals(1, taps.size());
        assertTrue(spot.isEnabled());

        // Only real time advances here, not the looper clock, and after one second the next tap is
        // counted.
        Thread.sleep(1000);
        tap(spot);
        assertEquals(2, taps.size());
    }

    @Test
    public void informationNoticeOpensTheOptOutPage() {
        SpotContent content = load("test-notice");
        // the notice band shows along the bottom for 3 s after each new content
        loader.contentLoaded(loader.getHandlerIndices()[0], content);
        int size = Math.min(spot.getWidth(), spot.getHeight());
        // The point is 5 px in from the left and 3 px up from the bottom of the centred square
        // whose side is min(width, height); for a 320 by 50 spot that gives x = 135 + 5 = 140 and
        // y = 50 - 3 = 47.
        touch(spot, (spot.getWidth() - size) / 2f + 5, (spot.getHeight() + size) / 2f - 3);
        Host.until("the opt-out page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SpotLoader.optoutInformationUrl(), openedUrl());
    }

    @Test
    public void withTheMarkOffTheBottomBandTapsTheSpot() {
        SpotContent content = load("test-nomark");
        // With the information mark off, the same bottom-left point acts as an ordinary tap, which
        // disables the spot.
        spot.setShouldUseInformationMark(false);
        loader.contentLoaded(loader.getHandlerIndices()[0], content);
        int size = Math.min(spot.getWidth(), spot.getHeight());
        touch(spot, (spot.getWidth() - size) / 2f + 5, (spot.getHeight() + size) / 2f - 3);
        assertFalse(spot.isEnabled());
    }

    @Test
    public void spotRemovedFromItsLoaderIgnoresTaps() {
        load("test-removed");
        // removeFromLoader reports success here, and afterwards a tap no longer disables the spot.
        assertTrue(spot.removeFromLoader());
        tap(spot);
        assertTrue(spot.isEnabled());
    }

    @Test
    public void repliesAreMatchedByTheNextPhaseIndex() {
        addSpot("test-phase");
        // Index 0 of getHandlerIndices is the phase index that the next reply must carry.
        int next = loader.getHandlerIndices()[0];
        SpotContent content = new SpotContent();

        loader.contentLoaded(next, content);
        assertEquals(1, recorder.events.size());
        int switched = loader.getHandlerIndices()[0];
        // An accepted reply records content and moves the indices, so index 0 now differs from
        // next by 50.
        assertEquals(50, Math.abs(switched - next));
        // the old index is now the current phase: a late reply for it is dropped
        loader.contentLoaded(next, content);
        assertEquals(1, recorder.events.size());
        // A null content under the new index is reported as fail.
        loader.contentLoaded(switched, null);
        assertEquals("fail", recorder.events.get(1));
    }

    @Test
    public void failedSessionKeyIsRetriedAfterDoublingDelays() throws InterruptedException {
        String sessionKey = SpotLoader._sessionKey;
        SpotLoader._sessionKey = null;
        try {
            loader = new SpotLoader("test-retry", Robolectric.setupActivity(Activity.class));
            // The server fails the next two getsess requests, and count returns how many getsess
            // requests it has seen so far.
            AdServerStub.failNext("getsess", 2);
            int sent = AdServerStub.count("getsess");
            // The first refresh sends a request, which fails; the immediate second refresh falls
            // within the 1 s wait, so only one request is counted.
            loader.refresh_main();
            loader.refresh_main();
            assertEquals(sent + 1, AdServerStub.count("getsess"));
            Thread.sleep(1000);
            // After 1 s the retry is sent and fails a second time, bringing the count to sent + 2.
            loader.refresh_main();
            assertEquals(sent + 2, AdServerStub.count("getsess"));
            // the second failure waits 2 s
            Thread.sleep(1000);
            // At 1 s into the 2 s wait nothing is sent; at 2 s the third request succeeds and sets
            // the key.
            loader.refresh_main();
            assertEquals(sent + 2, AdServerStub.count("getsess"));
            Thread.sleep(1000);
            loader.refresh_main();
            assertEquals(sent + 3, AdServerStub.count("getsess"));
            assertNotNull(SpotLoader._sessionKey);
        } finally {
            // The class-wide session key is restored, so other tests keep the key loaded earlier.
            SpotLoader._sessionKey = sessionKey;
        }
    }

    @Test
    public void bannerListParsing() {
        // The loader is given indices 52, 3 and 7, but the XML has contents only for 52 and 3, so
        // two stubs come back.
        SpotLoader.BannerListLoader list = new SpotLoader.BannerListLoader(new int[] {52, 3, 7}, "m");
        String xml = "<contents><imgbase href=\"" + base + "img/\"/>"
                + "<content idx=\"52\" key=\"k52\"><effect class=\"paper_rollup\" for=\"spot\"/>"
                + "<path name=\"imgSmall\">a.png</path><path name=\"r300x250\">http://other.example/b.gif</path>"
                + "<text name=\"title\">T</text><text name=\"alt\">A</text></content>"
                + "<content idx=\"3\"><effect class=\"paper_rollup\" for=\"dialog\"/><path name=\"imgSmall\">c.png</path></content>"
                + "</contents>";
        SpotLoader.SpotContentStub[] stubs = list.readStream(new ByteArrayInputStream(xml.getBytes()));

        assertEquals(2, stubs.length);
        assertEquals(52, stubs[0].idx_);
        assertEquals("k52", stubs[0].key_);
        // An effect counts when its for is spot and not when it is dialog, as content 3 shows.
        assertTrue(stubs[0].hasEffect_);
        // A relative path is joined to the imgbase href, while an absolute URL such as the
        // r300x250 one is kept as is.
        assertEquals(base + "img/a.png", stubs[0].spotURL_);
        assertEquals("http://other.example/b.gif", stubs[0].expandURL_);
        assertEquals("T", stubs[0].title_);
        assertEquals("A", stubs[0].alt_);
        assertEquals(3, stubs[1].idx_);
        assertNull(stubs[1].key_);
        assertFalse(stubs[1].hasEffect_);
        // Without an r300x250 path expandURL_ stays null, as key_ does without a key attribute.
        assertNull(stubs[1].expandURL_);
        assertNotNull(stubs[1].spotURL_);
    }
}
