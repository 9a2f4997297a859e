/*
 * Turns a JSON payment response posted by a web page into a flat map of strings and passes it to a
 * receiver. Each top-level value is converted with toString, so numbers and nested objects arrive
 * as text.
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

/**
 * JavaScript interface provided by the SDK for communicating with web page.
 */
class CFPaymentJSInterface {
    /**
     * Gets every parsed response, one call per paymentResponse.
     */
    private CFResponseReceiver responseReceiver;

    public CFPaymentJSInterface(Context ctx, CFResponseReceiver receiver) {
        responseReceiver = receiver;
    }

    /**
     * Called by the page with the JSON string containing the payment response.
     */
    @JavascriptInterface
    public void paymentResponse(String paymentResp) {
        // If the JSON fails to parse, the receiver is still called, with whatever keys were read
        // before the error, possibly none.
        Map<String, String> resultMap = new HashMap<>();

        try {
            JSONObject paymentJSON = new JSONObject(paymentResp);
            Iterator<String> jsonItr = paymentJSON.keys();
            while (jsonItr.hasNext()) {
                String key = jsonItr.next();
                if (key != null) {
                    // A number such as 42 is stored as "42".
                    String value = (paymentJSON.get(key) == null) ? "" : paymentJSON.get(key).toString();
                    resultMap.put(key, value);
                }
            }
        } catch (JSONException e) {
            Log.e("CFPaymentJSInterface", e.toString());
        }

        responseReceiver.onCFResponseReceived(resultMap);
    }
}
