/*
 * Callback for an asynchronous call that yields no value or an error.
 */
package com.dorrelix.common.http.callback;

public interface IResultCallback {
    void onSuccess();

    void onError(int errorCode, String errorDesc);
}
