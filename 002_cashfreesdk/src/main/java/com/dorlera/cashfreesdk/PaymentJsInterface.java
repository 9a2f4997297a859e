package com.dorlera.cashfreesdk;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript interface provided by the SDK for communicating with web page.
 */
class PaymentJsInterface {
    private PaymentResultCallback responseCallback;

    public PaymentJsInterface(Context ctx, PaymentResultCallback callback) {
        responseCallback = callback;
    }

    /**
     * Method that will respond to JS postMessage()
     * This will get called with the JSON string containing payment response
     *
     * @param paymentResp Payment response as JSON string
     */
    @JavascriptInterface
    public void paymentResponse(String paymentResp) {
        // The callback always runs. When the text is not a JSON object, the map is empty.
        Map<String, String> resultMap = new HashMap<>();

        try {
            JSONObject paymentJSON = new JSONObject(paymentResp);
            Iterator<String> jsonItr = paymentJSON.keys();
            while (jsonItr.hasNext()) {
                String key = jsonItr.next();
                if (key != null) {
                    String value = (paymentJSON.get(key) == null) ? "" : paymentJSON.get(key).toString();
                    resultMap.put(key, value);
                }
            }
        } catch (JSONException e) {
            Log.e("CFPaymentJSInterface", e.toString());
        }

        responseCallback.onPaymentResult(resultMap);
    }

}
