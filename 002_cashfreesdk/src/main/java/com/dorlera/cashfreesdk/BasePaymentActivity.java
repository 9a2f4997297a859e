/*
 * Runs the payment flow shared by the payment screens. On creation, string extras are copied into
 * CashFreePrefs, which is loaded from disk in onStart and saved in onStop. startPayment posts the
 * create-order request. orderListener stores the returned transactionId and token, then calls the
 * subclass's onOrderCreated. verifyPayment sends status checks whose responses go to
 * VerificationListener, which may schedule further checks. Cancel, failure and final verification
 * all end in returnResult, which clears the stored values and passes a single map to
 * CFPaymentService.
 */
package com.dorlera.cashfreesdk;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlera.cashfreesdk.api.CreateOrderApi;
import com.dorlera.cashfreesdk.api.VerifyOrderApi;
import com.dorlera.cashfreesdk.storage.CashFreePrefs;
import com.dorlera.cashfreesdk.storage.ToastUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the payment screens. It copies intent extras into CashFreePrefs, creates the order,
 * polls verification and hands one result map to CFPaymentService. Subclasses act on the created
 * order.
 */
public abstract class BasePaymentActivity extends AppCompatActivity {

    /**
     * Holds the runtime class name, so logs from a subclass carry the subclass's name;
     * VerificationListener logs under it too.
     */
    protected final String logTag = this.getClass().getName();
    protected ProgressDialog progressDialog;
    /**
     * Read and incremented by VerificationListener to cap status checks; it starts at 0.
     */
    int retryCount;
    /**
     * True from showProgress until the dialog's dismiss listener runs; verifyPayment checks it so
     * that repeated checks do not open a second dialog.
     */
    protected boolean progressShowing;
    /**
     * verifyPayment passes this field, not startPayment's argument of the same name, to
     * VerifyOrderApi, where it picks the status path and the extra parameters.
     */
    protected CreateOrderApi.PaymentMode paymentMode;


    /**
     * Any orientation other than 0 gives landscape. Without an action bar, requireNonNull throws,
     * and the exception is only logged.
     */
    public static void setScreenOrientation(AppCompatActivity activity, int orientation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Objects.requireNonNull(activity.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            } catch (Exception e) {
                Log.d(activity.getClass().getName(), "Action bar not available");
            }
        }
        if (orientation == 0) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * The flag is stored as the string "true" and is removed by clearApiCallInProgress when a
     * verification response or any request error arrives.
     */
    private void markApiCallInProgress() {
        CashFreePrefs.setString("API_CALL_IN_PROGRESS", "true");
    }

