/*
 * Static wrapper over one private SharedPreferences file; each call looks the file up again from
 * the given Context. Writes use commit, so they are on disk before the call returns. clear empties
 * every key, which ActivationTest uses to simulate wiped storage.
 */
package com.syletro.activation.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's own preferences file, which keeps the activation (see SPType) across restarts.
 */
public class SPUtil {

    private static final String FILE_NAME = "activation";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // null for a key that was never written or was cleared.
        return getPreferences(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static void clear(Context context) {
        getPreferences(context).edit().clear().commit();
    }
}
