/*
 * Stand-in for the Google Pay in-app client library, which is not served here: reads the payment
 * data that the Google Pay app returns.
 */
package com.google.android.apps.nbu.paisa.inapp.client.api;

import android.content.Intent;

public class WalletUtils {
    public static final String EXTRA_PAYMENT_DATA = "paymentData";

    public static String getPaymentDataFromIntent(Intent data) {
        return data == null ? null : data.getStringExtra(EXTRA_PAYMENT_DATA);
    }
}
