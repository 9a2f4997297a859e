/*
 * Runnable posted after a pending Amazon Pay reply; it re-runs verifyPayment with the listener's
 * url and SDK response to start the next poll.
 */
package com.dorlera.cashfreesdk;

class VerifyRetryTask implements Runnable {

    final VerifyResponseListener verifyResponseListener;

    VerifyRetryTask(VerifyResponseListener verifyResponseListener) {
        this.verifyResponseListener = verifyResponseListener;
    }

    @Override
    public void run() {
        verifyResponseListener.activity.verifyPayment(verifyResponseListener.url, verifyResponseListener.response);
    }
}
