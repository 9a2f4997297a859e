package com.dorlera.cashfreesdk.util;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class VolleyQueues {
    /** Stops the queue once its request has finished, so that its threads end with the request. */
    public static void stopWhenFinished(final RequestQueue queue) {
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
            @Override
            public void onRequestFinished(Request<String> request) {
                queue.stop();
            }
        });
    }
}
