/*
 * Base screen that runs one camera command once its native session is open. onCreate picks the
 * camera from the "focused" extra, where -1 means the import camera. onResume starts a one-second
 * timer and makes mHandler the global native session notifier, and onDestroy clears that notifier
 * only if it is still this screen's handler. goingToDo opens or reuses a session, stores the
 * pending action and shows progress. Each timer tick reaches onTimer through mHandler, which polls
 * the session and calls doAction once it is ready, while verify and ioctrl callbacks arrive on the
 * same handler filtered by session id.
 */
package com.alronix.pawlink;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.TextView;

import com.prirotro.adpl.JniIntf;

import java.util.Timer;
import java.util.TimerTask;

public class ActionActivity extends BaseActivity {

    protected JCameraApp mApp = null;
    protected JCamera mCamera = null;
    /**
     * Index passed to mApp.GetCamera; -1 selects mApp.getImportCamera() instead.
     */
    protected int mPos = 0;

    protected final Intent mIntent = new Intent();
    protected final Bundle mBundle = new Bundle();

    /**
     * The single pending action code; onTimer resets it to ACTION_NONE after running it, so each
     * goingToDo runs doAction at most once.
     */
    protected int mActionToDo = ActionDef.ACTION_NONE;
    /**
     * endAction hides the progress bar only while this is zero, so set bits keep it shown across
     * several ioctrl replies.
     */
    protected int mActionFlags = 0;

    /**
     * Mirrors the progress bar state; onTimer polls the session only while it is true.
     */
    protected boolean mShowProgress = false;
    protected Timer mTimer = null;
    protected TimerTask mTimerTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mApp = (JCameraApp)getApplication();

        mPos = getIntent().getIntExtra("focused", 0);
        if(mPos == -1)
        {
        	mCamera = mApp.getImportCamera();
        }
        else
        {
            mCamera = mApp.GetCamera(mPos);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTimer(1000, 1000);  //active timer
        
        // The notifier is one global slot that another screen may have taken while this one was
        // paused, so it is claimed again on every resume.
        if(JniIntf.get_session_notifier()!= mHandler)
        {
        	JniIntf.set_session_notifier(mHandler);
        }        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopTimer();

        // Cleared only when it is still ours, so a newer screen's registered handler is left in
        // place.
        if(JniIntf.get_session_notifier() == mHandler)
        {
        	JniIntf.set_session_notifier(null);
        }
    }

    public void startTimer(long delay, long interval) {
        // A running timer is kept as is, so a later call with a different delay or interval
        // changes nothing until stopTimer runs.
        if (mTimer == null) {
            mTimer = new Timer();
            if (mTimerTask == null) {
                mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // run() executes on the Timer's background thread; sending a message moves
                        // the onTimer work onto the handler's thread.
                        Message message = new Message();
                        message.what = JniIntf.APP_TIMER_EVENT;
                        mHandler.sendMessage(message);
                    }
                };
            }

            mTimer.schedule(mTimerTask, delay, interval);            
        }
    }

    public void stopTimer() {
        if (mTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the timer and task are both dropped
            // and recreated by the next startTimer.
            mTimer.cancel();
            mTimer = null;
            mTimerTask = null;
        }
    }
    
    void activeIfNecessary() {
    	if(mCamera != null) {
    		int sid = mCamera.getSessionId();								
	    	   	    	
	    	// A negative id means no session yet, and a negative native_check_session result means
	    	// the old session is no longer valid; either case opens a new one with the camera's
	    	// DID, password and the app's connect flags.
	    	if(sid < 0 ||
	    		JniIntf.native_check_session(sid, mCamera.getDID()) < 0) {
	    		sid = JniIntf.native_open_session(mCamera.getDID(), mCamera.getPassword(), mApp.getP2PConnectFlags()); //P2PConnectFlags
	    	}
			
			if(mCamera.getSessionId() != sid) {
				mCamera.setSessionId(sid);				
			}
    	}
    }
	
	void goingToDo(int action) {
		if(mCamera != null) {		
			if(JniIntf.get_session_notifier()!= mHandler) {
	        	JniIntf.set_session_notifier(mHandler);
	        }
			
			activeIfNecessary();
	
			mActionToDo = action;				
			ShowProcessDialog(true);	//timer will run the pending action once the session is ready
			startTimer(500, 1000);
		}	
	}
	
	void ShowProcessDialog(boolean bShow) { 
		if(mShowProgress != bShow) {
			showIndeterminateProgressbar(bShow);
			mShowProgress = bShow;
		}
	}
	
	boolean doAction(int action) {
		return false;
	}
	
	/**
	 * wparam and lparam are msg.arg2 and the Integer in msg.obj from an ioctrl callback.
	 */
	void endAction(int wparam, int lparam) {
		if(mActionFlags == 0) {
			ShowProcessDialog(false);
		}
	}
	
	void cancelAction() {
		ShowProcessDialog(false);
		stopTimer();				
	}
	
	void onConnectFailed() {
		ShowMessageBox(R.string.connect_fail, true);		
	}
	
	void onVerify(boolean success) {
	
	}
		
	/**
	 * native_get_session_info is read as negative for failed, positive for ready and zero for
	 * still connecting, which just waits for the next tick; onConnectFailed hides the progress
	 * bar, which ends the polling.
	 */
	void onTimer() {
		//only while the progressbar is shown
		if(mShowProgress && mCamera != null) {
			int result = JniIntf.native_get_session_info(mCamera.getSessionId(), null);		
			if(result < 0) {
				onConnectFailed();
			} else if(result > 0 && mActionToDo > 0) {					
				//session is ready, run the pending action
				doAction(mActionToDo);					
				mActionToDo = ActionDef.ACTION_NONE;
			}		
		}		
	}
	
	
	private Handler mHandler = new Handler() {		
		@Override
		public void handleMessage(Message msg) {

			switch(msg.what) {
			case JniIntf.APP_TIMER_EVENT: //timer tick
				onTimer();
				break;
				
			case JniIntf.SESSION_CBMSG_VERIFY: //verify result
				// With no camera any session's callback is accepted; otherwise msg.arg1 must equal
				// the camera's session id.
				if(mCamera == null ||
            	mCamera.getSessionId() == msg.arg1) {
					onVerify(msg.arg2 > 0);
            	}
				break;
				
			case JniIntf.SESSION_CBMSG_IOCTRL: //action result
				if(mCamera == null ||
            	mCamera.getSessionId() == msg.arg1) {
					endAction(msg.arg2 , (Integer)msg.obj);
            	}
				break;

			}

		}
		
	};
	
	void ShowMessageBox(int msg, boolean hideProcess) {
		if(hideProcess) {
			ShowProcessDialog(false);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.ok, null);

		
		// builder.show() already displays the dialog, and its message view can be looked up only
		// after that, so centring happens afterwards.
		AlertDialog dialog = builder.show();
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);  
		messageText.setGravity(Gravity.CENTER);
		dialog.show();
	}  
	
	void ShowMessageBox(String msg, boolean hideProcess) {
		if(hideProcess) {
			ShowProcessDialog(false);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.ok, null);

		
		AlertDialog dialog = builder.show();
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);  
		messageText.setGravity(Gravity.CENTER);
		dialog.show();
	}  
	
	void ShowExitMessage(int msg) {
		ShowProcessDialog(false);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(null);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK on this dialog leaves the screen through back().
				back();
			}
		});

		
		AlertDialog dialog = builder.show();
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);  
		messageText.setGravity(Gravity.CENTER);
		dialog.show();
	}

}
