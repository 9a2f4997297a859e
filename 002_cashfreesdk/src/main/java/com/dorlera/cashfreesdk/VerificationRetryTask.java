/*
 * Runs after the retry delay and starts the activity's next status check.
 */
package com.dorlera.cashfreesdk;

class VerificationRetryTask implements Runnable {
    final VerificationListener listener;

    VerificationRetryTask(VerificationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.activity.verifyPayment();
    }
}
