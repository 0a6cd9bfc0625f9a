/*
 * Application object that keeps process-wide state for the activities: the saved cameras, read
 * once from the database; a pending camera that the add wizard fills in; and an event list that
 * one screen fills and others read by position. Two static helpers reach this state through
 * getApplicationContext(). One closes every native session before shutting the native library
 * down. The other turns a push message into a notification, skipping it if the push database
 * already has it and titling it with the matching camera. Lists are returned by reference, so a
 * caller's changes are seen everywhere.
 */
package com.alronix.pawlink;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import com.prirotro.adpl.EventInfo;
import com.prirotro.adpl.JniIntf;
import com.prirotro.util.DatabaseHelper;
import com.prirotro.util.PushDatabaseHelper;
import com.prirotro.util.Util;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Holds the saved cameras, the camera the wizard is adding and the event list shared by the
 * screens.
 */
public class JCameraApp extends Application {
    private static final String PUSH_CHANNEL_ID = "pawlink_push";

    /**
     * Handed out by reference through GetCameraList; callers add and remove cameras directly, and
     * every position argument indexes into this list.
     */
    private final ArrayList<JCamera> mCameraList = new ArrayList<JCamera>();
    private final ArrayList<EventInfo> mEventList = new ArrayList<EventInfo>();
    private JCamera mImportCamera = null;
    private boolean mCameraListLoaded = false;

    /**
     * Reads TabCameras the first time only. Later calls keep the list as it is, including the
     * cameras added since.
     */
    public void LoadCameraListIfNecessary() {
        if (mCameraListLoaded) {
            return;
        }
        // Set before reading, so a failed read is never retried and keeps whatever rows were added
        // before the failure.
        mCameraListLoaded = true;

        DatabaseHelper db = null;
        Cursor cur = null;
        try {
            db = new DatabaseHelper(this);
            cur = db.loadAll();
            while (cur.moveToNext()) {
                JCamera camera = new JCamera();
                // getColumnIndexOrThrow throws on a missing column; the catch below then ends
                // loading with the cameras read so far.
                camera.setUniqueId(cur.getLong(cur.getColumnIndexOrThrow("_id")));
                camera.setName(cur.getString(cur.getColumnIndexOrThrow("cam_name")));
                camera.setDID(cur.getString(cur.getColumnIndexOrThrow("cam_did")));
                camera.setPassword(cur.getString(cur.getColumnIndexOrThrow("cam_pwd")));
                mCameraList.add(camera);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) cur.close();
            if (db != null) db.close();
        }
    }

    public ArrayList<JCamera> GetCameraList() {
        return mCameraList;
    }

    // null when pos is out of range
    public JCamera GetCamera(int pos) {
        if (pos < 0 || pos >= mCameraList.size()) {
            return null;
        }
        return mCameraList.get(pos);
    }

    /**
     * The same camera is returned until the wizard adds it to the camera list; after that a new
     * one is made.
     */
    public JCamera getImportCamera() {
        if (mImportCamera == null || mCameraList.contains(mImportCamera)) {
            // contains compares with equals; a fresh camera is made on first use and again once
            // the previous one is in the list.
            mImportCamera = new JCamera();
        }
        return mImportCamera;
    }

    public ArrayList<EventInfo> GetEventList() {
        return mEventList;
    }

    // event time in seconds, 0 when pos is out of range
    public long getEventTime(int pos) {
        if (pos < 0 || pos >= mEventList.size()) {
            return 0;
        }
        return mEventList.get(pos).getTime();
    }

    public int getP2PConnectFlags() {
        return JniIntf.P2P_CONNECT_ENABLE_LAN_SEARCH;
    }

    public String getSupportUrl() {
        return getString(R.string.support_url);
    }

    /**
     * Closes every open session, including the one of a camera the wizard has not saved yet,
     * then shuts the native library down.
     */
    public static void finalizeApp(Context ctx, boolean keepinbackground) {
        Context appctx = ctx.getApplicationContext();
        if (appctx instanceof JCameraApp) {
            JCameraApp app = (JCameraApp) appctx;
            // A copy, so adding the wizard's camera does not change the saved list.
            ArrayList<JCamera> cameras = new ArrayList<JCamera>(app.mCameraList);
            if (app.mImportCamera != null && !cameras.contains(app.mImportCamera)) {
                cameras.add(app.mImportCamera);
            }
            for (JCamera camera : cameras) {
                int sid = camera.getSessionId();
                // -1 marks no session; resetting it keeps a later call from closing the same
                // session twice.
                if (sid >= 0) {
                    JniIntf.native_close_session(sid, true);
                    camera.setSessionId(-1);
                }
            }
        }
        JniIntf.native_finalize(keepinbackground);
    }

    /**
     * content is {"did": "<DID>", "time": <seconds>, "param": "<text>"}. A message already
     * recorded in PushDB (same did and time) is not shown again. Each new message gets its own
     * notification id, id + its PushDB row id, so earlier ones stay in the shade.
     */
    public static void showNotification(Context ctx, int id, JSONObject content, PendingIntent contentIntent) {
        String did = content.optString("did");
        long time = content.optLong("time");
        String param = content.optString("param");

        long rowid;
        PushDatabaseHelper db = null;
        try {
            db = new PushDatabaseHelper(ctx);
            // query reports whether this did and time are already stored; a repeat returns here
            // and shows nothing.
            if (db.query(did, time)) {
                return;
            }
            // rowid is the row this insert created; any exception above drops the message without
            // a notification.
            rowid = db.insert(ctx, did, param, time);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            if (db != null) db.close();
        }

        // The title is the saved camera's name, or its DID when no saved camera has that DID.
        String title = did;
        Context appctx = ctx.getApplicationContext();
        if (appctx instanceof JCameraApp) {
            JCameraApp app = (JCameraApp) appctx;
            // The message may arrive before any screen has loaded the list.
            app.LoadCameraListIfNecessary();
            for (JCamera camera : app.GetCameraList()) {
                if (Util.CompareDID(camera.getDID(), did)) {
                    title = camera.getIdStr();
                    break;
                }
            }
        }
        if (title == null || title.length() == 0) {
            title = ctx.getString(R.string.app_name);
        }

        // With no intent from the caller, a tap opens the splash screen in a new task.
        if (contentIntent == null) {
            Intent intent = new Intent(ctx, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Android 8.0 and later need a channel; creating one whose id exists does not add a
        // second, so it is done on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(PUSH_CHANNEL_ID,
                    ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(ctx, PUSH_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(ctx);
        }
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(param)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // Example: id 100 and row 7 give notification 107. The long row id is cast to int before
        // the addition.
        nm.notify(id + (int) rowid, builder.build());
    }
}
