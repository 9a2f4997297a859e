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
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dorlera.cashfreesdk.stubs.Device;
import com.dorlera.cashfreesdk.stubs.PaymentGatewayStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Tests the payment service end to end on a simulated device: web checkout form generation per
 * stage, how page responses reach the merchant callback, confirm-on-exit, parameter validation and
 * the UPI flow. The UPI flow covers app ranking, the create request, the app's reply and the
 * gateway status checks. A recording callback appends "success", "failure" or "back" to a list and
 * keeps the last response map, so each test asserts the exact callback sequence. The service
 * instance is shared, so setUp resets its UPI client, orientation and confirm flag before each
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public class CFPaymentServiceTest {
    private final CFPaymentService service = CFPaymentService.getCFPaymentServiceInstance();
    /**
     * Callback names in the order they fired, such as "[success, back]".
     */
    private final List<String> calls = new ArrayList<>();
    private Map<String, String> result;
    private Activity merchant;
    private PaymentGatewayStub gateway;

    private final CFClientInterface callback = new CFClientInterface() {
        public void onSuccess(Map<String, String> respMap) { calls.add("success"); result = respMap; }
        public void onFailure(Map<String, String> respMap) { calls.add("failure"); result = respMap; }
        public void onNavigateBack() { calls.add("back"); }
    };

    @Before
    public void setUp() throws Exception {
        gateway = PaymentGatewayStub.start();
        // Clears any app chosen by a previous test, so the UPI screen lists the installed apps
        // instead of opening one directly.
        service.selectUpiClient("");
        service.setOrientation(0);
        service.setConfirmOnExit(false);
        merchant = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Holds only the required fields. Tests remove or add keys to exercise validation and form
     * encoding.
     */
    private static Map<String, String> params() {
        Map<String, String> params = new HashMap<>();
        params.put("appId", "app-1");
        params.put("orderId", "order-1");
        params.put("orderAmount", "10.50");
        params.put("customerEmail", "a@b.example");
        params.put("customerPhone", "9000000000");
        return params;
    }

    /**
     * Fails the test if the device stops before the condition becomes true.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue(Device.runUntil(condition));
    }

    /**
     * Starts a payment and builds the checkout screen from the intent the merchant launched. There
     * is no wait for the form, so the load must already have happened by the time setup returns.
     */
    private CFPaymentActivity openCheckout(String stage, Map<String, String> params) {
        service.doPayment(merchant, params, "token-1", callback, stage);
        Intent intent = shadowOf(merchant).getNextStartedActivity();
        return Robolectric.buildActivity(CFPaymentActivity.class, intent).setup().get();
    }

    /**
     * Returns once the gateway has received a request and no progress indicator is showing, so the
     * app list or no-app layout is already in place.
     */
    private CFUPIPaymentActivity openUpi() throws InterruptedException {
        service.upiPayment(merchant, params(), "token-1", callback, "TEST");
        Intent intent = shadowOf(merchant).getNextStartedActivity();
        CFUPIPaymentActivity screen = Robolectric.buildActivity(CFUPIPaymentActivity.class, intent).setup().get();
        await(() -> !gateway.requests().isEmpty() && !Device.progressShowing());
        return screen;
    }

    @Test
    public void webCheckoutPostsTheFormToTheStageEndpoint() {
        Map<String, String> params = params();
        params.put("_fbSession", "x");
        params.put("orderNote", "a \"quoted\" <note>");
        // Stage names map to submit URLs. PROD and LOCAL have their own endpoints, and any other
        // name, here "anything", falls back to the billpay test endpoint.
        String[][] stages = {{"PROD", "https://www.payment-gateway.example/checkout/post/submit"},
                {"LOCAL", "https://test.payment-gateway.example/local/checkout/post/submit"},
                {"anything", "https://test.payment-gateway.example/billpay/checkout/post/submit"}};
        for (String[] stage : stages) {
            CFPaymentActivity screen = openCheckout(stage[0], params);
            WebView web = screen.findViewById(R.id.web_view_main);
            String form = shadowOf(web).getLastLoadDataWithBaseURL().data;
            assertTrue(form, form.contains("action=\"" + stage[1] + "\""));
            assertTrue(form.contains("name=\"orderId\" value=\"order-1\""));
            assertTrue(form.contains("name=\"tokenData\" value=\"token-1\""));
            assertTrue(form.contains("name=\"source\" value=\"app-sdk\""));
            // Field values are HTML-escaped in the form, so quotes and angle brackets in orderNote
            // arrive as entities.
            assertTrue(form.contains("value=\"a &quot;quoted&quot; &lt;note&gt;\""));
            // Keys starting with _fb are left out of the form.
            assertFalse(form.contains("_fb"));
            // Orientation 0 from setUp gives portrait.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        }
    }

    @Test
    public void pageResponseReachesTheCallbackByStatus() {
        // Maps each txStatus to the expected callbacks. CANCELLED is expected to report success
        // and then navigate back.
        String[][] cases = {{"SUCCESS", "[success]"}, {"CANCELLED", "[success, back]"}, {"FAILED", "[failure]"}};
        for (String[] c : cases) {
            calls.clear();
            CFPaymentActivity screen = openCheckout("TEST", params());
            WebView web = screen.findViewById(R.id.web_view_main);
            CFPaymentJSInterface page = (CFPaymentJSInterface) shadowOf(web).getJavascriptInterface("PaymentJSInterface");
            // While a bank page is showing, a response is ignored and no callback fires.
            shadowOf(web).getWebViewClient().onPageStarted(web, "https://bank.example/acs", null);
            page.paymentResponse("{\"txStatus\":\"SUCCESS\"}");
            assertTrue("only the gateway's pages end the payment", calls.isEmpty());
            shadowOf(web).getWebViewClient().onPageStarted(web, "https://test.payment-gateway.example/billpay/checkout/post/submit", null);
            page.paymentResponse("{\"txStatus\":\"" + c[0] + "\",\"orderId\":\"order-1\",\"referenceId\":42}");
            assertEquals(c[1], calls.toString());
            // The numeric referenceId 42 reaches the callback as the string "42".
            assertEquals("42", result.get("referenceId"));
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void backLeavesCheckoutAfterConfirmationWhenAsked() {
        CFPaymentActivity screen = openCheckout("TEST", params());
        // With confirm-on-exit off, back calls onNavigateBack and finishes at once.
        screen.onBackPressed();
        assertEquals("[back]", calls.toString());
        assertTrue(screen.isFinishing());

        calls.clear();
        service.setConfirmOnExit(true);
        // Orientation 3 gives landscape.
        service.setOrientation(3);
        screen = openCheckout("TEST", params());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        screen.onBackPressed();
        assertTrue(calls.isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's action runs only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[back]", calls.toString());
    }

    @Test
    public void missingParamOrTokenFails() {
        Map<String, String> params = params();
        params.remove("customerEmail");
        // Validation fails synchronously. The callback gets txStatus FAILED and a message naming
        // the missing key.
        service.doPayment(merchant, params, "token-1", callback, "TEST");
        assertEquals("[failure]", calls.toString());
        assertEquals("FAILED", result.get("txStatus"));
        assertEquals("customerEmail not provided", result.get("txMsg"));

        service.upiPayment(merchant, params(), "", callback, "TEST");
        assertEquals("Please provide a valid token", result.get("txMsg"));
        // Neither invalid call started a screen.
        assertNull(shadowOf(merchant).getNextStartedActivity());
    }

    @Test
    public void upiPaymentRanksAppsAndVerifiesTheAppsResponse() throws Exception {
        Device.installApp("com.paytm", "Paytm", 1, "upi");
        Device.installApp("com.other.bank", "Other Bank", 1, "upi");
        Device.installApp("in.bhim", "BHIM", 1, "upi");
        // The three apps are installed in the order Paytm, Other Bank, BHIM. The buttons are
        // expected in the order BHIM, Paytm, Other Bank, with view ids 0 to 2 in that order.
        assertEquals(3, service.getUpiClients(merchant).length);

        CFUPIPaymentActivity screen = openUpi();
        PaymentGatewayStub.Request create = gateway.requests().get(0);
        assertEquals("/billpay/checkout/post/upi-submit", create.path);
        assertEquals("token-1", create.params.get("tokenData"));
        List<String> labels = new ArrayList<>();
        for (int id = 0; id < 3; id++) {
            labels.add(((Button) screen.findViewById(id)).getText().toString().trim());
        }
        assertEquals(Arrays.asList("BHIM", "Paytm", "Other Bank"), labels);

        // Id 1 is the second button, Paytm, so the intent must target its package and carry the
        // gateway's transaction id in the tr parameter.
        screen.findViewById(1).performClick();
        Intent pay = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.paytm", pay.getComponent().getPackageName());
        assertTrue(pay.getData().toString().contains("tr=" + gateway.transactionId("order-1")));

        // A PENDING reply from the app neither calls back nor finishes the screen.
        shadowOf(screen).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("response", "txnId=1&Status=PENDING"));
        assertTrue(calls.isEmpty());
        assertFalse(screen.isFinishing());

        gateway.setStatus("order-1", "SUCCESS", "Paid");
        // A SUCCESS reply triggers a status check with the gateway's transaction id. The callback
        // follows the gateway's status and message, "Paid", not the app's reply.
        shadowOf(screen).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("response", "Status=SUCCESS&responseCode=00"));
        await(() -> !calls.isEmpty());
        assertEquals("[success]", calls.toString());
        assertEquals("Paid", result.get("txMsg"));
        PaymentGatewayStub.Request verify = gateway.requests().get(1);
        assertEquals("/billpay/upi/checkStatusPayRequest", verify.path);
        assertEquals(gateway.transactionId("order-1"), verify.params.get("transactionId"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void verificationPollsUntilTheGatewayHasAFinalStatus() throws Exception {
        Device.installApp("in.bhim", "BHIM", 1, "upi");
        service.selectUpiClient("in.bhim");
        CFUPIPaymentActivity screen = openUpi();
        Intent pay = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("in.bhim", pay.getComponent().getPackageName());

        // The app reports SUCCESS, but the gateway has no final status yet. The test waits for two
        // status checks after the create request, then sets FAILURE, and the callback reports the
        // gateway's failure.
        shadowOf(screen).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("response", "ApprovalRefNo=&Status=SUCCESS&responseCode=00"));
        await(() -> gateway.requests().size() == 3);
        gateway.setStatus("order-1", "FAILURE", "Declined");
        await(() -> !calls.isEmpty());
        assertEquals("[failure]", calls.toString());
        assertEquals("Declined", result.get("txMsg"));
    }

    @Test
    public void upiAppFailureEndsThePaymentWithOneCallback() throws Exception {
        Device.installApp("in.bhim", "BHIM", 1, "upi");
        service.selectUpiClient("in.bhim");
        CFUPIPaymentActivity screen = openUpi();
        Intent pay = shadowOf(screen).getNextStartedActivityForResult().intent;
        gateway.setStatus("order-1", "SUCCESS", "Paid");
        // An app FAILURE ends the payment at once with a fixed message. No status check is made
        // even though the gateway says SUCCESS, and no second callback follows.
        shadowOf(screen).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("response", "Status=FAILURE&responseCode=ZM"));
        assertEquals("Payment not completed in the Client UPI app", result.get("txMsg"));
        assertFalse(Device.runUntil(() -> calls.size() > 1));
        assertEquals("[failure]", calls.toString());
        assertEquals(1, gateway.requests().size());
    }

    @Test
    public void noUpiAppShowsTheNoAppTextAndCloseButton() throws Exception {
        CFUPIPaymentActivity screen = openUpi();
        // With no UPI app installed, the second child of the content view holds a layout whose
        // first two children are the message text and the close button.
        ViewGroup layout = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(1)).getChildAt(0);
        TextView text = (TextView) layout.getChildAt(0);
        Button close = (Button) layout.getChildAt(1);
        assertEquals(screen.getString(R.string.CFUPI_buttonText_noUpiApp), close.getText().toString());
        assertEquals(screen.getString(R.string.CFUPI_text_noUpiApp), text.getText().toString());
        close.performClick();
        assertTrue(screen.isFinishing());
    }
}
