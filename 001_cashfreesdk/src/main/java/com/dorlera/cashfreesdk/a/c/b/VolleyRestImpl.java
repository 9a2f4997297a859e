/*
 * Sends form-encoded POST requests and plain GET requests through Volley, then hands the response
 * body, or the error message, to the caller's listeners. Both methods use the same setup: a fresh
 * request queue per call, stopped once its request finishes, the URL's cache entry removed,
 * caching turned off and the same retry policy. Every call therefore reaches the network. Results
 * arrive only through Volley's callbacks on the main thread, never as a return value.
 */
package com.dorlera.cashfreesdk.a.c.b;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlera.cashfreesdk.a.c.a.ErrorListener;
import com.dorlera.cashfreesdk.a.c.a.SuccessListener;

import java.util.Map;

public class VolleyRestImpl implements RestClient {

    private static String TAG = "VolleyRestImpl";

    @Override
    public void post(Context context, String url, final Map<String, String> headers, final Map<String, String> params,
            final SuccessListener successListener, final ErrorListener errorListener) {
        // Each call builds its own RequestQueue from the context rather than sharing one between
        // requests.
        final RequestQueue queue = Volley.newRequestQueue(context);

        StringRequest postRequest = new StringRequest(StringRequest.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (successListener != null) {
                            successListener.onSuccess(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorListener != null) {
                            // Either listener may be null. getMessage can return null, and that
                            // null is passed to the listener as is, while the log line falls back
                            // to "volley error".
                            errorListener.onError(error.getMessage());
                        }
                        Log.d(TAG, error.getMessage() != null ? error.getMessage() : "volley error");
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            @Override
            public String getBodyContentType() {
                // Matches how Volley encodes the map from getParams, as key=value pairs joined by
                // & in UTF-8.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() {
                Log.d(TAG, "Body Params");
                // Only parameter names are logged; values may hold payment data
                for (String key : params.keySet()) {
                    Log.d(TAG, key);
                }
                return params;
            }
        };
        queue.getCache().remove(url);
        postRequest.setShouldCache(false);
        // In Volley each retry grows the timeout by timeout × multiplier, so with 20000 ms and
        // multiplier 1.0 the timeout doubles: up to six attempts at 20, 40, 80, 160, 320 and 640
        // seconds.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 5, 1.0f));
        stopWhenFinished(queue);
        queue.add(postRequest);
    }

    @Override
    public void get(Context context, String url, final SuccessListener successListener, final ErrorListener errorListener) {
        final RequestQueue queue = Volley.newRequestQueue(context);
        // The GET request sends no custom headers or body. Its listeners, cache handling and retry
        // policy match the POST method.
        StringRequest postRequest = new StringRequest(StringRequest.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (successListener != null) {
                            successListener.onSuccess(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorListener != null) {
                            errorListener.onError(error.getMessage());
                        }
                        Log.d(TAG, error.getMessage() != null ? error.getMessage() : "volley error");
                    }
                }
        );
        queue.getCache().remove(url);
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 5, 1.0f));
        stopWhenFinished(queue);
        queue.add(postRequest);
    }

    /** Stops the queue once its request has finished, so that its threads end with the request. */
    private static void stopWhenFinished(final RequestQueue queue) {
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
            @Override
            public void onRequestFinished(Request<String> request) {
                queue.stop();
            }
        });
    }
}
