/*
 * Stand-in for the library's cloud, which can't be had here: a small working replacement on
 * 127.0.0.1 for every call of FastApApi and DeviceAddApi, plus the register call a device makes
 * with its config token. It keeps its devices and tokens in memory and answers in the BaseRespV3
 * envelope {code, message, ...}, code 200 meaning success.
 */
package com.dorrelix.stubs;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CloudServer extends StubHttp {
    public static final int PARAM_MISSING = 10001;
    public static final int TOKEN_INVALID = 10002;
    public static final int APP_KEY_MISSING = 10005;
    public static final int VALIDATE_CODE_WRONG = 20010;
    public static final int DEVICE_ADDED_ALREADY = 20017;
    public static final int DEVICE_NOT_FOUND = 20018;
    public static final int DEVICE_NOT_BOUND = 20020;
    public static final int DEVICE_BOUND_ELSEWHERE = 20021;

    private static class Device {
        String deviceSerial, deviceName, deviceModel, familyId, groupId;
        transient String validateCode;
    }

    private final String userId;
    /** token -> {familyId, groupId}; a token is used up when a device registers with it. */
    private final Map<String, String[]> tokens = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();

    /** A cloud whose signed-in user is userId; the JDK server runs its routes one at a time. */
    public CloudServer(String userId) throws IOException {
        this.userId = userId;
        route("/v3/apconfig/token", this::token);
        route("/v3/apconfig/register", this::register);
        route("/v3/apconfig/bindStatus", this::bindStatus);
        route("/v3/devices/add", this::add);
        route("/v3/devices/searchDeviceInfo", this::search);
        route("/v3/cloud/adapter/device", this::addNb);
        route("/v3/das/userDevice/binding", this::bindBle);
    }

    public String baseUrl() {
        return "http://" + address() + "/";
    }

    /** A device made with the validate code printed on it, known to the cloud but added by nobody. */
    public synchronized void manufacture(String serial, String model, String validateCode) {
        Device device = device(serial, model);
        device.validateCode = validateCode;
    }

    private Device device(String serial, String model) {
        Device device = devices.computeIfAbsent(serial, s -> new Device());
        device.deviceSerial = serial;
        device.deviceModel = model;
        return device;
    }

    private static Map<String, Object> reply(int code, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("message", message);
        return reply;
    }

    private static Map<String, Object> ok(String key, Object value) {
        Map<String, Object> reply = reply(200, "ok");
        reply.put(key, value);
        return reply;
    }

    private static boolean missing(String value) {
        return value == null || value.isEmpty();
    }

    private synchronized Object token(Req req) {
        String familyId = req.params.get("familyId");
        if (missing(familyId)) {
            return reply(PARAM_MISSING, "familyId is missing");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, new String[]{familyId, req.params.get("groupId")});
        Map<String, String> info = new LinkedHashMap<>();
        info.put("token", token);
        info.put("userId", userId);
        info.put("registerUrl", baseUrl());
        return ok("deviceTokenInfo", info);
    }

    /** A device on the home Wi-Fi registers with its token and is bound to the token's family. */
    private synchronized Object register(Req req) {
        String[] target = tokens.remove(String.valueOf(req.params.get("token")));
        String serial = req.params.get("deviceSerial");
        if (target == null || missing(serial)) {
            return reply(TOKEN_INVALID, "token is invalid or used");
        }
        Device device = device(serial, req.params.get("deviceModel"));
        if (device.familyId != null) {
            return reply(DEVICE_ADDED_ALREADY, "device is bound already");
        }
        device.familyId = target[0];
        device.groupId = target[1];
        return reply(200, "ok");
    }

    private synchronized Object bindStatus(Req req) {
        Device device = devices.get(String.valueOf(req.params.get("deviceSerial")));
        if (device == null || device.familyId == null) {
            Map<String, Object> reply = reply(DEVICE_NOT_BOUND, "device is not bound yet");
            reply.put("supportGrab", false);
            return reply;
        }
        if (!device.familyId.equals(req.params.get("familyId"))) {
            Map<String, Object> reply = reply(DEVICE_BOUND_ELSEWHERE, "device is bound by another user");
            reply.put("supportGrab", true);
            return reply;
        }
        return ok("dorreLixUserDeviceInfo", device);
    }

    private synchronized Object add(Req req) {
        Device device = devices.get(String.valueOf(req.params.get("deviceSerial")));
        if (device == null) {
            return reply(DEVICE_NOT_FOUND, "device not found");
        }
        if (device.validateCode == null || !device.validateCode.equals(req.params.get("validateCode"))) {
            return reply(VALIDATE_CODE_WRONG, "validate code is wrong");
        }
        if (device.familyId != null) {
            return reply(DEVICE_ADDED_ALREADY, "device is added already");
        }
        if (missing(req.params.get("familyId"))) {
            return reply(PARAM_MISSING, "familyId is missing");
        }
        device.familyId = req.params.get("familyId");
        device.groupId = req.params.get("roomId");
        return reply(200, "ok");
    }

    private synchronized Object search(Req req) {
        if (missing(req.header("featureCode"))) {
            return reply(PARAM_MISSING, "featureCode is missing");
        }
        Device device = devices.get(String.valueOf(req.params.get("deviceSerial")));
        return device == null ? reply(DEVICE_NOT_FOUND, "device not found") : ok("deviceInfo", device);
    }

    /** An NB-IoT device is known by its IMEI, which becomes its serial. */
    private synchronized Object addNb(Req req) {
        if (missing(req.header("E-Request-AppKey"))) {
            return reply(APP_KEY_MISSING, "app key is missing");
        }
        return bindNew(req.params.get("imei"), "NB-IoT", null, req.params.get("groupId"));
    }

    private synchronized Object bindBle(Req req) {
        if (missing(req.params.get("random"))) {
            return reply(PARAM_MISSING, "random is missing");
        }
        return bindNew(req.params.get("deivceId"), req.params.get("pid"), req.params.get("devName"),
                req.params.get("groupId"));
    }

    private Object bindNew(String serial, String model, String name, String groupId) {
        if (missing(serial) || missing(groupId)) {
            return reply(PARAM_MISSING, "device or group is missing");
        }
        if (devices.containsKey(serial) && devices.get(serial).groupId != null) {
            return reply(DEVICE_ADDED_ALREADY, "device is added already");
        }
        Device device = device(serial, model);
        device.deviceName = name;
        device.groupId = groupId;
        return ok("deviceInfo", device);
    }
}
