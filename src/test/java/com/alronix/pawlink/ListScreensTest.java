/*
 * Drives the Wi-Fi, time zone and event list screens end to end. Each test saves a camera,
 * launches the first screen through the Screens rule, waits for the live view to read Connected,
 * clicks a live-view button and takes the started screen with screens.next(). Lists are then
 * measured and laid out by hand so their rows exist as child views. Rows are clicked, and dialogs
 * are found by polling the latest AlertDialog for an expected message. Results are checked both on
 * screen and on the SimCamera found by the same DID.
 */
package com.alronix.pawlink;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alronix.pawlink.stubs.SimCamera;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The Wi-Fi, time zone and event lists, opened from the live view as the app does. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    /**
     * Used by open() to save the camera and by SimCamera.find; the two must match for the
     * camera-side checks to see the app's commands.
     */
    private static final String DID = "PAWL-000001-ABCDE";
    /**
     * Supplies launch(), next() and close(), through which every screen in these tests is started
     * and ended.
     */
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void wifiListShowsNetworksAndJoinsAnOpenOneAtOnce() throws Exception {
        // Each of the three rows gives its network name and then its state, so the flattened texts
        // come in pairs.
        Activity wlan = open(R.id.live_wifi);
        ListView list = networks(wlan);
        assertEquals(asList("HomeNet", "Connected", "CafeFree", "Not connected", "Neighbor", "Not connected"),
                Screens.texts(list));
        // Signal icons are expected strongest first; getCreatedFromResId tells which drawable
        // resource each ImageView was built from.
        int[] icons = {R.drawable.wifi_4, R.drawable.wifi_2, R.drawable.wifi_0};
        for (int i = 0; i < 3; i++) {
            ImageView icon = list.getChildAt(i).findViewById(R.id.icon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Row 1 (CafeFree) needs no password, so a click joins at once; the success dialog comes
        // later, which is why dialog() polls for it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AlertDialog done = dialog(wlan, R.string.set_wifi_ok);
        assertEquals("CafeFree", SimCamera.find(DID).getJoinedNetwork());
        // Confirming the success dialog finishes the Wi-Fi screen.
        press(done);
        assertTrue(wlan.isFinishing());
    }

    @Test
    public void wifiListAsksThePasswordOfASecuredNetwork() throws Exception {
        Activity wlan = open(R.id.live_wifi);
        ListView list = networks(wlan);
        // a password dialog cancelled with Back lets the list refresh itself again
        list.performItemClick(list.getChildAt(2), 2, 2);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        View progress = wlan.findViewById(R.id.progress_bar);
        // The refresh is seen as the progress bar appearing and then going away; waiting only for
        // it to be hidden could pass before the refresh began.
        Screens.waitFor("refresh", () -> progress.getVisibility() == View.VISIBLE, 15000);
        Screens.waitFor("refreshed", () -> progress.getVisibility() != View.VISIBLE, 15000);
        // Rows are fetched again after the refresh, since the earlier child views may have been
        // replaced.
        list = networks(wlan);
        // An empty password is refused with a toast, and the dialog's security field still shows
        // WEP for Neighbor.
        assertEquals("WEP", askPassword(list, "").getText().toString());
        assertEquals(wlan.getString(R.string.invalid_pwd), ShadowToast.getTextOfLatestToast());
        // A wrong password fails on the camera: the error dialog is dismissed, the screen stays
        // open and the camera stays on HomeNet.
        askPassword(list, "wrong");
        press(dialog(wlan, R.string.set_wifi_error));
        assertFalse(wlan.isFinishing());
        assertEquals("HomeNet", SimCamera.find(DID).getJoinedNetwork());
        askPassword(list, "abcde");
        dialog(wlan, R.string.set_wifi_ok);
        assertEquals("Neighbor", SimCamera.find(DID).getJoinedNetwork());
    }

    @Test
    public void wifiListOfAPositionWithoutCameraStaysEmpty() throws Exception {
        // No camera is saved in this test, so index 0 has nothing behind it. The sleep and idle
        // give any background query time to fill the list before asserting it is still empty.
        ActivityController<WLANListActivity> wlan = Robolectric.buildActivity(WLANListActivity.class,
                new Intent().putExtra("focused", 0)).setup();
        try {
            Thread.sleep(1500);
            Screens.idle(1000);
            assertEquals(0, ((ListView) wlan.get().findViewById(R.id.strlist)).getAdapter().getCount());
        } finally {
            // The activity was built outside the Screens rule, so the test ends its lifecycle
            // itself, even when the assertion fails.
            wlan.pause().stop().destroy();
        }
    }

    @Test
    public void timezoneListHighlightsTheCurrentZoneAndReturnsThePickedOne() throws Exception {
        Activity tz = open(R.id.live_timezone);
        ListView list = rows(tz);
        // Row 26 is the camera's current zone and shows green; row 27 uses the normal label
        // colour.
        TextView current = row(list, 26), other = row(list, 27);
        assertEquals(tz.getColor(R.color.color_green), current.getCurrentTextColor());
        assertEquals(tz.getColor(R.color.label_color), other.getCurrentTextColor());
        // Picking a zone opens a confirmation dialog whose text_tz field shows the name at that
        // index of timezone_list.
        list.performItemClick(other, 27, 27);
        AlertDialog set = ShadowAlertDialog.getLatestAlertDialog();
        String zone = tz.getResources().getStringArray(R.array.timezone_list)[27];
        assertEquals(zone, ((TextView) set.findViewById(R.id.text_tz)).getText().toString());
        press(set);
        // Confirming returns RESULT_OK with the index under the extra "timezone". The camera
        // change is awaited only after close(), once the result is back with the live view.
        assertEquals(Activity.RESULT_OK, shadowOf(tz).getResultCode());
        assertEquals(27, shadowOf(tz).getResultIntent().getIntExtra("timezone", -1));
        screens.close();
        Screens.waitFor("zone set", () -> SimCamera.find(DID).getTimezoneCode() == 27, 15000);
    }

    @Test
    public void eventListShowsTimesAndDeletesTheCheckedOnes() throws Exception {
        Activity evt = open(R.id.live_events);
        // Events are listed newest first, each formatted like time() in the JVM's default time
        // zone.
        assertEquals(asList(time(1717243200), time(1717156800), time(1717070400)), Screens.texts(rows(evt)));
        View delete = evt.findViewById(R.id.func_btn);
        // Clicking refresh_btn enters checking mode: the delete button appears but stays disabled
        // until a row is checked.
        Screens.click(evt, R.id.refresh_btn);
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertFalse(delete.isEnabled());
        tap(evt, 0);
        assertTrue(delete.isEnabled());
        assertTrue(((CheckBox) rows(evt).getChildAt(0).findViewById(R.id.item_chk)).isChecked());
        // Tapping the same row again unchecks it, and delete is disabled again.
        tap(evt, 0);
        assertFalse(delete.isEnabled());
        // Rows 0 and 2 are checked, leaving only the middle event.
        tap(evt, 0);
        tap(evt, 2);
        Screens.click(evt, R.id.func_btn);
        // The positive button confirms the deletion; the success dialog then arrives
        // asynchronously.
        press(ShadowAlertDialog.getLatestAlertDialog());
        dialog(evt, R.string.del_evts_success);
        // The camera keeps only the middle event, the list shows only that event, and delete hides
        // once the mode ends.
        assertEquals(1, SimCamera.find(DID).getEventCount());
        assertEquals(1717156800L, SimCamera.find(DID).getEventTime(0));
        assertEquals(asList(time(1717156800)), Screens.texts(rows(evt)));
        assertEquals(View.GONE, delete.getVisibility());
    }

    /**
     * Saves the camera, launches the live view and waits for Connected. It then clicks button and
     * waits until the live view has started an activity, which screens.next() opens and returns.
     */
    private Activity open(int button) throws Exception {
        Screens.saveCamera(DID, "123456", "Rex");
        Activity live = screens.launch();
        TextView state = live.findViewById(R.id.live_state);
        Screens.waitFor("connected", () -> "Connected".contentEquals(state.getText()), 15000);
        Screens.click(live, button);
        Screens.waitFor("next screen", () -> shadowOf(live).peekNextStartedActivity() != null, 15000);
        return screens.next();
    }

    /**
     * A ListView has child views only after layout, so the list is laid out at 480 by 4000 pixels
     * to make every row of these short lists a child; without this, getChildAt returns null.
     */
    private static ListView rows(Activity activity) {
        ListView list = activity.findViewById(R.id.strlist);
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static TextView row(ListView list, int position) {
        // Converts an adapter position to a child index; a position that is not on screen gives
        // null.
        return (TextView) list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static ListView networks(Activity wlan) {
        ListView list = wlan.findViewById(R.id.strlist);
        // Waits until the adapter holds the three networks, then lays the rows out.
        Screens.waitFor("networks", () -> list.getAdapter().getCount() == 3, 15000);
        return rows(wlan);
    }

    /** Taps Neighbor, types the password and saves; returns the dialog's security field. */
    private static TextView askPassword(ListView list, String password) {
        // Neighbor is row 2, the secured network; each call opens a fresh password dialog.
        list.performItemClick(list.getChildAt(2), 2, 2);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Neighbor", shadowOf(ask).getTitle().toString());
        ((TextView) ask.findViewById(R.id.edittextpwd)).setText(password);
        press(ask);
        // Read after the save, so it reports the security field as the dialog left it.
        return ask.findViewById(R.id.editsecurity);
    }

    /** Presses the dialog's positive button; its listener runs from the looper. */
    private static void press(AlertDialog dialog) {
        dialog.getButton(BUTTON_POSITIVE).performClick();
        Screens.idle(0);
    }

    private static void tap(Activity evt, int position) {
        ListView list = rows(evt);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private static AlertDialog dialog(Activity activity, int message) {
        String text = activity.getString(message);
        // Passes only when the newest dialog is showing and has exactly this message; an older or
        // hidden dialog does not count. Returns that dialog.
        Screens.waitFor(text, () -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() && text.contentEquals(shadowOf(latest).getMessage());
        }, 15000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String time(long seconds) {
        // Seconds are multiplied by 1000 for Date and formatted in the JVM's default zone, as the
        // event list shows them; for example, time(60) is one minute after the epoch in that zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
    }
}
