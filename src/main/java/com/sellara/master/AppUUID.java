/*
 * Returns a random per-install UUID, cached in a static field after the first read and persisted
 * in private SharedPreferences so it survives restarts.
 */
package com.sellara.master;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AppUUID {
    private static final String UUID_KEY = "UUID_KEY";
    private static String uuid = null;

    public static String get(Context context) {
        if (uuid != null) return uuid;

        SharedPreferences sp = context.getSharedPreferences(UUID_KEY, Context.MODE_PRIVATE);
        uuid = sp.getString(UUID_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(UUID_KEY, uuid);
            // commit writes synchronously before returning.
            editor.commit();
        }
        return uuid;
    }
}
