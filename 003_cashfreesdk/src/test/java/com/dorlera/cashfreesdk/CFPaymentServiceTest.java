/*
 * Drives CFPaymentService end to end under Robolectric. Each test calls a payment method on a
 * plain merchant activity and builds the screen from the intent it started. It then feeds that
 * screen page callbacks, payment-app results or gateway statuses, and checks the result bundle the
 * screen returns. The service instance and PreferenceStore are static and shared, so setUp clears
 * stored values and the preferred UPI app before each test. Helpers wait through Device.runUntil
 * for gateway calls and finishing, and assertNotLogged checks that card numbers and tokens never
 * reach the log.
 */
package com.dorlera.cashfreesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.amazon.pwain.sdk.PWAINCallback;
import com.dorlera.cashfreesdk.stubs.Device;
import com.dorlera.cashfreesdk.stubs.PaymentGatewayStub;
import com.dorlera.cashfreesdk.util.PreferenceStore;
import com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CFPaymentServiceTest {
    /**
     * One shared service instance serves every test, so settings it keeps carry over unless setUp
     * resets them.
     */
    private final CFPaymentService service = CFPaymentService.getCFPaymentServiceInstance();
    private Activity merchant;
    private PaymentGatewayStub gateway;

    @Before
    public void setUp() throws Exception {
        gateway = PaymentGatewayStub.start();
        merchant = Robolectric.buildActivity(Activity.class).setup().get();
        // PreferenceStore is static, so values such as orderId left by an earlier test are cleared
        // here.
        PreferenceStore.clear(merchant);
        service.selectUpiClient("");
    }

    /**
     * The base order every test uses; each call returns a fresh map that callers may change, for
     * example by removing appId.
     */
    private static Map<String, String> params() {
        Map<String, String> params = new HashMap<>();
        params.put("appId", "app-3");
        params.put("orderId", "order-3");
        params.put("orderAmount", "30.00");
        params.put("orderCurrency", "INR");
        params.put("customerEmail", "a@b.example");
        params.put("customerPhone", "9000000000");
        return params;
    }

    /**
     * Fails the test when Device.runUntil returns false, that is, when the condition was never
     * met.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue(Device.runUntil(condition));
    }

    /**
     * Takes the intent the merchant last started for a result, checks that it targets type, and
     * builds that screen. It then waits until the gateway has seen at least requests calls and no
     * progress dialog shows; open(AmazonPayActivity.class, 2) waits for the order plus the first
     * verification.
     */
    private <T extends Activity> T open(Class<T> type, int requests) throws InterruptedException {
        Intent intent = shadowOf(merchant).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        await(() -> gateway.requests().size() >= requests && !Device.progressShowing());
        return screen;
    }

    /**
     * Waits for the screen to finish, and checks that the result is tagged with CASH_FREE_RESPONSE
     * before returning its extras.
     */
    private static Bundle awaitResult(Activity screen) throws InterruptedException {
        await(screen::isFinishing);
        Bundle result = shadowOf(screen).getResultIntent().getExtras();
        assertEquals(CFPaymentService.CASH_FREE_RESPONSE, result.getString("type"));
        return result;
    }

    /**
     * The intent the screen started for a payment app, used to check the target package and to
     * send a result back.
     */
    private static Intent launched(Activity screen) {
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    private static WebView webOf(Activity screen) {
        return screen.findViewById(R.id.web_view_main);
    }

    /** The host's WebView reports that a page at url started loading. */
    private static void pageAt(Activity screen, String url) {
        // Calls the WebView client's onPageStarted directly, so the next paymentResponse counts as
        // coming from that page.
        shadowOf(webOf(screen)).getWebViewClient().onPageStarted(webOf(screen), url, null);
    }

    /**
     * Scans every Robolectric log line and fails with the line itself when it contains secret.
     */
    private static void assertNotLogged(String secret) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(secret));
        }
    }

    /**
     * The colors "#102030" and "#F0E0D0" come back with full alpha, as 0xFF102030 on the toolbar
     * and 0xFFF0E0D0 on the amount. The LOCAL stage picks the test host's local checkout URL, and
     * the card number and token go into the form but never into the log.
     */
    @Test
    public void webCheckoutShowsTheOrderAndEndsWithThePagesResult() {
        Map<String, String> params = params();
        params.put(CFPaymentService.PARAM_CARD_NUMBER, "4111111111111111");
        service.doPayment(merchant, params, "token-3", "LOCAL", "#102030", "#F0E0D0");
        Intent intent = shadowOf(merchant).getNextStartedActivityForResult().intent;
        CFPaymentActivity screen = Robolectric.buildActivity(CFPaymentActivity.class, intent).setup().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        TextView amount = screen.findViewById(R.id.amountTV);
        assertEquals("\u20b9 30.00", amount.getText().toString());
        assertEquals("Order  #order-3", ((TextView) screen.findViewById(R.id.orderIdTV)).getText().toString());
        assertEquals(0xFF102030, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(0xFFF0E0D0, amount.getCurrentTextColor());
        String form = shadowOf(webOf(screen)).getLastLoadDataWithBaseURL().data;
        assertTrue(form.contains("action=\"https://test.payment-gateway.example/local/checkout/post/submit\""));
        assertTrue(form.contains("name=\"tokenData\" value=\"token-3\""));
        assertTrue(form.contains("name=\"card_number\" value=\"4111111111111111\""));
        assertNotLogged("4111111111111111");
        assertNotLogged("token-3");

        PaymentJsBridge page = (PaymentJsBridge) shadowOf(webOf(screen)).getJavascriptInterface("PaymentJSInterface");
        // The bank page comes first, and its SUCCESS response leaves the screen open. Once the
        // gateway's submit page has started, the FAILED response becomes the result along with its
        // txMsg.
        pageAt(screen, "https://bank.example/acs");
        page.paymentResponse("{\"txStatus\":\"SUCCESS\"}");
        assertFalse("only the gateway's pages end the payment", screen.isFinishing());
        pageAt(screen, "https://test.payment-gateway.example/local/checkout/post/submit");
        page.paymentResponse("{\"txStatus\":\"FAILED\",\"txMsg\":\"Card declined\"}");
        Bundle result = shadowOf(screen).getResultIntent().getExtras();
        assertEquals("Card declined", result.getString("txMsg"));
        assertTrue(screen.isFinishing());

        // Without color arguments and on PROD, the form posts to the production host and the
        // toolbar does not keep the earlier color. A CANCELLED page response comes back as
        // txStatus "Cancelled".
        service.doPayment(merchant, params(), "token-3", "PROD");
        intent = shadowOf(merchant).getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(CFPaymentActivity.class, intent).setup().get();
        assertTrue(shadowOf(webOf(screen)).getLastLoadDataWithBaseURL().data.contains("https://www.payment-gateway.example/checkout/post/submit"));
        assertFalse(((Toolbar) screen.findViewById(R.id.toolbar)).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) ((Toolbar) screen.findViewById(R.id.toolbar)).getBackground()).getColor() == 0xFF102030);
        pageAt(screen, "https://www.payment-gateway.example/checkout/post/submit");
        ((PaymentJsBridge) shadowOf(webOf(screen)).getJavascriptInterface("PaymentJSInterface")).paymentResponse("{\"txStatus\":\"CANCELLED\"}");
        assertEquals("Cancelled", shadowOf(screen).getResultIntent().getStringExtra("txStatus"));
    }

    @Test
    public void settingsAreStoredAndBackAsksFirst() {
        // Orientation 7 is non-zero, so the screen asks for landscape. With confirmation on, back
        // opens a dialog, and only its Yes button finishes with "Cancelled".
        service.setOrientation(merchant, 7);
        service.setConfirmOnExit(merchant, true);
        service.doPayment(merchant, params(), "token-3", "TEST");
        Intent intent = shadowOf(merchant).getNextStartedActivityForResult().intent;
        CFPaymentActivity screen = Robolectric.buildActivity(CFPaymentActivity.class, intent).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that work posted by the click runs before the finish check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals("Cancelled", shadowOf(screen).getResultIntent().getStringExtra("txStatus"));

        // With confirmation off and orientation 0, the same flow opens in portrait and back
        // finishes at once.
        service.setConfirmOnExit(merchant, false);
        service.setOrientation(merchant, 0);
        service.doPayment(merchant, params(), "token-3", "TEST");
        intent = shadowOf(merchant).getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(CFPaymentActivity.class, intent).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /**
     * A missing appId or an empty token sets a FAILED result on the merchant itself and starts no
     * screen.
     */
    @Test
    public void missingParamOrEmptyTokenFailsAtOnce() {
        Map<String, String> params = params();
        params.remove("appId");
        service.doAmazonPayment(merchant, params, "token-3", "TEST");
        assertEquals("appId not provided", shadowOf(merchant).getResultIntent().getStringExtra("txMsg"));
        service.upiPayment(merchant, params(), "", "TEST");
        assertEquals("FAILED", shadowOf(merchant).getResultIntent().getStringExtra("txStatus"));
        assertEquals("Please provide a valid token", shadowOf(merchant).getResultIntent().getStringExtra("txMsg"));
        assertNull(shadowOf(merchant).getNextStartedActivityForResult());
    }

    @Test
    public void upiShowsRankedAppsAndVerifiesThePayment() throws Exception {
        // The apps are installed as other bank, Paytm, Google Pay, yet the buttons with ids 0 to 2
        // list Google Pay, Paytm, then the rest.
        Device.installApp("com.other.bank", "Other Bank", 1, "upi");
        Device.installApp("net.one97.paytm", "Paytm", 1, "upi");
        Device.installApp("com.google.android.apps.nbu.paisa.user", "Google Pay", 1, "upi");
        assertEquals(3, service.getUpiClients(merchant).length);
        service.upiPayment(merchant, params(), "token-3", "TEST");
        CFUPIPaymentActivity screen = open(CFUPIPaymentActivity.class, 1);
        assertEquals("/billpay/checkout/post/upi-submit", gateway.requests().get(0).path);
        assertNotLogged("token-3");
        List<String> labels = new ArrayList<>();
        for (int id = 0; id < 3; id++) {
            labels.add(((Button) screen.findViewById(id)).getText().toString().trim());
        }
        assertEquals(Arrays.asList("Google Pay", "Paytm", "Other Bank"), labels);

        // Paytm's reply has Status=FAILURE and no txnId, so the list stays open. The next reply
        // carries txnId X1, so the screen asks the gateway, whose SUCCESS wins over the app's
        // FAILURE, and the stored orderId is cleared afterwards.
        screen.findViewById(1).performClick();
        Intent pay = launched(screen);
        assertEquals("net.one97.paytm", pay.getComponent().getPackageName());
        shadowOf(screen).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("response", "Status=FAILURE"));
        assertFalse("a cancel in a chosen app leaves the list open", screen.isFinishing());

        screen.findViewById(2).performClick();
        pay = launched(screen);
        gateway.setStatus("order-3", "SUCCESS", "Paid");
        shadowOf(screen).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("response", "Status=FAILURE&txnId=X1"));
        Bundle result = awaitResult(screen);
        assertEquals("SUCCESS", result.getString("txStatus"));
        assertEquals("/billpay/upi/checkStatusPayRequest", gateway.requests().get(1).path);
        assertEquals("", PreferenceStore.getString("orderId"));
    }

    @Test
    public void preselectedAppResponsesAreJudgedBeforeVerification() throws Exception {
        Device.installApp("com.phonepe.app", "PhonePe", 1, "upi");
        // Each row holds the preselected package, the app's response extra (null for none), and
        // the expected txStatus and txMsg. No response, or txnId=undefined, counts as a cancel. A
        // real txnId, or Status=SUCCESS even without one, is verified and gives the gateway's
        // FAILURE and Declined. A package that is not installed fails before any app is launched.
        String[][] cases = {
                {"com.phonepe.app", null, "CANCELLED", null},
                {"com.phonepe.app", "Status=FAILURE&txnId=undefined", "CANCELLED", null},
                {"com.phonepe.app", "Status=FAILURE&txnId=T1", "FAILURE", "Declined"},
                {"com.phonepe.app", "Status=SUCCESS", "FAILURE", "Declined"},
                {"com.not.installed", null, "FAILED", "Upi client not found"}};
        for (String[] c : cases) {
            // A new gateway for each case makes open's request count start from zero.
            gateway = PaymentGatewayStub.start();
            service.selectUpiClient(c[0]);
            service.upiPayment(merchant, params(), "token-3", "TEST");
            CFUPIPaymentActivity screen = open(CFUPIPaymentActivity.class, 1);
            if (c[0].equals("com.phonepe.app")) {
                Intent pay = launched(screen);
                // The payment URI carries the transaction id the gateway issued for order-3.
                assertTrue(pay.getData().toString().contains(gateway.transactionId("order-3")));
                gateway.setStatus("order-3", "FAILURE", "Declined");
                shadowOf(screen).receiveResult(pay, Activity.RESULT_OK, c[1] == null ? new Intent() : new Intent().putExtra("response", c[1]));
            }
            Bundle result = awaitResult(screen);
            assertEquals(c[2], result.getString("txStatus"));
            assertEquals(c[3], result.getString("txMsg"));
        }
    }

    @Test
    public void noUpiAppShowsTheNoAppText() throws Exception {
        service.upiPayment(merchant, params(), "token-3", "TEST");
        CFUPIPaymentActivity screen = open(CFUPIPaymentActivity.class, 1);
        // The content's second child holds a list. Its first child is the no-app text, and its
        // second child closes the screen when clicked.
        ViewGroup content = screen.findViewById(android.R.id.content);
        ViewGroup list = (ViewGroup) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
        assertEquals(screen.getString(R.string.CFUPI_text_noUpiApp), ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(1).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void googlePayChecksReadinessAndMapsTheAppsResult() throws Exception {
        // Without the Google Pay package, the screen fails with a readiness message before any
        // gateway call, so open waits for 0 requests.
        service.gPayPayment(merchant, params(), "token-3", "TEST");
        GooglePayActivity screen = open(GooglePayActivity.class, 0);
        assertEquals("Either you don't have gpay app or it has not been configure with your bank", awaitResult(screen).getString("txMsg"));
        assertTrue(gateway.requests().isEmpty());

        Device.installApp(PaymentsClient.GOOGLE_PAY_PACKAGE, "Google Pay", 1, null);
        // Each row holds the app's result code, the errorCode extra, the result key to read and
        // the expected value. RESULT_OK is verified and the gateway gives "Paid", RESULT_CANCELED
        // gives CANCELLED, and RESULT_FIRST_USER with 405 maps to a merchant account message.
        Object[][] cases = {{Activity.RESULT_OK, 0, "txMsg", "Paid"}, {Activity.RESULT_CANCELED, 0, "txStatus", "CANCELLED"},
                {Activity.RESULT_FIRST_USER, 405, "txMsg", "Merchant account error."}};
        for (Object[] c : cases) {
            // Cleared for each case, so stored values from the previous payment do not carry over.
            PreferenceStore.clear(merchant);
            gateway = PaymentGatewayStub.start();
            service.gPayPayment(merchant, params(), "token-3", "TEST");
            screen = open(GooglePayActivity.class, 1);
            assertEquals("gpay", gateway.requests().get(0).params.get("paymentMode"));
            Intent pay = launched(screen);
            JSONObject request = new JSONObject(pay.getStringExtra(PaymentsClient.EXTRA_PAYMENT_DATA_REQUEST));
            // The Google Pay request takes its totalPrice from orderAmount.
            assertEquals("30.00", request.getJSONObject("transactionInfo").getString("totalPrice"));
            gateway.setStatus("order-3", "SUCCESS", "Paid");
            shadowOf(screen).receiveResult(pay, (Integer) c[0], new Intent().putExtra("errorCode", (Integer) c[1]));
            assertEquals(c[3], awaitResult(screen).getString((String) c[2]));
        }
    }

    @Test
    public void amazonPayDecodesThePayloadAndVerifiesTheSdksResponse() throws Exception {
        service.doAmazonPayment(merchant, params(), "token-3", "TEST");
        // open waits for two calls, the Amazon order and its first status check. The status
        // check's params carry orderId as sellerOrderId, the gateway's transaction id as
        // customInformation, and status PENDING.
        AmazonPayActivity screen = open(AmazonPayActivity.class, 2);
        assertEquals("/billpay/amazonpayment/processpayment", gateway.requests().get(0).path);
        PaymentGatewayStub.Request verify = gateway.requests().get(1);
        assertEquals("/billpay/amazonpayment/checkstatus", verify.path);
        assertEquals("order-3", verify.params.get("sellerOrderId"));
        assertEquals(gateway.transactionId("order-3"), verify.params.get("customInformation"));
        assertEquals("PENDING", verify.params.get("status"));
        assertFalse(verify.params.get("amazonOrderId").isEmpty());

        // A fourth request shows that verification keeps polling while the status is not final.
        // SUCCESS then ends it, with orderAmount in the result.
        await(() -> gateway.requests().size() == 4);
        gateway.setStatus("order-3", "SUCCESS", "Paid");
        Bundle result = awaitResult(screen);
        assertEquals("SUCCESS", result.getString("txStatus"));
        assertEquals("30.00", result.getString("orderAmount"));

        // The screen's PWAINCallback is read by reflection so that the network-unavailable and
        // cancel paths can be called directly; each one sets a new result on the screen.
        PWAINCallback amazon = ReflectionHelpers.getField(screen, "paymentCallback");
        amazon.onNetworkUnavailable();
        assertEquals("Network Unavailable", shadowOf(screen).getResultIntent().getStringExtra("txMsg"));
        amazon.onCancel();
        assertEquals("Cancelled", shadowOf(screen).getResultIntent().getStringExtra("txStatus"));
    }
}
