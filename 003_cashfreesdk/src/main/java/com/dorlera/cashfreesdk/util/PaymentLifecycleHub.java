/*
 * Holds one current Activity in a lazily created, synchronized singleton. register and
 * setCurrentActivity replace it. unregister clears it only if the given activity is still the
 * current one, so a screen that closes after a newer one has registered leaves the newer one in
 * place.
 */
package com.dorlera.cashfreesdk.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Knows which payment screen is in front, without keeping a finished screen alive.
 */
public class PaymentLifecycleHub {
    private static PaymentLifecycleHub instance;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public static synchronized PaymentLifecycleHub getInstance() {
        if (instance == null) {
            instance = new PaymentLifecycleHub();
        }
        return instance;
    }

    public void register(Activity activity) {
        setCurrentActivity(activity);
    }

    public void unregister(Activity activity) {
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }
}
