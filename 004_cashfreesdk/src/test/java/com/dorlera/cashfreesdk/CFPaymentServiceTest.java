/*
 * These Robolectric tests drive CFPaymentService from a bare merchant activity through each
 * checkout screen, against PaymentGatewayStub, which records requests and answers with statuses
 * the test sets. A typical test calls a service payment method and takes the started screen with
 * open. It then waits for the screen's startup requests, feeds in an app result with receiveResult
 * and reads the result extras with awaitResult. setUp clears the in-memory settings map and the
 * SdkPrefs file, and resets the preferred UPI client and exit confirmation on the service. Device
 * helpers install apps and run the looper until a condition holds.
 */
package com.dorlera.cashfreesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlera.cashfreesdk.data.local.prefs.PreferencesRepository;
import com.dorlera.cashfreesdk.storage.SharedPrefsStore;
import com.dorlera.cashfreesdk.stubs.Device;
import com.dorlera.cashfreesdk.stubs.PaymentGatewayStub;
import com.dorlera.cashfreesdk.ui.amazonpay.AmazonPayActivity;
import com.dorlera.cashfreesdk.ui.gpay.GooglePayActivity;
import com.dorlera.cashfreesdk.ui.gpay.GooglePayStatusListener;
import com.dorlera.cashfreesdk.ui.phonepe.CFPhonePayActivity;
import com.dorlera.cashfreesdk.ui.upi.CFUPIPaymentActivity;
import com.dorlera.cashfreesdk.ui.web_checkout.CFPaymentActivity;
import com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CFPaymentServiceTest {
    /**
     * The same field is used by every test; setUp resets the settings that tests change on it.
     */
    private final CFPaymentService service = CFPaymentService.getCFPaymentServiceInstance();
    private Activity merchant;
    private PaymentGatewayStub gateway;

    @Before
    public void setUp() throws Exception {
        // A fresh stub per test, and per loop case below, keeps request lists and set statuses
        // from carrying over.
        gateway = PaymentGatewayStub.start();
        // PreferencesRepository reads through the map that SharedPrefsStore.getAll returns, so
        // clearing it and the SdkPrefs file removes saved settings from memory and from disk.
        new SharedPrefsStore().getAll().clear();
        RuntimeEnvironment.getApplication().getSharedPreferences("SdkPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        merchant = Robolectric.buildActivity(Activity.class).setup().get();
        // The baseline is no preferred UPI app and no confirmation on back; individual tests
        // change these.
        service.selectUpiClient("");
        service.setConfirmOnExit(false);
    }

    /**
     * Returns a fresh map each call, so a test can add or remove keys without affecting others.
     */
    public static Map<String, String> params() {
        Map<String, String> params = new HashMap<>();
        params.put("appId", "app-4");
        params.put("orderId", "order-4");
        params.put("orderAmount", "40.00");
        params.put("customerEmail", "a@b.example");
        params.put("customerPhone", "9000000000");
        return params;
    }

    /**
     * Fails the test when Device.runUntil returns false, meaning the condition never held.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue(Device.runUntil(condition));
    }

    /**
     * Checks that the merchant started type for result with REQ_CODE, then builds and sets up that
     * screen from the same intent. It waits until the stub has seen at least the given number of
     * requests in total and no progress indicator shows. For example, a count of 2 for the UPI
     * screen covers the upi-submit order and the payment-log post.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> type, int requests) throws InterruptedException {
        // This call consumes the entry, so the next call sees the next screen the merchant
        // started.
        ShadowActivity.IntentForResult started = shadowOf(merchant).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(CFPaymentService.REQ_CODE, started.requestCode);
        ActivityController<T> controller = Robolectric.buildActivity(type, started.intent).setup();
        await(() -> gateway.requests().size() >= requests && !Device.progressShowing());
        return controller;
    }

    /**
     * Waits for the screen to finish and returns its result extras; cancelled payments also come
     * back as RESULT_OK, with txStatus CANCELLED.
     */
    private static Bundle awaitResult(Activity screen) throws InterruptedException {
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent().getExtras();
    }

    /**
     * Returns the recorded requests whose path contains pathPart, in the order the stub received
     * them.
     */
    private List<PaymentGatewayStub.Request> sent(String pathPart) {
        List<PaymentGatewayStub.Request> found = new ArrayList<>();
        for (PaymentGatewayStub.Request request : gateway.requests()) {
            if (request.path.contains(pathPart)) {
                found.add(request);
            }
        }
        return found;
    }

    /**
     * Waits until the screen has started an app or page for result, then consumes that entry and
     * returns its intent.
     */
    private static Intent launched(Activity screen) throws InterruptedException {
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    @Test
    public void triggerPaymentStoresTheOrderAndSettingsWhereTheScreensReadThem() {
        PreferencesRepository repository = new PreferencesRepository();
        // The asserts below expect 3 to be stored as 1 and to open the web checkout in landscape.
        service.setOrientation(3);
        service.setConfirmOnExit(true);
        // An Amazon Pay order is stored first, so the later doPayment can be shown to drop keys
        // such as paymentCode from orderDetails.
        service.doAmazonPayment(merchant, params(), "token-4", "TEST");
        // Consumes the Amazon Pay screen's intent, so the read further down gets the web checkout.
        shadowOf(merchant).getNextStartedActivityForResult();
        Map<String, String> params = params();
        params.put(CFPaymentService.PARAM_CARD_NUMBER, "4111111111111111");
        params.put(CFPaymentService.PARAM_CARD_CVV, "123");
        // The last three arguments are the header colours and hideOrderId, as the stored values
        // below confirm.
        service.doPayment(merchant, params, "token-4", "TEST", "#123456", "#FEDCBA", true);
        assertEquals("TEST", repository.get("stage", ""));
        assertEquals(1, repository.get("orientation", 0));
        assertEquals(true, repository.get("confirmOnExit", false));
        assertEquals(true, repository.get("hideOrderId", false));
        assertEquals("#123456", repository.get("color1", ""));
        // orderDetails holds the order, token and source marker but no card fields; the CVV
        // travels only in the intent extras.
        Map<String, String> stored = repository.getMap(merchant, "orderDetails");
        assertEquals("order-4", stored.get("orderId"));
        assertEquals("token-4", stored.get("tokenData"));
        assertEquals("app-sdk", stored.get("source"));
        assertFalse("card data is not stored", stored.containsKey("card_number") || stored.containsKey("card_cvv"));
        assertFalse("nothing stays from the earlier order", stored.containsKey("paymentCode"));
        Intent intent = shadowOf(merchant).getNextStartedActivityForResult().intent;
        assertEquals("123", intent.getStringExtra("card_cvv"));
        assertEquals(CFPaymentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                Robolectric.buildActivity(CFPaymentActivity.class, intent).create().get().getRequestedOrientation());
    }

    @Test
    public void missingParamOrEmptyTokenShowsItsMessageAndStartsNothing() {
        Map<String, String> params = params();
        params.remove("customerPhone");
        service.upiPayment(merchant, params, "token-4", "TEST");
        assertEquals("customerPhone not provided", ShadowToast.getTextOfLatestToast());
        service.gPayPayment(merchant, params(), "", "TEST");
        assertEquals("Please provide a valid token", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(merchant).getNextStartedActivityForResult());
        assertFalse(merchant.isFinishing());
    }

    @Test
    public void upiSheetRanksAppsAndTheAppsResponseIsVerified() throws Exception {
        Device.installApp("com.whatsapp", "WhatsApp", 1, "upi");
        Device.installApp("com.other.bank", "Other Bank", 1, "upi");
        Device.installApp("in.org.npci.upiapp", "BHIM", 1, "upi");
        Device.installApp("com.phonepe.app", "PhonePe", 1, "upi");
        // getUpiClients counts all four UPI apps, including WhatsApp, which the sheet leaves out.
        assertEquals(4, service.getUpiClients(merchant).length);
        service.upiPayment(merchant, params(), "token-4", "TEST");
        ActivityController<CFUPIPaymentActivity> controller = open(CFUPIPaymentActivity.class, 2);
        CFUPIPaymentActivity screen = controller.get();
        // The TEST stage puts paths under the test host's /billpay/ prefix.
        assertEquals("/billpay/checkout/post/upi-submit", sent("upi-submit").get(0).path);
        PaymentGatewayStub.Request log = sent("payment-log").get(0);
        assertEquals("UPI", log.params.get("paymentMode"));
        // The payment-log request carries a bearer Authorization header.
        assertEquals("Bearer ", log.authorization.substring(0, 7));

        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView list = sheet.findViewById(R.id.listViewBtmSheet);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.appName);
            labels.add(name.getText().toString().trim());
        }
        // Ranked apps come first by rank: BHIM (2), then PhonePe (3), then the unranked Other
        // Bank.
        assertEquals(Arrays.asList("BHIM", "PhonePe", "Other Bank"), labels);

        // Position 1 on the sheet is PhonePe.
        list.performItemClick(null, 1, 1);
        Intent pay = launched(screen);
        assertEquals("com.phonepe.app", pay.getComponent().getPackageName());
        // The UPI intent's tr parameter is the transaction id that the gateway issued for this
        // order.
        assertTrue(pay.getData().toString().contains("tr=" + gateway.transactionId("order-4")));
        assertFalse(sheet.isShowing());

        // The pause, result and resume sequence mirrors returning from the UPI app; the status is
        // set first, so the verification that follows reads SUCCESS.
        controller.pause();
        gateway.setStatus("order-4", "SUCCESS", "Paid");
        shadowOf(screen).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("response", "txnId=T&Status=SUCCESS"));
        controller.resume();
        Bundle result = awaitResult(screen);
        assertEquals("SUCCESS", result.getString("txStatus"));
        // Even a SUCCESS answer from the app is checked against the gateway's UPI status path.
        assertEquals("/billpay/upi/checkStatusPayRequest", sent("checkStatus").get(0).path);
        // The analytics post is sent after the result, so the test waits for it; its eventLog
        // holds both screen events and the final status.
        await(() -> !sent("analytics").isEmpty());
        String eventLog = sent("analytics").get(0).params.get("eventLog");
        assertTrue(eventLog, eventLog.contains("UPI_LIST_OPENED") && eventLog.contains("SUCCESS"));
    }

    @Test
    public void preferredUpiAppResponsesDriveTheCheckoutState() throws Exception {
        Device.installApp("com.phonepe.app", "PhonePe", 1, "upi");
        // Each row gives the preferred app, the app's response (null for no data), and the
        // expected txStatus and txMsg. PhonePe is a known package, so a FAILURE answer with a real
        // txnId ends FAILED without asking the gateway. Without a txnId or any response, the
        // gateway's FAILURE and Declined are used. An app that is not installed fails with its own
        // message.
        String[][] cases = {
                {"com.phonepe.app", "Status=FAILURE&txnId=T7", "FAILED", "Payment failed in UPI app"},
                {"com.phonepe.app", "Status=FAILURE", "FAILURE", "Declined"},
                {"com.phonepe.app", null, "FAILURE", "Declined"},
                {"com.not.installed", null, "FAILED", "Upi client not found"}};
        for (String[] c : cases) {
            gateway = PaymentGatewayStub.start();
            service.selectUpiClient(c[0]);
            service.upiPayment(merchant, params(), "token-4", "TEST");
            ActivityController<CFUPIPaymentActivity> controller = open(CFUPIPaymentActivity.class, 1);
            CFUPIPaymentActivity screen = controller.get();
            // Only the installed app is launched; the missing one ends the screen without any app
            // round trip.
            if (c[0].equals("com.phonepe.app")) {
                Intent pay = launched(screen);
                controller.pause();
                // The status is set before the result arrives, so any gateway check reads FAILURE
                // with Declined.
                gateway.setStatus("order-4", "FAILURE", "Declined");
                shadowOf(screen).receiveResult(pay, Activity.RESULT_OK, c[1] == null ? null : new Intent().putExtra("response", c[1]));
                controller.resume();
            }
            Bundle result = awaitResult(screen);
            assertEquals(c[2], result.getString("txStatus"));
            assertEquals(c[3], result.getString("txMsg"));
        }
    }

    @Test
    public void cancelledUpiSheetVerifiesThePaymentOnce() throws Exception {
        Device.installApp("in.org.npci.upiapp", "BHIM", 1, "upi");
        service.upiPayment(merchant, params(), "token-4", "TEST");
        CFUPIPaymentActivity screen = open(CFUPIPaymentActivity.class, 2).get();
        gateway.setStatus("order-4", "SUCCESS", "Paid");
        // Cancelling the sheet triggers a status check. Waiting for analytics lets all work settle
        // before counting that exactly one check was made.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals("SUCCESS", awaitResult(screen).getString("txStatus"));
        await(() -> !sent("analytics").isEmpty());
        assertEquals(1, sent("checkStatus").size());
    }

    @Test
    public void noUpiAppEndsWithItsMessage() throws Exception {
        // An installed WhatsApp alone still leaves the sheet with no UPI app.
        Device.installApp("com.whatsapp", "WhatsApp", 1, "upi");
        service.upiPayment(merchant, params(), "token-4", "TEST");
        CFUPIPaymentActivity screen = open(CFUPIPaymentActivity.class, 1).get();
        assertEquals("No UPI Apps found.", awaitResult(screen).getString("txMsg"));
    }

    @Test
    public void googlePayChecksReadinessAndMapsTheAppsResult() throws Exception {
        List<String> answers = new ArrayList<>();
        GooglePayStatusListener listener = new GooglePayStatusListener() {
            public void onReady() { answers.add("ready"); }
            public void onNotReady() { answers.add("not ready"); }
        };
        // Without Google Pay installed, readiness is not ready, and the screen ends with the
        // configuration message after zero gateway requests.
        service.isGPayReadyForPayment(merchant, listener);
        service.gPayPayment(merchant, params(), "token-4", "PROD");
        assertEquals("Either you don't have gpay app or it has not been configure with your bank",
                awaitResult(open(GooglePayActivity.class, 0).get()).getString("txMsg"));

        Device.installApp(PaymentsClient.GOOGLE_PAY_PACKAGE, "Google Pay", 1, null);
        service.isGPayReadyForPayment(merchant, listener);
        // The readiness answer arrives through the main looper, so the looper is idled before the
        // answers are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("not ready", "ready"), answers);
        // Each row gives the app's result code, the extra to read and its expected value. OK
        // yields the gateway's message, cancel yields CANCELLED, and RESULT_FIRST_USER with the
        // errorCode extra yields the developer-error text.
        Object[][] cases = {{Activity.RESULT_OK, "txMsg", "Paid"}, {Activity.RESULT_CANCELED, "txStatus", "CANCELLED"},
                {Activity.RESULT_FIRST_USER, "txMsg", "Developer error."}};
        for (Object[] c : cases) {
            gateway = PaymentGatewayStub.start();
            service.gPayPayment(merchant, params(), "token-4", "PROD");
            GooglePayActivity screen = open(GooglePayActivity.class, 1).get();
            // The PROD stage has no /billpay/ prefix.
            assertEquals("/checkout/post/upi-submit", sent("upi-submit").get(0).path);
            Intent pay = launched(screen);
            // The Google Pay request carries the order amount as transactionInfo.totalPrice.
            assertEquals("40.00", new JSONObject(pay.getStringExtra(PaymentsClient.EXTRA_PAYMENT_DATA_REQUEST))
                    .getJSONObject("transactionInfo").getString("totalPrice"));
            gateway.setStatus("order-4", "SUCCESS", "Paid");
            shadowOf(screen).receiveResult(pay, (Integer) c[0], new Intent().putExtra("errorCode", 10));
            assertEquals(c[2], awaitResult(screen).getString((String) c[1]));
        }
    }

    @Test
    public void screenRecreatedWhileGooglePayIsOpenVerifiesTheSameOrder() throws Exception {
        Device.installApp(PaymentsClient.GOOGLE_PAY_PACKAGE, "Google Pay", 1, null);
        service.gPayPayment(merchant, params(), "token-4", "TEST");
        ActivityController<GooglePayActivity> controller = open(GooglePayActivity.class, 1);
        Intent pay = launched(controller.get());
        // Recreating the screen must not submit the order again, and the later check must use the
        // transaction id from the first submit.
        controller.recreate();
        GooglePayActivity screen = controller.get();
        gateway.setStatus("order-4", "SUCCESS", "Paid");
        shadowOf(screen).receiveResult(pay, Activity.RESULT_OK, new Intent());
        assertEquals("SUCCESS", awaitResult(screen).getString("txStatus"));
        assertEquals(1, sent("upi-submit").size());
        assertEquals(gateway.transactionId("order-4"), sent("checkStatus").get(0).params.get("transactionId"));
    }

    @Test
    public void phonePeNeedsTheStagesAppAndMapsItsResult() throws Exception {
        Device.installApp("com.phonepe.app", "PhonePe", 95000, "upi");
        // The TEST stage needs the preprod package, so the production app alone is not enough.
        assertFalse("TEST looks for the preprod app", service.doesPhonePeExist(merchant, "TEST"));
        assertTrue(service.doesPhonePeExist(merchant, "PROD"));
        // Preprod version 94033 is rejected and 94034 accepted, but only if the app also handles
        // upi.
        Device.installApp("com.phonepe.app.preprod", "PhonePe", 94033, "upi");
        assertFalse(service.doesPhonePeExist(merchant, "TEST"));
        Device.installApp("com.phonepe.app.preprod", "PhonePe", 94034, null);
        assertFalse("no upi handler", service.doesPhonePeExist(merchant, "TEST"));
        Device.installApp("com.phonepe.app.preprod", "PhonePe", 94034, "upi");
        assertTrue(service.doesPhonePeExist(merchant, "TEST"));

        // Each row gives the result code, the extra to read and its expected value. OK yields
        // PENDING and sends the app's txnResult to checkstatus. Cancel keeps checking until the
        // gateway reports FAILURE. Any other code returns the app's txnResult as txMsg.
        Object[][] cases = {{Activity.RESULT_OK, "txStatus", "PENDING"}, {Activity.RESULT_CANCELED, "txStatus", "FAILURE"},
                {Activity.RESULT_FIRST_USER, "txMsg", "Bank declined"}};
        for (Object[] c : cases) {
            gateway = PaymentGatewayStub.start();
            service.phonePePayment(merchant, params(), "token-4", "TEST");
            CFPhonePayActivity screen = open(CFPhonePayActivity.class, 1).get();
            // The installed preprod version code is sent with the order.
            assertEquals("94034", sent("processpayment").get(0).params.get("phonePeVersionCode"));
            Intent pay = launched(screen);
            assertEquals("com.phonepe.app.preprod", pay.getPackage());
            shadowOf(screen).receiveResult(pay, (Integer) c[0], new Intent().putExtra("txnResult", "Bank declined"));
            if (c[0].equals(Activity.RESULT_CANCELED)) {
                // The first two checks see the stub's earlier status; setting FAILURE lets a later
                // check end the screen.
                await(() -> sent("checkstatus").size() == 2);
                gateway.setStatus("order-4", "FAILURE", "Declined");
            }
            assertEquals(c[2], awaitResult(screen).getString((String) c[1]));
            if (c[0].equals(Activity.RESULT_OK)) {
                assertEquals("Bank declined", sent("checkstatus").get(0).params.get("phonePeResponse"));
            }
        }
    }

    @Test
    public void amazonPayOpensTheInitPageAndVerifiesOnReturn() throws Exception {
        // Runs once without Chrome and once with it; only with Chrome does the page intent carry
        // the custom-tab session extra.
        for (boolean chrome : new boolean[]{false, true}) {
            if (chrome) {
                Device.installApp("com.android.chrome", "Chrome", 45, null);
            }
            gateway = PaymentGatewayStub.start();
            service.doAmazonPayment(merchant, params(), "token-4", "TEST");
            AmazonPayActivity screen = open(AmazonPayActivity.class, 1).get();
            Intent page = launched(screen);
            assertEquals("https://test.payment-gateway.example/billpay/amazonpayment/init?appId=app-4&transactionId="
                    + gateway.transactionId("order-4"), page.getDataString());
            assertEquals(chrome, page.hasExtra("android.support.customtabs.extra.SESSION"));
            // The page gets the bearer token as an Authorization header, and the status check
            // after return reuses it.
            String bearer = page.getBundleExtra("com.android.browser.headers").getString("Authorization");
            gateway.setStatus("order-4", "SUCCESS", "Paid");
            // The page comes back RESULT_CANCELED, yet the gateway's status decides the result.
            shadowOf(screen).receiveResult(page, Activity.RESULT_CANCELED, null);
            assertEquals("SUCCESS", awaitResult(screen).getString("txStatus"));
            PaymentGatewayStub.Request verify = sent("checkstatus").get(0);
            assertEquals(bearer, verify.authorization);
            assertEquals("amazonpay", verify.params.get("paymentCode"));
        }
    }

    @Test
    public void backAsksFirstByDefaultThenReturnsTheCancelResult() throws Exception {
        // Clearing the store drops the confirmOnExit false that setUp saved, so the default
        // applies and back asks first.
        new SharedPrefsStore().getAll().clear();
        Device.installApp(PaymentsClient.GOOGLE_PAY_PACKAGE, "Google Pay", 1, null);
        service.gPayPayment(merchant, params(), "token-4", "TEST");
        GooglePayActivity screen = open(GooglePayActivity.class, 1).get();
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED", awaitResult(screen).getString("txStatus"));
        await(() -> !sent("analytics").isEmpty());
        String eventLog = sent("analytics").get(0).params.get("eventLog");
        // The log holds the open event, the back exit and the final status.
        assertTrue(eventLog, eventLog.contains("GPAY_OPENED") && eventLog.contains("NAV_BACK_EXIT") && eventLog.contains("CANCELLED"));

        // With confirmation off, back ends the screen at once.
        service.setConfirmOnExit(false);
        service.gPayPayment(merchant, params(), "token-4", "TEST");
        screen = open(GooglePayActivity.class, 1).get();
        screen.onBackPressed();
        assertEquals("CANCELLED", awaitResult(screen).getString("txStatus"));
    }
}
