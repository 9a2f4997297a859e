/*
 * Runs a UPI payment through the Google Pay in-app client. String intent extras are saved to
 * PreferenceStore, the device is checked for UPI readiness, and an order is created by a form POST
 * to a stage-specific endpoint. The payment request returned by that POST is then launched, and
 * the result is confirmed by a second POST that carries a Bearer token. Order creation stores
 * transactionId, the JWT token and the request for the later steps. The PAYMENT_IN_PROGRESS flag
 * marks the span while the payment sheet is open. Failures and cancellation end in
 * finishWithResult, which hands a map with txStatus to CFPaymentService.
 */
package com.dorlera.cashfreesdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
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
import com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient;
import com.google.android.apps.nbu.paisa.inapp.client.api.Wallet;
import com.google.android.apps.nbu.paisa.inapp.client.api.WalletUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayActivity extends AppCompatActivity {
    final static String TAG = GooglePayActivity.class.getName();
    /**
     * Google Pay client created in onCreate and used both for the readiness check and for
     * launching the payment sheet.
     */
    private PaymentsClient paymentsClient;
    /**
     * Set back to zero by verifyPayment each time a verification starts.
     */
    int retryCount = 0;
    /**
     * Order-creation URL chosen from the stage in onCreate and read only once the readiness check
     * returns true.
     */
    private String orderEndpoint;
    /**
     * Holds the most recent dialog: createOrder and requestVerification each replace it, and the
     * response handlers and onDestroy dismiss whatever it holds at that moment.
     */
    ProgressDialog progressDialog;
    /**
     * True while the confirmation dialog is up, so a repeated requestVerification call reuses it
     * instead of stacking a second dialog; the dialog's dismiss listener clears it.
     */
    private boolean confirmingPayment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfupipayment);
        // getSupportActionBar can return null, which requireNonNull turns into an exception that
        // is caught and only logged, so the screen still opens without up navigation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            } catch (Exception ex) {
                Log.d(TAG, "Action bar not available");
            }
        }
        // An orientation value of 0 locks portrait; every other value locks landscape.
        if (CFPaymentService.getCFPaymentServiceInstance().getOrientation(this) == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        Bundle extras = getIntent().getExtras();
        Log.d(TAG, "Getting values from extras bundle");
        // Copies each extra whose value is a String into PreferenceStore under its own key;
        // Bundle.getString returns null for non-string values, so those are skipped. These stored
        // keys are what the order and verification requests read back later.
        if (extras != null && !extras.isEmpty()) {
            for (String key : extras.keySet()) {
                if (extras.getString(key) != null) {
                    Log.d(TAG, "Extra received : " + key);
                    PreferenceStore.putString(key, extras.getString(key));
                }
            }
        }
        // PROD selects the production endpoint; TEST and any other stage value both use the test
        // endpoint.
        if (CFPaymentService.getStage(this).equals("PROD")) {
            orderEndpoint = this.getText(R.string.endpoint_upi_prod).toString();
        } else if (CFPaymentService.getStage(this).equals("TEST")) {
            orderEndpoint = this.getText(R.string.endpoint_upi_test).toString();
        } else {
            orderEndpoint = this.getText(R.string.endpoint_upi_test).toString();
        }
        paymentsClient = Wallet.getPaymentsClient();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // The flag is set just before the payment sheet is launched, so while it is true a restart
        // of this activity does not begin a second readiness check and order; onBackPressed and
        // onActivityResult clear it.
        Boolean isPaymentInProcess = PreferenceStore.getBoolean("PAYMENT_IN_PROGRESS");
        if (!isPaymentInProcess) {
            PaymentLifecycleHub.getInstance().register(this);
            checkReadyToPay();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registration with the hub lasts from onStart or onActivityResult until the next pause.
        PaymentLifecycleHub.getInstance().unregister(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a dialog that is still showing from outliving the activity's
        // window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag lets the next launch of this activity run the full flow in onStart
        // instead of skipping it.
        PreferenceStore.putBoolean("PAYMENT_IN_PROGRESS", false);
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Registers again because launching the payment sheet paused this activity, and onPause
        // unregistered it.
        PaymentLifecycleHub.getInstance().register(this);
        // The payment sheet has returned, so the in-progress flag is cleared whatever the outcome.
        PreferenceStore.putBoolean("PAYMENT_IN_PROGRESS", false);
        // Only request code 0, the one passed to loadPaymentData, is handled; other request codes
        // or result codes do nothing.
        switch (requestCode) {
            case 0:
                switch (resultCode) {
                    case RESULT_OK:
                        Log.d(TAG, "Payment RESULT_OK");
                        // The returned payment data is only logged; verification works from the
                        // transactionId and token stored at order creation.
                        String paymentData = WalletUtils.getPaymentDataFromIntent(data);
                        Log.d(TAG, "Payment Data " + paymentData);
                        verifyPayment();
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.d(TAG, "RESULT_CANCELED");
                        onPaymentCancelled();
                        break;
                    case Activity.RESULT_FIRST_USER:
                        // A missing errorCode extra defaults to 8, which handleErrorCode reports
                        // as a Google Pay internal error.
                        final int errorCode = data.getIntExtra("errorCode", 8);
                        Log.d(TAG, "RESULT_FIRST_USER");
                        handleErrorCode(errorCode);
                        break;
                }
                break;
        }
    }

    /**
     * Shows a non-cancelable progress dialog and POSTs the stored order details as a form. On an
     * OK status it saves the transaction data and opens the Google Pay sheet with request code 0;
     * otherwise it reports a failure with a toast.
     */
    private void createOrder(String url) {
        progressDialog = new ProgressDialog(GooglePayActivity.this);
        Log.d(TAG, "Order creation request");
        progressDialog.setTitle("Initiating Payment");
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Order Create Resp received");
                        progressDialog.dismiss();
                        try {
                            // The body is trimmed before parsing; a missing status, transactionId,
                            // jwtToken or gpay key throws JSONException and ends in the generic
                            // failure below.
                            JSONObject jsonResponse = new JSONObject(response.trim());
                            if (jsonResponse.get("status").equals("OK")) {
                                Log.d(TAG, "Order created successfully");
                                // These values feed later steps: requestVerification reads
                                // transactionId and the token, and the flag stops onStart from
                                // restarting the flow while the sheet is open.
                                PreferenceStore.putString("transactionId", jsonResponse.getString("transactionId"));
                                PreferenceStore.putString("token", jsonResponse.getString("jwtToken"));
                                String gpay = jsonResponse.getString("gpay");
                                PreferenceStore.putString("gpay", gpay);
                                PreferenceStore.putBoolean("PAYMENT_IN_PROGRESS", true);
                                paymentsClient.loadPaymentData(GooglePayActivity.this, gpay, 0);
                            } else {
                                Log.d(TAG, "Order creation failed");
                                // The server's own message is passed on as txMsg.
                                handleFailure(jsonResponse.getString("message"), true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handleFailure("Unable to process this request", true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Log.e(TAG, "Volley error during Order creation");
                        handleFailure("Unable to create order.", true);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Every value comes from PreferenceStore, where onCreate saved the launching
                // intent's string extras under their own keys.
                Map<String, String> params = new HashMap<>();
                Log.d(TAG, "Order Creation Params : ");
                params.put("paymentMode", PreferenceStore.getString("paymentMode"));
                Log.d("paymentMode", PreferenceStore.getString("paymentMode"));
                params.put("orderId", PreferenceStore.getString("orderId"));
                Log.d("orderId", PreferenceStore.getString("orderId"));
                params.put("orderCurrency", PreferenceStore.getString("orderCurrency"));
                Log.d("orderCurrency", PreferenceStore.getString("orderCurrency"));
                params.put("source",PreferenceStore.getString("source"));
                Log.d("source", PreferenceStore.getString("source"));
                params.put("paymentModes", PreferenceStore.getString("paymentModes"));
                Log.d("paymentModes", PreferenceStore.getString("paymentModes"));
                params.put("orderNote", PreferenceStore.getString("orderNote"));
                Log.d("orderNote", PreferenceStore.getString("orderNote"));
                params.put("appId", PreferenceStore.getString("appId"));
                Log.d("appId", PreferenceStore.getString("appId"));
                params.put("tokenData", PreferenceStore.getString("tokenData"));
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

            // Declares the body as URL-encoded form data in UTF-8, the form in which Volley sends
            // the getParams map.
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Removing any cached entry and disabling caching makes each call reach the server; the
        // policy gives a 20-second timeout and zero retries, so the POST is sent once.
        queue.getCache().remove(url);
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyQueues.stopWhenFinished(queue);
        queue.add(stringRequest);
    }

    /**
     * Posts orderId, appId and transactionId to the verify URL with the stored token as a Bearer
     * header, and hands the response to VerifyResponseListener along with this activity and the
     * URL. The dialog is created only when none is confirming, but the request is sent on every
     * call.
     */
    final void requestVerification(String url) {
        if (!confirmingPayment) {
            progressDialog = new ProgressDialog(GooglePayActivity.this);
            progressDialog.setTitle("Confirming Payment");
            progressDialog.setMessage("Please wait while we confirm you payment...");
            confirmingPayment = true;
            progressDialog.setCancelable(false);
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    confirmingPayment = false;
                }
            });
            progressDialog.show();
        }
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new VerifyResponseListener(this, url), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // showToast is false here, so a network failure during verification reports FAILED
                // without a toast.
                handleFailure("Volley request error" + error.getMessage(), false);
            }
        }) {
            @Override
            protected Map<String, String> getParams()
            {
                Log.d(TAG, "Payment verification params");
                Map<String, String>  params = new HashMap<>();
                String orderId = PreferenceStore.getString("orderId");
                String appId = PreferenceStore.getString("appId");
                String transactionId = PreferenceStore.getString("transactionId");
                params.put("orderId", orderId);
                Log.d(TAG, "orderId" + orderId);
                params.put("appId", appId);
                Log.d(TAG, "appId"+ appId);
                params.put("transactionId", transactionId);
                Log.d(TAG, "transactionId"+ transactionId);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Log.d(TAG, "Verify Request Header : ");
                // For a stored token abc the header value becomes Bearer abc.
                String token = "Bearer ".concat(PreferenceStore.getString("token"));
                Map<String, String> headers = super.getHeaders();
                Map<String, String> requestHeaders = new HashMap<String, String>();
                // Any Authorization entry from the base headers is removed before merging, so the
                // stored token is the one sent.
                headers.remove("Authorization");
                requestHeaders.put("Authorization", token);
                requestHeaders.putAll(headers);
                return requestHeaders;
            }
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        queue.getCache().remove(url);
        stringRequest.setShouldCache(false);
        // Same single-attempt, uncached setup as order creation: 20-second timeout and no retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyQueues.stopWhenFinished(queue);
        queue.add(stringRequest);
    }


    /**
     * Re-initializes PreferenceStore with the application context, then hands the activity and the
     * result map to CFPaymentService; every failure and the cancellation path end here.
     */
    void finishWithResult(Map<String, String> data) {
        PreferenceStore.init(getApplicationContext());
        CFPaymentService.getCFPaymentServiceInstance().onCFResponseReceived(this, data);
    }

    private void handleErrorCode(int statusCode) {
        // Each known code maps to its own message; for example 409 gives "Buyer account error.",
        // and any unlisted code such as 7 gives "Unable to process payment."
        switch (statusCode) {
            case 412:
                Log.d(TAG, "ERROR_CODE_UNSUPPORTED_API_VERSION");
                handleFailure("Unsupported API version.", false);
                break;
            case 8:
                Log.d(TAG, "INTERNAL_ERROR");
                handleFailure("GPay Internal error. Unable to process payment.", false);
                break;
            case 10:
                Log.d(TAG, "DEVELOPER_ERROR");
                handleFailure("Developer error.", false);
                break;
            case 405:
                Log.d(TAG, "ERROR_CODE_MERCHANT_ACCOUNT_ERROR");
                handleFailure("Merchant account error.", false);
                break;
            case 409:
                Log.d(TAG, "ERROR_CODE_BUYER_ACCOUNT_ERROR");
                handleFailure("Buyer account error.", false);
                break;
            default:
                Log.d(TAG, "UNKNOWN_ERROR Status code : " + statusCode);
                handleFailure("Unable to process payment.", false);
                break;
        }

    }

    /**
     * Asks Google Pay whether UPI is usable, with a request for API version 2.0 that lists one UPI
     * method. Only a true result leads to createOrder; false, a task failure or a JSON error each
     * report FAILED without a toast.
     */
    private void checkReadyToPay() {
        final JSONObject isReadyToPayJson;
        JSONArray allowedPaymentMethods;
        try {
            isReadyToPayJson = new JSONObject();
            isReadyToPayJson.put("apiVersion", 2);
            isReadyToPayJson.put("apiVersionMinor", 0);
            allowedPaymentMethods = new JSONArray();
            JSONObject upiPaymentMethod = new JSONObject();
            upiPaymentMethod.put("type", "UPI");
            allowedPaymentMethods.put(upiPaymentMethod);
            isReadyToPayJson.put("allowedPaymentMethods", allowedPaymentMethods);
            Task<Boolean> task =
                    paymentsClient.isReadyToPay(this, isReadyToPayJson.toString());
            task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(@NonNull Task<Boolean> task) {
                    try {
                        // getResult rethrows a task failure as the RuntimeException caught below,
                        // which gives the generic unknown-error message.
                        Boolean result = task.getResult(RuntimeException.class);
                        if (result) {
                            createOrder(orderEndpoint);
                        } else {
                            handleFailure(
                                    "Either you don't have gpay app or it has not been configure with your bank",
                                    false);
                        }
                    } catch (RuntimeException exception) {
                        handleFailure("Unknown Error Occurred.", false);
                    }
                }
            });
        } catch (JSONException exception) {
            exception.printStackTrace();
            handleFailure(exception.getMessage(), false);
        } catch (NoSuchAlgorithmException exception) {
            exception.printStackTrace();
            handleFailure(exception.getMessage(), false);
        }
    }

    /**
     * Reports txStatus FAILED with message as txMsg. When showToast is true, a "Payment
     * failed." toast is shown first.
     */
    final void handleFailure(String message, boolean showToast) {
        // The map always carries both txMsg and txStatus, unlike the cancellation map.
        Map<String, String> response = new HashMap<>();
        response.put("txMsg", message);
        response.put("txStatus", "FAILED");
        Log.d(TAG, "failureResponse = " + message);
        if (showToast) {
            ToastHelper.show(this, "Payment failed.");
        }
        finishWithResult(response);
    }

    private void verifyPayment() {
        Log.d(TAG, "verifying Payment ....");
        String verifyEndpoint;
        // Each new verification starts with the retry count back at zero.
        retryCount = 0;
        // Same stage rule as onCreate: PROD uses the production verify URL, and any other stage
        // uses the test one.
        if (CFPaymentService.getStage(this).equals("PROD")) {
            verifyEndpoint = this.getText(R.string.endpoint_upi_verify_prod).toString();
        } else if (CFPaymentService.getStage(this).equals("TEST")) {
            verifyEndpoint = this.getText(R.string.endpoint_upi_verify_test).toString();
        } else {
            verifyEndpoint = this.getText(R.string.endpoint_upi_verify_test).toString();
        }
        requestVerification(verifyEndpoint);
    }

    private void onPaymentCancelled() {
        // The message is only logged; the map sent on carries txStatus CANCELLED and no txMsg.
        String message = "Unable to process payment.";
        Log.d(TAG, "message = " + message);
        Map<String, String> response = new HashMap<>();
        response.put("txStatus", "CANCELLED");
        finishWithResult(response);
    }
}
