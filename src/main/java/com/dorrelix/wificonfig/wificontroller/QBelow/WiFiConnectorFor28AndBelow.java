/*
 * Adapts WiFiConnecter to the WiFiConnectorAbstract API: setParam builds the connecter, start runs
 * an asynchronous connect and turns its onFinished into onSuccess or onFailure, and stop tears it
 * down.
 */
package com.dorrelix.wificonfig.wificontroller.QBelow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

import com.dorrelix.wificonfig.wificontroller.WiFiConnectorAbstract;

/**
 * Android Q以下版本的WIFI连接器
 */
@SuppressLint("NewApi")
public class WiFiConnectorFor28AndBelow extends WiFiConnectorAbstract {
    private static final String TAG = WiFiConnectorFor28AndBelow.class.getSimpleName();
    private WiFiConnecter mWiFiConnector;

    @Override
    public void setParam(Activity context, String ssid, String password) {
        super.setParam(context, ssid, password);
        // Uses the application context so the connecter does not hold the Activity; setParam must
        // run before start or stop.
        mWiFiConnector = new WiFiConnecter(mContext.getApplicationContext());
    }

    @Override
    public void start() {
        isConnecting = true;

        // 传入ssid 和pwd
        mWiFiConnector.connectStrongMode(mSsid, mPassword, new WiFiConnecter.ActionSimpleListener() {
            @Override
            public void onFinished(boolean isSuccessed, boolean hasFoundTargetWifi, int wifiCount) {
                Log.i(TAG, "onFinished: isSuccessed " + isSuccessed + " hasFoundTargetWifi : " + hasFoundTargetWifi
                        + " wifiCount : " + wifiCount);
                // Cleared before the listener runs, so code called from onSuccess or onFailure
                // sees the connect as finished.
                isConnecting = false;
                if (isSuccessed) {
                    mListener.onSuccess();
                } else {
                    // 如果找到了wifi，连接失败
                    mListener.onFailure(hasFoundTargetWifi ? 140000
                            : 140001);
                }
            }

            @Override
            public void configLog(String step) {
                Log.i(TAG, "configLog: " + step);
            }
        });
    }

    @Override
    public void stop() {
        isConnecting = false;
        // destroy unregisters the receiver and stops the tick loop, so no later tick or broadcast
        // reports to the listener.
        mWiFiConnector.destroy();
    }

    @Override
    public void onResume() {

    }
}
