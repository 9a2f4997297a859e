/*
 * Runs the shared part of a checkout screen's life. onCreate restores the settings and the order
 * details, taken from the intent or from the saved orderDetails map, and from then on the extras
 * bundle carries the order fields plus the transactionId and token that the gateway returns.
 * startPayment posts the order, stores those two values and passes the answer to
 * handleOrderResponse, which subclasses override to open the payment app. When the app's result is
 * in, onPaymentResult starts verifyPayment; its answer goes to onPaymentStatus, which either polls
 * again or ends the screen through sendResult. onCreate must run before any other method, and
 * methodType must be set before verification starts, because verifyPayment reads its status path.
 */
package com.dorlera.cashfreesdk.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlera.cashfreesdk.a.c.a.ErrorListener;
import com.dorlera.cashfreesdk.a.c.a.SuccessListener;
import com.dorlera.cashfreesdk.a.c.b.VolleyRestImpl;
import com.dorlera.cashfreesdk.data.events.PaymentEventLogger;
import com.dorlera.cashfreesdk.data.local.prefs.PreferencesRepository;
import com.dorlera.cashfreesdk.data.remote.api.AnalyticsClient;
import com.dorlera.cashfreesdk.data.remote.api.AnalyticsListener;
import com.dorlera.cashfreesdk.data.remote.api.PaymentMethod;
import com.dorlera.cashfreesdk.utils.Analytics;
import com.dorlera.cashfreesdk.utils.Logger;
import com.dorlera.cashfreesdk.utils.MessageHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the checkout screens. It loads the order extras, sets the orientation, keeps a
 * PaymentEventLogger session, and asks for confirmation before leaving payment. Through 001's
 * REST client it creates the order, hands it to handleOrderResponse, and verifies the payment,
 * polling until the gateway gives a final status.
 */
public class BaseCheckoutActivity extends AppCompatActivity {

    protected static final String logTag = BaseCheckoutActivity.class.getName();
    protected Bundle extras;
    /**
     * Rebuilt on every onCreate from appId and orderId, so events logged before the screen was
     * recreated are not in the new log; logPaymentEvent sends the whole log each time it is
     * called.
     */
    protected PaymentEventLogger session;
    protected Navigator navigator;
    /**
     * Loaded in onCreate and written back in onStop; it supplies the orientation and confirmOnExit
     * settings and the saved orderDetails map.
     */
    protected PreferencesRepository sessionStore;
    /**
     * startPayment takes its method type as an argument and does not assign this field, so a
     * subclass must set it before onPaymentResult; verifyPayment reads its statusPath and chooses
     * the extra parameters by it.
     */
    protected PaymentMethod.MethodType methodType;
    protected CheckoutState state;
    /** True while a UPI app started from the chooser or as the preferred app is open. */
    protected boolean upiAppLaunched;
    /** True once the order is handed to the payment app, until its result arrives. */
    protected boolean awaitingResult;
    /** Verification polls that came back without a final status; polling stops at 5. */
    int retryCount;
    /**
     * At most one dialog is shown at a time; showProgress keeps an open one instead of stacking a
     * second.
     */
    private ProgressDialog progressDialog;

    protected enum CheckoutState {CREATE, CANCEL, VERIFY, FINISHED}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.init(this);
        navigator = new Navigator();
        // False on a fresh start; after a recreation it is restored from the value that
        // onSaveInstanceState stored.
        awaitingResult = savedInstanceState != null && savedInstanceState.getBoolean("awaitingResult");
        sessionStore = new PreferencesRepository();
        // Must come before getOrientation below, which reads the in-memory values that load fills.
        sessionStore.load(this);
        // Stored value 0 gives portrait and any other value gives landscape; if the stored value
        // is not an Integer the cast in getOrientation throws, and the catch leaves the
        // orientation as it is.
        try {
            if (getOrientation() == 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } catch (Exception e) {
            // keep the current orientation
        }
        // onCreate needs either intent extras or a saved orderDetails map; with neither, extras
        // stays null and the lines below cannot run.
        loadExtras();
        // getIntent().getExtras() returns a copy, so the transactionId and token added at run time
        // are not in it after a recreation and are copied back here from the saved state; before
        // an order exists they come back as null.
        if (savedInstanceState != null) {
            extras.putString("transactionId", savedInstanceState.getString("transactionId"));
            extras.putString("token", savedInstanceState.getString("token"));
        }
        session = new PaymentEventLogger(extras.getString("appId"), "1.4.9.8", extras.getString("orderId"));
    }