    @Override
    public void onBackPressed() {
        // With confirmation on, the payment is cancelled only on "Yes"; "No" closes the dialog and
        // the screen stays as it was.
        if (CFPaymentService.getCFPaymentServiceInstance().getConfirmOnExit()) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Exiting payment")
                    .setMessage("Are you sure you want to exit payment?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            CashFreePrefs.clearAll(getApplicationContext());
                            Log.d(logTag, "onBackPressed");
                            cancelPayment();
                        }

                    })
                    .setNegativeButton("No", null)
                    .show();
        } else {
            CashFreePrefs.clearAll(getApplicationContext());
            Log.d(logTag, "onBackPressed");
            cancelPayment();
        }
    }

    /**
     * Copies only extras whose value is a String, since Bundle.getString gives null for other
     * types. A null or empty bundle stores nothing, not even the currency default.
     */
    protected void readIntentExtras(){
    Bundle extras = getIntent().getExtras();
        Log.d(logTag, "Getting values from extras bundle");

        if (extras != null && !extras.isEmpty()) {

            for (String key : extras.keySet()) {
                if (extras.getString(key) != null) {
                    Log.d(logTag, "Extra received : " + key);
                    CashFreePrefs.setString(key, extras.getString(key));
                }
            }

            // The INR default is written only when the key is absent from the extras; a present
            // but non-string currency extra leaves no currency stored.
            if (!extras.containsKey("orderCurrency")) {
                // Assume that default currency is Indian Rupee
                CashFreePrefs.setString("orderCurrency", "INR");
            }
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both onCreate overloads read the extras, so the values are stored whichever one the
        // framework calls.
        readIntentExtras();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        readIntentExtras();
    }

    protected void showProgress(String title, String message) {
        // Each call builds a new dialog and drops the reference to any earlier one; because it
        // cannot be cancelled, back cannot close it.
        progressDialog = new ProgressDialog(BasePaymentActivity.this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressShowing = true;
        progressDialog.setCancelable(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                progressShowing = false;
            }
        });
        progressDialog.show();
    }

    /**
     * payment error response
     *
     * @param failureResponse Response from server in case of failure
     * @param toast           To show toast or not
     */
    protected void handleFailure(String failureResponse, boolean toast) {
        Map<String, String> resultMap = new HashMap<>();

        // The result carries the message under txMsg with txStatus FAILED; the toast is shown only
        // when toast is true.
        resultMap.put("txMsg", failureResponse);
        resultMap.put("txStatus", "FAILED");

        Log.d(logTag, "failureResponse = " + failureResponse);

        if (toast) {
            ToastUtils.showToast(this, "Payment failed.");
        }

        this.returnResult(resultMap);
    }

    /**
     * Return the transaction result back to calling activity
     *
     * @param resultMap Map of result
     */
    protected void returnResult(Map<String, String> resultMap) {
        // Remove all stored values
        CashFreePrefs.clearAll(getApplicationContext());
        // Values are cleared before the service is notified, so anything the service triggers
        // afterwards starts with empty stored values.
        CFPaymentService.getCFPaymentServiceInstance().onCFResponseReceived(this, resultMap);
    }

    /**
     * Called only after transactionId, token and PAYMENT_IN_PROGRESS are stored. Any exception it
     * throws reaches orderListener's catch and ends in a failure with a toast.
     */
    protected abstract void onOrderCreated(JSONObject jsonObject) throws JSONException;


    protected void cancelPayment() {
        Log.d(logTag, "message = " + "Unable to process payment.");
        // The map holds only txStatus CANCELLED, with no message.
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("txStatus", "CANCELLED");
        returnResult(resultMap);
    }

    /**
     * Verify payment transaction using orderId
     */
    protected void verifyPayment() {
        Log.d(logTag, "verifying Payment ....");
        this.markApiCallInProgress();
        // When VerificationRetryTask repeats this call, the dialog from the earlier check is still
        // up, so no new one is opened.
        if (!progressShowing) {
            showProgress("Checking", "Please wait while we confirm your payment...");
        }
        VerifyOrderApi verifyOrderApi = new VerifyOrderApi();
        verifyOrderApi.verifyOrder(BasePaymentActivity.this, CFPaymentService.getStage(), paymentMode, verifyListener, errorListener);
    }

    /**
     * Common error handler to be used with all the API call's
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        // Shared by both the create and the verify requests; a network or server error ends the
        // payment as failed, without a toast.
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            progressDialog.dismiss();
            BasePaymentActivity.this.clearApiCallInProgress();
            BasePaymentActivity.this.handleFailure("Unable to process request.", false);
        }
    };

    /**
     * Handles the payment verification response
     */
    Response.Listener<String> verifyListener = new VerificationListener(this);

    /**
     * Creates a new order on the server using the provided parameters
     */
    protected void startPayment(CreateOrderApi.PaymentMode paymentMode) {
        // The argument chooses the create-order path and the PhonePe-only parameters in
        // CreateOrderApi.
        showProgress("Initiating Payment", "Please wait...");
        this.markApiCallInProgress();
        CreateOrderApi createOrderApi = new CreateOrderApi();
        createOrderApi.createOrder(BasePaymentActivity.this, CFPaymentService.getStage(), paymentMode, orderListener, errorListener);
    }


    Response.Listener<String> orderListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String orderResponse) {
            Log.d(logTag, "Order Create Resp: " + orderResponse);
            // The in-progress flag stays set after the order response and is cleared only by a
            // later verification response or error.
            BasePaymentActivity.this.markApiCallInProgress();
            progressDialog.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(orderResponse);
                // A missing status key throws JSONException, and a non-string status never equals
                // "OK"; both end in handleFailure.
                if (jsonObject.get("status").equals("OK")) {
                    Log.d(logTag, "Order created successfully");
                    // VerifyOrderApi later reads transactionId as a form field and sends token as
                    // the Bearer credential.
                    CashFreePrefs.setString("transactionId", jsonObject.getString("transactionId"));
                    CashFreePrefs.setString("token", jsonObject.getString("jwtToken"));
                    CashFreePrefs.setBoolean("PAYMENT_IN_PROGRESS", true);
                    onOrderCreated(jsonObject);
                } else {
                    Log.d(logTag, "Order creation failed");
                    handleFailure(jsonObject.getString("message"), true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handleFailure("Unable to process this request", true);
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with saveToDisk in onStop, so stored values are written when the screen stops and
        // read back when it starts again.
        CashFreePrefs.loadFromDisk(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        CashFreePrefs.saveToDisk(this);

        // Dismissing here runs the dismiss listener and resets progressShowing, so the next
        // verifyPayment opens a fresh dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void clearApiCallInProgress() {
        CashFreePrefs.removeKey("API_CALL_IN_PROGRESS");
    }
}
