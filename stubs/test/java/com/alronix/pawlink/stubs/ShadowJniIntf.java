/*
 * All state is static and shared by the shadowed methods: sessions keyed by ids counted from 1,
 * and run numbers for search and smart config. reset() must therefore run between tests, and
 * because it bumps those numbers, callbacks that are already posted return without effect.
 * native_open_session returns the id at once, but only its delayed check (camera found, online,
 * password matching) sets CONNECTED. Until then most session calls fail with -1 through
 * connected(), which also treats a session whose camera has gone offline as disconnected. Commands
 * change the SimCamera directly and answer through reply(), which drops the answer if the session
 * was closed or cleared in the meantime. Wi-Fi and event lists are copied into the session by
 * their own request and then read by index, so their counts read 0 before that request. A stop or
 * a new start bumps the run number, which silences the callbacks of the earlier search or smart
 * config.
 */
package com.alronix.pawlink.stubs;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.prirotro.adpl.JniIntf;
import com.prirotro.adpl.QRCodeInfo;
import com.prirotro.adpl.SessionInfo;
import com.prirotro.adpl.TimeZoneInfo;
import com.prirotro.adpl.VersionInfo;
import com.prirotro.adpl.WLANInfo;
import com.prirotro.util.Util;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for the camera maker's native P2P library (libADPL) behind JniIntf: the native methods
 * the app calls, answered from the simulated cameras of SimCamera. Replies go through the real
 * JniIntf.on_session_notify / on_search_notify, posted on the main looper after a delay, so tests
 * move them on with shadowOf(getMainLooper()).idleFor(...).
 */
@Implements(JniIntf.class)
public class ShadowJniIntf {
    public static final int REPLY_DELAY_MS = 200;
    public static final int SEARCH_INTERVAL_MS = 1000;
    public static final int SMART_CONFIG_DELAY_MS = 3000;

    private static class Session {
        final String did;
        final String password;
        /** CONNECTING until the open delay passed, then CONNECTED or a failed state. */
        int state = JniIntf.SESSION_STATE_CONNECTING;
        List<SimCamera.Network> apList = null;
        List<SimCamera.Event> eventList = null;

        Session(String did, String password) {
            this.did = did;
            this.password = password;
        }
    }

    private static final Map<Integer, Session> sessions = new HashMap<>();
    private static int nextSid = 1;
    private static int searchRun = 0;
    private static boolean searching = false;
    private static int smartConfigRun = 0;
    private static boolean smartConfigRunning = false;
    private static int lastPlayedIndex = -1;
    private static int lastPlayedChannel = -1;
    private static String lastSnapshotPath = null;
    private static boolean finalized = false;

    @Resetter
    public static void reset() {
        sessions.clear();
        nextSid = 1;
        searchRun++;
        searching = false;
        smartConfigRun++;
        smartConfigRunning = false;
        lastPlayedIndex = -1;
        lastPlayedChannel = -1;
        lastSnapshotPath = null;
        finalized = false;
        SimCamera.reset();
        JniIntf.set_session_notifier(null);
        JniIntf.set_search_notifier(null);
        JniIntf.set_search_notifier2(null);
        JniIntf.set_pushmsg_notifier(null);
        JniIntf.set_register_notifier(null);
    }

    // what tests can check

    public static int getSessionCount() { return sessions.size(); }
    public static boolean isSearching() { return searching; }
    public static boolean isSmartConfigRunning() { return smartConfigRunning; }
    public static int getLastPlayedIndex() { return lastPlayedIndex; }
    public static int getLastPlayedChannel() { return lastPlayedChannel; }
    public static String getLastSnapshotPath() { return lastSnapshotPath; }
    public static boolean isFinalized() { return finalized; }

    // library

    @Implementation
    protected static int native_initialize(int flag) {
        finalized = false;
        return 0;
    }

    @Implementation
    protected static int native_media_initialize(Object parameter) {
        return 0;
    }

    @Implementation
    protected static int native_finalize(boolean enable) {
        finalized = true;
        return 0;
    }

    // sessions

