/*
 * Loads a payment form into this WebView and lets it post to the payment endpoint for the current
 * stage, after first trying to fetch a script template for use on later pages. The form is built
 * from a raw HTML resource and the launch bundle. configureWebView installs a client that reloads
 * each navigated URL itself with a Referer header and records the host of each page that starts
 * loading, which isGatewayPage reads. On every history update the client hides the action UI and
 * runs the template's checkAction on pages outside two fixed hosts. setPaymentEventLog must come
 * before fetchTemplate, loginTriggered or setCustomerID, since all three log events.
 */
package com.dorlera.cashfreesdk.ui.web_checkout;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.data.remote.api.AnalyticsListener;
import com.dorlera.cashfreesdk.data.remote.api.SuccessCallback;
import com.dorlera.cashfreesdk.data.remote.api.TemplateFetcher;
import com.dorlera.cashfreesdk.data.events.PaymentEventLogger;
import com.dorlera.cashfreesdk.payment.handler.PaymentUiHandler;
import com.dorlera.cashfreesdk.utils.Analytics.AnalyticsEvent;
import com.dorlera.cashfreesdk.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

class CFWebView extends WebView {
    public static final String HIDE_HEADER = "hideHeader";
    public static final String HIDE_HEADER_TRUE = "1";
    public static final String APP_VERSION = "appVersion";
    public static final String FB = "_fb";
    public static final String CF_PAYMENT_JS_INTERFACE = "PaymentJSInterface";
    /**
     * Sent as the Referer header on overridden loads; while empty, a fixed default address is sent
     * instead.
     */
    String referer = "";
    /**
     * Script text from TemplateFetcher, prefixed to each checkAction call; null or empty means no
     * check is run.
     */
    private String actionTemplate = "";
    /**
     * Set true only when a non-empty template arrives.
     */
    private boolean templateAvailable;
    private PaymentEventLogger paymentEventLog;
    /**
     * Volatile so a host written in the client callback is seen by isGatewayPage on any thread.
     */
    private volatile String pageHost;

    public CFWebView(Context context) {
        super(context);
    }

