package com.dorlera.cashfreesdk.a.c.b;

import android.content.Context;

import java.util.Map;

/**
 * A REST client: a form POST and a plain GET, each answering through its listeners.
 */
public interface a {
    void a(Context context, String url, Map<String, String> headers, Map<String, String> params,
            com.dorlera.cashfreesdk.a.c.a.b successListener, com.dorlera.cashfreesdk.a.c.a.a errorListener);

    void a(Context context, String url, com.dorlera.cashfreesdk.a.c.a.b successListener,
            com.dorlera.cashfreesdk.a.c.a.a errorListener);
}
