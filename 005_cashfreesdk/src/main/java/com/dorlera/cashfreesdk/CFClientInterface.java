/*
 * Defines the three callbacks through which a payment outcome reaches client code.
 */
package com.dorlera.cashfreesdk;

import java.util.Map;

public interface CFClientInterface {
    void onSuccess(Map<String, String> respMap);

    void onFailure(Map<String, String> respMap);

    void onNavigateBack();
}
