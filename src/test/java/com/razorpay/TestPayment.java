package com.razorpay;

/** Lets a test make the Checkout stand-in answer paid (with this payment id), or unpaid again (null). */
public final class TestPayment {
    private TestPayment() {
    }

    public static void pay(String paymentId) {
        Checkout.testPaymentId = paymentId;
    }
}
