/*
 * Single entry point for merchant code. Each public payment method funnels into triggerPayment,
 * which picks the activity for the mode, checks the required fields and the token, copies the
 * parameters into intent extras and starts that activity for result with REQ_CODE. Stage,
 * orientation, the exit prompt and toolbar colours are kept in CashFreePrefs so the payment
 * activities can read them, while the chosen UPI client lives only in the singleton. Success,
 * failure and cancel outcomes reach the caller through onCFResponseReceived, which sets RESULT_OK
 * with the response as string extras and finishes the given activity. Helpers also report which
 * UPI apps are installed, whether a suitable PhonePe build is present, and whether Google Pay is
 * ready.
 */
package com.dorlera.cashfreesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient;
import com.google.android.apps.nbu.paisa.inapp.client.api.Wallet;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.dorlera.cashfreesdk.storage.CashFreePrefs;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CFPaymentService {
    private static final String TAG = "CFPaymentService";

    /**
     * Pref key that AmazonPayActivity reads to decide whether to start a payment.
     */
    static final String PAYMENT_IN_PROGRESS = "PAYMENT_IN_PROGRESS";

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
     * Bank, wallet and EMI codes share one key, so a request carries at most one of them.
     */
    public static final String PARAM_BANK_CODE = "paymentCode";
    public static final String PARAM_WALLET_CODE = "paymentCode";
    public static final String PARAM_EMI_CODE = "paymentCode";
    public static final String PARAM_UPI_VPA = "upi_vpa";
    public static final String PAYMENT_CHANNEL = "AMAZON";
    public static final String STAGE_PROD_SERVICE = "PROD";
    public static final String STAGE_TEST_SERVICE = "TEST";
    public static final String STAGE_LOCAL_SERVICE = "LOCAL";
    private static final String TYPE = "type";
    public static final String CASH_FREE_RESPONSE = "CashFreeResponse";
    private static final String KEY_ORIENTATION = "orientation";
    private static final String CONFIRM_ON_EXIT = "confirmOnExit";
    public static final String PHONEPE_VERSION = "phonePeVersionCode";
    public static final String PHONEPE_RESULT = "phonePeResponse";
    public static final String OFFER_TAGS = "tags";
    static final String COLOR1 = "color1";
    static final String COLOR2 = "color2";
    /**
     * Passed to startActivityForResult on the merchant's activity, so that activity's
     * onActivityResult receives this request code.
     */
    public static int REQ_CODE = 9919;
    public static final String PHONEPE_PACKAGE_NAME = "com.phonepe.app";
    public static final String TEST_PHONEPE_PACKAGE_NAME = "com.phonepe.app.preprod";

    /**
     * The TEST stage targets the pre-production PhonePe app; every other stage, including an unset
     * one, uses the release package.
     */
    static String getPhonePePackage() {
        if (getStage().equals(STAGE_TEST_SERVICE)) {
            return TEST_PHONEPE_PACKAGE_NAME;
        }
        return PHONEPE_PACKAGE_NAME;
    }

    private static CFPaymentService instance;

    private String upiClientPackage = "";
    private String amazonClientPackage = "";

    private CFPaymentService() {
    }

    /**
     * Created lazily on the first call. Settings other than upiClientPackage are held in prefs
     * rather than in this object.
     */
    public static CFPaymentService getCFPaymentServiceInstance() {
        if (instance == null) {
            instance = new CFPaymentService();
        }
        return instance;
    }

    static String getStage() {
        return CashFreePrefs.getString("stage");
    }

    public enum PaymentMode {
        GPAY,
        AMAZON_PAY,
        UPI,
        PHONE_PAY,
        NORMAL
    }

    /**
     * The stage is saved first so the launched activity can read it, and API_CALL_IN_PROGRESS is
     * cleared for the new attempt.
     */
    private void triggerPayment(Activity activity, Map<String, String> params, String token, String stage, PaymentMode paymentMode) {
        CashFreePrefs.setString("stage", stage);
        CashFreePrefs.removeKey("API_CALL_IN_PROGRESS");
        Intent intent;
        if (paymentMode == PaymentMode.UPI) {
            intent = new Intent(activity, CFUPIPaymentActivity.class);
            if (!upiClientPackage.equals("")) {
                intent.putExtra("upiClientPackage", upiClientPackage);
            }
        } else if (paymentMode == PaymentMode.AMAZON_PAY) {
            intent = new Intent(activity, AmazonPayActivity.class);
            intent.putExtra("paymentCode", "amazonpay");
        } else if (paymentMode == PaymentMode.GPAY) {
            intent = new Intent(activity, GooglePayActivity.class);
            intent.putExtra("paymentMode", "gpay");
        } else if (paymentMode == PaymentMode.PHONE_PAY) {
            intent = new Intent(activity, CFPhonePayActivity.class);
        } else {
            intent = new Intent(activity, CFPaymentActivity.class);
        }
        // Required keys are checked for presence only, so an empty value still passes. A missing
        // key finishes the caller with a FAILED result naming the first one missing, for example
        // "orderId not provided".
        String[] mandatoryFields = {"appId", "orderId", "orderAmount", "customerEmail", "customerPhone"};
        for (String s : mandatoryFields) {
            if (!params.containsKey(s)) {
                failureResponse(activity, s + " not provided");
                return;
            }
        }
        for (String s : params.keySet()) {
            intent.putExtra(s, params.get(s));
        }
        intent.putExtra("tokenData", token);
        intent.putExtra("source", "app-sdk");
        // The empty-token check comes after the extras are filled but before launch, so an empty
        // token still starts nothing.
        if ("".equals(token)) {
            failureResponse(activity, "Please provide a valid token");
            return;
        }
        activity.startActivityForResult(intent, REQ_CODE);
    }

    /**
     * Builds the same map shape the payment pages return, with txStatus FAILED and the reason in
     * txMsg.
     */
    private void failureResponse(Activity activity, String message) {
        Map<String, String> response = new HashMap<>();
        response.put("txStatus", "FAILED");
        response.put("txMsg", message);
        onCFResponseReceived(activity, response);
    }

    public void doPayment(Activity activity, Map<String, String> params, String token, String stage) {
        triggerPayment(activity, params, token, stage, PaymentMode.NORMAL);
        // Empty colours make CFPaymentActivity keep its layout colours, since it skips empty
        // prefs.
        CashFreePrefs.setString("color1", "");
        CashFreePrefs.setString("color2", "");
    }

    /**
     * color1 and color2 must be strings Color.parseColor accepts, because CFPaymentActivity parses
     * any non-empty value.
     */
    public void doPayment(Activity activity, Map<String, String> params, String token, String stage, String color1, String color2) {
        triggerPayment(activity, params, token, stage, PaymentMode.NORMAL);
        CashFreePrefs.setString("color1", color1);
        CashFreePrefs.setString("color2", color2);
    }

    public void doAmazonPayment(Activity activity, Map<String, String> params, String token, String stage) {
        triggerPayment(activity, params, token, stage, PaymentMode.AMAZON_PAY);
    }

    public String[] getUpiClients(Context context) {
        Intent mainIntent = new Intent();
        mainIntent.setAction(Intent.ACTION_VIEW);
        mainIntent.setData(Uri.parse("upi://pay"));
        List<ResolveInfo> pkgList = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        String[] availableUpiClients = new String[pkgList.size()];
        int i = 0;
        for (ResolveInfo resolveInfo : pkgList) {
            availableUpiClients[i] = resolveInfo.activityInfo.packageName;
            i++;
        }
        return availableUpiClients;
    }

    /**
     * Kept only in memory and applied to every later upiPayment until it is changed; an empty
     * string means no package extra is sent.
     */
    public void selectUpiClient(String packageName) {
        upiClientPackage = packageName;
    }

    public void upiPayment(Activity activity, Map<String, String> params, String token, String stage) {
        triggerPayment(activity, params, token, stage, PaymentMode.UPI);
    }

    public void gPayPayment(Activity activity, Map<String, String> params, String token, String stage) {
        triggerPayment(activity, params, token, stage, PaymentMode.GPAY);

    }

    public void phonePePayment(Activity activity, Map<String, String> params, String token, String stage) {
        triggerPayment(activity, params, token, stage, PaymentMode.PHONE_PAY);
    }

    /**
     * Any nonzero value is stored as 1, so setOrientation(2) gives landscape just like 1; 0 gives
     * portrait.
     */
    public void setOrientation(int orientation) {
        if (orientation == 0) {
            CashFreePrefs.setInt(KEY_ORIENTATION, 0);
        } else {
            CashFreePrefs.setInt(KEY_ORIENTATION, 1);
        }
    }

    int getOrientation() {
        return CashFreePrefs.getInt(KEY_ORIENTATION);
    }

    public void setConfirmOnExit(boolean confirmOnExit) {
        CashFreePrefs.setBoolean(CONFIRM_ON_EXIT, confirmOnExit);
    }

    boolean getConfirmOnExit() {
        return CashFreePrefs.getBoolean(CONFIRM_ON_EXIT);
    }

    /**
     * Every response is delivered as RESULT_OK, failures included, with type=CashFreeResponse plus
     * each map entry as a string extra. A map key named type overwrites that marker.
     */
    void onCFResponseReceived(Activity activity, Map<String, String> map) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(TYPE, CASH_FREE_RESPONSE);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            resultIntent.putExtra(key, value);
        }
        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }

    /**
     * A cancel reports txStatus Cancelled and no other fields.
     */
    void onBackPressed(Activity activity) {
        Map<String, String> response = new HashMap<>();
        response.put("txStatus", "Cancelled");
        onCFResponseReceived(activity, response);
    }

    /**
     * True only when the stage's PhonePe package is installed with a versionCode above 94033:
     * 94033 itself gives false and 94034 gives true. The version found is stored in prefs under
     * phonePeVersionCode; when the app is missing, nothing is stored.
     */
    public boolean doesPhonePeExist(Context context) {

        PackageInfo info = null;
        long versionCode = -1;
        try {
            info = context.getPackageManager().getPackageInfo(getPhonePePackage(), PackageManager.GET_ACTIVITIES);
            versionCode = info.versionCode;
            CashFreePrefs.setString(CFPaymentService.PHONEPE_VERSION, String.valueOf(versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, String.format("failed to get package info for package name = {%s}, exception message = {%s}", getPhonePePackage(), e.getMessage()));
        }
        if (info == null) {
            return false;
        } else if (versionCode > 94033) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Asks the Google Pay client whether UPI payment is possible, sending
     * {"apiVersion":2,"apiVersionMinor":0,"allowedPaymentMethods":[{"type":"UPI"}]}. The answer
     * arrives later through the task listener. A false result, a failed task and a null result
     * unboxed into the boolean all go to onNotReady.
     */
    public void isGPayReadyForPayment(Context context, final ReadyCallback callback) {
        JSONObject isReadyToPayJson = new JSONObject();
        try {
            isReadyToPayJson.put("apiVersion", 2);
            isReadyToPayJson.put("apiVersionMinor", 0);
            JSONArray allowedMethods = new JSONArray();
            JSONObject upi = new JSONObject();
            upi.put("type", "UPI");
            allowedMethods.put(upi);
            isReadyToPayJson.put("allowedPaymentMethods", allowedMethods);
            PaymentsClient paymentsClient = Wallet.getPaymentsClient();
            Task<Boolean> task = paymentsClient.isReadyToPay(context, isReadyToPayJson.toString());
            task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(@NonNull Task<Boolean> task) {
                    try {
                        boolean result = task.getResult(RuntimeException.class);
                        if (result) {
                            callback.onReady();
                        } else {
                            callback.onNotReady();
                        }
                    } catch (RuntimeException exception) {
                        callback.onNotReady();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onNotReady();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            callback.onNotReady();
        }
    }

    /**
     * Receives the outcome of isGPayReadyForPayment, which can arrive after that method has
     * returned.
     */
    public interface ReadyCallback {
        void onReady();

        void onNotReady();
    }


}
