/*
 * Runs the whole AP config once, as an app would, printing one line per step and returning at the
 * first step that fails. Setup seeds the hotspot and the networks a local DeviceServer sees,
 * starts a CloudServer, and points Config at both. The phone then joins the hotspot, reads the
 * device's info and Wi-Fi list, gets a config token from the cloud, and hands the token and home
 * Wi-Fi to the device while the cloud is polled for the binding. Each step awaits its Outcome
 * before the next starts, because later steps use earlier values: the serial from step 2 and the
 * token from step 4.
 */
package com.dorrelix.wificonfig.example;

import android.app.Activity;

import com.dorrelix.common.constant.Config;
import com.dorrelix.common.utils.LocalInfo;
import com.dorrelix.stubs.CloudServer;
import com.dorrelix.stubs.DeviceServer;
import com.dorrelix.stubs.Radio;
import com.dorrelix.wificonfig.Outcome;
import com.dorrelix.wificonfig.fastap.DorreLixFastAPConfigStatus;
import com.dorrelix.wificonfig.fastap.TouchApApi;
import com.dorrelix.wificonfig.fastap.callback.IFastApConfigCallback;
import com.dorrelix.wificonfig.model.fastap.DorreLixConfigTokenInfo;
import com.dorrelix.wificonfig.model.fastap.DorreLixUserDeviceInfo;
import com.dorrelix.wificonfig.model.fastap.DorreLixWiFiItemInfo;
import com.dorrelix.wificonfig.model.fastap.EZIoTAPDevInfo;
import com.dorrelix.wificonfig.wificontroller.WiFiConnectorManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part of the AP config, under Robolectric, against the stand-ins in stubs/: a device
 * SN100 with hotspot DEV_AP_100 (password ap-pass) that sees HomeNet (home-pass) and Neighbour.
 * Input: -Dfamily -DapSsid -DapPassword -DhomeSsid -DhomePassword; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {Radio.Wifi.class, Radio.Connectivity.class})
public class ApConfigExample {

    // A step counts as failed only when it brought no value and a nonzero code. For the
    // Outcome<Void> of the join, value can only be null, so the code alone decides and a join that
    // ends with code 0 counts as a success.
    private static boolean failed(String step, Outcome<?> outcome) {
        if (outcome.value == null && outcome.code != 0) {
            System.out.println(step + ": error " + outcome.code + " " + outcome.desc);
            return true;
        }
        return false;
    }

    @Test
    public void run() throws Exception {
        // Each default matches what the setup below seeds, so a run with no -D options goes
        // through. apSsid and apPassword are used by the join, homeSsid and homePassword are
        // handed to the device in step 5, and family goes to both the token and the binding.
        String family = System.getProperty("family", "family-1");
        String apSsid = System.getProperty("apSsid", "DEV_AP_100");
        String apPassword = System.getProperty("apPassword", "ap-pass");
        String homeSsid = System.getProperty("homeSsid", "HomeNet");
        String homePassword = System.getProperty("homePassword", "home-pass");

        // The stand-ins: the device's hotspot and web server, and the cloud.
        Radio.setHotspot("DEV_AP_100", "ap-pass");
        // LinkedHashMap keeps the networks in the order they are put, so the device is given
        // HomeNet before Neighbour.
        Map<String, String> networks = new LinkedHashMap<>();
        networks.put("HomeNet", "home-pass");
        networks.put("Neighbour", "n-pass");
        DeviceServer device = new DeviceServer("SN100", "CS-C6", networks);
        CloudServer cloud = new CloudServer("user-1");
        // Both must be set before the first device or cloud call, because RetrofitFactory.createV3
        // reads CLOUD_BASE_URL at the moment it builds.
        Config.DEVICE_ADDRESS = device.address();
        Config.CLOUD_BASE_URL = cloud.baseUrl();
        // Hands the library the application context before any of its calls run.
        LocalInfo.getInstance().setContext(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).get();

        Outcome<Void> joined = new Outcome<>();
        // Step 1 joins the device's hotspot first, because the device's web server at
        // DEVICE_ADDRESS is reached over it.
        WiFiConnectorManager.startConnectWifi(activity, apSsid, apPassword, joined);
        if (failed("1 join " + apSsid, joined.await())) {
            return;
        }
        System.out.println("1 join " + apSsid + ": joined");

        TouchApApi api = TouchApApi.getInstance();
        Outcome<EZIoTAPDevInfo> info = new Outcome<>();
        api.getAccessDeviceInfoWithSuccess(info);
        if (failed("2 device info", info.await())) {
            return;
        }
        System.out.println("2 device info: " + info.value.deviceSerial + " " + info.value.deviceModel);

        Outcome<List<DorreLixWiFiItemInfo>> list = new Outcome<>();
        api.getAccessDeviceWifiList(list);
        if (failed("3 networks", list.await())) {
            return;
        }
        for (DorreLixWiFiItemInfo item : list.value) {
            System.out.println("3 network: " + item.ssid + " " + item.securityMode);
        }

        Outcome<DorreLixConfigTokenInfo> token = new Outcome<>();
        // An empty group is passed here; in DeviceJobsTest, the group given to the token is the
        // one that the bound device later reports.
        api.getToken(family, "", token);
        if (failed("4 token", token.await())) {
            return;
        }
        System.out.println("4 token: " + token.value.token);

        Outcome<DorreLixUserDeviceInfo> bound = new Outcome<>();
        // The anonymous callback forwards onSuccess and onError into bound so that await below
        // returns, and it only prints the onInfo progress.
        api.startFastAPConfigAndQueryBindStatus(token.value, homeSsid, homePassword, info.value.deviceSerial,
                family, null, new IFastApConfigCallback() {
                    @Override
                    public void onSuccess(DorreLixUserDeviceInfo deviceInfo) {
                        bound.onSuccess(deviceInfo);
                    }

                    @Override
                    public void onInfo(DorreLixFastAPConfigStatus status) {
                        System.out.println("5 config: " + status);
                    }

                    @Override
                    public void onError(int errorCode, String errorDesc) {
                        bound.onError(errorCode, errorDesc);
                    }
                });
        // The family is printed so it can be checked against the family property that was passed
        // in.
        if (!failed("5 config", bound.await())) {
            System.out.println("5 bound: " + bound.value.deviceSerial + " in family " + bound.value.familyId);
        }
        // Reached after step 5 whether it failed or not; a failure in an earlier step returns
        // before these lines.
        WiFiConnectorManager.stopConnectWifi();
        cloud.stop();
        device.stop();
    }
}
