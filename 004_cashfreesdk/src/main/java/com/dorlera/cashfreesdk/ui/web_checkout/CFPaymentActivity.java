/*
 * Sets up the checkout header from intent extras and stored session settings, then wires CFWebView
 * to a JavaScript bridge and starts the template fetch. The page calls PageInterface on the
 * WebView's bridge thread, and each call hops to the UI thread before touching views or fragments.
 * customerIdFragment holds the one customer-id panel at a time: showCustomerIdUI creates it and
 * hideActionUI clears it. The page's result map is logged and handed to sendResult.
 */
package com.dorlera.cashfreesdk.ui.web_checkout;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.base.BaseCheckoutActivity;
import com.dorlera.cashfreesdk.payment.handler.PaymentUiHandler;
import com.dorlera.cashfreesdk.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web checkout: the header shows amount and order id, CFWebView fetches the action template and
 * posts the payment form, and the page's paymentResponse ends the screen with its result. On bank
 * login pages that the action script reports, CustomerIdFragment offers to remember the customer
 * id.
 */
public class CFPaymentActivity extends BaseCheckoutActivity implements PaymentUiHandler, CustomerIdFragment.CustomerIdListener {

    private CFWebView webView;
    private CustomerIdFragment customerIdFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cf_payment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView amountTV = toolbar.findViewById(R.id.amountTV);
        TextView orderIdTV = toolbar.findViewById(R.id.orderIdTV);
        // sessionStore comes from the base screen; when hideOrderId is absent, the false default
        // shows the order id.
        if ((boolean) sessionStore.get("hideOrderId", false)) {
            orderIdTV.setVisibility(View.GONE);
        } else {
            orderIdTV.setText(String.format("Order  #%s", extras.getString("orderId")));
        }
        // INR amounts get a rupee-sign prefix, so 40.00 shows as "₹ 40.00". Any other currency is
        // appended, so 40.00 in USD shows as "40.00 USD".
        if (extras.getString("orderCurrency").equalsIgnoreCase("INR")) {
            amountTV.setText(String.format("\u20b9 %s", extras.getString("orderAmount")));
        } else {
            amountTV.setText(String.format("%s %s", extras.getString("orderAmount"), extras.getString("orderCurrency")));
        }
        // An absent colour falls back to an empty string, which means no custom colour;
        // Color.parseColor expects a form like #123456.
        String color1 = String.valueOf(sessionStore.get("color1", ""));
        String color2 = String.valueOf(sessionStore.get("color2", ""));
        if (!color1.isEmpty()) {
            toolbar.setBackgroundColor(Color.parseColor(color1));
        }
        if (!color2.isEmpty()) {
            // color2 tints both header texts and the up arrow.
            int foreground = Color.parseColor(color2);
            amountTV.setTextColor(foreground);
            orderIdTV.setTextColor(foreground);
            Drawable navigationIcon = toolbar.getNavigationIcon();
            if (navigationIcon != null) {
                // mutate gives this toolbar its own drawable state, so the tint does not spread to
                // other users of the same icon resource.
                Drawable tinted = DrawableCompat.wrap(navigationIcon).mutate();
                DrawableCompat.setTint(tinted, foreground);
                toolbar.setNavigationIcon(tinted);
            }
        }

        webView = findViewById(R.id.web_view_main);
        webView.configureWebView(this);
        // The bridge is registered before fetchTemplate loads anything, because WebView exposes an
        // added interface only to pages loaded after it.
        webView.addJavascriptInterface(new PageInterface(), CFWebView.CF_PAYMENT_JS_INTERFACE);
        webView.setPaymentEventLog(session);
        webView.fetchTemplate(extras);
    }

    /** Shows CustomerIdFragment for a bank login page, restoring the id stored for that page. */
    void showCustomerIdUI(String rememberLabel, String pageUrl) {
        // Each call replaces any earlier panel in the container; commitNow attaches the fragment
        // synchronously, so the restore call below finds it attached.
        customerIdFragment = new CustomerIdFragment();
        customerIdFragment.setStorage(sessionStore);
        customerIdFragment.setPaymentEventLog(session);
        customerIdFragment.setUrl(pageUrl);
        customerIdFragment.setRememberLabel(rememberLabel);
        getSupportFragmentManager().beginTransaction().replace(R.id.customer_id_container, customerIdFragment).commitNow();
        findViewById(R.id.customer_id_container).setVisibility(View.VISIBLE);
        // Passes this screen as the CustomerIdListener, whose onCustomerIdRestored forwards the id
        // to the web view.
        customerIdFragment.restoreStoredCustomerId(this);
    }

    @Override
    public void hideActionUI() {
        // With no panel showing, only the container is hidden.
        if (customerIdFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(customerIdFragment).commitNow();
            customerIdFragment = null;
        }
        findViewById(R.id.customer_id_container).setVisibility(View.GONE);
    }

    @Override
    public void onCustomerIdRestored(String customerId, String targetUrl) {
        webView.setCustomerID(customerId, targetUrl);
    }

    @Override
    public void navigateTo(String url) {
        // The fragment asks to continue to url: the web view is told the login was triggered, and
        // then the panel is taken down.
        webView.loginTriggered(url);
        hideActionUI();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back button.
        onBackPressed();
        return true;
    }

    /** What the page and its action script call, as CF_PAYMENT_JS_INTERFACE. */
    class PageInterface {
        @JavascriptInterface
        public void paymentResponse(String paymentResponse) {
            // Only a page on the gateway's host, where the form was posted, reports the result.
            if (!webView.isGatewayPage(extras.getString("stage"))) {
                return;
            }
            final Map<String, String> result = new HashMap<>();
            try {
                JSONObject response = new JSONObject(paymentResponse);
                Iterator<String> keys = response.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Every value becomes a string and JSON null becomes an empty string. For
                    // example, {"txStatus":"SUCCESS","referenceId":123,"txMsg":null} gives
                    // txStatus "SUCCESS", referenceId "123" and txMsg "".
                    result.put(key, response.isNull(key) ? "" : response.get(key).toString());
                }
            } catch (JSONException e) {
                // Text that is not JSON still produces a result: FAILED, with a fixed message.
                result.put("txStatus", "FAILED");
                result.put("txMsg", "Unable to read the payment response");
            }
            // Logging and sendResult run on the UI thread, because this method runs on the
            // WebView's bridge thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A RuntimeException from logging goes only to the debug log, so the
                        // result is still sent.
                        logPaymentEvent(result.get("txStatus"));
                    } catch (RuntimeException unknownStatus) {
                        Logger.log(logTag, "Payment status not logged: " + result.get("txStatus"));
                    }
                    sendResult(CFPaymentActivity.this, result);
                }
            });
        }

        @JavascriptInterface
        public void showCustomerIdUI(final String rememberLabel, final String pageUrl) {
            // Fragment transactions and view changes must happen on the UI thread, not the bridge
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CFPaymentActivity.this.showCustomerIdUI(rememberLabel, pageUrl);
                }
            });
        }

        @JavascriptInterface
        public void setCustomerId(final String customerId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An id reported while no panel is showing is dropped.
                    if (customerIdFragment != null) {
                        customerIdFragment.setCustomerId(customerId);
                    }
                }
            });
        }
    }
}
