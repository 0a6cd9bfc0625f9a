/*
 * Runs a step-by-step device setup wizard inside one activity: each step is an integer view type,
 * buildView inflates that step's layout, and switchView pushes the previous type onto stacklist so
 * back and back2view can return to it. Clicks arrive in onMenuItemSelected and fan out to onApply,
 * onCheckTrue, onCheckFalse, onRightBtnPressed and onHyperLink. These handlers either change the
 * view or launch a list or scanner activity, whose reply comes back in onActivityResult. Wi-Fi
 * provisioning runs through the native smart-config calls, with mSearchHandler receiving search
 * results and onTimer counting down the wait. Once a device ID and password are known, doAction
 * and endAction chain native requests (time zone, optional password change, nickname) whose
 * outcome is stored in mResult. The finish view then saves the camera to the TabCameras table and
 * the app's camera list.
 */
package com.alronix.pawlink;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirotro.adpl.JniIntf;
import com.prirotro.adpl.SearchInfo;
import com.prirotro.adpl.TimeZoneInfo;
import com.prirotro.util.DatabaseHelper;
import com.prirotro.util.Util;
import com.prirotro.widget.Appearance;
import com.prirotro.widget.EditTextView;
import com.prirotro.widget.GroupedTextView;

import java.util.Stack;
import java.util.TimeZone;

public class WizardActivity extends ActionActivity{
	/**
	 * Used as the pet name when the naming step is applied with an empty box.
	 */
	public static final String DEF_PAWCARE_NAME = "ALRONIX";
	// property
	private int mType = WIZARD_VIEW_TYPE_IFNETWORKREADY;
	/**
	 * Outcome code read by the finish views: 0 or more means success, -2 means the device rejected
	 * the password, and any other negative means not found or offline.
	 */
	private int mResult = 0;
	/**
	 * History of view types pushed by switchView; back and back2view pop from it and never push,
	 * so going back never adds entries.
	 */
	Stack<Integer> stacklist = new Stack<Integer>();
	/**
	 * Points at whichever grouped input box the current layout last looked up; every buildView
	 * that uses one reassigns it after setContentView.
	 */
	private GroupedTextView groupedView;
	private String mStrDevName = null;
	/**
	 * New device password taken from the change-password step and reused by ACTION_CHANGE_PWD and
	 * by endAction once the change succeeds.
	 */
	private String mStrNewPWD = null;
	/**
	 * SSID of the phone's current Wi-Fi, or null when Wi-Fi is off; the smart-config apply step
	 * does nothing while it is null.
	 */
	private String mStrWifiSSID = null;
	private String mStrWifiPWD = null;
	private String mStrWifiMode = null;
	private WifiManagerUtil wifiMgrUtil = null;
	/**
	 * Guards startSmartConfig and stopSmartConfig, so repeated calls start or stop the native
	 * smart config only once, and tells the handler whether results still matter.
	 */
	private boolean mSmartConfigEnabled = false;
	/**
	 * Device ID reported by the smart-config search or a single-result LAN search; null means
	 * nothing was found, which turns into mResult -1.
	 */
	private String mSearchedCamDID = null;
	/**
	 * Seconds-style countdown shown on the wait view; set to 60 by ShowProcessDialog and
	 * decremented by onTimer.
	 */
	private int mWaitTick = 0;
	private boolean mShowWaitTick = false;
	/**
	 * Device ID returned by the AP list, kept so the wait-green step can limit a later LAN search
	 * to it.
	 */
	private String mDIDOfAP = null;

	/**
	 * These ids are used both as ids for the generated input boxes and as request codes for
	 * startActivityForResult.
	 */
	public static final int VIEW_CTLID_NAME                = 1;
	public static final int VIEW_CTLID_DID                 = 2;
	public static final int VIEW_CTLID_PWD                 = 3;
	public static final int VIEW_CTLID_SEARCH              = 4;
	public static final int VIEW_CTLID_INPUT               = 6; 
	public static final int VIEW_CTLID_PWD2                = 4; 
	public static final int VIEW_CTLID_QRSCAN              = 5; 
	public static final int VIEW_CTLID_LANSEARCH           = 7;  
	public static final int VIEW_CTLID_APMODE            = 8; 
	public static final int VIEW_CTLID_WPS               = 9; 
	public static final int VIEW_CTLID_HINTOFWPS         = 10;
	public static final int VIEW_CTLID_HINTOFWAITGREEN   = 11;
	public static final int VIEW_CTLID_SMARTCFG           = 12;
	
	/**
	 * View types for the wizard steps; back and back2view accept only values from
	 * WIZARD_VIEW_TYPE_IFNETWORKREADY to WIZARD_VIEW_TYPE_RESET, so a new step must fall inside
	 * that range.
	 */
	public static final int WIZARD_VIEW_TYPE_IFNETWORKREADY = 0;
	public static final int WIZARD_VIEW_TYPE_LANSEARCHQRSCAN = 1;
	public static final int WIZARD_VIEW_TYPE_LANSEARCHLIST = 2;
	public static final int WIZARD_VIEW_TYPE_QRSCAN      = 3;
	public static final int WIZARD_VIEW_TYPE_ENTERDEVPWD  = 4;
	public static final int WIZARD_VIEW_TYPE_IFWPSENABLED = 5;
	public static final int WIZARD_VIEW_TYPE_GUIDEOFWPS   = 6;
	public static final int WIZARD_VIEW_TYPE_GUIDEOFAP  = 7;
	public static final int WIZARD_VIEW_TYPE_DEVAPLIST  = 8;
	public static final int WIZARD_VIEW_TYPE_ENTERWIFIPWD  = 9;
	public static final int WIZARD_VIEW_TYPE_WAITGREEN = 10;
	public static final int WIZARD_VIEW_TYPE_NAMING = 11;	
	public static final int WIZARD_VIEW_TYPE_CHANGEPWD   = 12;
	public static final int WIZARD_VIEW_TYPE_SMARTCFG_MAIN = 13;
	public static final int WIZARD_VIEW_TYPE_SMARTCFG_HELP = 14;
	public static final int WIZARD_VIEW_TYPE_SMARTCFG_RESET = 15;
	public static final int WIZARD_VIEW_TYPE_SMARTCFG_AP = 16;
	public static final int WIZARD_VIEW_TYPE_SMARTCFG_WAIT = 17;	
	public static final int WIZARD_VIEW_TYPE_SMARTCFG_FINISH = 18;	
	public static final int WIZARD_VIEW_TYPE_NEEDSUPPORT = 19;
	public static final int WIZARD_VIEW_TYPE_FINISH = 20;
	public static final int WIZARD_VIEW_TYPE_RESET = 21;	

	
	/** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// make sure portrait mode only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // The static Appearance colors and backgrounds are set before any view is built, so the
        // custom input widgets created later pick them up.
        Appearance.app_group_view_backgroud = R.drawable.item_background;
        Appearance.app_group_view_border = R.drawable.evt_background;
        Appearance.app_editor_text_color = Color.BLACK;
        Appearance.app_editor_hint_color = getResources().getColor(R.color.hint_color);
        initalizeIfNecessary();
        
        // The caller can start the wizard at any step through the "view" extra; without it the
        // first question is shown.
        mType = getIntent().getIntExtra("view", WIZARD_VIEW_TYPE_IFNETWORKREADY);
        buildView(mType);
    }

	/**
	 * Loads the saved camera list and initializes the native library and its media layer before
	 * any step uses JniIntf.
	 */
	void initalizeIfNecessary() {
		// load the user data
		mApp.LoadCameraListIfNecessary();
		
		JniIntf.native_initialize(4);
		
		// initialize media library
		JniIntf.native_media_initialize(this);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	/**
	 * On return to the Wi-Fi step, the SSID box is refreshed, so a network change made while the
	 * activity was in the background shows up.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		if(mType == WizardActivity.WIZARD_VIEW_TYPE_SMARTCFG_AP) {
			updateApInfo();
		}
	}
	
	/**
	 * Stops a running smart config without switching views, since the activity is going away.
	 */
	@Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    	stopSmartConfig(true);
	}	

