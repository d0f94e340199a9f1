/*
 * Wraps a Retrofit Call and turns each reply into exactly one of EzvizCallback's onResponse or
 * onFailure, choosing by the code inside the BaseRespV3 envelope rather than by the HTTP status.
 * An envelope with code SUCCESS succeeds. An envelope with any other code fails with that code,
 * and the envelope is kept as the exception's object. Any other body fails with the HTTP status,
 * and a transport failure fails with NETWORK_ERROR. Results go through the callback executor, or
 * run on the calling thread when there is none.
 */
package com.dorrelix.common.http.core.adapter.call;

import com.dorrelix.common.exception.DorreLixException;
import com.dorrelix.common.http.bean.BaseRespV3;

import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A cloud call: sorts each reply by the code of its BaseRespV3 envelope.
 */
public class EzvizCall<T> {
    /** Code of a failure with no reply, as the device calls report it. */
    public static final int NETWORK_ERROR = 802;

    private final Call<T> mCall;
    private final Executor mCallbackExecutor;

    public EzvizCall(Call<T> call, Executor callbackExecutor) {
        mCall = call;
        mCallbackExecutor = callbackExecutor;
    }

    /**
     * onPrepare runs synchronously on the caller's thread, before the request is queued.
     */
    public void enqueue(final EzvizCallback<T> callback) {
        callback.onPrepare(this);
        mCall.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                final T body = response.body();
                // For example, a reply {code: 200} reaches onResponse, while {code: 500} reaches
                // onFailure with 500 and the reply's message.
                if (body instanceof BaseRespV3 && ((BaseRespV3) body).code == BaseRespV3.SUCCESS) {
                    deliver(() -> callback.onResponse(EzvizCall.this, body));
                } else if (body instanceof BaseRespV3) {
                    BaseRespV3 resp = (BaseRespV3) body;
                    fail(callback, new DorreLixException(resp.code, resp.message, body), resp.code, resp.message);
                } else {
                    // Covers a null body or a non-envelope one: the failure carries the HTTP
                    // status and message, and no parsed reply.
                    fail(callback, new DorreLixException(response.code(), response.message(), null),
                            response.code(), response.message());
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // The original Throwable is passed through unwrapped, and its message becomes the
                // description.
                fail(callback, t, NETWORK_ERROR, t.getMessage());
            }
        });
    }

    private void fail(EzvizCallback<T> callback, Throwable throwable, int errorCode, String errorDesc) {
        deliver(() -> callback.onFailure(this, throwable, errorCode, errorDesc));
    }

    /**
     * Keeps the success path and the failure paths on the same thread.
     */
    private void deliver(Runnable runnable) {
        if (mCallbackExecutor != null) {
            mCallbackExecutor.execute(runnable);
        } else {
            runnable.run();
        }
    }
}
