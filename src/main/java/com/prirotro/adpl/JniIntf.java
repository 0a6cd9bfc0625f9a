/*
 * Java side of a JNI bridge to the native library "ADPL". It holds integer constants shared with
 * native code (session modes and states, error codes, device command ids, capability flags),
 * static native methods keyed by an int session id (sid), and the callbacks native code invokes to
 * report results. Each on_*_notify callback fetches the currently registered android.os.Handler
 * under the class lock and posts a Message built from its arguments, so the handling runs on that
 * Handler's Looper thread rather than the calling thread. A Handler has to be registered through
 * the matching set_*_notifier before events are expected: a callback whose Handler is unset posts
 * nothing to it and returns -1. The library is loaded in the static initializer.
 */
package com.prirotro.adpl;

import android.os.Handler;

import java.nio.ByteBuffer;

/**
 * Every member is static, so callers use it through the class name without creating an instance.
 */
public class JniIntf
{
    // session open mode
    public static final int SESSION_MODE_VIDEO_RECV = (1 << 1);
    /**
     * Each session mode is its own bit: AUDIO_RECV 1, VIDEO_RECV 2, AUDIO_SEND 4, PLAYBACK 8,
     * AVMUTEX 16, EXCLUSIVE 32. Modes combine with |, so VIDEO_RECV | AUDIO_RECV gives 3; the
     * two-argument native_open_session overload passes AUDIO_RECV alone.
     */
    public static final int SESSION_MODE_AUDIO_RECV = (1 << 0);
    public static final int SESSION_MODE_AUDIO_SEND = (1 << 2);
    public static final int SESSION_MODE_PLAYBACK = (1 << 3);
    public static final int SESSION_MODE_AVMUTEX = (1 << 4);
    public static final int SESSION_MODE_EXCLUSIVE = (1 << 5);

    // session callback event
    public static final int SESSION_CBMSG_OPEN = 0;
    /**
     * Callback event codes are sequential values 0 to 5, compared with == rather than tested as
     * bits; on_session_notify forwards its msgType unchanged as Message.what.
     */
    public static final int SESSION_CBMSG_CLOSE = 1;
    public static final int SESSION_CBMSG_VERIFY = 2;
    public static final int SESSION_CBMSG_ERROR = 3;
    public static final int SESSION_CBMSG_IOCTRL = 4;
    public static final int SESSION_CBMSG_NOTIFY = 5;

    // session state
    public static final int SESSION_STATE_CONNECTING = 0;
    /**
     * Non-negative states track progress (CONNECTING 0, CONNECTED 1, PREROLLED 2) and negative
     * ones mark disconnection or failed authentication, so a sign check such as state < 0
     * separates the two groups.
     */
    public static final int SESSION_STATE_CONNECTED = 1;
    public static final int SESSION_STATE_PREROLLED = 2;
    public static final int SESSION_STATE_DISCONNECTED = -1;
    public static final int SESSION_STATE_AUTHFAILED = -2;

    // p2p connect option flag(s)
    public static final int P2P_CONNECT_ENABLE_LAN_SEARCH = (1 << 0);
    /**
     * Connect options are bits 1, 2 and 4 and may be OR'ed, so ENABLE_LAN_SEARCH | FORCE_RELAY
     * gives 3.
     */
    public static final int P2P_CONNECT_FORCE_RELAY = (1 << 1);
    public static final int P2P_CONNECT_FORCE_TCP_RELAY = (1 << 2);

    // p2p error code
    public static final int P2P_ERR_SUCCESS = 0;
    /**
     * Zero is success and every failure code is negative, so a caller can treat any result < 0 as
     * an error without listing each code.
     */
    public static final int P2P_ERR_BAD_USER = -1;
    public static final int P2P_ERR_NOT_ONLINE = -2;
    public static final int P2P_ERR_AUTH_FAILED = -3;
    public static final int P2P_ERR_SERVER_DOWN = -4;
    public static final int P2P_ERR_USER_EXIST = -5;

    // running mode
    public static final int RUNNING_MODE_NONE = 0;
    public static final int RUNNING_MODE_BACKGROUND = 1;
    public static final int RUNNING_MODE_ACTIVE = 2;

