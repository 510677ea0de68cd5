package com.crashlytics.android;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the crash reporter, which the registries don't serve: it keeps the custom keys that
 * a crash report would carry, each under its type, and d() writes that report.
 */
public class Crashlytics {
    public static final Map<String, String> strings = new TreeMap<String, String>();
    public static final Map<String, Boolean> bools = new TreeMap<String, Boolean>();
    public static final Map<String, Double> doubles = new TreeMap<String, Double>();
    public static final Map<String, Float> floats = new TreeMap<String, Float>();
    public static final Map<String, Integer> ints = new TreeMap<String, Integer>();

    /** The report of the crash that is forced next. */
    public static String report;

    public static synchronized void setString(String key, String value) {
        strings.put(key, value);
    }

    public static synchronized void setBool(String key, boolean value) {
        bools.put(key, value);
    }

    public static synchronized void setDouble(String key, double value) {
        doubles.put(key, value);
    }

    public static synchronized void setFloat(String key, float value) {
        floats.put(key, value);
    }

    public static synchronized void setInt(String key, int value) {
        ints.put(key, value);
    }

    public static synchronized void d() {
        report = "strings=" + strings + " bools=" + bools + " doubles=" + doubles + " floats=" + floats + " ints=" + ints;
    }
}
