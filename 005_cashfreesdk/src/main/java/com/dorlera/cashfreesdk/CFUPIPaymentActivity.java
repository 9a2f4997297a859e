/*
 * Runs a UPI payment. onCreate posts the intent extras as form fields to a create-order endpoint
 * chosen by the service's stage, and reads back a transaction id, a bearer token and a pay link.
 * It hands the link to a UPI app: either the one named by the upiClientPackage extra, or one the
 * user picks from a ranked list of buttons. onActivityResult parses the app's reply and, only when
 * it reports SUCCESS with a responseCode, polls a verification endpoint until the server gives a
 * final status. Each result reaches the shared service instance through sendResponse, which also
 * finishes the activity.
 */
package com.dorlera.cashfreesdk;

import android.app.ProgressDialog;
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
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CFUPIPaymentActivity extends AppCompatActivity {
    private static final String TAG = "CFUPIPaymentActivity";
    /**
     * Both are set from a successful create-order reply and are read later by the verification
     * request's form fields and its Authorization header.
     */
    private String txnId, token;
    /**
     * The intent extras; every key is sent with the create-order request, and orderId and appId
     * are sent again for verification.
     */
    private Bundle bundle;
    // Verification polls made so far; kept on the activity so it survives each new request
    private int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfupipayment);
        //noinspection ConstantConditions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            } catch (Exception ex) {
                Log.d(TAG, "Action bar not available");
            }
        }

        bundle = getIntent().getExtras();

        // Each request gets its own queue, which stopWhenFinished shuts down after that one
        // request.
        final RequestQueue queue = Volley.newRequestQueue(this);
        String createOrderUrl;
        // Any stage other than exactly "PROD" uses the test endpoint.
        if (CFPaymentService.getStage().equals("PROD")) {
            createOrderUrl = getText(R.string.endpoint_upi_prod).toString();
        } else {
            createOrderUrl = getText(R.string.endpoint_upi_test).toString();
        }
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle("Initiating Payment");
        progress.setMessage("Please wait...");
        // Not cancellable, so the user waits for the order reply; both listeners dismiss it.
        progress.setCancelable(false);
        progress.show();
        //hardcoding the priorities
        final Map<String, Integer> priority_apps = new HashMap<>();
        // Keys are matched against upper-cased app labels, and a lower number ranks higher; two
        // keys share rank 1.
        priority_apps.put("TEZ", 1);
        priority_apps.put("GOOGLE PAY", 1);
        priority_apps.put("BHIM", 2);
        priority_apps.put("PHONEPE", 3);
        priority_apps.put("PAYTM", 4);
        priority_apps.put("WHATSAPP", 5);


        StringRequest createOrderRequest = new StringRequest(Request.Method.POST, createOrderUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                progress.dismiss();
                String payLink = "";
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    // Only a status of exactly "OK" continues; any other value sends the server's
                    // message as a failure, and a missing key throws JSONException, which gives
                    // the generic message.
                    if (jsonObject.get("status").equals("OK")) {
                        txnId = (String) jsonObject.get("transactionId");
                        token = (String) jsonObject.get("jwtToken");
                        payLink = (String) jsonObject.get("payLink");
                    } else {
                        failureResponse((String) jsonObject.get("message"));
                        return;
                    }

                } catch (JSONException ex) {
                    failureResponse("Unable to process this request");
                    return;
                }
                // One intent serves the direct launch and every picker button; each sets its own
                // target class before launching.
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(payLink));
                Bundle bundle = getIntent().getExtras();
                final PackageManager pm = getPackageManager();
                // Lists only the activities that can open this pay link as a VIEW intent.
                final List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
                // A non-empty upiClientPackage skips the picker and targets that package directly
                // when it is among the handlers.
                if (bundle.keySet().contains("upiClientPackage") && !bundle.get("upiClientPackage").equals("")) {
                    String upiClientPackage = (String) bundle.get("upiClientPackage");
                    boolean foundPackageFlag = false;
                    ResolveInfo upiClientResolveInfo = null;
                    for (ResolveInfo info : resInfo) {
                        if (info.activityInfo.packageName.equals(upiClientPackage)) {
                            foundPackageFlag = true;
                            upiClientResolveInfo = info;
                            break;
                        }
                    }
                    if (foundPackageFlag) {
                        intent.setClassName(upiClientResolveInfo.activityInfo.packageName, upiClientResolveInfo.activityInfo.name);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // The request code is not checked in onActivityResult, where any
                            // returned result is parsed the same way.
                            startActivityForResult(intent, 1, null);
                        }
                    }
                } else {
                    //sorting available UPI apps according to priority
                    Collections.sort(resInfo, new Comparator<ResolveInfo>() {
                        @Override
                        public int compare(ResolveInfo o1, ResolveInfo o2) {
                            CharSequence c = getPackageManager().getApplicationLabel(o1.activityInfo.applicationInfo);
                            String s1 = c.toString().toUpperCase();
                            c = getPackageManager().getApplicationLabel(o2.activityInfo.applicationInfo);
                            String s2 = c.toString().toUpperCase();
                            if (priority_apps.containsKey(s1) && priority_apps.containsKey(s2)) {
                                return priority_apps.get(s1).compareTo(priority_apps.get(s2));
                            } else if (priority_apps.containsKey(s1)) {
                                return -1;
                            } else if (priority_apps.containsKey(s2)) {
                                return +1;
                            }
                            return 0;
                        }
                    });
                    ScrollView scroll = new ScrollView(CFUPIPaymentActivity.this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // Adds the picker on top of the layout set in onCreate instead of replacing
                    // it.
                    addContentView(scroll, lp);

                    LinearLayout layout = new LinearLayout(CFUPIPaymentActivity.this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    scroll.addView(layout);

                    TextView tv = new TextView(CFUPIPaymentActivity.this);
                    tv.setPadding(25, 35, 0, 25);
                    tv.setTextSize(15);
                    tv.setBackgroundColor(Color.parseColor("white"));
                    tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                    LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    tv.setLayoutParams(l);
                    layout.addView(tv);

                    // A button's id is its index into the sorted resInfo; id -1 marks the single
                    // button shown when no app can open the link, and it only closes the activity.
                    View.OnClickListener clicks = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int i = v.getId();
                            if (i == -1) {
                                finish();
                                return;
                            }
                            intent.setClassName(resInfo.get(i).activityInfo.packageName, resInfo.get(i).activityInfo.name);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                startActivityForResult(intent, 1, null);
                            }
                        }
                    };
                    // With no handlers the list stays empty, leaving the message and the close
                    // button.
                    if (resInfo.size() == 0) {
                        tv.setText(R.string.CFUPI_text_noUpiApp);
                        Button button = new Button(CFUPIPaymentActivity.this);
                        button.setText(R.string.CFUPI_buttonText_noUpiApp);
                        button.setOnClickListener(clicks);
                        button.setLayoutParams(lp);
                        button.setId(-1);
                        layout.addView(button);
                    } else {
                        tv.setText(R.string.CFUPI_text_upiAppExists);
                    }
                    LinearLayout vlayout = new LinearLayout(CFUPIPaymentActivity.this);
                    vlayout.setOrientation(LinearLayout.VERTICAL);
                    int i = 0;
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int width = displayMetrics.widthPixels;
                    // Icons are 12% of the screen width; for example, 1080 px gives 1080 * 12 /
                    // 100 = 129 px in integer arithmetic.
                    final int ICON_SIZE = width * 12 / 100;
                    // A gray 2 px line above the first button; each loop pass adds another one
                    // below its own button.
                    View divider = new View(CFUPIPaymentActivity.this);
                    divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2, Gravity.CENTER));
                    divider.setBackgroundColor(Color.GRAY);
                    vlayout.addView(divider);
                    for (ResolveInfo info : resInfo) {
                        ActivityInfo activity = info.activityInfo;
                        Drawable icon = activity.loadIcon(pm);
                        icon.setBounds(0, 0, ICON_SIZE, ICON_SIZE);

                        Button btn = new Button(CFUPIPaymentActivity.this);
                        btn.setCompoundDrawables(icon, null, null, null);
                        // Ids run 0, 1, 2 and so on in sorted order, which is what lets the click
                        // handler index resInfo by id.
                        btn.setId(i++);
                        btn.setOnClickListener(clicks);
                        // The leading spaces push the label away from the icon drawn at the start
                        // of the button.
                        btn.setText("       " + pm.getApplicationLabel(activity.applicationInfo));
                        btn.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        btn.setMinWidth(50);
                        btn.setPadding(40, 40, 40, 40);
                        btn.setTextSize(16);
                        btn.setTextColor(Color.parseColor("black"));
                        btn.setBackgroundColor(Color.parseColor("white"));
                        btn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 3));

                        divider = new View(CFUPIPaymentActivity.this);
                        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2, Gravity.CENTER));
                        divider.setBackgroundColor(Color.GRAY);
                        vlayout.addView(btn);
                        vlayout.addView(divider);
                    }
                    layout.addView(vlayout);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                // Network or timeout errors end the flow as a failure carrying the error's
                // message.
                failureResponse("Volley error " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramsToReturn = new HashMap<>();
                // Every extra key, including upiClientPackage, is posted as a form field.
                for (String s : bundle.keySet()) {
                    paramsToReturn.put(s, bundle.getString(s));
                }
                return paramsToReturn;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Drops any cached reply and turns caching off, so each attempt reaches the server.
        queue.getCache().remove(createOrderUrl);
        createOrderRequest.setShouldCache(false);
        // A 20 s timeout with zero retries, so a timed-out POST goes to the error listener rather
        // than being sent again.
        createOrderRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The finish listener is registered before the request is queued, so it is in place
        // whenever the request completes.
        stopWhenFinished(queue);
        queue.add(createOrderRequest);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A result with no data or no "response" extra is treated as the user cancelling; only a
        // toast is shown.
        if (data != null && data.getExtras() != null && data.getExtras().get("response") != null) {
            String line = (String) data.getExtras().get("response");
            String[] pairs = new String[0];
            try {
                pairs = line.split("\\&");
            } catch (NullPointerException ex) {
                failureResponse("Unexpected Response");
                return;
            }
            String name, value;
            // Defaults to FAILED, so a reply with no Status pair counts as not completed.
            String status = "FAILED";
            String responseCode = null;
            try {
                // Example: "txnId=1&responseCode=00&Status=SUCCESS" yields status SUCCESS and
                // responseCode "00". Names are case-sensitive, so a "status" pair is ignored.
                for (String pair : pairs) {
                    // A pair without "=" makes fields[1] throw, which is caught below. An empty
                    // value is kept as "". A value containing "=" keeps only the text before its
                    // second "=".
                    String[] fields = pair.split("=", -1);
                    name = URLDecoder.decode(fields[0], "UTF-8");
                    value = URLDecoder.decode(fields[1], "UTF-8");
                    if (name.equals("Status")) {
                        status = value;
                    }
                    if (name.equals("responseCode")) {
                        responseCode = value;
                    }
                }
            } catch (Exception ex) {
                failureResponse("Unable to parse application");
                return;
            }
            // A missing responseCode is read as a cancelled payment; the toast is shown and the
            // activity stays open for another try.
            if (responseCode == null) {
                Toast.makeText(this, "Payment Cancelled, Try again", Toast.LENGTH_LONG).show();
                return;
            }
            // Compared after upper-casing, so "success" and "Success" also pass.
            if (!status.toUpperCase().equals("SUCCESS")) {
                failureResponse("Payment not completed in the Client UPI app");
                return;
            }
            String verificationUrl;
            if (CFPaymentService.getStage().equals("PROD")) {
                verificationUrl = getText(R.string.endpoint_upi_verify_prod).toString();
            } else {
                verificationUrl = getText(R.string.endpoint_upi_verify_test).toString();
            }
            // The UPI app's SUCCESS is not final: the transaction status comes from the server.
            createVerificationRequest(verificationUrl);
        } else {
            Toast.makeText(this, "Payment Cancelled, Try again", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Posts one verification request and, while the server's txStatus is neither SUCCESS nor
     * FAILURE, schedules itself again 5 s later; each call builds its own dialog, queue and
     * listener. Trace: retryCount goes 0, 1, …, 6 over six non-final replies, and on the seventh
     * reply 6 > 5 holds, so that reply is returned whatever its status.
     */
    private void createVerificationRequest(final String verificationUrl) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle("Confirming Payment");
        progress.setMessage("Please wait...");
        progress.setCancelable(false);
        progress.show();

        final RequestQueue queue = Volley.newRequestQueue(this);
        final StringRequest verifyRequest = new StringRequest(Request.Method.POST, verificationUrl, new Response.Listener<String>() {
            // Each call creates a new listener, so this map never carries keys from an earlier
            // poll.
            private Map<String, String> ret = new HashMap<>();

            @Override
            public void onResponse(final String response) {
                progress.dismiss();
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    // A reply without txStatus throws JSONException and ends as a verification
                    // failure.
                    if (jsonObject.get("txStatus").equals("SUCCESS") || jsonObject.get("txStatus").equals("FAILURE") || retryCount > 5) {
                        Iterator<String> iter = jsonObject.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            if (key != null) {
                                // Each key of the reply is copied as a string, so the caller
                                // receives txStatus together with any other fields the server
                                // sent.
                                ret.put(key, jsonObject.get(key) == null ? "" : jsonObject.get(key).toString());
                            }
                        }
                        // Reset before the final result is handed off, so any later verification
                        // starts counting from zero.
                        retryCount = 0;
                        sendResponse(ret);
                    } else {
                        retryCount++;
                        // Volley delivers responses on the main thread, so this Handler binds to
                        // the main looper and the next poll starts there.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                createVerificationRequest(verificationUrl);
                            }
                        }, 5000);
                    }

                } catch (JSONException ex) {
                    failureResponse("Error in payment verification");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                failureResponse("Volley request error" + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramsToReturn = new HashMap<>();
                // orderId and appId come from the intent extras, and transactionId comes from the
                // create-order reply.
                paramsToReturn.put("orderId", bundle.getString("orderId"));
                paramsToReturn.put("appId", bundle.getString("appId"));
                paramsToReturn.put("transactionId", txnId);
                return paramsToReturn;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Uses the token from the create-order reply, so verification only works after
                // that reply succeeded.
                final String bearer = "Bearer ".concat(token);
                Map<String, String> headersSys = super.getHeaders();
                Map<String, String> headers = new HashMap<>();
                // Removing any base Authorization first keeps putAll from overwriting the bearer
                // value set just before it.
                headersSys.remove("Authorization");
                headers.put("Authorization", bearer);
                headers.putAll(headersSys);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                // Matches the create-order request, so getParams is posted as URL-encoded form
                // fields.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

        };

        queue.getCache().remove(verificationUrl);
        verifyRequest.setShouldCache(false);
        // Same policy as create-order: a 20 s timeout, no resend, and errors go to the error
        // listener.
        verifyRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        stopWhenFinished(queue);
        queue.add(verifyRequest);
    }

    /**
     * Every path that ends the flow with a result comes through here; the activity finishes right
     * after the service is notified.
     */
    private void sendResponse(Map<String, String> retMap) {
        CFPaymentService.getCFPaymentServiceInstance().onCFResponseReceived(retMap);
        finish();
    }

    /**
     * Failures reach the caller in the same map shape as a server reply, with txStatus FAILED and
     * the reason in txMsg.
     */
    private void failureResponse(String errorMessage) {
        Map<String, String> map = new HashMap<>();
        map.put("txStatus", "FAILED");
        map.put("txMsg", errorMessage);
        sendResponse(map);
    }

    /** Stops the queue once its request has finished, so that its threads end with the request. */
    private static void stopWhenFinished(final RequestQueue queue) {
        // Each queue here carries exactly one request, so stopping on its first finish cuts off no
        // other work.
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
            @Override
            public void onRequestFinished(Request<String> request) {
                queue.stop();
            }
        });
    }
}
