package com.dorlera.cashfreesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dorlera.cashfreesdk.common.ErrorNotifier;
import com.dorlera.cashfreesdk.data.local.prefs.PreferencesRepository;
import com.dorlera.cashfreesdk.utils.Analytics;
import com.dorlera.cashfreesdk.utils.MessageHelper;
import com.dorlera.cashfreesdk.ui.amazonpay.AmazonPayActivity;
import com.dorlera.cashfreesdk.ui.gpay.GooglePayActivity;
import com.dorlera.cashfreesdk.ui.gpay.GooglePayReadinessChecker;
import com.dorlera.cashfreesdk.ui.gpay.GooglePayStatusListener;
import com.dorlera.cashfreesdk.ui.phonepe.CFPhonePayActivity;
import com.dorlera.cashfreesdk.ui.phonepe.PhonePeUtils;
import com.dorlera.cashfreesdk.ui.upi.CFUPIPaymentActivity;
import com.dorlera.cashfreesdk.ui.web_checkout.CFPaymentActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry point for launching checkout screens. Order details go into the launched intent and,
 * through the preferences repository, under the "orderDetails" key before the screen starts.
 */
public class CFPaymentService {
    private static final String TAG = "CFPaymentService";

    // Keys for params from the order summary API.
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
    // Card payment
    public static final String PARAM_CARD_NUMBER = "card_number";
    public static final String PARAM_CARD_HOLDER = "card_holder";
    public static final String PARAM_CARD_MM = "card_expiryMonth";
    public static final String PARAM_CARD_YYYY = "card_expiryYear";
    public static final String PARAM_CARD_CVV = "card_cvv";
    // Net Banking
    public static final String PARAM_BANK_CODE = "paymentCode";
    // Wallet Payment
    public static final String PARAM_WALLET_CODE = "paymentCode";
    // Emi Payment
    public static final String PARAM_EMI_CODE = "paymentCode";
    //UPI Payment
    public static final String PARAM_UPI_VPA = "upi_vpa";


    // Value to be passed in request data for SDK
    public static final String APP_SDK = "app-sdk";
    public static final String PAYMENT_CHANNEL = "AMAZON";
    public static int REQ_CODE = 9919;
    // Card fields go to the checkout screen only; they are never stored with the order details.
    private static final List<String> CARD_PARAMS = Arrays.asList(PARAM_CARD_NUMBER, PARAM_CARD_HOLDER, PARAM_CARD_MM, PARAM_CARD_YYYY, PARAM_CARD_CVV);
    // Map to store the order details, it will be dumped to SharedPreferences.
    HashMap<String, String> orderDetails = new HashMap<>();
    private String upiClientPackage = "";
    private PreferencesRepository preferencesRepository = new PreferencesRepository();

    /**
     * Private so that callers go through getCFPaymentServiceInstance.
     */
    private CFPaymentService() {
    }

    /**
     * Utility to get singleton instance of the class
     *
     * @return Instance of {@link CFPaymentService}
     */
    public static CFPaymentService getCFPaymentServiceInstance() {
        // The single instance lives in Analytics.serviceInstance, not in this class. Later calls
        // return that same object, so upiClientPackage carries over between payments.
        // orderDetails is cleared at the start of each payment.
        if (Analytics.serviceInstance == null) {
            synchronized (CFPaymentService.class) {
                Analytics.serviceInstance = new CFPaymentService();
            }
        }
        return Analytics.serviceInstance;
    }

