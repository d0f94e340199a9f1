/*
 * Stand-in for the device's web server, which lives on the device's own hotspot and can't be had
 * here: it serves on 127.0.0.1 the three paths TouchApApi calls (Config.DEVICE_ADDRESS points at
 * it). It knows its serial and model and the networks around it with their passwords. A config
 * with a network it sees and the right password answers status 104, then registers the device at
 * the cloud address that came with it (lbsDomain) with the config's token, as a device does once
 * it is on the home Wi-Fi.
 */
package com.dorrelix.stubs;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceServer extends StubHttp {
    public static final int CONNECTING = 104;
    public static final int WRONG_PASSWORD = 105;
    public static final int NETWORK_NOT_FOUND = 106;

    private final String serial;
    private final String model;
    private final Map<String, String> networks;
    /** The JSON of the last config, extra parameters included. */
    public volatile JsonObject lastConfig;

    /** networks: SSID -> password ("" for an open network) of each network the device sees. */
    public DeviceServer(String serial, String model, Map<String, String> networks) throws IOException {
        this.serial = serial;
        this.model = model;
        this.networks = networks;
        route("/AccessDevInfo", req -> info());
        route("/PreNetwork/SecurityAndAccessPoint", req -> wifiList());
        route("/PreNetwork/WifiConfig", this::config);
    }

    private Map<String, Object> info() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("deviceSerial", serial);
        info.put("deviceModel", model);
        return info;
    }

    private Map<String, Object> wifiList() {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, String> network : networks.entrySet()) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("ssid", network.getKey());
            item.put("securityMode", network.getValue().isEmpty() ? "open" : "WPA2-PSK");
            list.add(item);
        }
        return Map.of("dorreLixWiFiItemInfoList", list);
    }

    private Object config(Req req) {
        JsonObject config = GSON.fromJson(req.body, JsonObject.class);
        lastConfig = config;
        JsonObject wifi = config.getAsJsonObject("ezWifiInfo");
        String ssid = wifi.has("ssid") ? wifi.get("ssid").getAsString() : "";
        String password = wifi.has("password") ? wifi.get("password").getAsString() : "";
        if (!networks.containsKey(ssid)) {
            return status(NETWORK_NOT_FOUND, "network " + ssid + " not found");
        }
        if (!networks.get(ssid).equals(password)) {
            return status(WRONG_PASSWORD, "wrong password for " + ssid);
        }
        String lbsDomain = config.get("lbsDomain").getAsString();
        String token = config.get("token").getAsString();
        new Thread(() -> register(lbsDomain, token)).start();
        return status(CONNECTING, "joining " + ssid);
    }

    private static Map<String, Object> status(int code, String desc) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("statusCode", code);
        status.put("statusDesc", desc);
        return status;
    }

    private void register(String lbsDomain, String token) {
        try {
            String base = lbsDomain.endsWith("/") ? lbsDomain : lbsDomain + "/";
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "v3/apconfig/register").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String form = "token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)
                    + "&deviceSerial=" + URLEncoder.encode(serial, StandardCharsets.UTF_8)
                    + "&deviceModel=" + URLEncoder.encode(model, StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            connection.getInputStream().readAllBytes();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
