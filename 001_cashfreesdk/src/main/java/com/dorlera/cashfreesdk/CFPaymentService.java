/*
 * Opens a checkout screen from the caller's Activity. Each public payment method picks a payment
 * type and passes it to triggerPayment. triggerPayment builds an Intent for the matching screen,
 * checks the required order and customer parameters and the token, copies every input entry into
 * extras, and starts the screen for a result. One shared instance, created on first request, holds
 * the chosen UPI app package and a preferencesRepository that receives stage, display options,
 * orientation and exit confirmation under string keys. selectUpiClient must run before upiPayment
 * for the chosen package to be attached to the UPI Intent.
 */
package com.dorlera.cashfreesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dorlera.cashfreesdk.a.a.b.a;
import com.dorlera.cashfreesdk.d.a.b;
import com.dorlera.cashfreesdk.ui.amazonpay.AmazonPayActivity;
import com.dorlera.cashfreesdk.ui.gpay.GooglePayActivity;
import com.dorlera.cashfreesdk.ui.gpay.GooglePayStatusListener;
import com.dorlera.cashfreesdk.ui.phonepe.CFPhonePayActivity;
import com.dorlera.cashfreesdk.ui.upi.CFUPIPaymentActivity;
import com.dorlera.cashfreesdk.ui.web_checkout.CFPaymentActivity;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class CFPaymentService {

    private static final String TAG = "CFPaymentService";

    public static final String APP_SDK = "app-sdk";

    public static final String PARAM_APP_ID = "appId";
    public static final String PARAM_ORDER_ID = "orderId";
    public static final String PARAM_ORDER_AMOUNT = "orderAmount";
    public static final String PARAM_ORDER_NOTE = "orderNote";
    public static final String PARAM_CUSTOMER_NAME = "customerName";
    public static final String PARAM_CUSTOMER_PHONE = "customerPhone";
    public static final String PARAM_CUSTOMER_EMAIL = "customerEmail";
    public static final String PARAM_NOTIFY_URL = "notifyUrl";
    public static final String PARAM_PAYMENT_MODES = "paymentModes";
    public static final String PARAM_ORDER_CURRENCY = "orderCurrency";
    public static final String PARAM_VENDOR_SPLIT = "vendorSplit";

    public static final String PARAM_PAYMENT_OPTION = "paymentOption";
    public static final String PARAM_CARD_NUMBER = "card_number";
    public static final String PARAM_CARD_HOLDER = "card_holder";
    public static final String PARAM_CARD_MM = "card_expiryMonth";
    public static final String PARAM_CARD_YYYY = "card_expiryYear";
    public static final String PARAM_CARD_CVV = "card_cvv";
    /**
     * The bank, wallet and EMI constants share the key "paymentCode", so an input map can carry
     * only one of those codes at a time.
     */
    public static final String PARAM_BANK_CODE = "paymentCode";
    public static final String PARAM_WALLET_CODE = "paymentCode";
    public static final String PARAM_EMI_CODE = "paymentCode";
    public static final String PARAM_UPI_VPA = "upi_vpa";

    public static final String PAYMENT_CHANNEL = "AMAZON";

    public static int REQ_CODE = 9919;

    /**
     * An empty string means no UPI app has been chosen, and triggerPayment then adds no
     * upiClientPackage extra.
     */
    private String upiClientPackage = "";

    private a preferencesRepository = new a();

    private CFPaymentService() {
    }

    /**
     * The instance is created on the first call and kept in a static field of
     * com.dorlera.cashfreesdk.d.a, so every later call returns that same object and its
     * selected UPI package.
     */
    public static CFPaymentService getCFPaymentServiceInstance() {
        if (com.dorlera.cashfreesdk.d.a.a == null) {
            com.dorlera.cashfreesdk.d.a.a = new CFPaymentService();
        }
        return com.dorlera.cashfreesdk.d.a.a;
    }

    private void triggerPayment(Activity activity, Map<String, String> inputParams, String token, String stage, b payType) {

        Intent intent;
        if (payType == b.UPI) {
            intent = new Intent(activity, CFUPIPaymentActivity.class);
            if (!upiClientPackage.equals("")) {
                intent.putExtra("upiClientPackage", upiClientPackage);
            }
        } else if (payType == b.AMAZON_PAY) {
            intent = new Intent(activity, AmazonPayActivity.class);
            intent.putExtra("paymentCode", "amazonpay");
        } else if (payType == b.GPAY) {
            intent = new Intent(activity, GooglePayActivity.class);
            intent.putExtra("paymentMode", "gpay");
        } else if (payType == b.PHONE_PAY) {
            intent = new Intent(activity, CFPhonePayActivity.class);
        } else {
            intent = new Intent(activity, CFPaymentActivity.class);
        }

        // The stage goes into the Intent and to preferencesRepository before any validation, so it
        // is recorded even when a check below returns early.
        intent.putExtra("stage", stage);
        preferencesRepository.b("stage", stage);

        String[] mandatoryParams = { PARAM_APP_ID, PARAM_ORDER_ID, PARAM_ORDER_AMOUNT, PARAM_CUSTOMER_EMAIL, PARAM_CUSTOMER_PHONE };

        // Only key presence is checked, so a key mapped to null or an empty string passes. At the
        // first missing key a message naming it is reported and the method returns without
        // starting a screen.
        for (String key : mandatoryParams) {
            if (!inputParams.containsKey(key)) {
                com.dorlera.cashfreesdk.c.b.a(activity, key + " not provided");
                return;
            }
        }
        // Every entry is copied, including keys outside the known PARAM names. Because later
        // putExtra calls win, input entries override the stage, paymentCode, paymentMode and
        // upiClientPackage extras set above, while tokenData and source, put afterwards, always
        // override input entries with those names.
        for (String key : inputParams.keySet()) {
            String value = inputParams.get(key);
            intent.putExtra(key, value);
        }

        intent.putExtra("tokenData", token);
        intent.putExtra("source", APP_SDK);

        // The token is checked only after the extras are filled. An empty token stops the launch,
        // and a null token throws NullPointerException here.
        if (token.isEmpty()) {
            com.dorlera.cashfreesdk.d.b.a(activity, "Please provide a valid token");
            return;
        }

        preferencesRepository.a(activity);

        // The request code the caller receives in onActivityResult comes from a static field of
        // com.dorlera.cashfreesdk.d.a.
        activity.startActivityForResult(intent, com.dorlera.cashfreesdk.d.a.b);
    }

    public void doPayment(Activity activity, Map<String, String> inputParams, String token, String stage) {
        triggerPayment(activity, inputParams, token, stage, b.NORMAL);
    }

    public void doPayment(Activity activity, Map<String, String> inputParams, String token, String stage, boolean hideOrderId) {
        // The extra options are passed to preferencesRepository only after triggerPayment returns,
        // so they are recorded after the screen has been requested, and also when validation
        // stopped the launch.
        triggerPayment(activity, inputParams, token, stage, b.NORMAL);
        preferencesRepository.b("hideOrderId", hideOrderId);
    }

    public void doPayment(Activity activity, Map<String, String> inputParams, String token, String stage, String color1, String color2) {
        triggerPayment(activity, inputParams, token, stage, b.NORMAL);
        preferencesRepository.b("color1", color1);
        preferencesRepository.b("color2", color2);
    }

    public void doPayment(Activity activity, Map<String, String> inputParams, String token, String stage, String color1, String color2, boolean hideOrderId) {
        triggerPayment(activity, inputParams, token, stage, b.NORMAL);
        preferencesRepository.b("color1", color1);
        preferencesRepository.b("color2", color2);
        preferencesRepository.b("hideOrderId", hideOrderId);
    }

    public void doAmazonPayment(Activity activity, Map<String, String> inputParams, String token, String stage) {
        triggerPayment(activity, inputParams, token, stage, b.AMAZON_PAY);
    }

    public String[] getUpiClients(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("upi://pay"));
        List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(intent, 0);
        String[] result = new String[matches.size()];
        int index = 0;
        for (ResolveInfo match : matches) {
            result[index] = match.activityInfo.packageName;
            index ++;
        }
        return result;
    }

    /**
     * packageName must not be null, because triggerPayment calls equals on it for UPI payments.
     * Passing an empty string clears the selection.
     */
    public void selectUpiClient(String packageName) {
        upiClientPackage = packageName;
    }

    public void upiPayment(Activity activity, Map<String, String> inputParams, String token, String stage) {
        triggerPayment(activity, inputParams, token, stage, b.UPI);
    }

    /**
     * Use this method to trigger payment with Google Pay
     *
     * @param activity    Pass instance of calling activity
     * @param inputParams Order and customer parameters
     * @param token       Unique token per transaction
     * @param stage       Environment stage
     */
    public void gPayPayment(Activity activity, Map<String, String> inputParams, String token, String stage) {
        triggerPayment(activity, inputParams, token, stage, b.GPAY);
    }

    /**
     * Use this method to trigger payment with PhonePe
     *
     * @param activity    Pass instance of calling activity
     * @param inputParams Order and customer parameters
     * @param token       Unique token per transaction
     * @param stage       Environment stage
     */
    public void phonePePayment(Activity activity, Map<String, String> inputParams, String token, String stage) {
        triggerPayment(activity, inputParams, token, stage, b.PHONE_PAY);
    }

    // 0 is stored as is, any other value is stored as 1
    public void setOrientation(int orientation) {
        preferencesRepository.b("orientation", (orientation == 0) ? 0 : 1);
    }

    public void setConfirmOnExit(boolean shouldConfirm) {
        preferencesRepository.b("confirmOnExit", shouldConfirm);
    }

    public boolean doesPhonePeExist(Context context, String stage) {
        // Passes this instance's preferencesRepository along with the context and stage, and
        // returns the result unchanged.
        return com.dorlera.cashfreesdk.ui.phonepe.a.a(context, stage, preferencesRepository);
    }

    public void isGPayReadyForPayment(Context context, GooglePayStatusListener googlePayStatusListener) {
        com.dorlera.cashfreesdk.ui.gpay.a.a(context, googlePayStatusListener);
    }
}
