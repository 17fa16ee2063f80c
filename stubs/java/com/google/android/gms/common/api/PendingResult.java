// Stand-in for com.google.android.gms.common.api.PendingResult (Google Play services base): a
// result still to come; the callback is answered on the main looper. Result, ResultCallback and
// Status are the served play-services-basement classes.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    /**
     * Unlike the real class, there is no await or cancel.
     */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
