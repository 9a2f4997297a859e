/*
 * Records each analytics event's name and wall-clock time in two parallel lists. It renders them,
 * with the app id, order id and SDK version, as one JSON object whose events array keeps logging
 * order.
 */
package com.dorlera.cashfreesdk.data.events;

import com.dorlera.cashfreesdk.utils.Analytics.AnalyticsEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The events of one checkout screen, in order. toString gives the log sent to analytics.
 */
public class PaymentEventLogger {
    private final String appId;
    private final String version;
    private final String orderId;
    /**
     * events and times are filled together under the same lock, so index i in both lists belongs
     * to one logged event.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();

    public PaymentEventLogger(String appId, String version, String orderId) {
        this.appId = appId;
        this.version = version;
        this.orderId = orderId;
    }

    public synchronized void log(AnalyticsEvent event) {
        events.add(event.name());
        times.add(System.currentTimeMillis());
    }

    @Override
    public synchronized String toString() {
        try {
            JSONArray eventLog = new JSONArray();
            for (int i = 0; i < events.size(); i++) {
                // Each entry becomes {"event": name, "time": millis}; for example, logging
                // UPI_LIST_OPENED and then SUCCESS gives a two-element array in that order.
                eventLog.put(new JSONObject().put("event", events.get(i)).put("time", times.get(i)));
            }
            return new JSONObject()
                    .put("appId", appId)
                    .put("orderId", orderId)
                    .put("sdkVersion", version)
                    .put("events", eventLog)
                    .toString();
        } catch (JSONException e) {
            // A JSON failure yields an empty object rather than a partial log.
            return "{}";
        }
    }
}
