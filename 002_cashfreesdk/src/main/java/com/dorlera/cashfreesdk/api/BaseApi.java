/*
 * Gives the API classes a shared base address and per-request queue shutdown. getBaseUrl returns
 * the test host only when stage is exactly "TEST", and production otherwise; callers append a path
 * with no leading slash.
 */
package com.dorlera.cashfreesdk.api;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class BaseApi {

    protected String getBaseUrl(String stage) {
        String baseUrl;
        // A null stage throws NullPointerException, since switch on a null String does.
        switch (stage) {
            case "TEST":
                baseUrl = "https://test.payment-gateway.example/";
                break;
            default:
                baseUrl = "https://www.payment-gateway.example/";
        }
        return baseUrl;
    }

    /** Stops the queue once its request has finished, so that its threads end with the request. */
    protected static void stopWhenFinished(final RequestQueue queue) {
        // Each queue carries one request here, so the first finished request, whether it succeeded
        // or failed, stops the queue.
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
            @Override
            public void onRequestFinished(Request<String> request) {
                queue.stop();
            }
        });
    }
}