    @Implementation
    protected static int native_open_session(String id, String password, int mode) {
        final int sid = nextSid++;
        final Session session = new Session(id, password);
        sessions.put(sid, session);
        post(REPLY_DELAY_MS, new Runnable() {
            @Override
            public void run() {
                if (sessions.get(sid) != session) {
                    return;
                }
                SimCamera camera = SimCamera.find(session.did);
                if (camera == null || !camera.isOnline()) {
                    session.state = JniIntf.SESSION_STATE_DISCONNECTED;
                    JniIntf.on_session_notify(sid, JniIntf.SESSION_CBMSG_ERROR, 0, JniIntf.P2P_ERR_NOT_ONLINE);
                    return;
                }
                boolean verified = camera.getPassword().equals(session.password);
                session.state = verified ? JniIntf.SESSION_STATE_CONNECTED : JniIntf.SESSION_STATE_AUTHFAILED;
                JniIntf.on_session_notify(sid, JniIntf.SESSION_CBMSG_OPEN, 0, 0);
                JniIntf.on_session_notify(sid, JniIntf.SESSION_CBMSG_VERIFY, verified ? 1 : 0, 0);
            }
        });
        return sid;
    }

    @Implementation
    protected static int native_close_session(int sid, boolean stop) {
        return sessions.remove(sid) != null ? 0 : -1;
    }

    @Implementation
    protected static int native_check_session(int sid, String did) {
        Session session = sessions.get(sid);
        if (session == null || (did != null && !Util.CompareDID(did, session.did))) {
            return -1;
        }
        return state(session);
    }

    @Implementation
    protected static int native_get_session_info(int sid, SessionInfo info) {
        Session session = sessions.get(sid);
        return session == null ? JniIntf.SESSION_STATE_DISCONNECTED : state(session);
    }

    @Implementation
    protected static int native_active(int sid, Object parameter, String password) {
        return 0;
    }

    // commands

    @Implementation
    protected static int native_send_ioctrl(final int sid, final int ctrlType, long wParam, long lParam) {
        final Session session = connected(sid);
        if (session == null) {
            return -1;
        }
        if (ctrlType == JniIntf.IOCTRL_GET_WIFIAPLIST) {
            post(REPLY_DELAY_MS, new Runnable() {
                @Override
                public void run() {
                    if (sessions.get(sid) == session) {
                        session.apList = new ArrayList<>(camera(session).networks);
                        JniIntf.on_session_notify(sid, JniIntf.SESSION_CBMSG_IOCTRL, ctrlType, 0);
                    }
                }
            });
        } else {
            reply(sid, ctrlType, 0);
        }
        return 0;
    }

    @Implementation
    protected static int native_get_wifiAP_count(int sid) {
        Session session = connected(sid);
        if (session == null) {
            return -1;
        }
        return session.apList == null ? 0 : session.apList.size();
    }

    @Implementation
    protected static int native_get_wifiAP_info(int sid, int index, WLANInfo result) {
        Session session = connected(sid);
        if (session == null || session.apList == null || index < 0 || index >= session.apList.size() || result == null) {
            return -1;
        }
        SimCamera camera = camera(session);
        synchronized (camera) {
            SimCamera.Network network = session.apList.get(index);
            result.setWLANInfo(network.ssid, WLANInfo.kWifiApModeManaged, network.encrypt, network.signal, network.state);
        }
        return 0;
    }

    @Implementation
    protected static int native_set_wifiAP(int sid, int index, String password) {
        Session session = connected(sid);
        if (session == null) {
            return -1;
        }
        SimCamera camera = camera(session);
        List<SimCamera.Network> list = session.apList != null ? session.apList : camera.networks;
        if (index < 0 || index >= list.size()) {
            return -1;
        }
        SimCamera.Network network = list.get(index);
        int result = 1;
        if (camera.accepts(network, password)) {
            camera.join(network);
            result = 0;
        }
        reply(sid, JniIntf.IOCTRL_SET_WIFIAP, result);
        return 0;
    }

    @Implementation
    protected static int native_change_pwd(int sid, String oldpwd, String newpwd, boolean isLocal) {
        Session session = connected(sid);
        if (session == null || newpwd == null) {
            return -1;
        }
        SimCamera camera = camera(session);
        int result = 1;
        if (camera.password.equals(oldpwd)) {
            camera.password = newpwd;
            result = 0;
        }
        reply(sid, JniIntf.IOCTRL_CHANGE_PWD, result);
        return 0;
    }