    /**
     * Returns false for steps where the back button must not step back, either because the wizard
     * has just started or because a device operation or result is on screen; all other steps allow
     * it.
     */
    public boolean isBackPermitted(int view) {
    	boolean result = true;
    	switch(view) {
    	case WIZARD_VIEW_TYPE_IFNETWORKREADY:
    	case WIZARD_VIEW_TYPE_NEEDSUPPORT:
    	case WIZARD_VIEW_TYPE_FINISH:
    	case WIZARD_VIEW_TYPE_SMARTCFG_WAIT:
    	case WIZARD_VIEW_TYPE_SMARTCFG_FINISH:
    	case WIZARD_VIEW_TYPE_ENTERDEVPWD:
    	case WIZARD_VIEW_TYPE_ENTERWIFIPWD:
    	case WIZARD_VIEW_TYPE_IFWPSENABLED:
    	case WIZARD_VIEW_TYPE_NAMING:
    	case WIZARD_VIEW_TYPE_CHANGEPWD:
    		result = false;
    		break;
    	}
    	return result;
    }

    /**
     * The first step leaves the activity normally; steps without back permission send the whole
     * task to the background instead of unwinding the wizard.
     */
    @Override
	public void onBackPressed() 
    {
		if(mType == WIZARD_VIEW_TYPE_IFNETWORKREADY) {
			super.onBackPressed();
		}
		else if(!isBackPermitted(mType)) {
			moveTaskToBack(false);
		}
		else if(mType == WIZARD_VIEW_TYPE_NEEDSUPPORT) {
			back2view(WIZARD_VIEW_TYPE_GUIDEOFAP);
		}
		else {
			if(mType == WIZARD_VIEW_TYPE_SMARTCFG_WAIT) {
				stopSmartConfig(true);
			}
			back();
		}
    }
	
	/**
	 * Pops one history entry, but skips over the wait view and the Wi-Fi entry view behind it. For
	 * example, the stack IFNETWORKREADY, SMARTCFG_MAIN, SMARTCFG_AP, SMARTCFG_WAIT pops three
	 * entries and returns to SMARTCFG_MAIN, so smart config is never re-entered mid-wait.
	 */
	@Override
    public void back() {
	   	int prevtype = -1;
	   	if(stacklist.size() > 0) {
	   		prevtype = stacklist.pop();
	   		if(prevtype == WizardActivity.WIZARD_VIEW_TYPE_SMARTCFG_WAIT) {
	   			prevtype = stacklist.pop();
	   			if(prevtype == WizardActivity.WIZARD_VIEW_TYPE_SMARTCFG_AP) {
	   				prevtype = stacklist.pop();
	   			}
	   		}
	   	}
    	// With an empty stack prevtype stays -1 and fails the range check, so nothing is rebuilt;
    	// returning to the view already shown is also skipped.
    	if((prevtype >= WIZARD_VIEW_TYPE_IFNETWORKREADY && prevtype <= WIZARD_VIEW_TYPE_RESET)
    		&& (mType != prevtype)) {
    		mType = prevtype;
    		buildView(mType);
    	}
    }
    
    /**
     * Unwinds the history until the given view is popped; if that view is not on the stack, the
     * loop empties it and the bottom-most entry is shown instead.
     */
    public void back2view(int view) {
    	int prevtype = -1;
    	while(stacklist.size() > 0) {
    		prevtype = stacklist.pop();
    		if(prevtype == view) {
    			break;
    		}
    	}
    	if((prevtype >= WIZARD_VIEW_TYPE_IFNETWORKREADY && prevtype <= WIZARD_VIEW_TYPE_RESET)
    		&& (mType != prevtype)) {
    		mType = prevtype;
    		buildView(mType);
    	}
    }
    
    /**
     * Looks up the header back button in the current layout, so it must be called after
     * setContentView; layouts without the button are ignored.
     */
    public void showBackBtn(boolean visible) {
		TextView btn = (TextView)findViewById(R.id.back_btn);
    	if(btn != null) {
    		btn.setVisibility(visible?View.VISIBLE:View.GONE);
        	btn.setOnClickListener(this);
    	}
    }
    
    /**
     * A resid of 0 keeps the button's existing text; the activity itself listens for clicks, and
     * onMenuItemSelected has a case for R.id.right_btn.
     */
    public void showRightBtn(boolean visible, int resid) {
        TextView btn = (TextView)findViewById(R.id.right_btn);
    	if(btn != null) {
    		btn.setVisibility(visible?View.VISIBLE:View.GONE);
    		if(visible && resid != 0) {
    			btn.setText(resid);
    		}
        	btn.setOnClickListener(this);
    	}
    }
    
    /**
     * Rebuilding is skipped when the target equals the current view, so the same type is never
     * pushed twice in a row.
     */
    public void switchView(int view, boolean waitresult) {
    	if(mType != view) {
    		// 记录曾经处理过的视图类型 
    		stacklist.push(mType);
    		// 切换到新的视图类型
    		mType = view;
    		buildView(mType);
    	}
    }
    
