// Stand-in for Play services' ConnectionResult (not served here): the error of a failed connection; the stand-in
// GoogleApiClient never fails, so none is ever made.
package com.google.android.gms.common;

public final class ConnectionResult {

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
