/*
 * Callback for an asynchronous call that yields a typed value or an error.
 */
package com.dorrelix.common.http.callback;

public interface IEZIoTResultCallback<T> {
    void onSuccess(T t);

    void onError(int errorCode, String errorDesc);
}
