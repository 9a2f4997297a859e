/*
 * Receives a payment result as a map of string fields.
 */
package com.dorlera.cashfreesdk;

import java.util.Map;

interface PaymentResultCallback {
    void onPaymentResult(Map<String, String> data);
}
