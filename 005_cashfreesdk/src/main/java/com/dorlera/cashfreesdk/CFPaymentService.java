/*
 * Keeps one shared payment coordinator that holds the client's callback and context together with
 * screen and UPI settings. doPayment and upiPayment both go through triggerPayment, which records
 * the stage, checks the required keys and token, copies the params into intent extras and starts
 * either CFPaymentActivity or CFUPIPaymentActivity. Orientation, exit confirmation and the UPI app
 * must be set before that call, because the started activity reads them back from the same
 * instance. Results return through the package-private onCFResponseReceived and onBackPressed,
 * which turn them into calls on the stored callback.
 */
package com.dorlera.cashfreesdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CFPaymentService {
    private static final String TAG = "CFPaymentService";

    /**
     * Keys clients use in the params map; each becomes an intent extra, and CFPaymentActivity
     * posts it as a form field under the same name.
     */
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
     * Bank, wallet and EMI codes share the key paymentCode, so a params map can carry only one of
     * them.
     */
    public static final String PARAM_BANK_CODE = "paymentCode";
    public static final String PARAM_WALLET_CODE = "paymentCode";
    public static final String PARAM_EMI_CODE = "paymentCode";
    public static final String PARAM_UPI_VPA = "upi_vpa";

    /**
     * Stage names are compared case-sensitively in triggerPayment: PROD and LOCAL are kept as
     * given, and anything else, such as prod in lower case, is stored as TEST.
     */
    public static final String STAGE_PROD_SERVICE = "PROD";
    public static final String STAGE_TEST_SERVICE = "TEST";
    public static final String STAGE_LOCAL_SERVICE = "LOCAL";

    /**
     * The single shared instance, created lazily; the private constructor leaves
     * getCFPaymentServiceInstance as the only way to obtain one.
     */
    private static CFPaymentService instance = null;
    /**
     * Stays UNSET until the first payment call; the payment activity reads it through getStage and
     * uses the test endpoint for UNSET.
     */
    private static String stage = "UNSET";
    private Context context;
    private CFClientInterface callback;
    /**
     * Empty means no UPI app was chosen, and then no upiClientPackage extra is sent.
     */
    private String upiClientPackage = "";
    private int screenOrientation = 0;
    private boolean confirmOnExit = false;

    private CFPaymentService() {

    }

	public static CFPaymentService getCFPaymentServiceInstance() {
        if(instance == null){
            instance = new CFPaymentService();
                   }
		return instance;
	}

	public static String getStage(){
        return stage;
    }

    /**
     * Stage, context and callback are stored before validation so failureResponse can reach the
     * callback when a key or the token is missing; on such a failure no activity is started.
     */
    private void triggerPayment(Context context, Map<String,String> params, String token, CFClientInterface callback, String stage, boolean upiFlow) {
        if(STAGE_PROD_SERVICE.equals(stage)){
            CFPaymentService.stage = stage;
        }else if(STAGE_LOCAL_SERVICE.equals(stage)) {
            CFPaymentService.stage = stage;
        }else{
            CFPaymentService.stage = STAGE_TEST_SERVICE;
        }

        instance.context = context;
        instance.callback = callback;
        Intent intent;
        if(upiFlow) {
            intent = new Intent(this.context, CFUPIPaymentActivity.class);
            if(!this.upiClientPackage.equals("")){
                intent.putExtra("upiClientPackage", this.upiClientPackage);
            }
        }else{
            intent = new Intent(this.context, CFPaymentActivity.class);
        }

        // Only presence is checked, so an empty value still passes. For example, a map lacking
        // orderId yields onFailure with txMsg "orderId not provided", and checking stops at the
        // first missing key in this order.
        String[] compulsory_keys = {PARAM_APP_ID, PARAM_ORDER_ID, PARAM_ORDER_AMOUNT, PARAM_CUSTOMER_EMAIL, PARAM_CUSTOMER_PHONE};
        for(String key : compulsory_keys){
            if(!params.containsKey(key)){
                failureResponse(key + " not provided");
                return;
            }
        }

        for (String key : params.keySet()) {
            intent.putExtra(key, params.get(key));
        }

        intent.putExtra("tokenData", token);
        intent.putExtra("source", "app-sdk");

        // This check runs after the extras are filled, but an empty token still returns before
        // startActivity, so nothing is launched.
        if("".equals(token)){
            failureResponse("Please provide a valid token");
            return;
        }
        context.startActivity(intent);
    }

    public void doPayment(Context context, Map<String, String> params, String token, CFClientInterface callback, String stage) {
        triggerPayment(context, params, token, callback, stage, false);
    }

    public String[] getUpiClients(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("upi://pay"));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
        String[] packageNames = new String[resInfo.size()];
        int i = 0;
        for (ResolveInfo info : resInfo) {
            packageNames[i] = info.activityInfo.packageName;
            i++;
        }
        return packageNames;
    }

    /**
     * The chosen package is read only in triggerPayment's UPI branch, so it must be set before
     * upiPayment and stays in effect for later payments.
     */
    public void selectUpiClient(String packageName){
        this.upiClientPackage = packageName;
    }

    public void upiPayment(Context context, Map<String, String> params, String token, CFClientInterface callback, String stage) {
        triggerPayment(context, params, token, callback, stage, true);
    }

    // 0 keeps the payment screen in portrait, any other value switches it to landscape
    public void setOrientation(int val){
        // The value is read when the payment screen is created, so it must be set before a payment
        // starts.
        if(val == 0){
            screenOrientation = 0;
        } else{
            screenOrientation = 1;
        }
    }

    int getOrientation(){
        return screenOrientation;
    }

    /**
     * The payment activity reads this on each back press, so a change applies even to a payment
     * screen already open.
     */
    public void setConfirmOnExit(boolean flag){
        confirmOnExit = flag;
    }

    boolean getConfirmOnExit(){
        return confirmOnExit;
    }

    /**
     * Reports input problems through the same onFailure path as gateway failures, with txStatus
     * FAILED and the reason in txMsg.
     */
    private void failureResponse(String msg){
        Map<String, String> retMap = new HashMap<>();
        retMap.put("txStatus", "FAILED");
        retMap.put("txMsg", msg);
        callback.onFailure(retMap);
    }

    /**
     * SUCCESS and CANCELLED both go to onSuccess, any other status goes to onFailure, and a map
     * without txStatus produces no callback. For example, txStatus PENDING reaches onFailure with
     * the map unchanged.
     */
    void onCFResponseReceived(Map<String, String> respParams){
        if(respParams.containsKey("txStatus")) {
            if(!respParams.get("txStatus").equals("SUCCESS") && !respParams.get("txStatus").equals("CANCELLED")) {
                callback.onFailure(respParams);
            }else{
                callback.onSuccess(respParams);
            }
        }
    }

    /**
     * The activity calls this both for back presses and for a CANCELLED result, and it relays to
     * the callback stored by the latest payment call.
     */
    void onBackPressed(){
        callback.onNavigateBack();
    }
}