    // playback control
    public static final int PLAY_CTRL_START = 0;
    /**
     * Playback control codes 0 to 3 are selectors, not bits, so they cannot be OR'ed together.
     */
    public static final int PLAY_CTRL_STOP = 1;
    public static final int PLAY_CTRL_PAUSE = 2;
    public static final int PLAY_CTRL_RESUME = 3;

    // event type
    public static final int NOTIFY_EVENT_ALL = 0;
    /**
     * Built-in event types occupy 0 to 7 and the custom ones start at 128 (0x80), leaving a gap so
     * a new built-in type below 128 cannot collide with them.
     */
    public static final int NOTIFY_EVENT_MD = 1;
    public static final int NOTIFY_EVENT_ALARM = 2;
    public static final int NOTIFY_EVENT_VIDEOLOST = 3;
    public static final int NOTIFY_EVENT_VIDEORESUME = 4;
    public static final int NOTIFY_EVENT_SDERROR = 5;
    public static final int NOTIFY_EVENT_ONET = 6;
    public static final int NOTIFY_EVENT_CAMERA = 7;
    public static final int NOTIFY_EVENT_CUSTOM = 128;
    public static final int NOTIFY_EVENT_VIDEOPREREOLLED = 129;

    // event record flag(s)
    public static final int RECORD_FLAG_ENABLE_PRESERVED = 1;

    // battery power
    public static final int BATTERY_LEVEL_TURNOFF = 0;
    /**
     * Battery levels rise from TURNOFF 0 to FULL 5, so levels compare with < and >; a level of 3
     * is above the 25 percent step and below the 75 percent step.
     */
    public static final int BATTERY_LEVEL_WARNING = 1;
    public static final int BATTERY_LEVEL_25PERCENT = 2;
    public static final int BATTERY_LEVEL_50PERCENT = 3;
    public static final int BATTERY_LEVEL_75PERCENT = 4;
    public static final int BATTERY_LEVEL_FULL = 5;

    // battery charging
    public static final int BATTERY_STATE_NONE = 0;
    public static final int BATTERY_STATE_CHARGING = 1;
    public static final int BATTERY_STATE_CHARGEOK = 2;

    // search result
    public static final int IPC_SEARCH_OK = 0;
    public static final int IPC_SEARCH_TIMEOUT = 1;
    public static final int IPC_SEARCH_INTERRUPTED = 2;
    public static final int IPC_SEARCH_FINISH = 3;

    // command id
    public static final int IPC_MAX_CHANNELS = 4;
    /**
     * IOCTRL_TOTAL_NUM is 0x3C = 60, and the command ids below fill 0x00 through 0x3B with each
     * value used exactly once, so the total equals the number of ids and every id is below it. A
     * new id at 0x3C would fall outside that range unless the total is raised with it.
     */
    public static final int IOCTRL_TOTAL_NUM = 0x3C;

    /**
     * Ids are grouped by feature, not numeric order, so check the whole list for a clash before
     * picking a value.
     */
    public static final int IOCTRL_GET_MOTION = 0x0;
    public static final int IOCTRL_SET_MOTION = 0x1;
    public static final int IOCTRL_GET_VIDEOPARAM = 0x2;
    public static final int IOCTRL_SET_VIDEOPARAM = 0x3;
    public static final int IOCTRL_GET_WIFIAPLIST = 0x4;
    public static final int IOCTRL_SET_WIFIAP = 0x5;
    public static final int IOCTRL_GET_WIFIAP = 0x6;
    public static final int IOCTRL_CHANGE_PWD = 0x7;
    public static final int IOCTRL_FORMAT_SD = 0x8;
    public static final int IOCTRL_GET_CONFIGONOFF = 0x9;
    public static final int IOCTRL_SET_EMAILONOFF = 0xA;
    public static final int IOCTRL_GET_EMAILALERT = 0xB;
    public static final int IOCTRL_SET_EMAILALERT = 0xC;
    public static final int IOCTRL_SET_TIMEZONE = 0xD;
    public static final int IOCTRL_GET_TIMEZONE = 0xE;
    public static final int IOCTRL_SET_TIMEDATE = 0xF;
    public static final int IOCTRL_CHANGE_ADMINPWD = 0x10;
    public static final int IOCTRL_AUTH_ADMIN = 0x11;
    public static final int IOCTRL_GET_EVENTLIST = 0x12;
    public static final int IOCTRL_PLAYCTRL = 0x13;
    public static final int IOCTRL_GET_DEVINFO = 0x17;