    /**
     * Utility to trigger payment and open the checkout screen for the given channel.
     *
     * @param paymentChannel Channel deciding which checkout screen is opened
     */
    private void triggerPayment(Activity activity, Map<String, String> paymentParams, String token, String stage, Analytics.PaymentChannel paymentChannel) {
        // Extras are written in this order: channel extras, stage, caller params, then tokenData
        // and source. Later writes win, so a caller key named "stage" or "paymentCode" replaces
        // the value set above, and caller keys "tokenData" or "source" are overwritten.
        orderDetails.clear();
        Intent intent;
        // Only the presence of each key is checked, so a key mapped to null or "" passes.
        String[] mandatoryParams = new String[]{PARAM_APP_ID, PARAM_ORDER_ID, PARAM_ORDER_AMOUNT, PARAM_CUSTOMER_EMAIL, PARAM_CUSTOMER_PHONE};
        if (paymentChannel == Analytics.PaymentChannel.UPI) {
            intent = new Intent(activity, CFUPIPaymentActivity.class);
            // Empty means no app was chosen, and the UPI screen gets no package extra. A null
            // package throws here.
            if (!upiClientPackage.equals("")) {
                intent.putExtra("upiClientPackage", upiClientPackage);
                orderDetails.put("upiClientPackage", upiClientPackage);
            }
        } else if (paymentChannel == Analytics.PaymentChannel.AMAZON_PAY) {
            intent = new Intent(activity, AmazonPayActivity.class);
            intent.putExtra("paymentCode", "amazonpay");
            orderDetails.put("paymentCode", "amazonpay");
        } else if(paymentChannel == Analytics.PaymentChannel.GPAY){
            intent = new Intent(activity, GooglePayActivity.class);
            intent.putExtra("paymentMode", "gpay");
            orderDetails.put("paymentMode", "gpay");
        }else if (paymentChannel == Analytics.PaymentChannel.PHONE_PAY) {
            // PhonePe gets no channel-specific extra.
            intent = new Intent(activity, CFPhonePayActivity.class);
        } else {
            intent = new Intent(activity, CFPaymentActivity.class);
        }
        // Stage is recorded before validation, so it stays in orderDetails and the repository even
        // when a mandatory param is missing below.
        intent.putExtra("stage", stage);
        orderDetails.put("stage", stage);
        preferencesRepository.put("stage", stage);
        // Stops at the first missing key, reports only that one and opens no screen.
        for (String mandatoryField : mandatoryParams) {
            if (!paymentParams.containsKey(mandatoryField)) {
                ErrorNotifier.show(activity, mandatoryField + " not provided");
                return;
            }
        }

        // PARAM_BANK_CODE, PARAM_WALLET_CODE and PARAM_EMI_CODE share the key "paymentCode", so
        // one params map can carry only one of them.
        for (String paymentParam : paymentParams.keySet()) {
            intent.putExtra(paymentParam, paymentParams.get(paymentParam));
            if (!CARD_PARAMS.contains(paymentParam)) {
                orderDetails.put(paymentParam, paymentParams.get(paymentParam));
            }
        }
        orderDetails.put("tokenData", token);
        orderDetails.put("source", APP_SDK);
        intent.putExtra("tokenData", token);
        intent.putExtra("source", APP_SDK);

        // Start activity for result with the SDK request code
        if (token.isEmpty()) {
            // An empty token opens nothing and persists nothing. A null token throws at the
            // isEmpty check instead.
            MessageHelper.showMessage(activity, "Please provide a valid token");
        } else {
            preferencesRepository.loadAll(activity);
            preferencesRepository.saveMap(activity, "orderDetails", orderDetails);
            // The result comes back in onActivityResult under Analytics.REQUEST_CODE, which is
            // REQ_CODE.
            activity.startActivityForResult(intent, Analytics.REQUEST_CODE);
        }

    }

    /**
     * Open the Cashfree Payment checkout screen. Payment result will be received in the callback
     * passed to the activity
     *
     * @param activity      The current activity
     * @param paymentParams {@link HashMap} containing the order params received from the order api
     * @param stage         Stage of the checkout
     */
    public void doPayment(Activity activity, Map<String, String> paymentParams, String token, String stage) {
        triggerPayment(activity, paymentParams, token, stage, Analytics.PaymentChannel.NORMAL);
    }

