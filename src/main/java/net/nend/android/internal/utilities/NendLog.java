/*
 * Logs an ErrorCode as "code: message" under one tag along with a throwable's stack trace:
 * logError logs at error level and logException at warning level.
 */
package net.nend.android.internal.utilities;

import android.util.Log;

public final class NendLog {
    private static final String TAG = "nend_SDK";

    private NendLog() {
    }

    public static void logError(ErrorCode code, Throwable throwable) {
        Log.e(TAG, code.getCode() + ": " + code.getMessage(), throwable);
    }

    public static void logException(ErrorCode code, Exception exception) {
        Log.w(TAG, code.getCode() + ": " + code.getMessage(), exception);
    }
}
