/*
 * The session: string values kept in the SharedPreferences file Config.SESSION_PREFERENCE_NAME.
 * A missing key reads as "".
 */
package com.fenvora.finnsys.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionUtil {

    /**
     * Looks the file up from the given context in private mode on each call, so any Context of the
     * app reaches the same store.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(Config.SESSION_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static String getValueForKey(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void saveValueForKey(Context context, String key, String value) {
        // apply() writes to disk in the background, while the new value is readable at once.
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Tells a key stored as "" apart from a missing one, which getValueForKey cannot do.
     */
    public static boolean hasKey(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    /**
     * Removes every key in the session file, not just some of them.
     */
    public static void clearSession(Context context) {
        getPreferences(context).edit().clear().apply();
    }
}
