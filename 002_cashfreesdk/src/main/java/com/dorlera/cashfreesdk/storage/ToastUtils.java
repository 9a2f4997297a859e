/*
 * Shows a message over the given activity as a short toast.
 */
package com.dorlera.cashfreesdk.storage;

import android.app.Activity;
import android.widget.Toast;

public class ToastUtils {
    public static void showToast(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
