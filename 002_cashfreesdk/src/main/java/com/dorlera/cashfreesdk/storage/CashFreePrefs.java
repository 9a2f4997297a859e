/*
 * Gives the SDK a typed key-value store by prefixing each key with "CASH_FREE." and delegating to
 * the shared CustomStorage singleton. Booleans and ints are stored as strings and parsed on read.
 * Values reach disk only when saveToDisk or loadFromDisk is called.
 */
package com.dorlera.cashfreesdk.storage;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class CashFreePrefs {
    /**
     * Becomes the section name in CustomStorage, because the text before the first dot selects the
     * section; a key such as "order.id" nests one level deeper.
     */
    private static final String APP_IDENTIFIER = "CASH_FREE";

    public static String getString(final String key) {
        return (String) CustomStorage.getInstance().getValueOrDefault(String.format("%s.%s", APP_IDENTIFIER, key), "");
    }

    public static void setString(final String key, final String value) {
        CustomStorage.getInstance().setValue(String.format("%s.%s", APP_IDENTIFIER, key), value);
    }

    public static boolean getBoolean(final String key) {
        boolean flag = false;
        try {
            // A missing key yields null or "", and both parse to false; a non-String value throws
            // ClassCastException, which is caught here.
            flag = Boolean.parseBoolean((String) CustomStorage.getInstance().getValue(String.format("%s.%s", APP_IDENTIFIER, key)));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return flag;
    }

    public static void setBoolean(final String key, final boolean value) {
        CustomStorage.getInstance().setValue(String.format("%s.%s", APP_IDENTIFIER, key), String.valueOf(value));
    }

    public static int getInt(final String key) {
        int value = 0;
        try {
            // parseInt throws on null, "" or non-numeric text, so each of these returns 0.
            value = Integer.parseInt((String) CustomStorage.getInstance().getValue(String.format("%s.%s", APP_IDENTIFIER, key)));
        } catch (RuntimeException e) {
            return value;
        }
        return value;
    }

    public static void setInt(final String key, final int value) {
        CustomStorage.getInstance().setValue(String.format("%s.%s", APP_IDENTIFIER, key), String.valueOf(value));
    }


    public static void clearAll(Context context) {
        CustomStorage.getInstance().clearAndDelete(context);
    }

    public static void removeKey(final String key) {
        Log.i("Custom Storage clear", key);
        // org.json's put with a null value removes the mapping, which is how the key is deleted.
        CustomStorage.getInstance().setValue(String.format("%s.%s", APP_IDENTIFIER, key), null);
    }

    public static void saveToDisk(Activity context) {
        CustomStorage.getInstance().saveToDisk(context);
    }

    public static void loadFromDisk(Activity context) {
        CustomStorage.getInstance().loadFromDisk(context);
    }
}
