/*
 * Tests the cloud calls against a fresh CloudServer for each test: config tokens and bind status
 * through TouchApApi, and the device-add calls through a DeviceAddApi from RetrofitFactory. setUp
 * points Config.CLOUD_BASE_URL at the new server before any client is made, and seeds serial SN1
 * with code ABCDEF. Replies go into Outcome objects, and each test awaits them before asserting.
 * Refusals are checked by their code on the Outcome, which shows that EzvizCall sends an envelope
 * with a non-SUCCESS code to onFailure with that code.
 */
package com.dorrelix.wificonfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dorrelix.common.constant.Config;
import com.dorrelix.common.exception.DorreLixException;
import com.dorrelix.common.http.bean.BaseRespV3;
import com.dorrelix.common.http.core.RetrofitFactory;
import com.dorrelix.stubs.CloudServer;
import com.dorrelix.wificonfig.fastap.TouchApApi;
import com.dorrelix.wificonfig.http.api.DeviceAddApi;
import com.dorrelix.wificonfig.http.bean.AddDeviceByNbResp;
import com.dorrelix.wificonfig.http.bean.SearchDeviceResp;
import com.dorrelix.wificonfig.model.fastap.DorreLixConfigTokenInfo;
import com.dorrelix.wificonfig.model.fastap.DorreLixUserDeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The token, bind-status and device-add calls, against the cloud replacement. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    private CloudServer cloud;
    private DeviceAddApi api;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so no binding or token carries over from one test to the
        // next.
        cloud = new CloudServer("user-1");
        Config.CLOUD_BASE_URL = cloud.baseUrl();
        // Clears TouchApApi's static mTouchApApi, so no instance held from an earlier test's
        // server carries over.
        ReflectionHelpers.setStaticField(TouchApApi.class, "mTouchApApi", null);
        // Built after CLOUD_BASE_URL is set, because createV3 reads that value when it is called.
        api = RetrofitFactory.createV3().create(DeviceAddApi.class);
        // Seeds SN1 with code ABCDEF; add succeeds only when it is given the matching code.
        cloud.manufacture("SN1", "CS-C6", "ABCDEF");
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Binds a device to fam1 in room1 and returns the reply envelope; value holds it only when the
     * cloud accepted the add.
     */
    private BaseRespV3 add(String serial, String code) {
        Outcome<BaseRespV3> added = new Outcome<>();
        api.addDevice(serial, code, "fam1", "room1").enqueue(added);
        return added.await().value;
    }

    @Test
    public void getTokenIssuesAFreshTokenForTheDeviceToRegisterWith() {
        Outcome<DorreLixConfigTokenInfo> a = new Outcome<>();
        Outcome<DorreLixConfigTokenInfo> b = new Outcome<>();
        TouchApApi.getInstance().getToken("fam1", "grp1", a);
        TouchApApi.getInstance().getToken("fam1", "grp1", b);

        assertEquals("user-1", a.await().value.userId);
        // The cloud address the device is told to register at is the same server's base URL.
        assertEquals(cloud.baseUrl(), a.value.lbsDomain);
        // Two requests for the same family and group must still give different tokens.
        assertNotEquals(a.value.token, b.await().value.token);
    }

    @Test
    public void queryDeviceBindStatusTellsBoundNotBoundAndBoundElsewhere() {
        // SN1 is bound to fam1 first, so the three queries below find it bound here, bound
        // elsewhere, and unknown.
        add("SN1", "ABCDEF");
        Outcome<DorreLixUserDeviceInfo> bound = new Outcome<>();
        Outcome<DorreLixUserDeviceInfo> elsewhere = new Outcome<>();
        Outcome<DorreLixUserDeviceInfo> unknown = new Outcome<>();
        TouchApApi.getInstance().queryDeviceBindStatus("SN1", "fam1", bound);
        TouchApApi.getInstance().queryDeviceBindStatus("SN1", "fam2", elsewhere);
        TouchApApi.getInstance().queryDeviceBindStatus("SN9", "fam1", unknown);

        // The bound device reports room1, the group that add passed as its last argument.
        assertEquals("room1", bound.await().value.groupId);
        // Asking with fam2 for a device bound in fam1 is refused with DEVICE_BOUND_ELSEWHERE, and
        // the reply still allows a takeover.
        assertEquals(CloudServer.DEVICE_BOUND_ELSEWHERE, elsewhere.await().code);
        assertTrue(elsewhere.supportGrab);
        // An unknown serial is reported as not bound, with no takeover allowed.
        assertEquals(CloudServer.DEVICE_NOT_BOUND, unknown.await().code);
        assertFalse(unknown.supportGrab);
    }

    @Test
    public void addDeviceBindsOnceAndRefusalsReachOnFailureWithTheirCode() {
        assertEquals(BaseRespV3.SUCCESS, add("SN1", "ABCDEF").code);

        Outcome<BaseRespV3> again = new Outcome<>();
        api.addDevice("SN1", "ABCDEF", "fam2", "room2").enqueue(again);
        // A second add of the same serial fails, even with another family and group.
        assertEquals(CloudServer.DEVICE_ADDED_ALREADY, again.await().code);
        // The exception is the DorreLixException that EzvizCall built, and its object is the
        // parsed envelope with the same code.
        assertEquals(CloudServer.DEVICE_ADDED_ALREADY, ((BaseRespV3) ((DorreLixException) again.throwable).object).code);

        Outcome<BaseRespV3> wrongCode = new Outcome<>();
        cloud.manufacture("SN2", "CS-C6", "GHIJKL");
        // SN2 was made with GHIJKL, so sending ABCDEF is refused.
        api.addDevice("SN2", "ABCDEF", "fam1", "room1").enqueue(wrongCode);
        assertEquals(CloudServer.VALIDATE_CODE_WRONG, wrongCode.await().code);
    }

    @Test
    public void searchDeviceFindsAKnownSerialOnly() {
        Outcome<SearchDeviceResp> found = new Outcome<>();
        Outcome<SearchDeviceResp> unknown = new Outcome<>();
        api.searchDevice("SN1", "feature-1").enqueue(found);
        api.searchDevice("SN9", "feature-1").enqueue(unknown);

        assertEquals("CS-C6", found.await().value.deviceInfo.deviceModel);
        // SN9 was never seeded, so the search fails with DEVICE_NOT_FOUND.
        assertEquals(CloudServer.DEVICE_NOT_FOUND, unknown.await().code);
    }

    @Test
    public void addDeviceNBAddsByImeiAndNeedsTheAppKey() {
        Outcome<AddDeviceByNbResp> added = new Outcome<>();
        Outcome<AddDeviceByNbResp> noKey = new Outcome<>();
        // The group id passed as the int 7 comes back as the string "7" in the added device's
        // groupId.
        api.addDeviceNB(7, "861234567890123", "app-key").enqueue(added);
        // An empty app key is refused with APP_KEY_MISSING.
        api.addDeviceNB(7, "861234567890124", "").enqueue(noKey);

        assertEquals("861234567890123", added.await().value.deviceInfo.deviceSerial);
        assertEquals("7", added.value.deviceInfo.groupId);
        assertEquals(CloudServer.APP_KEY_MISSING, noKey.await().code);
    }

    @Test
    public void addOfflineBleDeviceBindsTheDeviceUnderItsName() {
        Outcome<BaseRespV3> bound = new Outcome<>();
        api.addOfflineBleDevice("r-42", "pid-7", "Lamp", "BLE1", "g1").enqueue(bound);
        assertEquals(BaseRespV3.SUCCESS, bound.await().value.code);

        Outcome<SearchDeviceResp> found = new Outcome<>();
        // A device bound by name can then be found by its serial, BLE1, and reports the name Lamp.
        api.searchDevice("BLE1", "feature-1").enqueue(found);
        assertEquals("Lamp", found.await().value.deviceInfo.deviceName);
    }
}
