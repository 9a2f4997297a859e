/*
 * Sends params to the stage's sdk/analytics endpoint with VolleyRestImpl.post, passing an empty
 * map in the slot before params.
 */
package com.dorlera.cashfreesdk.data.remote.api;

import android.content.Context;

import com.dorlera.cashfreesdk.a.c.b.VolleyRestImpl;

import java.util.HashMap;

/**
 * Posts a screen's event log to the gateway's analytics.
 */
public class AnalyticsClient {
    public void send(Context context, String stage, HashMap<String, String> params, final SuccessCallback successCallback,
                     final AnalyticsListener listener) {
        // Either callback may be null; a null one is passed on as null, because a method reference
        // on a null target throws at once.
        new VolleyRestImpl().post(context, PaymentMethod.baseUrl(stage) + "sdk/analytics", new HashMap<String, String>(), params,
                successCallback == null ? null : successCallback::onSuccess,
                listener == null ? null : listener::onError);
    }
}
