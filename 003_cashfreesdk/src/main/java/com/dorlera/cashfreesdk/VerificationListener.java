/*
 * Handles each response from the verification endpoint. A txStatus of SUCCESS or FAILURE ends
 * polling: the dialog is dismissed and every JSON field is delivered as a string. Any other status
 * schedules VerificationRetry 2.5 seconds later and increments the shared retryCount.
 */
package com.dorlera.cashfreesdk;

import android.os.Handler;
import android.util.Log;

import com.android.volley.Response;
import com.dorlera.cashfreesdk.util.PreferenceStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class VerificationListener implements Response.Listener<String> {
    final CFUPIPaymentActivity activity;
    final String url;
    private Map<String, String> responseParams;

    VerificationListener(CFUPIPaymentActivity activity, String url) {
        this.activity = activity;
        this.url = url;
        this.responseParams = new HashMap<>();
    }

    @Override
    public void onResponse(String response) {
        Log.d(CFUPIPaymentActivity.TAG, "On Response payment verification" + response);
        JSONObject jsonResponse;
        try {
            jsonResponse = new JSONObject(response);
            // When retryCount has reached 5 the response is delivered whatever its status. That
            // allows at most six requests per verifyPayment call. A missing txStatus throws
            // JSONException.
            if (jsonResponse.get("txStatus").equals("SUCCESS")
                    || jsonResponse.get("txStatus").equals("FAILURE") ||
                    activity.retryCount >= 5) {
                activity.progressDialog.dismiss();
                Iterator<String> keys = jsonResponse.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key != null) {
                        responseParams.put(key, jsonResponse.get(key) == null ?
                                "" : jsonResponse.get(key).toString());
                    }
                }
                activity.deliverResponse(responseParams);
            } else {
                activity.retryCount++;
                Log.d(CFUPIPaymentActivity.TAG, "paymentVerification retryCount : " + activity.retryCount);
                // Handler() binds to the current thread's looper, which for Volley's response
                // delivery is the main thread.
                new Handler().postDelayed(new VerificationRetry(VerificationListener.this), 2500);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(CFUPIPaymentActivity.TAG, "onResponse(): Error in verification response JSON");
            activity.handleFailure("Error in payment verification",
                    PreferenceStore.getString("selectedApp"), false,
                    true, false);
        }
    }
}
