/*
 * Joins the hotspot on Android 10 and above by requesting it from ConnectivityManager with a
 * WifiNetworkSpecifier for mSsid, and mPassword when one is set. The result reaches mListener
 * through the network callback, and isConnecting is cleared on both outcomes. stop unregisters
 * that callback, which releases the request and so the hotspot connection; start must run before
 * stop has anything to release.
 */
package com.dorrelix.wificonfig.wificontroller.QAbove;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.text.TextUtils;
import android.util.Log;

import com.dorrelix.wificonfig.wificontroller.WiFiConnectorAbstract;

/**
 * Android Q及以上版本的WIFI连接器: asks ConnectivityManager for the hotspot through a
 * WifiNetworkSpecifier.
 */
@SuppressLint("NewApi")
public class WiFiConnectorFor29AndAbove extends WiFiConnectorAbstract {
    private static final String TAG = WiFiConnectorFor29AndAbove.class.getSimpleName();
    private ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    @Override
    public void start() {
        isConnecting = true;
        WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(mSsid);
        // An empty password leaves the specifier without a passphrase, so it matches an open
        // network.
        if (!TextUtils.isEmpty(mPassword)) {
            specifier.setWpa2Passphrase(mPassword);
        }
        // A NetworkRequest asks for internet by default; removing that capability lets a hotspot
        // without internet access match.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier.build())
                .build();
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.i(TAG, "onAvailable: " + mSsid);
                isConnecting = false;
                mListener.onSuccess();
            }

            @Override
            public void onUnavailable() {
                Log.i(TAG, "onUnavailable: " + mSsid);
                isConnecting = false;
                // Every failure reports the same fixed code, 140001.
                mListener.onFailure(140001);
            }
        };
        mConnectivityManager = (ConnectivityManager) mContext.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        mConnectivityManager.requestNetwork(request, mNetworkCallback);
    }

    @Override
    public void stop() {
        isConnecting = false;
        // The null checks let stop run safely before start; clearing mNetworkCallback makes a
        // second stop unregister nothing.
        if (mConnectivityManager != null && mNetworkCallback != null) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        }
        mNetworkCallback = null;
    }

    @Override
    public void onResume() {

    }
}
