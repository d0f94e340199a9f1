/*
 * Exception that carries a numeric error code, a message and, in object, the parsed error reply
 * when there is one.
 */
package com.dorrelix.common.exception;

/**
 * A failed call; object holds the parsed error reply, if there was one.
 */
public class DorreLixException extends Exception {
    public final int errorCode;
    public Object object;

    public DorreLixException(int errorCode, String message, Object object) {
        super(message);
        this.errorCode = errorCode;
        this.object = object;
    }
}
