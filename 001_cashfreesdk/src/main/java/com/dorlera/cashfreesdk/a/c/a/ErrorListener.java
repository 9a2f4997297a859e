package com.dorlera.cashfreesdk.a.c.a;

/**
 * Receives the error message of a failed request; it may be null.
 */
public interface ErrorListener {
    void onError(String errorMessage);
}
