/*
 * Each request finds the SimCamera marked as access point and, holding its lock, answers by the
 * cmd parameter: its id as XML, its networks as a JSON ap_list, or a set_wifi join that prefers
 * wpa_key over wep_key. With no such camera it answers 404, for an unknown cmd 400, and 500 when
 * the SSID is unknown or the key is refused.
 */
package com.alronix.pawlink.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the camera's web API at /api.cgi on its own access point, answered from the
 * SimCamera that has accessPoint=true. A loopback server: start() returns the URL for the app's
 * "ap_request_url" setting.
 */
public class CameraApServer {
    private HttpServer server;

    /** Starts on 127.0.0.1 at a free port and returns "http://127.0.0.1:<port>/api.cgi". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api.cgi", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api.cgi";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        int code = 404;
        String body = "no camera";
        SimCamera camera = SimCamera.findAccessPoint();
        if (camera != null) {
            synchronized (camera) {
                String cmd = query.get("cmd");
                if ("get_caminfo".equals(cmd)) {
                    code = 200;
                    body = "<caminfo><id>" + camera.did + "</id></caminfo>";
                } else if ("get_aplist2".equals(cmd)) {
                    code = 200;
                    body = apList(camera);
                } else if ("set_wifi".equals(cmd)) {
                    SimCamera.Network network = camera.findNetwork(query.get("ssid"));
                    String key = query.containsKey("wpa_key") ? query.get("wpa_key") : query.get("wep_key");
                    if (network != null && camera.accepts(network, key)) {
                        camera.join(network);
                        code = 200;
                        body = "ok";
                    } else {
                        code = 500;
                        body = "error";
                    }
                } else {
                    code = 400;
                    body = "bad cmd";
                }
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String apList(SimCamera camera) {
        try {
            JSONArray list = new JSONArray();
            for (SimCamera.Network network : camera.networks) {
                JSONObject item = new JSONObject();
                item.put("ssid", network.ssid);
                item.put("encrypt", String.valueOf(network.encrypt));
                item.put("mode", "1");
                item.put("signal", String.valueOf(network.signal));
                item.put("status", String.valueOf(network.state));
                list.put(item);
            }
            return new JSONObject().put("ap_list", list).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }
}
