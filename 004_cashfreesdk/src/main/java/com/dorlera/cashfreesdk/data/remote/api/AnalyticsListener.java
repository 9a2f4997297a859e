/*
 * Receives the error message when an analytics or template request fails.
 */
package com.dorlera.cashfreesdk.data.remote.api;

public interface AnalyticsListener {
    void onError(String errorMessage);
}
