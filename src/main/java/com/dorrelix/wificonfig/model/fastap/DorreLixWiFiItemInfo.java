/*
 * One network the device sees, with its security mode.
 */
package com.dorrelix.wificonfig.model.fastap;

/**
 * One Wi-Fi network that the device sees.
 */
public class DorreLixWiFiItemInfo {
    public String ssid;
    public String securityMode;
}