    public static final int IOCTRL_MANUAL_REC_START = 0x18;
    public static final int IOCTRL_MANUAL_REC_STOP = 0x19;
    public static final int IOCTRL_REMOVE_EVENTS = 0x1A;

    /**
     * This group takes 0x14 to 0x16 and is declared after 0x17 to 0x1A.
     */
    public static final int IOCTRL_ONET_GETDEVLIST = 0x14;
    public static final int IOCTRL_ONET_SETDEVINFO = 0x15;
    public static final int IOCTRL_ONET_CTRLCMD = 0x16;
    public static final int IOCTRL_ONET_GETALARMCFG = 0x1B;
    public static final int IOCTRL_ONET_SETALARMCFG = 0x1C;
    public static final int IOCTRL_ONET_GETEVENTLOG = 0x1D;
    public static final int IOCTRL_ONET_PANIC = 0x1E;

    public static final int IOCTRL_AVMUTEX = 0x1F;
    public static final int IOCTRL_EVENT_NOTIFY = 0x26;
    public static final int IOCTRL_CUSTOM_CONTROL = 0x27;
    public static final int IOCTRL_SET_LOOPREC = 0x28;

    public static final int IOCTRL_UPGRADE_CHECK = 0x29;
    public static final int IOCTRL_UPGRADE_PROC = 0x2A;

    public static final int IOCTRL_GETCHANNELLIST = 0x2B;
    public static final int IOCTRL_SETCHANNELINFO = 0x2C;

    public static final int IOCTRL_REGISTERCHANNEL = 0x2D;
    public static final int IOCTRL_UNREGISTERCHANNEL = 0x2E;
    public static final int IOCTRL_SETPUSHONOFF = 0x2F;
    public static final int IOCTRL_GETSDINFO = 0x30;
    public static final int IOCTRL_MOUNT_SD = 0x31;
    public static final int IOCTRL_SET_NICK_NAME = 0x32;
    public static final int IOCTRL_GET_NICK_NAME = 0x33;
    public static final int IOCTRL_SET_PROPERTY = 0x34;
    public static final int IOCTRL_GET_PROPERTY = 0x35;
    public static final int IOCTRL_SET_PUSH_SERVER = 0x36;
    public static final int IOCTRL_GET_LIGHT_CONFIG = 0x37;
    public static final int IOCTRL_SET_LIGHT_CONFIG = 0x38;
    public static final int IOCTRL_GET_LIGHT_TIMER = 0x39;
    public static final int IOCTRL_SET_LIGHT_TIMER = 0x3A;
    public static final int IOCTRL_UPGRADE_CHECK2 = 0x3B;

    /**
     * 0x20 to 0x25 are declared here, out of order and with 0x25 before 0x24; they fill the gap
     * between IOCTRL_AVMUTEX 0x1F and IOCTRL_EVENT_NOTIFY 0x26.
     */
    public static final int IOCTRL_GET_BATTERYSTATE = 0x20;
    public static final int IOCTRL_OPEN_DOOR = 0x21;
    public static final int IOCTRL_GET_CLOUDSTORAGE = 0x22;
    public static final int IOCTRL_SET_CLOUDSTORAGE = 0x23;
    public static final int IOCTRL_REGISTER_CAMERA = 0x25;
    public static final int IOCTRL_GET_CAMERAREGMAP = 0x24;

