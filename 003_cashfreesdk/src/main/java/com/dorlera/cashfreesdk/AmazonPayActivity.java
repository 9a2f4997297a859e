/*
 * Runs an Amazon Pay checkout as two server calls around the Pay with Amazon SDK. onCreate picks
 * the order and verify endpoints from the stage and posts the intent extras to the order endpoint.
 * On an OK reply it stores the token and ids, decrypts the payload and passes it to
 * PayWithAmazon.processPayment along with paymentCallback. The SDK's success, failure and
 * validation-failure callbacks all call verifyPayment, which posts the SDK response with the
 * stored ids and a bearer header. VerifyResponseListener then either reports the reply or polls
 * again. Errors end through finishWithResult, while a cancel reports a back press instead.
 */
package com.dorlera.cashfreesdk;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.amazon.pwain.sdk.PWAINCallback;
import com.amazon.pwain.sdk.PWAINException;
import com.amazon.pwain.sdk.PWAINProcessPaymentResponse;
import com.amazon.pwain.sdk.PayWithAmazon;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlera.cashfreesdk.util.PreferenceStore;
import com.dorlera.cashfreesdk.util.VolleyQueues;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPayActivity extends AppCompatActivity {

    /**
     * These five fields are set from the order endpoint's OK reply in onCreate and stay null until
     * then. verifyPayment reads orderId, transactionId and jwtToken, so it runs only after
     * processPayment has been started.
     */
    private String orderId;
    private String transactionId;
    private String orderAmount;
    private String jwtToken;
    private String encryptedPayload;
    /**
     * Set by loadIntentExtras. Both request bodies read it when Volley builds them, so it must be
     * loaded before either request is queued.
     */
    private Bundle extras;
    /**
     * Chosen from the stage in onCreate; every verification callback in paymentCallback reads it.
     */
    private String verifyUrl;

    /**
     * Shared poll counter: VerifyResponseListener raises it on each pending verification reply and
     * resets it to 0 once it reports a result.
     */
    int retryCount = 0;

    /**
     * Posts the SDK response to url as a form, with the order ids and a bearer token, while a
     * non-cancelable dialog is shown. The listener or the error handler dismisses that dialog.
     * Each call builds a new listener and a new queue, so poll state lives only in retryCount.
     */
    final void verifyPayment(final String url, final PWAINProcessPaymentResponse response) {

        final ProgressDialog dialog = new ProgressDialog(AmazonPayActivity.this);

        dialog.setTitle("Confirming Payment");
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);
        dialog.show();

        RequestQueue requestQueue = Volley.newRequestQueue(this);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new VerifyResponseListener(this, dialog, url, response), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                finishWithError("Volley request error" + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                // Volley form-encodes this map as the request body. Both txnDate and
                // transactionDate carry the SDK's transaction date.
                final Map<String, String> verifyParams = new HashMap<>();

                verifyParams.put("description", response.getDescription());
                verifyParams.put("amazonSignature", response.getSignature());
                verifyParams.put("status", response.getStatus());
                verifyParams.put("txnDate", response.getTransactionDate());
                verifyParams.put("reasonCode", response.getReasonCode());
                verifyParams.put("amazonOrderId", response.getAmazonOrderId());
                verifyParams.put("currencyCode", response.getCurrencyCode());
                verifyParams.put("orderAmount", response.getAmount());
                verifyParams.put("customInformation", response.getCustomInformation());
                verifyParams.put("transactionDate", response.getTransactionDate());
                verifyParams.put("sellerOrderId", response.getSellerOrderId());
                verifyParams.put("requestId", response.getRequestId());
                // appId comes from the launch intent's extras, not from the SDK response.
                verifyParams.put("appId", extras.getString("appId"));
                verifyParams.put("transactionId", transactionId);
                verifyParams.put("orderId", orderId);

                return verifyParams;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                //Adding Authorization header and rest
                String bearerToken = "Bearer ".concat(jwtToken);
                // The Authorization entry is dropped from the defaults before putAll, so they
                // cannot overwrite the bearer value. The token is then the only Authorization
                // header sent.
                Map<String, String> headers = super.getHeaders();
                Map<String, String> allHeaders = new HashMap<>();
                headers.remove("Authorization");
                allHeaders.put("Authorization", bearerToken);
                allHeaders.putAll(headers);
                return allHeaders;
            }

            @Override
            public String getBodyContentType() {
                // Matches the form encoding Volley applies to getParams.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };


        // Any cached entry for this url is dropped and caching is turned off, so each poll reaches
        // the server instead of replaying an earlier reply.
        requestQueue.getCache().remove(url);
        stringRequest.setShouldCache(false);

        // A 20 s timeout with 0 retries means one attempt per call. A timeout goes to the error
        // listener and finishes as FAILED; repeat polling is left to the listener's status check.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleyQueues.stopWhenFinished(requestQueue);
        requestQueue.add(stringRequest);

    }


    /**
     * Clears the stored preferences first, then passes this activity and the map to the
     * CFPaymentService singleton.
     */
    void finishWithResult(Map<String, String> result) {
        // Clear local cache
        PreferenceStore.clear(getApplicationContext());
        // Use singleton instance to resolve callback

        CFPaymentService.getCFPaymentServiceInstance().onCFResponseReceived(this, result);
    }

    /**
     * Builds a failure map; for example, "Network Unavailable" gives {txStatus=FAILED,
     * txMsg=Network Unavailable}.
     */
    void finishWithError(String errorMessage) {
        Map<String, String> result = new HashMap<>();
        result.put("txStatus", "FAILED");
        result.put("txMsg", errorMessage);
        finishWithResult(result);
    }


    /**
     * Success, failure and validation failure all go to the verify endpoint, so the server's reply
     * decides the final status. Backend, SDK and network errors show a toast and finish at once as
     * FAILED. Cancel clears preferences and reports a back press without a result map.
     */
    private PWAINCallback paymentCallback = new PWAINCallback() {
        @Override
        public void onPaymentSuccess(PWAINProcessPaymentResponse response) {

            verifyPayment(verifyUrl, response);
        }

        @Override
        public void onPaymentFailure(PWAINProcessPaymentResponse response, PWAINException e) {

            verifyPayment(verifyUrl, response);
        }

        @Override
        public void onMerchantBackendError(String errorMessage) {
            Toast.makeText(getApplicationContext(), "Merchant Backend Error", Toast.LENGTH_LONG).show();
            finishWithError("Merchant Backend Error");
        }

        @Override
        public void onMobileSDKError(String errorMessage) {

            Toast.makeText(getApplicationContext(), "Mobile SDK Error", Toast.LENGTH_LONG).show();
            finishWithError("Mobile SDK Error");
        }

        @Override
        public void onNetworkUnavailable() {

            Toast.makeText(getApplicationContext(), "Network Unavailable", Toast.LENGTH_LONG).show();
            finishWithError("Network Unavailable");
        }

        @Override
        public void onCancel() {

            Toast.makeText(getApplicationContext(), "User chose to Cancel", Toast.LENGTH_LONG).show();
            PreferenceStore.clear(getApplicationContext());
            CFPaymentService.getCFPaymentServiceInstance().onBackPressed(AmazonPayActivity.this);
        }

        @Override
        public void onPaymentValidationFailure(PWAINProcessPaymentResponse response) {
            verifyPayment(verifyUrl, response);
        }
    };


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cfupipayment);

        // getSupportActionBar can return null. requireNonNull turns that into an exception that
        // the catch logs, and the screen then runs without an up arrow.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            try {
                Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            } catch (Exception e) {
                Log.d("AmazonPayActivity", "Action bar not available");
            }
        }


        // An orientation of 0 means portrait; any other value means landscape.
        if (CFPaymentService.getCFPaymentServiceInstance().getOrientation(this) == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        final String urlStr;

        // "PROD" and "TEST" pick their own endpoints; any other stage string picks the local one,
        // for both the order and verify URLs.
        if (CFPaymentService.getStage(this).equals("PROD")) {
            urlStr = getText(R.string.endpoint_amazon_order_prod).toString();
        } else if (CFPaymentService.getStage(this).equals("TEST")) {
            urlStr = getText(R.string.endpoint_amazon_order_test).toString();
        } else {
            urlStr = getText(R.string.endpoint_amazon_order_local).toString();
        }

        if (CFPaymentService.getStage(this).equals("PROD")) {
            verifyUrl = getText(R.string.endpoint_amazon_verify_prod).toString();
        } else if (CFPaymentService.getStage(this).equals("TEST")) {
            verifyUrl = getText(R.string.endpoint_amazon_verify_test).toString();
        } else {
            verifyUrl = getText(R.string.endpoint_amazon_verify_local).toString();
        }

        // Both the success and error listeners of the order request dismiss this dialog.
        final ProgressDialog dialog = new ProgressDialog(AmazonPayActivity.this);

        dialog.setTitle("Initiating Payment");
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);
        dialog.show();

        // Must run before the request is queued, because getParams reads the extras field.
        loadIntentExtras();

        RequestQueue requestQueue = Volley.newRequestQueue(this);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlStr, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                dialog.dismiss();

                try {
                    String responseString = response.trim();

                    JSONObject jsonObject = new JSONObject(responseString);

                    // Any status other than OK finishes with the server's message. A reply missing
                    // status or one of the read keys throws JSONException and finishes with the
                    // generic message.
                    if (jsonObject.get("status").equals("OK")) {

                        jwtToken = (String) jsonObject.get("jwtToken");
                        orderId = (String) jsonObject.get("orderId");
                        transactionId = (String) jsonObject.get("transactionId");
                        orderAmount = (String) jsonObject.get("orderAmount");
                        encryptedPayload = (String) jsonObject.get("encryptedPayload");

                        // The decrypted string is what processPayment receives as its payload.
                        PayloadCrypto payloadCrypto = new PayloadCrypto();
                        String decryptedPayload = payloadCrypto.processSignAndEncryptResponse(encryptedPayload);


                        // Now call the Pay with Amazon SDK process payment API.
                        PayWithAmazon.processPayment(decryptedPayload, AmazonPayActivity.this, paymentCallback, getIntent());


                    } else {
                        finishWithError((String) jsonObject.get("message"));
                    }
                } catch (JSONException e) {
                    finishWithError("Unable to process this request");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                dialog.dismiss();
                finishWithError("Volley error " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> postParams = new HashMap<>();

                // Every launch extra is sent unchanged as a form field of the order request.
                for (String key : extras.keySet()) {
                    postParams.put(key, extras.getString(key));
                }
                return postParams;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Same cache handling and single-attempt policy as verifyPayment.
        requestQueue.getCache().remove(urlStr);

        stringRequest.setShouldCache(false);

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleyQueues.stopWhenFinished(requestQueue);
        requestQueue.add(stringRequest);
    }


    /**
     * Stores the launch extras in the extras field and also returns them as a map. onCreate
     * ignores the returned map and depends only on the field.
     */
    protected Map<String, String> loadIntentExtras() {
        Map<String, String> result = new HashMap<>();

        Intent intent = getIntent();
        extras = intent.getExtras();
        for (String key : extras.keySet()) {
            result.put(key, extras.getString(key));
        }

        return result;
    }
}