    @Implementation
    protected static int native_get_timezone_info(int sid, TimeZoneInfo info) {
        Session session = connected(sid);
        if (session == null || info == null) {
            return -1;
        }
        SimCamera camera = camera(session);
        info.setTimeZoneInfo(camera.tzDaylight, camera.tzCode, camera.tzZone);
        return 0;
    }

    /** Stores the zone, and the code when it is a list index (the wizard sends the zone alone, code -1). */
    @Implementation
    protected static int native_set_timezone_info(int sid, TimeZoneInfo info) {
        Session session = connected(sid);
        if (session == null || info == null) {
            return -1;
        }
        SimCamera camera = camera(session);
        if (info.GetCode() >= 0) {
            camera.tzCode = info.GetCode();
        }
        if (info.GetZone() != null) {
            camera.tzZone = info.GetZone();
        }
        camera.tzDaylight = info.GetDayLight();
        reply(sid, JniIntf.IOCTRL_SET_TIMEZONE, 0);
        return 0;
    }

    /** Lists the events of the camera, all of them or those from start to end (seconds) when end > 0. */
    @Implementation
    protected static int native_get_events(int sid, int filter, long start, long endly) {
        Session session = connected(sid);
        if (session == null) {
            return -1;
        }
        List<SimCamera.Event> list = new ArrayList<>();
        for (SimCamera.Event event : camera(session).events) {
            if (endly <= 0 || (event.time >= start && event.time <= endly)) {
                list.add(event);
            }
        }
        session.eventList = list;
        reply(sid, JniIntf.IOCTRL_GET_EVENTLIST, 0);
        return 0;
    }

    @Implementation
    protected static int native_get_event_count(int sid) {
        Session session = connected(sid);
        if (session == null) {
            return -1;
        }
        return session.eventList == null ? 0 : session.eventList.size();
    }

    @Implementation
    protected static long native_get_event_by_index(int sid, int index) {
        Session session = connected(sid);
        if (session == null || session.eventList == null || index < 0 || index >= session.eventList.size()) {
            return -1;
        }
        return session.eventList.get(index).time;
    }

    @Implementation
    protected static int native_get_event_channel(int sid, int index) {
        Session session = connected(sid);
        if (session == null || session.eventList == null || index < 0 || index >= session.eventList.size()) {
            return -1;
        }
        return session.eventList.get(index).channel;
    }

    /** Removes the events at those indexes of the last event list (of the camera's list when none was asked for). */
    @Implementation
    protected static int native_remove_events(int sid, int mask, int[] eventIds, int count) {
        Session session = connected(sid);
        if (session == null || eventIds == null) {
            return -1;
        }
        SimCamera camera = camera(session);
        List<SimCamera.Event> list = session.eventList != null ? session.eventList : new ArrayList<>(camera.events);
        for (int i = 0; i < count && i < eventIds.length; i++) {
            int index = eventIds[i];
            if (index >= 0 && index < list.size()) {
                camera.events.remove(list.get(index));
            }
        }
        reply(sid, JniIntf.IOCTRL_REMOVE_EVENTS, 0);
        return 0;
    }

    @Implementation
    protected static int native_play_event(int sid, int index, int ch, Object parentView) {
        lastPlayedIndex = index;
        lastPlayedChannel = ch;
        return 0;
    }

    /** Reply obj: (control << 16) | (0 for a set or an action, the current value for a get). */
    @Implementation
    protected static int native_custom_control(int sid, int control, int value, int reserved) {
        Session session = connected(sid);
        if (session == null) {
            return -1;
        }
        SimCamera camera = camera(session);
        int status = 0;
        synchronized (camera) {
            switch (control) {
            case JniIntf.CUSTOM_CTRL_PETCAM_RING: camera.ringCount++; break;
            case JniIntf.CUSTOM_CTRL_PETCAM_PLAY: camera.laserOn = value != 0; break;
            case JniIntf.CUSTOM_CTRL_PETCAM_JOYSTICK:
                camera.joystickDirection = (value >> 16) & 0xffff;
                camera.joystickPower = value & 0xffff;
                break;
            case JniIntf.CUSTOM_CTRL_PETCAM_SETRINGTONE: camera.ringtone = value; break;
            case JniIntf.CUSTOM_CTRL_PETCAM_GETRINGTONE: status = camera.ringtone; break;
            case JniIntf.CUSTOM_CTRL_PETCAM_SETSPEAKERVOL: camera.volume = value; break;
            case JniIntf.CUSTOM_CTRL_PETCAM_GETSPEAKERVOL: status = camera.volume; break;
            case JniIntf.CUSTOM_CTRL_PETCAM_SETLASERSPEED: camera.speed = value; break;
            case JniIntf.CUSTOM_CTRL_PETCAM_GETLASERSPEED: status = camera.speed; break;
            case JniIntf.CUSTOM_CTRL_PETCAM_SETINCOMINGREMINDER: camera.reminder = value; break;
            case JniIntf.CUSTOM_CTRL_PETCAM_GETINCOMINGREMINDER: status = camera.reminder; break;
            case JniIntf.CUSTOM_CTRL_PETCAM_SETVIDEOQUALITY: camera.quality = value; break;
            case JniIntf.CUSTOM_CTRL_PETCAM_GETVIDEOQUALITY: status = camera.quality; break;
            default: break;
            }
        }
        reply(sid, JniIntf.IOCTRL_CUSTOM_CONTROL, (control << 16) | (status & 0xffff));
        return 0;
    }

