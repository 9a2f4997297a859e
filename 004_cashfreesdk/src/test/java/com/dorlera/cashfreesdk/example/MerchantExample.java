/*
 * Drives the merchant flow on a simulated device with a stub gateway and one installed UPI app.
 * The merchant screen starts the SDK's UPI screen for result, and the test builds that screen from
 * the intent it was given. A reply from the UPI app is faked, and the UPI screen's final result is
 * handed back to the merchant, which prints it.
 */
package com.dorlera.cashfreesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dorlera.cashfreesdk.stubs.Device;
import com.dorlera.cashfreesdk.stubs.PaymentGatewayStub;
import com.dorlera.cashfreesdk.ui.upi.CFUPIPaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;


/** Runs MerchantActivity against the gateway stand-in, with a UPI app on the device, and prints what it receives. */
@RunWith(RobolectricTestRunner.class)
public class MerchantExample {
    @Test
    public void payOneOrder() throws Exception {
        PaymentGatewayStub.start();
        // Uses the same package name that MerchantActivity selects before paying.
        Device.installApp("in.upi.app", "UPI App", 1, "upi");

        MerchantActivity merchant = Robolectric.buildActivity(MerchantActivity.class).setup().get();
        ShadowActivity.IntentForResult screen = shadowOf(merchant).getNextStartedActivityForResult();
        ActivityController<CFUPIPaymentActivity> controller = Robolectric.buildActivity(CFUPIPaymentActivity.class, screen.intent).setup();
        CFUPIPaymentActivity upiScreen = controller.get();
        // Steps the device until the UPI screen has launched the app for result.
        Device.runUntil(() -> shadowOf(upiScreen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult upiAppOpened = shadowOf(upiScreen).getNextStartedActivityForResult();
        System.out.println("UPI app opened on: " + upiAppOpened.intent.getData());
        // Pausing before the reply and resuming after it mirrors the screen sitting in the
        // background while the UPI app is in front.
        controller.pause();
        shadowOf(upiScreen).receiveResult(upiAppOpened.intent, Activity.RESULT_OK,
                new Intent().putExtra("response", "txnId=UPI4&Status=SUCCESS"));
        controller.resume();
        Device.runUntil(upiScreen::isFinishing);
        // Once the UPI screen is finishing, its result code and intent become the merchant's reply
        // to the request it started.
        shadowOf(merchant).receiveResult(screen.intent, shadowOf(upiScreen).getResultCode(), shadowOf(upiScreen).getResultIntent());
    }
}
