/*
 * Runs the camera's settings as one activity that swaps layouts by view type, from the main menu
 * to sub-screens for ringtone, speaker volume, video quality, laser speed, reminders, password
 * change, firmware upgrade, QR code, reset, about, warnings, and snapshot preview and sharing.
 * Building an option screen requests an ACTION_GET_CONFIG whose native call is made in doAction.
 * The reply arrives in endAction, which marks the current choice. Apply checks the choice and
 * requests ACTION_SET_CONFIG, and a zero status in the reply returns to the main menu. mType, the
 * selection fields and mActionFlags carry state between these steps, and the progress indicator is
 * hidden once no GET or SET flag is left.
 */
package com.alronix.pawlink;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirotro.adpl.JniIntf;
import com.prirotro.adpl.QRCodeInfo;
import com.prirotro.adpl.VersionInfo;
import com.prirotro.util.DatabaseHelper;
import com.prirotro.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Extends ActionActivity, which supplies mCamera, mActionFlags, mShowProgress, the timer and the
 * action queue used here; clicks arrive through onMenuItemSelected.
 */
public class SettingsActivity extends ActionActivity {
    /**
     * View type codes read from the "view" intent extra and held in mType; buildView, onApply,
     * doAction and endAction all branch on them.
     */
    public static final int SETTING_VIEW_TYPE_MAIN          = 0;
    public static final int SETTING_VIEW_TYPE_CHANGEPWD     = 1;
    public static final int SETTING_VIEW_TYPE_CHKUPGRADE    = 2;
    public static final int SETTING_VIEW_TYPE_RINGTONE      = 3;
    public static final int SETTING_VIEW_TYPE_RESET         = 4;
    public static final int SETTING_VIEW_TYPE_ABOUT         = 5;
    public static final int SETTING_VIEW_TYPE_VOLUME        = 7;
    public static final int SETTING_VIEW_TYPE_SPEED         = 8;
    public static final int SETTING_VIEW_TYPE_QRCODE        = 9;
    public static final int SETTING_VIEW_TYPE_REMINDER      = 10;
    public static final int SETTING_VIEW_TYPE_QUALITY       = 11;
    public static final int SETTING_VIEW_TYPE_NEWVERSION    = 12;
    public static final int SETTING_VIEW_TYPE_WARNING       = 13;
    public static final int SETTING_VIEW_TYPE_SNAPSHOT      = 14;
    public static final int SETTING_VIEW_TYPE_SHARETO       = 15;

    /**
     * Package names used both to test whether a sharing app is installed and to address the share
     * intent to that app.
     */
    public static final String SHARE_APP_FACEBOOK  = "com.facebook.katana";
    public static final String SHARE_APP_TWITTER   = "com.twitter.android";
    public static final String SHARE_APP_INSTAGRAM = "com.instagram.android";

    /**
     * Header text and message for the warning view, filled by ShowWarningView just before it
     * switches views.
     */
    private String      mStrTitle;
    private String      mStrWarning;
    /**
     * View to return to when the warning's OK is pressed; a negative value makes OK call back()
     * instead.
     */
    private int         mBackType           = -1;
    private int         mType;
    /**
     * Option index last marked on each option screen; -1 means nothing is chosen yet, and
     * onApply's range checks then refuse to send it.
     */
    private int         mRingTone           = -1;
    private int         mVolume             = -1;
    private int         mSpeed              = -1;
    private int         mReminder           = -1;
    private int         mQuality            = -1;
    /**
     * Result of the last upgrade check: 0 for up to date, -1 for a failed check, otherwise the
     * packed version number that is on offer.
     */
    private int         mNewVersion         = 0;
    /**
     * Window width chosen by setSettingsContentView; the QR code bitmap is sized from it, so the
     * window must be laid out before the QR view is built.
     */
    private int         mWindowWidth        = 0;
    /**
     * Kept after the QR view is built so that Save can write the same bitmap to disk.
     */
    private Bitmap      mQRCodeBitmp        = null;
    /**
     * Snapshot file path taken from the "path" intent extra; the trash, save and share actions all
     * use it.
     */
    private String      mStrFilePath        = null;
    /**
     * Passwords stashed by onApply for doAction; the new one is also stored locally once the
     * device accepts it.
     */
    private String      mStrNewPwd;
    private String      mStrOldPwd;
    /**
     * The sound currently playing, kept so that it can be stopped before another option's sound
     * starts.
     */
    private Ringtone    mRingTonePlayer     = null;

    /**
     * True while the placeholder layout is shown; the next onTimer call builds the real view and
     * clears it.
     */
    private boolean     mPreloadLayout      = false;
    /**
     * Seconds left on the upgrade countdown; onTimer decrements it once per tick.
     */
    private int         mWaitTick           = 0;
    /**
     * mUpgrading makes ShowProcessDialog show the countdown instead of the spinner;
     * mUpgradeSuccess decides whether the countdown ends with a reconnect prompt.
     */
    private boolean     mUpgrading          = false;
    private boolean     mUpgradeSuccess     = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is fixed to landscape, so the settings window sizes computed below depend
        // only on the landscape display size.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // With no extra the activity opens on the main menu; other callers pass a type such as
        // SETTING_VIEW_TYPE_SNAPSHOT or SETTING_VIEW_TYPE_NEWVERSION.
        mType = getIntent().getIntExtra("view", SETTING_VIEW_TYPE_MAIN);
        // When a preload is needed, only a placeholder is set now and onTimer builds the real view
        // later.
        mPreloadLayout = isPreloadNeeded(mType);
        if(!mPreloadLayout) {
            buildView(mType);
        }
        else {
            buildPreloadView(mType);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground ends the settings flow through back(), so returning to the app
        // does not land on a half-finished sub-screen.
        back();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        return;
    }

    public void switchView(int type) {
        // Requests for the view that is already showing are ignored. buildView runs before mType
        // is updated, so mType still holds the old type while the new layout is being built.
        if(mType != type) {
            buildView(type);
            mType = type;
            return;
        }
    }

    public boolean isPreloadNeeded(int type) {
        // Every path returns false, the new-version type included, so onCreate goes straight to
        // buildView.
        switch(type) {
            case SETTING_VIEW_TYPE_NEWVERSION:
                return false;
        }
        return false;
    }

    public void buildPreloadView(int type) {
        // The placeholder still goes through setSettingsContentView so that the window size
        // matches the real view that replaces it.
        setSettingsContentView(R.layout.settings_preload);
    }

