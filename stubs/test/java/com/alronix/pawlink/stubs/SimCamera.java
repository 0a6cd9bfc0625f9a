package com.alronix.pawlink.stubs;

import com.prirotro.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the pet cameras themselves: their state as described by JSON data, changed by the
 * app's commands (through ShadowJniIntf and CameraApServer) and read by tests.
 *
 * Data: {"cameras": [{"did", "password", "nickname", "online", "smartConfig", "accessPoint",
 * "networks": [{"ssid", "encrypt", "signal", "password", "state"}], "timezone": {"code", "zone",
 * "daylight"}, "events": [{"time", "channel"}], "firmware": {"current", "available", "relnotes"},
 * "settings": {"ringtone", "volume", "quality", "speed", "reminder"}}]}. Versions are "major.minor.patch".
 * The data is simcamera/default.json from the class path unless system property pawlink.camera.data
 * or load(...) names another resource, file or JSON text.
 */
public class SimCamera {
    public static final String DEFAULT_DATA = "simcamera/default.json";

    private static List<SimCamera> cameras = null;

    /** A Wi-Fi network the camera can see. */
    public static class Network {
        String ssid;
        int encrypt;
        int signal;
        String password;
        int state;
    }

    /** An event recorded by the camera: time in seconds and channel. */
    public static class Event {
        final long time;
        final int channel;

        Event(long time, int channel) {
            this.time = time;
            this.channel = channel;
        }
    }

    String did;
    String password;
    String nickname;
    boolean online;
    boolean smartConfig;
    boolean accessPoint;
    final List<Network> networks = new ArrayList<>();
    int tzCode;
    String tzZone;
    boolean tzDaylight;
    final List<Event> events = new ArrayList<>();
    String fwCurrent;
    String fwAvailable;
    String fwRelnotes;
    int ringtone, volume, quality, speed, reminder;
    int joystickDirection, joystickPower, ringCount;
    boolean laserOn;

    /** Replaces the cameras with the given data: JSON text, a class path resource or a file. */
    public static synchronized void load(String resourceOrJson) {
        try {
            String text = resourceOrJson.trim();
            if (!text.startsWith("{")) {
                text = read(text);
            }
            List<SimCamera> list = new ArrayList<>();
            JSONArray array = new JSONObject(text).getJSONArray("cameras");
            for (int i = 0; i < array.length(); i++) {
                list.add(parse(array.getJSONObject(i)));
            }
            cameras = list;
        } catch (JSONException | IOException e) {
            throw new IllegalArgumentException("bad camera data " + resourceOrJson, e);
        }
    }

    /** Forgets the cameras; the next use loads the run's data again. */
    public static synchronized void reset() {
        cameras = null;
    }

    public static synchronized List<SimCamera> all() {
        if (cameras == null) {
            load(System.getProperty("pawlink.camera.data", DEFAULT_DATA));
        }
        return cameras;
    }

    /** The camera with that DID (case and dashes ignored), or null. */
    public static synchronized SimCamera find(String did) {
        if (did == null) {
            return null;
        }
        for (SimCamera camera : all()) {
            if (Util.CompareDID(camera.did, did)) {
                return camera;
            }
        }
        return null;
    }

    /** The camera serving its own access point, or null. */
    public static synchronized SimCamera findAccessPoint() {
        for (SimCamera camera : all()) {
            if (camera.accessPoint) {
                return camera;
            }
        }
        return null;
    }

    /** Packs "major.minor.patch" as the camera reports it: major in bits 24-31, minor in 0-7, patch in 8-15. */
    public static int packVersion(String version) {
        if (version == null || version.isEmpty()) {
            return 0;
        }
        String[] parts = version.split("\\.");
        int major = Integer.parseInt(parts[0]);
        int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
        return (major << 24) | (patch << 8) | minor;
    }

    public String getDid() { return did; }
    public synchronized String getPassword() { return password; }
    public synchronized String getNickname() { return nickname; }
    public synchronized boolean isOnline() { return online; }
    public synchronized void setOnline(boolean on) { online = on; }
    public synchronized boolean isSmartConfig() { return smartConfig; }
    public synchronized boolean isAccessPoint() { return accessPoint; }

