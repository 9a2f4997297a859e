package com.dorlera.cashfreesdk.ui.upi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * How the UPI app sheet ranks and judges apps.
 */
class UpiAppPriority {
    /** Upper-cased app label to rank; a lower value is listed earlier. */
    static final HashMap<String, Integer> priorityByName = new HashMap<>();
    /** Apps whose non-success answer is taken as failed or cancelled without asking the gateway. */
    static final List<String> knownPackages = Arrays.asList(
            "com.google.android.apps.nbu.paisa.user",
            "net.one97.paytm",
            "com.phonepe.app",
            "in.org.npci.upiapp",
            "in.amazon.mShop.android.shopping");
    /** Lower-cased txnId values that mean no transaction was made. */
    static final List<String> txnIdFilter = Arrays.asList("null", "undefined");

    static {
        priorityByName.put("TEZ", 1);
        priorityByName.put("GOOGLE PAY", 1);
        priorityByName.put("BHIM", 2);
        priorityByName.put("PHONEPE", 3);
        priorityByName.put("PAYTM", 4);
        priorityByName.put("WHATSAPP", 5);
    }
}
