/*
 * Sends broadcasts with the push receiver's message action to the application and idles the main
 * looper so the receiver runs. It then reads back every notification the NotificationManager
 * holds. msg() builds the JSON body with did, time and param fields. The tests check that a
 * repeated or non-JSON body adds no notification, and that a new time adds one. They also check
 * the title source (saved name or DID) and that the app's camera list loads from the database only
 * once.
 */
package com.alronix.pawlink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Push (J18): messages to the manifest's receiver become notifications; the saved cameras load once. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private List<Notification> push(String body) {
        Intent intent = new Intent(FrontiaPushMessageReceiver.ACTION_MESSAGE);
        intent.putExtra(FrontiaPushMessageReceiver.EXTRA_MESSAGE, body);
        ctx.sendBroadcast(intent);
        // The broadcast is delivered on the main looper, so idling it runs the receiver before the
        // notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String msg(String did, long time, String text) {
        // No escaping is done, so the text must not contain quotes; msg("D", 5, "x") gives
        // {"did":"D","time":5,"param":"x"}.
        return "{\"did\":\"" + did + "\",\"time\":" + time + ",\"param\":\"" + text + "\"}";
    }

    private static String extra(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    @Test
    public void pushMessageShowsOneNotificationThatOpensTheApp() throws Exception {
        Screens.saveCamera("PAWL-000001-ABCDE", "123456", "Rex");
        // The did is in lower case without dashes yet still matches the saved camera, so the title
        // becomes its name, Rex.
        String body = msg("pawl000001abcde", 1717243200L, "Motion detected");
        assertEquals(1, push(body).size());
        assertEquals(1, push(body).size());
        // A body that is not JSON adds no notification, and the same body sent twice shows once.
        List<Notification> shown = push("Motion detected");
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Rex", extra(n, Notification.EXTRA_TITLE));
        assertEquals("Motion detected", extra(n, Notification.EXTRA_TEXT));
        // The notification's intent opens the splash screen.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void otherMessagesKeepTheirOwnNotificationAndUnknownCamerasShowTheirDid() {
        push(msg("PAWL-000001-ABCDE", 100, "first"));
        List<Notification> shown = push(msg("PAWL-000001-ABCDE", 200, "second"));
        assertEquals(2, shown.size());
        // No camera is saved in this test, so the title falls back to the DID.
        assertEquals("PAWL-000001-ABCDE", extra(shown.get(1), Notification.EXTRA_TITLE));
    }

    @Test
    public void savedCamerasLoadOnce() throws Exception {
        long id = Screens.saveCamera("PAWL-000001-ABCDE", "123456", "Rex");
        JCameraApp app = (JCameraApp) ctx;
        // The second camera is saved after the first load; the second call does not reload, so the
        // list still holds only Rex, with its saved id, name, DID and password.
        app.LoadCameraListIfNecessary();
        Screens.saveCamera("PAWL-000002-FGHIJ", "mypassword12", "Bella");
        app.LoadCameraListIfNecessary();
        assertEquals(1, app.GetCameraList().size());
        JCamera camera = app.GetCamera(0);
        assertEquals(id, camera.getUniqueId());
        assertEquals("Rex", camera.getName());
        assertEquals("PAWL-000001-ABCDE", camera.getDID());
        assertEquals("123456", camera.getPassword());
    }
}
