/*
 * Live-view screen for one camera that turns buttons, the joystick and returned results into
 * actions on its native session. onCreate loads the camera list, initialises the native and media
 * libraries and requests ACTION_CONNECT through goingToDo. doAction runs each action on the
 * session, and the first one also activates video. endAction handles replies, for example filling
 * the shared event list and opening the event list screen. Picker and settings screens report back
 * through onActivityResult, which can set the camera's time zone or delete the camera and restart
 * the wizard. mConnected gates joystick commands until activation has happened.
 */
package com.alronix.pawlink;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prirotro.adpl.EventInfo;
import com.prirotro.adpl.JniIntf;
import com.prirotro.adpl.TimeZoneInfo;
import com.prirotro.util.CalendarUtil;
import com.prirotro.util.DatabaseHelper;
import com.prirotro.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Live view of the focused camera with the pet controls. Opened with a "play" extra (an event
 * list position), it also plays that event in the video view and shows its time; Back there
 * returns to the event list.
 */
public class LiveActivity extends ActionActivity {
	/**
	 * Action codes passed to goingToDo and switched on in doAction; ACTION_CONNECT has no case
	 * there and only triggers the first-connection setup.
	 */
	public static final int ACTION_CONNECT        = 1;
	public static final int ACTION_RING           = 2;
	public static final int ACTION_LASER          = 3;
	public static final int ACTION_SNAPSHOT       = 4;
	public static final int ACTION_EVENTS         = 5;
	public static final int ACTION_GET_TIMEZONE   = 6;
	public static final int ACTION_SET_TIMEZONE   = 7;

	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult.
	 */
	public static final int REQUEST_TIMEZONE      = 1;
	public static final int REQUEST_SETTINGS      = 2;