    /**
     * Capability flags are separate bits tested with &; for example a flags word of 0x0206 has
     * WIFI (0x2), EMAILALERT (0x4) and LIGHTCTRL (0x200) set and MULTICHANNEL (0x1) clear.
     * DISABLE_FPSINFO at 0x10000 lies above the low 16 bits.
     */
    public static final int DEV_FLAG_ENABLE_MULTICHANNEL = 0x0001;
    public static final int DEV_FLAG_ENABLE_WIFI = 0x0002;
    public static final int DEV_FLAG_ENABLE_EMAILALERT = 0x0004;
    /**
     * DEFAULT is 0x2 | 0x4 = 0x6, that is WIFI and EMAILALERT and no other bit.
     */
    public static final int DEV_FLAG_DEFAULT = DEV_FLAG_ENABLE_WIFI | DEV_FLAG_ENABLE_EMAILALERT;
    public static final int DEV_FLAG_ENABLE_ONETCONFIG = 0x0008;
    public static final int DEV_FLAG_ENABLE_MULTISTREAM = 0x0010;
    public static final int DEV_FLAG_ENABLE_MULTIDEVICE = 0x0020;
    public static final int DEV_FLAG_ENABLE_SYNCOFSTREAM = 0x0100;
    public static final int DEV_FLAG_ENABLE_LIGHTCTRL = 0x0200;
    public static final int DEV_FLAG_DISABLE_FPSINFO = 0x10000;

    // preferred language
    public static final int LANG_DEFAULT = 0;
    /**
     * Language values are not declared in numeric order: ENG is 1 and CHS is 2, with DEFAULT 0
     * apart from both.
     */
    public static final int LANG_CHS = 2;
    public static final int LANG_ENG = 1;
    public static final int LANG_CHT = 3;
    public static final int LANG_JPA = 4;

    // common ioctrl define
    public static final int PTZ_ACTION_STOP      = 0;
    /**
     * PTZ actions are sequential selectors from STOP 0 to AUTO 11, not bits, so they cannot be
     * OR'ed together.
     */
    public static final int PTZ_ACTION_UP        = 1;
    public static final int PTZ_ACTION_DOWN      = 2;
    public static final int PTZ_ACTION_LEFT      = 3;
    public static final int PTZ_ACTION_RIGHT     = 4;
    public static final int PTZ_ACTION_LEFT_UP   = 5;
    public static final int PTZ_ACTION_LEFT_DOWN = 6;
    public static final int PTZ_ACTION_RIGHT_UP  = 7;
    public static final int PTZ_ACTION_RIHGT_DOWN =  8;
    public static final int PTZ_ACTION_ZOOM_IN   = 9;
    public static final int PTZ_ACTION_ZOOM_OUT  = 10;
    public static final int PTZ_ACTION_AUTO      = 11;

    // custom ioctrl define
    public static final int CUSTOM_CTRL_PETCAM_RING       = 0;
    /**
     * Custom control codes run 0 to 15, mostly as set/get pairs where the getter is the setter
     * plus one, such as SETRINGTONE 5 and GETRINGTONE 6 or SETSPEAKERVOL 8 and GETSPEAKERVOL 9.
     */
    public static final int CUSTOM_CTRL_PETCAM_FEED       = 1;
    public static final int CUSTOM_CTRL_PETCAM_PLAY       = 2;
    public static final int CUSTOM_CTRL_PETCAM_JOYSTICK   = 3;
    public static final int CUSTOM_CTRL_PETCAM_GETEMOTION = 4;
    public static final int CUSTOM_CTRL_PETCAM_SETRINGTONE      = 5;
    public static final int CUSTOM_CTRL_PETCAM_GETRINGTONE      = 6;
    public static final int CUSTOM_CTRL_HDCAM_LIGHTING          = 7;
    public static final int CUSTOM_CTRL_PETCAM_SETSPEAKERVOL    = 8;
    public static final int CUSTOM_CTRL_PETCAM_GETSPEAKERVOL    = 9;
    public static final int CUSTOM_CTRL_PETCAM_SETLASERSPEED    = 10;
    public static final int CUSTOM_CTRL_PETCAM_GETLASERSPEED    = 11;
    public static final int CUSTOM_CTRL_PETCAM_SETINCOMINGREMINDER = 12;
    public static final int CUSTOM_CTRL_PETCAM_GETINCOMINGREMINDER = 13;
    public static final int CUSTOM_CTRL_PETCAM_SETVIDEOQUALITY     = 14;
    public static final int CUSTOM_CTRL_PETCAM_GETVIDEOQUALITY     = 15;
    public static final int CUSTOM_CTRL_PETCAM_TOTAL               = 14;

