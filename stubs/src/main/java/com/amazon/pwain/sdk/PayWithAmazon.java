/*
 * Stand-in for the Amazon Pay in-app SDK, which is not served here. processPayment reads the
 * payment payload (JSON: sellerOrderId, orderTotalAmount, orderTotalCurrencyCode,
 * customInformation, signature) and answers unpaid: onPaymentFailure with status PENDING.
 */
package com.amazon.pwain.sdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class PayWithAmazon {
    /**
     * The activity and intent are ignored and the callback runs at once, before processPayment
     * returns, unlike the Amazon Pay SDK, which opens its payment screen and answers later.
     */
    public static void processPayment(String payload, Activity activity, PWAINCallback callback, Intent intent) {
        JSONObject request;
        try {
            request = new JSONObject(payload);
        } catch (JSONException e) {
            callback.onMobileSDKError("Invalid payload");
            return;
        }
        Map<String, String> fields = new HashMap<>();
        fields.put("sellerOrderId", request.optString("sellerOrderId"));
        fields.put("amount", request.optString("orderTotalAmount"));
        fields.put("currencyCode", request.optString("orderTotalCurrencyCode"));
        fields.put("customInformation", request.optString("customInformation"));
        fields.put("signature", request.optString("signature"));
        fields.put("amazonOrderId", UUID.randomUUID().toString());
        fields.put("requestId", UUID.randomUUID().toString());
        fields.put("transactionDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
        fields.put("status", "PENDING");
        fields.put("reasonCode", "PENDING");
        fields.put("description", "Payment not completed");
        callback.onPaymentFailure(new PWAINProcessPaymentResponse(fields), new PWAINException("Payment not completed"));
    }
}
