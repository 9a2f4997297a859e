/*
 * Stand-in for the phone the SDK runs on, under Robolectric: installs the host's apps (UPI apps,
 * Google Pay, PhonePe, Chrome) in its package manager, and runs the main looper while the SDK's
 * gateway calls complete, which a screen shows with its progress dialog.
 */
package com.dorlera.cashfreesdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Device {
    /** Installs an app; with a scheme, its activity PACKAGE.Pay opens links of that scheme. */
    public static void installApp(String packageName, String label, int versionCode, String scheme) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = versionCode + ".0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        if (scheme != null) {
            ComponentName component = new ComponentName(packageName, packageName + ".Pay");
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            packageManager.addActivityIfNotPresent(component);
            packageManager.addIntentFilterForActivity(component, filter);
        }
    }

    /** Runs the main looper, its clock included, until the condition holds or about 100 s have passed. */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** Whether an open screen shows a progress dialog, as it does until it has the gateway's answer. */
    public static boolean progressShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            boolean screenOpen = !(context instanceof Activity) || !((Activity) context).isFinishing();
            if (dialog instanceof ProgressDialog && dialog.isShowing() && screenOpen) {
                return true;
            }
        }
        return false;
    }
}
