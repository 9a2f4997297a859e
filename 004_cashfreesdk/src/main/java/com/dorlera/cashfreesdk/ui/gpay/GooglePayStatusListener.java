/*
 * Receives the outcome of a Google Pay readiness check: ready or not ready.
 */
package com.dorlera.cashfreesdk.ui.gpay;

public interface GooglePayStatusListener {
    void onReady();

    void onNotReady();
}
