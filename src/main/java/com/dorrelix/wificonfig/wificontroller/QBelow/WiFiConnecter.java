/*
 * Drives the device onto one target Wi-Fi network and reports the outcome through an
 * ActionSimpleListener or by unblocking connectStrongModeSyn. connect first checks the current
 * connection, then registers a receiver for scan, network-state and connectivity broadcasts and
 * starts the Scanner handler on the main looper. Each Scanner tick counts a retry, turns Wi-Fi on,
 * starts a scan and hands off to a worker thread, which adds or reconfigures the network and posts
 * the next tick 6 s later. Broadcasts showing the target connected call onConnectSuccess, and
 * running out of ticks calls onConnectFailed; both tear down through destroy before reporting.
 */
package com.dorrelix.wificonfig.wificontroller.QBelow;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.dorrelix.common.constant.Config;
import com.dorrelix.common.utils.ConnectionDetector;
import com.dorrelix.common.utils.LogUtil;

import java.util.List;
import java.util.Locale;

/**
 * 先连接上指定的wifi，就是连到配网热点配网；
 * 连接热点过程，加强版
 */
public class WiFiConnecter {
    private static final String TAG = WiFiConnecter.class.getSimpleName();

    /**
     * Passed to WiFi.isSsidEquals for every comparison in this class, so "Lab" and "lab" count as
     * the same network.
     */
    private static final boolean bySsidIgnoreCase = true; // 扫描比较ssid时是否忽略大小写

    /**
     * Number of Scanner ticks allowed: tick 1 and tick 2 act, and tick 3 fails, so a run that
     * never succeeds ends about 12 s after it starts.
     */
    public static final int MAX_TRY_COUNT = 2; // 连接失败后，会尝试几次

    /**
     * Message code for the request posted by connectStrongModeSyn; it differs from what 0, the
     * Scanner's poll tick, so removeMessages(0) never drops it.
     */
    private static final int START_CONNECTING = 2;

    private ActionSimpleListener mSimpleListener;
    private LogListener mLogListener;

    private Context mContext;
    private WifiManager mWifiManager;
    private final IntentFilter mFilter;
    private BroadcastReceiver mReceiver;

    private final Scanner mScanner;
    private static final int WIFI_RESCAN_INTERVAL_MS = 6 * 1000;

    /**
     * Target set by connect and read by the Scanner, the worker thread and the broadcast receiver.
     */
    private String mSsid;
    private String mPassword;

    private final Object lock = new Object();
    private boolean mFinished; // guarded by lock; set when a run reports, so a report made before the wait is kept
    /**
     * Set only by onConnectSuccess and returned by connectStrongModeSyn.
     */
    private WifiInfo mResultWifiInfo;
    /**
     * Last state from a NETWORK_STATE_CHANGED broadcast; a Scanner tick uses it to see that the
     * target is already associating and waits instead of reconnecting.
     */
    private NetworkInfo.DetailedState mDetailedState;
    private int wifiCount = 0; // 扫描到的wifi个数
    /**
     * Reset by each connect and set when a scan result matches; passed to the listener so a
     * failure can tell "seen but not joined" from "not seen".
     */
    private boolean mHasFoundTargetWifi;

