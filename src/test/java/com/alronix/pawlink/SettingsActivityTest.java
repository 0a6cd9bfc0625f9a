/*
 * Opens SettingsActivity the way the live view does and checks its pages against SimCamera, which
 * holds each camera's settings. Every test saves a camera row, launches the app, waits until the
 * live view reads "Connected", taps the live-view button that leads to Settings, and then drives
 * the pages through Screens. choose() handles the option lists: it waits for the camera's current
 * value to be marked, picks another option, applies it and reads the new value back from the
 * camera. The other tests cover the password form, an offline camera, the firmware check and
 * upgrade countdown, the QR code image and file, the about page and the reset result.
 */
package com.alronix.pawlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alronix.pawlink.stubs.SimCamera;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.prirotro.util.DatabaseHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;

/** SettingsActivity as the live view opens it: its views read, mark and set the camera's settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * In these tests this camera connects with password 123456 and reports firmware 1.2.3 as up to
     * date.
     */
    private static final String DID1 = "PAWL-000001-ABCDE";
    /**
     * This camera connects with mypassword12, reports the nickname Bella, and has firmware 1.3.0
     * on offer.
     */
    private static final String DID2 = "PAWL-000002-FGHIJ";
    /**
     * OPTS[i] and MARKS[i] are a pair: the row for option i and its check mark.
     */
    private static final int[] OPTS = {R.id.layout_opt1, R.id.layout_opt2, R.id.layout_opt3, R.id.layout_opt4, R.id.layout_opt5, R.id.layout_opt6};
    private static final int[] MARKS = {R.id.accessory1, R.id.accessory2, R.id.accessory3, R.id.accessory4, R.id.accessory5, R.id.accessory6};

    @Rule
    public final Screens screens = new Screens();
    /**
     * Set by live() for each test and read back by row().
     */
    private long rowId;

    /** Saves the camera, opens the live view, lets it connect and taps button there. */
    private Activity live(String did, String pwd, String name, int button) throws Exception {
        rowId = Screens.saveCamera(did, pwd, name);
        Activity live = screens.launch();
        Screens.waitFor("connected", () -> text(live, R.id.live_state).equals("Connected"), 15000);
        Screens.idle(1000); // the live view's firmware check reply lands there, not in Settings
        // With button 0 the test stays on the live view, as the firmware test needs.
        if (button != 0) {
            Screens.click(live, button);
        }
        return live;
    }

    /** Settings' main list opened from the live view of camera 1. */
    private Activity settings() throws Exception {
        live(DID1, "123456", "Rex", R.id.live_settings);
        // Follows the Intent that the live view's settings button started.
        return screens.next();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void waitText(Activity a, int id, String expected) {
        // The null check keeps the wait polling while the page still has no such view.
        Screens.waitFor(expected, () -> a.findViewById(id) != null && text(a, id).equals(expected), 15000);
    }

    /** The index of the marked option, -1 when none is. */
    private static int mark(Activity a) {
        for (int i = 0; i < MARKS.length; i++) {
            // The first visible mark wins; the result is an index into OPTS.
            if (a.findViewById(MARKS[i]).getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        return -1;
    }

    /** Waits until the camera's value (was) is marked, picks option opt, applies it and checks the camera took it. */
    private static void choose(Activity s, String labels, int was, int opt, IntSupplier camera) {
        // The labels must appear as one run in layout order, joined by " | ". The whole screen
        // text is the failure message.
        assertTrue(Screens.shown(s), Screens.shown(s).contains(labels));
        // The mark appears only after the camera has replied with its value.
        Screens.waitFor("mark " + was, () -> mark(s) == was, 15000);
        Screens.click(s, OPTS[opt]);
        // A click marks the option at once, before anything is applied.
        assertEquals(opt, mark(s));
        Screens.click(s, R.id.layout_apply);
        // Apply returns to the main list, which is recognised by layout_about being present.
        Screens.waitFor("main list", () -> s.findViewById(R.id.layout_about) != null, 15000);
        // The option index is the camera's value. Picking Rat at index 5 must leave the ringtone
        // at 5.
        assertEquals(labels, opt, camera.getAsInt());
    }

    private String row(String column) throws Exception {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The row id is cast to int because the query takes an int.
        try (Cursor c = db.query((int) rowId)) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndexOrThrow(column));
        } finally {
            db.close();
        }
    }

    @Test
    public void ringtoneIsReadPlayedAndSet() throws Exception {
        Activity s = settings();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener is registered before the click so that the player made by the choice is
        // captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Uri rat = Uri.parse("android.resource://" + s.getPackageName() + "/" + R.raw.rat);
        // Gives the shadow player a length of 600000 ms and a preparation delay of 0 ms for the
        // rat sound, so it can prepare and start that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s, rat), new ShadowMediaPlayer.MediaInfo(600000, 0));
        ((AudioManager) s.getSystemService(AudioManager.class)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Screens.click(s, R.id.layout_ringtone);
        // The camera starts on Meow 1 (index 1), and the test picks Rat (index 5).
        choose(s, "Bird | Meow 1 | Meow 2 | Meow 3 | Plastic bag | Rat", 1, 5, SimCamera.find(DID1)::getRingtone);
        // Choosing Rat makes exactly one player, set to the raw rat resource and left started.
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(s, rat), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void speedVolumeQualityAndReminderAreReadAndSet() throws Exception {
        // live_speed opens Settings directly on the speed list, not on the main list.
        live(DID1, "123456", "Rex", R.id.live_speed);
        Activity s = screens.next();
        SimCamera cam = SimCamera.find(DID1);
        choose(s, "Slow | Fast | OK", 0, 1, cam::getSpeed);
        Screens.click(s, R.id.layout_volume);
        // Each list is opened from the main list, and its marked index is the camera's current
        // value.
        choose(s, "Low | Medium | High | OK", 2, 0, cam::getVolume);
        Screens.click(s, R.id.layout_quality);
        choose(s, "Video quality | Standard | High | OK", 4, 2, cam::getQuality);
        Screens.click(s, R.id.layout_reminder);
        Screens.click(s, R.id.layout_apply); // before the camera's reply: nothing is written
        // The early apply leaves the reminder list open, so choose still finds its labels and
        // waits for the mark of 1.
        choose(s, "Connection reminder | Off | On | OK", 1, 0, cam::getReminder);
    }

    @Test
    public void changePasswordWarnsThenChangesCameraAndRow() throws Exception {
        Activity s = settings();
        Screens.click(s, R.id.layout_changpwd);
        String invalid = s.getString(R.string.invalid_pwd), weak = s.getString(R.string.make_pwd_security);
        // Each row holds the old password, the new one, the confirmation and the hint expected. An
        // empty old password or a mismatch gives invalid_pwd, twelve digits or six characters give
        // the weak warning, the old password 000000 is refused by the camera, and the last row
        // succeeds.
        String[][] cases = {
            {"", "abcdef123456", "abcdef123456", invalid},
            {"123456", "abcdef123456", "abcdef654321", invalid},
            {"123456", "123456789012", "123456789012", weak},
            {"123456", "abc123", "abc123", weak},
            {"000000", "abcdef123456", "abcdef123456", s.getString(R.string.failed_change_pwd)},
            {"123456", "abcdef123456", "abcdef123456", s.getString(R.string.change_pwd_success)},
        };
        for (String[] c : cases) {
            // The camera keeps 123456 until the last case, so each earlier case is checked to have
            // changed nothing.
            assertEquals("123456", SimCamera.find(DID1).getPassword());
            ((EditText) s.findViewById(R.id.edit_oldpwd)).setText(c[0]);
            ((EditText) s.findViewById(R.id.edit_newpwd)).setText(c[1]);
            ((EditText) s.findViewById(R.id.edit_confirm)).setText(c[2]);
            Screens.click(s, R.id.layout_apply);
            waitText(s, R.id.text_hint, c[3]);
            // Apply on the hint returns to the form after a failed case and to the main list after
            // the success.
            Screens.click(s, R.id.layout_apply);
        }
        assertTrue(Screens.shown(s), s.findViewById(R.id.layout_about) != null);
        assertEquals("abcdef123456", SimCamera.find(DID1).getPassword());
        // The new password is stored in the camera's database row as well.
        assertEquals("abcdef123456", row("cam_pwd"));
    }

    @Test
    public void cameraOfflineWarnsAndReturnsToMain() throws Exception {
        Activity s = settings();
        // The camera goes offline only after Settings is open, so the volume request itself is the
        // one that fails.
        SimCamera.find(DID1).setOnline(false);
        Screens.click(s, R.id.layout_volume);
        waitText(s, R.id.text_hint, s.getString(R.string.connect_fail));
        // Apply on the failure hint returns to the main list.
        Screens.click(s, R.id.layout_apply);
        assertTrue(Screens.shown(s), s.findViewById(R.id.layout_about) != null);
    }

    @Test
    public void firmwareUpToDate() throws Exception {
        Activity s = settings();
        Screens.click(s, R.id.layout_chkupgrade);
        waitText(s, R.id.text_hint, "Firmware 1.2.3 is up to date.");
        assertEquals("OK", text(s, R.id.text_apply));
        Screens.click(s, R.id.layout_apply);
        // On the up-to-date page, OK finishes Settings itself.
        assertTrue(s.isFinishing());
    }

    @Test
    public void newFirmwareIsOfferedAndInstalledWithCountdown() throws Exception {
        Activity live = live(DID2, "mypassword12", "Bella", 0);
        // peekNextStartedActivity leaves the Intent queued, so screens.next() can still follow it.
        Screens.waitFor("new version prompt", () -> shadowOf(live).peekNextStartedActivity() != null, 15000);
        Activity s = screens.next();
        // The view extra names the page that Settings opens on.
        assertEquals(SettingsActivity.SETTING_VIEW_TYPE_NEWVERSION, s.getIntent().getIntExtra("view", -1));
        Screens.click(s, R.id.layout_upgrade);
        waitText(s, R.id.text_hint, "Firmware 1.3.0 is available.\nSmoother laser play.");
        assertEquals("Upgrade", text(s, R.id.text_apply));
        Screens.click(s, R.id.layout_apply);
        // Apply swaps the button for the wait hint and a countdown that starts at 90.
        assertEquals(s.getString(R.string.wait_upgrade), text(s, R.id.text_hint));
        assertEquals(View.VISIBLE, s.findViewById(R.id.layout_waittick).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.layout_apply).getVisibility());
        assertEquals("90", text(s, R.id.text_wait));
        // The camera reports 1.3.0 while the countdown is still running.
        Screens.waitFor("upgrade", () -> "1.3.0".equals(SimCamera.find(DID2).getFirmwareCurrent()), 15000);
        // The countdown moves with real time, so waitFor's sleeps are needed to reach 87, three
        // steps below 90.
        waitText(s, R.id.text_wait, "87");
        assertEquals(View.VISIBLE, s.findViewById(R.id.layout_waittick).getVisibility());
    }

    @Test
    public void qrCodeOfTheDidIsShownAndSaved() throws Exception {
        // External storage is marked as mounted before Settings opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity s = settings();
        Screens.click(s, R.id.layout_qrcode);
        Bitmap qr = ((BitmapDrawable) ((ImageView) s.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        int w = qr.getWidth();
        // The bitmap is read as a square of width w.
        int[] pixels = new int[w * w];
        qr.getPixels(pixels, 0, w, 0, 0, w, w);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, w, pixels)));
        // PURE_BARCODE tells ZXing that the image holds only the code, so the reader does not
        // search for it.
        assertEquals(DID1, new QRCodeReader().decode(image, Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
        Screens.click(s, R.id.layout_apply);
        assertTrue(s.isFinishing());
        // The media-scanner broadcast carries the saved file's path; get() fails when none was
        // sent.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        File file = new File(scan.getData().getPath());
        assertTrue(file.getPath(), file.getPath().startsWith(Environment.getExternalStorageDirectory() + "/PawLink/snapshot/"));
        try (FileInputStream in = new FileInputStream(file)) {
            // The first two bytes must be 0xFF 0xD8, the JPEG start-of-image marker.
            assertEquals(0xFFD8, in.read() << 8 | in.read());
        }
    }

    @Test
    public void aboutShowsVersionAndSavesTheCameraNickname() throws Exception {
        // The row is saved as Dog, but this camera reports the nickname Bella.
        live(DID2, "mypassword12", "Dog", R.id.live_settings);
        Activity s = screens.next();
        Screens.click(s, R.id.layout_about);
        assertEquals("PawLink version 1.0", text(s, R.id.about_text));
        assertEquals("Connected to Dog", text(s, R.id.about_hint));
        // The about hint first shows the saved name and then the camera's nickname, and the row
        // takes the new name.
        waitText(s, R.id.about_hint, "Connected to Bella");
        assertEquals("Bella", row("cam_name"));
    }

    @Test
    public void resetReturnsResetApp() throws Exception {
        Activity s = settings();
        Screens.click(s, R.id.layout_reset);
        assertEquals(s.getString(R.string.hint_reset), text(s, R.id.text_hint));
        Screens.click(s, R.id.layout_apply);
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // Settings finishes with RESULT_OK and the extra resetapp set to 1.
        assertEquals(1, shadowOf(s).getResultIntent().getIntExtra("resetapp", 0));
    }
}
