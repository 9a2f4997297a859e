/*
 * Posts params to sdk/payment-log under the base URL for the stored stage, sending token as a
 * Bearer Authorization header. The REST client's success and error strings go straight to the two
 * listeners.
 */
package com.dorlera.cashfreesdk.api.network.request;

import android.content.Context;

import com.dorlera.cashfreesdk.a.c.b.VolleyRestImpl;
import com.dorlera.cashfreesdk.data.local.prefs.PreferencesRepository;
import com.dorlera.cashfreesdk.data.remote.api.PaymentMethod;

import java.util.HashMap;

/**
 * Logs a payment step with the gateway, under the stage of the current payment.
 */
public class PaymentLogRequest {
    public void send(Context context, String token, HashMap<String, String> params, final ResponseListener responseListener,
                     final ErrorListener errorListener) {
        // get is given PROD as the fallback, and String.valueOf turns whatever is stored into
        // text.
        String stage = String.valueOf(new PreferencesRepository().get("stage", "PROD"));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer ".concat(token));
        new VolleyRestImpl().post(context, PaymentMethod.baseUrl(stage) + "sdk/payment-log", headers, params,
                responseListener::onSuccess, errorListener::onEvent);
    }
}
