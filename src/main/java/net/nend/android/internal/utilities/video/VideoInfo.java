/*
 * Each load method builds a small JSON object from the app context and returns it through
 * Promises.resolve, or passes the JSONException thrown while building it to Promises.reject. None
 * of the three starts background work: each reads its values on the calling thread.
 */
package net.nend.android.internal.utilities.video;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

import net.nend.android.internal.promise.Promise;
import net.nend.android.internal.promise.Promises;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a video ad request says of the device: the room it has for videos, the videos it keeps,
 * and where its user is.
 */
public class VideoInfo {
    private final Context context;

    public VideoInfo(Context context) {
        // Keeping the application context means this object holds no reference to a shorter-lived
        // context such as an Activity.
        this.context = context.getApplicationContext();
    }

    public Promise<JSONObject> loadRequestInfo() {
        try {
            return Promises.resolve(new JSONObject()
                    .put("apiLevel", Build.VERSION.SDK_INT)
                    .put("freeSpace", context.getCacheDir().getUsableSpace()));
        } catch (JSONException e) {
            return Promises.reject(e);
        }
    }

    public Promise<JSONObject> loadResponseInfo() {
        // listFiles returns null when the video folder is missing or unreadable, and that case is
        // counted as zero cached videos.
        File[] cached = new File(context.getCacheDir(), "video").listFiles();
        try {
            return Promises.resolve(new JSONObject().put("cachedVideos", cached == null ? 0 : cached.length));
        } catch (JSONException e) {
            return Promises.reject(e);
        }
    }

    public Promise<JSONObject> loadUserInfo() {
        try {
            return Promises.resolve(new JSONObject()
                    .put("locale", Locale.getDefault().toString())
                    .put("timeZone", TimeZone.getDefault().getID()));
        } catch (JSONException e) {
            return Promises.reject(e);
        }
    }
}
