package com.dorlera.cashfreesdk.a.c.a;

/**
 * Receives the response body of a successful request.
 */
public interface SuccessListener {
    void onSuccess(String response);
}
