/*
 * Stand-in for the payment gateway, which can't be reached here: an HTTP server on 127.0.0.1 that
 * tests and examples start in-process. Once started, https requests for the gateway's hosts are
 * sent to it; requests for any other https host fail. Orders stay unpaid (txStatus PENDING) until
 * a test sets their status with setStatus. Analytics and payment-log posts are answered OK and,
 * like every request, recorded. The action script for bank pages is served empty unless
 * a test sets one.
 */
package com.dorlera.cashfreesdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PaymentGatewayStub {
    public static final List<String> HOSTS = Arrays.asList("test.payment-gateway.example", "www.payment-gateway.example");
    static final String PORT_PROPERTY = "payment.gateway.stub.port";

    /** One request as the gateway received it. */
    public static class Request {
        public final String path;
        public final Map<String, String> params;
        public final String authorization;

        Request(String path, Map<String, String> params, String authorization) {
            this.path = path;
            this.params = params;
            this.authorization = authorization;
        }
    }

    private static class Order {
        final Map<String, String> params;
        final String transactionId = UUID.randomUUID().toString().replace("-", "");
        final String jwtToken = UUID.randomUUID().toString();
        String txStatus = "PENDING";
        String txMsg = "Payment pending";

        Order(Map<String, String> params) {
            this.params = params;
        }
    }

    private static PaymentGatewayStub instance;

    private final HttpServer server;
    private final Map<String, Order> orders = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile String actionTemplate = "";

    private PaymentGatewayStub() throws IOException {
        // Binds only the loopback address, on a free port that the system picks because 0 is
        // passed, and speaks plain HTTP, unlike the gateway's hosts, which the SDK reaches over
        // https.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the gateway once per class loader, forgets earlier orders and points the hosts at it. */
    public static synchronized PaymentGatewayStub start() throws IOException {
        if (instance == null) {
            instance = new PaymentGatewayStub();
        }
        instance.orders.clear();
        instance.requests.clear();
        instance.actionTemplate = "";
        System.setProperty(PORT_PROPERTY, String.valueOf(instance.server.getAddress().getPort()));
        try {
            // The JDK lets a JVM set the URL stream handler factory only once and throws an Error
            // on a second call. While this factory is installed, every https URL in the JVM goes
            // through GatewayHandler, so no request reaches the real network.
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new GatewayHandler() : null);
        } catch (Error alreadySet) {
            // another class loader of this JVM installed it; it reads the port from the property
        }
        return instance;
    }

    /** Sets the status the gateway reports for an order, as the bank would after the payment. */
    public void setStatus(String orderId, String txStatus, String txMsg) {
        Order order = orders.get(orderId);
        order.txStatus = txStatus;
        order.txMsg = txMsg;
    }

    /** Sets the action script that the gateway serves for bank pages; empty until a test sets one, unavailable when null. */
    public void setActionTemplate(String template) {
        actionTemplate = template;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public String transactionId(String orderId) {
        return orders.get(orderId).transactionId;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseForm(readAll(exchange.getRequestBody()));
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            params.putAll(parseForm(query));
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        requests.add(new Request(path, params, authorization));
        int code = 200;
        JSONObject body;
        if (path.toLowerCase().contains("template")) {
            String template = actionTemplate;
            respond(exchange, template == null ? 503 : 200, "text/plain", template == null ? "Template unavailable" : template);
            return;
        }
        try {
            String lower = path.toLowerCase();
            if (lower.contains("status")) {
                body = verify(params, authorization);
                if (body == null) {
                    code = 401;
                    body = new JSONObject().put("status", "ERROR").put("message", "Invalid token");
                }
            } else if (lower.contains("submit") || lower.contains("processpayment")) {
                body = createOrder(params);
            } else if (lower.contains("analytics") || lower.contains("payment-log")) {
                body = new JSONObject().put("status", "OK");
            } else {
                code = 404;
                body = new JSONObject().put("status", "ERROR").put("message", "Not found: " + path);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        respond(exchange, code, "application/json", body.toString());
    }

    private static void respond(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject createOrder(Map<String, String> params) throws JSONException {
        for (String field : new String[]{"appId", "orderId", "orderAmount", "tokenData"}) {
            String value = params.get(field);
            if (value == null || value.isEmpty()) {
                return new JSONObject().put("status", "ERROR").put("message", field + " not provided");
            }
        }
        Order order = new Order(params);
        orders.put(params.get("orderId"), order);
        String merchantName = "Merchant " + params.get("appId");
        String payLink = "upi://pay?pa=" + encode(params.get("appId") + "@gateway") + "&pn=" + encode(merchantName)
                + "&tr=" + order.transactionId + "&am=" + encode(params.get("orderAmount"))
                + "&cu=" + encode(params.containsKey("orderCurrency") ? params.get("orderCurrency") : "INR");
        JSONObject gpay = new JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0)
                .put("allowedPaymentMethods", new JSONArray().put(new JSONObject()
                        .put("type", "UPI")
                        .put("parameters", new JSONObject()
                                .put("payeeVpa", params.get("appId") + "@gateway")
                                .put("payeeName", merchantName)
                                .put("transactionReferenceId", order.transactionId))))
                .put("transactionInfo", new JSONObject()
                        .put("totalPriceStatus", "FINAL")
                        .put("totalPrice", params.get("orderAmount"))
                        .put("currencyCode", "INR")
                        .put("transactionNote", params.get("orderId")));
        String amazonPayload = new JSONObject()
                .put("sellerOrderId", params.get("orderId"))
                .put("orderTotalAmount", params.get("orderAmount"))
                .put("orderTotalCurrencyCode", "INR")
                .put("customInformation", order.transactionId)
                .toString();
        String redirectURL = "phonepe://pay?transactionId=" + order.transactionId + "&amount=" + encode(params.get("orderAmount"));
        return new JSONObject()
                .put("status", "OK")
                .put("transactionId", order.transactionId)
                .put("jwtToken", order.jwtToken)
                .put("merchantName", merchantName)
                .put("orderId", params.get("orderId"))
                .put("orderAmount", params.get("orderAmount"))
                .put("payLink", payLink)
                .put("encryptedPayload", Base64.getUrlEncoder().encodeToString(amazonPayload.getBytes(StandardCharsets.UTF_8)))
                .put("gpay", gpay.toString())
                .put("data", new JSONObject().put("data", new JSONObject().put("redirectURL", redirectURL)));
    }

    private JSONObject verify(Map<String, String> params, String authorization) throws JSONException {
        Order order = orders.get(params.get("orderId"));
        // A status request is answered only when its Authorization header is exactly "Bearer "
        // followed by the jwtToken this stub issued for that orderId; any other request gets a
        // 401.
        if (order == null || !("Bearer " + order.jwtToken).equals(authorization)) {
            return null;
        }
        return new JSONObject()
                .put("orderId", order.params.get("orderId"))
                .put("orderAmount", order.params.get("orderAmount"))
                .put("referenceId", order.transactionId)
                .put("txStatus", order.txStatus)
                .put("txMsg", order.txMsg);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Sends https requests for the gateway's hosts to the stub on this machine. */
    private static class GatewayHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!HOSTS.contains(url.getHost())) {
                throw new IOException("No network here for " + url.getHost());
            }
            int port = Integer.parseInt(System.getProperty(PORT_PROPERTY));
            // Only the scheme, host and port change: url.getFile() keeps the path and the query,
            // so handle sees the SDK's paths as they were sent. The connection uses plain http,
            // without the TLS of the real hosts.
            return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, url.getFile()).openConnection();
        }
    }
}