    /**
     * Open the Cashfree Payment checkout screen. Payment result will be received in the callback
     * passed to the activity
     *
     * @param activity      The current activity
     * @param paymentParams {@link HashMap} containing the order params received from the order api
     * @param stage         Stage of the checkout
     * @param hideOrderId   Bool variable to hide orderId on Checkout header
     */
    public void doPayment(Activity activity, Map<String, String> paymentParams, String token, String stage, boolean hideOrderId) {
        // hideOrderId is stored after triggerPayment returns, so it is written even when the
        // launch was skipped for a missing param or an empty token.
        triggerPayment(activity, paymentParams, token, stage, Analytics.PaymentChannel.NORMAL);
        preferencesRepository.put("hideOrderId", hideOrderId);
    }

    /**
     * Open the Cashfree Payment checkout screen. Payment result will be received in the callback
     * passed to the activity
     *
     * @param activity      The current activity
     * @param paymentParams {@link HashMap} containing the order params received from the order api
     * @param token         Token for the transaction
     * @param stage         Stage of the checkout
     * @param color1        Primary color
     * @param color2        Text color used on the primary color
     */
    public void doPayment(Activity activity, Map<String, String> paymentParams,
                          String token, String stage, String color1, String color2) {
        // The colors are stored as given, after the launch call. They are written even when the
        // launch was skipped, as with hideOrderId.
        triggerPayment(activity, paymentParams, token, stage, Analytics.PaymentChannel.NORMAL);
        preferencesRepository.put("color1", color1);
        preferencesRepository.put("color2", color2);
    }
    public void doPayment(Activity activity, Map<String, String> paymentParams,
                          String token, String stage, String color1, String color2, boolean hideOrderId) {
        triggerPayment(activity, paymentParams, token, stage, Analytics.PaymentChannel.NORMAL);
        preferencesRepository.put("color1", color1);
        preferencesRepository.put("color2", color2);
        preferencesRepository.put("hideOrderId", hideOrderId);
    }
    public void doAmazonPayment(Activity activity, Map<String, String> paymentParams, String token, String stage) {
        triggerPayment(activity, paymentParams, token, stage, Analytics.PaymentChannel.AMAZON_PAY);
    }

    public String[] getUpiClients(Context context) {
        // Collects the packages of installed apps that handle upi:// links
        Intent upiIntent = new Intent();
        upiIntent.setAction(Intent.ACTION_VIEW);
        upiIntent.setData(Uri.parse("upi://pay"));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> allPossibleUPIClients = pm.queryIntentActivities(upiIntent, 0);
        String[] upiPackagesArray = new String[allPossibleUPIClients.size()];
        int index = 0;
        for (ResolveInfo item : allPossibleUPIClients) {
            String packageName = item.activityInfo.packageName;
            upiPackagesArray[index] = packageName;
            index++;
        }
        return upiPackagesArray;
    }

    /**
     * Read only on the UPI channel. It is kept on the shared instance for later UPI payments; pass
     * "" to clear it.
     */
    public void selectUpiClient(String clientPackageName) {
        upiClientPackage = clientPackageName;
    }

    public void upiPayment(Activity activity, Map<String, String> paymentParams, String token, String stage) {
        triggerPayment(activity, paymentParams, token, stage, Analytics.PaymentChannel.UPI);
    }

    public void gPayPayment(Activity activity, Map<String, String> paymentParams, String token, String stage) {
        triggerPayment(activity,paymentParams,token,stage,Analytics.PaymentChannel.GPAY);
    }

    public void phonePePayment(Activity activity, Map<String, String> paymentParams, String token, String stage) {
        triggerPayment(activity,paymentParams,token,stage,Analytics.PaymentChannel.PHONE_PAY);
    }

    public void setOrientation(int orientation) {
        // Any nonzero value is stored as 1, so only 0 and 1 are ever saved.
        preferencesRepository.put("orientation", (orientation == 0 ? 0 : 1));
    }

    public void setConfirmOnExit(boolean isConfirm) {
        preferencesRepository.put("confirmOnExit", isConfirm);
    }

    public boolean doesPhonePeExist(Context mContext, String CFEnvironment){
        return PhonePeUtils.isPhonePeInstalled(mContext, CFEnvironment, preferencesRepository);
    }

    public void isGPayReadyForPayment(Context mContext, GooglePayStatusListener statusListener) {
        GooglePayReadinessChecker.check(mContext, statusListener);
    }

}
