/*
 * Shows the standard web checkout. It turns the intent extras into hidden fields of an HTML form
 * built from a raw template, loads that form into a WebView aimed at the stage's gateway URL, and
 * lets the page report back through a JavaScript interface. The host of each page that starts
 * loading is tracked, so results are accepted only while the WebView is on the gateway's host.
 * Results and cancellations are handed to CFPaymentService, which sets the activity result and
 * finishes. A toolbar shows the order ID and amount, coloured from prefs when colours are set.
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

import com.dorlera.cashfreesdk.storage.CashFreePrefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class CFPaymentActivity extends AppCompatActivity implements PaymentResultCallback {
    private WebView webView;
    /**
     * Host of the form URL for the current stage, set once in onCreate before the form loads.
     */
    private String gatewayHost;
    /**
     * Volatile because the WebViewClient writes it on the UI thread, while onPaymentResult reads
     * it and may be invoked by the JavaScript bridge from another thread.
     */
    private volatile String pageHost;

    /**
     * Reads the raw template line by line and joins the lines without newlines; an IOException is
     * swallowed, leaving whatever was read. The result is used as a format string: its first %s
     * receives formUrl and its second the hidden inputs, so any literal % in the template must be
     * written as %%.
     */
    private String buildPaymentHtml(Map<String, String> params, String formUrl) {
        InputStream inputStream = getResources().openRawResource(R.raw.cashfree_pay_form);
        StringBuilder byteArrayOutputStream = new StringBuilder();
        try (BufferedReader ir = new BufferedReader(new InputStreamReader(inputStream))) {
            String read = ir.readLine();
            while (read != null) {
                byteArrayOutputStream.append(read);
                read = ir.readLine();
            }
        } catch (IOException ignored) {
        }
        StringBuilder sb = new StringBuilder();
        // Keys starting with _fb are skipped, and names and values are both HTML-encoded. For
        // example, an orderNote of "A&B" becomes value="A&amp;B". Field order follows HashMap
        // iteration and is unspecified.
        for (String param : params.keySet()) {
            if (param.startsWith("_fb")) continue;
            sb.append(String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>", TextUtils.htmlEncode(param), TextUtils.htmlEncode(params.get(param))));
        }
        // hideHeader=1 is always added after the caller's fields, so a caller key named hideHeader
        // yields two inputs with that name.
        sb.append(String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>", "hideHeader", "1"));
        String ret = String.format(byteArrayOutputStream.toString(), formUrl, sb.toString());
        Log.d("CFPaymentActivity", "Payment form built for " + formUrl);
        return ret;
    }

    /**
     * mutate() gives the wrapped drawable its own state, so the tint does not spread to other
     * users of the same icon resource. A toolbar without a navigation icon is left unchanged.
     */
    public static void tintNavigationIcon(Toolbar toolbar, int color) {
        final Drawable drawable = toolbar.getNavigationIcon();
        if (drawable != null) {
            final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(wrappedDrawable.mutate(), color);
            toolbar.setNavigationIcon(wrappedDrawable);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashfree_payment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView amountTV = toolbar.findViewById(R.id.amountTV);
        TextView orderIdTV = toolbar.findViewById(R.id.orderIdTV);

        int orientation = CFPaymentService.getCFPaymentServiceInstance().getOrientation();
        if (orientation == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        webView = findViewById(R.id.web_view_main);
        // JavaScript is needed both for the form page and for the PaymentJSInterface bridge added
        // below.
        webView.getSettings().setJavaScriptEnabled(true);

        final ProgressBar progressBar = findViewById(R.id.progress_web_view);
        progressBar.setVisibility(View.VISIBLE);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar hides at 100 and reappears when a later page begins loading.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // Every navigation is loaded in this same WebView, so the payment pages stay inside
            // this activity.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded as each page starts, so onPaymentResult can check which host the
                // reporting page belongs to.
                pageHost = Uri.parse(url).getHost();
            }
        });

        PaymentJsInterface paymentJsInterface = new PaymentJsInterface(this, this);
        webView.addJavascriptInterface(paymentJsInterface, "PaymentJSInterface");
        Map<String, String> flatPaymentRequest = new HashMap<>();
        Bundle extras = getIntent().getExtras();
        // Values are flattened with String.valueOf, so non-string extras become their text form
        // and a null value becomes "null". Keys starting with _fb are dropped here as well.
        for (String s : extras.keySet()) {
            if (s.startsWith("_fb")) continue;
            flatPaymentRequest.put(s, String.valueOf(extras.get(s)));
        }

        if (extras.containsKey(CFPaymentService.PARAM_ORDER_ID) && !extras.getString(CFPaymentService.PARAM_ORDER_ID).isEmpty()) {
            orderIdTV.setText(String.format("Order  #%s", extras.getString(CFPaymentService.PARAM_ORDER_ID)));
        }

        if (extras.containsKey(CFPaymentService.PARAM_ORDER_AMOUNT) && !extras.getString(CFPaymentService.PARAM_ORDER_AMOUNT).isEmpty()
                && extras.containsKey(CFPaymentService.PARAM_ORDER_CURRENCY) && !extras.getString(CFPaymentService.PARAM_ORDER_CURRENCY).isEmpty()) {
            // INR amounts get a rupee-sign prefix and other currencies a suffix: 100 in INR shows
            // "₹ 100", and 100 in USD shows "100 USD".
            if (extras.getString(CFPaymentService.PARAM_ORDER_CURRENCY).equalsIgnoreCase("INR")) {
                amountTV.setText(String.format("\u20b9 %s", extras.getString(CFPaymentService.PARAM_ORDER_AMOUNT)));
            } else {
                amountTV.setText(String.format("%s %s", extras.getString(CFPaymentService.PARAM_ORDER_AMOUNT), extras.getString(CFPaymentService.PARAM_ORDER_CURRENCY)));
            }
        }

        // An empty pref keeps the layout colours. A non-empty value must parse with
        // Color.parseColor, for example "#FF0000", or onCreate throws IllegalArgumentException.
        if (!CashFreePrefs.getString(CFPaymentService.COLOR1).isEmpty()) {
            int background = Color.parseColor(CashFreePrefs.getString(CFPaymentService.COLOR1));
            toolbar.setBackgroundColor(background);
        }

        if (!CashFreePrefs.getString(CFPaymentService.COLOR2).isEmpty()) {
            int foreground = Color.parseColor(CashFreePrefs.getString(CFPaymentService.COLOR2));
            amountTV.setTextColor(foreground);
            orderIdTV.setTextColor(foreground);
            CFPaymentActivity.tintNavigationIcon(toolbar, foreground);
        }

        String formUrl;
        // Unlike the Amazon flow, an unknown or empty stage falls back to the test endpoint here.
        switch (CFPaymentService.getStage()) {
            case CFPaymentService.STAGE_PROD_SERVICE:
                formUrl = getText(R.string.endpoint_prod).toString();
                break;
            case CFPaymentService.STAGE_LOCAL_SERVICE:
                formUrl = getText(R.string.endpoint_local).toString();
                break;
            default:
                formUrl = getText(R.string.endpoint_test).toString();
        }

        // Must be set before the form loads, since onPaymentResult compares the current page host
        // against it.
        gatewayHost = Uri.parse(formUrl).getHost();
        String postData = buildPaymentHtml(flatPaymentRequest, formUrl);
        webView.loadDataWithBaseURL("", postData, "text/html", "UTF-8", "");
    }

    @Override
    public void onBackPressed() {
        // Steps back only when at least two history entries lie behind the current page; otherwise
        // the back press is treated as leaving the payment.
        if (webView.canGoBackOrForward(-2)) {
            webView.goBack();
        } else {
            boolean shouldShowPrompt = CFPaymentService.getCFPaymentServiceInstance().getConfirmOnExit();
            // Yes reports a Cancelled result and finishes; No just dismisses the dialog and stays
            // on the page.
            if (shouldShowPrompt) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Exiting payment")
                        .setMessage("Are you sure you want to exit payment?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                CFPaymentService.getCFPaymentServiceInstance().onBackPressed(CFPaymentActivity.this);
                                CFPaymentActivity.super.onBackPressed();
                            }
                        }).setNegativeButton("No", null).show();
            } else {
                // Without the prompt, the service reports Cancelled and finishes this activity.
                CFPaymentService.getCFPaymentServiceInstance().onBackPressed(this);
            }
        }
    }

    @Override
    public void onPaymentResult(Map<String, String> map) {
        // Only a page on the gateway's host, where the form was posted, reports the result.
        if (!gatewayHost.equals(pageHost)) {
            return;
        }
        // SUCCESS, and every status other than CANCELLED, clears prefs and passes the page's map
        // to the caller unchanged. CANCELLED instead clears prefs and reports the service's own
        // Cancelled map. A map without txStatus counts as failed.
        if (map.containsKey("txStatus") && map.get("txStatus").equals("SUCCESS")) {
            Toast.makeText(this, "Payment successful", Toast.LENGTH_LONG).show();
        } else if (map.containsKey("txStatus") && map.get("txStatus").equals("CANCELLED")) {
            CashFreePrefs.clearAll(getApplicationContext());
            CFPaymentService.getCFPaymentServiceInstance().onBackPressed(this);
            return;
        } else {
            Toast.makeText(this, "Payment failed", Toast.LENGTH_LONG).show();
        }
        CashFreePrefs.clearAll(getApplicationContext());
        CFPaymentService.getCFPaymentServiceInstance().onCFResponseReceived(this, map);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow follows the same back, prompt and cancel path.
        onBackPressed();
        return true;
    }
}
