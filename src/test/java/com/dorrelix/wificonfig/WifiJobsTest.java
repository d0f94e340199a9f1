/*
 * Drives WiFiConnectorManager's asynchronous connect and WiFiConnecter's blocking
 * connectStrongModeSyn against the Radio shadows, which join only the SSID and password set in
 * setUp. Each asynchronous case runs once on the runner's SDK, served by Radio.Connectivity, and
 * once with SDK_INT forced to 28, served by Radio.Wifi. Results are read through an Outcome after
 * the main looper is pumped. tearDown stops any connect still running and restores SDK_INT, so
 * neither carries into the next test.
 */
package com.dorrelix.wificonfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import com.dorrelix.common.utils.LocalInfo;
import com.dorrelix.stubs.Radio;
import com.dorrelix.wificonfig.wificontroller.WiFiConnectorManager;
import com.dorrelix.wificonfig.wificontroller.QBelow.WiFiConnecter;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

/** Joining the hotspot on both connectors and synchronously, against the radio stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Radio.Wifi.class, Radio.Connectivity.class})
public class WifiJobsTest {
    // Read once at class load, before any test overwrites it, so that tearDown can restore the
    // runner's value.
    private static final int SDK_INT = Build.VERSION.SDK_INT;
    private Activity activity;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        Radio.setHotspot("DEV_AP_100", "ap-pass");
        LocalInfo.getInstance().setContext(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).get();
        connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @After
    public void tearDown() {
        WiFiConnectorManager.stopConnectWifi();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK_INT);
    }

    private Outcome<Void> connect(String password) {
        Outcome<Void> outcome = new Outcome<>();
        WiFiConnectorManager.startConnectWifi(activity, "DEV_AP_100", password, outcome);
        return outcome;
    }

    private void assertJoinsAndBinds() {
        connect("ap-pass").await();
        // Radio's join creates the hotspot network with netId HOTSPOT_NET_ID, so this shows the
        // process was bound to the network that was joined.
        ShadowNetwork bound = Shadow.extract(connectivity.getBoundNetworkForProcess());
        assertEquals(Radio.HOTSPOT_NET_ID, bound.getNetId());
    }

    private void assertFailsAndUnbinds() {
        // Binding first means the null below shows that the failing connect removed a binding,
        // rather than that it never made one.
        connectivity.bindProcessToNetwork(connectivity.getActiveNetwork());
        // On SDK 28 Radio posts nothing for a wrong password, so there the error must come from
        // the connector itself while await advances the clock.
        assertEquals(140001, connect("wrong-pass").await().code);
        assertNull(connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void android10JoinsTheHotspotAndBindsToIt() {
        assertJoinsAndBinds();
    }

    @Test
    public void android10WrongPasswordFailsAndUnbinds() {
        assertFailsAndUnbinds();
    }

    @Test
    public void secondStartWhileConnectingIsRefusedAndStopLeavesNoListenerCalled() {
        Outcome<Void> first = connect("ap-pass");
        // Read without await: the refusal must be reported during the second startConnectWifi
        // call, while the first call is still running.
        assertEquals(140004, connect("ap-pass").code);
        WiFiConnectorManager.stopConnectWifi();
        long stopped = SystemClock.uptimeMillis();
        // Advances the looper clock past 20 seconds, about 41 steps of 500 ms, running whatever
        // the first connect had posted, such as Radio's reply to its network request.
        Outcome.idleUntil(() -> SystemClock.uptimeMillis() > stopped + 20_000);
        assertFalse(first.done);
    }

    @Test
    public void android9JoinsTheHotspotAndBindsToIt() {
        // Forces the Android 9 path, where the join comes through Radio.Wifi's enableNetwork.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        assertJoinsAndBinds();
    }

    @Test
    public void android9WrongPasswordFailsAndUnbinds() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        assertFailsAndUnbinds();
    }

    /** Runs connectStrongModeSyn on a worker, as it blocks; reportFirst holds its lock until connect has reported. */
    private WifiInfo joinSyn(WiFiConnecter connecter, String ssid, boolean reportFirst) throws Exception {
        AtomicReference<WifiInfo> joined = new AtomicReference<>();
        Thread worker = new Thread(() -> joined.set(connecter.connectStrongModeSyn(ssid, "ap-pass", step -> { })));
        if (reportFirst) {
            // Holding the connecter's own lock keeps the worker BLOCKED at its synchronized
            // section. Idling the looper meanwhile delivers connect's report before the worker can
            // start waiting for it.
            synchronized (ReflectionHelpers.getField(connecter, "lock")) {
                worker.start();
                while (worker.getState() != Thread.State.BLOCKED) {
                    Thread.sleep(5);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        } else {
            worker.start();
        }
        // In the normal order, the looper is pumped only once the worker waits or has returned, so
        // the report arrives while it is waiting.
        while (worker.isAlive() && worker.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        Outcome.idleUntil(() -> !worker.isAlive());
        return joined.get();
    }

    @Test
    public void connectStrongModeSynReturnsTheJoinedWifi() throws Exception {
        WiFiConnecter connecter = new WiFiConnecter(activity);
        assertEquals("\"DEV_AP_100\"", joinSyn(connecter, "DEV_AP_100", false).getSSID());
        // Already on the hotspot: connect reports at once, before the caller waits.
        assertEquals("\"DEV_AP_100\"", joinSyn(connecter, "DEV_AP_100", true).getSSID());
        // OTHER_AP never matches Radio's hotspot, so no join comes and the blocking call returns
        // null.
        assertNull(joinSyn(connecter, "OTHER_AP", false));
    }
}
