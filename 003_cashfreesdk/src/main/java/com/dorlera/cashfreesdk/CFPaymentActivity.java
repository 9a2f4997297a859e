/*
 * Shows the hosted payment page in a WebView and reports its outcome. onCreate turns the intent
 * extras into hidden inputs in a raw-resource form template, points the form at the stage's
 * endpoint and loads it as HTML. A PaymentJsBridge is registered as PaymentJSInterface, with this
 * activity as its result callback. The WebView client records each page's host when it starts
 * loading, and onPaymentResult compares that host with the endpoint's host. The toolbar shows the
 * order id and amount from the extras and takes its colours from PreferenceStore. Back navigation
 * walks the WebView history before leaving through CFPaymentService.
 */
package com.dorlera.cashfreesdk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.dorlera.cashfreesdk.util.PreferenceStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements PaymentResultCallback so the JavaScript bridge can hand the page's result map to
 * onPaymentResult.
 */
@SuppressLint("SetJavaScriptEnabled")
public class CFPaymentActivity extends AppCompatActivity implements PaymentResultCallback {

    private WebView webView;
    /**
     * Host of the stage endpoint the form posts to; it is set in onCreate before the form loads.
     */
    private String gatewayHost;
    /**
     * Written on each page start and read in onPaymentResult; it is volatile so a read from
     * another thread sees the latest page.
     */
    private volatile String pageHost;

    /**
     * Reads the template into one string, then fills its first %s with endPoint and its second
     * with the hidden inputs. Any literal percent sign in the template must therefore be written
     * as %%. For example, params {orderId=42} give an input named orderId with value 42, followed
     * by the hideHeader input.
     */
    private String buildPaymentForm(Map<String, String> params, String endPoint) {
        InputStream inputStream = getResources().openRawResource(R.raw.cashfree_pay_form);
        StringBuilder inputStreamBuilder = new StringBuilder();


        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {

            String line;
            // readLine strips line terminators, so the template's lines are joined without
            // separators.
            while ((line = reader.readLine()) != null) {
                inputStreamBuilder.append(line);
            }
        } catch (IOException e) {
            // Ignored: the form is built from whatever was read
        }
        StringBuilder inputBuilder = new StringBuilder();
        for (String name :
                params.keySet()) {

            // Keys starting with _fb are skipped, the same filter onCreate applies.
            if (name.startsWith("_fb"))
                continue;

            // Name and value are HTML-escaped, so a value like a"b becomes a&quot;b and cannot
            // close the attribute early.
            inputBuilder.append(String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>",
                    TextUtils.htmlEncode(name), TextUtils.htmlEncode(String.valueOf(params.get(name)))));
        }

