/*
 * Runs a Google Pay UPI checkout through the Google Pay in-app PaymentsClient. onCreate creates
 * the client and, unless a result is pending, asks it asynchronously whether UPI payment is
 * possible; only a true answer leads to startPayment. handleOrderResponse passes the backend's
 * "gpay" payload to loadPaymentData with request code 0. onActivityResult then maps that request's
 * outcome to a payment result, a cancellation or an error.
 */
package com.dorlera.cashfreesdk.ui.gpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.base.BaseCheckoutActivity;
import com.dorlera.cashfreesdk.data.remote.api.PaymentMethod;
import com.dorlera.cashfreesdk.utils.Analytics;
import com.dorlera.cashfreesdk.utils.Logger;
import com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient;
import com.google.android.apps.nbu.paisa.inapp.client.api.Wallet;
import com.google.android.apps.nbu.paisa.inapp.client.api.WalletUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayActivity extends BaseCheckoutActivity {

    private static final String logTag = GooglePayActivity.class.getName();
    /**
     * Assigned in onCreate before requestReadyToPay runs, and used again by handleOrderResponse,
     * so both depend on onCreate having set it first.
     */
    private PaymentsClient paymentsClient;

    /**
     * Turns a Google Pay status code into a log entry and a user-facing error, always passing
     * false to showError. Codes outside the five listed go to the generic message, with the code
     * itself logged.
     */
    private void handleErrorCode(int errorStatusCode) {
        // Google Pay error codes
        switch (errorStatusCode) {
            case 412:
                Logger.log(logTag, "ERROR_CODE_UNSUPPORTED_API_VERSION");
                showError("Unsupported API version.", false);
                break;
            case 409:
                Logger.log(logTag, "ERROR_CODE_BUYER_ACCOUNT_ERROR");
                showError("Buyer account error.", false);
                break;
            case 405:
                Logger.log(logTag, "ERROR_CODE_MERCHANT_ACCOUNT_ERROR");
                showError("Merchant account error.", false);
                break;
            case 10:
                Logger.log(logTag, "DEVELOPER_ERROR");
                showError("Developer error.", false);
                break;
            case 8:
                Logger.log(logTag, "INTERNAL_ERROR");
                showError("GPay Internal error. Unable to process payment.", false);
                break;
            default:
                Logger.log(logTag, "UNKNOWN_ERROR " + "Status code : " + errorStatusCode);
                showError("Unable to process payment.", false);
        }
    }

    private void requestReadyToPay() {
        // Builds a request equivalent to
        // {"apiVersion":2,"apiVersionMinor":0,"allowedPaymentMethods":[{"type":"UPI"}]}, which
        // asks about UPI as the only allowed method.
        JSONObject request = new JSONObject();
        try {
            request.put("apiVersion", 2);
            request.put("apiVersionMinor", 0);
            JSONArray allowedPaymentMethods = new JSONArray();
            JSONObject upiMethod = new JSONObject();
            upiMethod.put("type", "UPI");
            allowedPaymentMethods.put(upiMethod);
            request.put("allowedPaymentMethods", allowedPaymentMethods);
            paymentsClient.isReadyToPay(this, request.toString())
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {

                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        try {
                            // getResult rethrows a task failure as a RuntimeException, and the
                            // catch below turns that into a generic error.
                            Boolean isReady = task.getResult(RuntimeException.class);
                            if (isReady) {
                                startPayment(methodType);
                            } else {
                                showError("Either you don't have gpay app or it has not been configure with your bank", false);
                            }

                        } catch (RuntimeException e) {
                            showError("Unknown Error Occurred.", false);
                        }
                    }
                });
        } catch (JSONException e) {
            e.printStackTrace();
            showError(e.getMessage(), false);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            showError(e.getMessage(), false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.methodType = PaymentMethod.MethodType.GPAY;
        setContentView(R.layout.activity_cfupipayment);
        BaseCheckoutActivity.applyOrientation(this, getOrientation());
        paymentsClient = Wallet.getPaymentsClient();
        // Readiness is checked only when no result is pending.
        if (!this.awaitingResult) {
            this.requestReadyToPay();
        }
        this.session.log(Analytics.AnalyticsEvent.GPAY_OPENED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared before any dispatch, so every returning result ends the wait, including ignored
        // request codes.
        this.awaitingResult = false;
        switch (requestCode) {
            // Request code 0 is the one handleOrderResponse passes to loadPaymentData. Other
            // request codes, and result codes other than the three below, do nothing.
            case 0:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Logger.log(logTag, "Payment RESULT_OK");
                        // The payment data is only logged; onPaymentResult settles the outcome.
                        String paymentData = WalletUtils.getPaymentDataFromIntent(data);
                        Logger.log(logTag, "Payment Data " + paymentData);
                        onPaymentResult();
                        break;
                    case Activity.RESULT_CANCELED:
                        Logger.log(logTag, "RESULT_CANCELED");
                        onPaymentCancelled();
                        break;
                    case Activity.RESULT_FIRST_USER:
                        // Without an errorCode extra, the default of 8 routes to the
                        // internal-error branch of handleErrorCode.
                        int errorCode = data.getIntExtra("errorCode", 8);
                        Logger.log(logTag, "RESULT_FIRST_USER");
                        handleErrorCode(errorCode);
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void handleOrderResponse(JSONObject backendResponse) throws JSONException {
	    // getString throws JSONException when "gpay" is missing, and this method passes that on to
	    // its caller through its throws clause.
	    String gpayPayload = backendResponse.getString("gpay");
	    paymentsClient.loadPaymentData(this, gpayPayload, 0);
    }
}