    public void FillBitmapRect(int[] pRectBG, int[] pRectFG, int x, int y, int rx, int ry, int w) {
        // Copies an rx-by-ry block of pixels from pRectFG into pRectBG with its top-left corner at
        // (x, y), where w is the row stride of pRectBG. There is no bounds check, so the caller
        // must make sure the block fits.
        for(int row=0; row<ry; row++) {
            for(int col=0; col<rx; col++) {
                pRectBG[(y+row)*w+(x+col)] = pRectFG[row*rx+col];
            }
        }
    }
    public Bitmap CreateBitmapFromQRCode(QRCodeInfo info, int max) {
        // A zero size or a missing module buffer yields null, and the QR view then leaves its
        // image empty.
        if(info.getSize()<=0 || info.GetByteBuffer()==null)
            return null;

        int bytesqr = 0;
        int pixelcnt = info.getSize();
        // bytesqr is 0, so this and the branch below both compute max / pixelcnt truncated. For
        // example, max 300 and 29 modules give a pixelsize of 10.
        int pixelsize = (int)(((float)(max)) / (pixelcnt + bytesqr));
        int start = 0;

        // When the modules do not divide max exactly, the leftover is split as a margin on both
        // sides. For example, 300 % 29 = 10, so start = (300 - 29*10) / 2 = 5 and the code spans
        // pixels 5 to 294.
        if((max % (pixelcnt + bytesqr)) != 0) {
            pixelsize = (int)(((float)(max)) / pixelcnt);
            start = (max - pixelcnt * pixelsize) / 2;
        }
        // The canvas is max by max and starts all white, so unset modules and the margins stay
        // white.
        int[] pbuffer = new int[max * max];
        int row, col;
        for(row=0; row<pbuffer.length; row++) {
            pbuffer[row] = Color.WHITE;
        }

        ByteBuffer buf = info.GetByteBuffer();
        // One solid black square of pixelsize by pixelsize, stamped once for each dark module.
        int[] pRect = new int[pixelsize*pixelsize];
        for(row=0; row<pRect.length; row++) {
            pRect[row] = Color.BLACK;
        }
        for (int y=0; y<pixelcnt; ++y) {
            for (int x=0; x<pixelcnt; ++x) {
                // Modules are stored row-major, one byte each, and only the lowest bit decides
                // whether the module is dark.
                if((buf.get(y*pixelcnt+x)&0x01) != 0) {
                    FillBitmapRect(pbuffer,pRect,start+x*pixelsize,start+y*pixelsize,pixelsize,pixelsize,max);
                }
            }
        }
        // The canvas is ARGB_8888 with the int array read row by row, max pixels wide.
        return Bitmap.createBitmap(pbuffer,max,max,Bitmap.Config.ARGB_8888);
    }

    boolean saveQRCode(Bitmap bitmap) {
        boolean result = false;
        // With no snapshot path nothing is written and the result is false, so onApply keeps the
        // QR view open.
        String strPath = LiveActivity.getSnapshotPath();
        if(strPath != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The QR code is encoded to JPEG at quality 100 in memory first, so the file is opened
            // only after encoding has succeeded.
            result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            if (result) {
                // try-with-resources closes the stream on both paths; any open or write failure
                // turns the result to false.
                try (FileOutputStream fs = new FileOutputStream(strPath)) {
                    fs.write(baos.toByteArray());
                    fs.flush();
                }
                catch (FileNotFoundException e) {
                    result = false;
                }
                catch (IOException e) {
                    result = false;
                }
            }
            if (result) {
                // Only a fully written file is announced to the media scanner.
                scanFileAsync(strPath);
            }
        }
        return result;
    }

    public void setSettingsContentView(int resid) {
        // The layout is set before sizing, because setLayout acts on the window that now holds the
        // new content.
        setContentView(resid);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int widthw = getResources().getDimensionPixelSize(R.dimen.setting_window_width);
        int widthd = getResources().getDimensionPixelSize(R.dimen.setting_window_width2);
        int heightw = getResources().getDimensionPixelSize(R.dimen.setting_window_height);
        int heightd = getResources().getDimensionPixelSize(R.dimen.setting_window_height_tall);
        int heightq = getResources().getDimensionPixelSize(R.dimen.setting_window_height_tall2);
        // If the default width does not fit on the screen, both the normal and the wide widths are
        // clamped to the screen width.
        if(widthw >= size.x) {
            widthd = size.x;
            widthw = widthd;
        }
        // prefer the taller window layouts when the screen has room for them
        if(heightq < size.y) {
            // The tallest layout also takes the wide width, so a tall enough screen gets the
            // largest window in both directions.
            widthw = widthd;
            heightw = heightq;
        }
        else if(heightd < size.y) {
            // Otherwise the medium-tall height is used if it fits; failing that, the default
            // height is clamped to the screen when it would reach the screen edge.
            heightw = heightd;
        }
        else if(heightw >= size.y) {
            heightw = size.y;
        }
        // The chosen size is applied to the activity window, which is why each view built through
        // this method appears as a sized window rather than full screen.
        getWindow().setLayout(widthw, heightw);
        // Saved for later use, because the QR view sizes its code at 60 percent of this width.
        mWindowWidth = widthw;
    }

