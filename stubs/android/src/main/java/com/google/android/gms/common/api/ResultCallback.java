// Stand-in for Play services' ResultCallback (not served here): receives the answer of a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
