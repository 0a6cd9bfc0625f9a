/*
 * Shows the Wi-Fi access points a camera reports and lets the user pick one and send its password
 * to the camera. onCreate builds the list and calls goingToDo, which registers mHandler as the
 * native session notifier, opens the session if needed, shows the progress bar and starts a timer.
 * Each tick posts APP_TIMER_EVENT to mHandler, and onTimer runs the queued action through doAction
 * once the session reports ready; doAction sends the native request and sets a bit in
 * mActionFlags. The reply comes back as SESSION_CBMSG_IOCTRL, and endAction clears that bit,
 * refreshes the list or reports the result, and hides progress when no bit remains. When idle,
 * onTimer re-requests the list after the refresh interval unless the password dialog is open.
 */
package com.alronix.pawlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prirotro.adpl.JniIntf;
import com.prirotro.adpl.WLANInfo;
import com.prirotro.util.Util;

import java.util.Timer;
import java.util.TimerTask;

public class WLANListActivity extends BaseActivity {
	
	private JCameraApp mApp = null;
	private JCamera mCamera = null;
	/**
	 * Index of the camera in the app's list, taken from the "focused" intent extra (0 if absent).
	 */
	private int mPos;
	
	private ListView mListView = null;
	private WLANListAdapter mAdapter = null;
	
	/**
	 * Scratch WLANInfo filled by the adapter on each row click and then read by the password
	 * dialog; one object is reused for every click.
	 */
	private WLANInfo info = new WLANInfo();
	/**
	 * Action queued by goingToDo and run once by onTimer when the session is ready, then reset to
	 * 0, which means nothing pending.
	 */
	private int mActionToDo = 0;
	/**
	 * Bit set of requests in flight: doAction sets a bit after a successful send, and endAction
	 * clears it on the reply. Progress hides and auto-refresh is allowed only when this is 0.
	 */
	private int mActionFlags = 0;
	
	/**
	 * System tick of the last access point list reply, compared by onTimer against
	 * WIFI_AP_REFRESH_INTERVAL.
	 */
	private long mApRefreshTick = 0;
	
	/**
	 * Mirrors whether the progress bar is shown and picks which branch onTimer takes.
	 */
	private boolean mShowProgress = false;
	
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	
	private boolean	mEnterWifiPWD = false;
	/**
	 * List position of the chosen network, passed as the index to native_set_wifiAP.
	 */
	private int mSelectedWifi = -1;
	/**
	 * Password to send; null for an open network.
	 */
	private String mStrWifiPWD;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mApp = (JCameraApp)getApplication();
        
