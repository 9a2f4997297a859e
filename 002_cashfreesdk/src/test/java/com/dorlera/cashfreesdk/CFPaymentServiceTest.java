/*
 * Exercises CFPaymentService's entry points under Robolectric. Each one starts a payment screen
 * from a plain merchant activity, and the test checks the result bundle that screen finishes with.
 * Most tests follow one path: the merchant call records a started-for-result intent, open builds
 * that screen and waits for its gateway requests, the test answers the screen's launched intent
 * with receiveResult, and awaitResult waits for the screen to finish. setUp starts a fresh
 * PaymentGatewayStub, clears CashFreePrefs and resets the UPI client choice held on the shared
 * service.
 */
package com.dorlera.cashfreesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlera.cashfreesdk.storage.CashFreePrefs;
import com.dorlera.cashfreesdk.storage.CustomStorage;
import com.dorlera.cashfreesdk.stubs.Device;
import com.dorlera.cashfreesdk.stubs.PaymentGatewayStub;
import com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CFPaymentServiceTest {
    /**
     * Settings made on this instance, such as the selected UPI client, carry into later payment
     * calls, so setUp resets the selection before each test.
     */
    private final CFPaymentService service = CFPaymentService.getCFPaymentServiceInstance();
    private Activity merchant;
    private PaymentGatewayStub gateway;

    @Before
    public void setUp() throws Exception {
        gateway = PaymentGatewayStub.start();
        merchant = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears stored payment fields such as orderId and transactionId, so one test's leftovers
        // cannot satisfy another test's assertions.
        CashFreePrefs.clearAll(merchant);
        // An empty package name drops any UPI client chosen earlier, so the screen lists apps
        // instead of paying with a preselected one.
        service.selectUpiClient("");
    }

    /**
     * Builds the order every test pays: order-2 for 10.50, the id whose transactionId the tests
     * look up in the gateway. Each call returns a new mutable map, so tests may add or remove
     * keys.
     */
    private static Map<String, String> params() {
        Map<String, String> params = new HashMap<>();
        params.put("appId", "app-2");
        params.put("orderId", "order-2");
        params.put("orderAmount", "10.50");
        params.put("customerEmail", "a@b.example");
        params.put("customerPhone", "9000000000");
        return params;
    }

    /**
     * Fails the test when Device.runUntil returns false.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue(Device.runUntil(condition));
    }

    /** Opens the screen the merchant's call started, as Android would, and lets its gateway calls finish. */
    private <T extends Activity> ActivityController<T> open(Class<T> type, int requests) throws InterruptedException {
        // Takes the intent that the merchant's call started and checks that it targets the
        // expected screen class before building that screen.
        Intent intent = shadowOf(merchant).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Waits until the gateway has seen at least the given number of requests and no progress
        // dialog shows, so later assertions see the state after the reply; 0 suits flows that fail
        // before any call.
        await(() -> gateway.requests().size() >= requests && !Device.progressShowing());
        return controller;
    }

    /**
     * Screens end with RESULT_OK even for failed or cancelled payments. The outcome travels in the
     * extras, whose type field is CASH_FREE_RESPONSE.
     */
    private static Bundle awaitResult(Activity screen) throws InterruptedException {
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Bundle result = shadowOf(screen).getResultIntent().getExtras();
        assertEquals(CFPaymentService.CASH_FREE_RESPONSE, result.getString("type"));
        return result;
    }

    /**
     * Returns the intent the screen started for result, the app or page that the tests then answer
     * with receiveResult.
     */
    private static Intent launched(Activity screen) {
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    /**
     * Wraps a UPI app's answer as the response extra, written as key=value pairs joined by &.
     */
    private static Intent response(String response) {
        return new Intent().putExtra("response", response);
    }

    @Test
    public void webCheckoutShowsTheOrderAndEndsWithThePagesResult() {
        Map<String, String> params = params();
        params.put("orderCurrency", "INR");
        params.put(CFPaymentService.PARAM_CARD_NUMBER, "4111111111111111");
        // The two colours set the toolbar background and the amount text colour, and PROD sends
        // the form to the www gateway host.
        service.doPayment(merchant, params, "token-2", "PROD", "#112233", "#FFEEDD");
        Intent intent = shadowOf(merchant).getNextStartedActivityForResult().intent;
        CFPaymentActivity screen = Robolectric.buildActivity(CFPaymentActivity.class, intent).setup().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        TextView amount = screen.findViewById(R.id.amountTV);
        // The amount is prefixed with the rupee sign and a space.
        assertEquals("\u20b9 10.50", amount.getText().toString());
        assertEquals("Order  #order-2", ((TextView) screen.findViewById(R.id.orderIdTV)).getText().toString());
        // The six-digit colour #112233 gets full alpha, giving 0xFF112233.
        assertEquals(0xFF112233, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(0xFFFFEEDD, amount.getCurrentTextColor());
        WebView web = screen.findViewById(R.id.web_view_main);
        // The screen posts its form by loading HTML into the WebView, and the form fields carry
        // hideHeader, tokenData and the card number.
        String form = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(form.contains("action=\"https://www.payment-gateway.example/checkout/post/submit\""));
        assertTrue(form.contains("name=\"hideHeader\" value=\"1\""));
        assertTrue(form.contains("name=\"tokenData\" value=\"token-2\""));
        assertTrue(form.contains("value=\"4111111111111111\""));
        // The card number may appear in the form but in no log line.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("4111111111111111"));
        }

        PaymentJsInterface page = (PaymentJsInterface) shadowOf(web).getJavascriptInterface("PaymentJSInterface");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A result from the JS bridge is ignored while the WebView shows a page off the gateway
        // host. Only after the submit page starts does paymentResponse finish the screen.
        client.onPageStarted(web, "https://bank.example/acs", null);
        page.paymentResponse("{\"txStatus\":\"SUCCESS\",\"orderId\":\"order-2\"}");
        assertFalse("only the gateway's pages end the payment", screen.isFinishing());
        client.onPageStarted(web, "https://www.payment-gateway.example/checkout/post/submit", null);
        page.paymentResponse("{\"txStatus\":\"SUCCESS\",\"orderId\":\"order-2\"}");
        assertTrue(screen.isFinishing());
        Bundle result = shadowOf(screen).getResultIntent().getExtras();
        assertEquals("SUCCESS", result.getString("txStatus"));
        assertEquals("order-2", result.getString("orderId"));

        // This overload takes no colours, and TEST moves the form action to the test host under
        // /billpay/.
        service.doPayment(merchant, params, "token-2", "TEST");
        intent = shadowOf(merchant).getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(CFPaymentActivity.class, intent).setup().get();
        web = screen.findViewById(R.id.web_view_main);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("test.payment-gateway.example/billpay/"));
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://test.payment-gateway.example/billpay/checkout/post/submit", null);
        ((PaymentJsInterface) shadowOf(web).getJavascriptInterface("PaymentJSInterface")).paymentResponse("{\"txStatus\":\"CANCELLED\"}");
        // The page's CANCELLED status is returned to the merchant as Cancelled.
        assertEquals("Cancelled", shadowOf(screen).getResultIntent().getStringExtra("txStatus"));
    }

    @Test
    public void missingParamOrEmptyTokenFailsAtOnce() {
        // Sets the in-progress flag to show that a new payment clears it, even when validation
        // then fails.
        CashFreePrefs.setString("API_CALL_IN_PROGRESS", "true");
        Map<String, String> params = params();
        params.remove("orderAmount");
        // With orderAmount missing, the service answers the merchant at once through its result
        // intent, naming the missing key.
        service.upiPayment(merchant, params, "token-2", "TEST");
        assertEquals("orderAmount not provided", shadowOf(merchant).getResultIntent().getStringExtra("txMsg"));
        assertEquals("a new payment clears the flag", "", CashFreePrefs.getString("API_CALL_IN_PROGRESS"));
        // An empty token fails the same way with FAILED, and neither call starts a payment screen.
        service.gPayPayment(merchant, params(), "", "TEST");
        assertEquals("FAILED", shadowOf(merchant).getResultIntent().getStringExtra("txStatus"));
        assertEquals("Please provide a valid token", shadowOf(merchant).getResultIntent().getStringExtra("txMsg"));
        assertNull(shadowOf(merchant).getNextStartedActivityForResult());
    }

    @Test
    public void upiListsInstalledAppsRankedAndVerifiesThePayment() throws Exception {
        // The apps are installed in a different order from the expected listing, so the assertion
        // below checks the ranking rather than install order.
        Device.installApp("com.other.bank", "Other Bank", 1, "upi");
        Device.installApp("com.phonepe.app", "PhonePe", 1, "upi");
        Device.installApp("in.org.npci.upiapp", "BHIM", 1, "upi");
        service.upiPayment(merchant, params(), "token-2", "TEST");
        CFUPIPaymentActivity screen = open(CFUPIPaymentActivity.class, 1).get();
        // The first gateway call submits to upi-submit and adds INR as orderCurrency, which params
        // does not contain.
        assertEquals("/billpay/checkout/post/upi-submit", gateway.requests().get(0).path);
        assertEquals("INR", gateway.requests().get(0).params.get("orderCurrency"));

        RecyclerView list = screen.findViewById(R.id.upiList);
        // RecyclerView creates children only after measure and layout, which the test runs by hand
        // here.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.appName)).getText().toString().trim());
        }
        // in.org.npci.upiapp ranks first and com.phonepe.app second, with the unknown package
        // last.
        assertEquals(Arrays.asList("BHIM", "PhonePe", "Other Bank"), labels);
        assertEquals(screen.getString(R.string.CFUPI_text_upiAppExists), ((TextView) screen.findViewById(R.id.titleText)).getText().toString());

        list.getChildAt(0).performClick();
        Intent pay = launched(screen);
        assertEquals("in.org.npci.upiapp", pay.getComponent().getPackageName());
        // The pay URI carries the gateway's transactionId for order-2 as its tr parameter.
        assertTrue(pay.getData().toString().contains("tr=" + gateway.transactionId("order-2")));
        // The status is set before the app answers because the result reports the status and
        // message returned by checkStatusPayRequest, not the app's own text.
        gateway.setStatus("order-2", "SUCCESS", "Paid");
        shadowOf(screen).receiveResult(pay, Activity.RESULT_OK, response("txnId=T1&Status=SUCCESS"));
        Bundle result = awaitResult(screen);
        assertEquals("SUCCESS", result.getString("txStatus"));
        assertEquals("Paid", result.getString("txMsg"));
        PaymentGatewayStub.Request verify = gateway.requests().get(1);
        assertEquals("/billpay/upi/checkStatusPayRequest", verify.path);
        // The verification call carries a Bearer Authorization header.
        assertEquals("Bearer ", verify.authorization.substring(0, 7));
        // The stored orderId is cleared once the result is delivered.
        assertEquals("", CashFreePrefs.getString("orderId"));
    }

    @Test
    public void upiAppResponsesAreJudgedBeforeVerification() throws Exception {
        Device.installApp("com.phonepe.app", "PhonePe", 1, "upi");
        Device.installApp("com.other.bank", "Other Bank", 1, "upi");
        // Each row holds the package, the app's response extra (null means an empty intent), and
        // the expected txStatus and txMsg. The same FAILURE with a txnId is FAILED for
        // com.phonepe.app but PENDING for another app, and a missing or null txnId gives
        // CANCELLED.
        String[][] cases = {
                {"com.phonepe.app", "Status=FAILURE", "CANCELLED", null},
                {"com.phonepe.app", "Status=FAILURE&txnId=null", "CANCELLED", null},
                {"com.phonepe.app", "Status=FAILURE&txnId=T9", "FAILED", "Payment failed in UPI app"},
                {"com.other.bank", null, "CANCELLED", null},
                {"com.other.bank", "Status=FAILURE&txnId=T9", "PENDING", "Payment pending"}};
        for (String[] c : cases) {
            // A fresh gateway for each case keeps request counts per case, so only the last case's
            // requests remain after the loop.
            gateway = PaymentGatewayStub.start();
            service.selectUpiClient(c[0]);
            service.upiPayment(merchant, params(), "token-2", "TEST");
            CFUPIPaymentActivity screen = open(CFUPIPaymentActivity.class, 1).get();
            Intent pay = launched(screen);
            assertEquals(c[0], pay.getComponent().getPackageName());
            assertTrue(pay.getData().toString().startsWith("upi://pay?"));
            shadowOf(screen).receiveResult(pay, Activity.RESULT_OK, c[1] == null ? new Intent() : response(c[1]));
            Bundle result = awaitResult(screen);
            assertEquals(c[1], c[2], result.getString("txStatus"));
            assertEquals(c[3], result.getString("txMsg"));
        }
        // In the last case, PENDING leads to status checks: one submit plus an initial check and
        // five retries makes seven requests.
        assertEquals("verification gave up after five retries", 7, gateway.requests().size());
    }

    @Test
    public void preselectedAppMissingOrNoAppsInstalled() throws Exception {
        // A preselected package that is not installed ends the payment with "Upi client not found"
        // after the submit call.
        service.selectUpiClient("com.not.installed");
        service.upiPayment(merchant, params(), "token-2", "TEST");
        CFUPIPaymentActivity screen = open(CFUPIPaymentActivity.class, 1).get();
        assertEquals("Upi client not found", awaitResult(screen).getString("txMsg"));

        service.selectUpiClient("");
        service.upiPayment(merchant, params(), "token-2", "TEST");
        // The gateway is not restarted, so its request count covers both payments, hence 2.
        screen = open(CFUPIPaymentActivity.class, 2).get();
        // With no UPI app installed, the list still shows, under the no-app title.
        assertEquals(screen.getString(R.string.CFUPI_text_noUpiApp), ((TextView) screen.findViewById(R.id.titleText)).getText().toString());
        assertTrue(screen.findViewById(R.id.upiList).isShown());
    }

    @Test
    public void googlePayChecksReadinessAndMapsTheAppsResult() throws Exception {
        List<String> answers = new ArrayList<>();
        CFPaymentService.ReadyCallback callback = new CFPaymentService.ReadyCallback() {
            public void onReady() { answers.add("ready"); }
            public void onNotReady() { answers.add("not ready"); }
        };
        // Before the GOOGLE_PAY_PACKAGE app is installed, readiness answers onNotReady and the
        // payment fails without any gateway call.
        service.isGPayReadyForPayment(merchant, callback);
        service.gPayPayment(merchant, params(), "token-2", "TEST");
        GooglePayActivity screen = open(GooglePayActivity.class, 0).get();
        assertEquals("Either you don't have gpay app or it has not been configure with your bank", awaitResult(screen).getString("txMsg"));
        assertTrue(gateway.requests().isEmpty());

        Device.installApp(PaymentsClient.GOOGLE_PAY_PACKAGE, "Google Pay", 1, null);
        service.isGPayReadyForPayment(merchant, callback);
        // The ready answer arrives through the main looper, so the looper is idled before the
        // order of answers is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("not ready", "ready"), answers);

        // Each row holds a result code, an errorCode extra and the expected text.
        // RESULT_FIRST_USER maps 409 and 412 to their own messages and any other code, such as 77,
        // to a generic one, all checked in txMsg; the other result codes are checked in txStatus.
        Object[][] cases = {{Activity.RESULT_OK, 0, "SUCCESS"}, {Activity.RESULT_CANCELED, 0, "CANCELLED"},
                {Activity.RESULT_FIRST_USER, 409, "Buyer account error."}, {Activity.RESULT_FIRST_USER, 412, "Unsupported API version."},
                {Activity.RESULT_FIRST_USER, 77, "Unable to process payment."}};
        for (Object[] c : cases) {
            gateway = PaymentGatewayStub.start();
            service.gPayPayment(merchant, params(), "token-2", "TEST");
            screen = open(GooglePayActivity.class, 1).get();
            Intent pay = launched(screen);
            assertEquals(PaymentsClient.GOOGLE_PAY_PACKAGE, pay.getPackage());
            JSONObject request = new JSONObject(pay.getStringExtra(PaymentsClient.EXTRA_PAYMENT_DATA_REQUEST));
            // totalPrice in the payment data request is the orderAmount string, unchanged.
            assertEquals("10.50", request.getJSONObject("transactionInfo").getString("totalPrice"));
            gateway.setStatus("order-2", "SUCCESS", "Paid");
            shadowOf(screen).receiveResult(pay, (Integer) c[0], new Intent().putExtra("errorCode", (Integer) c[1]));
            Bundle result = awaitResult(screen);
            assertEquals(c[2], c[0].equals(Activity.RESULT_FIRST_USER) ? result.getString("txMsg") : result.getString("txStatus"));
        }
    }

    @Test
    public void phonePeNeedsARecentAppAndMapsItsResult() throws Exception {
        // Version code 94033 is rejected here, while 94034 below is accepted.
        Device.installApp("com.phonepe.app", "PhonePe", 94033, null);
        assertFalse(service.doesPhonePeExist(merchant));
        service.phonePePayment(merchant, params(), "token-2", "PROD");
        assertEquals("Valid PhonePe app doesn't exist.", awaitResult(open(CFPhonePayActivity.class, 0).get()).getString("txMsg"));

        Device.installApp("com.phonepe.app", "PhonePe", 94034, null);
        assertTrue(service.doesPhonePeExist(merchant));
        Object[][] cases = {{Activity.RESULT_CANCELED, "txStatus", "CANCELLED"},
                {Activity.RESULT_FIRST_USER, "txMsg", "Declined by bank"}, {Activity.RESULT_OK, "txStatus", "SUCCESS"}};
        for (Object[] c : cases) {
            gateway = PaymentGatewayStub.start();
            service.phonePePayment(merchant, params(), "token-2", "PROD");
            CFPhonePayActivity screen = open(CFPhonePayActivity.class, 1).get();
            assertEquals("/phonepepayment/processpayment", gateway.requests().get(0).path);
            // The installed version code is sent to the gateway as phonePeVersionCode.
            assertEquals("94034", gateway.requests().get(0).params.get("phonePeVersionCode"));
            Intent pay = launched(screen);
            assertEquals("com.phonepe.app", pay.getPackage());
            assertTrue(pay.getData().toString().contains(gateway.transactionId("order-2")));
            gateway.setStatus("order-2", "SUCCESS", "Paid");
            // txnResult shows up as txMsg for RESULT_FIRST_USER, while cancel maps to CANCELLED
            // and OK to the verified SUCCESS.
            shadowOf(screen).receiveResult(pay, (Integer) c[0], new Intent().putExtra("txnResult", "Declined by bank"));
            assertEquals(c[2], awaitResult(screen).getString((String) c[1]));
        }
        // After the loop, this is the last case's second request, its status check.
        assertEquals("/phonepepayment/checkstatus", gateway.requests().get(1).path);
    }

    @Test
    public void amazonPayOpensTheInitPageWithTheTokenAndVerifiesOnReturn() throws Exception {
        // Runs once without and once with com.android.chrome installed; only the second launch
        // carries a Custom Tabs session extra.
        for (boolean chrome : new boolean[]{false, true}) {
            if (chrome) {
                Device.installApp("com.android.chrome", "Chrome", 45, null);
            }
            gateway = PaymentGatewayStub.start();
            service.doAmazonPayment(merchant, params(), "token-2", "TEST");
            AmazonPayActivity screen = open(AmazonPayActivity.class, 1).get();
            Intent page = launched(screen);
            // The init page URL joins the test host, appId and the gateway's transactionId.
            assertEquals("https://test.payment-gateway.example/billpay/amazonpayment/init?appId=app-2&transactionId="
                    + gateway.transactionId("order-2"), page.getDataString());
            assertEquals(chrome, page.hasExtra("android.support.customtabs.extra.SESSION"));
            // The Authorization header handed to the browser must match the one the checkstatus
            // call uses later.
            String bearer = page.getBundleExtra("com.android.browser.headers").getString("Authorization");
            // Returning with RESULT_CANCELED and no data still triggers verification, which ends
            // as PENDING.
            shadowOf(screen).receiveResult(page, Activity.RESULT_CANCELED, null);
            assertEquals("PENDING", awaitResult(screen).getString("txStatus"));
            assertEquals(bearer, gateway.requests().get(1).authorization);
            assertEquals("/billpay/amazonpayment/checkstatus", gateway.requests().get(1).path);
            assertEquals("amazonpay", gateway.requests().get(1).params.get("paymentCode"));
        }
    }

    @Test
    public void settingsBackAndStoredFieldsAcrossStop() throws Exception {
        // While the screen runs, the orientation reads back as 1, and after it ends as 0, not the
        // 5 passed here.
        service.setOrientation(5);
        // With confirm-on-exit set, back opens a dialog instead of finishing, and its positive
        // button cancels the payment.
        service.setConfirmOnExit(true);
        Device.installApp("com.phonepe.app", "PhonePe", 1, "upi");
        service.selectUpiClient("com.phonepe.app");
        service.upiPayment(merchant, params(), "token-2", "TEST");
        ActivityController<CFUPIPaymentActivity> controller = open(CFUPIPaymentActivity.class, 1);
        CFUPIPaymentActivity screen = controller.get();
        String transactionId = gateway.transactionId("order-2");

        // Wiping the CASH_FREE section while the screen is stopped shows that starting the screen
        // again makes transactionId readable in storage again.
        controller.pause().stop();
        CustomStorage.getInstance().removeSection("CASH_FREE");
        controller.start();
        assertEquals(transactionId, CashFreePrefs.getString("transactionId"));
        assertEquals(1, service.getOrientation());

        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so the click's handling runs before the wait for a result.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED", awaitResult(screen).getString("txStatus"));
        // Cancelling clears the stored transactionId and resets the orientation to 0.
        assertEquals("", CashFreePrefs.getString("transactionId"));
        assertEquals(0, service.getOrientation());
    }
}
