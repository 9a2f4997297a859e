/*
 * Handles each payment status response. A final status, or reaching the retry cap, turns every
 * JSON field into a string entry and ends the payment through returnResult. Any other status
 * increments the activity's retryCount and posts a VerificationRetryTask after 2.5 seconds, which
 * sends another check. Unparsable JSON or a missing txStatus ends in handleFailure.
 */
package com.dorlera.cashfreesdk;

import android.os.Handler;
import android.util.Log;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener which is notified with the transaction verification response.
 * While the transaction status is not final, verification is retried up to 5 times.
 */
class VerificationListener implements Response.Listener<String> {
    final BasePaymentActivity activity;

    VerificationListener(BasePaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String verificationResponse) {
        Log.d(activity.logTag, "On Response payment verification" + verificationResponse);
        activity.clearApiCallInProgress();
        Map<String, String> resultMap = new HashMap<>();

        try {
            JSONObject jsonObject = new JSONObject(verificationResponse);
            // Handle all possible status
            if (jsonObject.get("txStatus").equals("SUCCESS") || jsonObject.get("txStatus").equals("FAILURE") || jsonObject.get("txStatus").equals("FAILED") || activity.retryCount >= 5) {
                Iterator<String> jsonItr = jsonObject.keys();
                while (jsonItr.hasNext()) {
                    String key = jsonItr.next();
                    if (key != null) {
                        String value = jsonObject.get(key) == null ? "" : jsonObject.get(key).toString();
                        resultMap.put(key, value);
                    }
                }

                activity.progressDialog.dismiss();
                activity.returnResult(resultMap);
            } else {
                activity.retryCount = activity.retryCount + 1;
                Log.d(activity.logTag, "paymentVerification retryCount : " + activity.retryCount);
                // Volley delivers responses on the main thread, so this Handler binds to the main
                // looper and the retry runs there.
                new Handler().postDelayed(new VerificationRetryTask(this), 2500);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(activity.logTag, "onResponse(): Error in verification response JSON");
            activity.handleFailure("Error in payment verification", false);
        }
    }

}
