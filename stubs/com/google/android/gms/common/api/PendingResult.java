// Stand-in for Google Play services' PendingResult (a sign-in service): the stand-in's calls are
// answered at once, so the callback is told straight away.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