    // application timer's event
    public static final int APP_TIMER_EVENT = 100;

    // register push message
    public static final int PUSH_EVENT_REGISTER = 0;
    /**
     * REGISTER 0 and LISTEN 1 are the two events that on_push_notify also copies to the register
     * Handler; SEND 2 and RECV 3 go only to the push-message Handler.
     */
    public static final int PUSH_EVENT_LISTEN = 1;
    public static final int PUSH_EVENT_SEND = 2;
    public static final int PUSH_EVENT_RECV = 3;

    //-----------------------------------------------------------------------------------------------//

    public static native int native_get_version();
    /**
     * Each native method is resolved by JNI against the library loaded in the static block, so the
     * class has to initialize successfully before any of these calls can link.
     */
    public static native String native_debug_info();

    /**
     * The parameter is a plain Object, so the Java compiler checks nothing about what is passed;
     * the accepted type is decided on the native side.
     */
    public static native int native_media_initialize(Object parameter);
    public static native int native_media_finalize();

    public static native int native_initialize(int flag);
    public static native int native_finalize(boolean enable);
    public static native boolean native_is_background();

    public static native ByteBuffer native_allocate_buffer(int size);
    public static native void native_deallocate_buffer(ByteBuffer buffer);

    public static native int native_register_user(String id, String name);
    public static native int native_listen(String id, String name);
    public static native int native_push_data(String id, String data);

    public static native int native_search_start(int timeout);
    public static native int native_search_stop();

    public static native int native_smart_config_start(String ft, String id, String ssid, int timeout);
    public static native int native_smart_config_stop();

    public static native int native_generate_qrcode(String id, QRCodeInfo info);

    public static native int native_set_exclusive(boolean enable);
    public static native int native_set_recv_mode(int sid, int ch, int mode);
    public static native int native_set_preview_mode(int sid, int mode);
    /**
     * The mode argument is built from the SESSION_MODE_ bits above; the two-argument Java overload
     * further down supplies SESSION_MODE_AUDIO_RECV.
     */
    public static native int native_open_session(String id, String name, int mode);
    public static native int native_active(int sid, Object parameter, String password);
    public static native int native_close_session(int sid, boolean stop);

    public static native int native_playback_elapse(int sid);
    public static native int native_playback_duration(int sid);

    public static native int native_set_mute(int sid, boolean enable);
    public static native int native_get_mute(int sid);
    public static native int native_set_talk(int sid, boolean on, boolean vox);
    public static native int native_get_talk(int sid);
    public static native int native_snapshot(int sid, int ch, String file);
    public static native int native_check_session(int sid, String password);

    public static native int native_start_record(int sid, String file, int ch, int flag);
    public static native int native_stop_record(int sid);
    public static native int native_set_loudspeaker(int sid, boolean enable);
    public static native int native_get_loudspeaker(int sid);
    public static native String native_get_property(int sid, int key);
    public static native int native_set_property(int sid, int key, String val);

    /**
     * Methods like this one take a caller-created info object; it is passed by reference, so
     * anything the native side writes into it is visible to the caller once the call returns.
     */
    public static native int native_get_session_info(int sid, SessionInfo result);
    public static native int native_register_channel(int sid, boolean unicast, int devType, int index, String name);
    public static native int native_unregister_channel(int sid, boolean unicast, int index);

    /**
     * post_ioctrl and send_ioctrl take identical arguments, a command id from the IOCTRL_
     * constants plus two long parameters wide enough for 64-bit values.
     */
    public static native int native_post_ioctrl(int sid, int ctrlType, long wParam, long lParam);
    public static native int native_send_ioctrl(int sid, int ctrlType, long wParam, long lParam);

