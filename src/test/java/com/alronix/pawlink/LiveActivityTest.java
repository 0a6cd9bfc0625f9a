/*
 * Exercises the live view against the SimCamera for DID: connecting and failing, ring, laser and
 * joystick commands, snapshot preview, event playback, time zone, reset, back and the firmware
 * prompt. open() saves a camera and waits for the Connected label. tap() clicks and waits first
 * for a camera-side condition and then for the progress bar to hide. openFrom() waits until a
 * screen is started and lets the Screens rule open it. ShadowJniIntf reports the session count,
 * the finalize flag, the last snapshot path and the last played index.
 */
package com.alronix.pawlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alronix.pawlink.stubs.ShadowJniIntf;
import com.alronix.pawlink.stubs.SimCamera;
import com.prirotro.util.DatabaseHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** Live view (J8-J10, J12, J15, J17 reset, J19) on the simulated camera. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {
    private static final String DID = "PAWL-000001-ABCDE";
    /**
     * Timeout in milliseconds for every wait in this class.
     */
    private static final long T = 15000;
    @Rule
    public final Screens screens = new Screens();
    /**
     * Looked up by the same DID the tests save, so its getters reflect what the app sent; JUnit
     * builds a new test instance, and so a new lookup, for each test.
     */
    private final SimCamera cam = SimCamera.find(DID);

    /**
     * Returns only once the state label reads exactly Connected, so callers can send commands
     * straight away.
     */
    private LiveActivity open(String did, String pwd, String name) throws Exception {
        Screens.saveCamera(did, pwd, name);
        LiveActivity live = (LiveActivity) screens.launch();
        Screens.waitFor("connected", () -> text(live, R.id.live_state).equals("Connected"), T);
        return live;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks id and waits for the condition, then for the progress bar to go. */
    private static void tap(Activity a, int id, String what, BooleanSupplier done) {
        Screens.click(a, id);
        Screens.waitFor(what, done, T);
        // Waiting for the progress bar as well means the command's round trip has ended before the
        // caller goes on.
        Screens.waitFor("progress hidden", () -> a.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE, T);
    }

    /** Clicks id and opens the screen it starts. */
    private Activity openFrom(Activity a, int id) {
        Screens.click(a, id);
        Screens.waitFor("a screen started", () -> shadowOf(a).peekNextStartedActivity() != null, T);
        return screens.next();
    }

    private static String time(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
    }

    private static void touch(View v, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Builds a single touch at (x, y) in the view's own coordinates and hands it straight to
        // onTouchEvent, skipping dispatch. The event is recycled after use, and the idle runs any
        // work the view posted.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.onTouchEvent(e);
        e.recycle();
        Screens.idle(0);
    }

    @Test
    public void connectsShowsNameAndRings() throws Exception {
        LiveActivity live = open(DID, "123456", "Rex");
        assertEquals("Rex", text(live, R.id.top_title));
        Screens.idle(1000);
        // After a one-second idle no activity has been started, since this camera raises no
        // firmware prompt.
        assertNull("no firmware prompt when up to date", shadowOf(live).peekNextStartedActivity());
        tap(live, R.id.live_ring, "ring", () -> cam.getRingCount() == 1);
        Screens.click(live, R.id.live_wifi);
        // getNextStartedActivity removes the queued intent, unlike peekNextStartedActivity.
        assertEquals(WLANListActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsFailure() throws Exception {
        Screens.saveCamera(DID, "badpwd", "Rex");
        LiveActivity live = (LiveActivity) screens.launch();
        // With the wrong password, the state label ends at Connection failed instead of Connected.
        Screens.waitFor("failed", () -> text(live, R.id.live_state).equals("Connection failed"), T);
    }

    @Test
    public void playAndJoystickReachTheCamera() throws Exception {
        LiveActivity live = open(DID, "123456", "Rex");
        // live_play toggles the laser, so two taps turn it on and then off.
        tap(live, R.id.live_play, "laser on", cam::isLaserOn);
        tap(live, R.id.live_play, "laser off", () -> !cam.isLaserOn());

        View stick = live.findViewById(R.id.live_joystick);
        // If the window gave the joystick no size, it is measured and laid out by hand. It is then
        // drawn once into a bitmap of its width before the first touch.
        if (stick.getWidth() == 0) {
            stick.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            stick.layout(0, 0, stick.getMeasuredWidth(), stick.getMeasuredHeight());
        }
        int size = stick.getWidth();
        stick.draw(new Canvas(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)));
        int c = size / 2;
        // A touch at the top centre, (c, 0), points straight up: direction FRONT at full power
        // 100. Releasing sends power 0.
        touch(stick, MotionEvent.ACTION_DOWN, c, 0);
        assertEquals(JoystickView.FRONT, cam.getJoystickDirection());
        assertEquals(100, cam.getJoystickPower());
        touch(stick, MotionEvent.ACTION_UP, c, 0);
        assertEquals(0, cam.getJoystickPower());
        // a double tap in the centre box, a radius up: the second release sends only the reset
        int y = c - size / 4;
        touch(stick, MotionEvent.ACTION_DOWN, c, y);
        touch(stick, MotionEvent.ACTION_UP, c, y);
        touch(stick, MotionEvent.ACTION_DOWN, c, y);
        assertEquals(JoystickView.FRONT, cam.getJoystickDirection());
        touch(stick, MotionEvent.ACTION_UP, c, y);
        // After the second release, direction and power both read 0.
        assertEquals(0, cam.getJoystickDirection());
        assertEquals(0, cam.getJoystickPower());
    }

    @Test
    public void snapshotPreviewTrashAndSaveToShare() throws Exception {
        // Marks external storage as mounted so the snapshot can be written as a real file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LiveActivity live = open(DID, "123456", "Rex");
        Activity preview = openFrom(live, R.id.live_snapshot);
        assertTrue(preview instanceof SettingsActivity);
        // The snapshot opens the settings screen in snapshot mode, carrying the path of the file
        // written by the last snapshot call.
        assertEquals(SettingsActivity.SETTING_VIEW_TYPE_SNAPSHOT, preview.getIntent().getIntExtra("view", -1));
        String path = preview.getIntent().getStringExtra("path");
        assertEquals(ShadowJniIntf.getLastSnapshotPath(), path);
        assertTrue(new File(path).isFile());
        // Robolectric's media fake takes item URIs only; this one accepts the app's delete
        ShadowContentResolver.registerProviderInternal("media", new MediaStub());
        Screens.click(preview, R.id.btn_trash);
        assertTrue(preview.isFinishing());
        assertFalse(new File(path).exists());
        // The delete selection carries the path, possibly with backslash escapes, which are
        // removed before comparing.
        String[] args = shadowOf(preview.getContentResolver()).getDeleteStatements().get(0).getSelectionArgs();
        assertEquals(path, args[0].replace("\\", ""));
        // The finished preview is closed before a second snapshot opens another.
        screens.close();

        preview = openFrom(live, R.id.live_snapshot);
        Screens.click(preview, R.id.btn_save);
        // Saving keeps the preview open and shows the sharing buttons.
        assertTrue(preview.findViewById(R.id.btn_facebook) != null);
        assertFalse(preview.isFinishing());
    }

    /**
     * Answers every delete with one row and returns null or 0 for the other operations; only
     * delete matters to this test.
     */
    private static class MediaStub extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 1; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void eventsListedAndOnePlayed() throws Exception {
        LiveActivity live = open(DID, "123456", "Rex");
        Activity list = openFrom(live, R.id.live_events);
        assertTrue(list instanceof EvtListActivity);
        Screens.idle(100);
        // shown() gathers the screen's visible text; each camera event must appear in it,
        // formatted by time().
        String shown = Screens.shown(list);
        for (int i = 0; i < cam.getEventCount(); i++) {
            assertTrue(shown, shown.contains(time(cam.getEventTime(i))));
        }
        ListView rows = list.findViewById(R.id.strlist);
        // Clicking row 1 starts a second LiveActivity that plays that event; the last played index
        // and the live_event_time label confirm which event.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Activity play = screens.next();
        assertTrue(play instanceof LiveActivity);
        Screens.waitFor("event played", () -> ShadowJniIntf.getLastPlayedIndex() == 1, T);
        assertEquals(time(cam.getEventTime(1)), text(play, R.id.live_event_time));

        // Back from playback finishes only that screen: the list and live view remain, the SDK is
        // not finalized and the single session stays open.
        play.onBackPressed();
        assertTrue(play.isFinishing());
        assertSame(list, screens.close());
        assertFalse(list.isFinishing());
        assertFalse(live.isFinishing());
        assertFalse(ShadowJniIntf.isFinalized());
        assertEquals(1, ShadowJniIntf.getSessionCount());
    }

    @Test
    public void timeZoneSetFromTheList() throws Exception {
        LiveActivity live = open(DID, "123456", "Rex");
        Activity zones = openFrom(live, R.id.live_timezone);
        assertTrue(zones instanceof TZListActivity);
        ListView rows = zones.findViewById(R.id.strlist);
        // Rows are built straight from the adapter with getView, without layout, and read through
        // text_label.
        TextView current = rows.getAdapter().getView(26, null, rows).findViewById(R.id.text_label);
        TextView other = rows.getAdapter().getView(13, null, rows).findViewById(R.id.text_label);
        assertEquals(zones.getColor(R.color.color_green), current.getCurrentTextColor());
        assertEquals(zones.getColor(R.color.label_color), other.getCurrentTextColor());

        // The click passes a null view, so the picking logic works from the position alone.
        rows.performItemClick(null, 13, 13);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(0);
        // Confirming finishes the list. After close(), the camera gets code 13 and the matching
        // name from timezone_list.
        assertTrue(zones.isFinishing());
        screens.close();
        Screens.waitFor("zone set", () -> cam.getTimezoneCode() == 13, T);
        String[] names = live.getResources().getStringArray(R.array.timezone_list);
        assertEquals(names[13], cam.getTimezoneZone());
    }

    @Test
    public void resetRemovesTheCameraAndOpensTheWizard() throws Exception {
        LiveActivity live = open(DID, "123456", "Rex");
        Activity settings = openFrom(live, R.id.live_settings);
        // layout_reset and then layout_apply reset the camera. This finishes settings and the live
        // view, empties the camera list, ends every session and leaves the database with no rows.
        Screens.click(settings, R.id.layout_reset);
        Screens.click(settings, R.id.layout_apply);
        assertTrue(settings.isFinishing());
        screens.close();
        assertTrue(live.isFinishing());
        assertTrue(((JCameraApp) live.getApplication()).GetCameraList().isEmpty());
        assertEquals(0, ShadowJniIntf.getSessionCount());
        DatabaseHelper db = new DatabaseHelper(live);
        Cursor rest = db.loadAll();
        assertEquals(0, rest.getCount());
        rest.close();
        db.close();
        // The next started screen is the setup wizard, which shows its network-ready text.
        Activity wizard = screens.next();
        assertTrue(wizard instanceof WizardActivity);
        assertTrue(Screens.shown(wizard).contains(wizard.getString(R.string.ifnetworkready)));
    }

    @Test
    public void backClosesEverythingAndFinalizes() throws Exception {
        LiveActivity live = open(DID, "123456", "Rex");
        // Back on the live view finalizes the SDK, ends all sessions and finishes every activity
        // in BaseActivity.activityList.
        live.onBackPressed();
        assertTrue(ShadowJniIntf.isFinalized());
        assertEquals(0, ShadowJniIntf.getSessionCount());
        for (Activity a : BaseActivity.activityList) {
            assertTrue(a + " finishing", a.isFinishing());
        }
    }

    @Test
    public void newerFirmwarePromptsAfterConnecting() throws Exception {
        // A second camera with its own DID and password. After connecting, the live view starts
        // the settings screen in new-version mode, which the first camera does not do (see
        // connectsShowsNameAndRings).
        LiveActivity live = open("PAWL-000002-FGHIJ", "mypassword12", "Bella");
        Screens.waitFor("prompt", () -> shadowOf(live).peekNextStartedActivity() != null, T);
        Activity prompt = screens.next();
        assertTrue(prompt instanceof SettingsActivity);
        assertEquals(SettingsActivity.SETTING_VIEW_TYPE_NEWVERSION, prompt.getIntent().getIntExtra("view", -1));
    }
}
