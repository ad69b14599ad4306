package com.sellara.master.util;

import android.content.Context;

/**
 * Reads values from the app's shared preferences file.
 */
public class SPUtils {
    public static final String FILE_NAME = "share_data";

    /**
     * The stored string for the key, or the default's text when none is stored.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .getString(key, String.valueOf(defaultObject));
    }
}