    public static native int native_custom_control(int sid, int channel, int ctrlType, int reserved);
    public static native int native_ctl_onet_dev(int sid, int network, int device, int ctrlType);
    public static native int native_ptz_control(int sid, int channel, int action);
    public static native int native_fw_upgrade_proc(int sid, String url);
    public static native int native_clear_wifiAP(int sid);

    public static native int native_open_channel(String id, String name, int ch, int mode);
    public static native int native_get_events(int sid, int filter, long start, long endly);
    public static native int native_remove_events(int sid, int mask, int[] eventIds, int count);

    public static native int native_get_storage_info(int sid, StorageInfo info);
    public static native int native_get_timezone_info(int sid, TimeZoneInfo info);
    public static native int native_set_timezone_info(int sid, TimeZoneInfo info);
    public static native int native_set_timedate(int sid, long ts);
    public static native int native_get_current_wifiAP(int sid, WLANInfo result);
    public static native int native_get_device_info(int sid, DeviceInfo result);

    public static native int native_get_email_alert_info(int sid, EmailInfo result);
    public static native int native_set_email_alert_info(int sid, EmailInfo result);
    public static native int native_get_channel_info(int sid, int ch, ChannelInfo result);
    public static native int native_set_channel_info(int sid, int ch, ChannelInfo result);

    public static native int native_change_pwd(int sid, String oldpwd, String newpwd, boolean isLocal);
    public static native int native_auth_admin(int sid, String password);
    public static native int native_get_event_count(int sid);
    public static native long native_get_event_by_index(int sid, int index);
    public static native int native_get_event_channel(int sid, int index);
    public static native int native_get_event_of_month(int sid, int ch, long month, long result);
    public static native int native_get_onet_dev_info(int sid, int index, OnetDevInfo result);
    public static native int native_set_onet_dev_info(int sid, int index, OnetDevInfo result, int ack);
    public static native int native_get_onet_register_count(int sid);
    public static native int native_get_onet_registered(int sid, int index);
    public static native int native_get_onet_event_count(int sid);
    public static native int native_get_onet_event_info(int sid, int index, OnetEvtInfo result);
    public static native int native_get_wifiAP_count(int sid);
    public static native int native_get_wifiAP_info(int sid, int index, WLANInfo result);
    public static native int native_set_wifiAP(int sid, int ssid, String password);
    public static native int native_fw_upgrade_check(int sid, String address, int channel);
    public static native int native_fw_upgrade_info(int sid, VersionInfo result);
    public static native int native_set_nick_name(int sid, String nickname);
    public static native String native_get_nick_name(int sid);

    public static native int native_get_cloudstorage_info(int sid, PCSInfo result);
    public static native int native_set_cloudstorage_info(int sid, PCSInfo result);
    public static native int native_get_channel_regmap(int sid);
    public static native int native_get_light_timer_info(int sid, int index, LightTimer result);
    /**
     * Light timers are written as a whole LightTimer array in one call but read back one index per
     * call through native_get_light_timer_info.
     */
    public static native int native_set_light_timers(int sid, LightTimer[] result);
    public static native int native_get_light_timer_count(int sid);

    public static native int native_get_preview_mode(int sid);
    public static native int native_play_event(int sid, int index, int ch, Object parentView);

    //-----------------------------------------------------------------------------------------------//

    private static Handler mSessionNotifier = null;
    /**
     * The five Handler slots are independent and are read or written only through the synchronized
     * static accessors below. Those accessors share the class lock, so a Handler set on one thread
     * is seen by whichever thread later runs a callback.
     */
    private static Handler mSearchNotifier = null;
    private static Handler mSearchNotifier2 = null;
    private static Handler mPushMsgNotifier = null;
    private static Handler mRegisterNotifier = null;

    /**
     * Passing null unregisters, and later callbacks then post nothing here. A replacement takes
     * effect from the next callback; messages already posted stay queued on the old Handler.
     */
    public static synchronized void set_session_notifier(Handler handler)
    {
        mSessionNotifier = handler;
    }

    public static synchronized Handler get_session_notifier()
    {
        return mSessionNotifier;
    }

