/*
 * Stand-in for the Amazon Pay in-app SDK, which is not served here: the error handed with a
 * failed payment.
 */
package com.amazon.pwain.sdk;

public class PWAINException extends Exception {
    public PWAINException(String message) {
        super(message);
    }
}
