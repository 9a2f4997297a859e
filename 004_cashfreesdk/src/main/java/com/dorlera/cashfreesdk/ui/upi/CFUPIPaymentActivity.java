/*
 * Runs the UPI leg of checkout as a small state machine driven from onResume: CREATE starts the
 * payment, CANCEL calls verifyPayment and VERIFY calls onPaymentResult. handleOrderResponse stores
 * the order's payLink and opens either the UPI app named by upiClientPackage or a bottom sheet of
 * the apps that resolve that link, priority apps first. When the launched app returns,
 * onActivityResult parses its key=value&... response into a status and txnId and picks the next
 * state, which the following onResume acts on. The inherited upiAppLaunched flag is shared by the
 * launch code, the sheet's listeners and onActivityResult to tell a launch apart from a plain
 * dismissal.
 */
package com.dorlera.cashfreesdk.ui.upi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.api.network.request.ErrorListener;
import com.dorlera.cashfreesdk.api.network.request.PaymentLogRequest;
import com.dorlera.cashfreesdk.api.network.request.ResponseListener;
import com.dorlera.cashfreesdk.base.BaseCheckoutActivity;
import com.dorlera.cashfreesdk.data.remote.api.PaymentMethod;
import com.dorlera.cashfreesdk.utils.Analytics;
import com.dorlera.cashfreesdk.utils.Logger;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CFUPIPaymentActivity extends BaseCheckoutActivity {

    private static final String TAG = CFUPIPaymentActivity.class.getName();

    /**
     * Kept so the item click can dismiss the sheet and onDestroy can cancel one still showing.
     */
    private BottomSheetDialog bottomSheetDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfupipayment);
        // Set before any state handling, since handleState passes methodType to startPayment.
        methodType = PaymentMethod.MethodType.UPI;

        // Only a null state becomes CREATE; a state already set after super.onCreate is kept.
        if (state == null) {
            state = CheckoutState.CREATE;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume when the UPI app returns, so the state it sets is
        // acted on here.
        handleState();
    }

    private void handleState() {
        // Any other state, such as FINISHED, matches no case and does nothing.
        switch (state) {
            case CREATE:
                // While a UPI app is launched the flag stops a resume from starting a second
                // payment.
                if (!upiAppLaunched) {
                    startPayment(methodType);
                }
                break;
            case CANCEL:
                verifyPayment();
                break;
            case VERIFY:
                state = CheckoutState.VERIFY;
                onPaymentResult();
                break;
        }
    }

    /**
     * A missing or empty upiClientPackage opens the chooser sheet; any other value must match an
     * installed resolver exactly.
     */
    private void startUpiPayment() {
        String upiClientPackage = extras.getString("upiClientPackage");
        if (upiClientPackage == null || upiClientPackage.isEmpty()) {
            openUpiAppChooser();
        } else {
            openPreferredUpiApp(upiClientPackage);
        }
        // Logged with an empty app name, before the user has picked any app.
        logUpiSelection("");


    }

    private void openUpiAppChooser() {

        session.log(Analytics.AnalyticsEvent.UPI_LIST_OPENED);

        Intent uriIntent = new Intent(Intent.ACTION_VIEW);
        uriIntent.setData(Uri.parse(extras.getString("payLink")));

        // Only activities that handle ACTION_VIEW for this payLink are listed, so the sheet holds
        // just apps able to open the link.
        final List<ResolveInfo> upiApps = getPackageManager().queryIntentActivities(uriIntent, 0);
        if (!upiApps.isEmpty()) {
            Iterator<ResolveInfo> resolveInfoIterator = upiApps.iterator();
            // Removing through the iterator avoids a ConcurrentModificationException; the
            // substring test also drops packages like com.whatsapp.w4b.
            while (resolveInfoIterator.hasNext()) {
                ResolveInfo app = resolveInfoIterator.next();
                String pn = app.activityInfo.packageName;
                if (pn.toLowerCase().contains("com.whatsapp")) {
                    resolveInfoIterator.remove();
                }
            }
        }

        // An app whose label has a priorityByName entry sorts ahead of one without. Between two
        // listed apps, the one with the lower priority value goes ahead.
        // Collections.sort is stable, so unlisted apps keep their resolver order.
        Collections.sort(upiApps, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo firstApp, ResolveInfo secondApp) {
                // Labels are uppercased before lookup, so only priorityByName keys with no
                // lower-case letters can match; labels are fetched again on every comparison.
                String firstAppLabel = getPackageManager().getApplicationLabel(firstApp.activityInfo.applicationInfo).toString().toUpperCase();
                String secondAppLabel = getPackageManager().getApplicationLabel(secondApp.activityInfo.applicationInfo).toString().toUpperCase();

                if (UpiAppPriority.priorityByName.containsKey(firstAppLabel) && UpiAppPriority.priorityByName.containsKey(secondAppLabel)) {

                    // E.g. priority values 1 and 3 give a negative result, so the first app goes
                    // ahead.
                    return UpiAppPriority.priorityByName.get(firstAppLabel).compareTo(UpiAppPriority.priorityByName.get(secondAppLabel));

                } else if (UpiAppPriority.priorityByName.containsKey(firstAppLabel)) {

                    return -1;
                } else if (UpiAppPriority.priorityByName.containsKey(secondAppLabel)) {

                    return 1;
                }

                return 0;
            }

        });

        if (upiApps.size() > 0) {
            bottomSheetDialog = new BottomSheetDialog(this);
            bottomSheetDialog.setContentView(R.layout.cf_bottomsheet_layout);
            final BottomSheetListView sheetList = bottomSheetDialog.findViewById(R.id.listViewBtmSheet);
            // The adapter is given upiApps itself, so a clicked position i is the same index in
            // upiApps.
            sheetList.setAdapter(new UpiAppAdapter(upiApps, getPackageManager()));

            // The item click sets upiAppLaunched before its dismiss(), so that dismissal only
            // clears the flag. A cancel verifies and sets it too, as its own dismissal follows.
            // Any other dismissal verifies the payment.
            bottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (!upiAppLaunched) {
                        verifyPayment();
                    } else {
                        upiAppLaunched = false;
                    }
                }
            });

            bottomSheetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (!upiAppLaunched) {
                        verifyPayment();
                        upiAppLaunched = true;
                    } else {
                        upiAppLaunched = false;
                    }
                }
            });

            sheetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // setClassName pins the exact activity, so the system chooser is skipped.
                    Intent upiIntent = new Intent();
                    upiIntent.setAction(Intent.ACTION_VIEW);
                    upiIntent.setData(Uri.parse(extras.getString("payLink")));

                    ResolveInfo selectedApp = upiApps.get(i);
                    ActivityInfo activityInfo = selectedApp.activityInfo;
                    upiIntent.setClassName(activityInfo.packageName, activityInfo.name);

                    // Stored so onActivityResult can tell whether the chosen package is a known
                    // one.
                    extras.putString("selectedApp", selectedApp.activityInfo.packageName);
                    Logger.log(TAG, "Selected app package: " + getPackageManager().getApplicationLabel(selectedApp.activityInfo.applicationInfo).toString());

                    startActivityForResult(upiIntent, 1);
                    upiAppLaunched = true;
                    bottomSheetDialog.dismiss();
                }
            });
            bottomSheetDialog.show();
        } else {
            showError("No UPI Apps found.", false);
            // FINISHED makes later resumes fall through handleState without restarting the
            // payment.
            state = CheckoutState.FINISHED;
        }
    }

    /**
     * Scans the resolvers for an exact package match; selectedApp is only read when activityFound
     * is true, since otherwise it merely holds the last resolver seen.
     */
    private void openPreferredUpiApp(final String preferredApp) {
        session.log(Analytics.AnalyticsEvent.UPI_APP_OPENED);

        Intent uriIntent = new Intent();
        uriIntent.setAction(Intent.ACTION_VIEW);
        uriIntent.setData(Uri.parse(extras.getString("payLink")));

        List<ResolveInfo> activityResolveInfos = getPackageManager().queryIntentActivities(uriIntent, 0);

        ResolveInfo selectedApp = null;
        boolean activityFound = false;
        for (ResolveInfo app : activityResolveInfos) {

            selectedApp = app;
            Logger.log(TAG, app.activityInfo.packageName);
            if (app.activityInfo.packageName.equals(preferredApp)) {
                activityFound = true;
                break;
            }
        }
        if (activityFound) {
            ActivityInfo activityInfo = selectedApp.activityInfo;
            uriIntent.setClassName(activityInfo.packageName, activityInfo.name);

            extras.putString("selectedApp", selectedApp.activityInfo.packageName);
            Logger.log(TAG, "Pre Selected app package: " + getPackageManager().getApplicationLabel(selectedApp.activityInfo.applicationInfo).toString());

            // The flag is raised before launching so the resume that follows does not start
            // another payment.
            upiAppLaunched = true;
            startActivityForResult(uriIntent, 1001);
        } else {
            showError("Upi client not found", false);
            state = CheckoutState.FINISHED;
        }
    }

    private void logUpiSelection(String app) {
        // The results of this log call are ignored, as both listeners are empty.
        HashMap<String, String> params = new HashMap<>();
        params.put("appVersion", "1.4.9.8");
        params.put("appId", extras.getString("appId"));
        params.put("selectedApp", app);
        params.put("paymentMode", "UPI");

        PaymentLogRequest upiLogSender = new PaymentLogRequest();
        upiLogSender.send(this, getCheckoutToken(), params, new ResponseListener() {
            @Override
            public void onSuccess(String response) {

            }
        }, new ErrorListener() {
            @Override
            public void onEvent(String response) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared for every result, whatever the requestCode, so the next resume in CREATE could
        // start a payment again.
        upiAppLaunched = false;
        if (data != null && data.getExtras() != null && data.getExtras().get("response") != null) {

            String response = (String) data.getExtras().get("response");
            String[] upiResponse = new String[]{};
            // With no Status key in the response, status stays FAILED and is handled as a
            // non-success.
            String status = "FAILED", txnId = null;

            if (response != null) {
                // E.g. txnId=AB1&Status=SUCCESS yields txnId AB1 and status SUCCESS; keys match
                // case-insensitively, and in a=b=c the value is b.
                upiResponse = response.split("\\&");
            } else {
                showError("Unexpected Response", false);
                state = CheckoutState.FINISHED;
            }

            try {
                for (String res : upiResponse) {
                    String[] keyVal = res.split("=");
                    String key = URLDecoder.decode(keyVal[0], "UTF-8");
                    String val = null;
                    // A pair with no "=" leaves val null, so a bare Status makes status null and
                    // is handled as a non-success.
                    if (keyVal.length > 1) {
                        val = URLDecoder.decode(keyVal[1], "UTF-8");
                    }
                    if (key.equalsIgnoreCase("Status")) {
                        status = val;
                    }
                    if (key.equalsIgnoreCase("txnId")) {
                        txnId = val;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log(TAG, "Payment Failed");
                Logger.log(TAG, "Scenario Unable to parse application response");
                showError("Unable to parse application response", true);
                state = CheckoutState.FINISHED;
                return;
            }

            if (status == null || !status.equalsIgnoreCase("SUCCESS")) {
                Logger.log(TAG, "Handling all non success scenarios");

                String selectedApp = extras.getString("selectedApp");
                // Logged with the package chosen earlier, which is null when none was stored.
                logUpiSelection(selectedApp);

                // Only apps in knownPackages get a failed or cancelled verdict here; others fall
                // through to VERIFY.
                if (selectedApp != null && !selectedApp.isEmpty() && UpiAppPriority.knownPackages.contains(selectedApp)) {
                    Logger.log(TAG, "Known App package:" + selectedApp);

                    // A txnId that is not filtered out means the payment failed; otherwise it counts as cancelled
                    if (txnId != null && !UpiAppPriority.txnIdFilter.contains(txnId.toLowerCase())) {
                        Logger.log(TAG, "Payment failed in UPI app");
                        showError("Payment failed in UPI app", false);
                        state = CheckoutState.FINISHED;

                    } else {
                        Logger.log(TAG, "Cancelled in UPI app");
                        // CANCEL makes the next onResume call verifyPayment.
                        state = CheckoutState.CANCEL;
                    }
                    return;
                } else {
                    Logger.log(TAG, "Non popular app");
                }
            } else {
                Logger.log(TAG, "Handling success or no status");
            }
            // Reached on success or for an unknown app, so the next resume calls onPaymentResult.
            state = CheckoutState.VERIFY;
        } else {
            Logger.log(TAG, "Cancelled from UPI app");
            Logger.log(TAG, "Scenario response null");
            // No data, no extras or no response extra is also sent on to VERIFY rather than ended
            // here.
            state = CheckoutState.VERIFY;
        }
    }

    @Override
    protected void handleOrderResponse(JSONObject orderResponse) throws JSONException {
        // getString throws JSONException when payLink is absent, so startUpiPayment is then never
        // reached.
        extras.putString("payLink", orderResponse.getString("payLink"));
        Logger.log(TAG, "paylink = " + extras.getString("payLink"));
        startUpiPayment();
    }

    @Override
    public boolean onNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bottomSheetDialog != null) {
            // cancel() fires the sheet's cancel and dismiss listeners, so their flag logic runs
            // once more during destroy.
            if (bottomSheetDialog.isShowing()) {
                bottomSheetDialog.cancel();
                bottomSheetDialog = null;
            }
        }
    }
}
