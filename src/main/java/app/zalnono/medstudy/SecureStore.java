package app.zalnono.medstudy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept across restarts in preferences private to this app: the session, the cached user
 * and workspace, note drafts and annotations. A missing key reads as "".
 */
final class SecureStore {
    private final SharedPreferences prefs;

    SecureStore(Context context) {
        prefs = context.getSharedPreferences("medstudy-store", Context.MODE_PRIVATE);
    }

    String get(String key) { return prefs.getString(key, ""); }

    void put(String key, String value) { prefs.edit().putString(key, value).apply(); }

    void remove(String key) { prefs.edit().remove(key).apply(); }
}
