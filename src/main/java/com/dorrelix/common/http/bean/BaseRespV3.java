/*
 * Reply envelope: every cloud bean extends it, and EzvizCall checks code against SUCCESS.
 */
package com.dorrelix.common.http.bean;

/**
 * The cloud's reply envelope; code SUCCESS means the call worked.
 */
public class BaseRespV3 {
    public static final int SUCCESS = 200;

    public int code;
    public String message;
}
