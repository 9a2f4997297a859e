package com.dorlera.cashfreesdk.a.c.a;

/**
 * Receives the error message of a failed request; it may be null.
 */
public interface a {
    void a(String errorMessage);
}
