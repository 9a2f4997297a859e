/*
 * Runs a Google Pay payment through the Google Pay in-app client. On creation, unless a payment is
 * already marked in progress, it asks the client whether a UPI payment is possible, and only a
 * positive answer leads to order creation through startPayment. onOrderCreated passes the order's
 * "gpay" JSON to loadPaymentData with request code 0, and onActivityResult turns that result into
 * verify, cancel or a failure message chosen by handleErrorCode. The in-progress preference is
 * cleared on every result.
 */
package com.dorlera.cashfreesdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dorlera.cashfreesdk.api.CreateOrderApi;
import com.dorlera.cashfreesdk.storage.CashFreePrefs;
import com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient;
import com.google.android.apps.nbu.paisa.inapp.client.api.Wallet;
import com.google.android.apps.nbu.paisa.inapp.client.api.WalletUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayActivity extends BasePaymentActivity {

    private static final String TAG = GooglePayActivity.class.getName();

    /**
     * Assigned in onCreate before markApiCallInProgress uses it; onOrderCreated relies on it too.
     */
    private PaymentsClient paymentsClient;

    /**
     * Turns the error code from a RESULT_FIRST_USER result into a failure message. A code not
     * listed here, such as 7, gets the generic message.
     */
    private void handleErrorCode(int errorCode) {
        switch (errorCode) {
            case 412:
                Log.d(TAG, "ERROR_CODE_UNSUPPORTED_API_VERSION");
                handleFailure("Unsupported API version.", false);
                break;
            case 10:
                Log.d(TAG, "DEVELOPER_ERROR");
                handleFailure("Developer error.", false);
                break;
            case 409:
                Log.d(TAG, "ERROR_CODE_BUYER_ACCOUNT_ERROR");
                handleFailure("Buyer account error.", false);
                break;
            case 405:
                Log.d(TAG, "ERROR_CODE_MERCHANT_ACCOUNT_ERROR");
                handleFailure("Merchant account error.", false);
                break;
            case 8:
                Log.d(TAG, "INTERNAL_ERROR");
                handleFailure("GPay Internal error. Unable to process payment.", false);
                break;
            default:
                Log.d(TAG, "UNKNOWN_ERROR Status code : " + errorCode);
                handleFailure("Unable to process payment.", false);
        }
    }

    /**
     * Builds {"apiVersion":2,"apiVersionMinor":0,"allowedPaymentMethods":[{"type":"UPI"}]}, asking
     * about UPI only. The readiness check completes asynchronously, and only a true result reaches
     * startPayment, so the order is not created until the check succeeds.
     */
    private void markApiCallInProgress() {
        JSONObject isReadyToPayRequest = new JSONObject();
        try {
            isReadyToPayRequest.put("apiVersion", 2);
            isReadyToPayRequest.put("apiVersionMinor", 0);

            JSONArray allowedPaymentMethods = new JSONArray();
            JSONObject upiData = new JSONObject();
            upiData.put("type", "UPI");
            allowedPaymentMethods.put(upiData);
            isReadyToPayRequest.put("allowedPaymentMethods", allowedPaymentMethods);

            paymentsClient.isReadyToPay(this, isReadyToPayRequest.toString())
                    .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {
                            try {
                                // getResult(RuntimeException.class) rethrows a failed task's
                                // exception of that type, which the catch below turns into a
                                // generic failure.
                                boolean result = task.getResult(RuntimeException.class);
                                if (result) {
                                    startPayment(paymentMode);
                                } else {
                                    handleFailure("Either you don't have gpay app or it has not been configure with your bank", false);
                                }
                            } catch (RuntimeException exception) {
                                handleFailure("Unknown Error Occurred.", false);
                            }
                        }
                    });
        } catch (JSONException exception) {
            exception.printStackTrace();
            handleFailure(exception.getMessage(), false);
        } catch (NoSuchAlgorithmException exception) {
            exception.printStackTrace();
            handleFailure(exception.getMessage(), false);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        paymentMode = CreateOrderApi.PaymentMode.GPAY;
        setContentView(R.layout.activity_cfupipayment);
        setScreenOrientation(this, CFPaymentService.getCFPaymentServiceInstance().getOrientation());
        paymentsClient = Wallet.getPaymentsClient();
        // When the flag is set, neither the readiness check nor a new order is started.
        if (!CashFreePrefs.getBoolean("PAYMENT_IN_PROGRESS")) {
            markApiCallInProgress();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The flag is cleared before the request code is checked, so a result with any code resets
        // it.
        CashFreePrefs.setBoolean("PAYMENT_IN_PROGRESS", false);
        if (requestCode == 0) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Log.d(TAG, "Payment RESULT_OK");
                    String paymentData = WalletUtils.getPaymentDataFromIntent(data);
                    Log.d(TAG, "Payment Data " + paymentData);
                    verifyPayment();
                    break;
                case Activity.RESULT_CANCELED:
                    Log.d(TAG, "RESULT_CANCELED");
                    cancelPayment();
                    break;
                case Activity.RESULT_FIRST_USER:
                    // A missing errorCode extra defaults to 8, the internal-error case in
                    // handleErrorCode.
                    int errorCode = data.getIntExtra("errorCode", 8);
                    Log.d(TAG, "RESULT_FIRST_USER");
                    handleErrorCode(errorCode);
                    break;
                // Any other result code is ignored and no outcome is reported.
                default:
            }
        }
    }

    @Override
    protected void onOrderCreated(JSONObject result) throws JSONException {
        String gpayJson = result.getString("gpay");
        // Request code 0 must match the check in onActivityResult for the result to be handled.
        paymentsClient.loadPaymentData(this, gpayJson, 0);
    }
}
