/*
 * Callback contract a connector uses to report success or a failure code.
 */
package com.dorrelix.wificonfig.wificontroller;

public abstract class WiFiConnectResultListener {
    public abstract void onSuccess();

    public abstract void onFailure(int errorCode);
}
