/*
 * Keeps values in one static map shared by every caller, and copies each put into the "CASH_FREE"
 * shared preferences once init has run. Getters check the stored type and fall back to an empty
 * string, 0 or false, so a key put with putInt reads as an empty string through getString. get
 * does the same as getString.
 */
package com.dorlera.cashfreesdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The payment's stored values, read by every screen. Values live in memory and, once init has
 * been given a context, are also written to the app's shared preferences.
 */
public class PreferenceStore {
    private static final String PREFS_NAME = "CASH_FREE";
    private static final Map<String, Object> values = new HashMap<>();
    private static SharedPreferences sharedPreferences;

    public static void init(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Keys already in memory are skipped, so a value put before init wins over the copy on
        // disk; a key put as "TEST" stays "TEST" when disk holds "PROD".
        for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
            if (!values.containsKey(entry.getKey())) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public static String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : "";
    }

    public static String get(String key) {
        return getString(key);
    }

    public static void putString(String key, String value) {
        values.put(key, value);
        if (sharedPreferences != null) {
            // apply writes in the background, but readers see the new value at once because they
            // read the map.
            sharedPreferences.edit().putString(key, value).apply();
        }
    }

    public static int getInt(String key) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public static void putInt(String key, int value) {
        values.put(key, value);
        if (sharedPreferences != null) {
            sharedPreferences.edit().putInt(key, value).apply();
        }
    }

    public static boolean getBoolean(String key) {
        Object value = values.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    public static void putBoolean(String key, boolean value) {
        values.put(key, value);
        if (sharedPreferences != null) {
            sharedPreferences.edit().putBoolean(key, value).apply();
        }
    }

    public static void clear(Context context) {
        // The map is emptied too, and sharedPreferences stays set, so puts after clear keep being
        // written.
        values.clear();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
