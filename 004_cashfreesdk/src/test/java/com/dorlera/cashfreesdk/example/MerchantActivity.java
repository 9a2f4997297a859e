/*
 * Builds one order's payment parameters when created and asks the shared payment service to pay
 * them through one chosen UPI app. The service's screen is started for result. When it returns
 * under the service's request code with data, each extra of the returned intent is copied into a
 * sorted map and printed.
 */
package com.dorlera.cashfreesdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorlera.cashfreesdk.CFPaymentService;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** A merchant's checkout screen: pays one order with the UPI app it chose and prints the result it gets back. */
public class MerchantActivity extends Activity {
    /**
     * Stays null until a reply arrives that carries the service's request code and a data intent.
     */
    public Map<String, String> result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, String> params = new HashMap<>();
        params.put(CFPaymentService.PARAM_APP_ID, "merchant-app");
        params.put(CFPaymentService.PARAM_ORDER_ID, "order-4004");
        params.put(CFPaymentService.PARAM_ORDER_AMOUNT, "499.00");
        params.put(CFPaymentService.PARAM_CUSTOMER_EMAIL, "buyer@example.com");
        params.put(CFPaymentService.PARAM_CUSTOMER_PHONE, "9999999999");
        CFPaymentService service = CFPaymentService.getCFPaymentServiceInstance();
        service.selectUpiClient("in.upi.app");
        // The order is paid against the test stage, with the app chosen on the line above.
        service.upiPayment(this, params, "merchant-token", "TEST");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CFPaymentService.REQ_CODE && data != null) {
            // A TreeMap keeps the keys sorted, so the printed result has a stable order whatever
            // order the extras come in.
            result = new TreeMap<>();
            for (String key : data.getExtras().keySet()) {
                result.put(key, data.getExtras().getString(key));
            }
            System.out.println("Payment result: " + result);
        }
    }
}