    public WiFiConnecter(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mFilter = new IntentFilter();
        mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleWifiChangedActionEvent(context, intent);
            }
        };

        // Because the handler runs on the main looper whatever thread builds this object, ticks,
        // START_CONNECTING requests and the broadcasts, which registerReceiver without a handler
        // delivers on the main thread, all run on one thread.
        mScanner = new Scanner(Looper.getMainLooper());
    }

    /**
     * 比较Wifi的SSID是否相同
     */
    private static boolean isSsidEquals(String ssid1, String ssid2) {
        return WiFi.isSsidEquals(ssid1, ssid2, bySsidIgnoreCase);
    }

    /**
     * 连接到配网热点
     *
     * @param ssid                   热点wifi
     * @param password               热点密码
     * @param actionSimpleWifiListener 回调处理
     */
    public void connectStrongMode(String ssid, String password, ActionSimpleListener actionSimpleWifiListener) {
        // Returns at once and the result arrives through onFinished; if ssid is empty or the
        // device is already on the target, the listener is called before this returns, on the
        // caller's thread.
        connect(ssid, password, actionSimpleWifiListener);
    }

    /**
     * Step tokens for the current tick, flushed through configLog at each tick and at the end;
     * StringBuffer's methods are synchronized, and both the main thread and the scan worker thread
     * append here.
     */
    private StringBuffer logs = new StringBuffer();

    /**
     * 同步方法，等待连接结束后返回连接上的wifi信息
     */
    public WifiInfo connectStrongModeSyn(String ssid, String password, LogListener logListener) {
        // Blocks the calling thread until success or failure. The connect itself runs on the main
        // looper, so calling this from the main thread would block the handler that must process
        // START_CONNECTING. The result is mResultWifiInfo, cleared here and set only by
        // onConnectSuccess, so a failure returns null.
        mLogListener = logListener;
        // Both are reset before the request is posted, so a report left by an earlier run cannot
        // end this wait.
        mFinished = false;
        mResultWifiInfo = null;
        Bundle bd = new Bundle();
        bd.putString("ssid", ssid);
        bd.putString("password", password);
        Message msg = new Message();
        msg.what = START_CONNECTING;
        msg.setData(bd);
        // The Scanner runs connect with a null listener, so this run's outcome reaches the caller
        // only through the lock, mResultWifiInfo and mLogListener.
        mScanner.sendMessage(msg);

        try {
            synchronized (lock) {
                // If the report lands before this thread waits, mFinished is already true and wait
                // is skipped; the loop also absorbs spurious wakeups.
                while (!mFinished) {
                    lock.wait();
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and returns whatever mResultWifiInfo holds, which
            // is null unless success was already reported.
            e.printStackTrace();
        }
        return mResultWifiInfo;
    }


    private void connect(final String ssid, final String password, ActionSimpleListener actionSimpleWifiListener) {
        mSimpleListener = actionSimpleWifiListener;
        this.mSsid = ssid;
        this.mPassword = password;
        mHasFoundTargetWifi = false;
        // An empty SSID fails at once; onConnectFailed still runs destroy and wakes any waiter.
        if (TextUtils.isEmpty(mSsid)) {
            onConnectFailed();
            return;
        }

        if (mWifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            // Already on the target: success is reported without registering the receiver or
            // starting the Scanner.
            if (wifiInfo != null && wifiInfo.getSSID() != null && isSsidEquals(mSsid, wifiInfo.getSSID())) {
                onConnectSuccess(wifiInfo);
                // 当前连接的Wifi就是target，直接给回调成功
                return;
            }
        }

        // 注册wifi状态广播
        try {
            // A registration exception is swallowed and scanning still starts; with no broadcasts
            // the run can then succeed only through onConnectFailed's final check of the live
            // connection.
            mContext.registerReceiver(mReceiver, mFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Wifi scan
        mScanner.startScan();
    }


    /**
     * Runs one tick's connection attempt on a new thread instead of the main looper, then posts
     * the next tick; it returns without posting if isActiveScan was cleared, which is how destroy
     * stops the loop.
     */
    private void handleScanResults() {
        LogUtil.debugLog(TAG, "handleScanResults");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // isActiveScan is volatile, so this thread sees a stopScan made on the main
                // thread.
                if (!mScanner.isActiveScan) {
                    LogUtil.debugLog(TAG, "handleScanResults isActiveScan false return... ");
                    return;
                }
                // handleMessage calls this only after raising mRetry to at most MAX_TRY_COUNT, so
                // a non-empty password always takes the direct branch below and adds a WPA2
                // network by SSID without reading scan results; the scan branch runs for a null or
                // empty password.
                boolean connectToNewNetwork = false;

                //直接连接wifi
                if (!TextUtils.isEmpty(mPassword) && mRetry <= MAX_TRY_COUNT) {
                    try {
                        connectToNewNetwork = addNetWorkAndConnect(mSsid, mPassword, WiFi.WifiCipherType.WPA2);
                        LogUtil.debugLog(TAG, "直接连接wifi，WiFi.configWifiInfo 结果：" + connectToNewNetwork + ",connectToNewNetwork1:");
                    } catch (Exception e) {
                        LogUtil.debugLog(TAG, "直接连接wifi连失败，WiFi.configWifiInfo 失败" + e.getMessage());
                        logs.append("直败").append(",");
                    }
                } else {
                    //判断是否找到目的wifi
                    List<ScanResult> scanResultList = null;
                    try {
                        scanResultList = mWifiManager.getScanResults();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (scanResultList != null) {
                        // wifiCount changes only here, so runs that take the direct branch report
                        // the earlier value, 0 for a new instance.
                        wifiCount = scanResultList.size();
                        for (ScanResult scanResult : scanResultList) {
                            if (!mScanner.isActiveScan) {
                                LogUtil.debugLog(TAG, "handleScanResults isActiveScan false return... ");
                                return;
                            }
                            // The first matching result wins, and the loop breaks after it whether
                            // or not configuration succeeded.
                            if (isSsidEquals(mSsid, scanResult.SSID)) {
                                mHasFoundTargetWifi = true;
                                try {
                                    //直接连接
                                    removeWifiConnect();
                                    connectToNewNetwork = WiFi.configWifiInfo(
                                            mWifiManager, mSsid, mPassword,
                                            scanResult, false);
                                    boolean reassociate = mWifiManager.reassociate();

                                    logs.append("找：").append(reassociate).append(",wifict:").append(scanResultList.size()).append(",");
                                    LogUtil.debugLog(TAG, "找到WIFI -》》系统切换指令WiFi.configWifiInfo 结果："
                                            + connectToNewNetwork + ",reassociate:" + reassociate);
                                } catch (Exception e) {
                                    LogUtil.debugLog(TAG, "找到WIFI -》》WiFi.configWifiInfo failed:" + e.getMessage());
                                    logs.append("找败").append(",");
                                }
                                break;
                            }
                        }
                    } else {
                        LogUtil.debugLog(TAG, "mWifiManager.getScanResults() results ==null");
                    }

                    //最后没有connectToNewNetwork=true,再次尝试连接一次
                    if (!connectToNewNetwork && mPassword != null) {
                        // Reached when the target was not found or configWifiInfo did not succeed
                        // and the password is non-null; an empty password still builds a WPA2
                        // config with an empty key.
                        try {
                            connectToNewNetwork = addNetWorkAndConnect(mSsid, mPassword, WiFi.WifiCipherType.WPA2);
                            logs.append("直连：").append(connectToNewNetwork).append(",");
                            LogUtil.debugLog(TAG, "没找到WIFI 或找到了连失败 -》》自动切换  系统切换指令WiFi.configWifiInfo 结果：" + connectToNewNetwork + ",connectToNewNetwork1:");
                        } catch (Exception e) {
                            logs.append("直败").append(",");
                            LogUtil.debugLog(TAG, "没找到WIFI 或找到了连失败-》》自动切换  系统切换指令WiFi.configWifiInfo 失败" + e.getMessage());
                        }
                    }
                }
                // The delayed tick below is posted from this worker thread to the main-looper
                // Scanner; with the wait in handleMessage, it keeps the loop going after
                // startScan's first tick.
                LogUtil.debugLog(TAG, "handleScanResults found target Wifi " + mSsid + "：" + mHasFoundTargetWifi);
                // 再等6s，再进行下一次扫描处理
                mScanner.sendEmptyMessageDelayed(0, WIFI_RESCAN_INTERVAL_MS);
            }
        }).start();
    }

    /**
     * Empty steps are dropped; any other step goes to the error log and then to whichever of the
     * two listeners are set.
     */
    private void configLog(String step) {
        if (TextUtils.isEmpty(step)) {
            return;
        }
        LogUtil.errorLog(TAG, step);

        if (mSimpleListener != null) {
            mSimpleListener.configLog(step);
        }

        if (mLogListener != null) {
            mLogListener.configLog(step);
        }
    }


    /**
     * Main-looper handler for both the START_CONNECTING request and the poll tick (what 0); the
     * tick is gated by isActiveScan, so clearing the flag also neutralises a tick the worker
     * thread posts later.
     */
    @SuppressLint("HandlerLeak")
    private class Scanner extends Handler {

        /**
         * Set by startScan and cleared by stopScan or on failure; the worker thread reads it too.
         */
        private volatile boolean isActiveScan;

        Scanner(Looper looper) {
            super(looper);
        }

        /**
         * Removing pending ticks first means repeated calls leave exactly one tick queued.
         */
        void startScan() {
            isActiveScan = true;
            // 只保留一个扫描的消息
            this.removeMessages(0);
            sendEmptyMessage(0);
        }

        /**
         * Runs through destroy on every success and failure; any tick already queued or posted
         * later by the worker thread then returns at the isActiveScan check.
         */
        void stopScan() {
            // 停止扫描后，重复次数清0
            mRetry = 0;
            isActiveScan = false;
            this.removeMessages(0);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == START_CONNECTING) {
                // Runs connect on the main looper with no listener; the result reaches
                // connectStrongModeSyn through the lock.
                connect(message.getData().getString("ssid"), message.getData().getString("password"), null);
                return;
            }
            if (!isActiveScan) {
                return;
            }

            //轮循最大次数
            if (mRetry < MAX_TRY_COUNT) {
                // Counted before the connecting-state check, so ticks spent waiting for an IP also
                // use up retries.
                mRetry = mRetry + 1;
                //是否确认打开
                boolean enableWifi = mWifiManager.isWifiEnabled();
                boolean scanWifi = false;

                if (!enableWifi) {
                    try {
                        // setWifiEnabled's result replaces the flag, so a refused request skips
                        // startScan.
                        enableWifi = mWifiManager.setWifiEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // startScan will fail when wifi is disabled;
                if (enableWifi) {
                    try {
                        scanWifi = mWifiManager.startScan();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Flushes the previous tick's steps, then starts a new entry tagged with the
                // attempt number, e.g. 第2次 for mRetry 2.
                configLog(logs.toString());
                logs.setLength(0);
                logs.append(String.format(Locale.getDefault(), "第%d次", mRetry));
                logs.append(",");

                LogUtil.errorLog(TAG, "第" + mRetry + "次，eb:" + enableWifi + "，sc:" + scanWifi + ",csid:" + getWifiSSID() + "，st:" + mDetailedState);

                // getWifiSSID strips the quotes around the SSID before the comparison with the
                // target.
                if (isSsidEquals(mSsid, getWifiSSID())) {
                    // These three states mean an association is under way; the tick only
                    // reschedules itself, and success then comes from the broadcast.
                    if (mDetailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR
                            || mDetailedState == NetworkInfo.DetailedState.CONNECTED
                            || mDetailedState == NetworkInfo.DetailedState.CONNECTING) {
                        // 已经连接上配网热点了，接下来是获取IP，此时不再轮循连接热点，6s后再检查
                        sendEmptyMessageDelayed(0, WIFI_RESCAN_INTERVAL_MS);
                        return;
                    }
                }
                // 取出扫描结果，进行相应的连接流程操作
                handleScanResults();
            } else {
                // 连接失败
                mRetry = 0;
                // mRetry has reached MAX_TRY_COUNT; onConnectFailed still reports success if the
                // target is in fact connected.
                isActiveScan = false;
                onConnectFailed();
            }
        }
    }


    /**
     * NETWORK_STATE_CHANGED reports success when the detailed state is CONNECTED on the target,
     * and CONNECTIVITY_ACTION when the supplicant state is COMPLETED on it; SCAN_RESULTS_AVAILABLE
     * has no branch, so scan results are read only by ticks.
     */
    private void handleWifiChangedActionEvent(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null && wifiInfo != null) {
                mDetailedState = networkInfo.getDetailedState();

                // Appended before the success check, so the flushed step log shows every state the
                // device passed through.
                logs.append(wifiInfo.getSSID());
                logs.append(" ");
                logs.append(networkInfo.getDetailedState());
                logs.append(",");
                if (Config.LOGGING) {
                    LogUtil.debugLog(TAG, "NETWORK_STATE_CHANGED_ACTION:currentwifi:" + wifiInfo.getSSID()
                            + "," + networkInfo.getDetailedState() + ",target Wifi:" + mSsid);
                }
                if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED && isSsidEquals(mSsid, wifiInfo.getSSID())) {
                    onConnectSuccess(wifiInfo);
                }

            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (Config.LOGGING) {
                LogUtil.debugLog(TAG,
                        "CONNECTIVITY_ACTION：,"
                                + "getSupplicantState:"
                                + wifiInfo.getSupplicantState() + "," + "," + mSsid
                                + "," + wifiInfo.getSSID());
            }
            if (wifiInfo != null && wifiInfo.getSSID() != null
                    && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED
                    && isSsidEquals(mSsid, wifiInfo.getSSID())) {
                onConnectSuccess(wifiInfo);
            }
        }
    }

    /**
     * Acts only when Wi-Fi is on, connection info exists and ConnectionDetector.isWifi is true;
     * the two results are logged, e.g. "rm:true,true,".
     */
    public void removeWifiConnect() {
        if (mWifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (wifiInfo != null && ConnectionDetector.isWifi(mContext) && wifiInfo.getSSID() != null) {
                int netId = wifiInfo.getNetworkId();
                boolean result1 = mWifiManager.disableNetwork(netId);
                boolean result2 = mWifiManager.disconnect();
                logs.append("rm:").append(result1).append(",").append(result2).append(",");
                LogUtil.debugLog(TAG, "wifi removeWifiConnect result:" + result1 + "," + result2);
            }
        }
    }


    /**
     * Tick counter shared by the Scanner and handleScanResults; reset to 0 by stopScan and by the
     * failure branch.
     */
    private int mRetry;

    /**
     * Flushes logs and tears down, then re-checks the live connection: if the supplicant state is
     * COMPLETED on the target, the run is reported as success instead. Otherwise it wakes
     * connectStrongModeSyn with mResultWifiInfo still null and calls the listener once, clearing
     * it so a later report cannot reach it.
     */
    private void onConnectFailed() {
        logs.append(",failed");
        configLog(logs.toString());

        // destroy runs first so no further tick or broadcast starts another report after this one.
        destroy();

        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (Config.LOGGING) {
            LogUtil.errorLog(TAG, "连接失败:" + (wifiInfo != null ? wifiInfo.getSSID() : "null")
                    + ",target Wifi:" + mSsid);
        }
        if (wifiInfo != null && wifiInfo.getSSID() != null
                && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED
                && isSsidEquals(mSsid, wifiInfo.getSSID())) {
            // 当前已连上目标wifi，按成功处理
            onConnectSuccess(wifiInfo);
            return;
        }


        try {
            synchronized (lock) {
                mFinished = true;
                lock.notify();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mSimpleListener != null) {
            mSimpleListener.onFinished(false, mHasFoundTargetWifi, wifiCount);
            mSimpleListener = null;
        }
    }


    /**
     * Follows the same order as onConnectFailed: flush, destroy, publish the result, wake the
     * waiter, call the listener once and clear it.
     */
    private void onConnectSuccess(WifiInfo wifiinfo) {

        logs.append(",success");
        configLog(logs.toString());

        if (Config.LOGGING) {
            LogUtil.errorLog(TAG, "连接成功");
        }

        destroy();

        // Written before the lock is taken and released, so the waiter, which reads it after
        // reacquiring the lock, sees it.
        mResultWifiInfo = wifiinfo;
        try {
            synchronized (lock) {
                mFinished = true;
                lock.notify();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mSimpleListener != null) {
            mSimpleListener.onFinished(true, mHasFoundTargetWifi, wifiCount);
            mSimpleListener = null;
        }
    }


    //直接连接wifi
    public boolean addNetWorkAndConnect(String SSID, String Password, WiFi.WifiCipherType Type) {
        // Builds a config, removes any saved network with the same quoted SSID, adds the new one
        // and enables it with disableOthers true; if that fails it retries with the id found in
        // getConfiguredNetworks. It returns true only when an enableNetwork call succeeds.
        if (mWifiManager == null || Type == null) {
            return false;
        }

        WifiConfiguration wifiConfig = createWifiConfiguration(SSID,
                Password, Type);

        // 如果已经保存该网络，先移除
        WifiConfiguration temp = isWifiConfigurationSaved(wifiConfig);
        if (temp != null) {
            mWifiManager.removeNetwork(temp.networkId);
        }
        // -255 marks that no config was built because createWifiConfiguration returned null; the
        // add branch is then skipped.
        int netWorkId = -255;
        if (wifiConfig != null) {
            netWorkId = mWifiManager.addNetwork(wifiConfig);
        }
        if (netWorkId != -255) {
            List<WifiConfiguration> wifiConfigurationList = mWifiManager.getConfiguredNetworks();
            WifiConfiguration config = null;
            for (WifiConfiguration wfc : wifiConfigurationList) {
                if (wfc != null) {
                    if (!TextUtils.isEmpty(wfc.SSID)) {
                        // Saved SSIDs are quoted, so "Lab" is matched as "\"Lab\""; when several
                        // entries match, the last one is used.
                        if (wfc.SSID.equals(String.format("\"%s\"", SSID))) {
                            config = wfc;
                        }
                    }
                }
            }
            boolean res = mWifiManager.enableNetwork(netWorkId, true);
            logs.append("直自id:").append(netWorkId).append(":").append(res).append(",");
            if (res) {
                return true;
            } else if (config != null) {
                res = mWifiManager.enableNetwork(config.networkId, true);
                LogUtil.debugLog(TAG, "配置文件找到" + config.networkId);
                logs.append("直配").append(config.networkId).append(",").append(res).append(",");
                return res;
            }
        }
        return false;
    }

    // 查看以前是否已经配置过该网络
    private WifiConfiguration isWifiConfigurationSaved(WifiConfiguration wifiConfig) {
        if (wifiConfig == null) {
            return null;
        }
        // Compares exact SSID strings, already quoted by createWifiConfiguration, and returns the
        // first saved entry that matches.
        List<WifiConfiguration> wifiConfigurationList = mWifiManager.getConfiguredNetworks();
        for (WifiConfiguration temp : wifiConfigurationList) {
            if (TextUtils.isEmpty(temp.SSID)) {
                continue;
            }

            if (temp.SSID.equals(wifiConfig.SSID)) {
                return temp;
            }
        }
        return null;
    }

    /**
     * Wraps the SSID and key in double quotes, as WifiConfiguration expects for ASCII values, so
     * "Lab" becomes "\"Lab\"". WEP and IEEE8021XEAP leave only the SSID set, and any other type
     * returns null.
     */
    private WifiConfiguration createWifiConfiguration(String SSID, String Password, WiFi.WifiCipherType Type) {
        WifiConfiguration newWifiConfiguration = new WifiConfiguration();
        newWifiConfiguration.allowedAuthAlgorithms.clear();
        newWifiConfiguration.allowedGroupCiphers.clear();
        newWifiConfiguration.allowedKeyManagement.clear();
        newWifiConfiguration.allowedPairwiseCiphers.clear();
        newWifiConfiguration.allowedProtocols.clear();
        newWifiConfiguration.SSID = "\"" + SSID + "\"";

        switch (Type) {
            // 无密码
            case NONE:
                newWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            // WPA加密
            case WPA:
                newWifiConfiguration.preSharedKey = "\"" + Password + "\"";
                // Only the WPA case marks the network as hidden.
                newWifiConfiguration.hiddenSSID = true;
                newWifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                newWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                newWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                newWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                newWifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                newWifiConfiguration.status = WifiConfiguration.Status.ENABLED;
                break;
            // WEP加密
            case WEP:
                break;
            case IEEE8021XEAP:
                break;
                // 支持WPA2算法
            case WPA2:
                newWifiConfiguration.preSharedKey = "\"" + Password + "\"";
                newWifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                newWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                newWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                newWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                newWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                newWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                newWifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                newWifiConfiguration.status = WifiConfiguration.Status.ENABLED;
                break;
            default:
                return null;
        }
        return newWifiConfiguration;
    }


    /**
     * Strips one pair of surrounding double quotes, so "\"Lab\"" gives "Lab"; an unquoted SSID is
     * returned unchanged.
     */
    private String getWifiSSID() {
        if (mWifiManager == null) {
            return null;
        }
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Unregistering is wrapped because destroy also runs when the receiver was never registered
     * (empty SSID, or already on the target) or was already removed; stopScan then halts the tick
     * loop.
     */
    public void destroy() {
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            LogUtil.debugLog(TAG, e.getMessage());
        }
        mScanner.stopScan();
    }


    /**
     * With the listener given to connectStrongMode, onFinished is called at most once, because the
     * reference is cleared after the call; configLog receives each flushed step string.
     */
    public interface ActionSimpleListener {
        void onFinished(boolean isSuccessed, boolean hasFoundTargetWifi, int wifiCount);

        void configLog(String step);
    }

    /**
     * Step-log sink for connectStrongModeSyn, which has no ActionSimpleListener.
     */
    public interface LogListener {
        void configLog(String step);
    }
}
