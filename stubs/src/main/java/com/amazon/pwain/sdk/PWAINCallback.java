/*
 * Stand-in for the Amazon Pay in-app SDK, which is not served here: the callback that
 * PayWithAmazon.processPayment answers.
 */
package com.amazon.pwain.sdk;

public interface PWAINCallback {
    void onPaymentSuccess(PWAINProcessPaymentResponse response);

    void onPaymentFailure(PWAINProcessPaymentResponse response, PWAINException e);

    void onMerchantBackendError(String errorMessage);

    void onMobileSDKError(String errorMessage);

    void onNetworkUnavailable();

    void onCancel();

    void onPaymentValidationFailure(PWAINProcessPaymentResponse response);
}
