/*
 * Callback that reports the PaymentType chosen by the user.
 */
package com.tellanor.droid.model.interfaces;

import com.tellanor.droid.model.enums.PaymentType;

public interface OnPaymentMethodSelectionListener {

    void onMethodSelect(PaymentType paymentType);

}
