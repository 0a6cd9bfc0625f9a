/*
 * Pins the behaviour of helpers and records the screens rely on, calling each one directly without
 * launching activities. Util covers DID comparison, byte and word packing, files and snapshot
 * paths, shared settings and density conversion. CalendarUtil formats and parses dates in the
 * default zone. AsyncImageLoader caches a decoded bitmap and calls back once per miss. The SDK
 * records decode, size buffers and keep flags, and JoystickView turns touches into angle, power
 * and direction callbacks plus a reset on a double tap at the centre.
 */
package com.alronix.pawlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.prirotro.adpl.DeviceInfo;
import com.prirotro.adpl.OnetEvtInfo;
import com.prirotro.adpl.PCSInfo;
import com.prirotro.adpl.QRCodeInfo;
import com.prirotro.adpl.SessionInfo;
import com.prirotro.adpl.WLANInfo;
import com.prirotro.util.AsyncImageLoader;
import com.prirotro.util.CalendarUtil;
import com.prirotro.util.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Rules the jobs rest on: Util, CalendarUtil, AsyncImageLoader, the SDK records and JoystickView. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void utilComparesDidsIgnoringCaseAndDashes() {
        // Case and dashes are ignored, so the dashed and plain forms match; any other differing
        // character fails.
        assertTrue(Util.CompareDID("PAWL-000001-ABCDE", "pawl-000001-abcde"));
        assertTrue(Util.CompareDID("PAWL-000001-ABCDE", "PAWL000001ABCDE"));
        assertFalse(Util.CompareDID("PAWL-000001-ABCDE", "PAWL-000002-ABCDE"));
        assertFalse(Util.CompareDID("PAWL000001ABCDE", "PAWL-000001-ABCDX"));
    }

    @Test
    public void utilConvertsIntsBytesAndWords() {
        // intToBytes puts the high byte first, and byteToInt reverses it, so 0xCAFEBABE
        // round-trips.
        assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78}, Util.intToBytes(0x12345678));
        assertEquals(0xCAFEBABE, Util.byteToInt(Util.intToBytes(0xCAFEBABE)));
        // Reading -1 as unsigned gives 2^32 - 1.
        assertEquals(4294967295L, Util.getUnsignedInt(-1));
        // GetHiWord takes the upper 16 bits and GetLoWord the lower 16, both unsigned, so
        // 0xFFFF0001 gives 0xFFFF and not -1.
        assertEquals(0x1234, Util.GetHiWord(0x12345678));
        assertEquals(0x5678, Util.GetLoWord(0x12345678));
        assertEquals(0xFFFF, Util.GetHiWord(0xFFFF0001));
        assertTrue(Util.isInteger("-42"));
        assertFalse(Util.isInteger("4x2"));
        assertEquals("abc", Util.removeChar("a-b-c", '-'));
        // The literal is used only for its length: the SHA-1 code must be 40 hex characters long.
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709".length(), Util.genSHA1Code("DID", "pwd").length());
        // xhdpi sets density 2, so 100 px is 50 dp and 50 dp is 100 px.
        RuntimeEnvironment.setQualifiers("xhdpi");
        assertEquals(50, Util.px2dip(RuntimeEnvironment.getApplication().getResources(), 100));
        assertEquals(100, Util.dip2px(RuntimeEnvironment.getApplication().getResources(), 50));
    }

    @Test
    public void utilFileHelpers() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a/b");
        // Missing parents are created too, so both a and b are made.
        assertTrue(Util.createDirIfNotExists(dir.getPath()));
        assertTrue(dir.isDirectory());
        File file = new File(dir, "snap.jpg");
        assertFalse(Util.fileExists(file.getPath()));
        new FileOutputStream(file).close();
        assertTrue(Util.fileExists(file.getPath()));
        // fileExists is false for a directory, true only for an existing file.
        assertFalse(Util.fileExists(dir.getPath()));
        // getFileName drops the directory and the extension; a name with no dot gives null.
        assertEquals("snap", Util.getFileName(file.getPath()));
        assertNull(Util.getFileName("noextension"));
        assertTrue(Util.deleteFile(file.getPath()));
        assertFalse(Util.fileExists(file.getPath()));
        String path = Util.getSnapshotPath("PawLink", "DID1", false);
        // The path runs under the app folder and the DID, then a date folder of two, two and four
        // digits, then a six-digit .jpg name. With true, only the folder is returned, ending in a
        // slash.
        assertTrue(path, path.matches(".*/PawLink/DID1/\\d\\d-\\d\\d-\\d{4}/\\d{6}\\.jpg"));
        assertTrue(Util.getSnapshotPath("PawLink", "DID1", true).endsWith("/"));
    }

    @Test
    public void utilSharedSettings() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // A missing string reads as empty, and a missing int reads as the given default.
        assertEquals("", Util.getSharedString(ctx, "missing"));
        assertEquals(7, Util.getSharedInt(ctx, "missing", 7));
        Util.setSharedString(ctx, "k", "v");
        Util.setSharedInt(ctx, "n", 3);
        // 1L << 40 does not fit in an int, so the long must round-trip without truncation.
        Util.setSharedLong(ctx, "l", 1L << 40);
        assertEquals("v", Util.getSharedString(ctx, "k"));
        assertEquals(3, Util.getSharedInt(ctx, "n"));
        assertEquals(1L << 40, Util.getSharedLong(ctx, "l"));
    }

    @Test
    public void calendarUtilFormatsAndParses() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the milliseconds, so the parsed seconds match the date exactly.
        c.clear();
        c.set(2024, Calendar.MARCH, 5, 7, 8, 9);
        Date date = c.getTime();
        // The formatting helpers drop seconds; only convertDateStringToLong reads them.
        assertEquals("2024-03-05 07:08", CalendarUtil.convertDateTimeToString(date));
        assertEquals("2024-03-05", CalendarUtil.convertDateToString(date));
        assertEquals("07:08", CalendarUtil.convertTimeToString(date));
        assertEquals("05", CalendarUtil.getDayString(date));
        assertEquals(date.getTime() / 1000, CalendarUtil.convertDateStringToLong("2024-03-05 07:08:09"));
        // Unparseable input gives 0 instead of throwing.
        assertEquals(0, CalendarUtil.convertDateStringToLong("not a date"));
        Calendar first = Calendar.getInstance();
        first.setTime(new CalendarUtil().getFirstDayOfWeek());
        // getFirstDayOfWeek lands on a Sunday, getMondayOFWeek on a Monday and getFirstDayOfMonth
        // on day 1.
        assertEquals(Calendar.SUNDAY, first.get(Calendar.DAY_OF_WEEK));
        first.setTime(new CalendarUtil().getMondayOFWeek());
        assertEquals(Calendar.MONDAY, first.get(Calendar.DAY_OF_WEEK));
        first.setTime(new CalendarUtil().getFirstDayOfMonth());
        assertEquals(1, first.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void asyncImageLoaderMissCallsBackThenHits() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "img.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        AsyncImageLoader loader = new AsyncImageLoader();
        final List<Object> loaded = new ArrayList<>();
        AsyncImageLoader.ImageCallback callback = (bitmap, tag) -> {
            loaded.add(tag);
            loaded.add(bitmap);
        };
        // A miss returns null, decodes in the background and calls back with the tag and the
        // bitmap; sample size 2 halves the 40 by 20 image to width 20.
        assertNull(loader.loadBitmap("row1", file.getPath(), 2, callback));
        Screens.waitFor("the image", () -> loaded.size() == 2, 5000);
        assertEquals("row1", loaded.get(0));
        Bitmap bitmap = (Bitmap) loaded.get(1);
        assertEquals(20, bitmap.getWidth());
        // A hit returns the cached bitmap at once and does not call back, so loaded stays at two
        // entries.
        assertSame(bitmap, loader.loadBitmap("row2", file.getPath(), 2, callback));
        assertEquals(2, loaded.size());
        // a reload recycles the cached bitmap; a load before it ends must not get the recycled one
        assertNull(loader.loadBitmap("row3", file.getPath(), true, 40, 20, callback));
        // The overload with true and an exact size answers null and recycles the cached bitmap
        // straight away.
        assertTrue(bitmap.isRecycled());
        Bitmap during = loader.loadBitmap("row4", file.getPath(), 2, callback);
        assertTrue(during == null || !during.isRecycled());
        // If row4 missed, it calls back too, so six entries are expected (row3 and row4); on a
        // hit, only row3 calls back, giving four.
        Screens.waitFor("the reloads", () -> loaded.size() == (during == null ? 6 : 4), 5000);
        Bitmap cached = loader.loadBitmap("row5", file.getPath(), 2, callback);
        // ReleaseCache recycles the bitmap the cache holds.
        loader.ReleaseCache();
        assertTrue(cached.isRecycled());
    }

    @Test
    public void sdkRecordsHoldTheirRules() throws Exception {
        PCSInfo pcs = new PCSInfo();
        // getShortDir keeps the last segment of dir; type was absent, so it stays null, and input
        // that is not JSON makes Decode return false.
        assertTrue(pcs.Decode("{\"access_token\":\"a\",\"user\":\"u\",\"dir\":\"/apps/pawlink\"}"));
        assertEquals("pawlink", pcs.getShortDir());
        assertNull(pcs.getType());
        assertFalse(pcs.Decode("not json"));
        // Encode puts the secret under client_security and leaves type out when it has none.
        JSONObject encoded = new JSONObject(pcs.Encode("id", "secret"));
        assertEquals("a", encoded.optString("access_token"));
        assertEquals("secret", encoded.optString("client_security"));
        assertFalse(encoded.has("type"));

        QRCodeInfo qr = new QRCodeInfo();
        // Capacity is the size squared, so 33 gives 1089. The same size returns the same buffer; a
        // new size replaces it and updates getSize.
        ByteBuffer buffer = qr.CreateByteBuffer(33);
        assertEquals(1089, buffer.capacity());
        assertSame(buffer, qr.CreateByteBuffer(33));
        assertEquals(25 * 25, qr.CreateByteBuffer(25).capacity());
        assertEquals(25, qr.getSize());

        // 100 of 1000 counts as full and 101 does not; a total of 0 never counts as full.
        assertTrue(new DeviceInfo("m", "v", 1, 1, 100, 1000, 6).isMemoryFull());
        assertFalse(new DeviceInfo("m", "v", 1, 1, 101, 1000, 6).isMemoryFull());
        assertFalse(new DeviceInfo("m", "v", 1, 1, 0, 0, 6).isMemoryFull());
        assertFalse(new DeviceInfo().isExtStorageExist());

        SessionInfo session = new SessionInfo();
        // setRecord(5) reads back as 1 and setLocalRecord(1) as 0x1000. Clearing record leaves the
        // local value untouched, so the two are kept apart.
        session.setRecord(5);
        session.setLocalRecord(1);
        assertEquals(1, session.getRecord());
        assertEquals(0x1000, session.getLocalRecord());
        session.setRecord(0);
        assertEquals(0, session.getRecord());
        assertEquals(0x1000, session.getLocalRecord());
        session.setPTZState(1);
        session.setLightingState(0);
        assertTrue(session.getPTZState() != 0 && session.getLightingState() == 0);

        // Time is read as unsigned seconds and turned into milliseconds: -1 gives (2^32 - 1) ×
        // 1000, and 60 gives 60000.
        assertEquals(4294967295000L, new OnetEvtInfo(-1, 0, 0, 0, 0).getTime());
        assertEquals(60000L, new OnetEvtInfo(60, 0, 0, 0, 0).getTime());

        assertEquals("WPA2/AES", new WLANInfo("n", 1, WLANInfo.kWifiEncryptWPA2AES, 50, 0).GetEncryptStr());
        assertEquals("WEP", new WLANInfo("n", 1, WLANInfo.kWifiEncryptWEP, 50, 0).GetEncryptStr());
        // An unknown encryption code reads as None.
        assertEquals("None", new WLANInfo("n", 1, 99, 50, 0).GetEncryptStr());
    }

    @Test
    public void joystickReportsAnglePowerAndDirection() {
        JoystickView stick = new JoystickView(RuntimeEnvironment.getApplication());
        // Measured unspecified, the view picks its own size; it is laid out square and drawn once
        // before any touch.
        stick.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int size = stick.getMeasuredWidth();
        assertTrue(size > 0);
        stick.layout(0, 0, size, size);
        stick.draw(new Canvas(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)));
        final List<int[]> moves = new ArrayList<>();
        final int[] resets = {0};
        stick.setOnJoystickMoveListener(new JoystickView.OnJoystickMoveListener() {
            public void onValueChanged(int angle, int power, int direction) {
                moves.add(new int[] {angle, power, direction});
            }
            public void onJoyStickMove(double dirx, double diry) {
            }
            public void onJoyStickReset() {
                resets[0]++;
            }
        }, 1000);
        int c = size / 2;

        // The top centre gives angle 0, full power 100 and direction FRONT; releasing reports all
        // zeros.
        touch(stick, MotionEvent.ACTION_DOWN, c, 0);
        assertArrayEquals(new int[] {0, 100, JoystickView.FRONT}, moves.get(moves.size() - 1));
        touch(stick, MotionEvent.ACTION_UP, c, 0);
        assertArrayEquals(new int[] {0, 0, 0}, moves.get(moves.size() - 1));

        // The bottom centre gives angle ±180 and direction BOTTOM.
        touch(stick, MotionEvent.ACTION_DOWN, c, size);
        int[] down = moves.get(moves.size() - 1);
        assertEquals(180, Math.abs(down[0]));
        assertEquals(JoystickView.BOTTOM, down[2]);
        touch(stick, MotionEvent.ACTION_UP, c, size);

        // The movement radius is half of half the size; for size 200 it is 50, and a touch 25 px
        // right of centre gives angle 90 and power 100 × 25 / 50 = 50.
        int radius = (int) ((size / 2) * 0.50);
        touch(stick, MotionEvent.ACTION_DOWN, c + radius / 2, c);
        int[] half = moves.get(moves.size() - 1);
        assertEquals(90, half[0]);
        assertEquals(100 * (radius / 2) / radius, half[1]);
        touch(stick, MotionEvent.ACTION_UP, c, 0);

        // The first tap and release at the centre fires no reset; a second one counts exactly one.
        touch(stick, MotionEvent.ACTION_DOWN, c, c);
        touch(stick, MotionEvent.ACTION_UP, c, c);
        assertEquals(0, resets[0]);
        touch(stick, MotionEvent.ACTION_DOWN, c, c);
        touch(stick, MotionEvent.ACTION_UP, c, c);
        assertEquals(1, resets[0]);
    }

    private static void touch(JoystickView stick, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // No looper idle follows, because each assertion reads the listener's record straight
        // after onTouchEvent returns.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        stick.onTouchEvent(event);
        event.recycle();
    }
}
