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
 * Handles one verification response. It either schedules another poll or reports every response
 * field, stringified, as the result.
 */
class VerifyResponseListener implements Response.Listener<String> {
    final String verifyUrl;
    final GooglePayActivity activity;
    private Map<String, String> responseParams;

    VerifyResponseListener(GooglePayActivity activity, String verifyUrl) {
        this.activity = activity;
        this.verifyUrl = verifyUrl;
        this.responseParams = new HashMap<>();
    }

    @Override
    public void onResponse(String response) {
        Log.d(GooglePayActivity.TAG, "On Response payment verification" + response);
        try {
            JSONObject jsonResponse = new JSONObject(response);
            // Status not final yet: poll the verification endpoint again, at most 5 times
            if (!jsonResponse.get("txStatus").equals("SUCCESS") && !jsonResponse.get("txStatus").equals("FAILURE") && activity.retryCount < 5) {
                activity.retryCount++;
                Log.d(GooglePayActivity.TAG, "paymentVerification retryCount : " + activity.retryCount);
                // Polls again after 2500 ms. With 5 retries that is at most 6 requests and 12.5 s
                // of waiting, plus request time.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.requestVerification(verifyUrl);
                    }
                }, 2500);
            } else {
                for (Iterator<String> iter = jsonResponse.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    if (key != null) {
                        responseParams.put(key, jsonResponse.get(key) == null ? "" : jsonResponse.get(key).toString());
                    }
                }
                // Dismissing also clears confirmingPayment for the activity.
                activity.progressDialog.dismiss();
                activity.finishWithResult(responseParams);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(GooglePayActivity.TAG, "onResponse(): Error in verification response JSON");
            // A response without txStatus also ends here.
            activity.handleFailure("Error in payment verification", false);
        }
    }

}
