package com.dorlera.cashfreesdk.utils;

import com.dorlera.cashfreesdk.CFPaymentService;

public class Analytics {
    public static CFPaymentService serviceInstance;
    /** The request code the checkout screens are started with; the merchant reads it as REQ_CODE. */
    public static int REQUEST_CODE = CFPaymentService.REQ_CODE;

    public enum PaymentChannel {UPI, AMAZON_PAY, GPAY, PHONE_PAY, NORMAL}

    /** Screen events, and the gateway's txStatus values, as they are logged. */
    public enum AnalyticsEvent {
        UPI_LIST_OPENED, UPI_APP_OPENED, GPAY_OPENED, PHONEPE_OPENED, AMAZON_PAY_OPENED, NAV_BACK_EXIT,
        ACTION_TEMP_RECEIVED, ACTION_TEMP_DISABLED, ACTION_TEMP_FETCH_ERROR, NB_LOGIN_TRIG, SET_SAVED_CUST_ID,
        CUST_ID_SAVED, CUST_ID_CLEAR, CUST_ID_RESTORED,
        SUCCESS, FAILED, FAILURE, PENDING, CANCELLED
    }

    public enum PaymentStatus {CANCELLED}
}
