package jp.maru.mrd;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the session keys of the taps that opened an ad, in the app's SharedPreferences.
 */
class CvStorage {
    static final String PREFERENCES_NAME = "jp.maru.mrd.cv";
    static final String SESSIONS_KEY = "sessions";

    static synchronized void addSession(String sessionKey, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        Set<String> sessions = new HashSet<String>(preferences.getStringSet(SESSIONS_KEY, new HashSet<String>()));
        sessions.add(sessionKey);
        preferences.edit().putStringSet(SESSIONS_KEY, sessions).apply();
    }
}
