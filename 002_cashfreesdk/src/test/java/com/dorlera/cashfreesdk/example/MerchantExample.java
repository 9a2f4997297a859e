/*
 * Runs one UPI payment from MerchantActivity to its result. The activity's onCreate starts the
 * payment screen, and the test builds that screen, taps the first listed app and answers with a
 * successful UPI response. It then waits for the screen to finish and passes its result code and
 * intent back to the merchant. Nothing is asserted, so the outcome shows only in the printed
 * lines.
 */
package com.dorlera.cashfreesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlera.cashfreesdk.CFUPIPaymentActivity;
import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.stubs.Device;
import com.dorlera.cashfreesdk.stubs.PaymentGatewayStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


/** Runs MerchantActivity against the gateway stand-in, with a UPI app on the device, and prints what it receives. */
@RunWith(RobolectricTestRunner.class)
public class MerchantExample {
    @Test
    public void payOneOrder() throws Exception {
        PaymentGatewayStub.start();
        Device.installApp("in.upi.app", "UPI App", 1, "upi");

        MerchantActivity merchant = Robolectric.buildActivity(MerchantActivity.class).setup().get();
        ShadowActivity.IntentForResult screen = shadowOf(merchant).getNextStartedActivityForResult();
        CFUPIPaymentActivity upiScreen = Robolectric.buildActivity(CFUPIPaymentActivity.class, screen.intent).setup().get();
        RecyclerView apps = upiScreen.findViewById(R.id.upiList);
        // Waits until the list has an adapter, since it has no rows to lay out before one is set.
        Device.runUntil(() -> apps.getAdapter() != null);
        apps.measure(0, 0);
        apps.layout(0, 0, 1000, 2000);
        // Measure and layout must run first, because the RecyclerView has no child to click before
        // them.
        apps.getChildAt(0).performClick();
        Intent payIntent = shadowOf(upiScreen).getNextStartedActivityForResult().intent;
        System.out.println("UPI app opened on: " + payIntent.getData());
        shadowOf(upiScreen).receiveResult(payIntent, Activity.RESULT_OK,
                new Intent().putExtra("response", "txnId=UPI1&Status=SUCCESS"));
        Device.runUntil(upiScreen::isFinishing);
        // Delivers the screen's result the way Android would, which runs
        // MerchantActivity.onActivityResult and prints the result.
        shadowOf(merchant).receiveResult(screen.intent, shadowOf(upiScreen).getResultCode(), shadowOf(upiScreen).getResultIntent());
    }
}