    /** Replies 59 when the camera has release notes, else 41; obj 0 when up to date, else the packed new version. */
    @Implementation
    protected static int native_fw_upgrade_check(int sid, String address, int channel) {
        Session session = connected(sid);
        if (session == null) {
            return -1;
        }
        SimCamera camera = camera(session);
        int result = camera.hasUpgrade() ? SimCamera.packVersion(camera.fwAvailable) : 0;
        boolean notes = camera.fwRelnotes != null && !camera.fwRelnotes.isEmpty();
        reply(sid, notes ? JniIntf.IOCTRL_UPGRADE_CHECK2 : JniIntf.IOCTRL_UPGRADE_CHECK, result);
        return 0;
    }

    @Implementation
    protected static int native_fw_upgrade_info(int sid, VersionInfo result) {
        Session session = connected(sid);
        if (session == null || result == null) {
            return -1;
        }
        SimCamera camera = camera(session);
        int current = SimCamera.packVersion(camera.fwCurrent);
        result.setVersionInfo(camera.hasUpgrade() ? SimCamera.packVersion(camera.fwAvailable) : current, current, camera.fwRelnotes);
        return 0;
    }

    /** Replies 42 with 0 and installs the available version, or 1 when there is none newer. */
    @Implementation
    protected static int native_fw_upgrade_proc(int sid, String url) {
        Session session = connected(sid);
        if (session == null) {
            return -1;
        }
        SimCamera camera = camera(session);
        int result = 1;
        if (camera.hasUpgrade()) {
            camera.fwCurrent = camera.fwAvailable;
            result = 0;
        }
        reply(sid, JniIntf.IOCTRL_UPGRADE_PROC, result);
        return 0;
    }

    @Implementation
    protected static int native_set_nick_name(int sid, String nickname) {
        Session session = connected(sid);
        if (session == null) {
            return -1;
        }
        camera(session).nickname = nickname != null ? nickname : "";
        reply(sid, JniIntf.IOCTRL_SET_NICK_NAME, 0);
        return 0;
    }

    @Implementation
    protected static String native_get_nick_name(int sid) {
        Session session = connected(sid);
        return session == null ? null : camera(session).nickname;
    }

