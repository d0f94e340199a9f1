/*
 * Picks a Wi-Fi connector by OS version, keeps one shared instance in a static field across calls,
 * and relays its result to an IResultCallback. On success the process's network traffic is bound
 * to a Wi-Fi network; on failure or stop that binding is cleared. startConnectWifi and
 * stopConnectWifi share the static connector, so a stop discards it and the next start builds a
 * fresh one.
 */
package com.dorrelix.wificonfig.wificontroller;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.dorrelix.common.http.callback.IResultCallback;
import com.dorrelix.common.utils.LocalInfo;
import com.dorrelix.wificonfig.wificontroller.QAbove.WiFiConnectorFor29AndAbove;
import com.dorrelix.wificonfig.wificontroller.QBelow.WiFiConnectorFor28AndBelow;

public class WiFiConnectorManager {
    private static final String TAG = "WiFiConnectorManager";

    private static WiFiConnectorAbstract wiFiConnectorAbstract;

    /**
     * Builds a new connector on each call rather than returning the shared one; the API level
     * decides which subclass.
     */
    public static WiFiConnectorAbstract getWiFiConnectorByOsVersion(Activity context, String targetWifiName, String targetWifiPwd) {

        WiFiConnectorAbstract appWifiConnector;
        int osVersion = Build.VERSION.SDK_INT;

        // Q is API 29, so devices on 29 or later get the newer connector and 28 or below the older
        // one.
        if (osVersion >= Build.VERSION_CODES.Q) {
            appWifiConnector = new WiFiConnectorFor29AndAbove();
        } else {
            appWifiConnector = new WiFiConnectorFor28AndBelow();
        }

        appWifiConnector.setParam(context, targetWifiName, targetWifiPwd);
        return appWifiConnector;
    }

    public static void startConnectWifi(final Activity context, String targetWifiName, String targetWifiPwd,
                                        final IResultCallback listener) {


            // Created once, then reused until stopConnectWifi clears it.
            if (wiFiConnectorAbstract == null) {
                wiFiConnectorAbstract = getWiFiConnectorByOsVersion(context, targetWifiName, targetWifiPwd);
            }

            // A start while the shared connector still reports connecting is refused with code
            // 140004, and nothing else changes.
            if (wiFiConnectorAbstract.isConnecting) {
                listener.onError(140004,  "");
                return;
            }

            // Needed because a reused connector still holds the activity, SSID and password from
            // the call that created it.
            wiFiConnectorAbstract.setParam(context, targetWifiName, targetWifiPwd);
            wiFiConnectorAbstract.setListener(new WiFiConnectResultListener() {
                @Override
                public void onSuccess() {
                    // Binding happens before the caller is notified, so the caller's success
                    // handling already runs over the Wi-Fi network.
                    bindAppToTargetDeviceNetwork();
                    listener.onSuccess();
                }

                @Override
                public void onFailure(int errorCode) {
                    recoveryAppToNormalNetwork();
                    listener.onError(errorCode,  "");
                }
            });

            wiFiConnectorAbstract.start();

    }

    /**
     * Clears the process binding first, then stops the connector and drops its listener so a late
     * result cannot reach the old callback; nulling the field makes the next start pick a new
     * connector.
     */
    public static void stopConnectWifi() {
        if (wiFiConnectorAbstract != null) {
            recoveryAppToNormalNetwork();
            wiFiConnectorAbstract.stop();
            wiFiConnectorAbstract.setListener(null);
            wiFiConnectorAbstract = null;
        }
    }

    /*
     * 连接成功后，绑定 APP 网络流量 到 WIFI
     * */
    private static void bindAppToTargetDeviceNetwork() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) LocalInfo.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean isSuc = false;

                // Each Wi-Fi network found is bound in turn, so with two of them the second
                // binding replaces the first; isSuc is true if any was bound.
                Network[] nets = connectivityManager.getAllNetworks();
                for (Network net : nets) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(net);
                    if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        connectivityManager.bindProcessToNetwork(net);
                        isSuc = true;
                    }
                }

                Log.d(TAG, "the result of binding app net traffic to wifi is: " + isSuc);
            } else {
                Log.d(TAG, "do not need  binding app net traffic to wifi");
            }

        } catch (Exception e) {
            // Failures are only printed, and the caller still gets its success callback.
            e.printStackTrace();
        }
    }

    /*
     * 解除 APP 网络流量绑定，恢复正常网络
     * */
    private static void recoveryAppToNormalNetwork() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) LocalInfo.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Passing null removes the process binding so traffic goes back to the default
                // network.
                connectivityManager.bindProcessToNetwork(null);
            }

            Log.d(TAG, "binding app net traffic to null (recovery normal)");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
