package com.dorlera.cashfreesdk;

import java.util.Map;

/**
 * Generic callback required by all activities involved in the payment process
 */
interface PaymentResultCallback {
    /**
     * Receives the response flattened to string values. The map can be empty when parsing failed.
     */
    void onPaymentResult(Map<String, String> responseMap);
}
