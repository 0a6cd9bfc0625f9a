/*
 * Launch screen that chooses the next activity by whether the application holds any cameras, opens
 * it after a delay and finishes itself. The splash layout and the 3-second wait apply only to the
 * first launch in the process; later launches wait 500 ms and show no layout.
 */
package com.alronix.pawlink;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {
    private final int SPLASH_DISPLAY_TIMEOUT  = 3000;
	private boolean showWizard = false;
	/**
	 * Static, so it stays false for every later instance in the same process.
	 */
	private static boolean showSplash = true;
	private Handler mHandler = new Handler();
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        if (showSplash)
        	setContentView(R.layout.splash);
        
        JCameraApp mApp=(JCameraApp)getApplication();
        
    	mApp.LoadCameraListIfNecessary();
    	
    	// An empty camera list opens the wizard with focused -1; otherwise LiveActivity opens with
    	// focused 0.
    	showWizard= mApp.GetCameraList().size() == 0;
        
        mHandler.postDelayed(new Runnable(){
            public void run(){
            	Intent mainIntent=null;
            	if(showWizard){
        	    	mainIntent = new Intent(SplashActivity.this, WizardActivity.class);
        	    	mainIntent.putExtra("focused", -1);
        	    	mainIntent.putExtra("view", WizardActivity.WIZARD_VIEW_TYPE_IFNETWORKREADY);
            	} else {
                	mainIntent = new Intent(SplashActivity.this, LiveActivity.class);
            		mainIntent.putExtra("focused", 0);
            	}
                startActivity(mainIntent);
                SplashActivity.this.finish();
            }
        }, showSplash ? SPLASH_DISPLAY_TIMEOUT : 500);
        
    	if (showSplash)
    		showSplash=false;
    	
    	overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left before the delay ran out (e.g. Back): open nothing.
        mHandler.removeCallbacksAndMessages(null);
    }
}
