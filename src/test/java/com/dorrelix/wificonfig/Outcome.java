/*
 * Collects what one asynchronous call reports, whichever callback interface it takes: every
 * success path ends in onSuccess(T) and every error path in onError(int, String), and each sets
 * done last. A test hands an Outcome to the call as its listener, then await() pumps Robolectric's
 * paused main looper until done holds, and reads value, code, desc, throwable or supportGrab
 * afterwards.
 */
package com.dorrelix.wificonfig;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorrelix.common.http.callback.IEZIoTResultCallback;
import com.dorrelix.common.http.callback.IResultCallback;
import com.dorrelix.common.http.core.adapter.call.EzvizCall;
import com.dorrelix.common.http.core.adapter.call.EzvizCallback;
import com.dorrelix.wificonfig.fastap.callback.IQueryBindStatusCallback;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Records what one call reported, through whichever callback type it takes. */
public class Outcome<T> implements IEZIoTResultCallback<T>, EzvizCallback<T>, IQueryBindStatusCallback<T>,
        IResultCallback {
    public T value;
    public int code;
    public String desc;
    public Throwable throwable;
    public boolean supportGrab;
    /**
     * Volatile so that a report made on another thread is seen by the polling loop in idleUntil.
     */
    public volatile boolean done;

    @Override
    public void onSuccess(T t) {
        value = t;
        done = true;
    }

    @Override
    public void onSuccess() {
        onSuccess(null);
    }

    @Override
    public void onError(int errorCode, String errorDesc) {
        code = errorCode;
        desc = errorDesc;
        done = true;
    }

    @Override
    public void onError(int errorCode, String errorDesc, boolean supportGrab) {
        // Set before delegating, so it is already in place when onError sets done.
        this.supportGrab = supportGrab;
        onError(errorCode, errorDesc);
    }

    @Override
    public void onPrepare(EzvizCall<T> call) {
    }

    @Override
    public void onResponse(EzvizCall<T> call, T t) {
        onSuccess(t);
    }

    @Override
    public void onFailure(EzvizCall<T> call, Throwable throwable, int errorCode, String errorDesc) {
        this.throwable = throwable;
        onError(errorCode, errorDesc);
    }

    public Outcome<T> await() {
        idleUntil(() -> done);
        return this;
    }

    /** Runs the paused main looper, step by step of its clock, until done holds. */
    public static void idleUntil(BooleanSupplier done) {
        // At most 3000 steps of 500 ms of looper clock, 25 minutes in all, before the assertion
        // below fails with "timed out".
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                // idleFor only moves the looper's fake clock, so the short real sleep lets worker
                // and server threads make progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
