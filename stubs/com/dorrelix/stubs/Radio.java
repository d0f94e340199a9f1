/*
 * Stand-in for the phone's Wi-Fi radio: Robolectric is the host, but its Wi-Fi never joins
 * anything. These shadows complete a join, the way each connector listens for it, only when the
 * SSID and password asked for are the device hotspot's: a network request gets onAvailable (or
 * onUnavailable), and an enabled network configuration becomes the connection info with a
 * network-state broadcast. Tests name both shadows in @Config and set the hotspot first.
 */
package com.dorrelix.stubs;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

public class Radio {
    /** netId of the hotspot's network once joined. */
    public static final int HOTSPOT_NET_ID = 4100;
    private static String hotspotSsid;
    private static String hotspotPassword;

    /** The device's hotspot; "" for an open one. */
    public static void setHotspot(String ssid, String password) {
        hotspotSsid = ssid;
        hotspotPassword = password;
    }

    private static String unquote(String text) {
        if (text == null) {
            return "";
        }
        return text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")
                ? text.substring(1, text.length() - 1) : text;
    }

    private static boolean matches(String ssid, String psk) {
        return hotspotSsid != null && hotspotSsid.equals(unquote(ssid)) && hotspotPassword.equals(unquote(psk));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The phone is now on the hotspot: connectivity, connection info and the broadcast. */
    private static Network join() {
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true);
        Network network = ShadowNetwork.newInstance(HOTSPOT_NET_ID);
        ShadowConnectivityManager connectivity = Shadow.extract(app.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.clearAllNetworks();
        connectivity.addNetwork(network, info);
        connectivity.setActiveNetworkInfo(info);

        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowWifiInfo = Shadow.extract(wifiInfo);
        shadowWifiInfo.setSSID(hotspotSsid);
        shadowWifiInfo.setSupplicantState(SupplicantState.COMPLETED);
        ShadowWifiManager wifi = Shadow.extract(app.getSystemService(Context.WIFI_SERVICE));
        wifi.setConnectionInfo(wifiInfo);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        return network;
    }

    /** Android 9 and below: enabling the hotspot's configuration with its password joins it. */
    @Implements(WifiManager.class)
    public static class Wifi extends ShadowWifiManager {
        @Implementation
        @Override
        protected boolean enableNetwork(int netId, boolean attemptConnect) {
            boolean enabled = super.enableNetwork(netId, attemptConnect);
            WifiConfiguration config = getWifiConfiguration(netId);
            // Only the hotspot's own SSID and password lead to a join here, and any other pair
            // posts nothing. A real WifiManager instead tries to connect to whatever configuration
            // it enables.
            if (attemptConnect && config != null && matches(config.SSID, config.preSharedKey)) {
                post(Radio::join);
            }
            return enabled;
        }
    }

    /** Android 10 and up: a request for the hotspot through a WifiNetworkSpecifier. */
    @Implements(ConnectivityManager.class)
    public static class Connectivity extends ShadowConnectivityManager {
        @Implementation
        @Override
        protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
            super.requestNetwork(request, callback);
            WifiNetworkSpecifier specifier = (WifiNetworkSpecifier) request.getNetworkSpecifier();
            // A request that doesn't match gets onUnavailable at once here, without the
            // network-selection dialog that Android shows the user for a WifiNetworkSpecifier
            // request.
            boolean joins = matches(specifier.ssidPatternMatcher.getPath(), specifier.wifiConfiguration.preSharedKey);
            post(() -> {
                if (!getNetworkCallbacks().contains(callback)) {
                    return;
                }
                if (joins) {
                    callback.onAvailable(join());
                } else {
                    callback.onUnavailable();
                }
            });
        }
    }
}
