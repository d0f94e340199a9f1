/*
 * Status code and description as returned in a device reply.
 */
package com.dorrelix.wificonfig.http.bean;

public class NewApConfigResp {
    public int statusCode;
    public String statusDesc;
}
