/*
 * Helpers that pre-Q connectors use: comparing SSIDs the way Android reports them, and adding and
 * enabling a network whose security is read from its scan result.
 */
package com.dorrelix.wificonfig.wificontroller.QBelow;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi helpers for Android 9 and below.
 */
public class WiFi {

    public enum WifiCipherType {
        NONE, WPA, WEP, IEEE8021XEAP, WPA2
    }

    /**
     * Compares two SSIDs without the double quotes that Android puts around them.
     */
    public static boolean isSsidEquals(String ssid1, String ssid2, boolean ignoreCase) {
        // A null on either side gives false, even when both are null.
        if (ssid1 == null || ssid2 == null) {
            return false;
        }
        String a = unquote(ssid1);
        String b = unquote(ssid2);
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    private static String unquote(String ssid) {
        // Only one enclosing pair of quotes is removed. For example, "\"Home\"" and "Home" both
        // become Home, while a lone quote character, with a length of 1, stays as it is.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Configures the network with the security that the scan result advertises and enables it.
     *
     * @return whether the network was added and enabled
     */
    public static boolean configWifiInfo(WifiManager wifiManager, String ssid, String password,
                                         ScanResult scanResult, boolean hiddenSsid) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects a text SSID wrapped in double quotes.
        config.SSID = "\"" + ssid + "\"";
        config.hiddenSSID = hiddenSsid;
        // A null capabilities string is read as empty, so the network is configured as open.
        String capabilities = scanResult.capabilities == null ? "" : scanResult.capabilities;
        // The checks run in order, EAP before PSK before WEP, so a string naming both EAP and PSK
        // is configured as enterprise. For example, "[WPA2-PSK-CCMP]" takes the PSK branch and
        // stores the password in quotes as the pre-shared key.
        if (capabilities.contains("EAP")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            config.enterpriseConfig.setPassword(password);
        } else if (capabilities.contains("PSK")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = "\"" + password + "\"";
        } else if (capabilities.contains("WEP")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int netId = wifiManager.addNetwork(config);
        // addNetwork returns -1 when the network cannot be added; the && then skips enableNetwork.
        // Passing true to enableNetwork disables every other configured network so the device
        // connects to this one.
        return netId != -1 && wifiManager.enableNetwork(netId, true);
    }
}