    /** SSID of the network the camera is connected to, or null. */
    public synchronized String getJoinedNetwork() {
        for (Network network : networks) {
            if (network.state == 1) {
                return network.ssid;
            }
        }
        return null;
    }

    public synchronized int getTimezoneCode() { return tzCode; }
    public synchronized String getTimezoneZone() { return tzZone; }

    public synchronized int getEventCount() { return events.size(); }
    public synchronized long getEventTime(int index) { return events.get(index).time; }

    public synchronized String getFirmwareCurrent() { return fwCurrent; }
    public synchronized String getFirmwareAvailable() { return fwAvailable; }

    public synchronized int getRingtone() { return ringtone; }
    public synchronized int getVolume() { return volume; }
    public synchronized int getQuality() { return quality; }
    public synchronized int getSpeed() { return speed; }
    public synchronized int getReminder() { return reminder; }
    public synchronized int getJoystickDirection() { return joystickDirection; }
    public synchronized int getJoystickPower() { return joystickPower; }
    public synchronized int getRingCount() { return ringCount; }
    public synchronized boolean isLaserOn() { return laserOn; }

    /** True when the camera can join that network with that key (any key for an open network). */
    synchronized boolean accepts(Network network, String key) {
        return network.encrypt == 1 || (network.password != null && network.password.equals(key));
    }

    /** Connects to that network (others become candidates); the camera is then online and serves no access point. */
    synchronized void join(Network network) {
        for (Network other : networks) {
            other.state = other == network ? 1 : 0;
        }
        online = true;
        smartConfig = false;
        accessPoint = false;
    }

    synchronized Network findNetwork(String ssid) {
        for (Network network : networks) {
            if (network.ssid.equals(ssid)) {
                return network;
            }
        }
        return null;
    }

    /** True when a newer firmware than the current one is available. */
    synchronized boolean hasUpgrade() {
        return packVersion(fwAvailable) != 0 && !fwAvailable.equals(fwCurrent);
    }

    private static SimCamera parse(JSONObject obj) throws JSONException {
        SimCamera camera = new SimCamera();
        camera.did = obj.getString("did");
        camera.password = obj.getString("password");
        camera.nickname = obj.optString("nickname", "");
        camera.online = obj.optBoolean("online");
        camera.smartConfig = obj.optBoolean("smartConfig");
        camera.accessPoint = obj.optBoolean("accessPoint");
        JSONArray networks = obj.optJSONArray("networks");
        for (int i = 0; networks != null && i < networks.length(); i++) {
            JSONObject item = networks.getJSONObject(i);
            Network network = new Network();
            network.ssid = item.getString("ssid");
            network.encrypt = item.optInt("encrypt", 1);
            network.signal = item.optInt("signal", 80);
            network.password = item.optString("password", "");
            network.state = item.optInt("state", 0);
            camera.networks.add(network);
        }
        JSONObject tz = obj.optJSONObject("timezone");
        if (tz != null) {
            camera.tzCode = tz.optInt("code", 0);
            camera.tzZone = tz.optString("zone", "");
            camera.tzDaylight = tz.optBoolean("daylight");
        }
        JSONArray events = obj.optJSONArray("events");
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject item = events.getJSONObject(i);
            camera.events.add(new Event(item.getLong("time"), item.optInt("channel", 0)));
        }
        JSONObject fw = obj.optJSONObject("firmware");
        if (fw != null) {
            camera.fwCurrent = fw.optString("current", "1.0.0");
            camera.fwAvailable = fw.optString("available", "");
            camera.fwRelnotes = fw.optString("relnotes", "");
        } else {
            camera.fwCurrent = "1.0.0";
            camera.fwAvailable = "";
            camera.fwRelnotes = "";
        }
        JSONObject settings = obj.optJSONObject("settings");
        if (settings != null) {
            camera.ringtone = settings.optInt("ringtone");
            camera.volume = settings.optInt("volume");
            camera.quality = settings.optInt("quality");
            camera.speed = settings.optInt("speed");
            camera.reminder = settings.optInt("reminder");
        }
        return camera;
    }

    private static String read(String name) throws IOException {
        InputStream in = SimCamera.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            File file = new File(name);
            if (!file.isFile()) {
                throw new IOException("no resource or file " + name);
            }
            in = new FileInputStream(file);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
