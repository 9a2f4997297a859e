/*
 * Sends the payment status check as a form-encoded POST. The request carries a Bearer token taken
 * from the stored order token. Its fields are orderId, appId and transactionId, plus a PhonePe or
 * Amazon field picked by payment mode. Paths follow the same TEST billpay/ prefix rule as order
 * creation. As with creation, each call gets its own uncached queue with a 20 second timeout and
 * no retries.
 */
package com.dorlera.cashfreesdk.api;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlera.cashfreesdk.storage.CashFreePrefs;

import java.util.HashMap;
import java.util.Map;

public class VerifyOrderApi extends BaseApi {

    /**
     * All values are read from CashFreePrefs when the body is built; transactionId is the value
     * stored from the create-order response.
     */
    private Map<String, String> getVerifyParams(CreateOrderApi.PaymentMode paymentMode) {
        Log.d("VerifyOrderApi", "Payment verification params");
        Map<String, String> verifyParams = new HashMap<>();
        String orderId = CashFreePrefs.getString("orderId");
        String appId = CashFreePrefs.getString("appId");
        String transactionId = CashFreePrefs.getString("transactionId");
        verifyParams.put("orderId", orderId);
        Log.d("VerifyOrderApi", "orderId" + orderId);
        verifyParams.put("appId", appId);
        Log.d("VerifyOrderApi", "appId" + appId);
        verifyParams.put("transactionId", transactionId);
        Log.d("VerifyOrderApi", "transactionId" + transactionId);

        // Add extra parameters for verification
        if (paymentMode == CreateOrderApi.PaymentMode.PHONE_PE) {
            // PhonePe adds phonePeResponse and Amazon adds paymentCode; UPI and GPAY send only the
            // three common fields.
            verifyParams.put("phonePeResponse", CashFreePrefs.getString("phonePeResponse"));
            Log.d("VerifyOrderApi", "phonePeResponse" + CashFreePrefs.getString("phonePeResponse"));
        } else if (paymentMode == CreateOrderApi.PaymentMode.AMAZON) {
            String paymentCode = CashFreePrefs.getString("paymentCode");
            verifyParams.put("paymentCode", paymentCode);
            Log.d("VerifyOrderApi", "paymentCode" + paymentCode);
        }
        return verifyParams;
    }

    /**
     * For example, PHONE_PE in production gives phonepepayment/checkstatus, and in TEST
     * billpay/phonepepayment/checkstatus.
     */
    private String getVerifyPath(String stage, CreateOrderApi.PaymentMode paymentMode) {
        String verifyPath;
        switch (paymentMode) {
            case AMAZON:
                verifyPath = (stage.equals("TEST") ? "billpay/" : "") + "amazonpayment/checkstatus";
                break;
            case PHONE_PE:
                verifyPath = (stage.equals("TEST") ? "billpay/" : "") + "phonepepayment/checkstatus";
                break;
            default:
                verifyPath = (stage.equals("TEST") ? "billpay/" : "") + "upi/checkStatusPayRequest";
        }
        return verifyPath;
    }

    public void verifyOrder(Context context, String stage, CreateOrderApi.PaymentMode paymentMode, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        // Each check, including every retry from VerificationListener, builds its own queue, which
        // stopWhenFinished shuts down afterwards.
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = this.getBaseUrl(stage) + getVerifyPath(stage, paymentMode);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> updatedHeaders;
                Log.d("VerifyOrderApi", "Verify Request Header : ");
                // The token is the jwtToken saved by BasePaymentActivity's orderListener when the
                // order was created.
                String token = "Bearer ".concat(CashFreePrefs.getString("token"));
                Map<String, String> standardHeaders = super.getHeaders();
                updatedHeaders = new HashMap<>();

                // Remove existing authorization header
                standardHeaders.remove("Authorization");
                // Because Authorization was removed from the standard headers first, the putAll
                // below cannot overwrite this value.
                updatedHeaders.put("Authorization", token);

                Log.d("VerifyOrderApi", "Authorization header set");

                // Copy actual contents
                updatedHeaders.putAll(standardHeaders);
                return updatedHeaders;
            }

            @Override
            public String getBodyContentType() {
                // Matches the form encoding Volley applies to the map returned by getParams.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() {
                return getVerifyParams(paymentMode);
            }
        };
        // Make sure there is no caching
        stringRequest.setShouldCache(false);
        int MY_SOCKET_TIMEOUT_MS = 20000;
        // No retries: a timed-out check goes to the error listener and ends the payment as failed,
        // instead of being counted toward retryCount.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 0, 1.0f));
        stopWhenFinished(queue);
        queue.add(stringRequest);
    }
}
