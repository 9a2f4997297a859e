/*
 * Stand-in for the Google Pay in-app client library, which is not served here: hands out the
 * PaymentsClient stand-in that talks to the Google Pay app on the device.
 */
package com.google.android.apps.nbu.paisa.inapp.client.api;

public class Wallet {
    public static PaymentsClient getPaymentsClient() {
        return new PaymentsClient();
    }
}
