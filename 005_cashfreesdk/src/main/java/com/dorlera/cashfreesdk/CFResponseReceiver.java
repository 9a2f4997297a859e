/*
 * Callback that takes a payment response as a map of string keys to string values.
 */
package com.dorlera.cashfreesdk;

import java.util.Map;

public interface CFResponseReceiver {
    void onCFResponseReceived(Map<String, String> respParams);
}
