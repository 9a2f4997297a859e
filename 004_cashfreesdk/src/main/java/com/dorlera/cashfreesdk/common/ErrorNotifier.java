/*
 * Shows an error message to the user as a long toast through MessageHelper.
 */
package com.dorlera.cashfreesdk.common;

import android.app.Activity;

import com.dorlera.cashfreesdk.utils.MessageHelper;

public class ErrorNotifier {
    public static void show(Activity activity, String message) {
        MessageHelper.showMessage(activity, message);
    }
}
