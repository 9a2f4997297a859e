/*
 * Receives a payment result from page JavaScript as a JSON string, flattens its top-level fields
 * into a string map and forwards that map to the PaymentResultCallback given at construction.
 */
package com.dorlera.cashfreesdk;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class PaymentJsBridge {
    private PaymentResultCallback callback;


    public PaymentJsBridge(Context context, PaymentResultCallback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void paymentResponse(String message) {
        Map<String, String> data = new HashMap<>();

        try {
            JSONObject jsonObject = new JSONObject(message);

            for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                String key = iter.next();
                if (key != null) {
                    // Nested objects and arrays are passed on as their JSON text through toString.
                    data.put(key, jsonObject.get(key) == null ? "" : jsonObject.get(key).toString());
                }
            }
        } catch (JSONException e) {
            Log.e("CFPaymentJSInterface", e.toString());
        }
        // Runs even when parsing failed, in which case the map passed on is empty.
        callback.onPaymentResult(data);
    }


}
