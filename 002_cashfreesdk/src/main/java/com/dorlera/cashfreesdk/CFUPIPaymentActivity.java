/*
 * Runs a generic UPI payment. After the order is created, its pay link is stored in preferences,
 * and the payment goes either to a UPI app fixed in advance through the "upiClientPackage"
 * preference or to one the user picks from a sorted list of apps that can open the link. Each
 * launch records the chosen package in "selectedApp" and sets "PAYMENT_IN_PROGRESS" before
 * starting the app with request code 1. onActivityResult clears the flag, parses the app's
 * "response" string of name=value pairs and chooses verify, cancel or failure. Because preferences
 * carry this state, onCreate skips order creation and relaunches app selection while the flag is
 * still set.
 */
package com.dorlera.cashfreesdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlera.cashfreesdk.api.CreateOrderApi;
import com.dorlera.cashfreesdk.storage.CashFreePrefs;
import com.dorlera.cashfreesdk.storage.ToastUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CFUPIPaymentActivity extends BasePaymentActivity {

    private static final String TAG = CFUPIPaymentActivity.class.getName();

    // Packages of well-known UPI apps
    public static final List<String> POPULAR_UPI_PACKAGES = new ArrayList<String>(Arrays.asList(
            "com.google.android.apps.nbu.paisa.user",
            "net.one97.paytm",
            "com.phonepe.app",
            "in.org.npci.upiapp",
            "in.amazon.mShop.android.shopping"
    ));

    /**
     * A transaction id equal to one of these strings, compared in lower case, counts as no id, and
     * the result handler treats it as a cancellation.
     */
    private static final List<String> INVALID_RESPONSE_VALUES = new ArrayList<String>(Arrays.asList("null", "undefined"));

    /**
     * Keys are upper-cased app labels, matching how the list comparator builds its lookup keys;
     * labels absent from the map get no priority.
     */
    private HashMap<String, Integer> upiPriorityMap = new HashMap<>();

    public CFUPIPaymentActivity() {
        // Lower value means the app is listed earlier
        upiPriorityMap.put("TEZ", 1);
        // Two labels share priority 1, so they compare as equal and keep their relative order from
        // the query.
        upiPriorityMap.put("GOOGLE PAY", 1);
        upiPriorityMap.put("BHIM", 2);
        upiPriorityMap.put("PHONEPE", 3);
        upiPriorityMap.put("PAYTM", 4);
        upiPriorityMap.put("WHATSAPP", 5);
    }

    /**
     * An empty upiClientPackage preference means no app was fixed in advance, so the user chooses
     * from a list; otherwise that package is launched directly.
     */
    private void launchSelectedUpiApp() {
        String upiClientPackage = CashFreePrefs.getString("upiClientPackage");

        if (upiClientPackage.isEmpty()) {
            showUpiAppList();
        } else {
            launchPreselectedApp(upiClientPackage);
        }
    }

    private void showUpiAppList() {
        final TextView title = findViewById(R.id.titleText);
        Button upiButton = findViewById(R.id.actionButton);

        RecyclerView upiRV = findViewById(R.id.upiList);
        upiRV.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        upiRV.setLayoutManager(linearLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(upiRV.getContext(),
                linearLayoutManager.getOrientation());
        upiRV.addItemDecoration(dividerItemDecoration);

        // Every query and launch uses the same intent shape, ACTION_VIEW on the stored pay link,
        // so the list shows exactly the apps able to open that link.
        final Intent upiIntent = new Intent();
        upiIntent.setData(Uri.parse(CashFreePrefs.getString("payLink")));

        upiIntent.setAction(Intent.ACTION_VIEW);

        List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(upiIntent, 0);

        if (resolveInfos.size() <= 0) {
            title.setText(R.string.CFUPI_text_noUpiApp);
            upiButton.setVisibility(View.VISIBLE);
            upiButton.setText(R.string.CFUPI_buttonText_noUpiApp);
            // Clearing the id means later findViewById(R.id.actionButton) lookups no longer return
            // this button.
            upiButton.setId(View.NO_ID);
        } else {
            title.setText(R.string.CFUPI_text_upiAppExists);

            // Apps found in the priority map sort before unmapped ones. When both are mapped, the
            // lower value goes first.
            Collections.sort(resolveInfos, new Comparator<ResolveInfo>() {
                @Override
                public int compare(ResolveInfo o1, ResolveInfo o2) {
                    // Upper-casing the label lets it match the upper-case map keys whatever case
                    // the app uses.
                    String appName1 = getPackageManager().getApplicationLabel(o1.activityInfo.applicationInfo).toString().toUpperCase();
                    String appName2 = getPackageManager().getApplicationLabel(o2.activityInfo.applicationInfo).toString().toUpperCase();

                    if (upiPriorityMap.containsKey(appName1) && upiPriorityMap.containsKey(appName2)) {
                        return upiPriorityMap.get(appName1).compareTo(upiPriorityMap.get(appName2));
                    } else if (upiPriorityMap.containsKey(appName1)) {
                        return -1;
                    } else if (upiPriorityMap.containsKey(appName2)) {
                        return 1;
                    }

                    return 0;
                }
            });

            UpiAppAdapter upiAppAdapter = new UpiAppAdapter(this, resolveInfos);
            upiRV.setAdapter(upiAppAdapter);
        }
    }

    private void launchPreselectedApp(String packageName) {
        boolean found = false;
        final Intent upiIntent = new Intent();

        upiIntent.setAction(Intent.ACTION_VIEW);
        upiIntent.setData(Uri.parse(CashFreePrefs.getString("payLink")));

        List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(upiIntent, 0);
        ResolveInfo selectedResolveInfo = null;

        // Only the package name is compared, and the first matching activity wins.
        for (ResolveInfo currentResolveInfo : resolveInfos) {
            String currentInfoPackageName = currentResolveInfo.activityInfo.packageName;
            if (currentInfoPackageName.equals(packageName)) {
                selectedResolveInfo = currentResolveInfo;
                found = true;
                break;
            }
        }

        if (found) {

            // setClassName sends the intent straight to the matched activity, so no chooser
            // appears.
            upiIntent.setClassName(selectedResolveInfo.activityInfo.packageName, selectedResolveInfo.activityInfo.name);
            // Stored so onActivityResult can tell whether the result came from a package in
            // POPULAR_UPI_PACKAGES.
            CashFreePrefs.setString("selectedApp", selectedResolveInfo.activityInfo.packageName);
            String appName =
                    getPackageManager().getApplicationLabel(selectedResolveInfo.activityInfo.applicationInfo).toString();
            Log.d(TAG, "Pre Selected app package: " + appName);
            // The flag is set before launching, so if this activity is recreated before a result
            // arrives, onCreate goes back to app selection instead of creating a new order.
            CashFreePrefs.setBoolean("PAYMENT_IN_PROGRESS", true);
            startActivityForResult(upiIntent, 1);

        } else {
            handleFailure("Upi client not found", false);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfupipayment);

        paymentMode = CreateOrderApi.PaymentMode.UPI;

        // With the flag set, the pay link stored by an earlier onOrderCreated is reused through
        // launchSelectedUpiApp rather than starting a new order.
        if (CashFreePrefs.getBoolean("PAYMENT_IN_PROGRESS")) {
            launchSelectedUpiApp();
        } else {
            startPayment(paymentMode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are handled whatever their request code. Clearing the flag first means every
        // outcome below leaves it off, so the next onCreate starts a fresh order.
        CashFreePrefs.setBoolean("PAYMENT_IN_PROGRESS", false);
        String selectedApp = CashFreePrefs.getString("selectedApp");
        // A result without a "response" extra falls through to the else branch at the end and is
        // treated as a cancellation.
        if (data != null && data.getExtras() != null && data.getExtras().get("response") != null) {
            String response = (String) data.getExtras().get("response");
            String[] dataNVP = new String[0];

            if (response != null) {
                // Example: "txnId=ABC&Status=SUCCESS" splits into two pairs; each pair is split on
                // "=" and URL-decoded, giving status "SUCCESS" and txnId "ABC". A pair without "="
                // yields a null value.
                dataNVP = response.split("\\&");
            } else {
                handleFailure("Unexpected Response", false);
            }
            // Status stays "FAILED" when the response has no Status field, and it becomes null
            // when that field has no value.
            String status = "FAILED";
            String txnId = null;
            try {
                for (String aDataNVP : dataNVP) {
                    String[] nvpTokens = aDataNVP.split("=");

                    String fieldName = URLDecoder.decode(nvpTokens[0], "UTF-8");

                    String fieldValue = null;
                    if (nvpTokens.length > 1) {
                        fieldValue = URLDecoder.decode(nvpTokens[1], "UTF-8");
                    }
                    // Field names match case-insensitively, so "status" and "STATUS" are read as
                    // well.
                    if (fieldName.equalsIgnoreCase("Status")) {
                        status = fieldValue;
                    }
                    if (fieldName.equalsIgnoreCase("txnId")) {
                        txnId = fieldValue;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Payment Failed");
                Log.d(TAG, "Scenario Unable to parse application response");
                handleFailure("Unable to parse application response", true);
                return;
            }

            // Non-success outcomes are decided here only for packages in POPULAR_UPI_PACKAGES: no
            // usable txnId means cancelled, and any other txnId means failed. Other packages, and
            // success, fall through to verifyPayment. Example: Status=FAILURE from
            // "net.one97.paytm" with txnId "null" calls cancelPayment, while the same response
            // from an unlisted package goes to verifyPayment.
            if (status == null || !status.equalsIgnoreCase("SUCCESS")) {
                Log.d(TAG, "Handling all non success scenarios");

                if (selectedApp != null && !selectedApp.isEmpty() && POPULAR_UPI_PACKAGES.contains(selectedApp)) {
                    Log.d(TAG, "Known App package:" + selectedApp);

                    // Lower-casing first lets "NULL" or "Undefined" match the list as well.
                    if (txnId == null || INVALID_RESPONSE_VALUES.contains(txnId.toLowerCase())) {
                        Log.d(TAG, "Cancelled in UPI app");
                        ToastUtils.showToast(this, "Payment Cancelled");
                        cancelPayment();
                    } else {
                        Log.d(TAG, "Payment failed in UPI app");
                        handleFailure("Payment failed in UPI app", false);
                    }
                    return;
                } else {
                    Log.d(TAG, "Non popular app");
                }
            } else {
                Log.d(TAG, "Handling success or no status");
            }
            verifyPayment();

        } else {
            Log.d(TAG, "Cancelled from UPI app");
            Log.d(TAG, "Scenario response null");
            ToastUtils.showToast(this, "Payment Cancelled, Try again");
            cancelPayment();
        }
    }

    @Override
    public boolean onNavigateUp() {
        // Up navigation is routed to back handling, the same path the system back button takes.
        onBackPressed();

        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onOrderCreated(JSONObject result) throws JSONException {
        // Keeping the link in preferences lets launchSelectedUpiApp, the list's click handler and
        // a later onCreate with the flag set all read the same value.
        CashFreePrefs.setString("payLink", result.getString("payLink"));
        Log.d(TAG, "paylink = " + CashFreePrefs.getString("payLink"));
        launchSelectedUpiApp();
    }

    /**
     * Binds each ResolveInfo, in the sorted order it was given, to a row showing the app label and
     * icon; tapping a row launches that exact activity with the stored pay link.
     */
    private class UpiAppAdapter extends RecyclerView.Adapter<UpiAppAdapter.UpiAppViewHolder> {
        private List<ResolveInfo> resolveInfos;
        private Context context;

        UpiAppAdapter(Context context, List<ResolveInfo> resolveInfos) {
            this.context = context;
            this.resolveInfos = resolveInfos;
        }

        @Override
        public long getItemId(int position) {
            // The id equals the position, so the lookup through getItemId in onBindViewHolder
            // reads the same index.
            return position;
        }

        @Override
        public int getItemCount() {
            return resolveInfos.size();
        }

        @NonNull
        @Override
        public UpiAppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_upi_list, parent, false);
            return new UpiAppViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull UpiAppViewHolder holder, int position) {
            final ResolveInfo resolveInfo = resolveInfos.get((int) getItemId(position));
            // The format pads the label with leading spaces before it is displayed.
            holder.appName.setText(String.format("       %s",
                    context.getPackageManager().getApplicationLabel(resolveInfo.activityInfo.applicationInfo)));
            holder.logoIcon.setImageDrawable(resolveInfo.loadIcon(context.getPackageManager()));

            holder.setClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    final Intent upiIntent = new Intent();

                    upiIntent.setAction(Intent.ACTION_VIEW);
                    upiIntent.setData(Uri.parse(CashFreePrefs.getString("payLink")));
                    upiIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    // The launch happens only on JELLY_BEAN (API 16) and above; on older versions
                    // a tap does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        CashFreePrefs.setString("selectedApp", resolveInfo.activityInfo.packageName);
                        String appName = getPackageManager().getApplicationLabel(resolveInfo.activityInfo.applicationInfo).toString();
                        Log.d(TAG, "Selected app package: " + appName);
                        // Same bookkeeping as launchPreselectedApp: the package and the flag are
                        // recorded before startActivityForResult with request code 1.
                        CashFreePrefs.setBoolean("PAYMENT_IN_PROGRESS", true);
                        startActivityForResult(upiIntent, 1);
                    }
                }
            });
        }

        class UpiAppViewHolder extends RecyclerView.ViewHolder {
            TextView appName;
            ImageView logoIcon;

            UpiAppViewHolder(View itemView) {
                super(itemView);
                appName = itemView.findViewById(R.id.appName);
                logoIcon = itemView.findViewById(R.id.logoIcon);
            }

            void setClickListener(View.OnClickListener clickListener) {
                itemView.setOnClickListener(clickListener);
            }
        }
    }
}
