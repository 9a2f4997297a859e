/*
 * Runs a UPI payment inside one activity. onCreate copies the string intent extras into
 * PreferenceStore, and createOrder posts them to an order endpoint chosen by stage, storing the
 * returned transactionId, jwtToken and payLink. launchUpiApp opens the payLink either in a preset
 * client package or through an on-screen picker of every app that can view it. When that app
 * returns, onActivityResult parses its key=value reply and either reports a cancel or calls
 * verifyPayment, which polls a verify endpoint through VerificationListener until it gets a final
 * status or hits the retry cap. Results reach CFPaymentService only through deliverResponse, which
 * clears PreferenceStore first.
 */
package com.dorlera.cashfreesdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlera.cashfreesdk.util.ToastHelper;
import com.dorlera.cashfreesdk.util.PaymentLifecycleHub;
import com.dorlera.cashfreesdk.util.PreferenceStore;
import com.dorlera.cashfreesdk.util.VolleyQueues;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CFUPIPaymentActivity extends AppCompatActivity {
    /**
     * Also used as the log tag by VerificationListener.
     */
    static final String TAG = CFUPIPaymentActivity.class.getName();
    /**
     * Reassigned by createOrder and requestVerification, so it holds whichever dialog was shown
     * last. VerificationListener dismisses it when verification ends.
     */
    ProgressDialog progressDialog;
    /**
     * Filled in onCreate and read by the picker sort in launchUpiApp. Keys are upper-cased app
     * labels, and a lower rank sorts first. Two labels may share a rank.
     */
    private HashMap<String, Integer> appRanks;
    /**
     * Packages whose non-success replies are acted on directly. For these, onActivityResult treats
     * a missing txnId as a cancel and a present one as a failure, instead of going straight to
     * server verification.
     */
    public static final List<String> UPI_PACKAGES = new ArrayList<>(Arrays.asList(
            "com.google.android.apps.nbu.paisa.user", // Google Pay
            "net.one97.paytm", // Paytm
            "com.phonepe.app", // PhonePe
            "in.org.npci.upiapp", // BHIM
            "in.amazon.mShop.android.shopping" // Amazon
    ));

    /**
     * Lower-cased txnId strings that onActivityResult treats the same as a null txnId.
     */
    private static final List<String> NULL_VALUES = new ArrayList<>(
            Arrays.asList("null", "undefined")
            );
    /**
     * Verification polls made so far. verifyPayment resets it to zero, VerificationListener
     * increments it, and once it reaches 5 the next response is delivered whatever its status.
     */
    int retryCount = 0;

    /**
     * True while the confirm dialog is shown, so a retry reuses that dialog instead of stacking a
     * new one. The dialog's dismiss listener sets it back to false.
     */
    private boolean verificationInProgress;


    /**
     * Creates the server order and then hands off to launchUpiApp, or relaunches directly when a
     * payment is already marked in progress. Every outcome other than success goes to
     * handleFailure, which shows a toast and delivers a FAILED response.
     */
    private void createOrder() {
        RequestQueue queue = Volley.newRequestQueue(this);
        String endPoint;
        // Any stage other than "PROD" uses the test endpoint.
        if (CFPaymentService.getStage(this).equals("PROD")) {
            endPoint = this.getText(R.string.endpoint_upi_prod).toString();
        } else {
            endPoint = this.getText(R.string.endpoint_upi_test).toString();
        }

        // The flag is set just before a UPI app is launched and cleared in onActivityResult. While
        // it is set, the payLink already stored is reused and no second order is posted.
        if (!PreferenceStore.getBoolean("PAYMENT_IN_PROGRESS")) {
            Log.d(TAG, "Order creation request");
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Initiating Payment");
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            StringRequest postRequest = new StringRequest(Request.Method.POST, endPoint,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, "Order Create Resp: " + response.trim());
                            JSONObject jsonResponse;
                            progressDialog.dismiss();
                            try {
                                jsonResponse = new JSONObject(response);
                                // A status other than "OK" ends the payment here, using the
                                // server's message as txMsg.
                                if (!jsonResponse.get("status").equals("OK")) {
                                    String reason = jsonResponse.getString("message");
                                    Log.d(TAG, "Order creation failed");
                                    Log.e(TAG, reason);
                                    handleFailure(reason, null, false, true, true);
                                } else {
                                    Log.d(TAG, "Order created successfully");

                                    // Each of these is consumed later: transactionId goes into the
                                    // verification params, token into the Authorization header,
                                    // and payLink into the UPI intent. getString throws if a key
                                    // is absent, which lands in the catch below.
                                    PreferenceStore.putString("transactionId", jsonResponse.getString("transactionId"));
                                    PreferenceStore.putString("token", jsonResponse.getString("jwtToken"));
                                    PreferenceStore.putString("payLink", jsonResponse.getString("payLink"));

                                    Log.d(TAG, "paylink = " + PreferenceStore.getString("payLink"));
                                    launchUpiApp();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // This catches unparseable bodies as well as any missing status,
                                // message or result field.
                                handleFailure("Unable to process this request", null, false, true, true);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    error.printStackTrace();
                    Log.e(TAG, "Volley error during order creation");
                    // This covers network errors and the 20 second timeout, since the retry policy
                    // allows no retries.
                    handleFailure("Unable to create order.", null, false, true,true);
                }
            }) {

                /**
                 * Passing data to the above URL using Post Params.
                 * Here we have sent all the mobile, email etc. parameters
                 * */
                @Override
                protected Map<String, String> getParams() {
                    // Every value is read from PreferenceStore, which onCreate filled from the
                    // intent extras before calling createOrder.
                    Map<String, String> params = new HashMap<>();
                    Log.d(TAG, "Order Creation Params : ");

                    params.put("orderId", PreferenceStore.getString("orderId"));
                    Log.d("orderId", PreferenceStore.getString("orderId"));

                    params.put("orderCurrency", PreferenceStore.getString("orderCurrency"));
                    Log.d("orderCurrency", PreferenceStore.getString("orderCurrency"));

                    params.put("source", PreferenceStore.getString("source"));
                    Log.d("source", PreferenceStore.getString("source"));

                    params.put("paymentModes", PreferenceStore.getString("paymentModes"));
                    Log.d("paymentModes", PreferenceStore.getString("paymentModes"));

                    params.put("orderNote", PreferenceStore.getString("orderNote"));
                    Log.d("orderNote", PreferenceStore.getString("orderNote"));

                    params.put("appId", PreferenceStore.getString("appId"));
                    Log.d("appId", PreferenceStore.getString("appId"));

                    params.put("tokenData", PreferenceStore.getString("tokenData"));
                    // The token itself is kept out of the log
                    Log.d("tokenData", "<hidden>");

                    params.put("customerName", PreferenceStore.getString("customerName"));
                    Log.d("customerName", PreferenceStore.getString("customerName"));

                    params.put("customerEmail", PreferenceStore.getString("customerEmail"));
                    Log.d("customerEmail", PreferenceStore.getString("customerEmail"));

                    params.put("customerPhone", PreferenceStore.getString("customerPhone"));
                    Log.d("customerPhone", PreferenceStore.getString("customerPhone"));

                    params.put("orderAmount", PreferenceStore.getString("orderAmount"));
                    Log.d("orderAmount", PreferenceStore.getString("orderAmount"));

                    params.put("notifyUrl", PreferenceStore.getString("notifyUrl"));
                    Log.d("notifyUrl", PreferenceStore.getString("notifyUrl"));

                    return params;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            };
            // Disable cache for this request
            queue.getCache().remove(endPoint);
            postRequest.setShouldCache(false);
            // The timeout is 20 seconds, there are zero retries and the backoff multiplier is 1.0,
            // so a slow server gives exactly one attempt before the error listener runs.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20 * 1000,
                    0,
                    1.0f));
            VolleyQueues.stopWhenFinished(queue);
            queue.add(postRequest);
        } else {
            // The payment is already in progress, so the stored payLink is opened again without
            // contacting the server.
            launchUpiApp();
        }
    }

    /**
     * Builds an ACTION_VIEW intent for the stored payLink and finds the activities that can handle
     * it. With a preset upiClientPackage it launches that app directly; otherwise it shows a
     * sorted picker with one button per app. Each launch records selectedApp, sets
     * PAYMENT_IN_PROGRESS and uses request code 1, so the reply arrives in onActivityResult.
     */
    private void launchUpiApp() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(PreferenceStore.getString("payLink")));

        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

        String upiClientPackage = PreferenceStore.getString("upiClientPackage");
        // An empty upiClientPackage means the caller did not preset an app, so the picker is
        // shown.
        if (!upiClientPackage.isEmpty()) {
            boolean isClientFound = false;
            ResolveInfo client = null;
            // client is used only when the loop breaks on a match. Without a match it simply holds
            // the last entry and is ignored.
            for (ResolveInfo info : resolveInfos) {
                client = info;
                if (info.activityInfo.packageName.equals(upiClientPackage)) {
                    isClientFound = true;
                    break;
                }
            }
            if (isClientFound) {
                intent.setClassName(client.activityInfo.packageName,
                        client.activityInfo.name);
                PreferenceStore.putString("selectedApp",
                        client.activityInfo.packageName);
                Log.d(TAG, "Pre Selected app package: " + getPackageManager()
                        .getApplicationLabel(client.activityInfo.applicationInfo).toString());

                // The flag is set before launching so that createOrder skips order creation while
                // the payment is outstanding.
                PreferenceStore.putBoolean("PAYMENT_IN_PROGRESS", true);
                startActivityForResult(intent, 1);
            } else {
                // The preset app is not installed or cannot open the link. This failure is
                // delivered without verification and without a toast.
                handleFailure("Upi client not found", upiClientPackage,
                        false, true, false);
            }
        } else {
            // Apps whose label is in appRanks sort by rank and come before unranked apps. Unranked
            // pairs compare equal, and Collections.sort is stable, so they keep the query order.
            // For example, a label ranked 2 sorts ahead of one ranked 4, and both sort ahead of an
            // unlisted label.
            Collections.sort(resolveInfos, new Comparator<ResolveInfo>() {
                @Override
                public int compare(ResolveInfo resolveInfo1, ResolveInfo resolveInfo2) {
                    String packageLabelA = getPackageManager()
                            .getApplicationLabel(resolveInfo1.activityInfo.applicationInfo).toString()
                            .toUpperCase();
                    String packageLabelB = getPackageManager()
                            .getApplicationLabel(resolveInfo2.activityInfo.applicationInfo).toString()
                            .toUpperCase();
                    if (appRanks.containsKey(packageLabelA) && appRanks.containsKey(packageLabelB)) {
                        return appRanks.get(packageLabelA).compareTo(appRanks.get(packageLabelB));
                    } else if (appRanks.containsKey(packageLabelA)) {
                        return -1;
                    } else if (appRanks.containsKey(packageLabelB)) {
                        return 1;
                    }
                    return 0;
                }
            });

            final ScrollView scrAllApps = new ScrollView(this);
            LinearLayout.LayoutParams scrLparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // addContentView adds the picker on top of the layout set in onCreate, without
            // replacing it.
            this.addContentView(scrAllApps, scrLparams);

            final LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            scrAllApps.addView(linearLayout);

            final TextView textView = new TextView(this);
            textView.setPadding(25, 35, 0 ,25);
            textView.setTextSize(15f);
            textView.setBackgroundColor(Color.parseColor("white"));
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout.addView(textView);

            // A button's id is its index into the sorted resolveInfos, and the id -1 marks the
            // close button shown when no app was found.
            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int buttonId = view.getId();

                    // Closing here finishes the activity and clears the stored values, without
                    // delivering any response.
                    if (buttonId == -1) {
                        finish();
                        PreferenceStore.clear(getApplicationContext());
                        return;
                    }
                    // Setting the class name makes the intent explicit, so the chosen app opens
                    // without the system chooser.
                    intent.setClassName(resolveInfos.get(buttonId).activityInfo.packageName,
                            resolveInfos.get(buttonId).activityInfo.name);

                    // The app is launched only on API 16 and above. Below that, the click sets the
                    // class name and does nothing else.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        PreferenceStore.putString("selectedApp",
                                resolveInfos.get(buttonId).activityInfo.packageName);
                        Log.d(TAG, "Selected app package: " + getPackageManager()
                                .getApplicationLabel(resolveInfos.get(buttonId).activityInfo.applicationInfo).toString());

                        PreferenceStore.putBoolean("PAYMENT_IN_PROGRESS", true);
                        startActivityForResult(intent, 1);
                    }
                }
            };

            // With no app able to open the payLink, the heading changes and a single close button
            // is added.
            if (resolveInfos.size() == 0) {
                textView.setText(R.string.CFUPI_text_noUpiApp);

                Button button = new Button(this);
                button.setText(R.string.CFUPI_buttonText_noUpiApp);
                button.setOnClickListener(clickListener);
                button.setLayoutParams(scrLparams);
                // This id sends the click into the close branch of clickListener.
                button.setId(-1);
                linearLayout.addView(button);
            } else {
                textView.setText(R.string.CFUPI_text_upiAppExists);
            }

            final LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.VERTICAL);

            // Icon size scaled to the screen width
            int adjustedIconSize = 0;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The icon takes 12% of the screen width, using integer math. For example, 1080 px
            // gives 1080 * 12 / 100 = 129 px.
            adjustedIconSize = displayMetrics.widthPixels * 12 / 100;

            // Adding a separator to the top of layout
            View separator = new View(this);
            separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2,
                    Gravity.CENTER));
            separator.setBackgroundColor(Color.GRAY);
            rowLayout.addView(separator);

            // The list is already sorted at this point, so each id matches the position that
            // clickListener looks up in resolveInfos.
            int id = 0;
            // For each apps, create a layout row
            for (ResolveInfo info : resolveInfos) {
                final ActivityInfo activity = info.activityInfo;

                Drawable icon = activity.loadIcon(packageManager);
                icon.setBounds(0, 0, adjustedIconSize, adjustedIconSize);

                // Creating new button for the app
                Button button = new Button(this);
                button.setCompoundDrawables(icon, null, null, null);
                button.setId(id++);
                button.setOnClickListener(clickListener);
                // The leading spaces put a gap between the icon drawable and the label.
                button.setText(String.format("       %s", packageManager.getApplicationLabel(activity.applicationInfo)));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                } else {
                    button.setGravity(Gravity.START);
                }
                button.setMinWidth(50);
                button.setPadding(40, 40, 40, 40);
                button.setTextSize(16f);
                button.setTextColor(Color.parseColor("black"));
                button.setBackgroundColor(Color.parseColor("white"));
                button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));

                // Creating new separator for the row
                separator = new View(this);
                separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2,
                        Gravity.CENTER));
                separator.setBackgroundColor(Color.GRAY);

                rowLayout.addView(button);
                rowLayout.addView(separator);
            }
            linearLayout.addView(rowLayout);
        }
    }

    /**
     * Starts a fresh round of polling. It picks the verify endpoint by stage and resets
     * retryCount, so the retry cap of VerificationListener counts from zero for each call.
     */
    private void verifyPayment() {
        String endPoint;
        Log.d(TAG, "verifying Payment ....");
        retryCount = 0;
        if (CFPaymentService.getStage(this).equals("PROD")) {
            endPoint = this.getText(R.string.endpoint_upi_verify_prod).toString();
        } else {
            endPoint = this.getText(R.string.endpoint_upi_verify_test).toString();
        }
        requestVerification(endPoint);
    }

    /**
     * The first call comes from verifyPayment and later calls come from VerificationRetry, all
     * with the same endPoint. Each call posts one request with a new VerificationListener, which
     * decides whether to deliver or to poll again.
     */
    void requestVerification(final String endPoint) {
        // On a retry the dialog from the first call is still showing, so only the request is sent
        // again.
        if (!verificationInProgress) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Confirming Payment");
            progressDialog.setMessage("Please wait while we confirm you payment...");
            verificationInProgress = true;
            progressDialog.setCancelable(false);
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    verificationInProgress = false;
                }
            });
            progressDialog.show();
        }

        RequestQueue queue = Volley.newRequestQueue(this);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, endPoint,
                new VerificationListener(this, endPoint), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error or timeout ends polling at once: the failure is delivered with
                // no further retry and no toast.
                progressDialog.dismiss();
                error.printStackTrace();
                handleFailure("Unable to verify payment.",
                        PreferenceStore.getString("selectedApp"), false,
                        true,false);
            }
        }) {
            /**
             * Passing the order, app and transaction ids as Post Params.
             * */
            @Override
            protected Map<String, String> getParams() {
                Log.d(TAG, "Payment verification params");
                Map<String, String> params = new HashMap<>();

                // These three identify the order and the transaction that createOrder stored.
                String orderId = PreferenceStore.getString("orderId"),
                        appId = PreferenceStore.getString("appId"),
                        transactionId = PreferenceStore.getString("transactionId");

                params.put("orderId", orderId);
                Log.d(TAG, "orderId" + orderId);

                params.put("appId", appId);
                Log.d(TAG, "appId" + appId);

                params.put("transactionId", transactionId);
                Log.d(TAG, "transactionId" + transactionId);

                return params;
            }

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Log.d(TAG, "Verify Request Header : ");

                // The token is the jwtToken that createOrder saved from the order response.
                String authorization = "Bearer ".concat(PreferenceStore.getString("token"));
                Map<String, String> headers = super.getHeaders();
                Map<String, String> requestHeaders = new HashMap<>();

                // Any Authorization header from the superclass is removed before merging, so the
                // Bearer token is the only Authorization value sent.
                headers.remove("Authorization");
                requestHeaders.put("Authorization", authorization);
                // The token itself is kept out of the log
                Log.d(TAG, "Authorization :Bearer <hidden>");
                requestHeaders.putAll(headers);

                return requestHeaders;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Caching is off, so every poll reaches the server instead of getting back an earlier
        // status.
        queue.getCache().remove(endPoint);
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                20 * 1000,
                0,
                1.0f));
        VolleyQueues.stopWhenFinished(queue);
        queue.add(stringRequest);

    }

    /**
     * Clears every stored value, including PAYMENT_IN_PROGRESS and the ids, before passing the
     * result on. After this, PreferenceStore holds nothing from this payment.
     */
    void deliverResponse(Map<String, String> response) {
        PreferenceStore.clear(getApplicationContext());
        CFPaymentService.getCFPaymentServiceInstance().onCFResponseReceived(this, response);
    }

    /**
     * Builds a FAILED response with message as txMsg. The flags then choose, in this order,
     * whether to show a toast, whether to start server verification, and whether to deliver the
     * failure at once. When shouldRetryVerify is true, the verification outcome decides what is
     * delivered later.
     */
    final void handleFailure(String message, String selectedApp, boolean shouldRetryVerify,
                              boolean shouldDeliverResponse, boolean shouldShowToast) {
        HashMap<String, String> failureResponse = new HashMap<>();

        failureResponse.put("txMsg", message);
        failureResponse.put("txStatus", "FAILED");
        Log.d(TAG, "failureResponse = " + message);

        if (shouldShowToast) {
            ToastHelper.show(this, "Payment failed.");
        }

        if (shouldRetryVerify) {
            verifyPayment();
        }
        if (shouldDeliverResponse) {
            deliverResponse(failureResponse);
        }
    }

    /**
     * Only txStatus CANCELLED is delivered; the message and the app name are only logged.
     */
    private void handleCancel(String message, String cancelledApp, boolean shouldDeliverResponse) {
        Log.d(TAG, "message = " + message);
        Log.d(TAG, "cancelled App = " + cancelledApp);

        HashMap<String, String> cancelResponse = new HashMap<>();
        cancelResponse.put("txStatus", "CANCELLED");

        if (shouldDeliverResponse) {
            deliverResponse(cancelResponse);
        }
    }

    /**
     * Exits with a CANCELLED result. When CFPaymentService asks for confirmation, nothing happens
     * until the user presses Yes, and No leaves the payment open.
     */
    @Override
    public void onBackPressed() {
        final CFPaymentService service = CFPaymentService.getCFPaymentServiceInstance();
        if (service.getConfirmOnExit(this)) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Exiting payment")
                    .setMessage("Are you sure you want to exit payment?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PreferenceStore.clear(getApplicationContext());
                            Log.d(TAG, "onBackPressed");
                            handleCancel("Payment Cancelled", null, true);
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        } else {
            PreferenceStore.clear(getApplicationContext());
            Log.d(TAG, "onBackPressed");
            handleCancel("Payment Cancelled", null, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfupipayment);

        try {
            // Show the Up button in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Action bar not available");
        }

        // An orientation of 0 means portrait, and any other value means landscape.
        if (CFPaymentService.getCFPaymentServiceInstance().getOrientation(this) == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        Bundle extrasBundle = getIntent().getExtras();
        Log.d(TAG, "Getting values from extras bundle");
        if (extrasBundle != null && !extrasBundle.isEmpty()) {

            // Only extras with a non-null string value are stored. These become the order
            // parameters that createOrder sends.
            for (String key : extrasBundle.keySet()) {
                if (extrasBundle.getString(key) != null) {
                    Log.d(TAG, "Extra received : " + key);
                    PreferenceStore.putString(key, extrasBundle.getString(key));
                }
            }
        }

        // Keys must be upper case, because the comparator upper-cases each label before looking it
        // up.
        appRanks = new HashMap<>();
        appRanks.put("TEZ", 1);
        appRanks.put("GOOGLE PAY", 1);
        appRanks.put("BHIM", 2);
        appRanks.put("PHONEPE", 3);
        appRanks.put("PAYTM", 4);
        appRanks.put("WHATSAPP", 5);

        // This runs last, so that the extras and appRanks are in place before the order request
        // and the picker use them.
        createOrder();
    }

    /**
     * Handles the reply from the UPI app, which arrives as a "response" extra of key=value pairs
     * joined by &. A missing reply is a cancel and a success goes to server verification. Any
     * other status from a listed package counts as a failure when a txnId is present and as a
     * cancel when it is not. Any other status from an unlisted package is verified.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clearing the flag here means a later createOrder posts a new order instead of reopening
        // the old payLink.
        PreferenceStore.putBoolean("PAYMENT_IN_PROGRESS", false);
        String selectedApp = PreferenceStore.getString("selectedApp");

        if (data == null || data.getExtras() == null || data.getExtras().get("response") == null) {
            Log.d(TAG, "Cancelled from UPI app");
            Log.d(TAG, "Scenario response null");
            ToastHelper.show(this, "Payment Cancelled, Try again");
            // With a preset client there is no picker, so the cancel is delivered. Without one,
            // the picker views are still on screen and the user can pick again.
            handleCancel("Cancelled from UPI app", PreferenceStore.getString("selectedApp"),
                    !PreferenceStore.getString("upiClientPackage").isEmpty());
            return;
        }

        String response = (String) data.getExtras().get("response");

        String[] responseArray = new String[0];
        String status = "FAILED";
        String txnId = null;

        try {
            responseArray = response.split("\\&");
        } catch (NullPointerException e) {
            e.printStackTrace();
            handleFailure("Unexpected Response", PreferenceStore
                            .getString("selectedApp"), true
                    ,false, true);
        }

        try {
            // Each pair is URL-decoded and split on "=". For example, "txnId=AB12&Status=FAILURE"
            // gives txnId "AB12" and status "FAILURE". A key with no "=" gets a null value, which
            // can leave status null.
            for (String responseElement : responseArray) {
                String[] equalStr = responseElement.split("=");
                String key = URLDecoder.decode(equalStr[0], "UTF-8");
                String value = null;

                if (equalStr.length > 1) {
                    value = URLDecoder.decode(equalStr[1], "UTF-8");
                }

                // Keys match whatever their case, so "status" and "STATUS" are both read.
                if (key.equalsIgnoreCase("Status")) {
                    status = value;
                }
                if (key.equalsIgnoreCase("txnId")) {
                    txnId = value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Payment Failed");
            Log.d(TAG, "Scenario Unable to parse application response");
            handleFailure("Unable to parse application response", selectedApp,
                    true, false, true);
            return;
        }

        // A success is not trusted as it stands: it falls through to verifyPayment below.
        if (status != null && status.equalsIgnoreCase("SUCCESS")) {
            Log.d(TAG, "Handling success or no status");
        } else {
            Log.d(TAG, "Handling all non success scenarios");
            // For an empty or unlisted app the reply is not relied on, and the server decides the
            // outcome.
            if (selectedApp == null || selectedApp.isEmpty()
                    || !UPI_PACKAGES.contains(selectedApp)) {
                Log.d(TAG, "Non popular app");
                verifyPayment();
                return;
            } else {
                Log.d(TAG, "Known App package:" + selectedApp);
                // A real txnId means the app ran a transaction that did not succeed. handleFailure
                // then shows a toast and starts verification instead of delivering FAILED.
                if (txnId != null && !NULL_VALUES.contains(txnId.toLowerCase())) {
                    Log.d(TAG, "Payment failed in UPI app");
                    handleFailure("Payment failed in UPI app", selectedApp,
                            true, false, true);
                } else {
                    // A missing txnId, or one of "null" or "undefined", is read as the user
                    // backing out inside the app.
                    Log.d(TAG, "Cancelled in UPI app");
                    ToastHelper.show(this, "Payment Cancelled");
                    handleCancel("Payment cancelled in UPI app", selectedApp,
                            !PreferenceStore.getString("upiClientPackage").isEmpty());
                }
                return;
            }
        }

        // Only the success path reaches this line; every other branch has already returned.
        verifyPayment();
    }

    /**
     * The Up button is handled exactly like Back, so it goes through the same confirmation and
     * cancel.
     */
    @Override
    public boolean onNavigateUp() {
        onBackPressed();
        return true;
    }

    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    /**
     * Registers this activity with PaymentLifecycleHub as the current one each time it becomes
     * visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        PaymentLifecycleHub.getInstance().setCurrentActivity(this);
    }
}