        // Asks the page to hide its header
        inputBuilder.append(String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>",
                "hideHeader", "1"));

        String ret = String.format(inputStreamBuilder.toString(), endPoint, inputBuilder.toString());

        Log.d("CFPaymentActivity", "Payment form built for " + endPoint);
        return ret;

    }

    /**
     * wrap and mutate make the tint apply to this icon's own copy instead of shared drawable
     * state. A toolbar with no navigation icon is left unchanged.
     */
    public static void tintNavigationIcon(Toolbar toolbar, int color) {
        Drawable navigationIcon = toolbar.getNavigationIcon();
        if (navigationIcon != null) {
            navigationIcon = DrawableCompat.wrap(navigationIcon);
            DrawableCompat.setTint(navigationIcon.mutate(), color);
            toolbar.setNavigationIcon(navigationIcon);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cashfree_payment);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        final TextView amountTV = toolbar.findViewById(R.id.amountTV);
        final TextView orderIdTV = toolbar.findViewById(R.id.orderIdTV);

        if (CFPaymentService.getCFPaymentServiceInstance().getOrientation(this) == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        webView = findViewById(R.id.web_view_main);

        // Scripts must run for the page to call PaymentJSInterface.
        webView.getSettings().setJavaScriptEnabled(true);

        final ProgressBar progressBar = findViewById(R.id.progress_web_view);

        progressBar.setVisibility(View.VISIBLE);

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                // At 100 the bar hides; any lower progress while it is hidden shows it again, so
                // each new page load brings it back.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // Every navigation loads inside this WebView, and returning true keeps the system from
            // handing the URL to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records the host of each page as loading starts; onPaymentResult checks it
                // against gatewayHost.
                pageHost = Uri.parse(url).getHost();
            }
        });

        PaymentJsBridge paymentJsBridge = new PaymentJsBridge(this, this);
        webView.addJavascriptInterface(paymentJsBridge, "PaymentJSInterface");

        Map<String, String> params = new HashMap<>();

        // Values go through String.valueOf, so extras that are not strings become text and a null
        // value becomes "null".
        Bundle bundle = getIntent().getExtras();
        for (String key :
                bundle.keySet()) {

            if (key.startsWith("_fb"))
                continue;

            params.put(key, String.valueOf(bundle.get(key)));
        }

        // The order label is set only when orderId is present and non-empty.
        if (bundle.containsKey("orderId") && !bundle.getString("orderId").isEmpty())
            orderIdTV.setText(String.format("Order  #%s", bundle.getString("orderId")));

        if (bundle.containsKey("orderAmount") && !bundle.getString("orderAmount").isEmpty()
                && bundle.containsKey("orderCurrency") && !bundle.getString("orderCurrency").isEmpty()) {

            // For example, amount 499 in INR shows "₹ 499", while 10.00 in USD shows "10.00 USD".
            if (bundle.getString("orderCurrency").equalsIgnoreCase("INR"))
                amountTV.setText(String.format("₹ %s", bundle.getString("orderAmount")));
            else
                amountTV.setText(String.format("%s %s", bundle.getString("orderAmount"), bundle.getString("orderCurrency")));

        }

        // An empty colour keeps the layout's default. A set value must be a format
        // Color.parseColor accepts, such as #RRGGBB.
        if (!PreferenceStore.get("color1").isEmpty()){
            toolbar.setBackgroundColor(Color.parseColor(PreferenceStore.get("color1")));
        }

        if (!PreferenceStore.get("color2").isEmpty()){
            int color2 = Color.parseColor(PreferenceStore.get("color2"));
            amountTV.setTextColor(color2);
            orderIdTV.setTextColor(color2);
            tintNavigationIcon(toolbar, color2);
        }

        String url;

        // Unlike the Amazon Pay screen, any stage other than PROD or LOCAL falls through to the
        // test endpoint here.
        switch (CFPaymentService.getStage(this)) {
            case "PROD":
                url = getText(R.string.endpoint_prod).toString();
                break;
            case "LOCAL":
                url = getText(R.string.endpoint_local).toString();
                break;
            default:
                url = getText(R.string.endpoint_test).toString();
        }

        // Computed before the form loads, so gatewayHost is set before any page can report a
        // result.
        gatewayHost = Uri.parse(url).getHost();
        String html = buildPaymentForm(params, url);

        // The form is loaded from a string with an empty base URL, and its own submission leads to
        // the gateway.
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    @Override
    public void onBackPressed() {
        // canGoBackOrForward(-2) needs at least two earlier entries, so back never returns to the
        // built form. With history [form, gateway, bank], back from bank goes to gateway, and back
        // from gateway leaves the payment.
        if (webView.canGoBackOrForward(-2)) {
            webView.goBack();
        } else {
            // Show warning before exiting, if configured

            if (CFPaymentService.getCFPaymentServiceInstance().getConfirmOnExit(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Exiting payment")
                        .setMessage("Are you sure you want to exit payment?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                CFPaymentService.getCFPaymentServiceInstance().onBackPressed(CFPaymentActivity.this);
                                CFPaymentActivity.super.onBackPressed();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            } else {
                CFPaymentService.getCFPaymentServiceInstance().onBackPressed(CFPaymentActivity.this);
            }
        }
    }

    @Override
    public void onPaymentResult(final Map<String, String> result) {
        // Only a page on the gateway's host, where the form was posted, reports the result.
        if (!gatewayHost.equals(pageHost)) {
            return;
        }
        // SUCCESS shows a toast and reports the result. CANCELLED clears preferences and reports a
        // back press without the map. Any other status, or a missing txStatus, is reported with a
        // failure toast.
        if (result.containsKey("txStatus") && result.get("txStatus").equals("SUCCESS")) {
            Toast.makeText(CFPaymentActivity.this, "Payment successful",
                    Toast.LENGTH_LONG).show();
        } else if (result.containsKey("txStatus") && result.get("txStatus").equals("CANCELLED")) {
            PreferenceStore.clear(getApplicationContext());
            CFPaymentService.getCFPaymentServiceInstance().onBackPressed(CFPaymentActivity.this);
            return;
        } else {
            Toast.makeText(CFPaymentActivity.this, "Payment failed",
                    Toast.LENGTH_LONG).show();
        }

        PreferenceStore.clear(getApplicationContext());
        CFPaymentService.getCFPaymentServiceInstance().onCFResponseReceived(this, result);


    }

    /**
     * The toolbar's up arrow follows the same path as the back button, including the exit
     * confirmation.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
