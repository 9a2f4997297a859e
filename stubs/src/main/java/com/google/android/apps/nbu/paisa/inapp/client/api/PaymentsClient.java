/*
 * Stand-in for the Google Pay in-app client library, which is not served here. It is ready to pay
 * only while the Google Pay app is installed, and hands the payment request to that app.
 */
package com.google.android.apps.nbu.paisa.inapp.client.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.NoSuchAlgorithmException;

public class PaymentsClient {
    public static final String GOOGLE_PAY_PACKAGE = "com.google.android.apps.nbu.paisa.user";
    public static final String ACTION_LOAD_PAYMENT_DATA = GOOGLE_PAY_PACKAGE + ".LOAD_PAYMENT_DATA";
    public static final String EXTRA_PAYMENT_DATA_REQUEST = "paymentDataRequest";

    public Task<Boolean> isReadyToPay(Context context, String isReadyToPayRequest) throws NoSuchAlgorithmException {
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PAY_PACKAGE, 0);
            return Tasks.forResult(true);
        } catch (PackageManager.NameNotFoundException e) {
            return Tasks.forResult(false);
        }
    }

    public void loadPaymentData(Activity activity, String paymentDataRequest, int requestCode) {
        Intent intent = new Intent(ACTION_LOAD_PAYMENT_DATA);
        intent.setPackage(GOOGLE_PAY_PACKAGE);
        intent.putExtra(EXTRA_PAYMENT_DATA_REQUEST, paymentDataRequest);
        activity.startActivityForResult(intent, requestCode);
    }
}
