/*
 * Creates MerchantActivity, which starts the Amazon Pay screen, and builds that screen from the
 * started intent. It runs the device until the screen finishes and prints how many gateway calls
 * were made. It then delivers the screen's result back to the merchant, whose onActivityResult
 * prints it.
 */
package com.dorlera.cashfreesdk.example;

import static org.robolectric.Shadows.shadowOf;


import com.dorlera.cashfreesdk.AmazonPayActivity;
import com.dorlera.cashfreesdk.stubs.Device;
import com.dorlera.cashfreesdk.stubs.PaymentGatewayStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


/** Runs MerchantActivity against the gateway and Amazon Pay stand-ins and prints what it receives. */
@RunWith(RobolectricTestRunner.class)
public class MerchantExample {
    @Test
    public void payOneOrder() throws Exception {
        PaymentGatewayStub gateway = PaymentGatewayStub.start();
        MerchantActivity merchant = Robolectric.buildActivity(MerchantActivity.class).setup().get();
        ShadowActivity.IntentForResult screen = shadowOf(merchant).getNextStartedActivityForResult();
        AmazonPayActivity amazonScreen = Robolectric.buildActivity(AmazonPayActivity.class, screen.intent).setup().get();
        Device.runUntil(amazonScreen::isFinishing);
        System.out.println("Gateway calls: " + gateway.requests().size() + " (order, then verification polls)");
        // Passing the started intent lets Robolectric match it to the merchant's request code, so
        // onActivityResult sees REQ_CODE.
        shadowOf(merchant).receiveResult(screen.intent, shadowOf(amazonScreen).getResultCode(), shadowOf(amazonScreen).getResultIntent());
    }
}