    public static synchronized void set_search_notifier(Handler handler)
    {
        mSearchNotifier = handler;
    }

    public static synchronized Handler get_search_notifier()
    {
        return mSearchNotifier;
    }

    /**
     * The second search slot receives a SearchInfo (name plus id) instead of the bare id string,
     * so two listeners can take the same search result in different forms.
     */
    public static synchronized void set_search_notifier2(Handler handler)
    {
        mSearchNotifier2 = handler;
    }

    public static synchronized Handler get_search_notifier2()
    {
        return mSearchNotifier2;
    }

    public static synchronized void set_pushmsg_notifier(Handler handler)
    {
        mPushMsgNotifier = handler;
    }

    public static synchronized Handler get_pushmsg_notifier()
    {
        return mPushMsgNotifier;
    }

    public static synchronized void set_register_notifier(Handler handler)
    {
        mRegisterNotifier = handler;
    }

    public static synchronized Handler get_register_notifier()
    {
        return mRegisterNotifier;
    }

    // called in native method
    public static int on_session_notify(int sid, int msgType, int msgLength, int result)
    {
        // The Handler is read once into a local, so the null check and the send use the same
        // object even if set_session_notifier(null) runs in between.
        Handler notifier = get_session_notifier();
        // Message layout: what = msgType, arg1 = sid, arg2 = msgLength, obj = result autoboxed to
        // Integer, so the Handler reads it as (Integer) msg.obj. For example sid 7, msgType 3,
        // msgLength 0, result -3 posts what 3, arg1 7, arg2 0, obj -3.
        if (notifier != null)
            notifier.obtainMessage(msgType, sid, msgLength, result).sendToTarget();

        // Returns 0 when a Handler received the message and -1 when none was registered, which
        // lets native code tell the event was not delivered.
        return notifier != null ? 0 : -1;
    }

    // called in native method
    public static int on_search_notify(String id, String name, int message, int param)
    {
        // If the second search Handler is set, it gets new SearchInfo(name, id) as Message.obj,
        // with name passed first; message becomes what in both sends.
        Handler notifier2 = get_search_notifier2();
        if (notifier2 != null)
            notifier2.obtainMessage(message, new SearchInfo(name, id)).sendToTarget();

        // The primary search Handler gets only the id string as obj.
        Handler notifier = get_search_notifier();
        if (notifier != null)
            notifier.obtainMessage(message, id).sendToTarget();

        // The return value depends only on the primary search Handler: with just
        // set_search_notifier2 registered, the event is still posted there but -1 is returned.
        return notifier != null ? 0 : -1;
    }

    // called in native method
    public static int on_push_notify(int event, int param, String id)
    {
        // With both Handlers set, event 1 (LISTEN) posts two messages carrying the same what, arg1
        // and id; any other event goes only to the push-message Handler.
        if (event == PUSH_EVENT_REGISTER || event == PUSH_EVENT_LISTEN)
        {
            Handler register = get_register_notifier();
            if (register != null)
                register.obtainMessage(event, param, 0, id).sendToTarget();
        }

        // Both sends use the layout what = event, arg1 = param, arg2 = 0, obj = id.
        Handler notifier = get_pushmsg_notifier();
        if (notifier != null)
            notifier.obtainMessage(event, param, 0, id).sendToTarget();

        // 0 or -1 reports only whether the push-message Handler was set, not the register Handler.
        return notifier != null ? 0 : -1;
    }

    //-----------------------------------------------------------------------------------------------//

    public static int native_open_session(String id, String password)
    {
        // Opens an audio-receive-only session: the second argument is forwarded into the native
        // method's name parameter and the mode is SESSION_MODE_AUDIO_RECV (1).
        return native_open_session(id, password, SESSION_MODE_AUDIO_RECV);
    }

    //-----------------------------------------------------------------------------------------------//

    static
    {
        // Runs once during class initialization, which a first static method call triggers;
        // reading the int constants alone does not, since they are compile-time constants. If
        // loading fails, the UnsatisfiedLinkError propagates from that first use and later uses of
        // the class fail with NoClassDefFoundError.
        System.loadLibrary("ADPL");
    }
}