    public CFWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CFWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CFWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CFWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    /**
     * JavaScript must be enabled because every call into the page below goes through
     * evaluateJavascript.
     */
    void configureWebView(PaymentUiHandler uiHandler) {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                HashMap<String, String> headers = new HashMap<>();
                // This local shadows the field of the same name.
                String referer = CFWebView.this.referer.isEmpty() ? "https://www.cashfree.com/" : CFWebView.this.referer;
                headers.put("Referer", referer);
                if (url.startsWith("http://")) {
                    url = url.replace("http://", "https://");
                }
                loadUrl(url, headers);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pageHost = Uri.parse(url).getHost();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.log("CFWebView", "Log: onPageFinished : " + url);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                Logger.log("CFWebView", "doUpdateVisitedHistory : " + url);
                // Hiding happens on each navigation before the check, so action UI from the
                // previous page is not left showing.
                uiHandler.hideActionUI();
                // evaluateJavascript needs API 19, so older devices skip both the check and the
                // page call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    checkAction(url);
                    // Set the app version on the payment page.
                    if (url.startsWith("https://payments.cashfree.com/")) {
                        evaluateJavascript(" setAPPVersion('1.4.9.8');", null);
                    }
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            private void checkAction(String url) {
                // Pages on the two fixed hosts are skipped; only other pages are checked.
                if (!url.startsWith("https://www.cashfree.com/") && !url.startsWith("https://payments.cashfree.com/")) {
                    if (actionTemplate != null && !actionTemplate.isEmpty()) {
                        Logger.log("CFWebView", "checkAction called on " + url);
                        // The template and the call run as one script, so checkAction can use what
                        // the template defines.
                        evaluateJavascript(actionTemplate + " checkAction('" + escapeJs(url) + "');", null);
                    }
                }
            }

        });
    }

    /**
     * Reads "stage" and "appId" from the bundle. Both callbacks end in loadPaymentForm, so the
     * form is posted whether the template arrives, comes back empty or fails.
     */
    void fetchTemplate(final Bundle bundle) {
        new TemplateFetcher().fetch(getContext(), bundle.getString("stage"), bundle.getString("appId"), new SuccessCallback() {
            @Override
            public void onSuccess(String template) {
                actionTemplate = template;
                if (actionTemplate == null || actionTemplate.isEmpty()) {
                    paymentEventLog.log(AnalyticsEvent.ACTION_TEMP_DISABLED);
                } else {
                    templateAvailable = true;
                    paymentEventLog.log(AnalyticsEvent.ACTION_TEMP_RECEIVED);

                }
                loadPaymentForm(bundle);
            }
        }, new AnalyticsListener() {
            @Override
            public void onError(String msg) {
                paymentEventLog.log(AnalyticsEvent.ACTION_TEMP_FETCH_ERROR);
                loadPaymentForm(bundle);
                templateAvailable = false;
            }
        });
    }

    public boolean isTemplateAvailable() {
        Log.d("CFWebView", "actionTemplateAvailable :" + templateAvailable);
        return templateAvailable;
    }

    public void setPaymentEventLog(PaymentEventLogger paymentEventLog) {
        this.paymentEventLog = paymentEventLog;
    }

    /**
     * Logs the event first, so paymentEventLog must be set; the page call itself runs only on API
     * 19 and up.
     */
    public void loginTriggered(String pageUrl) {
        paymentEventLog.log(AnalyticsEvent.NB_LOGIN_TRIG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Logger.log("CFWebView", " loginTriggered('" + pageUrl + "');");
            evaluateJavascript(" loginTriggered('" + escapeJs(pageUrl) + "');", null);
        }
    }

    public void setCustomerID(String customerID, String pageUrl) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // An empty ID sends nothing to the page and logs no event.
            if (!customerID.isEmpty()) {
                Logger.log("CFWebView", " handleCustId('" + pageUrl + "');");
                paymentEventLog.log(AnalyticsEvent.SET_SAVED_CUST_ID);
                evaluateJavascript(" handleCustId('" + escapeJs(customerID) + "', '" + escapeJs(pageUrl) + "');", null);
            }
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string.
    private static String escapeJs(String value) {
        // Backslashes are doubled first so the ones added for quotes and line breaks aren't
        // doubled again. For example, it's becomes it\'s.
        String text = String.valueOf(value);
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    private void loadPaymentForm(Bundle bundle) {
        loadDataWithBaseURL("", buildPaymentForm(bundle, getEndpointUrl(bundle.getString("stage"))), "text/html", "UTF-8", "");
    }

    /** Whether the page now loading or shown is on the host of the stage's payment endpoint. */
    boolean isGatewayPage(String stage) {
        // Compares the endpoint host for the stage with the host recorded when the current page
        // started loading.
        return Uri.parse(getEndpointUrl(stage)).getHost().equals(pageHost);
    }

    private String getEndpointUrl(String stage) {
        // Any stage other than exactly "PROD", null included, gets the test endpoint.
        return "PROD".equals(stage) ? getContext().getText(R.string.endpoint_prod).toString() : getContext().getText(R.string.endpoint_test).toString();
    }

    private String buildPaymentForm(Bundle formBundle, String formAction) {
        // The resource text is used as a format string: its placeholders receive the action URL
        // and then the hidden inputs, so any literal percent sign in it must be written as %%.
        InputStream rawFormInputStream = getResources().openRawResource(R.raw.cashfree_pay_form);
        StringBuilder form = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(rawFormInputStream))) {
            String line;

            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, so the lines are joined with none between them.
                form.append(line);
            }
        } catch (IOException e) {
        }

        StringBuilder formBody = new StringBuilder();

        // Each bundle key not starting with "_fb" becomes a hidden input. Values are HTML-encoded,
        // so a value A&B is posted as A&amp;B; keys are used as they are.
        for (String key : formBundle.keySet()) {
            if (!key.startsWith(FB)) {
                formBody.append(String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>", key, TextUtils.htmlEncode(String.valueOf(formBundle.get(key)))));
            }
        }

        // These two fixed fields are added after all bundle fields.
        formBody.append(String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>", HIDE_HEADER, HIDE_HEADER_TRUE));
        formBody.append(String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>", APP_VERSION, "1.4.9.8"));

        String formString = String.format(form.toString(), formAction, formBody.toString());
        Log.d("CFWebView", "Form built for " + formAction);
        return formString;
    }
}
