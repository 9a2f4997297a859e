/*
 * Receives the response string of a successful gateway request.
 */
package com.dorlera.cashfreesdk.data.remote.api;

public interface SuccessCallback {
    void onSuccess(String response);
}
