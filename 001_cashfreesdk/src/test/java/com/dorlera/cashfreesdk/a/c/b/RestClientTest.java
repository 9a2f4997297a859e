/*
 * Drives VolleyRestImpl against PaymentGatewayStub under Robolectric. Each request is fired, then
 * the test pumps the main looper until a listener has recorded a body or an error. Bodies and
 * errors collect in two shared lists in arrival order, so later assertions pick entries by
 * position.
 */
package com.dorlera.cashfreesdk.a.c.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorlera.cashfreesdk.stubs.PaymentGatewayStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {
    private final List<String> bodies = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    /**
     * Runs the request, then idles the main looper and sleeps 10 ms per round until the combined
     * count of bodies and errors grows, giving up after 1000 rounds. Volley posts its callbacks to
     * the main looper, so nothing would arrive without idling it. A timeout does not fail here;
     * the next assertion does.
     */
    private void call(Runnable request) throws InterruptedException {
        int before = bodies.size() + errors.size();
        request.run();
        for (int i = 0; i < 1000 && bodies.size() + errors.size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void postsFormBodiesAndGetsPagesThroughTheListeners() throws Exception {
        PaymentGatewayStub gateway = PaymentGatewayStub.start();
        gateway.setActionTemplate("function checkAction(url) {}");
        Context context = RuntimeEnvironment.getApplication();
        RestClient client = new VolleyRestImpl();
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer merchant");
        Map<String, String> params = new HashMap<>();
        params.put("appId", "app-1");
        params.put("orderId", "order & 1");
        params.put("orderAmount", "5.00");
        params.put("tokenData", "t");

        // The orderId value holds a space and an ampersand, so reading it back unchanged shows the
        // form encoding escaped it.
        call(() -> client.post(context, "https://test.payment-gateway.example/billpay/checkout/post/upi-submit", headers, params, bodies::add, errors::add));
        assertEquals("OK", new JSONObject(bodies.get(0)).getString("status"));
        PaymentGatewayStub.Request sent = gateway.requests().get(0);
        assertEquals("order & 1", sent.params.get("orderId"));
        assertEquals("Bearer merchant", sent.authorization);

        call(() -> client.get(context, "https://test.payment-gateway.example/billpay/checkout/action-template?appId=app-1", bodies::add, errors::add));
        assertEquals("function checkAction(url) {}", bodies.get(1));

        // The failure reaches the error listener, and its message text is checked next.
        call(() -> client.get(context, "https://elsewhere.example/page", bodies::add, errors::add));
        assertTrue(errors.get(0), errors.get(0).contains("No network here for elsewhere.example"));
        call(() -> client.post(context, "https://test.payment-gateway.example/unknown", headers, params, bodies::add, errors::add));
        // An unknown path reaches the error listener with a null message, and bodies still holds
        // only the two earlier successes.
        assertNull(errors.get(1));
        assertEquals(2, bodies.size());
    }
}
