/*
 * Results of an EzvizCall. onPrepare comes first, then exactly one of onResponse or onFailure.
 */
package com.dorrelix.common.http.core.adapter.call;

public interface EzvizCallback<T> {
    /** Before the request goes out. */
    void onPrepare(EzvizCall<T> call);

    /** A reply whose code is BaseRespV3.SUCCESS. */
    void onResponse(EzvizCall<T> call, T t);

    /** Any other reply, with its code and message, or a transport failure. */
    void onFailure(EzvizCall<T> call, Throwable throwable, int errorCode, String errorDesc);
}
