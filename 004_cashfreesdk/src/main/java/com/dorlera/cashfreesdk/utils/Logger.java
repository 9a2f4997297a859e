/*
 * Writes Android debug logs only after init has found the host app debuggable. Before init,
 * enabled is false and every call is silently dropped.
 */
package com.dorlera.cashfreesdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Debug logging, on only in debuggable apps.
 */
public class Logger {
    private static boolean enabled;

    public static void init(Context context) {
        enabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void log(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
