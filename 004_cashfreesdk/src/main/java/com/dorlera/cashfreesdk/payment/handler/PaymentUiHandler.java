package com.dorlera.cashfreesdk.payment.handler;

/**
 * The checkout screen's part of the page: the web view asks it to take down the UI that an action
 * script put up for the previous page.
 */
public interface PaymentUiHandler {
    void hideActionUI();
}
