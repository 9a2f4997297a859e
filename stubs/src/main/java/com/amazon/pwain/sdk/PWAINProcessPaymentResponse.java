/*
 * Stand-in for the Amazon Pay in-app SDK, which is not served here: the payment's outcome as the
 * SDK reports it. Every field is a string, empty when the payment did not give it.
 */
package com.amazon.pwain.sdk;

import java.util.HashMap;
import java.util.Map;

public class PWAINProcessPaymentResponse {
    private final Map<String, String> fields = new HashMap<>();

    PWAINProcessPaymentResponse(Map<String, String> fields) {
        this.fields.putAll(fields);
    }

    private String field(String name) {
        String value = fields.get(name);
        return value == null ? "" : value;
    }

    public String getDescription() { return field("description"); }

    public String getSignature() { return field("signature"); }

    public String getStatus() { return field("status"); }

    public String getTransactionDate() { return field("transactionDate"); }

    public String getReasonCode() { return field("reasonCode"); }

    public String getAmazonOrderId() { return field("amazonOrderId"); }

    public String getCurrencyCode() { return field("currencyCode"); }

    public String getAmount() { return field("amount"); }

    public String getCustomInformation() { return field("customInformation"); }

    public String getSellerOrderId() { return field("sellerOrderId"); }

    public String getRequestId() { return field("requestId"); }
}
