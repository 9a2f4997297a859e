package com.dorlera.cashfreesdk;

import android.app.ProgressDialog;
import android.os.Handler;

import com.amazon.pwain.sdk.PWAINProcessPaymentResponse;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class VerifyResponseListener implements Response.Listener<String> {

    final AmazonPayActivity activity;
    final ProgressDialog dialog;
    final String url;
    final PWAINProcessPaymentResponse response;
    private Map<String, String> responseParams;

    VerifyResponseListener(final AmazonPayActivity activity, final ProgressDialog dialog, final String url, final PWAINProcessPaymentResponse response) {

        this.activity = activity;
        this.dialog = dialog;
        this.url = url;
        this.response = response;
        this.responseParams = new HashMap<String, String>();
    }

    @Override
    public void onResponse(String response) {

        dialog.dismiss();

        try {
            JSONObject jsonResponse = new JSONObject(response);

            if (jsonResponse.get("txStatus").equals("SUCCESS") || jsonResponse.get("txStatus").equals("FAILURE") || activity.retryCount > 5) {

                final Iterator<String> keys = jsonResponse.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key != null) {
                        String value = jsonResponse.get(key) == null ? "" : jsonResponse.get(key).toString();
                        responseParams.put(key, value);
                    }
                }

                activity.retryCount = 0;

                activity.finishWithResult(responseParams);

            } else {
                // Status still pending: verify again after a delay
                activity.retryCount++;
                new Handler().postDelayed(new VerifyRetryTask(this), 5000);
            }

        } catch (JSONException e) {
            activity.finishWithError("Error in payment verification");
        }

    }

}