	/**
	 * Event list position from the "play" extra; -1 means the plain live view.
	 */
	private int mPlay = -1;
	private boolean mConnected = false;
	/**
	 * Limits the firmware check to one per activity instance, even after onConnectFailed clears
	 * mConnected.
	 */
	private boolean mFwChecked = false;
	/**
	 * Last known laser state, flipped only when the camera reports a zero status for a play
	 * control.
	 */
	private boolean mLaserOn = false;
	/**
	 * Filled by the get-time-zone action and changed from the picker result before the set action
	 * sends it.
	 */
	private final TimeZoneInfo mTimeZoneInfo = new TimeZoneInfo();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// make sure portrait mode only
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.live);

		DialogUtil.checkNetwork(this);

		// load the user data and initialize the libraries, as the wizard does
		mApp.LoadCameraListIfNecessary();
		JniIntf.native_initialize(4);
		JniIntf.native_media_initialize(this);
		// ActionActivity looked the camera up before the list was loaded
		if(mCamera == null) {
			// mCamera stays null when mPos is out of range, and the screen then shows the failure
			// state instead of connecting.
			mCamera = mApp.GetCamera(mPos);
		}

		int[] residlist = {R.id.live_ring, R.id.live_play, R.id.live_snapshot, R.id.live_events, R.id.live_wifi, R.id.live_timezone, R.id.live_speed, R.id.live_settings};
		for(int i=0; i<residlist.length; i++) {
			// This activity listens to all eight buttons; their ids are the cases of
			// onMenuItemSelected.
			findViewById(residlist[i]).setOnClickListener(this);
		}

		((JoystickView)findViewById(R.id.live_joystick)).setOnJoystickMoveListener(new JoystickView.OnJoystickMoveListener() {
			@Override
			public void onValueChanged(int angle, int power, int direction) {
				sendJoystick(direction, power);
			}

			@Override
			public void onJoyStickMove(double dirx, double diry) {
			}

			@Override
			public void onJoyStickReset() {
				// A release sends direction 0 and power 0, which sendJoystick packs as the value
				// 0.
				sendJoystick(0, 0);
			}
		}, JoystickView.DEFAULT_LOOP_INTERVAL);

		mPlay = getIntent().getIntExtra("play", -1);
		if(mPlay >= 0) {
			// seconds, shown as EvtListActivity.getEventTime does
			long time = mApp.getEventTime(mPlay);
			// getEventTime gives 0 for an out-of-range position, and the time label then stays
			// hidden.
			if(time > 0) {
				TextView tv = (TextView)findViewById(R.id.live_event_time);
				tv.setText(CalendarUtil.convertDateTimeToString(new Date(time * 1000), "yyyy-MM-dd HH:mm:ss"));
				tv.setVisibility(View.VISIBLE);
			}
		}

		if(mCamera != null) {
			setWindowText(mCamera.getIdStr());
			showState(R.string.live_connecting);
			goingToDo(ACTION_CONNECT);
		}
		else {
			showState(R.string.live_failed);
		}
	}

	@Override
	public void onBackPressed() {
		// the playback of an event goes back to the event list, the live view exits the app
		if(mPlay >= 0) {
			finish();
		}
		else {
			exitCurrentApp(false);
		}
	}

	@Override
	public boolean onMenuItemSelected(int id) {
		// Returns true for the ids handled here and false for any other id.
		switch(id) {
		case R.id.live_ring:
			goingToDo(ACTION_RING);
			break;
		case R.id.live_play:
			goingToDo(ACTION_LASER);
			break;
		case R.id.live_snapshot:
			goingToDo(ACTION_SNAPSHOT);
			break;
		case R.id.live_events:
			goingToDo(ACTION_EVENTS);
			break;
		case R.id.live_timezone:
			goingToDo(ACTION_GET_TIMEZONE);
			break;
		case R.id.live_wifi:
		{
			Intent intent = new Intent(this, WLANListActivity.class);
			intent.putExtra("focused", mPos);
			startActivity(intent);
		}
			break;
		case R.id.live_speed:
			openSettings(SettingsActivity.SETTING_VIEW_TYPE_SPEED, null);
			break;
		case R.id.live_settings:
			openSettings(SettingsActivity.SETTING_VIEW_TYPE_MAIN, null);
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or settings screen, or one with no data, changes nothing.
		if(resultCode != RESULT_OK || data == null) {
			return;
		}
		if(requestCode == REQUEST_TIMEZONE) {
			// the picked index of timezone_list becomes the code, its entry the zone
			int code = data.getIntExtra("timezone", -1);
			String[] zones = getResources().getStringArray(R.array.timezone_list);
			// Example: picking 3 with at least four zones sets code 3 and zones[3]; a missing
			// extra (-1) or an index past the array is ignored.
			if(code >= 0 && code < zones.length) {
				mTimeZoneInfo.SetCode(code);
				mTimeZoneInfo.SetZone(zones[code]);
				goingToDo(ACTION_SET_TIMEZONE);
			}
		}
		else if(requestCode == REQUEST_SETTINGS && data.hasExtra("resetapp") && mCamera != null) {
			// remove the camera and start over with the wizard
			if(mCamera.getSessionId() >= 0) {
				JniIntf.native_close_session(mCamera.getSessionId(), true);
				mCamera.setSessionId(-1);
			}
			try {
				// The unique id is cast to int for the delete; a failure is only logged and the
				// camera still leaves the in-memory list.
				DatabaseHelper.delete(this, (int) mCamera.getUniqueId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			mApp.GetCameraList().remove(mCamera);

			Intent intent = new Intent(this, WizardActivity.class);
			intent.putExtra("focused", -1);
			intent.putExtra("view", WizardActivity.WIZARD_VIEW_TYPE_IFNETWORKREADY);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * A new file path for a snapshot under external storage, its folder made. null when there is
	 * no writable external storage.
	 */
	public static String getSnapshotPath() {
		if(Util.getExternalStoragePath() == null) {
			return null;
		}
		String path = Util.getSnapshotPath("PawLink", "snapshot", false);
		Util.createDirIfNotExists(new File(path).getParent());
		return path;
	}

	void showState(int resid) {
		((TextView)findViewById(R.id.live_state)).setText(resid);
	}

	void openSettings(int view, String path) {
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra("focused", mPos);
		intent.putExtra("view", view);
		intent.putExtra("path", path);
		startActivityForResult(intent, REQUEST_SETTINGS);
	}

	void sendJoystick(int direction, int power) {
		if(mConnected) {
			// Direction goes into the high 16 bits and power into the low 16: direction 3 with
			// power 50 gives 196658. Power must fit in 16 bits or it spills into the direction.
			// Nothing is sent before the session is activated.
			JniIntf.native_custom_control(mCamera.getSessionId(), JniIntf.CUSTOM_CTRL_PETCAM_JOYSTICK, (direction << 16) | power, 0);
		}
	}

	/**
	 * Runs once the session is ready. The first action after connecting also hands the video view
	 * to the library (and plays the event asked for), and the first connection checks the
	 * firmware. Actions that wait for a reply keep the progress bar until endAction.
	 */
	@Override
	boolean doAction(int action) {
		int sid = mCamera.getSessionId();
		View video = findViewById(R.id.live_video);
		boolean waitReply = false;

		if(!mConnected) {
			mConnected = true;
			showState(R.string.live_connected);
			// Activation happens before the switch, so every action, including the first, finds
			// the video view attached.
			JniIntf.native_active(sid, video, mCamera.getPassword());
			// A position past the current event list plays nothing, but the live view still
			// connects.
			if(mPlay >= 0 && mPlay < mApp.GetEventList().size()) {
				EventInfo event = mApp.GetEventList().get(mPlay);
				JniIntf.native_play_event(sid, event.getIndex(), event.getChannel(), video);
			}
			// the live view checks once; the playback of an event does not
			if(!mFwChecked && mPlay < 0) {
				mFwChecked = true;
				JniIntf.native_fw_upgrade_check(sid, "download.firmware-server.example/query_product.php", 1);
			}
		}

		switch(action) {
		case ACTION_RING:
			// A non-negative return means the request went out, so the progress bar stays up until
			// endAction handles the reply.
			waitReply = JniIntf.native_custom_control(sid, JniIntf.CUSTOM_CTRL_PETCAM_RING, 0, 0) >= 0;
			break;
		case ACTION_LASER:
			// Asks for the opposite of mLaserOn; the flag itself changes only in endAction.
			waitReply = JniIntf.native_custom_control(sid, JniIntf.CUSTOM_CTRL_PETCAM_PLAY, mLaserOn ? 0 : 1, 0) >= 0;
			break;
		case ACTION_SNAPSHOT:
		{
			String path = getSnapshotPath();
			// A snapshot has no reply to wait for, so the progress bar closes right after; no
			// storage or a failed capture does nothing.
			if(path != null && JniIntf.native_snapshot(sid, 0, path) >= 0) {
				openSettings(SettingsActivity.SETTING_VIEW_TYPE_SNAPSHOT, path);
			}
		}
			break;
		case ACTION_EVENTS:
			waitReply = JniIntf.native_get_events(sid, JniIntf.NOTIFY_EVENT_ALL, 0, 0) >= 0;
			break;
		case ACTION_GET_TIMEZONE:
			// On a non-negative return the picker opens with mTimeZoneInfo's current code; the
			// choice comes back as REQUEST_TIMEZONE.
			if(JniIntf.native_get_timezone_info(sid, mTimeZoneInfo) >= 0) {
				Intent intent = new Intent(this, TZListActivity.class);
				intent.putExtra("timezone", mTimeZoneInfo.GetCode());
				startActivityForResult(intent, REQUEST_TIMEZONE);
			}
			break;
		case ACTION_SET_TIMEZONE:
			waitReply = JniIntf.native_set_timezone_info(sid, mTimeZoneInfo) >= 0;
			break;
		}

		if(!waitReply) {
			ShowProcessDialog(false);
		}
		return true;
	}

	@Override
	void endAction(int action, int result) {
		if(action == JniIntf.IOCTRL_CUSTOM_CONTROL) {
			// high word: control, low word: its status
			int control = Util.GetHiWord(result);
			if(control == JniIntf.CUSTOM_CTRL_PETCAM_JOYSTICK) {
				// joystick moves are sent without the progress bar
				return;
			}
			// Only a zero status flips the flag, so a rejected command leaves mLaserOn unchanged.
			if(control == JniIntf.CUSTOM_CTRL_PETCAM_PLAY && Util.GetLoWord(result) == 0) {
				mLaserOn = !mLaserOn;
			}
		}
		else if(action == JniIntf.IOCTRL_GET_EVENTLIST) {
			if(result >= 0) {
				int sid = mCamera.getSessionId();
				ArrayList<EventInfo> list = mApp.GetEventList();
				// Cleared in place because this is the same list that getEventTime and doAction
				// read by "play" position.
				list.clear();
				int count = JniIntf.native_get_event_count(sid);
				for(int i=0; i<count; i++) {
					// The loop position i is stored in each EventInfo beside the index and channel
					// read from the session.
					list.add(new EventInfo(JniIntf.native_get_event_by_index(sid, i), JniIntf.native_get_event_channel(sid, i), i, false));
				}
				Intent intent = new Intent(this, EvtListActivity.class);
				intent.putExtra("focused", mPos);
				intent.putExtra("channel", 0);
				startActivity(intent);
			}
		}
		else if(action == JniIntf.IOCTRL_UPGRADE_CHECK || action == JniIntf.IOCTRL_UPGRADE_CHECK2) {
			// the firmware check runs beside the other actions and leaves the progress bar alone
			if(result > 0) {
				// A positive result opens the new-version settings page; zero or an error does
				// nothing.
				openSettings(SettingsActivity.SETTING_VIEW_TYPE_NEWVERSION, null);
			}
			return;
		}
		// Every other action, including custom controls other than the joystick, reaches the base
		// handling.
		super.endAction(action, result);
	}

	@Override
	void onConnectFailed() {
		// Clearing mConnected makes the next action activate again and stops joystick commands
		// meanwhile.
		mConnected = false;
		ShowProcessDialog(false);
		showState(R.string.live_failed);
	}

	@Override
	void onVerify(boolean success) {
		if(!success) {
			onConnectFailed();
		}
	}
}