    public void buildView(int type) {
        // Each branch sets a layout, wires the click targets to this activity and, for
        // device-backed screens, requests the current value from the camera.
        if(type == SETTING_VIEW_TYPE_MAIN) {
            setSettingsContentView(R.layout.settings);
            // Every row of the main menu routes back to onMenuItemSelected, which maps it to a
            // switchView call.
            int[] residlist = {R.id.btn_cancel, R.id.layout_ringtone, R.id.layout_volume, R.id.layout_quality, R.id.layout_reminder, R.id.layout_changpwd, R.id.layout_chkupgrade, R.id.layout_qrcode, R.id.layout_reset, R.id.layout_about};
            for(int i=0; i<residlist.length; i++) {
                findViewById(residlist[i]).setOnClickListener(this);
            }
        }
        else if(type == SETTING_VIEW_TYPE_CHANGEPWD) {
            setSettingsContentView(R.layout.changepwd);
            findViewById(R.id.layout_apply).setOnClickListener(this);
            findViewById(R.id.btn_cancel).setOnClickListener(this);
        }
        else if(type == SETTING_VIEW_TYPE_CHKUPGRADE) {
            setSettingsContentView(R.layout.layout_check);
            ((TextView)findViewById(R.id.text_hint)).setText(R.string.wait_check);
            findViewById(R.id.layout_apply).setOnClickListener(this);
            findViewById(R.id.btn_cancel).setOnClickListener(this);
            // mNewVersion is reset so that an earlier result cannot enable the upgrade button
            // before the new check has replied.
            mNewVersion = 0;
            // Starts the firmware check; the reply comes back to endAction as IOCTRL_UPGRADE_CHECK
            // or IOCTRL_UPGRADE_CHECK2.
            goingToDo(ActionDef.ACTION_GET_CONFIG);
        }
        else if(type == SETTING_VIEW_TYPE_NEWVERSION) {
            setSettingsContentView(R.layout.layout_newversion);
            // Upgrade moves to the check view, which starts a fresh check; Not now closes the
            // activity.
            findViewById(R.id.layout_upgrade).setOnClickListener(this);
            findViewById(R.id.layout_notnow).setOnClickListener(this);
        }
        else if(type == SETTING_VIEW_TYPE_RINGTONE) {
            setSettingsContentView(R.layout.ringtone);
            int[] residlist = {R.id.btn_cancel, R.id.layout_apply, R.id.layout_opt1, R.id.layout_opt2, R.id.layout_opt3, R.id.layout_opt4, R.id.layout_opt5, R.id.layout_opt6};
            for(int i=0; i<residlist.length; i++) {
                findViewById(residlist[i]).setOnClickListener(this);
            }
            // The current ringtone index arrives in endAction and is marked with updateRingTone.
            goingToDo(ActionDef.ACTION_GET_CONFIG);
        }
        else if(type == SETTING_VIEW_TYPE_VOLUME) {
            setSettingsContentView(R.layout.ringtone);
            int[] residlist = {R.id.btn_cancel, R.id.layout_apply, R.id.layout_opt1, R.id.layout_opt2, R.id.layout_opt3, R.id.layout_opt4, R.id.layout_opt5, R.id.layout_opt6};
            int[] textidlist = {R.id.text_opt1, R.id.text_opt2, R.id.text_opt3};
            for(int i=0; i<residlist.length; i++) {
                findViewById(residlist[i]).setOnClickListener(this);
                // The residlist order is cancel, apply, then opt1 to opt6, so i of 5 or more hides
                // opt4 to opt6 and leaves three volume choices, which matches updateVolume's three
                // marks.
                if (i >= 5)
                    findViewById(residlist[i]).setVisibility(View.GONE);
                // The first three indices are only used to label text_opt1 to text_opt3 from the
                // speaker volume strings.
                if(i < textidlist.length) {
                    ((TextView) findViewById(textidlist[i])).setText(getResources().getStringArray(R.array.speaker_vol_opts)[i]);
                }
            }
            goingToDo(ActionDef.ACTION_GET_CONFIG);
        }
        else if(type == SETTING_VIEW_TYPE_QUALITY) {
            setSettingsContentView(R.layout.ringtone);
            ((TextView)findViewById(R.id.text_header)).setText(R.string.video_quality);
            int[] residlist = {R.id.btn_cancel, R.id.layout_apply, R.id.layout_opt1, R.id.layout_opt2, R.id.layout_opt3, R.id.layout_opt4, R.id.layout_opt5, R.id.layout_opt6};
            for(int i=0; i<residlist.length; i++) {
                findViewById(residlist[i]).setOnClickListener(this);
                // The rows kept are cancel and apply (i of 1 or less), opt3 (i == 4) and opt5 (i
                // == 6). Picking them yields option indices 2 and 4, which are the values sent as
                // mQuality.
                if(i == 4 || i == 6 || i <= 1)
                    continue;
                findViewById(residlist[i]).setVisibility(View.GONE);
            }
            ((TextView)findViewById(R.id.text_opt3)).setText(getResources().getStringArray(R.array.video_quality_opts)[1]);
            ((TextView)findViewById(R.id.text_opt5)).setText(getResources().getStringArray(R.array.video_quality_opts)[2]);
            goingToDo(ActionDef.ACTION_GET_CONFIG);
        }
        else if(type == SETTING_VIEW_TYPE_SPEED) {
            setSettingsContentView(R.layout.ringtone);
            int[] residlist = {R.id.btn_cancel, R.id.layout_apply, R.id.layout_opt1, R.id.layout_opt2, R.id.layout_opt3, R.id.layout_opt4, R.id.layout_opt5, R.id.layout_opt6};
            int[] textidlist = {R.id.text_opt1, R.id.text_opt2, R.id.text_opt3};
            for(int i=0; i<residlist.length; i++) {
                findViewById(residlist[i]).setOnClickListener(this);
                // i of 4 or more hides opt3 to opt6, leaving two speed choices, and only those two
                // rows are labelled.
                if (i >= 4)
                    findViewById(residlist[i]).setVisibility(View.GONE);
                // Only two rows get labels, matching the two marks in updateSpeed and the range
                // check on mSpeed in onApply.
                if(i < 2) {
                    ((TextView) findViewById(textidlist[i])).setText(getResources().getStringArray(R.array.laser_speed_opts)[i]);
                }
            }
            goingToDo(ActionDef.ACTION_GET_CONFIG);
        }
        else if(type == SETTING_VIEW_TYPE_REMINDER) {
            setSettingsContentView(R.layout.ringtone);
            ((TextView)findViewById(R.id.text_header)).setText(R.string.connection_reminder);
            int[] residlist = {R.id.btn_cancel, R.id.layout_apply, R.id.layout_opt1, R.id.layout_opt2, R.id.layout_opt3, R.id.layout_opt4, R.id.layout_opt5, R.id.layout_opt6};
            int[] textidlist = {R.id.text_opt1, R.id.text_opt2, R.id.text_opt3};
            for(int i=0; i<residlist.length; i++) {
                findViewById(residlist[i]).setOnClickListener(this);
                if (i >= 4)
                    findViewById(residlist[i]).setVisibility(View.GONE);
                if(i < 2) {
                    ((TextView) findViewById(textidlist[i])).setText(getResources().getStringArray(R.array.connection_reminder_opts)[i]);
                }
            }
            goingToDo(ActionDef.ACTION_GET_CONFIG);
        }
        else if(type == SETTING_VIEW_TYPE_QRCODE) {
            setSettingsContentView(R.layout.qrcode);
            ((TextView)findViewById(R.id.text_header)).setText(R.string.alronix_qrcode);
            QRCodeInfo info = new QRCodeInfo();
            // The code is generated natively from the camera's DID; a negative result leaves the
            // image blank, but Save is still shown.
            int result = JniIntf.native_generate_qrcode(mCamera.getDID(), info);
            if(result >= 0) {
                // The side of the code is 60 percent of the window width, truncated; for example,
                // a width of 800 gives 480.
                mQRCodeBitmp = CreateBitmapFromQRCode(info, (int) (((float)mWindowWidth)* 0.6));
                if (mQRCodeBitmp != null)
                    ((ImageView) findViewById(R.id.qrcode)).setImageBitmap(mQRCodeBitmp);
            }
            // Apply is relabelled as Save; onApply writes mQRCodeBitmp and closes the activity
            // only if the save succeeds.
            findViewById(R.id.layout_apply).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_apply).setOnClickListener(this);
            ((TextView)findViewById(R.id.text_apply)).setText(R.string.save);
            findViewById(R.id.btn_cancel).setOnClickListener(this);
        }
        else if(type == SETTING_VIEW_TYPE_RESET) {
            setSettingsContentView(R.layout.layout_hint);
            ((TextView)findViewById(R.id.text_header)).setText(R.string.reset);
            ((TextView)findViewById(R.id.text_hint)).setText(R.string.hint_reset);
            // Continue leads to onApply's reset branch, which ends the activity and returns the
            // reset request to the caller.
            findViewById(R.id.layout_apply).setOnClickListener(this);
            ((TextView)findViewById(R.id.text_apply)).setText(R.string.title_continue);
            findViewById(R.id.btn_cancel).setOnClickListener(this);
        }
        else if(type == SETTING_VIEW_TYPE_ABOUT) {
            setSettingsContentView(R.layout.about);
            // The hint shows the camera's stored name now; endAction replaces it once the device
            // reports its nickname.
            String strHint = String.format(getResources().getString(R.string.connect2yourpet), mCamera.getName());
            ((TextView)findViewById(R.id.about_hint)).setText(strHint);
            String strVer = String.format(getResources().getString(R.string.about_info), Util.getVersionName(this));
            ((TextView)findViewById(R.id.about_text)).setText(strVer);
            findViewById(R.id.btn_cancel).setOnClickListener(this);
            findViewById(R.id.layout_chkupgrade).setOnClickListener(this);
            findViewById(R.id.layout_reset).setOnClickListener(this);
            // In the about view doAction ignores which action was requested and always asks for
            // the nickname.
            goingToDo(ActionDef.ACTION_GET_CONFIG);
        }
        else if(type == SETTING_VIEW_TYPE_WARNING) {
            setSettingsContentView(R.layout.layout_hint);
            ((TextView)findViewById(R.id.text_header)).setText(mStrTitle);
            ((TextView)findViewById(R.id.text_hint)).setText(mStrWarning);
            ((TextView)findViewById(R.id.text_apply)).setText(R.string.ok);
            findViewById(R.id.layout_apply).setOnClickListener(this);
            findViewById(R.id.btn_cancel).setOnClickListener(this);
        }
        else if(type == SETTING_VIEW_TYPE_SNAPSHOT) {
            // setContentView is called directly, so the snapshot and share screens keep the window
            // size from before instead of the settings window size.
            setContentView(R.layout.snapshot);
            mStrFilePath = getIntent().getStringExtra("path");
            Bitmap bitmap = BitmapFactory.decodeFile(mStrFilePath);
            ((ImageView)findViewById(R.id.snap_preview)).setImageBitmap(bitmap);
            findViewById(R.id.btn_trash).setOnClickListener(this);
            findViewById(R.id.btn_save).setOnClickListener(this);
        }
        else if(type == SETTING_VIEW_TYPE_SHARETO) {
            setContentView(R.layout.shareto);
            findViewById(R.id.btn_cancel).setOnClickListener(this);
            // Each share button is enabled only when its app has a launch intent, meaning it is
            // installed.
            findViewById(R.id.btn_facebook).setEnabled(isAppInstalled(SHARE_APP_FACEBOOK));
            findViewById(R.id.btn_facebook).setOnClickListener(this);
            findViewById(R.id.btn_twitter).setEnabled(isAppInstalled(SHARE_APP_TWITTER));
            findViewById(R.id.btn_twitter).setOnClickListener(this);
            findViewById(R.id.btn_instagram).setEnabled(isAppInstalled(SHARE_APP_INSTAGRAM));
            findViewById(R.id.btn_instagram).setOnClickListener(this);
        }
    }

    public boolean checkPassword(String pwd) {
        // The new password must be 12 to 16 letters or digits and may not be all digits or all
        // letters. For example, "abc123def456" passes while "123456789012" and "abcdefghijkl"
        // fail.
        String reg = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{12,16}$";
        return pwd.matches(reg);
    }

    boolean isValidString(String value) {
        // A null or empty field counts as invalid.
        return !(value == null || value.isEmpty());
    }

    public void scanFileAsync(String filename) {
        // Broadcasts a media scan for the file so that it shows up in the device's image
        // collection.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(filename)));
        sendBroadcast(scanIntent);
    }

    void showWaitTick(boolean show, int seconds) {
        // The count is stored even when hiding, so it is reset to the value passed in.
        mWaitTick = seconds;
        findViewById(R.id.layout_waittick).setVisibility(show?View.VISIBLE:View.GONE);
        findViewById(R.id.layout_apply).setVisibility(show?View.GONE:View.VISIBLE);
        // While counting down, apply and cancel are both hidden, so the user cannot leave or tap
        // apply again during the upgrade.
        if(show) {
            findViewById(R.id.btn_cancel).setVisibility(View.GONE);
            // Starts a timer that fires after one second and then every second; each tick reaches
            // onTimer.
            startTimer(1000L,1000L);
            // Shows the starting value at once rather than waiting for the first tick.
            updateWaitTick();
        }
    }

    void updateWaitTick() {
        // Formatted to two digits, so 9 seconds reads "09".
        String strTick = String.format("%02d",mWaitTick);
        ((TextView)findViewById(R.id.text_wait)).setText(strTick);
    }

    public void onApply() {
        if(mType == SETTING_VIEW_TYPE_CHANGEPWD) {
            String strOldPwd = ((EditText) findViewById(R.id.edit_oldpwd)).getText().toString();
            String strNewPwd = ((EditText) findViewById(R.id.edit_newpwd)).getText().toString();
            String strConfirm = ((EditText) findViewById(R.id.edit_confirm)).getText().toString();
            // All three fields must be filled and the new password must exactly equal the
            // confirmation; otherwise a warning appears and the user returns to this form.
            if (!isValidString(strOldPwd) || !isValidString(strNewPwd) || !isValidString(strConfirm) || strNewPwd.compareTo(strConfirm) != 0) {
                ShowWarningView(R.string.invalid_pwd,mType);
            }
            else if(!checkPassword(strNewPwd)){
                ShowWarningView(R.string.make_pwd_security,mType);
            }
            else {
                // The passwords are stored before the request because doAction reads them from
                // these fields and endAction saves mStrNewPwd on success.
                mStrOldPwd = strOldPwd;
                mStrNewPwd = strNewPwd;
                goingToDo(ActionDef.ACTION_SET_CONFIG);
            }
        }
        else if(mType == SETTING_VIEW_TYPE_WARNING) {
            // OK returns to the view chosen by whoever raised the warning, or closes the activity
            // if none was given.
            if(mBackType >= 0) {
                switchView(mBackType);
            }
            else {
                back();
            }
        }
        else if(mType == SETTING_VIEW_TYPE_CHKUPGRADE) {
            // With nothing to install, either up to date (0) or a failed check (-1), the button
            // just closes.
            if(mNewVersion == 0 || mNewVersion == -1) {
                back();
            }
            else {
                // mUpgrading is set before the request so that the progress call it triggers shows
                // the 90-second countdown instead of the spinner.
                mUpgrading = true;
                ((TextView)findViewById(R.id.text_hint)).setText(R.string.wait_upgrade);
                goingToDo(ActionDef.ACTION_SET_CONFIG);
                // Cleared after starting, so a later tap on apply closes the activity instead of
                // sending the upgrade again.
                mNewVersion = 0;
            }
        }
        else if(mType == SETTING_VIEW_TYPE_RINGTONE) {
            // Six ringtone rows exist, so valid indices are 0 to 5; -1 (nothing marked yet) sends
            // nothing.
            if(mRingTone >= 0 && mRingTone < 6)
                goingToDo(ActionDef.ACTION_SET_CONFIG);
        }
        else if(mType == SETTING_VIEW_TYPE_VOLUME) {
            // Three volume rows remain visible, so only 0 to 2 are sent.
            if(mVolume >= 0 && mVolume < 3)
                goingToDo(ActionDef.ACTION_SET_CONFIG);
        }
        else if(mType == SETTING_VIEW_TYPE_SPEED) {
            // Speed and reminder each have two visible rows, so only 0 and 1 are sent.
            if(mSpeed >= 0 && mSpeed < 2)
                goingToDo(ActionDef.ACTION_SET_CONFIG);
        }
        else if(mType == SETTING_VIEW_TYPE_REMINDER) {
            if(mReminder >= 0 && mReminder < 2)
                goingToDo(ActionDef.ACTION_SET_CONFIG);
        }
        else if(mType == SETTING_VIEW_TYPE_QUALITY) {
            // 0 is excluded; the visible quality rows give 2 or 4, and any value from 1 to 4
            // passes.
            if(mQuality > 0 && mQuality < 5)
                goingToDo(ActionDef.ACTION_SET_CONFIG);
        }
        else if(mType == SETTING_VIEW_TYPE_QRCODE) {
            // The activity closes only after a successful save; a failed save leaves the QR view
            // in place.
            if(mQRCodeBitmp!=null && saveQRCode(mQRCodeBitmp))
                back();
        }
        else if(mType == SETTING_VIEW_TYPE_RESET) {
            // Reset is not sent to the device from here; the caller receives RESULT_OK with a
            // "resetapp" extra of 1 and acts on it.
            Intent intent = new Intent();
            intent.putExtra("resetapp", 1);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        String strTitle;
        // Every click target registered in buildView ends up here; ids not handled below return
        // false.
        switch (itemId){
            case R.id.btn_cancel:
                back();
                break;
            case R.id.layout_apply:
                onApply();
                break;
            case R.id.layout_ringtone:
                switchView(SETTING_VIEW_TYPE_RINGTONE);
                break;
            case R.id.layout_changpwd:
                switchView(SETTING_VIEW_TYPE_CHANGEPWD);
                break;
            case R.id.layout_chkupgrade:
                switchView(SETTING_VIEW_TYPE_CHKUPGRADE);
                break;
            case R.id.layout_reset:
                switchView(SETTING_VIEW_TYPE_RESET);
                break;
            // Not now on the new-version screen closes the activity without going back through the
            // menu.
            case R.id.layout_notnow:
                finish();
                break;
            // Upgrade on the new-version screen opens the check view, which re-checks before
            // offering to install.
            case R.id.layout_upgrade:
                switchView(SETTING_VIEW_TYPE_CHKUPGRADE);
                break;
            case R.id.layout_opt1:
            case R.id.layout_opt2:
            case R.id.layout_opt3:
            case R.id.layout_opt4:
            case R.id.layout_opt5:
            case R.id.layout_opt6:
                // An option's position in this list is its index, so opt1 is 0 and opt6 is 5; the
                // same index is shown, stored and sent to the device.
                int[] residlist = {R.id.layout_opt1, R.id.layout_opt2, R.id.layout_opt3, R.id.layout_opt4, R.id.layout_opt5, R.id.layout_opt6};
                int opt = -1;
                for(int i=0; i<residlist.length; i++) {
                    if(residlist[i] == itemId) {
                        opt = i;
                        break;
                    }
                }
                // The index is read according to the screen in view; on the ringtone screen the
                // matching sound is also played as a preview.
                if(opt >= 0) {
                    if(mType == SETTING_VIEW_TYPE_RINGTONE) {
                        updateRingTone(opt);
                        playRingTone(opt);
                    }
                    else if(mType == SETTING_VIEW_TYPE_VOLUME) {
                        updateVolume(opt);
                    }
                    else if(mType == SETTING_VIEW_TYPE_SPEED) {
                        updateSpeed(opt);
                    }
                    else if(mType == SETTING_VIEW_TYPE_REMINDER) {
                        updateReminder(opt);
                    }
                    else if(mType == SETTING_VIEW_TYPE_QUALITY) {
                        updateQuality(opt);
                    }
                }
                break;
            case R.id.layout_volume:
                switchView(SETTING_VIEW_TYPE_VOLUME);
                break;
            case R.id.layout_quality:
                switchView(SETTING_VIEW_TYPE_QUALITY);
                break;
            case R.id.layout_reminder:
                switchView(SETTING_VIEW_TYPE_REMINDER);
                break;
            case R.id.layout_qrcode:
                switchView(SETTING_VIEW_TYPE_QRCODE);
                break;
            case R.id.layout_about:
                switchView(SETTING_VIEW_TYPE_ABOUT);
                break;
            case R.id.btn_facebook:
                strTitle = String.format(getResources().getString(R.string.share_title), mCamera.getName());
                sharetoApp(SHARE_APP_FACEBOOK, mStrFilePath, strTitle);
                break;
            case R.id.btn_twitter:
                strTitle = String.format(getResources().getString(R.string.share_title), mCamera.getName());
                sharetoApp(SHARE_APP_TWITTER, mStrFilePath, strTitle);
                break;
            case R.id.btn_instagram:
                strTitle = String.format(getResources().getString(R.string.share_title), mCamera.getName());
                sharetoApp(SHARE_APP_INSTAGRAM, mStrFilePath, strTitle);
                break;
            case R.id.btn_trash:
                // Trash removes the file and its media entry, then closes; with no path it just
                // closes.
                if(mStrFilePath != null) {
                    deletePreview();
                    mStrFilePath = null;
                }
                finish();
                break;
            case R.id.btn_save:
                // Save registers the snapshot with the media scanner and then offers sharing.
                if(mStrFilePath != null)
                    scanFileAsync(mStrFilePath);
                switchView(SETTING_VIEW_TYPE_SHARETO);
                break;
            default:
                // Returning false tells the caller that this id was not handled here.
                return false;
        }
        return  true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    void onTimer() {
        // The first tick after a placeholder builds the real view and skips the base timer
        // handling for that tick.
        if(mPreloadLayout) {
            buildView(mType);
            mPreloadLayout = false;
        }
        else {
            super.onTimer();
            // Only the upgrade countdown uses the tick here; other views get just the base class
            // behaviour.
            if(mType == SETTING_VIEW_TYPE_CHKUPGRADE && mUpgrading) {
                // The count ends after as many ticks as it started with, so 90 lasts about 90
                // seconds at one tick per second.
                mWaitTick--;
                if(mWaitTick > 0)
                    updateWaitTick();
                else {
                    // At zero the countdown is removed and apply returns. After a successful
                    // upgrade its label becomes Reconnect, and onApply then calls back() because
                    // mNewVersion was cleared.
                    showWaitTick(false, 0);
                    if(mUpgradeSuccess) {
                        ((TextView) findViewById(R.id.text_apply)).setText(R.string.reconnect);
                    }
                }
            }
        }
    }

    @Override
    boolean doAction(int action) {
        if(mType == SETTING_VIEW_TYPE_CHANGEPWD) {
            if (action == ActionDef.ACTION_SET_CONFIG) {
                // Each branch clears every pending flag before its native call, then sets the GET
                // or SET flag only if the call was accepted; endAction clears that flag when the
                // reply comes.
                if (mActionFlags != 0)
                    mActionFlags = 0;
                // If no passwords are stashed, no call is made and no flag is set, but true is
                // still returned.
                if (mStrNewPwd != null && mStrOldPwd != null) {
                    // A negative result means the request was not sent; the reply for an accepted
                    // request arrives in endAction as IOCTRL_CHANGE_PWD.
                    int result = JniIntf.native_change_pwd(mCamera.getSessionId(), mStrOldPwd, mStrNewPwd, false);
                    if (result < 0) {
                        ShowWarningView(R.string.failed_change_pwd,mType);
                        return false;
                    }
                    mActionFlags |= ActionDef.ACTION_FLAG_SET;
                }
            }
        }
        else if(mType == SETTING_VIEW_TYPE_CHKUPGRADE) {
            if(action == ActionDef.ACTION_GET_CONFIG) {
                if (mActionFlags != 0)
                    mActionFlags = 0;
                // The language code chosen by getLangType is sent with the check request.
                int result = JniIntf.native_fw_upgrade_check(mCamera.getSessionId(), "download.firmware-server.example/query_product.php", getLangType());
                if(result < 0) {
                    ShowWarningView(R.string.failed_retrieve_settings,mType);
                    return false;
                }
                mActionFlags |= ActionDef.ACTION_FLAG_GET;
            }
            else if(action == ActionDef.ACTION_SET_CONFIG) {
                if(mActionFlags != 0)
                    mActionFlags = 0;
                // Starts the upgrade on the device; its outcome arrives later as
                // IOCTRL_UPGRADE_PROC.
                int result = JniIntf.native_fw_upgrade_proc(mCamera.getSessionId(), "download.firmware-server.example/query_product.php");
                if(result < 0) {
                    ShowWarningView(R.string.failed_apply_settings,mType);
                    return false;
                }
                mActionFlags |= ActionDef.ACTION_FLAG_SET;
            }
        }
        else if(mType == SETTING_VIEW_TYPE_RINGTONE) {
            if(action == ActionDef.ACTION_GET_CONFIG) {
                if (mActionFlags != 0)
                    mActionFlags = 0;
                // Custom controls take a command code and a value; a get sends 0, and its reply
                // packs the command and the value into one int, read in endAction.
                int result = JniIntf.native_custom_control(mCamera.getSessionId(), JniIntf.CUSTOM_CTRL_PETCAM_GETRINGTONE, 0, 0);
                if(result < 0) {
                    ShowWarningView(R.string.failed_retrieve_settings,mType);
                    return false;
                }
                mActionFlags |= ActionDef.ACTION_FLAG_GET;
            }
            else if(action == ActionDef.ACTION_SET_CONFIG) {
                if(mActionFlags != 0)
                    mActionFlags = 0;
                // The stored option index is sent as the new value; onApply has already checked
                // its range.
                int result = JniIntf.native_custom_control(mCamera.getSessionId(), JniIntf.CUSTOM_CTRL_PETCAM_SETRINGTONE, mRingTone, 0);
                if(result < 0) {
                    ShowWarningView(R.string.failed_apply_settings,mType);
                    return false;
                }
                mActionFlags |= ActionDef.ACTION_FLAG_SET;
            }
        }
        else if(mType == SETTING_VIEW_TYPE_VOLUME) {
            if(action == ActionDef.ACTION_GET_CONFIG) {
                if (mActionFlags != 0)
                    mActionFlags = 0;
                // get current volume level
                int result = JniIntf.native_custom_control(mCamera.getSessionId(), JniIntf.CUSTOM_CTRL_PETCAM_GETSPEAKERVOL, 0, 0);
                if(result < 0) {
                    ShowWarningView(R.string.failed_retrieve_settings,mType);
                    return false;
                }
                mActionFlags |= ActionDef.ACTION_FLAG_GET;
            }
            else if(action == ActionDef.ACTION_SET_CONFIG) {
                if(mActionFlags != 0)
                    mActionFlags = 0;
                int result = JniIntf.native_custom_control(mCamera.getSessionId(), JniIntf.CUSTOM_CTRL_PETCAM_SETSPEAKERVOL, mVolume, 0);
                if(result < 0) {
                    ShowWarningView(R.string.failed_apply_settings,mType);
                    return false;
                }
                mActionFlags |= ActionDef.ACTION_FLAG_SET;
            }
        }
        else if(mType == SETTING_VIEW_TYPE_QUALITY) {
            if(action == ActionDef.ACTION_GET_CONFIG) {
                if (mActionFlags != 0)
                    mActionFlags = 0;
                // get current quality level
                int result = JniIntf.native_custom_control(mCamera.getSessionId(), JniIntf.CUSTOM_CTRL_PETCAM_GETVIDEOQUALITY, 0, 0);
                if(result < 0) {
                    ShowWarningView(R.string.failed_retrieve_settings,mType);
                    return false;
                }
                mActionFlags |= ActionDef.ACTION_FLAG_GET;
            }
            else if(action == ActionDef.ACTION_SET_CONFIG) {
                if(mActionFlags != 0)
                    mActionFlags = 0;
                //set quality level
                int result = JniIntf.native_custom_control(mCamera.getSessionId(), JniIntf.CUSTOM_CTRL_PETCAM_SETVIDEOQUALITY, mQuality, 0);
                if(result < 0) {
                    ShowWarningView(R.string.failed_apply_settings,mType);
                    return false;
                }
                mActionFlags |= ActionDef.ACTION_FLAG_SET;
            }
        }
        else if(mType == SETTING_VIEW_TYPE_SPEED) {
            if(action == ActionDef.ACTION_GET_CONFIG) {
                if (mActionFlags != 0)
                    mActionFlags = 0;
                // get current speed
                int result = JniIntf.native_custom_control(mCamera.getSessionId(), JniIntf.CUSTOM_CTRL_PETCAM_GETLASERSPEED, 0, 0);
                if(result < 0) {
                    ShowWarningView(R.string.failed_retrieve_settings,mType);
                    return false;
                }
                mActionFlags |= ActionDef.ACTION_FLAG_GET;
            }
            else if(action == ActionDef.ACTION_SET_CONFIG) {
                if(mActionFlags != 0)
                    mActionFlags = 0;
                // set selected speed
                int result = JniIntf.native_custom_control(mCamera.getSessionId(), JniIntf.CUSTOM_CTRL_PETCAM_SETLASERSPEED, mSpeed, 0);
                if(result < 0) {
                    ShowWarningView(R.string.failed_apply_settings,mType);
                    return false;
                }
                mActionFlags |= ActionDef.ACTION_FLAG_SET;
            }
        }
        else if(mType == SETTING_VIEW_TYPE_REMINDER) {
            if(action == ActionDef.ACTION_GET_CONFIG) {
                if (mActionFlags != 0)
                    mActionFlags = 0;
                // get current status
                int result = JniIntf.native_custom_control(mCamera.getSessionId(), JniIntf.CUSTOM_CTRL_PETCAM_GETINCOMINGREMINDER, 0, 0);
                if(result < 0) {
                    ShowWarningView(R.string.failed_retrieve_settings,mType);
                    return false;
                }
                mActionFlags |= ActionDef.ACTION_FLAG_GET;
            }
            else if(action == ActionDef.ACTION_SET_CONFIG) {
                if(mActionFlags != 0)
                    mActionFlags = 0;
                // set selected status
                int result = JniIntf.native_custom_control(mCamera.getSessionId(), JniIntf.CUSTOM_CTRL_PETCAM_SETINCOMINGREMINDER, mReminder, 0);
                if(result < 0) {
                    ShowWarningView(R.string.failed_apply_settings,mType);
                    return false;
                }
                mActionFlags |= ActionDef.ACTION_FLAG_SET;
            }
        }
        else if(mType == SETTING_VIEW_TYPE_ABOUT) {
            // This branch does not look at action, so either request type fetches the nickname.
            if(mActionFlags != 0)
                mActionFlags = 0;
            // fetch nick name
            int result = JniIntf.native_send_ioctrl(mCamera.getSessionId(), JniIntf.IOCTRL_GET_NICK_NAME, 0L, 0L);
            if(result < 0) {
                return false;
            }
            mActionFlags |= ActionDef.ACTION_FLAG_GET;
        }
        // Views with no device branch, and requests that were accepted, return true.
        return true;
    }

    @Override
    void endAction(int msgType, int result) {
        if(mType == SETTING_VIEW_TYPE_CHANGEPWD) {
            if(msgType == JniIntf.IOCTRL_CHANGE_PWD) {
                mActionFlags &= ~ActionDef.ACTION_FLAG_SET;
                // On failure the warning returns to the password form; on success it returns to
                // the main menu.
                ShowWarningView(result != 0 ? R.string.failed_change_pwd : R.string.change_pwd_success, result != 0 ? mType : SETTING_VIEW_TYPE_MAIN);
                // The password is saved only after a zero result, so the local record matches what
                // the device accepted.
                if(result == 0)
                    savePassword(mStrNewPwd);
            }
        }
        else if(mType == SETTING_VIEW_TYPE_CHKUPGRADE) {
            // Both check replies fill the hint; CHECK2 also shows release notes.
            if (msgType == JniIntf.IOCTRL_UPGRADE_CHECK2) {
                updateUpgradeHint(result, true);
                mActionFlags &= ~ActionDef.ACTION_FLAG_GET;
            }
            else if (msgType == JniIntf.IOCTRL_UPGRADE_CHECK) {
                updateUpgradeHint(result, false);
                mActionFlags &= ~ActionDef.ACTION_FLAG_GET;
            }
            else if(msgType == JniIntf.IOCTRL_UPGRADE_PROC) {
                // A failed upgrade stops the countdown state and shows a warning that returns to
                // the main menu; on success the countdown runs on in onTimer.
                mUpgradeSuccess = (result == 0);
                if(!mUpgradeSuccess) {
                    mUpgrading = false;
                    ShowWarningView(R.string.upgrade_failed, SETTING_VIEW_TYPE_MAIN);
                }
                mActionFlags &= ~ActionDef.ACTION_FLAG_SET;
            }
        }
        else if(mType == SETTING_VIEW_TYPE_RINGTONE) {
            // high word: control command, low word: its result
            int action = Util.GetHiWord(result);
            int status = Util.GetLoWord(result);
            if(action == JniIntf.CUSTOM_CTRL_PETCAM_SETRINGTONE) {
                // Only a zero status leaves the screen; any other status keeps it open with the
                // choice still marked.
                if(status == 0)
                    switchView(SETTING_VIEW_TYPE_MAIN);
                mActionFlags &= ~ActionDef.ACTION_FLAG_SET;
            }
            else if(action == JniIntf.CUSTOM_CTRL_PETCAM_GETRINGTONE) {
                // The device's current value becomes the marked row; a value outside the rows
                // hides every mark but is still stored.
                updateRingTone(status);
                mActionFlags &= ~ActionDef.ACTION_FLAG_GET;
            }
        }
        else if(mType == SETTING_VIEW_TYPE_VOLUME) {
            int action = Util.GetHiWord(result);
            int status = Util.GetLoWord(result);
            if(action == JniIntf.CUSTOM_CTRL_PETCAM_SETSPEAKERVOL) {
                if(status == 0)
                    switchView(SETTING_VIEW_TYPE_MAIN);
                mActionFlags &= ~ActionDef.ACTION_FLAG_SET;
            }
            else if(action == JniIntf.CUSTOM_CTRL_PETCAM_GETSPEAKERVOL) {
                updateVolume(status);
                mActionFlags &= ~ActionDef.ACTION_FLAG_GET;
            }
        }
        else if(mType == SETTING_VIEW_TYPE_QUALITY) {
            int action = Util.GetHiWord(result);
            int status = Util.GetLoWord(result);
            if(action == JniIntf.CUSTOM_CTRL_PETCAM_SETVIDEOQUALITY) {
                if(status == 0)
                    switchView(SETTING_VIEW_TYPE_MAIN);
                mActionFlags &= ~ActionDef.ACTION_FLAG_SET;
            }
            else if(action == JniIntf.CUSTOM_CTRL_PETCAM_GETVIDEOQUALITY) {
                updateQuality(status);
                mActionFlags &= ~ActionDef.ACTION_FLAG_GET;
            }
        }
        else if(mType == SETTING_VIEW_TYPE_SPEED) {
            int action = Util.GetHiWord(result);
            int status = Util.GetLoWord(result);
            if(action == JniIntf.CUSTOM_CTRL_PETCAM_SETLASERSPEED) {
                if(status == 0)
                    switchView(SETTING_VIEW_TYPE_MAIN);
                mActionFlags &= ~ActionDef.ACTION_FLAG_SET;
            }
            else if(action == JniIntf.CUSTOM_CTRL_PETCAM_GETLASERSPEED) {
                updateSpeed(status);
                mActionFlags &= ~ActionDef.ACTION_FLAG_GET;
            }
        }
        else if(mType == SETTING_VIEW_TYPE_REMINDER) {
            int action = Util.GetHiWord(result);
            int status = Util.GetLoWord(result);
            if(action == JniIntf.CUSTOM_CTRL_PETCAM_SETINCOMINGREMINDER) {
                if(status == 0)
                    switchView(SETTING_VIEW_TYPE_MAIN);
                mActionFlags &= ~ActionDef.ACTION_FLAG_SET;
            }
            else if(action == JniIntf.CUSTOM_CTRL_PETCAM_GETINCOMINGREMINDER) {
                updateReminder(status);
                mActionFlags &= ~ActionDef.ACTION_FLAG_GET;
            }
        }
        else if(mType == SETTING_VIEW_TYPE_ABOUT) {
            if(msgType == JniIntf.IOCTRL_GET_NICK_NAME) {
                mActionFlags &= ~ActionDef.ACTION_FLAG_GET;
                // The nickname is read only after the device has replied.
                String name = JniIntf.native_get_nick_name(mCamera.getSessionId());
                // A null or blank name leaves the stored name alone; otherwise it is saved to the
                // database and the hint is refreshed.
                if(name != null && name.trim().length() > 0) {
                    mCamera.setName(name);
                    SaveCamera(mCamera,true);
                    String strHint = String.format(getResources().getString(R.string.connect2yourpet), mCamera.getName());
                    ((TextView)findViewById(R.id.about_hint)).setText(strHint);
                }
            }
        }
        // The indicator goes away only when no GET or SET flag is pending.
        if(mActionFlags == 0)
            ShowProcessDialog(false);
    }

    /**
     * Writes the camera's name, DID and password to the TabCameras table, updating the row at the
     * camera's unique id or inserting a new one.
     */
    long SaveCamera(JCamera camera,boolean update) {
        ContentValues cvs = new ContentValues();
        long rowid = -1;
        if(cvs != null && camera != null) {
            cvs.put("cam_name", camera.getName());
            cvs.put("cam_did", camera.getDID());
            cvs.put("cam_pwd", camera.getPassword());
            if (update) {
                try {
                    // Any exception is printed and the result stays -1.
                    rowid = DatabaseHelper.update(SettingsActivity.this, "TabCameras", cvs, (int) camera.getUniqueId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    rowid = DatabaseHelper.insert(SettingsActivity.this, "TabCameras", cvs);
                    // A new row's id becomes the camera's unique id, so later updates find the
                    // same row.
                    if (rowid >= 0) {
                        camera.setUniqueId(rowid);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns the value from the update or insert call, or -1 if the call threw.
        return rowid;
    }

    @Override
    void ShowProcessDialog(boolean bShow) {
        // Acts only when the requested state differs from the current one, so repeated calls do
        // nothing.
        if(mShowProgress != bShow) {
            // While upgrading, the argument is true even for a hide request, so the countdown
            // restarts at 90 and is removed only by onTimer or by a failed upgrade.
            if(mType == SETTING_VIEW_TYPE_CHKUPGRADE && mUpgrading)
                showWaitTick(bShow || mUpgrading,90);
            else
                showCenterProgressbar(bShow);
            // The requested state is recorded either way, so the next call compares against it.
            mShowProgress = bShow;
        }
    }

    @Override
    void onConnectFailed() {
        // A lost connection clears any progress display and shows a warning that returns to the
        // main menu.
        ShowProcessDialog(false);
        ShowWarningView(R.string.connect_fail, SETTING_VIEW_TYPE_MAIN);
    }

    void deletePreview() {
        // A snapshot not yet saved has no media store entry, so the file itself is deleted too.
        Util.deleteFile(mStrFilePath);
        // The stored path is matched with LIKE and an explicit escape character, so that wildcard
        // characters in the path match literally.
        String where = MediaStore.Images.Media.DATA + " LIKE ? ESCAPE '\\'";
        // For example, "snap_01.jpg" becomes "snap\_01.jpg", so the underscore matches only
        // itself.
        String[] params = {escapeLikePattern(mStrFilePath)};
        ContentResolver cr = getContentResolver();
        cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, params);
    }

    private static String escapeLikePattern(String value) {
        // Backslashes are escaped first, so the escapes added for % and _ are not doubled.
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    int getLangType() {
        int langtype = JniIntf.LANG_ENG;
        // The language comes from the default locale while the country comes from the resource
        // configuration.
        String strLanguage = Locale.getDefault().getLanguage();
        String strCountry = getResources().getConfiguration().locale.getCountry();
        // Country decides first: CN gives simplified Chinese and TW traditional Chinese. Otherwise
        // Japanese is picked for "ja", and English for any other language.
        if(strCountry.equals("CN")) {
            langtype = JniIntf.LANG_CHS;
        }
        else if(strCountry.equals("TW")) {
            langtype = JniIntf.LANG_CHT;
        }
        else {
            if(!strLanguage.equals("en")) {
                if(strLanguage.equals("ja"))
                    langtype = JniIntf.LANG_JPA;
            }
        }
        return langtype;
    }

    void updateUpgradeHint(int result, boolean hasrelnotes) {
        String strHint;
        // A negative result marks the check as failed, and onApply then closes on apply.
        if(result < 0) {
            mNewVersion = -1;
            strHint = getResources().getString(R.string.check_failed);
        }
        else {
            VersionInfo info = new VersionInfo();
            JniIntf.native_fw_upgrade_info(mCamera.getSessionId(), info);
            int nowversion = info.GetCurrentVersion();
            if(result == 0) {
                mNewVersion = 0;
                // The version fields are printed as bits 24 to 31, then 0 to 7, then 8 to 15; for
                // example, 0x01020304 prints 1, 4, 3.
                strHint = String.format(getResources().getString(R.string.hint_up2date), (nowversion >> 24) & 0xFF, nowversion & 0xFF, (nowversion >> 8) & 0xFF);
                ((TextView)findViewById(R.id.text_apply)).setText(R.string.ok);
            }
            else {
                // A positive result is the offered version, packed the same way; storing it makes
                // apply start the upgrade.
                mNewVersion = result;
                if(hasrelnotes)
                    strHint = String.format(getResources().getString(R.string.hint_newversion), (result >> 24) & 0xFF, result & 0xFF, (result >> 8) & 0xFF, info.GetRelnotes());
                else
                    strHint = String.format(getResources().getString(R.string.hint_newversion2), (result >> 24) & 0xFF, result & 0xFF, (result >> 8) & 0xFF);
                ((TextView)findViewById(R.id.text_apply)).setText(R.string.upgrade);
            }
        }
        ((TextView)findViewById(R.id.text_hint)).setText(strHint);
    }

    void playRingTone(int sel) {
        // Sound resources in option order; the index of the tapped row picks the sound.
        int[] residlist = {R.raw.bird, R.raw.meow_01, R.raw.meow_02, R.raw.meow_03, R.raw.plastic_bag, R.raw.rat};
        if(sel >= 0 && sel < residlist.length) {
            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + residlist[sel]);
            if (soundUri != null) {
                // Any sound already playing is stopped first, so quick taps do not overlap.
                if (mRingTonePlayer != null) {
                    mRingTonePlayer.stop();
                    mRingTonePlayer = null;
                }
                // The player comes from the application context and is kept in mRingTonePlayer so
                // that the next tap can stop it.
                mRingTonePlayer = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
                mRingTonePlayer.play();
            }
        }
    }

    void updateRingTone(int sel) {
        int[] residlist = {R.id.accessory1, R.id.accessory2, R.id.accessory3, R.id.accessory4, R.id.accessory5, R.id.accessory6};
        // Only the selected row shows its mark; for example, sel 2 shows accessory3 and hides the
        // others.
        for(int i=0; i<residlist.length; i++)
            findViewById(residlist[i]).setVisibility(i == sel ? View.VISIBLE : View.GONE);
        // The index is stored even when no row matches, so onApply's range check decides what gets
        // sent.
        mRingTone = sel;
    }

    void updateVolume(int sel) {
        int[] residlist = {R.id.accessory1, R.id.accessory2, R.id.accessory3};
        for(int i=0; i<residlist.length; i++)
            findViewById(residlist[i]).setVisibility(i == sel ? View.VISIBLE : View.GONE);
        mVolume = sel;
    }

    void updateQuality(int sel) {
        int[] residlist = {R.id.accessory1, R.id.accessory2, R.id.accessory3, R.id.accessory4, R.id.accessory5};
        for(int i=0; i<residlist.length; i++)
            findViewById(residlist[i]).setVisibility(i == sel && i > 0 ? View.VISIBLE : View.GONE);
        mQuality = sel;
    }

    void updateSpeed(int sel) {
        int[] residlist = {R.id.accessory1, R.id.accessory2};
        for(int i=0; i<residlist.length; i++)
            findViewById(residlist[i]).setVisibility(i == sel ? View.VISIBLE : View.GONE);
        mSpeed = sel;
    }

    void updateReminder(int sel) {
        int[] residlist = {R.id.accessory1, R.id.accessory2};
        for(int i=0; i<residlist.length; i++)
            findViewById(residlist[i]).setVisibility(i == sel ? View.VISIBLE : View.GONE);
        mReminder = sel;
    }

    void ShowWarningView(int msgid, int backtype) {
        ShowProcessDialog(false);
        // The current view's header becomes the warning title, so the warning is labelled with the
        // screen it came from. The header is read before switching because the warning layout
        // replaces it.
        mStrTitle = ((TextView)findViewById(R.id.text_header)).getText().toString();
        mStrWarning = getResources().getString(msgid);
        mBackType = backtype;
        switchView(SETTING_VIEW_TYPE_WARNING);
    }

    /**
     * Same as above, but with a ready-made message instead of a string resource.
     */
    void ShowWarningView(String message, int backtype) {
        ShowProcessDialog(false);
        mStrTitle = ((TextView)findViewById(R.id.text_header)).getText().toString();
        mStrWarning = message;
        mBackType = backtype;
        switchView(SETTING_VIEW_TYPE_WARNING);
    }

    boolean savePassword(String pwd) {
        ContentValues cvs = new ContentValues();
        long id = -1;
        if(mCamera != null) {
            // The open session is closed and marked -1, so later device calls need a new session
            // made with the new password.
            if(mCamera.getSessionId() >= 0) {
                JniIntf.native_close_session(mCamera.getSessionId(), false);
                mCamera.setSessionId(-1);
            }
            // The new password is set on the camera before the row is written, so the database
            // stores it.
            mCamera.setPassword(pwd);
        }
        if(cvs != null && mCamera != null) {
            cvs.put("cam_name", mCamera.getName());
            cvs.put("cam_did", mCamera.getDID());
            cvs.put("cam_pwd", mCamera.getPassword());
            try {
                // Updates the existing row by unique id; any exception leaves the id at -1.
                id = DatabaseHelper.update(SettingsActivity.this, "TabCameras", cvs, (int) mCamera.getUniqueId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // True when the update call returned a value of 0 or more.
        return (id >= 0);
    }

    boolean isAppInstalled(String uri) {
        // The app counts as installed when the package manager can give a launch intent for the
        // package.
        Intent intent = getPackageManager().getLaunchIntentForPackage(uri);
        return intent != null;
    }

    void sharetoApp(String appuri, String path, String description) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(appuri);
        if(intent != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The send intent is limited to the chosen app's package, so no app chooser appears.
            shareIntent.setPackage(appuri);
            Uri uri = Uri.parse("file://" + path);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_TEXT,description);
            // Read permission is granted on the Uri so that the target app can open the image.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(shareIntent);
        }
    }
}
