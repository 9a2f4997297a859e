/*
 * Starts one of four payment screens for result, picked by the payment mode, with the caller's
 * order map and token passed as intent extras. It also stores settings in PreferenceStore for
 * those screens to read: stage, colors, orientation and confirm-on-exit. A single shared instance
 * holds the chosen UPI client package between calls. Results return to the starting activity as a
 * RESULT_OK intent built by onCFResponseReceived, with the outcome in its extras.
 */
package com.dorlera.cashfreesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dorlera.cashfreesdk.util.PreferenceStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CFPaymentService {

    /**
     * Created on the first call to getCFPaymentServiceInstance and then reused, so fields such as
     * upiClientPackage carry over from one payment to the next.
     */
    private static CFPaymentService instance;

    /**
     * Request code passed to startActivityForResult; callers compare onActivityResult's
     * requestCode against it.
     */
    public static int REQ_CODE = 9919;
    private static final String TAG = "CFPaymentService";
    static final String PAYMENT_IN_PROGRESS = "PAYMENT_IN_PROGRESS";

    //Order Params
    public static final String PARAM_APP_ID = "appId";
    public static final String PARAM_ORDER_ID = "orderId";
    public static final String PARAM_ORDER_AMOUNT = "orderAmount";
    public static final String PARAM_ORDER_NOTE = "orderNote";
    //Customer Params
    public static final String PARAM_CUSTOMER_NAME = "customerName";
    public static final String PARAM_CUSTOMER_PHONE = "customerPhone";
    public static final String PARAM_CUSTOMER_EMAIL = "customerEmail";
    //Notify Url and payment mode params
    public static final String PARAM_NOTIFY_URL = "notifyUrl";
    public static final String PARAM_PAYMENT_MODES = "paymentModes";
    //Currency
    public static final String PARAM_ORDER_CURRENCY = "orderCurrency";
    //Vendor Info
    public static final String PARAM_VENDOR_SPLIT = "vendorSplit";

    //Payment Option params
    public static final String PARAM_PAYMENT_OPTION = "paymentOption";

    public static final String PARAM_CARD_NUMBER = "card_number";
    public static final String PARAM_CARD_HOLDER = "card_holder";
    public static final String PARAM_CARD_MM = "card_expiryMonth";
    public static final String PARAM_CARD_YYYY = "card_expiryYear";
    public static final String PARAM_CARD_CVV = "card_cvv";

    /**
     * These three constants share the key "paymentCode", so a bank, wallet or EMI code fills the
     * same map entry and one params map can carry only one of them.
     */
    public static final String PARAM_BANK_CODE = "paymentCode";
    public static final String PARAM_WALLET_CODE = "paymentCode";
    public static final String PARAM_EMI_CODE = "paymentCode";

    public static final String PARAM_UPI_VPA = "upi_vpa";

    private static final String TYPE = "type";
    public static final String CASH_FREE_RESPONSE = "CashFreeResponse";
    private static final String KEY_ORIENTATION = "orientation";
    private static final String CONFIRM_ON_EXIT = "confirmOnExit";
    static final String COLOR1 = "color1";
    static final String COLOR2 = "color2";
    public static final String PAYMENT_CHANNEL = "AMAZON";

    /**
     * An empty string means no preferred client. selectUpiClient sets it, and it is forwarded only
     * in UPI mode.
     */
    private String upiClientPackage = "";
    private String amazonClientPackage = "";

    public static final String STAGE_PROD_SERVICE="PROD";
    public static final String STAGE_TEST_SERVICE="TEST";
    public static final String STAGE_LOCAL_SERVICE="LOCAL";

    private CFPaymentService() {
    }

    /**
     * Returns whatever triggerPayment last stored under "stage"; the context argument is not read.
     */
    static String getStage(Context context) {
        return PreferenceStore.getString("stage");
    }

    public static CFPaymentService getCFPaymentServiceInstance() {
        if (instance == null) {
            instance = new CFPaymentService();
        }
        return instance;
    }

    public enum PaymentMode
    {
        GPAY, AMAZON_PAY, UPI, NORMAL;
    }

    private void triggerPayment(Activity activity, Map<String, String> params, String token, String stage, PaymentMode paymentMode) {
        // The stage is stored before any validation, so a call that later fails still replaces the
        // stored stage.
        PreferenceStore.putString("stage", stage);
        Intent intent;
        if (paymentMode == PaymentMode.UPI) {
            intent = new Intent(activity, CFUPIPaymentActivity.class);
            if (!upiClientPackage.equals("")){
                intent.putExtra("upiClientPackage", upiClientPackage);
            }
        }
        else if (paymentMode == PaymentMode.AMAZON_PAY) {
            intent = new Intent(activity, AmazonPayActivity.class);
        }
        else if (paymentMode == PaymentMode.GPAY) {
            intent = new Intent(activity, GooglePayActivity.class);
            // Params are copied onto the intent after this, so a caller key named "paymentMode"
            // would replace "gpay".
            intent.putExtra("paymentMode", "gpay");
        }
        else {
            intent = new Intent(activity, CFPaymentActivity.class);
        }
        // Only key presence is checked, so a key mapped to null or "" passes. The first missing
        // field in this order is reported: params lacking both orderId and customerEmail fail with
        // "orderId not provided".
        for (String field:new String[] { PARAM_APP_ID, PARAM_ORDER_ID, PARAM_ORDER_AMOUNT, PARAM_CUSTOMER_EMAIL, PARAM_CUSTOMER_PHONE}) {
            if (!params.containsKey(field)) {
                // failureResponse sets the result on the activity passed in and finishes it, so
                // the caller's own activity closes instead of a payment screen opening.
                failureResponse(activity, field+" not provided");
                return;
            }
        }

        // Every entry is copied, optional ones included, using the map key as the extra name.
        for (Map.Entry<String, String> param:params.entrySet()) {
            intent.putExtra(param.getKey(), param.getValue());
        }
        intent.putExtra("tokenData",token);
        intent.putExtra("source", "app-sdk");
        // Only the empty string is rejected here. A null token passes this check and is sent as a
        // null extra.
        if ("".equals(token)) {
            failureResponse(activity, "Please provide a valid token");
            return;
        }
        activity.startActivityForResult(intent, REQ_CODE);
    }

    /**
     * Builds a FAILED result carrying the message as txMsg and delivers it through
     * onCFResponseReceived.
     */
    private void failureResponse(Activity activity, String message) {
        Map<String, String> params = new HashMap<>();
        params.put("txStatus", "FAILED");
        params.put("txMsg", message);
        onCFResponseReceived(activity, params);
    }

    /**
     *@param activity the calling activity.
     *@param params the order details to setup payment request.
     *@param token the payment token.
     *@param stage the payment gateway service to be used
     *@see CFPaymentService#STAGE_PROD_SERVICE
     *@see CFPaymentService#STAGE_TEST_SERVICE
     *@see CFPaymentService#STAGE_LOCAL_SERVICE
     */
    public void doPayment(Activity activity, Map<String, String> params, String token, String stage) {
        triggerPayment(activity, params, token, stage, PaymentMode.NORMAL);
        // Colors are cleared after triggerPayment returns, whether it launched a screen or
        // reported a failure, so a plain doPayment resets colors left by an earlier themed call.
        PreferenceStore.putString(COLOR1, "");
        PreferenceStore.putString(COLOR2, "");
    }


    /**
     *@param activity the calling activity.
     *@param params the order details to setup payment request.
     *@param token the payment token.
     *@param stage the payment gateway service to use
     *@param colorPrimary the primary color to be stored for the payment screens.
     *@param colorSecondary the secondary color to be stored for the payment screens.
     *@see CFPaymentService#STAGE_PROD_SERVICE
     *@see CFPaymentService#STAGE_TEST_SERVICE
     *@see CFPaymentService#STAGE_LOCAL_SERVICE
     */
    public void doPayment(Activity activity, Map<String, String> params, String token, String stage, String colorPrimary, String colorSecondary) {
        triggerPayment(activity, params, token, stage, PaymentMode.NORMAL);
        // The caller's colors are stored only after the launch call has been made.
        PreferenceStore.putString(COLOR1, colorPrimary);
        PreferenceStore.putString(COLOR2, colorSecondary);
    }

    public void doAmazonPayment(Activity activity, Map<String, String> params, String token, String stage) {
        triggerPayment(activity, params, token, stage, PaymentMode.AMAZON_PAY);
    }

    public String[] getUpiClients(Context context) {
        Intent upiClientIntent = new Intent();
        upiClientIntent.setAction(Intent.ACTION_VIEW);
        upiClientIntent.setData(Uri.parse("upi://pay"));
        List<ResolveInfo> activityList = context.getPackageManager().queryIntentActivities(upiClientIntent, 0);
        String[] clients = new String[activityList.size()];
        int i = 0;
        for (ResolveInfo ri : activityList) {
            clients[i] = ri.activityInfo.packageName;
            ++i;
        }
        return clients;
    }

    /**
     * The package chosen here applies to every later upiPayment on the shared instance until it is
     * replaced. Passing "" clears it.
     */
    public void selectUpiClient(String upiClientPackage) {
        this.upiClientPackage = upiClientPackage;
    }

    /**
     *@param activity the calling activity.
     *@param params the order details to setup payment request.
     *@param token the payment token.
     *@param stage the payment gateway service to provide.
     *@see CFPaymentService#STAGE_PROD_SERVICE
     *@see CFPaymentService#STAGE_TEST_SERVICE
     *@see CFPaymentService#STAGE_LOCAL_SERVICE
     */
    public void upiPayment(Activity activity, Map<String, String> params, String token, String stage) {
        triggerPayment(activity, params, token, stage, PaymentMode.UPI);
    }

    public void gPayPayment(Activity activity, Map<String, String> params, String token, String stage) {
        triggerPayment(activity, params, token, stage, PaymentMode.GPAY);
    }

    /**
     * Stores 0 for 0 and 1 for any other value, so passing 2 or -1 both store 1.
     */
    public void setOrientation(Context context, int orientation) {
        if (orientation == 0)
            PreferenceStore.putInt(KEY_ORIENTATION, 0);
        else
            PreferenceStore.putInt(KEY_ORIENTATION, 1);
    }

    int getOrientation(Context context) {
        return PreferenceStore.getInt(KEY_ORIENTATION);
    }

    public void setConfirmOnExit(Context context, boolean confirmOnExit) {
        PreferenceStore.putBoolean(CONFIRM_ON_EXIT, confirmOnExit);
    }

    boolean getConfirmOnExit(Context context) {
        return PreferenceStore.getBoolean(CONFIRM_ON_EXIT);
    }

    /**
     * The result code is always RESULT_OK, even for failures and cancellations, so callers must
     * read txStatus to tell outcomes apart. The "type" extra is written first, so a params entry
     * with key "type" replaces CashFreeResponse.
     */
    void onCFResponseReceived(Activity activity, Map<String, String> params) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(TYPE, CASH_FREE_RESPONSE);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            returnIntent.putExtra(entry.getKey(), entry.getValue());
        }
        activity.setResult(Activity.RESULT_OK, returnIntent);
        // Finishing the activity after setResult delivers the intent to whichever activity started
        // it for result.
        activity.finish();
    }

    /**
     * A back press ends the payment with txStatus "Cancelled" and no txMsg.
     */
    void onBackPressed(Activity activity) {
        Map<String, String> params = new HashMap<>();
        params.put("txStatus", "Cancelled");
        onCFResponseReceived(activity, params);
    }

}
