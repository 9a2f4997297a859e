/*
 * Locates the stage's PhonePe app and decides whether it can take a UPI payment. As a side effect,
 * isPhonePeInstalled saves the app's version code to the session store, and callers read it back
 * afterwards.
 */
package com.dorlera.cashfreesdk.ui.phonepe;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.dorlera.cashfreesdk.data.local.prefs.PreferencesRepository;

import java.util.List;

public class PhonePeUtils {

    /**
     * "TEST" in any letter case picks the preprod package, as in isPhonePeInstalled. Any other
     * stage gets the production app.
     */
    static String getPackageName(String stage){
        if(stage.equalsIgnoreCase("TEST")){
            return "com.phonepe.app.preprod";
        } else {
            return "com.phonepe.app";
        }
    }

	public static boolean isPhonePeInstalled(Context context, String stage, PreferencesRepository sessionStore) {

		PackageInfo pInfo = null;
		String packageName;
		long versionCode = -1;
		if(stage.equalsIgnoreCase("TEST")){
			packageName = "com.phonepe.app.preprod";
		} else  {
			packageName = "com.phonepe.app";
		}
		try {
			pInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			versionCode = pInfo.versionCode;
			Log.d("phonePeVersionCode", String.valueOf(versionCode));
			// Stored as a string only on success. When the app is missing, nothing is written and
			// the method returns false below.
			sessionStore.put("phonePeVersionCode", String.valueOf(versionCode));
		} catch (PackageManager.NameNotFoundException nex) {
			Log.e("PHONEPE :",
					String.format("failed to get package info for package name = {%s}, exception message = {%s}",
                            packageName, nex.getMessage()));
		}

		if (pInfo == null) {
			return false;
		}

        boolean isTurboVersion = versionCode > 94033;
        if (isTurboVersion) {
            Uri uri = Uri
                    .parse(String.format("%s://%s", "upi", "pay"));
            Intent launchIntent = new Intent();
            launchIntent.setData(uri);

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> activities;
            // MATCH_DEFAULT_ONLY limits the search to activities that accept implicit intents in
            // the default category.
            if (((activities = pm.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY)) != null)) {
                for (ResolveInfo info : activities) {
                    String packageNameString;
                    if (((packageNameString = info.activityInfo.packageName) != null) && (!packageNameString.isEmpty())
                            && (packageName.matches(packageNameString))) {
                        return true;
                    }
                }
            }
        }
		return false;
	}
}
