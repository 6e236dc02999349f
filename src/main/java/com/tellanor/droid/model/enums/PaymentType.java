/*
 * Payment methods whose string codes don't follow ordinal order: onAccount is ordinal 0 but has
 * code 3.
 */
package com.tellanor.droid.model.enums;

public enum PaymentType {

    onAccount("3"),
    byCash("1"),
    byCard("2");

    private String mCode;

    PaymentType(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }
}