    /**
     * Intent extras win; the saved orderDetails map is used only when the intent has no extras or
     * an empty bundle. Example: intent extras {orderId: "A1", orderAmount: "10"} become extras
     * with orderCurrency "INR" added, while the saved-map path adds no currency default.
     */
    protected void loadExtras() {
        Bundle extrasBundle = getIntent().getExtras();
        Logger.log(logTag, "Getting values from extras bundle");
        if (extrasBundle == null || extrasBundle.isEmpty()) {
            if (sessionStore.getMap(this, "orderDetails") != null) {
                if (extrasBundle == null) {
                    extrasBundle = new Bundle();
                }
                for (Map.Entry<String, String> entry : sessionStore.getMap(this, "orderDetails").entrySet()) {
                    extrasBundle.putString(entry.getKey(), entry.getValue());
                }
                this.extras = extrasBundle;
            }
        } else {
            this.extras = extrasBundle;
            if (!extrasBundle.containsKey("orderCurrency")) {
                this.extras.putString("orderCurrency", "INR");
            }
        }
    }

    protected int getOrientation() {
        // The cast needs an Integer in the store; the default 0 means portrait.
        return (int) sessionStore.get("orientation", 0);
    }

    protected boolean isConfirmOnExit() {
        // Defaults to true, so the exit dialog is shown unless false was stored.
        return (boolean) sessionStore.get("confirmOnExit", true);
    }

    protected String getStage() {
        // Any stage other than "TEST", the default "PROD" included, selects the production host in
        // PaymentMethod.baseUrl.
        return extras.getString("stage", "PROD");
    }

