package net.nend.android.internal.request.info;

import android.content.Context;

/**
 * The SDK as the app holds it: one per process, made from the first context that asks.
 */
public class SdkInfo {
    private static SdkInfo instance;

    private SdkInfo(Context context) {
    }

    public static synchronized SdkInfo getInstance(Context context) {
        if (instance == null) {
            instance = new SdkInfo(context);
        }
        return instance;
    }
}
