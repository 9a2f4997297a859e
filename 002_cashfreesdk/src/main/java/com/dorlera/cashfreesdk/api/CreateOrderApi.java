/*
 * Builds and sends the create-order POST. The URL is the stage's base plus a path chosen by
 * payment mode. Form fields are read from CashFreePrefs only when Volley builds the body. Each
 * call uses its own queue, with no cache, a 20 second timeout and no retries, and stops the queue
 * once the request finishes.
 */
package com.dorlera.cashfreesdk.api;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlera.cashfreesdk.storage.CashFreePrefs;

import java.util.HashMap;
import java.util.Map;

public class CreateOrderApi extends BaseApi {
    /**
     * Never changed in the code here. When it is false, createOrder sends nothing and neither
     * listener is called.
     */
    private static boolean requestEnabled = true;

    /**
     * UPI and GPAY both take the default path. In TEST the billpay prefix goes before the path.
     * The slash between them comes from the prefix, as the base address ends with one.
     */
    private String getCreateOrderPath(String stage, PaymentMode paymentMode) {
        String orderPath;
        switch (paymentMode) {
            case AMAZON:
                // For example, TEST with AMAZON gives the test base followed by
                // billpay/amazonpayment/processpayment, while production drops the billpay/
                // prefix.
                orderPath = (stage.equals("TEST") ? "billpay/" : "") + "amazonpayment/processpayment";
                break;
            case PHONE_PE:
                orderPath = (stage.equals("TEST") ? "billpay/" : "") + "phonepepayment/processpayment";
                break;
            default:
                orderPath = (stage.equals("TEST") ? "billpay/" : "") + "checkout/post/upi-submit";
        }
        return orderPath;
    }

    /**
     * Values are read from CashFreePrefs when Volley builds the request body, not when createOrder
     * is called. They come from the intent extras stored by readIntentExtras.
     */
    private Map<String, String> getOrderParams(Context context, PaymentMode paymentMode) {
        Log.d("CreateOrderApi", "Order Creation params ");
        String storedPaymentMode = CashFreePrefs.getString("paymentMode");
        String orderId = CashFreePrefs.getString("orderId");
        String orderCurrency = CashFreePrefs.getString("orderCurrency");
        String paymentModes = CashFreePrefs.getString("paymentModes");
        String source = CashFreePrefs.getString("source");
        String orderNote = CashFreePrefs.getString("orderNote");
        String appId = CashFreePrefs.getString("appId");
        String customerName = CashFreePrefs.getString("customerName");
        String customerEmail = CashFreePrefs.getString("customerEmail");
        String customerPhone = CashFreePrefs.getString("customerPhone");
        String tokenData = CashFreePrefs.getString("tokenData");
        String orderAmount = CashFreePrefs.getString("orderAmount");
        String notifyUrl = CashFreePrefs.getString("notifyUrl");


        Map<String, String> orderParams = new HashMap<>();
        // paymentMode is sent only when it is non-empty, whereas the fields from orderId onward
        // are always put, even when empty.
        if (!storedPaymentMode.isEmpty()) {
            orderParams.put("paymentMode", storedPaymentMode);
            Log.d("paymentMode", storedPaymentMode);
        }
        // Only PhonePe orders send phonePeVersionCode, always included, and tags, included only
        // when non-empty.
        if (paymentMode == PaymentMode.PHONE_PE) {
            orderParams.put("phonePeVersionCode", CashFreePrefs.getString("phonePeVersionCode"));
            Log.d("phonePeVersionCode", CashFreePrefs.getString("phonePeVersionCode"));
            if (!CashFreePrefs.getString("tags").isEmpty()) {
                orderParams.put("tags", CashFreePrefs.getString("tags"));
                Log.d("tags", CashFreePrefs.getString("tags"));
            }
        }
        orderParams.put("orderId", orderId);
        orderParams.put("orderCurrency", orderCurrency);
        orderParams.put("source", source);
        orderParams.put("paymentModes", paymentModes);
        orderParams.put("orderNote", orderNote);
        orderParams.put("appId", appId);
        orderParams.put("tokenData", tokenData);
        orderParams.put("customerName", customerName);
        orderParams.put("customerEmail", customerEmail);
        orderParams.put("customerPhone", customerPhone);
        orderParams.put("orderAmount", orderAmount);
        orderParams.put("notifyUrl", notifyUrl);

        Log.d("orderId", orderId);
        Log.d("orderCurrency", orderCurrency);
        Log.d("source", source);
        Log.d("paymentModes", paymentModes);
        Log.d("orderNote", orderNote);
        Log.d("appId", appId);
        Log.d("customerName", customerName);
        Log.d("customerEmail", customerEmail);
        Log.d("customerPhone", customerPhone);
        Log.d("orderAmount", orderAmount);
        Log.d("notifyUrl", notifyUrl);

        return orderParams;

    }

    public void createOrder(final Context context, String stage, PaymentMode paymentMode, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        if (requestEnabled) {
            // A new queue is made for each order and shut down by stopWhenFinished after its
            // single request.
            final RequestQueue queue = Volley.newRequestQueue(context);
            String url = this.getBaseUrl(stage) + getCreateOrderPath(stage, paymentMode);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley calls this while encoding the body, so it picks up stored values as
                    // they stand at send time.
                    return getOrderParams(context, paymentMode);
                }
            };
            // Removing any cached entry, together with setShouldCache(false), means each order is
            // always a fresh network call.
            queue.getCache().remove(url);
            stringRequest.setShouldCache(false);
            int MY_SOCKET_TIMEOUT_MS = 20000;
            // The 20 second timeout, 0 retries and backoff multiplier 1 mean a timeout goes
            // straight to the error listener, and the order is never re-posted.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 0, 1.0f));
            stopWhenFinished(queue);
            queue.add(stringRequest);
        }

    }

    /**
     * UPI and GPAY take the default paths in both CreateOrderApi and VerifyOrderApi.
     */
    public enum PaymentMode {UPI, GPAY, PHONE_PE, AMAZON}
}
