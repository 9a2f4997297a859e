/*
 * Serves both payment screens from one class. The constructor used decides which fields are set,
 * and onResponse branches on whether googlePayActivity is null. For Amazon Pay, each pending reply
 * raises the activity's retryCount and schedules a VerifyRetryTask that calls verifyPayment again.
 * For Google Pay, it schedules requestVerification on the activity. Because verifyPayment builds a
 * new listener on each call, the retry count lives on the activity and carries across those
 * listeners.
 */
package com.dorlera.cashfreesdk;

import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;

import com.amazon.pwain.sdk.PWAINProcessPaymentResponse;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles one verification response of Amazon Pay or Google Pay. It either schedules another poll
 * or reports every response field, stringified, as the result.
 */
class VerifyResponseListener implements Response.Listener<String> {

    /**
     * The Amazon Pay constructor sets the first four fields; the Google Pay one sets verifyUrl and
     * googlePayActivity, and leaves the others null.
     */
    final AmazonPayActivity activity;
    final ProgressDialog dialog;
    final String url;
    final PWAINProcessPaymentResponse response;
    final String verifyUrl;
    final GooglePayActivity googlePayActivity;
    /**
     * Filled only when a reply is final, then passed as the result.
     */
    private Map<String, String> responseParams;

    VerifyResponseListener(final AmazonPayActivity activity, final ProgressDialog dialog, final String url, final PWAINProcessPaymentResponse response) {

        this.activity = activity;
        this.dialog = dialog;
        this.url = url;
        this.response = response;
        this.responseParams = new HashMap<String, String>();
        this.verifyUrl = null;
        this.googlePayActivity = null;
    }

    VerifyResponseListener(GooglePayActivity activity, String verifyUrl) {
        this.googlePayActivity = activity;
        this.verifyUrl = verifyUrl;
        this.responseParams = new HashMap<>();
        this.activity = null;
        this.dialog = null;
        this.url = null;
        this.response = null;
    }

    @Override
    public void onResponse(String response) {
        if (googlePayActivity != null) {
            onGooglePayResponse(response);
        } else {
            onAmazonPayResponse(response);
        }
    }

    private void onAmazonPayResponse(String response) {

        // Dismissed on every reply, pending ones included; the next verifyPayment shows a fresh
        // dialog.
        dialog.dismiss();

        try {
            JSONObject jsonResponse = new JSONObject(response);

            // A pending reply is reported anyway once retryCount passes 5. From 0, six pending
            // replies raise it to 6, and the seventh reply is reported whatever its status, so
            // there are at most seven verify requests. A missing txStatus throws JSONException.
            if (jsonResponse.get("txStatus").equals("SUCCESS") || jsonResponse.get("txStatus").equals("FAILURE") || activity.retryCount > 5) {

                final Iterator<String> keys = jsonResponse.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key != null) {
                        // org.json's get throws rather than returning null. A JSON null is
                        // JSONObject.NULL, whose toString gives "null".
                        String value = jsonResponse.get(key) == null ? "" : jsonResponse.get(key).toString();
                        responseParams.put(key, value);
                    }
                }

                activity.retryCount = 0;

                activity.finishWithResult(responseParams);

            } else {
                // Status still pending: verify again after a delay
                activity.retryCount++;
                // The Handler binds to the looper of the thread delivering the response, so the
                // retry posts back there after 5000 ms.
                new Handler().postDelayed(new VerifyRetryTask(this), 5000);
            }

        } catch (JSONException e) {
            activity.finishWithError("Error in payment verification");
        }

    }

    private void onGooglePayResponse(String response) {
        final GooglePayActivity activity = googlePayActivity;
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
                // Uses the same stringification as the Amazon Pay branch; a JSON null becomes
                // "null".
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
