/*
 * Progress reported by the whole AP config through IFastApConfigCallback.onInfo.
 */
package com.dorrelix.wificonfig.fastap;

public enum DorreLixFastAPConfigStatus {
    /** The device took the home Wi-Fi and the token. */
    DorreLixFastAPConfigStatusConnectSuccess,
    /** The cloud did not report the device bound within the time limit. */
    DorreLixFastAPConfigStatusTIMEOUT
}