    /** Writes a small JPEG picture at file. */
    @Implementation
    protected static int native_snapshot(int sid, int ch, String file) {
        if (connected(sid) == null || file == null) {
            return -1;
        }
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | 0x80);
            }
        }
        try {
            if (!ImageIO.write(image, "jpg", new File(file))) {
                return -1;
            }
        } catch (IOException e) {
            return -1;
        }
        lastSnapshotPath = file;
        return 0;
    }

    // search, smart config, QR code

    /** Reports every camera that is on every SEARCH_INTERVAL_MS (first after REPLY_DELAY_MS), then message 1 at timeout. */
    @Implementation
    protected static int native_search_start(final int timeout) {
        final int run = ++searchRun;
        searching = true;
        post(REPLY_DELAY_MS, new Runnable() {
            int elapsed = REPLY_DELAY_MS;

            @Override
            public void run() {
                if (run != searchRun) {
                    return;
                }
                for (SimCamera camera : new ArrayList<>(SimCamera.all())) {
                    if (camera.isOnline()) {
                        JniIntf.on_search_notify(camera.getDid(), camera.getNickname(), JniIntf.IPC_SEARCH_OK, 0);
                    }
                }
                if (elapsed + SEARCH_INTERVAL_MS < timeout) {
                    elapsed += SEARCH_INTERVAL_MS;
                    post(SEARCH_INTERVAL_MS, this);
                }
            }
        });
        post(timeout, new Runnable() {
            @Override
            public void run() {
                if (run == searchRun) {
                    searchRun++;
                    searching = false;
                    JniIntf.on_search_notify(null, null, JniIntf.IPC_SEARCH_TIMEOUT, 0);
                }
            }
        });
        return 0;
    }

    @Implementation
    protected static int native_search_stop() {
        searchRun++;
        searching = false;
        return 0;
    }

    /**
     * The app passes (ssid, password, mode, timeout) although the declaration names them (ft, id,
     * ssid, timeout). A camera waiting for smart config that sees the SSID, with the right key or
     * open, joins it and is reported after SMART_CONFIG_DELAY_MS; message 1 comes at timeout.
     */
    @Implementation
    protected static int native_smart_config_start(final String ssid, final String password, String mode, final int timeout) {
        final int run = ++smartConfigRun;
        smartConfigRunning = true;
        if (SMART_CONFIG_DELAY_MS < timeout) {
            post(SMART_CONFIG_DELAY_MS, new Runnable() {
                @Override
                public void run() {
                    if (run != smartConfigRun) {
                        return;
                    }
                    for (SimCamera camera : new ArrayList<>(SimCamera.all())) {
                        SimCamera.Network network = camera.findNetwork(ssid);
                        if (camera.isSmartConfig() && network != null && camera.accepts(network, password)) {
                            camera.join(network);
                            JniIntf.on_search_notify(camera.getDid(), camera.getNickname(), JniIntf.IPC_SEARCH_OK, 0);
                        }
                    }
                }
            });
        }
        post(timeout, new Runnable() {
            @Override
            public void run() {
                if (run == smartConfigRun) {
                    smartConfigRun++;
                    smartConfigRunning = false;
                    JniIntf.on_search_notify(null, null, JniIntf.IPC_SEARCH_TIMEOUT, 0);
                }
            }
        });
        return 0;
    }

    @Implementation
    protected static int native_smart_config_stop() {
        smartConfigRun++;
        smartConfigRunning = false;
        return 0;
    }

    /** A QR code of the DID: one byte per module (1 dark, 0 light), row by row, without quiet zone. */
    @Implementation
    protected static int native_generate_qrcode(String id, QRCodeInfo info) {
        if (id == null || id.isEmpty() || info == null) {
            return -1;
        }
        ByteMatrix matrix;
        try {
            matrix = Encoder.encode(id, ErrorCorrectionLevel.M).getMatrix();
        } catch (WriterException e) {
            return -1;
        }
        int size = matrix.getWidth();
        ByteBuffer buffer = info.CreateByteBuffer(size);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                buffer.put(y * size + x, (byte) (matrix.get(x, y) == 1 ? 1 : 0));
            }
        }
        return 0;
    }

    // helpers

    private static int state(Session session) {
        if (session.state == JniIntf.SESSION_STATE_CONNECTED) {
            SimCamera camera = SimCamera.find(session.did);
            if (camera == null || !camera.isOnline()) {
                return JniIntf.SESSION_STATE_DISCONNECTED;
            }
        }
        return session.state;
    }

    /** The session when it is connected, else null. */
    private static Session connected(int sid) {
        Session session = sessions.get(sid);
        return session != null && state(session) == JniIntf.SESSION_STATE_CONNECTED ? session : null;
    }

    private static SimCamera camera(Session session) {
        return SimCamera.find(session.did);
    }

    /** Sends on_session_notify(sid, IOCTRL, command, result) after the delay, unless the session was closed. */
    private static void reply(final int sid, final int command, final int result) {
        final Session session = sessions.get(sid);
        post(REPLY_DELAY_MS, new Runnable() {
            @Override
            public void run() {
                if (sessions.get(sid) == session) {
                    JniIntf.on_session_notify(sid, JniIntf.SESSION_CBMSG_IOCTRL, command, result);
                }
            }
        });
    }

    private static void post(long delay, Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
    }
}
