/*
 * Names each API call with a fixed integer code from 1 to 12, one above its ordinal, so callbacks
 * can tell which request returned.
 */
package com.tellanor.droid.model.enums;

public enum ApiRequestCode {
    signIn(1),
    logout(2),
    forgotPassword(3),
    resetPassword(4),
    searchAddress(5),
    journeys(6),
    bookingApi(7),
    cancelJourney(8),
    bookingDetail(9),
    saveAddress(10),
    savedUserAddress(11),
    profilesetup(12);

    private int mCode;

    ApiRequestCode(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
