package com.dorlera.cashfreesdk.a.c.b;

import android.content.Context;

import com.dorlera.cashfreesdk.a.c.a.ErrorListener;
import com.dorlera.cashfreesdk.a.c.a.SuccessListener;

import java.util.Map;

/**
 * A REST client: a form POST and a plain GET, each answering through its listeners.
 */
public interface RestClient {
    void post(Context context, String url, Map<String, String> headers, Map<String, String> params,
            SuccessListener successListener, ErrorListener errorListener);

    void get(Context context, String url, SuccessListener successListener, ErrorListener errorListener);
}
