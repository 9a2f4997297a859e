/*
 * Receives one failure message; PaymentLogRequest passes its REST error here.
 */
package com.dorlera.cashfreesdk.api.network.request;

public interface ErrorListener {
    void onEvent(String response);
}
