package com.dorlera.cashfreesdk.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlera.cashfreesdk.data.local.prefs.PreferencesRepository;
import com.dorlera.cashfreesdk.data.model.PaymentEventLogger;
import com.dorlera.cashfreesdk.data.remote.api.AnalyticsClient;
import com.dorlera.cashfreesdk.data.remote.api.AnalyticsListener;
import com.dorlera.cashfreesdk.utils.Analytics;
import com.dorlera.cashfreesdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for the checkout screens. It loads the order extras, sets the orientation, keeps a
 * PaymentEventLogger session, and asks for confirmation before leaving payment.
 */
public class CheckoutBaseActivity extends AppCompatActivity {

    private static final String logTag = CheckoutBaseActivity.class.getName();
    protected Bundle extras;
    protected PaymentEventLogger session;
    protected Navigator navigator;
    protected PreferencesRepository sessionStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logger and sessionStore must be ready first, because getOrientation reads from
        // sessionStore.
        Logger.init(this);
        sessionStore = new PreferencesRepository();
        sessionStore.load(this);
        try {
            // A stored 0 (also the default when the key is missing) gives portrait. Any other
            // value gives landscape.
            if (getOrientation() == 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } catch (Exception e) {
            // keep the current orientation
        }
        // extras must be set before the next line, because the session reads appId and orderId
        // from it.
        loadExtras();
        session = new PaymentEventLogger(extras.getString("appId"), "1.4.9.8", extras.getString("orderId"));
    }

    /**
     * Intent extras take priority. Only when they are null or empty is the stored "orderDetails"
     * map copied in as strings. Only intent extras get the "INR" default for a missing
     * orderCurrency.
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
        return (int) sessionStore.get("orientation", 0);
    }

    /**
     * Defaults to true, so back asks for confirmation unless the store holds false.
     */
    protected boolean isConfirmOnExit() {
        return (boolean) sessionStore.get("confirmOnExit", true);
    }

    /**
     * Any bundle without "stage" is treated as "PROD".
     */
    protected String getStage() {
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
                        navigator.exitPayment(CheckoutBaseActivity.this);
                        // Calls the superclass directly, so this class's onBackPressed does not
                        // reopen the dialog.
                        CheckoutBaseActivity.super.onBackPressed();
                        session.addEvent(Analytics.AnalyticsEvent.NAV_BACK_EXIT);
                        logPaymentEvent(Analytics.PaymentStatus.CANCELLED.toString());
                    }
                })
                .setNegativeButton("No", null).show();
    }

    /**
     * event must be the exact name of an Analytics.AnalyticsEvent constant, or valueOf throws. The
     * whole session log is sent as "eventLog". Send errors are only logged.
     */
    public void logPaymentEvent(String event) {
        session.addEvent(Analytics.AnalyticsEvent.valueOf(event));
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("eventLog", this.session.toString());
        Logger.log(logTag, "Payment events Logged");
        AnalyticsClient ac = new AnalyticsClient();
        ac.send(getApplicationContext(), getStage(), postParams, null, new AnalyticsListener() {
            @Override
            public void onError(String errorMessage) {
                Logger.log(logTag, "Analytics Error: " + errorMessage);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Persisted on every stop, so values put during the screen, such as phonePeVersionCode,
        // are stored.
        sessionStore.save(this);
    }

    @Override
    public void onBackPressed() {
        if (isConfirmOnExit()) {
            this.showExitDialog();
        } else {
            // Without confirmation, the screen exits via the navigator only and skips
            // super.onBackPressed.
            navigator.exitPayment(this);
        }
    }

}