		mPos = getIntent().getIntExtra("focused", 0);
		mCamera = mApp.GetCamera(mPos);
	
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.evtlist);
		setWindowText(R.string.wlan_network);
		
		mListView = (ListView)findViewById(R.id.strlist);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A negative result means there is no session or the native lookup failed, so no
				// dialog opens.
				if(mAdapter.getItem(position, info) >= 0) {
					ShowWifiInputDialog(position, info);
				}
			}
		});
		mAdapter = new WLANListAdapter(this, mCamera);
		mListView.setAdapter(mAdapter);
		
		// refresh the AP list
		goingToDo(ActionDef.ACTION_GET_CONFIG);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Stops ticks while the screen is hidden; onResume starts them again after a 1000 ms
    	// delay.
    	stopTimer();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	startTimer(1000, 1000);
    	// Claims the native notifier on each resume so session and ioctrl callbacks reach this
    	// handler.
    	if( JniIntf.get_session_notifier() != this.mHandler )
    		JniIntf.set_session_notifier(this.mHandler);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	stopTimer();
    	// Clears the notifier only if it still points here, so a handler registered elsewhere is
    	// left in place.
    	if( JniIntf.get_session_notifier() == this.mHandler )
    		JniIntf.set_session_notifier(null);
    	mTimerTask = null;
    	mHandler = null;
    }
    
	/**
	 * 启动定时器
	 * */
	public void startTimer(long delay, long period) {
		// Does nothing while a timer is running. So when onResume has already started one,
		// goingToDo's startTimer(500, 1000) keeps the existing schedule.
		if (mTimer == null) {
			mTimer = new Timer();

			if (mTimerTask == null) {
				mTimerTask = new TimerTask() {
					@Override
					public void run() {
						Message msg = new Message();
						msg.what = JniIntf.APP_TIMER_EVENT;

						// The task runs on the Timer's own thread; posting through mHandler moves
						// onTimer onto the thread that created the handler.
						mHandler.sendMessage(msg);
					}
				};
			}

			mTimer.schedule(mTimerTask, delay, period);
		}
	}

	/** 停止定时器 */
	public void stopTimer() {
		if (mTimer != null) {
			// A cancelled java.util.Timer cannot be scheduled again, so both fields are nulled and
			// the next startTimer builds fresh ones.
			mTimer.cancel();
			mTimer = null;
			mTimerTask = null;
		}		
	}
	
	void activeIfNecessary() {
		if( mCamera != null ) {
			int sid = mCamera.getSessionId();
			// A negative id or a failed native check reopens the session with the camera's DID,
			// password and the app's connect flags. The id is stored only when it changed.
			if( sid < 0 || JniIntf.native_check_session(sid, mCamera.getDID()) < 0 )
				sid = JniIntf.native_open_session(mCamera.getDID(), mCamera.getPassword(), mApp.getP2PConnectFlags());
			if( mCamera.getSessionId() != sid )	
				mCamera.setSessionId(sid);			
		}		
	}
	
	void goingToDo(int action) {
		if( mCamera != null ) {
			if( JniIntf.get_session_notifier() != this.mHandler )
				JniIntf.set_session_notifier(this.mHandler);
			//active session
			activeIfNecessary();
			// The action is not sent here; onTimer sends it once the session info is positive.
			mActionToDo = action;
			ShowProcessDialog(true);
			startTimer(500, 1000);
		}			
	}
	
	void ShowProcessDialog(boolean bShow) {
		// Toggles the bar only on a real change, keeping mShowProgress in step with it.
		if( mShowProgress != bShow ) {
			showIndeterminateProgressbar(bShow);
			mShowProgress = bShow;
		}		
	}
	
	void doAction(int action) {
		if( action == ActionDef.ACTION_GET_CONFIG ) {
			// A list request clears every flag first, including any SETWIFIAP bit still
			// outstanding.
			if( mActionFlags != 0 )
				mActionFlags = 0;
			
			// If the send fails, the error box hides progress and back() leaves the screen; no
			// flag is set.
			if( JniIntf.native_send_ioctrl(mCamera.getSessionId(), JniIntf.IOCTRL_GET_WIFIAPLIST, 0, 0) < 0 ) {
				ShowMessageBox(R.string.op_failed, true);
				back();
				return;
			}
			mActionFlags |= ActionDef.ACTION_FLAG_GETWIFIAPLIST;
		}else if( action == ActionDef.ACTION_SET_CONFIG ) {
			if( JniIntf.native_set_wifiAP(mCamera.getSessionId(), mSelectedWifi, mStrWifiPWD) < 0 ) {
				ShowMessageBox(R.string.op_failed, true);
				back();
				return;
			}
			mActionFlags |= ActionDef.ACTION_FLAG_SETWIFIAP;
		}
		
	}
	
	void endAction(int action, int result) {
		// Replies are matched by ioctrl code from msg.arg2, not by ActionDef action.
		if( action == JniIntf.IOCTRL_GET_WIFIAPLIST ) {
			mAdapter.notifyDataSetChanged();
			mAdapter.notifyDataSetInvalidated();
			
			mActionFlags &= ~ActionDef.ACTION_FLAG_GETWIFIAPLIST;
			
			// Records the reply time, so the next automatic refresh waits a full interval from
			// now.
			mApRefreshTick = Util.getSystemTick();
		}else if( action == JniIntf.IOCTRL_SET_WIFIAP ) {
			 mActionFlags &= ~ActionDef.ACTION_FLAG_SETWIFIAP;
			 
			 // A result of 0 shows the success message, whose OK button leaves the screen; any
			 // other value keeps the user here with an error box.
			 if( result != 0 ) {
				 ShowMessageBox(R.string.set_wifi_error, true);
			 }else
				 ShowExitMessage(R.string.set_wifi_ok);
		}
		// Progress stays up while any other request is still pending.
		if( mActionFlags == 0 )
			ShowProcessDialog(false);		
	}
	
	/**
	 * Hides progress and stops the timer, so neither the queued action nor auto-refresh runs until
	 * startTimer is called again.
	 */
	void cancelAction() {
		ShowProcessDialog(false);
		stopTimer();
	}
	
	void onTimer() {		
		if( mShowProgress ) {
			//try connect
			if( mCamera != null ) {
				// A negative result shows connect_fail and hides progress, so later ticks take the
				// idle branch. A positive result runs the queued action once. Zero keeps waiting
				// for the next tick.
				int  result = JniIntf.native_get_session_info(mCamera.getSessionId(), null);
				if( result < 0 ) {
					ShowMessageBox(R.string.connect_fail, true);
				}else if( result > 0 && mActionToDo > 0){
					doAction(mActionToDo);
					mActionToDo = 0;	
				}
			}
		}else {
			// Until the dialog closes, the refresh tick keeps moving forward. So the 5000
			// ms auto-refresh cannot fire until five seconds after the password entry ends.
			if( mEnterWifiPWD ) {
				mApRefreshTick = Util.getSystemTick();
				return;
			}
			if( mCamera == null )
				return;
			int  result = JniIntf.native_get_session_info(mCamera.getSessionId(), null);
			if( result > 0 ) {
				// Example with a 5000 ms interval and the last reply at tick 10000: the tick at
				// 14000 does nothing and the tick at 15000 triggers a new request. Requiring
				// mActionFlags to be 0 keeps a refresh from overlapping a request in flight.
				if( mActionFlags == 0 && ( Util.getSystemTick() - mApRefreshTick ) >= ActionDef.WIFI_AP_REFRESH_INTERVAL ) {
					//auto trigger get ap 's info
					goingToDo(ActionDef.ACTION_GET_CONFIG);					
				}
			}
		}		
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case JniIntf.SESSION_CBMSG_OPEN:
			case JniIntf.SESSION_CBMSG_CLOSE:
			case JniIntf.SESSION_CBMSG_VERIFY:
			case JniIntf.SESSION_CBMSG_ERROR:
				// Session state messages are only matched against this camera; no branch acts on
				// them.
				if (mCamera == null)
					break;
				if (mCamera.getSessionId() != msg.arg1)
					break;
				break;
			case JniIntf.SESSION_CBMSG_IOCTRL:
				// arg1 carries the session id, arg2 the ioctrl code and obj an Integer result,
				// which is unboxed for endAction.
				if (mCamera == null || ( mCamera.getSessionId() == msg.arg1) )
					endAction(msg.arg2, (Integer)msg.obj);
				break;
			case JniIntf.APP_TIMER_EVENT:
				onTimer();
				break;
			}
		}
	};
	
	int GetHiWord(int value) {
		// Example: 0x00120034 gives 0x0012 here, and GetLoWord gives 0x0034.
		return (value>>16)&0xffff;
	}
	
	int GetLoWord(int value) {
		return value & 0xffff;
	}
	
	void ShowWifiInputDialog(int pos, WLANInfo info) {
		// Inflated with no parent, since the view is handed to the AlertDialog.
		LayoutInflater inflater = LayoutInflater.from(WLANListActivity.this);
		final View wifiInputView = inflater.inflate(R.layout.wifi_input, null);

		((TextView) wifiInputView.findViewById(R.id.editsecurity))
				.setText(info.GetEncryptStr());
		((TextView) wifiInputView.findViewById(R.id.editsecurity)).setKeyListener(null);
		
		((TextView) wifiInputView.findViewById(R.id.edittextpwd))
				.setText(null);

		// Set before branching so the timer holds off auto-refresh while a password is entered.
		// The open-network branch clears it at once; the dialog's buttons or its cancel clear it.
		mEnterWifiPWD = true;
		// The flag set above stays true until the open-network branch or a dialog callback clears
		// it.
		mSelectedWifi = pos;
		//no password
		if( info.GetEncrypt() == WLANInfo.kWifiEncryptNone ) {
			// Open networks skip the dialog, and the request goes out at once with a null
			// password.
			mStrWifiPWD = null;
			goingToDo(ActionDef.ACTION_SET_CONFIG);
			mEnterWifiPWD = false;
		}else{
			Dialog dialog = null;
			dialog = (new AlertDialog.Builder(WLANListActivity.this))
					.setTitle(info.GetSSID())
					.setView(wifiInputView)
					.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The flag is cleared before the check. An empty password
									// therefore still closes the dialog (AlertDialog buttons
									// dismiss by default) and lets auto-refresh resume; nothing is
									// sent and the user must pick the row again.
									if (mEnterWifiPWD)
										mEnterWifiPWD = false;
									String strPWD = ((TextView) wifiInputView
											.findViewById(R.id.edittextpwd))
											.getText().toString();
									if (strPWD.length() <= 0)
										DialogUtil.showToast(
												WLANListActivity.this, R.string.invalid_pwd);
									else{
										mStrWifiPWD = strPWD;
										goingToDo(ActionDef.ACTION_SET_CONFIG);
									}
								}
							})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (mEnterWifiPWD)
										mEnterWifiPWD = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Covers closing by the back key or an outside touch, which call
								// neither button listener.
								mEnterWifiPWD = false;
							}
						}).create();

			dialog.show();
		}
	}
	
	void ShowMessageBox(String msg, boolean bHideProg) {
		if( bHideProg )
			ShowProcessDialog(false);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
    	builder.setMessage(msg);
    	builder.setPositiveButton(R.string.ok, null);
    	AlertDialog alert = builder.show();
		// The message view exists only after the dialog is shown, so it is looked up after
		// builder.show() to center the text.
		TextView messageText = (TextView)alert.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
    	alert.show();       	    	
    }
	
	/**
	 * Same as the String overload, but takes a resource id.
	 */
	void ShowMessageBox(int msgId, boolean bHideProg) {
		if( bHideProg )
			ShowProcessDialog(false);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
    	builder.setMessage(msgId);
    	builder.setPositiveButton(R.string.ok, null);
    	AlertDialog alert = builder.show();
		TextView messageText = (TextView)alert.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
    	alert.show();		
	}
	
	/**
	 * Always hides progress; the OK button leaves the screen through back().
	 */
	void ShowExitMessage(int msgId) {
		ShowProcessDialog(false);
	    Dialog dialog = null;
	    AlertDialog.Builder customBuilder = new AlertDialog.Builder(this);
	    customBuilder.setTitle(null).setMessage(msgId).setPositiveButton(R.string.ok,
	    	new android.content.DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			back();
	    		}
	    	}
	    );
	    dialog = customBuilder.show();
	    TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        dialog.show();
	}
	
	/**
	 * Holds no list data; each call queries the native layer by session id. That is why endAction
	 * only needs to notify the list to show fresh results.
	 */
	static class WLANListAdapter extends BaseAdapter {
		private Activity context= null;
		private JCamera mCamera = null;
		private WLANInfo info = new WLANInfo();
		
		public WLANListAdapter(Activity context, JCamera camera) {
			this.context = context;
			this.mCamera = camera;
		}
		
		@Override
		public int getCount() {
			int nCount = 0;
			// The count is 0 when there is no camera, no session, or a negative native count.
			if( mCamera != null && mCamera.getSessionId() >= 0 ) 
				nCount = JniIntf.native_get_wifiAP_count(mCamera.getSessionId());
			if( nCount < 0 )
				nCount = 0;
			return nCount;		
		}

		@Override
		public Object getItem(int position) {
			// Unused by this screen; rows come from the two-argument getItem overload.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public int getItem(int position, WLANInfo info) {
			int ret = -1;
			// Fills the caller's WLANInfo and returns the native result, or -1 when there is no
			// session.
			if( mCamera != null && mCamera.getSessionId() >= 0 )
				ret = JniIntf.native_get_wifiAP_info(mCamera.getSessionId(), position, info);			
			return ret;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;			

			if(convertView == null){
				view = context.getLayoutInflater().inflate(R.layout.evtitem, null);
			}else{
				view = convertView;
			}
			
			// A recycled row reuses the holder from its tag, but the views are looked up again
			// each time.
			ViewHolder viewHolder = view.getTag() == null ? new ViewHolder() : (ViewHolder)view.getTag();
			viewHolder.text = (TextView) view.findViewById(R.id.text_label);
			viewHolder.accessory = (ImageView) view.findViewById(R.id.accessory);
			viewHolder.icon = (ImageView)view.findViewById(R.id.icon);
			viewHolder.value = (TextView)view.findViewById(R.id.text_value);
			view.setTag(viewHolder);
			
			//set text info
			if(getItem(position, info) >= 0 ) {				
				// Fills the adapter's own info. The signal picks wifi_0 below 20 and steps up
				// every 20 to wifi_4 at 80 or more; for example, 45 fails "< 20" and "< 40" and
				// gets wifi_2.
				viewHolder.text.setText(info.GetSSID());
				//set icon
				if( info.GetSignal() < 20 )
					viewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_0));
				else if( info.GetSignal() < 40 )
					viewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_1));
				else if( info.GetSignal() < 60 )
					viewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_2));
				else if( info.GetSignal() < 80 )
					viewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_3));
				else
					viewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_4));
				//set text
				switch(info.GetState()) {
				// The indexes into wlan_ap_state do not follow case order: connected is 1,
				// connecting 2, incorrect password 3, invalid SSID 4, weak signal 5.
				case WLANInfo.kWifiApStateCandidate:
					viewHolder.value.setText(context.getResources().getStringArray(R.array.wlan_ap_state)[0]);
					break;
				case WLANInfo.kWifiApStateConnected:
					viewHolder.value.setText(context.getResources().getStringArray(R.array.wlan_ap_state)[1]);
					break;
				case WLANInfo.kWifiApStateIncorrectPWD:
					viewHolder.value.setText(context.getResources().getStringArray(R.array.wlan_ap_state)[3]);
					break;
				case WLANInfo.kWifiApStateWeakSignal:
					viewHolder.value.setText(context.getResources().getStringArray(R.array.wlan_ap_state)[5]);
					break;			
				case WLANInfo.kWifiApStateConnecting:
					viewHolder.value.setText(context.getResources().getStringArray(R.array.wlan_ap_state)[2]);
					break;
				case WLANInfo.kWifiApStateInvalidSSID:
					viewHolder.value.setText(context.getResources().getStringArray(R.array.wlan_ap_state)[4]);
					break;
				}
				// The accessory image shows only on candidate rows.
				if(info.GetState() != WLANInfo.kWifiApStateCandidate) {
					viewHolder.accessory.setVisibility(View.GONE);
				}else{
					viewHolder.accessory.setVisibility(View.VISIBLE);
				}
			}else{
				// A failed lookup blanks the row, so a recycled view shows none of its earlier
				// data.
				viewHolder.text.setText("");
				viewHolder.value.setText("");
				viewHolder.icon.setImageDrawable(null);
			}
			return view;
		}
		
		/**
		 * Caches a row's four views in its tag.
		 */
		public final class ViewHolder {
			public ImageView accessory;
			public TextView text;
			public ImageView icon;
			public TextView value;
		}
	}
}
