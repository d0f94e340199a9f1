/*
 * Base for OS-specific Wi-Fi connectors: callers set the activity, target SSID and password, and a
 * listener, then drive start, stop and resume.
 */
package com.dorrelix.wificonfig.wificontroller;

import android.app.Activity;

public abstract class WiFiConnectorAbstract {

    protected Activity mContext;
    protected String mSsid;
    protected String mPassword;

    /**
     * The manager reads this to refuse overlapping starts; nothing in this class changes it.
     */
    protected boolean isConnecting = false;
    protected WiFiConnectResultListener mListener;

    public void setParam(Activity context, String ssid, String password) {
        this.mContext = context;
        this.mSsid = ssid;
        this.mPassword = password;
    }

    public void setListener(WiFiConnectResultListener listener) {
        mListener = listener;
    }

    public abstract void start();

    public abstract void stop();

    public abstract void onResume();

}
