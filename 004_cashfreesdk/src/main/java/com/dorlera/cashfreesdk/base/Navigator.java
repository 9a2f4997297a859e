package com.dorlera.cashfreesdk.base;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Leaves a checkout screen, handing the merchant a cancelled payment.
 */
public class Navigator {
    public void exitPayment(Activity activity) {
        Map<String, String> result = new HashMap<>();
        result.put("txStatus", "CANCELLED");
        BaseCheckoutActivity.sendResult(activity, result);
    }
}
