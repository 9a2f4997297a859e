package com.dorlera.cashfreesdk.util;

import android.app.Activity;
import android.widget.Toast;

public class ToastHelper {
    /** Shows a short message that stays on screen after the payment screen closes. */
    public static void show(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
