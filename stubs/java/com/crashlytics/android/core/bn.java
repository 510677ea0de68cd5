package com.crashlytics.android.core;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for the crash reporter's core: f() crashes the app with the report that d() wrote.
 */
public class bn {
    public static void f() {
        throw new RuntimeException("Forced crash: " + Crashlytics.report);
    }
}
