/*
 * Runs a PhonePe payment inside the shared payment-activity flow. On creation it sets the PhonePe
 * mode and, unless a payment is already marked in progress in preferences, checks that PhonePe is
 * installed and starts the order. When the order comes back, onOrderCreated opens its redirect URL
 * in the PhonePe package under request code 300, and onActivityResult turns that result into
 * verify, cancel or failure.
 */
package com.dorlera.cashfreesdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dorlera.cashfreesdk.api.CreateOrderApi;
import com.dorlera.cashfreesdk.storage.CashFreePrefs;
import com.dorlera.cashfreesdk.storage.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CFPhonePayActivity extends BasePaymentActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfupipayment);
        setScreenOrientation(this, CFPaymentService.getCFPaymentServiceInstance().getOrientation());
        readIntentExtras();

        paymentMode = CreateOrderApi.PaymentMode.PHONE_PE;

        // When the in-progress flag is already set, onCreate starts nothing, and the flow waits
        // for the pending result in onActivityResult instead of creating a second order.
        if (!CashFreePrefs.getBoolean("PAYMENT_IN_PROGRESS")) {
            if (CFPaymentService.getCFPaymentServiceInstance().doesPhonePeExist(this)) {
                startPayment(paymentMode);
            } else {
                handleFailure("Valid PhonePe app doesn't exist.", false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 300 matches the request code used in onOrderCreated; results with any other code are
        // ignored here.
        if (requestCode == 300) {
            clearApiCallInProgress();
            CashFreePrefs.setBoolean("PAYMENT_IN_PROGRESS", false);

            String resultMessage = "";
            Bundle extras = null;
            if (data != null) {
                extras = data.getExtras();
                // resultMessage becomes null when extras lack "txnResult"; the failure branch
                // below replaces null with a default message.
                resultMessage = extras != null ? extras.getString("txnResult") : "";
            }
            if (resultCode == Activity.RESULT_OK) {
                Log.d(logTag, "Payment RESULT_OK");
                Log.d(logTag, "Payment Data " + resultMessage);
                verifyPayment();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                ToastUtils.showToast(this, "Cancel");
                Log.d(logTag, "RESULT_CANCELED");
                cancelPayment();
            } else {
                if (resultMessage == null) {
                    resultMessage = "Unable to process payment.";
                }
                handleFailure(resultMessage, false);
            }
        }
    }

    @Override
    protected void onOrderCreated(JSONObject result) throws JSONException {

        // The redirect URL sits two levels down, at data.data.redirectURL; a missing key makes the
        // org.json getters throw JSONException, which this method declares and passes to its
        // caller.
        if (result.getJSONObject("data") != null && result.getJSONObject("data").getJSONObject("data") != null
                && result.getJSONObject("data").getJSONObject("data").getString("redirectURL") != null) {
            Intent phonePeIntent = new Intent(Intent.ACTION_VIEW);
            phonePeIntent.setData(Uri.parse(result.getJSONObject("data").getJSONObject("data").getString("redirectURL")));
            // Pinning the intent to the PhonePe package stops any other handler of the URL from
            // receiving it.
            phonePeIntent.setPackage(CFPaymentService.getPhonePePackage());

            startActivityForResult(phonePeIntent, 300);
        } else {
            handleFailure("Unable to process payment.", false);
        }
    }
}
