/*
 * Tests the web checkout screen against a stub gateway. Each test starts a payment from a bare
 * merchant activity, builds the checkout screen from the intent it launched, and waits for its web
 * view to load the generated form. Page callbacks are driven through the JavaScript interface
 * object and web view client the view registers. Exiting through the confirm dialog makes the
 * screen send an analytics request, whose event log shows how the action template fetch went. All
 * tests share one payment service instance, so settings made in one call carry over to later
 * calls.
 */
package com.dorlera.cashfreesdk.ui.web_checkout;

import static com.dorlera.cashfreesdk.CFPaymentServiceTest.await;
import static com.dorlera.cashfreesdk.CFPaymentServiceTest.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dorlera.cashfreesdk.CFPaymentService;
import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.storage.SharedPrefsStore;
import com.dorlera.cashfreesdk.stubs.PaymentGatewayStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebCheckoutTest {
    private static final String BANK_PAGE = "https://bank.example/netbanking/login.jsp";
    /**
     * Obtained through a static getter, so settings such as confirm-on-exit made in one test step
     * still apply to the next payment.
     */
    private final CFPaymentService service = CFPaymentService.getCFPaymentServiceInstance();
    private Activity merchant;
    private PaymentGatewayStub gateway;

    @Before
    public void setUp() throws Exception {
        gateway = PaymentGatewayStub.start();
        new SharedPrefsStore().getAll().clear();
        // Both stores are cleared so that a customer ID remembered in an earlier test cannot
        // change which script the bank-page test expects.
        RuntimeEnvironment.getApplication().getSharedPreferences("SdkPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        merchant = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Takes the intent the merchant last started for result and builds the checkout screen from
     * it. It waits until the web view has loaded data with a base URL, meaning the form is in
     * place. Without a pending intent the lookup fails.
     */
    private CFPaymentActivity open() throws InterruptedException {
        Intent intent = shadowOf(merchant).getNextStartedActivityForResult().intent;
        CFPaymentActivity screen = Robolectric.buildActivity(CFPaymentActivity.class, intent).setup().get();
        await(() -> shadowOf(webOf(screen)).getLastLoadDataWithBaseURL() != null);
        return screen;
    }

    private static CFWebView webOf(Activity screen) {
        return screen.findViewById(R.id.web_view_main);
    }

    /**
     * Backs out of checkout the confirmed way. The first back press only shows a dialog, and the
     * screen finishes once the positive button is clicked. The result must carry txStatus
     * CANCELLED. Returns the eventLog parameter of the first analytics request the gateway
     * received.
     */
    private String exitAndReadEventLog(CFPaymentActivity screen) throws InterruptedException {
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(screen::isFinishing);
        assertEquals("CANCELLED", shadowOf(screen).getResultIntent().getStringExtra("txStatus"));
        await(() -> gateway.requests().stream().anyMatch(r -> r.path.contains("analytics")));
        return gateway.requests().stream().filter(r -> r.path.contains("analytics")).findFirst().get().params.get("eventLog");
    }

    @Test
    public void checkoutShowsTheOrderAndPostsTheFormOnceTheTemplateIsIn() throws Exception {
        gateway.setActionTemplate("function checkAction(url) {}");
        Map<String, String> params = params();
        params.put(CFPaymentService.PARAM_CARD_NUMBER, "4111111111111111");
        service.doPayment(merchant, params, "token-6", "PROD", "#112233", "#AABBCC");
        CFPaymentActivity screen = open();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        TextView amount = screen.findViewById(R.id.amountTV);
        assertEquals("\u20b9 40.00", amount.getText().toString());
        assertEquals("Order  #order-4", ((TextView) screen.findViewById(R.id.orderIdTV)).getText().toString());
        // The six-digit colour string becomes an opaque ARGB int, for example "#112233" read as
        // 0xFF112233.
        assertEquals(0xFF112233, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(0xFFAABBCC, amount.getCurrentTextColor());
        // The template is fetched from the gateway before the form loads.
        assertTrue(gateway.requests().stream().anyMatch(r -> r.path.equals("/checkout/action-template")));
        String form = shadowOf(webOf(screen)).getLastLoadDataWithBaseURL().data;
        // The PROD stage posts the form to the production submit URL.
        assertTrue(form.contains("action=\"https://www.payment-gateway.example/checkout/post/submit\""));
        assertTrue(form.contains("name=\"appVersion\" value=\"1.4.9.8\""));
        assertTrue(form.contains("name=\"hideHeader\" value=\"1\""));
        assertTrue(form.contains("name=\"tokenData\" value=\"token-6\""));
        assertTrue(form.contains("name=\"card_number\" value=\"4111111111111111\""));
        // The card number must reach the form yet appear in no log message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("4111111111111111"));
        }
        assertTrue(webOf(screen).isTemplateAvailable());
        assertTrue(exitAndReadEventLog(screen).contains("ACTION_TEMP_RECEIVED"));
    }

    @Test
    public void emptyOrFailedTemplateIsLoggedAndTheFormLoadsAnyway() throws Exception {
        // Each row pairs the template the gateway serves with the event expected in the log. An
        // empty template should log a disabled event, and a null template should log a fetch
        // error.
        String[][] cases = {{"", "ACTION_TEMP_DISABLED"}, {null, "ACTION_TEMP_FETCH_ERROR"}};
        for (String[] c : cases) {
            // A fresh gateway for each case, so the analytics request found afterwards belongs to
            // this run.
            gateway = PaymentGatewayStub.start();
            gateway.setActionTemplate(c[0]);
            service.doPayment(merchant, params(), "token-6", "TEST", true);
            CFPaymentActivity screen = open();
            // The extra true argument hides the order ID label, but the form still posts to the
            // test submit URL.
            assertEquals(View.GONE, screen.findViewById(R.id.orderIdTV).getVisibility());
            assertTrue(shadowOf(webOf(screen)).getLastLoadDataWithBaseURL().data
                    .contains("action=\"https://test.payment-gateway.example/billpay/checkout/post/submit\""));
            assertFalse(webOf(screen).isTemplateAvailable());
            assertTrue(exitAndReadEventLog(screen).contains(c[1]));
        }
    }

    @Test
    public void pageResponseEndsTheScreenWithItsResult() throws Exception {
        service.setConfirmOnExit(false);
        service.doPayment(merchant, params(), "token-6", "TEST", "#000000", "#FFFFFF", false);
        CFPaymentActivity screen = open();
        // The same interface object the page calls, looked up under the view's interface name.
        CFPaymentActivity.PageInterface page = (CFPaymentActivity.PageInterface) shadowOf(webOf(screen)).getJavascriptInterface(CFWebView.CF_PAYMENT_JS_INTERFACE);
        // The current page is a bank page, so a response that arrives now must leave the screen
        // open.
        shadowOf(webOf(screen)).getWebViewClient().onPageStarted(webOf(screen), BANK_PAGE, null);
        page.paymentResponse("{\"txStatus\":\"SUCCESS\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("only the gateway's pages end the payment", screen.isFinishing());
        shadowOf(webOf(screen)).getWebViewClient().onPageStarted(webOf(screen), "https://test.payment-gateway.example/billpay/checkout/post/submit", null);
        // Once a gateway page has started, the response ends the screen. The numeric referenceId
        // 77 comes back as the string "77".
        page.paymentResponse("{\"txStatus\":\"SUCCESS\",\"orderId\":\"order-4\",\"referenceId\":77}");
        await(screen::isFinishing);
        assertEquals("SUCCESS", shadowOf(screen).getResultIntent().getStringExtra("txStatus"));
        assertEquals("77", shadowOf(screen).getResultIntent().getStringExtra("referenceId"));

        // No confirm-on-exit argument is passed here. The false set at the start of the test still
        // holds, so one back press finishes the screen.
        service.doPayment(merchant, params(), "token-6", "TEST");
        screen = open();
        screen.onBackPressed();
        assertTrue("no confirmation asked", screen.isFinishing());
    }

    @Test
    public void bankPagesOfferToRememberTheCustomerId() throws Exception {
        gateway.setActionTemplate("function checkAction(url) {}");
        service.doPayment(merchant, params(), "token-6", "TEST");
        CFPaymentActivity screen = open();
        CFWebView web = webOf(screen);
        CFPaymentActivity.PageInterface page = (CFPaymentActivity.PageInterface) shadowOf(web).getJavascriptInterface(CFWebView.CF_PAYMENT_JS_INTERFACE);
        View container = screen.findViewById(R.id.customer_id_container);

        // A bank page asks for the customer ID field. The container appears with the remember
        // checkbox labelled from the given field name.
        page.showCustomerIdUI("Customer ID", BANK_PAGE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals("Remember Customer ID", ((CheckBox) screen.findViewById(R.id.remember_cb)).getText().toString());
        page.setCustomerId("CUST'42");
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.continue_btn).performClick();
        // Continue runs loginTriggered for the page that asked and hides the container again.
        assertEquals(" loginTriggered('" + BANK_PAGE + "');", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(View.GONE, container.getVisibility());

        page.showCustomerIdUI("Customer ID", "https://bank.example/netbanking/password.jsp");
        shadowOf(Looper.getMainLooper()).idle();
        // With an ID remembered, the next request fills it in at once. The single quote in
        // "CUST'42" is escaped as \' inside the JavaScript string.
        assertEquals(" handleCustId('CUST\\'42', 'https://bank.example/netbanking/password.jsp');", shadowOf(web).getLastEvaluatedJavascript());
        ((CheckBox) screen.findViewById(R.id.remember_cb)).setChecked(false);
        screen.findViewById(R.id.continue_btn).performClick();

        page.showCustomerIdUI("Customer ID", BANK_PAGE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the id was cleared", shadowOf(web).getLastEvaluatedJavascript().contains("loginTriggered"));
        // A history update hides the container and runs the fetched template followed by a
        // checkAction call on the new URL.
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, "https://bank.example/netbanking/otp.jsp", false);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals("function checkAction(url) {} checkAction('https://bank.example/netbanking/otp.jsp');",
                shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void followedLinksGoOverHttpsWithTheReferer() throws Exception {
        service.doPayment(merchant, params(), "token-6", "TEST");
        CFWebView web = webOf(open());
        web.referer = "https://merchant.example/checkout";
        // Returning true means the view loads the link itself. The http link is upgraded to https
        // and sent with the stored referer as the Referer header.
        assertTrue("the view loads the link itself", shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://bank.example/pay?id=1"));
        assertEquals("https://bank.example/pay?id=1", shadowOf(web).getLastLoadedUrl());
        assertEquals("https://merchant.example/checkout", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
    }
}
