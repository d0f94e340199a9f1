/*
 * Shared plumbing of the HTTP stand-ins in stubs/ (CloudServer, DeviceServer): a JDK HttpServer on
 * 127.0.0.1 whose routes read a request's query, form and headers and answer JSON.
 */
package com.dorrelix.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

class StubHttp {
    static final Gson GSON = new Gson();

    /** One request: its query and form parameters, headers and body. */
    static class Req {
        final Map<String, String> params = new HashMap<>();
        HttpExchange exchange;
        String body;

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    interface Route {
        Object answer(Req req) throws IOException;
    }

    final HttpServer server;

    StubHttp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    void route(String path, Route route) {
        server.createContext(path, exchange -> {
            Req req = new Req();
            req.exchange = exchange;
            req.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            parse(exchange.getRequestURI().getRawQuery(), req.params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(req.body, req.params);
            }
            Object reply = route.answer(req);
            byte[] bytes = (reply instanceof String ? (String) reply : GSON.toJson(reply)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    public void stop() {
        server.stop(0);
    }
}
