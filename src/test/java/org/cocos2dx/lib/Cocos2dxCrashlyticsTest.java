/*
 * Sends one key of each type through Cocos2dxCrashlytics and checks that it lands in the matching
 * static TreeMap of Crashlytics. forceCrash must throw a RuntimeException whose message carries
 * the report that Crashlytics.d builds from those maps.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crashlytics.android.Crashlytics;

import org.junit.Test;

public class Cocos2dxCrashlyticsTest {
    @Test
    public void keysOfEachTypeGoToTheReportAndForceCrashThrows() {
        Cocos2dxCrashlytics.setString("level", "forest");
        Cocos2dxCrashlytics.setBool("sound", true);
        Cocos2dxCrashlytics.setDouble("score", 12.5);
        Cocos2dxCrashlytics.setFloat("speed", 1.5f);
        Cocos2dxCrashlytics.setInt("lives", 3);
        assertEquals("forest", Crashlytics.strings.get("level"));
        assertEquals(Boolean.TRUE, Crashlytics.bools.get("sound"));
        assertEquals(12.5, Crashlytics.doubles.get("score"), 0);
        assertEquals(1.5f, Crashlytics.floats.get("speed"), 0);
        assertEquals(Integer.valueOf(3), Crashlytics.ints.get("lives"));
        try {
            Cocos2dxCrashlytics.forceCrash();
            fail("no crash");
        } catch (RuntimeException crash) {
            // The ints map prints as {lives=3} in the report that d builds, so this check sees the
            // int key set above.
            assertTrue(crash.getMessage(), crash.getMessage().contains("lives=3"));
        }
    }
}
