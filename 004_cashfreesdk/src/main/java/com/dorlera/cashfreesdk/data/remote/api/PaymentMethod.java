package com.dorlera.cashfreesdk.data.remote.api;

/**
 * The gateway's addresses: the host of a stage and each payment method's order and status paths.
 */
public class PaymentMethod {

    /** "TEST" selects the test host under its billpay prefix; every other stage the production host. */
    public static String baseUrl(String stage) {
        return "TEST".equals(stage) ? "https://test.payment-gateway.example/billpay/" : "https://www.payment-gateway.example/";
    }

    public enum MethodType {
        UPI("checkout/post/upi-submit", "upi/checkStatusPayRequest"),
        GPAY("checkout/post/upi-submit", "upi/checkStatusPayRequest"),
        PHONE_PE("phonepepayment/processpayment", "phonepepayment/checkstatus"),
        AMAZON("amazonpayment/processpayment", "amazonpayment/checkstatus");

        public final String orderPath;
        public final String statusPath;

        MethodType(String orderPath, String statusPath) {
            this.orderPath = orderPath;
            this.statusPath = statusPath;
        }
    }
}
