/*
 * Static methods that forward typed key-value pairs to Crashlytics, giving callers one entry point
 * for each value type.
 */
package org.cocos2dx.lib;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.bn;

public class Cocos2dxCrashlytics {
	/**
	 * Each setter passes its key and value straight through without checking them.
	 */
	public static void setString(String key, String message) {
		Crashlytics.setString(key, message);
	}

	public static void setBool(String key, boolean value) {
		Crashlytics.setBool(key, value);
	}

	public static void setDouble(String key, double value) {
		Crashlytics.setDouble(key, value);
	}

	public static void setFloat(String key, float value) {
		Crashlytics.setFloat(key, value);
	}

	public static void setInt(String key, int value) {
		Crashlytics.setInt(key, value);
	}

	public static void forceCrash() {
		Crashlytics.d();
		bn.f();
	}
}
