/*
 * Tests TouchApApi's device calls and the whole AP config against a DeviceServer that has serial
 * SN100 and sees two networks, and against a CloudServer that issues tokens and records bindings.
 * setUp points Config at both servers, hands in the context and clears the TouchApApi singleton,
 * so every test starts from fresh servers; tearDown stops any config still polling before closing
 * them. The whole-config tests let the cloud be polled for the binding under a limit of 90 s of
 * uptime. They drive the main looper through Outcome.idleUntil until a condition holds, so they
 * can check both the bound result and the timeout.
 */
package com.dorrelix.wificonfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.dorrelix.common.constant.Config;
import com.dorrelix.common.utils.LocalInfo;
import com.dorrelix.stubs.CloudServer;
import com.dorrelix.stubs.DeviceServer;
import com.dorrelix.wificonfig.fastap.DorreLixFastAPConfigStatus;
import com.dorrelix.wificonfig.fastap.QueryDeviceBindStatusExecute;
import com.dorrelix.wificonfig.fastap.TouchApApi;
import com.dorrelix.wificonfig.fastap.callback.IFastApConfigCallback;
import com.dorrelix.wificonfig.model.fastap.DorreLixConfigTokenInfo;
import com.dorrelix.wificonfig.model.fastap.DorreLixUserDeviceInfo;
import com.dorrelix.wificonfig.model.fastap.DorreLixWiFiItemInfo;
import com.dorrelix.wificonfig.model.fastap.EZIoTAPDevInfo;
import com.dorrelix.wificonfig.model.fastap.FastApConfigResult;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The device calls and the whole AP config, against the device stand-in and the cloud. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private CloudServer cloud;
    private DeviceServer device;
    private TouchApApi api;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer("user-1");
        Map<String, String> networks = new LinkedHashMap<>();
        networks.put("Home", "home-pass");
        // An empty password makes Cafe an open network; the Wi-Fi list reports it as "open".
        networks.put("Cafe", "");
        device = new DeviceServer("SN100", "CS-C6", networks);
        Config.CLOUD_BASE_URL = cloud.baseUrl();
        Config.DEVICE_ADDRESS = device.address();
        LocalInfo.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Without this, getInstance could return an instance from an earlier test's servers.
        ReflectionHelpers.setStaticField(TouchApApi.class, "mTouchApApi", null);
        api = TouchApApi.getInstance();
    }

    @After
    public void tearDown() {
        // Stops polling that a test left running, so none of its callbacks fire after the servers
        // are gone.
        api.stopFastAPConfig();
        cloud.stop();
        device.stop();
    }

    /**
     * The token is issued for fam1 and group grp1; grp1 is the group the bound device later
     * reports.
     */
    private DorreLixConfigTokenInfo token() {
        Outcome<DorreLixConfigTokenInfo> token = new Outcome<>();
        api.getToken("fam1", "grp1", token);
        return token.await().value;
    }

    @Test
    public void accessDeviceInfoIsTheDevicesOwn() {
        Outcome<EZIoTAPDevInfo> info = new Outcome<>();
        api.getAccessDeviceInfoWithSuccess(info);
        assertEquals("SN100", info.await().value.deviceSerial);
        assertEquals("CS-C6", info.value.deviceModel);
    }

    @Test
    public void wifiListHasEveryNetworkTheDeviceSees() {
        Outcome<List<DorreLixWiFiItemInfo>> list = new Outcome<>();
        api.getAccessDeviceWifiList(list);
        List<DorreLixWiFiItemInfo> networks = list.await().value;
        // The networks arrive in the order they were put in the LinkedHashMap: Home, then Cafe.
        assertEquals(2, networks.size());
        assertEquals("Home", networks.get(0).ssid);
        assertEquals("WPA2-PSK", networks.get(0).securityMode);
        assertEquals("open", networks.get(1).securityMode);
    }

    @Test
    public void configHandsTheDeviceWifiTokenAndExtraParameters() {
        DorreLixConfigTokenInfo token = token();
        Outcome<FastApConfigResult> ok = new Outcome<>();
        // The map's entries reach the device next to the token and home Wi-Fi, as lastConfig
        // shows; the second call passes null for the map.
        api.startFastApConfigWithToken(token, "Home", "home-pass", Map.of("region", "eu"), ok);
        assertEquals(104, ok.await().value.getStatus());
        assertEquals("eu", device.lastConfig.get("region").getAsString());
        assertEquals(token.token, device.lastConfig.get("token").getAsString());

        Outcome<FastApConfigResult> wrong = new Outcome<>();
        api.startFastApConfigWithToken(token, "Home", "guess", null, wrong);
        // A password the device rejects comes back with the device's own code and description.
        assertEquals(DeviceServer.WRONG_PASSWORD, wrong.await().code);
        assertEquals("wrong password for Home", wrong.desc);
    }

    @Test
    public void unreadableDeviceRepliesGiveTheirOwnCodes() throws Exception {
        // Port 0 takes any free port, which is read back for DEVICE_ADDRESS. The length 6 given in
        // the headers matches the six bytes of "<html>".
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        broken.start();
        Config.DEVICE_ADDRESS = "127.0.0.1:" + broken.getAddress().getPort();
        try {
            Outcome<List<DorreLixWiFiItemInfo>> list = new Outcome<>();
            api.getAccessDeviceWifiList(list);
            // The unreadable list reply and the unreadable config reply each fail with their own
            // code: 100013 for the list, 100012 for the config.
            assertEquals(100013, list.await().code);
            Outcome<FastApConfigResult> config = new Outcome<>();
            api.startFastApConfigWithToken(new DorreLixConfigTokenInfo(), "Home", "home-pass", null, config);
            assertEquals(100012, config.await().code);
        } finally {
            // The server is stopped even when an assertion fails. setUp points DEVICE_ADDRESS back
            // at a new DeviceServer before the next test runs.
            broken.stop(0);
        }
    }

    /** Records the whole config's callbacks. */
    private static class Config6 implements IFastApConfigCallback {
        final List<DorreLixFastAPConfigStatus> infos = new ArrayList<>();
        volatile DorreLixUserDeviceInfo device;
        volatile Integer errorCode;

        @Override
        public void onSuccess(DorreLixUserDeviceInfo dorreLixUserDeviceInfo) {
            device = dorreLixUserDeviceInfo;
        }

        @Override
        public void onInfo(DorreLixFastAPConfigStatus status) {
            infos.add(status);
        }

        @Override
        public void onError(int errorCode, String errorDesc) {
            this.errorCode = errorCode;
        }
    }

    @Test
    public void wholeConfigEndsInTheBoundDevice() {
        Config6 callback = new Config6();
        api.startFastAPConfigAndQueryBindStatus(token(), "Home", "home-pass", "SN100", "fam1", null, callback);
        // The only info reported on success is ConnectSuccess; the order of infos is checked after
        // the device arrives.
        Outcome.idleUntil(() -> callback.device != null);
        assertEquals("grp1", callback.device.groupId);
        assertEquals(List.of(DorreLixFastAPConfigStatus.DorreLixFastAPConfigStatusConnectSuccess), callback.infos);
    }

    /** The device takes the config, but its token is not one the cloud issued, so it never binds. */
    private Config6 startNeverBound() {
        DorreLixConfigTokenInfo token = token();
        token.token = "not-issued";
        Config6 callback = new Config6();
        api.startFastAPConfigAndQueryBindStatus(token, "Home", "home-pass", "SN100", "fam1", null, callback);
        Outcome.idleUntil(() -> !callback.infos.isEmpty());
        return callback;
    }

    @Test
    public void wholeConfigTimesOutAfterNinetySeconds() {
        long start = SystemClock.uptimeMillis();
        Config6 callback = startNeverBound();
        Outcome.idleUntil(() -> callback.errorCode != null);
        // The error must come no earlier than 90 000 ms of uptime after the start.
        assertTrue(SystemClock.uptimeMillis() - start >= 90_000);
        // On timeout, onError carries the code of the last failed query, DEVICE_NOT_BOUND.
        assertEquals(CloudServer.DEVICE_NOT_BOUND, (int) callback.errorCode);
        // Exactly two infos, in this order: the connect, then the timeout.
        assertEquals(List.of(DorreLixFastAPConfigStatus.DorreLixFastAPConfigStatusConnectSuccess,
                DorreLixFastAPConfigStatus.DorreLixFastAPConfigStatusTIMEOUT), callback.infos);
    }

    @Test
    public void restartedPollingKeepsItsOwnNinetySeconds() {
        long[] timedOutAt = {0};
        // Runs the poller on its own with serial SN100, which is never bound, so the only thing
        // that can end it is its time limit.
        QueryDeviceBindStatusExecute polling = new QueryDeviceBindStatusExecute("fam1", "SN100",
                new QueryDeviceBindStatusExecute.QueryDeviceStatusRecycleCallback() {
                    @Override
                    public void onTimeout(int errorCode, String errorDesc) {
                        timedOutAt[0] = SystemClock.uptimeMillis();
                    }

                    @Override
                    public void onQueryFail(int retryCount) {
                    }

                    @Override
                    public void onQuerySuccess(DorreLixUserDeviceInfo t) {
                    }
                });
        polling.startQueryDeviceStatus();
        long stopAt = SystemClock.uptimeMillis() + 30_000;
        // Lets the first run of polling go on for 30 000 ms of uptime before stopping it.
        Outcome.idleUntil(() -> SystemClock.uptimeMillis() >= stopAt);
        polling.stopQueryDeviceStatus();
        polling.startQueryDeviceStatus();
        long restarted = SystemClock.uptimeMillis();
        Outcome.idleUntil(() -> timedOutAt[0] != 0);
        // The limit must count from the restart. If it kept the first start, the timeout would
        // come about 60 000 ms after restarted, when 90 000 is required.
        assertTrue(timedOutAt[0] - restarted >= 90_000);
    }

    @Test
    public void stopEndsThePolling() throws Exception {
        Config6 callback = startNeverBound();
        // Run the first failed query's reply, until only its retry (3 s on) and the limit are due.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The loop sleeps for a short real time so the HTTP reply of the failed query can arrive,
        // idles the looper to run whatever it posted, and then reads the next due task. It ends
        // only when that task lies after now and within 10 s, the retry window. For example, a
        // retry due at now + 3 000 ends the loop, while the 90 s limit alone does not.
        long now = SystemClock.uptimeMillis();
        long next;
        do {
            Thread.sleep(5);
            looper.idle();
            next = looper.getNextScheduledTaskTime().toMillis();
        } while (next <= now || next > now + 10_000);
        // Stopping with both the retry and the limit pending checks that stop cancels both of
        // them.
        api.stopFastAPConfig();
        long stopped = SystemClock.uptimeMillis();
        // Runs well past the 90 s limit, to 120 000 ms after the stop, so that any limit still
        // pending would have fired.
        Outcome.idleUntil(() -> SystemClock.uptimeMillis() > stopped + 120_000);
        // Neither an error nor a TIMEOUT info may arrive after the stop.
        assertEquals(null, callback.errorCode);
        assertFalse(callback.infos.contains(DorreLixFastAPConfigStatus.DorreLixFastAPConfigStatusTIMEOUT));
    }
}
