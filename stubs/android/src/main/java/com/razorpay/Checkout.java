// Stand-in for Razorpay's Checkout (not served here): there is no billing here, so open() answers unpaid through the
// activity's PaymentResultListener.onPaymentError; preload and clearUserData do nothing.
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Checkout {

    /** The code onPaymentError gets when the payment was not made (the same as a cancelled payment). */
    private static final int PAYMENT_CANCELLED = 0;

    /**
     * Test-only: when set, open() answers paid with this payment id. Package-private with no setter, so only a test
     * in package com.razorpay can set it; nothing in the app can make a payment answer paid.
     */
    static volatile String testPaymentId;

    private int mImage;
    private boolean mFullScreenDisable;

    public static void preload(Context context) {
    }

    public static void clearUserData(Context context) {
    }

    public void setImage(int image) {
        mImage = image;
    }

    public void setFullScreenDisable(boolean fullScreenDisable) {
        mFullScreenDisable = fullScreenDisable;
    }

    /**
     * Posts the outcome to the main thread: onPaymentError(0, ...) unless a test set testPaymentId.
     */
    public void open(Activity activity, JSONObject options) {
        if (!(activity instanceof PaymentResultListener)) {
            return;
        }
        final PaymentResultListener listener = (PaymentResultListener) activity;
        final String paymentId = testPaymentId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paymentId != null) {
                    listener.onPaymentSuccess(paymentId);
                } else {
                    listener.onPaymentError(PAYMENT_CANCELLED, "Payment is not available");
                }
            }
        });
    }
}
