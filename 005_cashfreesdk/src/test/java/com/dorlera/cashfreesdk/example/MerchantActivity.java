/*
 * Builds one UPI payment request in onCreate and passes it to the CFPaymentService instance in
 * test stage, with this activity given both as the first argument and as the CFClientInterface
 * callback. Whichever of onSuccess or onFailure the SDK calls stores its response map in result,
 * so a caller can poll result for non-null to learn that the payment has ended. onNavigateBack
 * only logs and leaves result as it was.
 */
package com.dorlera.cashfreesdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.dorlera.cashfreesdk.CFClientInterface;
import com.dorlera.cashfreesdk.CFPaymentService;

import java.util.HashMap;
import java.util.Map;

/** A merchant's checkout screen: pays one order by UPI and keeps the result it gets back. */
public class MerchantActivity extends Activity implements CFClientInterface {
    /**
     * Null until the SDK reports an outcome. onSuccess and onFailure both write it, so a non-null
     * value alone doesn't tell which one ran; MerchantExample polls it to know when to stop.
     */
    public Map<String, String> result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every value in this map is a String, so the amount goes in as the decimal text "249.00"
        // rather than a number.
        Map<String, String> params = new HashMap<>();
        params.put(CFPaymentService.PARAM_APP_ID, "merchant-app");
        params.put(CFPaymentService.PARAM_ORDER_ID, "order-1001");
        params.put(CFPaymentService.PARAM_ORDER_AMOUNT, "249.00");
        params.put(CFPaymentService.PARAM_ORDER_CURRENCY, "INR");
        params.put(CFPaymentService.PARAM_CUSTOMER_EMAIL, "buyer@example.com");
        params.put(CFPaymentService.PARAM_CUSTOMER_PHONE, "9999999999");
        // Starts the UPI flow. Under Robolectric the screen it opens is only recorded as the next
        // started activity, which MerchantExample then builds itself.
        CFPaymentService.getCFPaymentServiceInstance()
                .upiPayment(this, params, "merchant-token", this, CFPaymentService.STAGE_TEST_SERVICE);
    }

    @Override
    public void onSuccess(Map<String, String> respMap) {
        result = respMap;
        System.out.println("Payment result (onSuccess): " + respMap);
    }

    @Override
    public void onFailure(Map<String, String> respMap) {
        result = respMap;
        System.out.println("Payment result (onFailure): " + respMap);
    }

    @Override
    public void onNavigateBack() {
        System.out.println("Payment screen closed");
    }
}
