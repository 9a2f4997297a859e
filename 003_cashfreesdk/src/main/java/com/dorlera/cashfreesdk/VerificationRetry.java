/*
 * A Runnable that re-posts the verification request to the listener's endpoint after
 * VerificationListener's delay.
 */
package com.dorlera.cashfreesdk;

class VerificationRetry implements Runnable {
    private final VerificationListener listener;

    VerificationRetry(VerificationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.requestVerification(listener.url);
    }
}
