/*
 * Shows the hosted payment page in a WebView. It copies the launching intent's extras into hidden
 * form fields, fills a bundled HTML template whose form targets the endpoint chosen by
 * CFPaymentService's stage, and loads that page from a string. A JavaScript bridge named
 * PaymentJSInterface hands the page's result back through onCFResponseReceived, which accepts it
 * only while the current page's host matches the endpoint's host. Results and back presses are
 * relayed to the CFPaymentService singleton, which reaches the client callback, and orientation
 * and exit confirmation are read from that same singleton.
 */
package com.dorlera.cashfreesdk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class CFPaymentActivity extends AppCompatActivity implements CFResponseReceiver {

    private static final String TAG = "CFPaymentActivity";
    /**
     * Host of the endpoint the form posts to, set once in onCreate and used as the reference for
     * accepting results.
     */
    private String gatewayHost;
    /**
     * Host of the page most recently started, updated on each navigation; volatile so a write from
     * onPageStarted is seen by whichever thread later runs onCFResponseReceived.
     */
    private volatile String pageHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashfree_payment);

        // CFPaymentService.setOrientation stores only 0 or 1, so 0 means portrait and 1 means
        // landscape.
        if (CFPaymentService.getCFPaymentServiceInstance().getOrientation() == 0){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        WebView web = findViewById(R.id.web_view_main);
        // JavaScript is needed for loaded pages to call the PaymentJSInterface bridge added below.
        web.getSettings().setJavaScriptEnabled(true);

        final ProgressBar progressBar = findViewById(R.id.progress_web_view);
        progressBar.setVisibility(View.VISIBLE);

        web.setWebChromeClient(new WebChromeClient(){
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                // At 100 the bar hides, and a later navigation reporting less than 100 shows it
                // again, so it reappears for every page load.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                }else {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link or redirect is loaded in this same WebView instead of leaving for
                // another app, and returning true tells the WebView the navigation was handled
                // here.
                view.loadUrl(url);

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recording the host at page start means a result is judged by the page now
                // loading, not by the previous one.
                pageHost = Uri.parse(url).getHost();
            }
        });
        CFPaymentJSInterface jsInterface = new CFPaymentJSInterface(this, this);
        // Page scripts call this object by the name PaymentJSInterface, and the activity is passed
        // as the CFResponseReceiver it reports to.
        web.addJavascriptInterface(jsInterface, "PaymentJSInterface");

        Map<String,String> map = new HashMap<>();
        Bundle bundle = getIntent().getExtras();
        // Every extra becomes a string form value; keys beginning with _fb are dropped here and
        // again in generateForm.
        for (String key : bundle.keySet()) {
            if (key.startsWith("_fb"))
                continue;
            map.put(key, String.valueOf(bundle.get(key)));
        }

        String endpoint = "";
        // The stage is static state set by triggerPayment before this activity starts, and any
        // value other than PROD or LOCAL selects the test endpoint.
        switch(CFPaymentService.getStage()) {
            case CFPaymentService.STAGE_PROD_SERVICE:
                endpoint = getText(R.string.endpoint_prod).toString();
                break;
            case CFPaymentService.STAGE_LOCAL_SERVICE:
                endpoint = getText(R.string.endpoint_local).toString();
                break;
            default:
                endpoint = getText(R.string.endpoint_test).toString();
        }

        gatewayHost = Uri.parse(endpoint).getHost();
        String formBody = generateForm(map, endpoint);
        // The generated page is loaded straight from the string, with an empty base URL and
        // history URL.
        web.loadDataWithBaseURL("", formBody, "text/html", "UTF-8", "");
    }

    /**
     * Builds the page HTML by reading the raw template, then passing the endpoint and the
     * concatenated hidden inputs to String.format as its first and second arguments.
     */
    private String generateForm(Map<String, String> vals, String url) {
        String inputTag = "<input type=\"hidden\" name=\"%s\" value=\"%s\"/>";

        InputStream iStream = getResources().openRawResource(R.raw.cashfree_pay_form);
        StringBuilder formTemplate = new StringBuilder();
        try (BufferedReader buffreader = new BufferedReader(new InputStreamReader(iStream))) {
            String line;
            // readLine drops line terminators and nothing adds them back, so the whole template
            // ends up on one line.
            while ((line = buffreader.readLine()) != null) {
                formTemplate.append(line);
            }
        } catch (IOException e) {
        }

        StringBuilder formBody = new StringBuilder();
        for (String key : vals.keySet()) {
            if (key.startsWith("_fb"))
                continue;
            // escape so quotes or markup in values cannot break out of the attribute
            formBody.append(String
                    .format(inputTag, TextUtils.htmlEncode(key), TextUtils.htmlEncode(vals.get(key))));
        }

        // Any literal percent sign in the template must be written as %% or String.format misreads
        // it, while a percent sign inside a field value is safe from this because values arrive as
        // arguments.
        return String.format(formTemplate.toString(), url,
                formBody.toString());
    }

    @Override
    public void onBackPressed() {
        // With confirmation on, the client hears onNavigateBack and the screen closes only after
        // Yes; No leaves the payment page open and sends nothing.
        if(CFPaymentService.getCFPaymentServiceInstance().getConfirmOnExit()) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Exiting payment")
                    .setMessage("Are you sure you want to exit payment?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CFPaymentService.getCFPaymentServiceInstance().onBackPressed();
                            CFPaymentActivity.super.onBackPressed();
                        }

                    })
                    .setNegativeButton("No", null).show();
        }else{
            CFPaymentService.getCFPaymentServiceInstance().onBackPressed();
            super.onBackPressed();
        }
    }

    @Override
    public void onCFResponseReceived(Map<String, String> returnedParams) {
        // Only a page on the gateway's host, where the form was posted, reports the result.
        if (!gatewayHost.equals(pageHost)) {
            // While pageHost is null or names another host, the result is dropped without any
            // callback and the activity stays open.
            return;
        }
        // The service turns the status into onSuccess or onFailure before this method picks a
        // toast and closes the screen.
        CFPaymentService.getCFPaymentServiceInstance().onCFResponseReceived(returnedParams);
        if(returnedParams.containsKey("txStatus") && returnedParams.get("txStatus").equals("SUCCESS")) {
            Toast.makeText(this, "Payment successful", Toast.LENGTH_LONG).show();
        }else if(returnedParams.containsKey("txStatus") && returnedParams.get("txStatus").equals("CANCELLED")){
            // For CANCELLED the client gets onSuccess from the call above and then onNavigateBack,
            // with no toast shown.
            CFPaymentService.getCFPaymentServiceInstance().onBackPressed();
        }
        else{
            // Any other status, or none at all, shows this toast; with no txStatus key the service
            // makes no callback, yet the activity still closes.
            Toast.makeText(this, "Payment failed", Toast.LENGTH_LONG).show();
        }
        // Every accepted result closes the payment screen, whatever its status.
        finish();
    }
}
