/*
 * Drives one UPI payment end to end under Robolectric. It resets the gateway, installs an app that
 * handles upi links and creates MerchantActivity, whose onCreate starts the SDK's UPI screen. It
 * then builds that screen from the captured intent, clicks the app button it offers and feeds back
 * a SUCCESS reply as that app's result. Last, it waits for the merchant's callback to fill result.
 * The gateway and app are set up before the merchant is created, because its onCreate starts the
 * payment at once.
 */
package com.dorlera.cashfreesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.dorlera.cashfreesdk.CFUPIPaymentActivity;
import com.dorlera.cashfreesdk.stubs.Device;
import com.dorlera.cashfreesdk.stubs.PaymentGatewayStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** Runs MerchantActivity against the gateway stand-in, with a UPI app on the device, and prints what it receives. */
@RunWith(RobolectricTestRunner.class)
public class MerchantExample {
    @Test
    public void payOneOrder() throws Exception {
        // Clears orders, recorded requests and the action script left by any earlier test, and
        // sends https traffic for the gateway hosts to the local server.
        PaymentGatewayStub.start();
        // With scheme "upi", the activity in.upi.app.Pay is registered as a handler of upi: links.
        // The label "UPI App" is the name the printed button text below comes from.
        Device.installApp("in.upi.app", "UPI App", 1, "upi");

        MerchantActivity merchant = Robolectric.buildActivity(MerchantActivity.class).setup().get();
        // Robolectric records the activity the SDK started instead of launching it, so its intent
        // is fetched here and built into a live screen by hand.
        Intent screen = shadowOf(merchant).getNextStartedActivity();
        CFUPIPaymentActivity upiScreen = Robolectric.buildActivity(CFUPIPaymentActivity.class, screen).setup().get();
        // The button with id 0 may not exist right after setup, so the main looper runs until it
        // does. runUntil's false on timeout is ignored here, so a missing button fails at getText
        // on a null reference instead.
        Device.runUntil(() -> upiScreen.findViewById(0) != null);
        Button appButton = upiScreen.findViewById(0);
        System.out.println("UPI app offered: " + appButton.getText().toString().trim());
        appButton.performClick();
        // The click's startActivityForResult is only recorded. Its intent is kept so that the
        // reply below can be delivered as that request's result.
        Intent payIntent = shadowOf(upiScreen).getNextStartedActivityForResult().intent;
        System.out.println("UPI app opened on: " + payIntent.getData());
        // Robolectric routes this reply to the screen's onActivityResult. The "response" extra
        // carries a key=value string with Status=SUCCESS and responseCode=00.
        shadowOf(upiScreen).receiveResult(payIntent, Activity.RESULT_OK,
                new Intent().putExtra("response", "Status=SUCCESS&responseCode=00"));
        // Waits until the SDK calls onSuccess or onFailure. Nothing is asserted: the outcome only
        // shows in what MerchantActivity prints.
        Device.runUntil(() -> merchant.result != null);
    }
}
