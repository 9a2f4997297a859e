package com.dorlera.cashfreesdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Opens the Amazon Pay payload that the gateway returns with the order: URL-safe Base64 of the
 * payload text that PayWithAmazon.processPayment reads.
 */
class PayloadCrypto {
    String processSignAndEncryptResponse(String encryptedPayload) {
        byte[] decoded = Base64.decode(encryptedPayload, Base64.URL_SAFE | Base64.NO_WRAP);
        return new String(decoded, StandardCharsets.UTF_8);
    }
}
