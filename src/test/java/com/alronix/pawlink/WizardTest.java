/*
 * Walks WizardActivity through each way of adding a camera, from the app's first screen to the
 * saved camera. SimCamera answers for the cameras, CameraApServer serves the camera's access-point
 * requests, and ShadowJniIntf reports whether smart config is running. Each test starts from a
 * fresh install, so launch() lands on the wizard. Steps move by clicks and are recognised by the
 * top hint text. Screens that the wizard starts are opened with screens.next() and closed with
 * screens.close(), which hands their result back when one was requested. The helpers chain:
 * apList() runs smartConfigNotFound(), which runs smartConfig(), and each of these keeps the
 * wizard in w.
 */
package com.alronix.pawlink;

import static com.alronix.pawlink.Screens.click;
import static com.alronix.pawlink.Screens.idle;
import static com.alronix.pawlink.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.alronix.pawlink.stubs.CameraApServer;
import com.alronix.pawlink.stubs.ShadowJniIntf;
import com.alronix.pawlink.stubs.SimCamera;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.prirotro.adpl.WLANInfo;
import com.prirotro.util.DatabaseHelper;
import com.prirotro.util.Util;
import com.prirotro.widget.EditTextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 6: the wizard's add-camera paths, from the app's start to the saved camera. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    /**
     * The timeout in milliseconds given to every waitFor in this class.
     */
    private static final long T = 15000;
    /**
     * The same BSSID is used in the phone's connection info and in its scan result, so the two
     * describe one network.
     */
    private static final String BSSID = "02:00:00:00:00:01";
    private final JCameraApp app = (JCameraApp) RuntimeEnvironment.getApplication();
    @Rule
    public final Screens screens = new Screens();
    private final CameraApServer apServer = new CameraApServer();
    /**
     * Set by launch() and used by all the helpers as the wizard screen.
     */
    private Activity w;

    @After
    public void tearDown() {
        // Runs after every test, including those that never started the server.
        apServer.stop();
    }

    @Test
    public void smartConfigAddsTheCameraAndOpensLiveView() throws Exception {
        smartConfig("homenet2024");
        waitHint(w, R.string.alronix_found_did);
        // The DID of the camera that was found is shown in the bottom hint.
        assertEquals("PAWL-000003-KLMNO", text(w, R.id.btm_hint));
        click(w, R.id.apply);
        SimCamera cam = SimCamera.find("PAWL-000003-KLMNO");
        // The camera's default password is accepted, and the wizard then asks for a new one. By
        // this step the camera has also received a time zone of the form GMT+hh:mm.
        devicePassword("123456", R.string.change_def_pwd);
        assertTrue(cam.getTimezoneZone(), cam.getTimezoneZone().matches("GMT[+-]\\d\\d:\\d\\d"));
        // The two fields take the new password and its confirmation.
        type(WizardActivity.VIEW_CTLID_PWD, "abcdef123456");
        type(WizardActivity.VIEW_CTLID_PWD2, "abcdef123456");
        click(w, R.id.apply);
        waitHint(w, R.string.name_your_pet);
        // The camera already holds the new password when the naming step appears.
        assertEquals("abcdef123456", cam.getPassword());
        type(WizardActivity.VIEW_CTLID_NAME, "Milo");
        click(w, R.id.apply);
        waitFor("success", () -> hint(w).equals(w.getString(R.string.hint_success, "Milo")), T);
        assertEquals("Milo", cam.getNickname());
        assertEquals(w.getString(R.string.start), text(w, R.id.apply));

        // Start finishes the wizard and opens LiveActivity focused on camera 0.
        click(w, R.id.apply);
        assertTrue(w.isFinishing());
        Intent live = shadowOf(w).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(0, live.getIntExtra("focused", -1));
        assertEquals(1, app.GetCameraList().size());
        JCamera saved = app.GetCamera(0);
        assertEquals(Arrays.asList("PAWL-000003-KLMNO", "abcdef123456", "Milo"),
                Arrays.asList(saved.getDID(), saved.getPassword(), saved.getName()));
        DatabaseHelper db = new DatabaseHelper(app);
        Cursor c = db.loadAll();
        assertTrue(c.getCount() == 1 && c.moveToFirst());
        // loadAll's columns are the id, name, DID and password, in that order, and the id equals
        // the camera's unique id in the app.
        assertEquals(Arrays.asList(saved.getUniqueId(), "Milo", "PAWL-000003-KLMNO", "abcdef123456"),
                Arrays.asList(c.getLong(0), c.getString(1), c.getString(2), c.getString(3)));
        c.close();
        db.close();
    }

    @Test
    public void smartConfigCountdownEndStopsTheSearch() {
        smartConfig("wrongpass");
        String waiting = w.getString(R.string.alronix_connecting);
        // Each direct onTimer() call is one countdown step; the loop stops as soon as the hint
        // leaves the waiting text, and 60 calls is the limit.
        for (int i = 0; i < 60 && waiting.equals(hint(w)); i++) {
            ((WizardActivity) w).onTimer();
        }
        waitHint(w, R.string.alronix_not_found);
        assertFalse(ShadowJniIntf.isSmartConfigRunning());
        // When the search ends, smart config is stopped and the keep-screen-on flag is cleared
        // from the window.
        assertEquals(0, w.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void lanSearchListsCamerasAndTakesTheNickname() {
        launch();
        // No on the first question leads to the choice between LAN search and QR scan.
        click(w, R.id.btn_no);
        Activity list = lanSearch();
        assertEquals(Arrays.asList("PAWL-000001-ABCDE", "PAWL-000002-FGHIJ"), items(list));
        // Picking row 1 finishes the list, and its camera becomes the wizard's import camera.
        pick(list, 1);
        waitHint(w, R.string.inputdevpwd);
        assertEquals("PAWL-000002-FGHIJ", app.getImportCamera().getDID());
        // This camera's password is not the default one, so the wizard goes straight to success,
        // naming the camera by the nickname it reports.
        devicePassword("mypassword12", w.getString(R.string.hint_success, "Bella"));
        assertEquals(w.getString(R.string.start), text(w, R.id.apply));
    }

    @Test
    public void wpsGuideSearchFindsTheOnlyOneCamera() {
        // With the second camera offline, the search finds exactly one camera.
        SimCamera.find("PAWL-000002-FGHIJ").setOnline(false);
        smartConfigNotFound();
        click(w, R.id.apply);
        waitHint(w, R.string.ifwpsenabled);
        click(w, R.id.btn_yes);
        assertEquals(w.getString(R.string.title_wpsmode), text(w, R.id.guide_title));
        click(w, R.id.apply);
        Activity search = screens.next();
        assertTrue(search instanceof DevListActivity);
        // The list finishes by itself when there is only one camera to choose.
        waitFor("the only one", search::isFinishing, T);
        screens.close();
        waitHint(w, R.string.alronix_found_did);
        assertEquals("PAWL-000001-ABCDE", text(w, R.id.btm_hint));
        click(w, R.id.apply);
        waitHint(w, R.string.inputdevpwd);
        assertEquals("PAWL-000001-ABCDE", app.getImportCamera().getDID());
    }

    @Test
    public void qrScanOpensPasswordEntryForTheDid() throws Exception {
        launch();
        click(w, R.id.btn_no);
        scan("PAWL-000002-FGHIJ");
        waitHint(w, R.string.inputdevpwd);
        assertEquals("PAWL-000002-FGHIJ", app.getImportCamera().getDID());
    }

    @Test
    public void cameraAccessPointJoinsHomeNet() throws Exception {
        Activity ap = apList();
        // The server lists two networks, in this order.
        assertEquals(Arrays.asList("HomeNet", "CafeFree"), ssids(ap));
        joinHomeNet(ap, "homenet2024");
        waitFor("set_wifi", ap::isFinishing, T);
        assertEquals(Activity.RESULT_OK, shadowOf(ap).getResultCode());
        assertEquals("HomeNet", SimCamera.find("PAWL-000003-KLMNO").getJoinedNetwork());
        // Closing the access-point screen returns to the wizard, which then starts a search for
        // the camera it just set up.
        screens.close();
        Activity search = screens.next();
        // The searchdid extra is the DID of the camera that joined the network.
        assertEquals("PAWL-000003-KLMNO", search.getIntent().getStringExtra("searchdid"));
        // The test gives 56 s of looper time before waiting for the search to finish;
        // nothingFoundLeadsToSupportAndAdvancedSetup gives the same time, and there the search
        // finishes with no camera.
        idle(56000);
        waitFor("found", search::isFinishing, T);
        screens.close();
        waitHint(w, R.string.alronix_found_did);
        assertEquals("PAWL-000003-KLMNO", text(w, R.id.btm_hint));
    }

    @Test
    public void unreachableAccessPointOffersRetry() throws Exception {
        Activity ap = apList();
        pick(ap, 0);
        // The server stops after a network is picked, so the request made on going back fails and
        // the retry button is shown.
        apServer.stop();
        ap.onBackPressed();
        waitHint(ap, R.string.nowifiapfound);
        assertEquals(View.VISIBLE, ap.findViewById(R.id.layout_btn).getVisibility());
        // start() returns the server's URL, which is stored again before the retry.
        Util.setSharedString(app, "ap_request_url", apServer.start());
        click(ap, R.id.apply);
        waitFor("networks again", () -> ap.findViewById(R.id.layout_list).getVisibility() == View.VISIBLE, T);
    }

    @Test
    public void passwordAndQrFailures() throws Exception {
        launch();
        click(w, R.id.btn_no);
        // A scanned text that is not valid camera info raises a toast, and the wizard stays on the
        // LAN-or-QR choice.
        scan("PAWL-000001-ABCDE-AND-MUCH-TOO-LONG");
        assertEquals(w.getString(R.string.invalid_camera_info), ShadowToast.getTextOfLatestToast());
        assertEquals(w.getString(R.string.lansearchorqr), hint(w));

        pick(lanSearch(), 0);
        SimCamera cam = SimCamera.find("PAWL-000001-ABCDE");
        cam.setOnline(false);
        // With the camera offline, the wizard shows dev_offline and changes its button to Retry,
        // which leads back to password entry.
        devicePassword("123456", R.string.dev_offline);
        assertEquals(w.getString(R.string.retry), text(w, R.id.apply));
        click(w, R.id.apply);
        waitHint(w, R.string.inputdevpwd);
        cam.setOnline(true);
        // A wrong password gives hint_failed.
        devicePassword("654321", R.string.hint_failed);
        click(w, R.id.apply);
        waitHint(w, R.string.inputdevpwd);
        devicePassword("123456", R.string.change_def_pwd);
        click(w, R.id.apply);
        // Apply with no new password typed raises the invalid_pwd toast, keeps the hint, and
        // leaves the camera's password unchanged.
        assertEquals(w.getString(R.string.invalid_pwd), ShadowToast.getTextOfLatestToast());
        assertEquals(w.getString(R.string.change_def_pwd), hint(w));
        assertEquals("123456", cam.getPassword());
    }

    @Test
    public void nothingFoundLeadsToSupportAndAdvancedSetup() throws Exception {
        Activity ap = apList();
        joinHomeNet(ap, "wrongpass");
        // The camera refuses the wrong Wi-Fi password, and the access-point screen finishes
        // anyway.
        waitFor("set_wifi refused", ap::isFinishing, T);
        screens.close();
        waitHint(w, R.string.hint_setwififailed);
        click(w, R.id.right_btn);
        // The support link starts an implicit ACTION_VIEW, which is only read here and never
        // passed to screens.next().
        Intent support = shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals(Uri.parse(w.getString(R.string.support_url)), support.getData());

        // Apply on the failure view leads back to the access-point guide.
        click(w, R.id.apply);
        ap = openApList();
        joinHomeNet(ap, "homenet2024");
        waitFor("set_wifi", ap::isFinishing, T);
        screens.close();
        // Every camera goes offline after the join succeeds, so the search that follows ends
        // without a camera and the wizard shows the failure view again.
        for (SimCamera cam : SimCamera.all()) {
            cam.setOnline(false);
        }
        Activity search = screens.next();
        idle(56000);
        waitFor("search end", search::isFinishing, T);
        screens.close();
        waitHint(w, R.string.hint_setwififailed);

        click(w, R.id.apply);
        // Apply opens the access-point guide, and its back button leads to the WPS question.
        click(w, R.id.back_btn);
        waitHint(w, R.string.ifwpsenabled);
        click(w, R.id.btn_yes);
        click(w, R.id.apply);
        // the WPS guide searches the whole LAN, not the DID of the earlier AP setup
        Activity lan = screens.next();
        // The LAN list stays open and empty, showing nodevfound.
        waitFor("no camera", () -> hint(lan).equals(lan.getString(R.string.nodevfound)), T);
        assertTrue(items(lan).isEmpty() && !lan.isFinishing());
    }

    // helpers

    private void launch() {
        w = screens.launch();
        assertTrue(w instanceof WizardActivity);
    }

    /** The phone on HomeNet; the wizard from its first question to the smart-config wait view. */
    private void smartConfig(String wifiPassword) {
        // The phone is shown as connected to a WPA2 network called HomeNet, and the wizard reads
        // the network name from it.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", BSSID, "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
        launch();
        click(w, R.id.btn_yes);
        waitHint(w, R.string.power_on_alronix);
        click(w, R.id.apply);
        waitHint(w, R.string.alronix_needs_wifi);
        // The wizard fills the network name into field VIEW_CTLID_PWD; the Wi-Fi password goes
        // into VIEW_CTLID_PWD2.
        assertEquals("HomeNet", ((EditTextView) w.findViewById(WizardActivity.VIEW_CTLID_PWD)).getText());
        type(WizardActivity.VIEW_CTLID_PWD2, wifiPassword);
        click(w, R.id.apply);
        waitHint(w, R.string.alronix_connecting);
    }

    /** Smart config with a wrong Wi-Fi password, run to its end: no camera found. */
    private void smartConfigNotFound() {
        smartConfig("wrongpass");
        // 60 s of looper time runs the search to its end without any camera being found.
        idle(60000);
        waitHint(w, R.string.alronix_not_found);
        assertEquals(w.getString(R.string.advanced_setup), text(w, R.id.apply));
    }

    /** From the not-found view through the access-point guide to ApListActivity showing the networks. */
    private Activity apList() throws Exception {
        // The server's URL is stored before the wizard starts, so the access-point screen requests
        // from it.
        Util.setSharedString(app, "ap_request_url", apServer.start());
        smartConfigNotFound();
        click(w, R.id.apply);
        // No to the WPS question leads to the access-point guide.
        click(w, R.id.btn_no);
        return openApList();
    }

    /** GUIDEOFAP -> Next: ApListActivity, once it lists the camera's networks. */
    private Activity openApList() {
        assertEquals(w.getString(R.string.title_apmode), text(w, R.id.guide_title));
        click(w, R.id.apply);
        Activity ap = screens.next();
        assertTrue(ap instanceof ApListActivity);
        // The list is ready once both networks from the server are shown.
        waitFor("networks", () -> ssids(ap).size() == 2, T);
        return ap;
    }

    private void joinHomeNet(Activity ap, String password) {
        pick(ap, 0);
        assertEquals(ap.getString(R.string.inputappwd), hint(ap));
        // Fields 3 and 4 of the access-point screen hold the network name, taken from the picked
        // row, and its password.
        assertEquals("HomeNet", ((EditTextView) ap.findViewById(3)).getText());
        ((EditTextView) ap.findViewById(4)).setText(password);
        click(ap, R.id.apply);
    }

    /** LANSEARCHQRSCAN -> LAN search: the list of the cameras found. */
    private Activity lanSearch() {
        click(w, R.id.btn_yes);
        Activity list = screens.next();
        assertTrue(list instanceof DevListActivity);
        // The choosedev hint shows once the search has listed its cameras.
        waitFor("choose", () -> hint(list).equals(list.getString(R.string.choosedev)), T);
        return list;
    }

    /** LANSEARCHQRSCAN -> ScanActivity (request 5) seeing a QR code of text, back to the wizard. */
    private void scan(String text) throws Exception {
        click(w, R.id.btn_no);
        // The scan screen is started with request code 5.
        assertEquals(5, shadowOf(w).peekNextStartedActivityForResult().requestCode);
        // The CAMERA permission is granted before the scan screen is created.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        ScanActivity scan = (ScanActivity) screens.next();
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // A 640 x 480 preview frame in NV21 layout holds 640*480 luma bytes plus half as many
        // chroma bytes, 460800 in all; the whole frame starts white.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                // Only the luma plane is drawn. The 400 x 400 code sits at x 120 and y 40, which
                // centers it: (640-400)/2 = 120 and (480-400)/2 = 40. Dark modules are 0.
                frame[(y + 40) * 640 + x + 120] = qr.get(x, y) ? 0 : (byte) 0xff;
            }
        }
        // One preview frame is delivered, and the scanner finishes with the decoded text in the
        // qrcode extra.
        shadowOf(scan.getCamera()).invokePreviewCallback(frame);
        assertTrue(scan.isFinishing() && shadowOf(scan).getResultCode() == Activity.RESULT_OK);
        assertEquals(text, shadowOf(scan).getResultIntent().getStringExtra("qrcode"));
        screens.close();
    }

    private void devicePassword(String password, int result) {
        devicePassword(password, w.getString(result));
    }

    private void devicePassword(String password, String result) {
        type(WizardActivity.VIEW_CTLID_PWD, password);
        click(w, R.id.apply);
        waitFor(result, () -> result.equals(hint(w)), T);
    }

    private void type(int id, String text) {
        ((EditTextView) w.findViewById(id)).setText(text);
    }

    /** Picks a row of the screen's list; the screen finishes with it when it is a camera. */
    private void pick(Activity a, int position) {
        ListView lv = a.findViewById(R.id.strlist);
        // The row view is taken from the adapter, and the position is passed as the item id as
        // well.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        idle(0);
        // DevListActivity finishes on a pick and is closed here; ApListActivity stays open and
        // shows its password entry instead.
        if (a instanceof DevListActivity) {
            assertTrue(a.isFinishing());
            screens.close();
        }
    }

    private static List<String> items(Activity a) {
        ListView lv = a.findViewById(R.id.strlist);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            out.add(String.valueOf(lv.getAdapter().getItem(i)));
        }
        return out;
    }

    private static List<String> ssids(Activity a) {
        ListView lv = a.findViewById(R.id.strlist);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // The access-point list holds WLANInfo items, and only their SSIDs are returned.
            out.add(((WLANInfo) lv.getAdapter().getItem(i)).GetSSID());
        }
        return out;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String hint(Activity a) {
        TextView tv = a.findViewById(R.id.top_hint);
        // Returns an empty string when the page has no top hint, so waits keep polling while the
        // layout changes.
        return tv == null ? "" : tv.getText().toString();
    }

    private static void waitHint(Activity a, int resId) {
        String want = a.getString(resId);
        waitFor(want, () -> want.equals(hint(a)), T);
    }
}
