package com.dorlera.cashfreesdk.data.remote.api;

import android.content.Context;
import android.net.Uri;

import com.dorlera.cashfreesdk.a.c.b.VolleyRestImpl;

/**
 * Gets the action script that the web checkout runs on bank pages.
 */
public class TemplateFetcher {
    public void fetch(Context context, String stage, String appId, final SuccessCallback successCallback,
                      final AnalyticsListener errorListener) {
        String url = PaymentMethod.baseUrl(stage) + "checkout/action-template?appId=" + Uri.encode(appId);
        new VolleyRestImpl().get(context, url, successCallback::onSuccess, errorListener::onError);
    }
}
