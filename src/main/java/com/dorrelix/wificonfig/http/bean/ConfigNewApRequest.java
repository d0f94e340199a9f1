/*
 * JSON body sent to the device: the cloud token, the cloud address the device registers at, and
 * the home network.
 */
package com.dorrelix.wificonfig.http.bean;

/**
 * The home Wi-Fi and the config token, as the device's web server takes them.
 */
public class ConfigNewApRequest {
    public String token;
    public String lbsDomain;
    public WifiInfo ezWifiInfo;

    public static class WifiInfo {
        public String ssid;
        public String password;
    }
}