    protected void showExitDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Exiting payment")
                .setMessage("Are you sure you want to exit payment?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // exitPayment already sets a CANCELLED result and finishes the screen; the
                        // lines after it only add to the log.
                        navigator.exitPayment(BaseCheckoutActivity.this);
                        // The qualified super call runs AppCompatActivity's back handling and
                        // skips this class's override, which would otherwise open the dialog
                        // again.
                        BaseCheckoutActivity.super.onBackPressed();
                        session.log(Analytics.AnalyticsEvent.NAV_BACK_EXIT);
                        logPaymentEvent(Analytics.PaymentStatus.CANCELLED.toString());
                    }
                })
                .setNegativeButton("No", null).show();
    }

    public void logPaymentEvent(String event) {
        // The event string must match an AnalyticsEvent constant name: valueOf throws
        // IllegalArgumentException for any other text and NullPointerException for null.
        session.log(Analytics.AnalyticsEvent.valueOf(event));
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("eventLog", this.session.toString());
        Logger.log(logTag, "Payment events Logged");
        // No success listener is given; a failed send is only written to the log and never changes
        // the payment's outcome.
        new AnalyticsClient().send(getApplicationContext(), getStage(), postParams, null, new AnalyticsListener() {
            @Override
            public void onError(String errorMessage) {
                Logger.log(logTag, "Analytics Error: " + errorMessage);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Writes the in-memory settings to the preferences file so that they outlive the process.
        sessionStore.save(this);
    }

    @Override
    public void onBackPressed() {
        if (isConfirmOnExit()) {
            this.showExitDialog();
        } else {
            navigator.exitPayment(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("awaitingResult", awaitingResult);
        // These two are read back in onCreate, since the intent extras alone do not hold them.
        outState.putString("transactionId", extras.getString("transactionId"));
        outState.putString("token", extras.getString("token"));
    }

    /**
     * Same mapping as onCreate: 0 means portrait and any other value landscape, for callers that
     * are not checkout screens.
     */
    public static void applyOrientation(Activity activity, int orientation) {
        if (orientation == 0) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Hands the result to the merchant's onActivityResult and closes the screen.
     */
    public static void sendResult(Activity activity, Map<String, String> result) {
        Intent resultIntent = new Intent();
        for (Map.Entry<String, String> entry : result.entrySet()) {
            // Each map entry becomes a string extra; txStatus is the only field that tells
            // success, failure and cancellation apart.
            resultIntent.putExtra(entry.getKey(), entry.getValue());
        }
        // RESULT_OK is set for every outcome, including FAILED and CANCELLED.
        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }

    private void showProgress(String title, String message) {
        // Returns early while a dialog is open, so the first title and message stay: each
        // verification retry reuses the dialog left open by the previous poll.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // Not cancellable, so the back key cannot remove it while a gateway call is pending.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected void clearPendingState() {
        // Only the progress dialog is dismissed; awaitingResult and upiAppLaunched keep their
        // values.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** The jwtToken of the created order, which the gateway expects as the Bearer token. */
    protected String getCheckoutToken() {
        // Before an order is created this is "", and the header sent is "Bearer " with nothing
        // after it.
        return extras.getString("token", "");
    }

    /**
     * Ends the payment as FAILED with message as txMsg; with toast, the message is shown too.
     */
    protected void showError(String message, boolean toast) {
        clearPendingState();
        Logger.log(logTag, "failureResponse = " + message);
        if (toast) {
            MessageHelper.showMessage(this, message);
        }
        Map<String, String> result = new HashMap<>();
        result.put("txStatus", "FAILED");
        result.put("txMsg", message);
        sendResult(this, result);
    }

    protected void onPaymentCancelled() {
        // The result carries only txStatus CANCELLED, with no txMsg.
        logPaymentEvent(Analytics.PaymentStatus.CANCELLED.toString());
        Map<String, String> result = new HashMap<>();
        result.put("txStatus", "CANCELLED");
        sendResult(this, result);
    }

    /**
     * Creates the order on the gateway from the extras. On status OK the transaction id and token
     * join the extras and the order goes to handleOrderResponse.
     */
    protected void startPayment(PaymentMethod.MethodType methodType) {
        showProgress("Initiating Payment", "Please wait...");
        HashMap<String, String> params = new HashMap<>();
        // Bundle.getString returns null for missing keys and for values that are not strings, so
        // only string extras are posted as form fields.
        for (String key : extras.keySet()) {
            if (extras.getString(key) != null) {
                params.put(key, extras.getString(key));
            }
        }
        new VolleyRestImpl().post(this, PaymentMethod.baseUrl(getStage()) + methodType.orderPath, new HashMap<String, String>(), params,
                new SuccessListener() {
                    @Override
                    public void onSuccess(String response) {
                        clearPendingState();
                        try {
                            JSONObject order = new JSONObject(response);
                            // A missing status key, like any other missing key read with getString
                            // in this block, throws JSONException and ends in the generic error
                            // below.
                            if (order.get("status").equals("OK")) {
                                // Both values must be in extras before handleOrderResponse runs,
                                // since verifyPayment and onSaveInstanceState read them from
                                // there.
                                extras.putString("transactionId", order.getString("transactionId"));
                                extras.putString("token", order.getString("jwtToken"));
                                awaitingResult = true;
                                // Runs inside the try, so a JSONException that a subclass throws
                                // while reading the order also ends the payment as FAILED.
                                handleOrderResponse(order);
                            } else {
                                showError(order.getString("message"), true);
                            }
                        } catch (JSONException e) {
                            showError("Unable to process this request", true);
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onError(String errorMessage) {
                        // The listener's message is dropped; the merchant gets this fixed txMsg
                        // and no toast is shown.
                        showError("Unable to process request.", false);
                    }
                });
    }

    /**
     * Empty here: after a successful order the screen stays open, with awaitingResult true, until
     * a subclass acts.
     */
    protected void handleOrderResponse(JSONObject orderResponse) throws JSONException {
    }

    /** Starts a new verification of the payment with the gateway. */
    protected void onPaymentResult() {
        // Resetting the counter gives each new payment result its own full round of polls.
        retryCount = 0;
        verifyPayment();
    }

    /** Sends one verification request; its answer goes to onPaymentStatus. */
    protected void verifyPayment() {
        showProgress("Confirming Payment", "Please wait while we confirm your payment...");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer ".concat(getCheckoutToken()));
        HashMap<String, String> params = new HashMap<>();
        params.put("orderId", extras.getString("orderId"));
        params.put("appId", extras.getString("appId"));
        params.put("transactionId", extras.getString("transactionId"));
        // PhonePe and Amazon verification also send the app's answer that a subclass stored in
        // extras, or "" when nothing was stored.
        if (methodType == PaymentMethod.MethodType.PHONE_PE) {
            params.put("phonePeResponse", extras.getString("phonePeResponse", ""));
        } else if (methodType == PaymentMethod.MethodType.AMAZON) {
            params.put("paymentCode", extras.getString("paymentCode", ""));
        }
        new VolleyRestImpl().post(this, PaymentMethod.baseUrl(getStage()) + methodType.statusPath, headers, params,
                new SuccessListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject status = new JSONObject(response);
                            Map<String, String> responseMap = new HashMap<>();
                            Iterator<String> keys = status.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // JSON null becomes "" and every other value its text, so
                                // {"orderAmount": 10.5} gives "10.5" and a nested object gives its
                                // JSON text.
                                responseMap.put(key, status.isNull(key) ? "" : status.get(key).toString());
                            }
                            onPaymentStatus(responseMap);
                        } catch (JSONException e) {
                            showError("Error in payment verification", false);
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onError(String errorMessage) {
                        showError("Unable to process request.", false);
                    }
                });
    }

    /**
     * SUCCESS, FAILURE and FAILED are final. Any other status is polled again after 2.5 s, and
     * returned as it is once 5 retries are used.
     */
    protected void onPaymentStatus(Map<String, String> responseMap) {
        String txStatus = responseMap.get("txStatus");
        // Trace with PENDING on every answer: responses one to five raise retryCount from 0 to 5,
        // each followed by a new poll, and the sixth response, with retryCount at 5, ends the
        // screen with txStatus PENDING: six requests and about 12.5 s of waiting.
        if ("SUCCESS".equals(txStatus) || "FAILURE".equals(txStatus) || "FAILED".equals(txStatus) || retryCount >= 5) {
            // Between polls the dialog stays open; it is dismissed only here, once the result is
            // final.
            clearPendingState();
            // txStatus goes through AnalyticsEvent.valueOf, so it must be one of that enum's
            // names.
            logPaymentEvent(txStatus);
            sendResult(this, responseMap);
        } else {
            retryCount++;
            // Posted on the main looper, so the next poll and its dialog run on the UI thread.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    verifyPayment();
                }
            }, 2500);
        }
    }
}
