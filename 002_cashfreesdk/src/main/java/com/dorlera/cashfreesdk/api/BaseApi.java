package com.dorlera.cashfreesdk.api;

public class BaseApi {

    /**
     * "TEST" selects the test host. Every other stage value goes to the production host. A null
     * stage throws.
     */
    protected String getBaseUrl(String stage) {
        String baseUrl;
        switch (stage) {
            case "TEST":
                baseUrl = "https://test.payment-gateway.example/";
                break;
            default:
                baseUrl = "https://www.payment-gateway.example/";
        }
        return baseUrl;
    }
}