    /**
     * Sizes the header to half the display height; for a display 1920 pixels tall the header
     * becomes 960 pixels, with full width.
     */
    public void adjustIconSize() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_header);
		WindowManager wm = this.getWindowManager();  
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)((float)size.y*0.5f));
		if(layout != null) {
			layout.setLayoutParams(params); 
		}
    }
    
    /**
     * Underline and clickability go together: the hint is underlined and routed to this activity
     * only when visible is true, otherwise the underline bit is cleared and the listener removed.
     */
    public void showBtmUndelineHint(int resid, boolean visible) {
    	TextView tv = (TextView)findViewById(R.id.btm_hint);
    	tv.setText(resid);
    	int flag = tv.getPaint().getFlags();
    	// The existing paint flags are combined bitwise, so other text styling on the hint is
    	// kept.
    	if(visible) {
        	tv.getPaint().setFlags(flag|Paint.UNDERLINE_TEXT_FLAG);
    		tv.setOnClickListener(this);
    	}
    	else {
    		tv.getPaint().setFlags(flag&(~Paint.UNDERLINE_TEXT_FLAG));
        	tv.setOnClickListener(null);
    	}
    }
	
    /**
     * Each case calls setContentView and so replaces the whole layout; any widget found before is
     * gone afterwards. Types without a case leave the layout unchanged.
     */
    public void buildView(int view) {
    	// The new layout shows no progress, so the flag is reset; otherwise
    	// ShowProcessDialog(true) on the new view would see no change and skip showing it.
    	if(mShowProgress) {
    		mShowProgress = false;
    	}
		switch(view) {
	    	case WIZARD_VIEW_TYPE_IFNETWORKREADY:
			{
	    		setContentView(R.layout.wizard_query);
	    		adjustIconSize();
		        showBackBtn(isBackPermitted(view));

		        ImageView imgview = (ImageView)findViewById(R.id.top_icon);
	    		imgview.setImageResource(R.drawable.ic_pawboconnectwifiap);

	    		TextView tip = (TextView)findViewById(R.id.top_hint);
	    		tip.setText(R.string.ifnetworkready);

	    		Button btn = (Button) findViewById(R.id.btn_yes);
	    		btn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.checktrue),null,null);
	    		btn.setText(R.string.yes);
	            btn.setOnClickListener(this);

	    		btn = (Button) findViewById(R.id.btn_no);
	    		btn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.checkfalse),null,null);
	    		btn.setText(R.string.no);
	            btn.setOnClickListener(this);
			}
				break;
	    	case WIZARD_VIEW_TYPE_LANSEARCHQRSCAN:
			{
	    		setContentView(R.layout.wizard_query);
	    		adjustIconSize();
		        showBackBtn(isBackPermitted(view));

		        ImageView imgview = (ImageView)findViewById(R.id.top_icon);
	    		imgview.setImageResource(R.drawable.ic_addpetcam);

	    		TextView tip = (TextView)findViewById(R.id.top_hint);
	    		tip.setText(R.string.lansearchorqr);

	    		Button btn = (Button) findViewById(R.id.btn_yes);
	    		btn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.lansearch),null,null);
	    		btn.setText(R.string.lansearch);
	            btn.setOnClickListener(this);

	    		btn = (Button) findViewById(R.id.btn_no);
	    		btn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.barcodescan),null,null);
	    		btn.setText(R.string.barcodescan);
	            btn.setOnClickListener(this);
			}
				break;
	    	case WIZARD_VIEW_TYPE_ENTERDEVPWD:
			{
	    		setContentView(R.layout.wizard_input);
		        adjustIconSize();
		        showBackBtn(isBackPermitted(view));

		        ImageView imgview = (ImageView)findViewById(R.id.top_icon);
		        imgview.setImageResource(R.drawable.ic_pawbopassword);
		        
				TextView hint = (TextView)findViewById(R.id.top_hint);
				hint.setText(R.string.inputdevpwd);

        		// The password box is created at runtime with VIEW_CTLID_PWD as its id, which
        		// onApply later uses to read it back.
        		groupedView =  (GroupedTextView)findViewById(R.id.grouped_view);
        		groupedView.addInputBoxView(VIEW_CTLID_PWD, R.string.password, null, true);
        		EditTextView editor = (EditTextView)findViewById(VIEW_CTLID_PWD);
        		if(editor != null) {
        			editor.setDrawables(R.drawable.ic_setuppasswordsymbol, 0, 0, 0);
        			editor.enableToogleSecurity(true, R.drawable.ic_displaypassword);
        		}
		 		Button btn = (Button) findViewById(R.id.apply);
		 		btn.setText(R.string.next);
	        	btn.setOnClickListener(this);
	    		break;
			}
	    	case WIZARD_VIEW_TYPE_IFWPSENABLED:
			{
	    		setContentView(R.layout.wizard_query);
	    		adjustIconSize();
		        showBackBtn(isBackPermitted(view));

		        ImageView imgview = (ImageView)findViewById(R.id.top_icon);
		        imgview.setImageResource(R.drawable.ic_wifiaphaswps);

	    		TextView tip = (TextView)findViewById(R.id.top_hint);
	    		tip.setText(R.string.ifwpsenabled);

	    		Button btn = (Button) findViewById(R.id.btn_yes);
	    		btn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.checktrue),null,null);
	    		btn.setText(R.string.yes);
	            btn.setOnClickListener(this);

	    		btn = (Button) findViewById(R.id.btn_no);
	    		btn.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.checkfalse),null,null);
	    		btn.setText(R.string.no);
		        btn.setOnClickListener(this);
			}
	    		break;
	    	case WIZARD_VIEW_TYPE_GUIDEOFWPS:
			{
	    		setContentView(R.layout.wizard_guide);
		        showBackBtn(isBackPermitted(view));

			    TextView titletext = (TextView) findViewById(R.id.guide_title);
			    titletext.setText(R.string.title_wpsmode);
			    
			    ImageView iconimg = (ImageView)findViewById(R.id.guide_icon);
			    iconimg.setImageResource(R.drawable.ic_wifisetupwps);

			    TextView tip = (TextView) findViewById(R.id.guide_text);
				tip.setText(R.string.hint_wpsmode);

				Button btn = (Button) findViewById(R.id.apply);
				btn.setText(R.string.next);
	        	btn.setOnClickListener(this);
			}
	    		break;
	    	case WIZARD_VIEW_TYPE_GUIDEOFAP:
			{
	    		setContentView(R.layout.wizard_guide);
		        showBackBtn(isBackPermitted(view));

			    TextView titletext = (TextView) findViewById(R.id.guide_title);
			    titletext.setText(R.string.title_apmode);
			    
			    ImageView iconimg = (ImageView)findViewById(R.id.guide_icon);
			    iconimg.setImageResource(R.drawable.ic_wifisetupdirect);

			    TextView tip = (TextView) findViewById(R.id.guide_text);
				tip.setText(R.string.hint_apmode);

				Button btn = (Button) findViewById(R.id.apply);
				btn.setText(R.string.next);
	        	btn.setOnClickListener(this);
			}
	    		break;
	    	case WIZARD_VIEW_TYPE_WAITGREEN:
			{
	    		setContentView(R.layout.wizard_wait);
		        adjustIconSize();
		        showBackBtn(isBackPermitted(view));

		        ImageView imgview = (ImageView)findViewById(R.id.top_icon);
		        imgview.setVisibility(View.GONE);
		        
				TextView tv = (TextView)findViewById(R.id.top_hint);
				tv.setText(R.string.hint_setwifisuccess);

			}
				break;
	    	case WIZARD_VIEW_TYPE_CHANGEPWD:
			{
	    		setContentView(R.layout.wizard_changepwd);
		        showBackBtn(isBackPermitted(view));

				TextView tv = (TextView)findViewById(R.id.top_hint);
				tv.setText(R.string.change_def_pwd);

				findViewById(R.id.layout_subtitle).setVisibility(View.VISIBLE);
        		// The change-password layout has two grouped views, one for the new password and
        		// one for its confirmation; onApply compares the two.
        		groupedView =  (GroupedTextView)findViewById(R.id.grouped_view);
        		groupedView.addInputBoxView(VIEW_CTLID_PWD, R.string.new_pwd, null, true);
        		groupedView =  (GroupedTextView)findViewById(R.id.grouped_view1);
        		groupedView.addInputBoxView(VIEW_CTLID_PWD2, R.string.confirm_pwd, null, true);
		 		Button btn = (Button) findViewById(R.id.apply);
		 		btn.setText(R.string.next);
	        	btn.setOnClickListener(this);
			}
				break;
	    	case WIZARD_VIEW_TYPE_NAMING:
			{
	    		setContentView(R.layout.wizard_input);
		        adjustIconSize();
		        showBackBtn(isBackPermitted(view));

		        ImageView imgview = (ImageView)findViewById(R.id.top_icon);
		        imgview.setImageResource(R.drawable.ic_pawboneedname);
		        
				TextView hint = (TextView)findViewById(R.id.top_hint);
				hint.setText(R.string.name_your_pet);
        		// The name box uses VIEW_CTLID_NAME; onApply falls back to the default name when
        		// it is left empty.
        		groupedView =  (GroupedTextView)findViewById(R.id.grouped_view);
        		groupedView.setVisibility(View.VISIBLE);
				groupedView.addInputBoxView(VIEW_CTLID_NAME, R.string.pet_name, null, false);

				Button btn = (Button) findViewById(R.id.apply);
				btn.setOnClickListener(this);
				btn.setText(R.string.next);
	    		break;
			}
	    	case WIZARD_VIEW_TYPE_SMARTCFG_MAIN:
			{
	    		setContentView(R.layout.wizard_hint);
	    		adjustIconSize();
		        showBackBtn(isBackPermitted(view));
		        showRightBtn(true, R.string.help);
		        // The bottom hint is clickable here and leads through onHyperLink to the reset
		        // help view.
		        showBtmUndelineHint(R.string.light_is_noton, true);
	    		groupedView =  (GroupedTextView)findViewById(R.id.grouped_view);
	    		groupedView.setVisibility(View.GONE);
		        
	    		ImageView imgview = (ImageView)findViewById(R.id.top_icon);
		        imgview.setImageResource(R.drawable.ic_pawboredlightblink);
		        
				TextView tv = (TextView)findViewById(R.id.top_hint);
				tv.setText(R.string.power_on_alronix);
				
				Button btn = (Button) findViewById(R.id.apply);
				btn.setText(R.string.next);
	        	btn.setOnClickListener(this);
			}
	    		break;
	    	case WIZARD_VIEW_TYPE_SMARTCFG_HELP:
			{
	    		setContentView(R.layout.wizard_help);
		        showBackBtn(isBackPermitted(view));
			}
				break;
	    	case WIZARD_VIEW_TYPE_SMARTCFG_RESET:
			{
	    		setContentView(R.layout.wizard_hint);
	    		adjustIconSize();
		        showBackBtn(isBackPermitted(view));
	    		groupedView =  (GroupedTextView)findViewById(R.id.grouped_view);
	    		groupedView.setVisibility(View.GONE);
		        
	    		ImageView imgview = (ImageView)findViewById(R.id.top_icon);
		        imgview.setImageResource(R.drawable.ic_pawboreset);
		        
				TextView tv = (TextView)findViewById(R.id.top_hint);
				tv.setText(R.string.reset_alronix);
				
				Button btn = (Button) findViewById(R.id.apply);
				btn.setVisibility(View.GONE);
			}
	    		break;
	    	case WIZARD_VIEW_TYPE_SMARTCFG_AP:
			{
	    		setContentView(R.layout.wizard_changepwd);
		        showBackBtn(isBackPermitted(view));
		        // The Wi-Fi helper is created once and only refreshed on later visits;
		        // updateApInfo follows the same pattern.
		        if(wifiMgrUtil == null) {
		        	wifiMgrUtil = new WifiManagerUtil(this);
		        }
		        else {
		        	wifiMgrUtil.getConnectionInfo();
		        }
		        // When Wi-Fi is off the SSID is null, and the apply step then does nothing.
		        mStrWifiSSID = wifiMgrUtil.getWifiStatus()?wifiMgrUtil.getSSID():null;
		        mStrWifiMode = wifiMgrUtil.getCurrentEncryptString();

		        TextView tv = (TextView)findViewById(R.id.top_hint);
				tv.setText(R.string.alronix_needs_wifi);
				
        		groupedView =  (GroupedTextView)findViewById(R.id.grouped_view);
        		// The first box is made read-only and shows the current SSID, and the second takes
        		// the Wi-Fi password; both reuse the change-password layout.
        		groupedView.addInputBoxView(VIEW_CTLID_PWD, null, null, true);
        		EditTextView ssidEdit = (EditTextView)findViewById(VIEW_CTLID_PWD);
        		ssidEdit.setDrawables(R.drawable.ic_setupwifisymbol, 0, 0, 0);
        		ssidEdit.setSecurityInput(false);
        		ssidEdit.setReadOnly();
        		ssidEdit.setText(mStrWifiSSID);
        		
        		groupedView =  (GroupedTextView)findViewById(R.id.grouped_view1);
        		groupedView.addInputBoxView(VIEW_CTLID_PWD2, R.string.enter_wifi_pwd, null, true);
        		EditTextView pwdEdit = (EditTextView)findViewById(VIEW_CTLID_PWD2);
        		pwdEdit.setDrawables(R.drawable.ic_setuppasswordsymbol, 0, 0, 0);
        		pwdEdit.enableToogleSecurity(true, R.drawable.ic_displaypassword);
        		pwdEdit.setHint(R.string.enter_wifi_pwd);

        		Button btn = (Button) findViewById(R.id.apply);
		 		btn.setText(R.string.next);
	        	btn.setOnClickListener(this);
			}
		 		break;
	    	case WIZARD_VIEW_TYPE_SMARTCFG_WAIT:
			{
	    		setContentView(R.layout.wizard_wait);
		        adjustIconSize();
		        showBackBtn(isBackPermitted(view));
		        
				TextView tv = (TextView)findViewById(R.id.top_hint);
				tv.setText(R.string.alronix_connecting);
			}
				break;
	    	case WIZARD_VIEW_TYPE_SMARTCFG_FINISH:
			{
	    		setContentView(R.layout.wizard_hint);
	    		adjustIconSize();
		        showBackBtn(isBackPermitted(view));
		        
		        // The found device ID is shown in the bottom hint; without one, the hint is
		        // cleared and the not-found icon is shown.
		        if(mSearchedCamDID != null) {
					TextView tv = (TextView)findViewById(R.id.top_hint);
					tv.setText(R.string.alronix_found_did);
					TextView tv2 = (TextView)findViewById(R.id.btm_hint);
					tv2.setText(mSearchedCamDID);
		    		ImageView imgview = (ImageView)findViewById(R.id.top_icon);
			        imgview.setImageResource(R.drawable.ic_pawbofound);
		        }
		        else {
					TextView tv = (TextView)findViewById(R.id.top_hint);
					tv.setText(R.string.alronix_not_found);
					TextView tv2 = (TextView)findViewById(R.id.btm_hint);
					tv2.setText(null);
		    		ImageView imgview = (ImageView)findViewById(R.id.top_icon);
			        imgview.setImageResource(R.drawable.ic_pawbonotfound);
		        }
	    		groupedView =  (GroupedTextView)findViewById(R.id.grouped_view);
	    		groupedView.setVisibility(View.GONE);
		        
				Button btn = (Button) findViewById(R.id.apply);
		        btn.setOnClickListener(this);
				// The button label follows mResult: success continues to password entry, otherwise
				// it offers the advanced path, which onApply sends to the WPS question.
				btn.setText((mResult >= 0)?R.string.next:R.string.advanced_setup);
			}
			break;
	    	case WIZARD_VIEW_TYPE_NEEDSUPPORT:
			{
	    		setContentView(R.layout.wizard_hint);
	    		adjustIconSize();
		        showBackBtn(isBackPermitted(view));
		        showRightBtn(true, R.string.support);
		        
				TextView tv = (TextView)findViewById(R.id.top_hint);
				tv.setText(R.string.hint_setwififailed);
				TextView tv2 = (TextView)findViewById(R.id.btm_hint);
				tv2.setText(null);
	    		ImageView imgview = (ImageView)findViewById(R.id.top_icon);
		        imgview.setImageResource(R.drawable.ic_pawbonotfound);
	    		groupedView =  (GroupedTextView)findViewById(R.id.grouped_view);
	    		groupedView.setVisibility(View.GONE);
		        
				Button btn = (Button) findViewById(R.id.apply);
		        btn.setOnClickListener(this);
				btn.setText(R.string.retry);
			}
			break;
	    	case WIZARD_VIEW_TYPE_FINISH:
			{
	    		setContentView(R.layout.wizard_hint);
	    		adjustIconSize();
		        showBackBtn(isBackPermitted(view));
		        
		        // Three outcomes share this view: success names the camera, -2 reports a wrong
		        // password, and any other negative reports the device as offline.
		        if(mResult >= 0) {
					TextView tv = (TextView)findViewById(R.id.top_hint);
					String hint = String.format(getResources().getString(R.string.hint_success), mCamera.getName());
					tv.setText(hint);
		    		ImageView imgview = (ImageView)findViewById(R.id.top_icon);
			        imgview.setImageResource(R.drawable.ic_pawboenjoyit);
		        }
		        else if(mResult == -2) {
					TextView tv = (TextView)findViewById(R.id.top_hint);
					tv.setText(R.string.hint_failed);
		    		ImageView imgview = (ImageView)findViewById(R.id.top_icon);
			        imgview.setImageResource(R.drawable.ic_pawbopasswordwrong);
		        }
		        else if(mResult < 0) {
					TextView tv = (TextView)findViewById(R.id.top_hint);
					tv.setText(R.string.dev_offline);
		    		ImageView imgview = (ImageView)findViewById(R.id.top_icon);
			        imgview.setImageResource(R.drawable.ic_pawboiaoffline);
		        }

	    		groupedView =  (GroupedTextView)findViewById(R.id.grouped_view);
	    		groupedView.setVisibility(View.GONE);
		        
				Button btn = (Button) findViewById(R.id.apply);
		        btn.setOnClickListener(this);
		        btn.setVisibility(View.VISIBLE);
				btn.setText((mResult >= 0)?R.string.start:R.string.retry);
			}
			break;
		}
    }
    
    /**
     * Writes the camera's name, DID and password to the TabCameras table. An update targets the
     * row with the camera's unique id, and an insert stores the new row id back on the camera.
     * Returns -1 when camera is null or the database call throws.
     */
    long SaveCamera(JCamera camera, boolean bUpdate)
	{
		ContentValues		contentValue;
		long				lResult;
		
		lResult = -1;
		contentValue = new ContentValues();
		if(contentValue != null && camera != null) {
			contentValue.put("cam_name", camera.getName());
			contentValue.put("cam_did", camera.getDID());
			contentValue.put("cam_pwd", camera.getPassword());
			if(bUpdate == true) {
				try {
					lResult = DatabaseHelper.update(this, "TabCameras", contentValue, (int)camera.getUniqueId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				try {
					lResult = DatabaseHelper.insert(this, "TabCameras", contentValue);
					// Only a non-negative insert result is a row id, so only that is copied onto
					// the camera.
					if(lResult >= 0) {
						camera.setUniqueId(lResult);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return lResult;
	}

	/**
	 * Request codes are the VIEW_CTLID values used when launching. Only RESULT_OK replies are
	 * acted on, except a result code of 100 from the AP or LAN search, which leads to the support
	 * view.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		String did = null;
    	// Note that we use the requestCode as dynamic command id
        super.onActivityResult(requestCode, resultCode, data);
        Util.trace("request" + requestCode + "result" + resultCode);
        if(resultCode == RESULT_OK) {
        	switch(requestCode) {
        	case VIEW_CTLID_APMODE:
            	switch(resultCode) {
    	        case RESULT_OK:
    	        	did = (data != null)?data.getStringExtra("didofap"):null;
    	    		// mIntent is shared across launches, so flags added here and in the other
    	    		// launch paths accumulate on it.
    	    		mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	    		mIntent.setClass(this, DevListActivity.class);
    	    		// The DID from the AP list is both remembered in mDIDOfAP and passed as the
    	    		// search filter for the LAN search.
    	    		mIntent.putExtra("searchdid", mDIDOfAP = did);
    	    		startActivityForResult(mIntent, VIEW_CTLID_LANSEARCH);
    	    		break;
    	        default:
    	        	break;
    	        }
    			break;
        	case VIEW_CTLID_QRSCAN:
            	switch(resultCode) {
    	        case RESULT_OK:
    	        	did = (data != null)?data.getStringExtra("qrcode"):null;
    	    		// A scanned code is accepted as a device ID only if it has 1 to 32 characters;
    	    		// anything else shows a toast and stays on the current view.
    	    		if(did != null && did.length() > 0 && did.length() <= 32) {
    	    			mApp.getImportCamera().setDID(did);
    	    			switchView(WIZARD_VIEW_TYPE_ENTERDEVPWD, false);
    	    		}
    	    		else {
    	    			DialogUtil.showToast(this, R.string.invalid_camera_info);
    	    		}
    	         	break;
    	        default:
    	        	break;
    	        }
    			break;
        	case VIEW_CTLID_LANSEARCH:
            	switch(resultCode) {
    	        case RESULT_OK:
    	        	// A "theonlyone" extra means the search found a single device, which goes
    	        	// straight to the found view; otherwise the user's "selection" goes to
    	        	// password entry.
    	        	did = (data != null)?data.getStringExtra("theonlyone"):null;
    	        	if(did != null && did.length() > 0 && did.length() <= 32) {
    	        		mSearchedCamDID = did;
    	        		// mSearchedCamDID is non-null here, so mResult is always 0 on this path.
    	        		mResult = (mSearchedCamDID != null)?0:-1;
    	        		switchView(WizardActivity.WIZARD_VIEW_TYPE_SMARTCFG_FINISH, false);
    	        	}
    	        	else {
    	        		did = (data != null)?data.getStringExtra("selection"):null;
    	        		if(did != null && did.length() > 0 && did.length() <= 32) {
			    			mApp.getImportCamera().setDID(did);
			    			switchView(WIZARD_VIEW_TYPE_ENTERDEVPWD, false);
    			    	}
    			    	else {
    			    		DialogUtil.showToast(this, R.string.invalid_camera_info);
    			    	}
    	        	}
         			break;
     	        default:
     	        	break;
     	        }
            	break;	        
        	case VIEW_CTLID_SMARTCFG:
            	switch(resultCode) {
    	        case RESULT_OK:
    	        	// A missing selection leaves mSearchedCamDID null, which gives mResult -1 and
    	        	// the not-found view.
    	        	mSearchedCamDID = (data != null)?data.getStringExtra("selection"):null;
    	        	mResult = (mSearchedCamDID != null)?0:-1;
    	        	switchView(WizardActivity.WIZARD_VIEW_TYPE_SMARTCFG_FINISH, false);
    	        	break;	        
    	        default:
    	        	break;
    	        }
            	break;
        	default:
        		break;
        	}
        }
        else if(resultCode == 100 && (requestCode == VIEW_CTLID_APMODE || requestCode == VIEW_CTLID_LANSEARCH)) {
        	// A result code of 100 after an AP or LAN search shows the support view.
        	switchView(WizardActivity.WIZARD_VIEW_TYPE_NEEDSUPPORT, false);
        }
    }
    
    /**
     * Opens the app's support URL with a generic VIEW intent, so whatever app handles that URL
     * shows it.
     */
    void openSupportURL() {
       	Intent intent = new Intent();
    	
    	intent.setAction("android.intent.action.VIEW");
    	Uri content_url=Uri.parse(mApp.getSupportUrl());
    	intent.setData(content_url);
    	startActivity(intent);
    }
    
    /**
     * Dispatches every click by id: the VIEW_CTLID values start a scanner, a list or a guide, and
     * the layout ids go to the per-view handlers that switch on mType. Always reports the click as
     * handled.
     */
    @Override
    public boolean onMenuItemSelected(int id) {
    	switch(id) {
        case VIEW_CTLID_QRSCAN:
    		mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		mIntent.setClass(this, ScanActivity.class);
    		// The command id is used as the request code, so results come back to onActivityResult
    		// under VIEW_CTLID_QRSCAN or VIEW_CTLID_LANSEARCH.
    		startActivityForResult(mIntent, id);
    		break;
        case VIEW_CTLID_LANSEARCH:
    		mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		mIntent.setClass(this, DevListActivity.class);
    		startActivityForResult(mIntent, id);
    		break;
        case VIEW_CTLID_APMODE:
        	switchView(WizardActivity.WIZARD_VIEW_TYPE_GUIDEOFAP, false);
    		break;
        case VIEW_CTLID_WPS:
        	switchView(WizardActivity.WIZARD_VIEW_TYPE_GUIDEOFWPS, false);
    		break;
        case R.id.apply:
	    	onApply();
	    	break;
        case R.id.back_btn:
	    	onBackPressed();
	    	break;
        case R.id.right_btn:
	    	onRightBtnPressed();
	    	break;
        case R.id.btm_hint:
	    	onHyperLink();
	    	break;
        case R.id.btn_no:
			onCheckFalse();
    		break;
        case R.id.btn_yes:
			onCheckTrue();
	    	break;
    	default:
    		break;
    	}
        return true;
    }
	
    /**
     * The right header button means help on the smart-config screen and opening the support page
     * on the support screen; other views ignore it.
     */
    public void onRightBtnPressed() {
	    switch(mType) {
	    case WIZARD_VIEW_TYPE_SMARTCFG_MAIN:
	    	switchView(WIZARD_VIEW_TYPE_SMARTCFG_HELP, false);
	    	break;
	    case WIZARD_VIEW_TYPE_NEEDSUPPORT:
	    	openSupportURL();
	    	break;
	    }
	}
    
    /**
     * The underlined bottom hint leads to reset help on the main smart-config screen, or to the
     * WPS question on the finish screen.
     */
    public void onHyperLink() {
    	switch(mType) {
    	case WIZARD_VIEW_TYPE_SMARTCFG_MAIN:
    		switchView(WIZARD_VIEW_TYPE_SMARTCFG_RESET, false);
    		break;
    	case WIZARD_VIEW_TYPE_SMARTCFG_FINISH:
    		// try advanced setup
    		switchView(WIZARD_VIEW_TYPE_IFWPSENABLED, false);
    		break;
    	}
    }
	
	/**
	 * The yes button advances the two-choice screens: network ready leads to smart config, the
	 * LAN/QR screen starts a LAN search, and the WPS question opens the WPS guide.
	 */
	public void onCheckTrue() {
    	switch(mType) {
    	case WIZARD_VIEW_TYPE_IFNETWORKREADY:
			// network is ready
        	switchView(WizardActivity.WIZARD_VIEW_TYPE_SMARTCFG_MAIN, false);
    		break;
    	case WIZARD_VIEW_TYPE_LANSEARCHQRSCAN:
    		// LAN search
    		mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		mIntent.setClass(this, DevListActivity.class);
    		startActivityForResult(mIntent, VIEW_CTLID_LANSEARCH);
    		break;
            		
    	case WIZARD_VIEW_TYPE_IFWPSENABLED:
        	switchView(WIZARD_VIEW_TYPE_GUIDEOFWPS, false);
    		break;
    	}
	}
	
	/**
	 * The no button takes the other branch: no network leads to the LAN/QR choice, that choice
	 * starts the QR scanner, and no WPS opens the AP guide.
	 */
	public void onCheckFalse() {
    	switch(mType) {
    	case WIZARD_VIEW_TYPE_IFNETWORKREADY:
    		// network is not ready
    		switchView(WizardActivity.WIZARD_VIEW_TYPE_LANSEARCHQRSCAN, false);
    		break;
    	case WIZARD_VIEW_TYPE_LANSEARCHQRSCAN:
    		// scan QR code
        	mIntent.setClass(this, ScanActivity.class);
			// The scanner's reply comes back under VIEW_CTLID_QRSCAN in onActivityResult.
			startActivityForResult(mIntent, VIEW_CTLID_QRSCAN);
    		break;
    	case WIZARD_VIEW_TYPE_IFWPSENABLED:
        	switchView(WizardActivity.WIZARD_VIEW_TYPE_GUIDEOFAP, false);
    		break;
    	}
    }
    
	/**
	 * Accepts 12 to 16 letters and digits that are neither all digits nor all letters;
	 * "abc123def456" passes, while "123456789012" and "abcdefghijkl" fail.
	 */
	public boolean checkPassword(String password)
    {  
		String regex = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{12,16}$";  
		return password.matches(regex);  
    }
    
    /**
     * Handles the main button of each step by reading that step's inputs and either starting a
     * device action through goingToDo, launching another activity, or switching views.
     */
    public void onApply() {
    	String strPWD, strPWD2;
    	switch(mType) {
    	case WIZARD_VIEW_TYPE_ENTERDEVPWD:
    		// check if can verify device password by default
    		strPWD = ((EditTextView)findViewById(VIEW_CTLID_PWD)).getText();
    		// An empty password does nothing. A non-empty one is stored on the import camera, and
    		// the action chain starts with the time zone step.
    		if(strPWD.length() > 0) {
	    		if(mCamera == null) {
	    			mCamera = mApp.getImportCamera();
	    		}
	    		mCamera.setPassword(strPWD);
	        	goingToDo(ActionDef.ACTION_SET_UTCTIME);
    		}
    		break;
    	case WIZARD_VIEW_TYPE_CHANGEPWD:
    		// check the new password and its confirmation
    		mStrNewPWD   = ((EditTextView)findViewById(VIEW_CTLID_PWD)).getText();
    		strPWD2 = ((EditTextView)findViewById(VIEW_CTLID_PWD2)).getText();
    		// Both boxes must match exactly and satisfy checkPassword before ACTION_CHANGE_PWD is
    		// started.
    		if(mStrNewPWD != null
    			&& mStrNewPWD.compareTo(strPWD2) == 0
    			&& checkPassword(mStrNewPWD)) {
    			goingToDo(ActionDef.ACTION_CHANGE_PWD);
    		}
    		else {
    			DialogUtil.showToast(this, R.string.invalid_pwd);
    		}
    		break;
    	case WIZARD_VIEW_TYPE_NAMING:
    		// rename before going 
    		mStrDevName = ((EditTextView)findViewById(VIEW_CTLID_NAME)).getText();
    		// An empty or missing name falls back to the default name constant.
    		if(mStrDevName == null || mStrDevName.length() == 0) {
    			mStrDevName = DEF_PAWCARE_NAME;
    		}
    		if(mCamera == null) {
    			mCamera = mApp.getImportCamera();
    		}
    		goingToDo(ActionDef.ACTION_SET_NICKNAME);
    		break;
    	// The AP guide opens the AP list; its result returns under VIEW_CTLID_APMODE.
    	case WIZARD_VIEW_TYPE_GUIDEOFAP:
    		mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		mIntent.setClass(this, ApListActivity.class);
    		startActivityForResult(mIntent, VIEW_CTLID_APMODE);
    		break;
    	case WIZARD_VIEW_TYPE_GUIDEOFWPS:
    	case WIZARD_VIEW_TYPE_WAITGREEN:
    		// turn to search LAN mode
    		mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		mIntent.setClass(this, DevListActivity.class);
    		// Only the wait-green path limits the search to the DID taken from the AP list. The
    		// reused mIntent may still hold the DID of an earlier AP setup, so it is reset here.
    		mIntent.putExtra("searchdid", (mType == WIZARD_VIEW_TYPE_WAITGREEN)?mDIDOfAP:null);
    		startActivityForResult(mIntent, VIEW_CTLID_LANSEARCH);
    		break;
        case WIZARD_VIEW_TYPE_SMARTCFG_MAIN:
        {
        	switchView(WIZARD_VIEW_TYPE_SMARTCFG_AP, false);
        }
        	break;
        case WIZARD_VIEW_TYPE_SMARTCFG_AP:
        	// Without a known SSID the button does nothing, and a null password shows a toast.
        	if(mStrWifiSSID != null) {
        		mStrWifiPWD = ((EditTextView)findViewById(VIEW_CTLID_PWD2)).getText();
        		if(mStrWifiPWD == null) {
        			DialogUtil.showToast(this, R.string.invalid_pwd);
        		}
        		else {
		        	// The view switches to the wait screen before smart config starts, because
		        	// startSmartConfig calls ShowProcessDialog, which starts the countdown only
		        	// when mType is already the wait view.
		        	switchView(WizardActivity.WIZARD_VIEW_TYPE_SMARTCFG_WAIT, false);
		        	startSmartConfig(mStrWifiSSID, mStrWifiPWD, mStrWifiMode);
        		}
        	}
        	break;
        case WIZARD_VIEW_TYPE_SMARTCFG_FINISH:
        	// A found device continues to password entry with its DID set on the import camera;
        	// otherwise the WPS question offers another route.
        	if(mResult >= 0) {
        		mApp.getImportCamera().setDID(mSearchedCamDID);
        		switchView(WizardActivity.WIZARD_VIEW_TYPE_ENTERDEVPWD, false);
        	}
        	else {
	        	switchView(WIZARD_VIEW_TYPE_IFWPSENABLED, false);
        	}
        	break;
    	case WIZARD_VIEW_TYPE_NEEDSUPPORT:
			back2view(WIZARD_VIEW_TYPE_GUIDEOFAP);
    		break;
    	case WIZARD_VIEW_TYPE_FINISH:
    		// On success the camera is saved and added to the list before the live view opens; if
    		// either step fails the wizard stays on this screen.
    		if(mResult >= 0) {
    			boolean success = true;
                // success stays true only while every step succeeds. The camera must be saved and
                // added to the list before the live view opens and the wizard finishes.
                if(SaveCamera(mCamera, false) < 0) {
                	success = false;
                }
                if(success) {
                	success = mApp.GetCameraList().add(mCamera);
                }
                if(success) {
    	            Intent mainIntent = new Intent(this, LiveActivity.class);
    	            mainIntent.putExtra("focused", 0);
    	            startActivity(mainIntent);
    	            finish();
                }
    		}
    		else if(mResult == -2) {
    	    	// clear and disconnect anyway
    	    	if(mCamera.getSessionId() >= 0) {
		            // session is open, need to close
		            JniIntf.native_close_session(mCamera.getSessionId(), false);
		            // After closing the session the id is set to -1, so the open-session check
		            // fails for the same camera next time.
		            mCamera.setSessionId(-1);
	    	    }
    			// Both failure outcomes step back one view; with the usual history this is the
    			// password entry.
    			back();
    		}
    		else if(mResult  < 0) {
    			back();
    		}
    		break;
    	}
    }

    /**
     * Progress shows in a way that depends on the step: a centered spinner that hides the apply
     * button for password and naming, a spinner only for password change, and the countdown for
     * the smart-config wait. Every step tracks mShowProgress, so repeated calls with the same
     * value change nothing.
     */
    @Override
    void ShowProcessDialog(boolean bShow) 
    {
    	if(mType == WIZARD_VIEW_TYPE_ENTERDEVPWD || mType == WIZARD_VIEW_TYPE_NAMING) {
    		if(mShowProgress != bShow) {
    			showCenterProgressbar(bShow);
    			((Button) findViewById(R.id.apply)).setVisibility(bShow?View.GONE:View.VISIBLE);
    			mShowProgress = bShow;
    		}
    	}
    	else if(mType == WIZARD_VIEW_TYPE_CHANGEPWD) {
    		if(mShowProgress != bShow) {
    			showCenterProgressbar(bShow);
    			mShowProgress = bShow;
    		}
    	}
    	else if(mType == WIZARD_VIEW_TYPE_SMARTCFG_WAIT) {
    		if(mShowProgress != bShow) {
    			// The wait view starts its countdown at 60 ticks when progress is shown.
    			showWaitTick(bShow, 60);
    			mShowProgress = bShow;
    		}
    	}
    	else {
    		if(mShowProgress != bShow) {
    			mShowProgress = bShow;
    		}
    	}
    	// While any progress shows, the screen is kept on.
    	if(bShow) {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	}
    	else {
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	}
    }
    
    /**
     * Records whether the countdown is active and its start value, then starts or stops the timer
     * inherited from the base activity; onTimer uses mShowWaitTick to tell countdown ticks from
     * other timer use.
     */
    void showWaitTick(boolean bShow, int ticks) {
    	mShowWaitTick = bShow;
    	mWaitTick = ticks;
    	if(bShow) {
    		startTimer(1000, 1000);
    		updateWaitTick();
    	}
    	else {
    		stopTimer();
    	}
    }
    
    void updateWaitTick() {
    	// The count is padded to two digits, so 5 shows as "05".
    	String strWait = String.format("%02d", mWaitTick);
		TextView tv = (TextView)findViewById(R.id.text_wait);
		tv.setText(strWait);
    }
    
    /**
     * Re-reads the current Wi-Fi SSID and encryption mode and writes the SSID into the read-only
     * box if the current layout has it.
     */
    void updateApInfo() {
        if(wifiMgrUtil == null) {
        	wifiMgrUtil = new WifiManagerUtil(this);
        }
        else {
        	wifiMgrUtil.getConnectionInfo();
        }
        mStrWifiSSID = wifiMgrUtil.getWifiStatus()?wifiMgrUtil.getSSID():null;
        mStrWifiMode = wifiMgrUtil.getCurrentEncryptString();
        
        EditTextView edit;
        edit = (EditTextView)findViewById(VIEW_CTLID_PWD);
        if(edit != null) edit.setText(mStrWifiSSID);
    }
    
    /**
     * Counts down when the wait tick is active. Starting from 60, the display shows 59 down to 1
     * and the 60th call finishes; any other timer use goes to the base class.
     */
    @Override
	void onTimer() {
    	if(mShowWaitTick) {
    		if(--mWaitTick > 0) {
    			updateWaitTick();
    		}
    		else {
    			// finish it
    			if(mType == WIZARD_VIEW_TYPE_SMARTCFG_WAIT) {
    				// stopSmartConfig is called with manual true so it does not switch views
    				// itself; mResult and the finish view are then set here from whatever the
    				// search reported.
    				stopSmartConfig(true);
    				mResult = (mSearchedCamDID != null)?0:-1;
    				switchView(WizardActivity.WIZARD_VIEW_TYPE_SMARTCFG_FINISH, false);
    			}
    			
    			// Clears the countdown flag and stops the timer once the wait has ended.
    			showWaitTick(false, 0);
    		}
    	}
    	else {
    		super.onTimer();
    	}
	}

    /**
     * Starts or stops the top icon's frame animation when the icon has a drawable.
     */
    void showWaitAnimation(boolean bShow) {
        ImageView imgview = (ImageView)findViewById(R.id.top_icon);
    	AnimationDrawable anim = (AnimationDrawable)imgview.getDrawable();
    	if(anim != null) {
    		if(bShow) {
    			anim.start();
    		}
    		else {
    			anim.stop();
    		}
    	}
    }
    
    /**
     * Only a connection failure during password entry counts; it gives mResult -1, so the finish
     * view reports the device offline.
     */
    @Override
    void onConnectFailed() {
    	if(mType == WIZARD_VIEW_TYPE_ENTERDEVPWD) {
            ShowProcessDialog(false);
            mResult = -1;
    		switchView(WIZARD_VIEW_TYPE_FINISH, false);
    	}
    }
    
    /**
     * A rejected password during password entry gives mResult -2, which the finish view shows as a
     * wrong password and on apply closes the session.
     */
    @Override
	void onVerify(boolean success) {
    	if(mType == WIZARD_VIEW_TYPE_ENTERDEVPWD && success == false) {
            ShowProcessDialog(false);
            mResult = -2;
    		switchView(WIZARD_VIEW_TYPE_FINISH, false);
    	}
	}
    
    /**
     * Shows a message dialog with one OK button and centers its message text, which can only be
     * reached after the dialog is shown.
     */
    void showMessageBox(int resid, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(null);
		builder.setMessage(resid);
		builder.setPositiveButton(R.string.ok, listener);
		AlertDialog dialog = builder.show();
		TextView msg = (TextView)dialog.findViewById(android.R.id.message);
		msg.setGravity(Gravity.CENTER);
		dialog.show();
    }

    /**
     * Builds a "GMT+hh:mm" string from the raw offset in minutes, without daylight saving. An
     * offset of 330 minutes gives "GMT+05:30", and -300 gives "GMT-05:00".
     */
    String getLocalTimezone() {
   		TimeZone tz = TimeZone.getDefault();
   		int offset = tz.getRawOffset()/60000;
   		int absoffset = Math.abs(offset);
   		return String.format("GMT%s%02d:%02d", offset > 0?"+":"-", absoffset/60, absoffset%60);
    }
    
    /**
     * Each action clears mActionFlags and then sets one bit only if the native call was accepted,
     * so endAction can tell which reply is still pending. Password entry starts ACTION_SET_UTCTIME,
     * then ACTION_CHANGE_PWD when the password is changed, then ACTION_GET_NICKNAME, then
     * ACTION_SET_NICKNAME when the device has no nickname.
     */
    @Override
    boolean doAction(int action) {
    	// Every case returns true, whether or not the native call was accepted; a refused call
    	// only leaves mActionFlags at 0.
    	switch(action) {
    	case ActionDef.ACTION_GET_NICKNAME:
            if(mActionFlags != 0) {
                mActionFlags = 0;
            }
            if(JniIntf.native_send_ioctrl(mCamera.getSessionId(), JniIntf.IOCTRL_GET_NICK_NAME, 0, 0) >= 0) {
                mActionFlags = ActionDef.ACTION_FLAG_GET;
            }
    		break;
    	case ActionDef.ACTION_SET_UTCTIME:
    	{
            if(mActionFlags != 0) {
                mActionFlags = 0;
            }
    	    // The time zone object is created once and reused for later calls.
    	    if(mTimeZoneInfo == null) {
    			mTimeZoneInfo = new TimeZoneInfo();
    	    }
    	    mTimeZoneInfo.SetZone(getLocalTimezone());	
            if(JniIntf.native_set_timezone_info(mCamera.getSessionId(), mTimeZoneInfo) >= 0) {
                mActionFlags = ActionDef.ACTION_FLAG_SETTIMEZONE;
            }
    	}
    		break;
    	case ActionDef.ACTION_SET_NICKNAME:
    	{
            if(mActionFlags != 0) {
                mActionFlags = 0;
            }
            if(JniIntf.native_set_nick_name(mCamera.getSessionId(), mStrDevName) >= 0) {
                mActionFlags = ActionDef.ACTION_FLAG_SET;
            }
    	}
    		break;
    	case ActionDef.ACTION_CHANGE_PWD:
    	{
            // The password change runs only with a non-empty new password, and sends the camera's
            // current password as the old one.
            if(mStrNewPWD != null && mStrNewPWD.length() > 0) {
                if(mActionFlags != 0) {
                    mActionFlags = 0;
                }
                if(JniIntf.native_change_pwd(mCamera.getSessionId(), mCamera.getPassword(), mStrNewPWD, false) >= 0) {
                    mActionFlags = ActionDef.ACTION_FLAG_CHANGEPWD;
                }
            }
    	}
			break;
    	}
    	return true;
    }

	/**
	 * Each reply clears its own flag bit and then advances the chain according to the current
	 * view. Progress is hidden only when no bit is left pending, and paths that start the next
	 * action return early so the indicator stays up.
	 */
	@Override
	void endAction(int action, int data) {
		// IOCTRL_SET_TIMEZONE ends the time zone step started by ACTION_SET_UTCTIME and clears the
		// ACTION_FLAG_SETTIMEZONE bit it set.
		if(action == JniIntf.IOCTRL_SET_TIMEZONE) {
            mActionFlags &= ~ActionDef.ACTION_FLAG_SETTIMEZONE;
            // During password entry, a password equal to the built-in default literal leads to the
            // change-password view; any other password skips straight to the nickname query.
            if(mType == WIZARD_VIEW_TYPE_ENTERDEVPWD) {
        		// check if it is default
        		if(mCamera.getPassword().compareTo("123456") == 0) {
        			switchView(WIZARD_VIEW_TYPE_CHANGEPWD, false);
        		}
        		else {
        			// skip the step
            		goingToDo(ActionDef.ACTION_GET_NICKNAME);
            		// Returning here keeps the progress indicator up, because ACTION_GET_NICKNAME
            		// continues the same sequence.
            		return;
        		}
            }
		}
		else if(action == JniIntf.IOCTRL_GET_NICK_NAME) {
            mActionFlags &= ~ActionDef.ACTION_FLAG_GET;
            if(mType == WIZARD_VIEW_TYPE_ENTERDEVPWD || mType == WIZARD_VIEW_TYPE_CHANGEPWD) {
            	String nickName = JniIntf.native_get_nick_name(mCamera.getSessionId());
        		// A missing or whitespace-only nickname sends the user to the naming step;
        		// otherwise the device's name is kept and the wizard finishes with success.
        		if(nickName == null || nickName.trim().length() <= 0) {
        			switchView(WIZARD_VIEW_TYPE_NAMING, false);
        		}
        		else {
        			mCamera.setName(nickName);
        			mResult = 0;
        			switchView(WizardActivity.WIZARD_VIEW_TYPE_FINISH, false);
        		}
            }
		}
		else if(action == JniIntf.IOCTRL_SET_NICK_NAME) {
            // The chosen name is copied onto the camera only after the device confirms, so the
            // finish view and the saved row use the confirmed name.
            mActionFlags &= ~ActionDef.ACTION_FLAG_SET;
            if(mType == WIZARD_VIEW_TYPE_NAMING) {
            	mCamera.setName(mStrDevName);
            	mResult = 0;
            	switchView(WizardActivity.WIZARD_VIEW_TYPE_FINISH, false);
            }
		}
		else if(action == JniIntf.IOCTRL_CHANGE_PWD) {
            mActionFlags &= ~ActionDef.ACTION_FLAG_CHANGEPWD;
            if(mType == WIZARD_VIEW_TYPE_CHANGEPWD) {
            	// The camera takes the new password only after the device confirms the change, so
            	// SaveCamera stores the password that now works.
            	mCamera.setPassword(mStrNewPWD);
        		goingToDo(ActionDef.ACTION_GET_NICKNAME);
        		return;
            }
		}
        
        if(mActionFlags == 0) {
            ShowProcessDialog(false);
        }
	}

	/**
	 * Clears any earlier result, points the native search notifier at mSearchHandler, then starts
	 * smart config with the SSID, password and encryption mode and shows the countdown.
	 */
	void startSmartConfig(String ssid, String pwd, String mode) {
		if(!mSmartConfigEnabled) {
			mSearchedCamDID = null;
			JniIntf.set_search_notifier2(mSearchHandler);
			JniIntf.native_smart_config_start(ssid, pwd, mode, 59000);
	    	ShowProcessDialog(true);
	    	mSmartConfigEnabled = true;
		}
	}
	
	void stopSmartConfig(boolean manual) {
		if(mSmartConfigEnabled) {
			JniIntf.native_smart_config_stop();
	        // The notifier is cleared only if it still points at this handler, so one registered
	        // elsewhere is left alone.
	        if(JniIntf.get_search_notifier2() == mSearchHandler) {
	        	JniIntf.set_search_notifier2(null);
	        }
	        ShowProcessDialog(false);
	        mSmartConfigEnabled = false;
	        // A manual stop leaves the view alone; a stop caused by a search result or timeout
	        // turns the found DID into mResult and shows the finish view.
	        if(!manual) {
	    		mResult = (mSearchedCamDID != null)?0:-1;
	    		switchView(WizardActivity.WIZARD_VIEW_TYPE_SMARTCFG_FINISH, false);
	        }
		}
	}
	
	/**
	 * Holds the time zone sent by ACTION_SET_UTCTIME; created on first use.
	 */
	private TimeZoneInfo mTimeZoneInfo = null;
    /* receives search results while smart config is running */
    private Handler mSearchHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            // The message type decides the outcome: a search result carrying a DID ends smart
            // config with success, and a timeout ends it without one.
            switch(msg.what){
            // discover camera
            case JniIntf.IPC_SEARCH_OK:
            case JniIntf.IPC_SEARCH_FINISH:
            	// Messages arriving after smart config stopped are ignored, so a late result
            	// cannot reopen the finish view. IPC_SEARCH_OK and IPC_SEARCH_FINISH carry a
            	// SearchInfo, and an empty DID keeps the search running.
            	if(mSmartConfigEnabled) {
	            	SearchInfo info = (SearchInfo)msg.obj;
	            	if(info != null) {
	            		if(info.getDID() != null && info.getDID().length() > 0) {
	            			mSearchedCamDID = info.getDID();
		            		stopSmartConfig(false);
	            		}
	            	}
            	}
                break;
            // IPC_SEARCH_TIMEOUT ends the search without a DID, which gives mResult -1.
            case JniIntf.IPC_SEARCH_TIMEOUT:
            	// stopSmartConfig does nothing if smart config already stopped, so a late timeout
            	// has no effect.
            	stopSmartConfig(false);
            	break;
            }
   		}
    };    
}
