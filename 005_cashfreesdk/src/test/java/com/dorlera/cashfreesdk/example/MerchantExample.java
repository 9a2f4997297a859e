package com.dorlera.cashfreesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorlera.cashfreesdk.CFUPIPaymentActivity;
import com.dorlera.cashfreesdk.stubs.PaymentGatewayStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Runs MerchantActivity against the gateway stand-in, with a UPI app on the device, and prints what it receives. */
@RunWith(RobolectricTestRunner.class)
public class MerchantExample {
    @Test
    public void payOneOrder() throws Exception {
        PaymentGatewayStub.start();
        ComponentName upiApp = new ComponentName("in.upi.app", "in.upi.app.PayActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("upi");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(upiApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(upiApp, filter);

        MerchantActivity merchant = Robolectric.buildActivity(MerchantActivity.class).setup().get();
        Intent screen = shadowOf(merchant).getNextStartedActivity();
        CFUPIPaymentActivity upiScreen = Robolectric.buildActivity(CFUPIPaymentActivity.class, screen).setup().get();
        Button appButton = null;
        for (int i = 0; i < 500 && appButton == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            appButton = upiScreen.findViewById(0);
            Thread.sleep(20);
        }
        System.out.println("UPI app offered: " + appButton.getText().toString().trim());
        appButton.performClick();
        Intent payIntent = shadowOf(upiScreen).getNextStartedActivityForResult().intent;
        System.out.println("UPI app opened on: " + payIntent.getData());
        shadowOf(upiScreen).receiveResult(payIntent, Activity.RESULT_OK,
                new Intent().putExtra("response", "Status=SUCCESS&responseCode=00"));
        for (int i = 0; i < 2000 && merchant.result == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }
}
