/*
 * Receives one response body; PaymentLogRequest passes the REST success here.
 */
package com.dorlera.cashfreesdk.api.network.request;

public interface ResponseListener {
    void onSuccess(String response);
}
