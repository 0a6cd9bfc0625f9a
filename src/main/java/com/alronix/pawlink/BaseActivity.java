/*
 * Base class for the app's screens. It registers every created activity in a static list so the
 * app can finish them all at once, and exitCurrentApp can also kill the process. Shared helpers
 * look up header and footer views by fixed ids and do nothing when a layout lacks them. Bottom-bar
 * buttons route their clicks through onClick into onMenuItemSelected, keyed by view id. Each
 * activity owns at most one loading dialog, which is dropped on pause and on destroy.
 */
package com.alronix.pawlink;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class BaseActivity extends Activity implements View.OnClickListener {
    /**
     * Entries are added in onCreate and removed in onDestroy, so the list holds every activity
     * that has been created and not yet destroyed, across all subclasses.
     */
    public static ArrayList<Activity> activityList = new ArrayList<Activity>();
    protected ProgressDialog mLoadingDialog = null;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        activityList.add(this);
	}

    @Override
    protected void onPause(){
        // Dismissed before the screen goes to the background so no dialog is left attached to a
        // hidden window; the field is nulled, so the next ShowLoadingDialog builds a fresh one.
        DismissLoadingDialog();
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DismissLoadingDialog();
        // Without this removal the static list would keep references to destroyed activities, and
        // exitCurrentApp would call finish on them.
        activityList.remove(this);
    }

    protected void setWindowText(String text){
        TextView title = (TextView)findViewById(R.id.top_title);
        if(title!=null)
        	title.setText(text);
    }
    protected void setWindowText(int resid){
        TextView title = (TextView)findViewById(R.id.top_title);
        if(title!=null)
        	title.setText(resid);
    }
    protected void setHintText(int resid){
        TextView title = (TextView)findViewById(R.id.top_hint);
        if(title!=null)
        	title.setText(resid);
    }
    protected void showIndeterminateProgressbar(boolean visible){
        ProgressBar progbar = (ProgressBar)findViewById(R.id.progress_bar);
        if(progbar!=null) {
            progbar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    protected void showCenterProgressbar(boolean visible){
        ProgressBar progbar = (ProgressBar)findViewById(R.id.progress_bar_center);
        if(progbar!=null) {
            progbar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * ctl_id becomes the button's view id and is passed back to onMenuItemSelected on click, so it
     * must not clash with other ids that subclasses handle there.
     */
    protected void addMenuItem(int ctl_id, int image_id){
        LinearLayout btm_bar = (LinearLayout)findViewById(R.id.bottom_bar);
        if(btm_bar!=null){
            ImageButton ib = new ImageButton(this);
            ib.setId(ctl_id);
            ib.setClickable(true);
            ib.setOnClickListener(this);
            ib.setImageResource(image_id);
            ib.setBackgroundResource(R.drawable.gradient_selector);
            // Width 0 with weight 1 splits the bottom bar evenly among all added buttons. The height
            // is MATCH_PARENT.
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            layout.gravity = Gravity.CENTER;
            layout.weight = 1;
            btm_bar.addView(ib, layout);
        }
    }
    protected void back(){
        finish();
    }

    @Override
    public void onClick(View v) {
        onMenuItemSelected(v.getId());
    }
    /**
     * The default handles nothing and returns false; subclasses override it to act on the ids of
     * their buttons.
     */
    public boolean onMenuItemSelected(int id){
        return false;
    }
    public void exitCurrentApp(boolean keepinbackground){
    	if(activityList.size()>0){
	    	for(Activity activity : activityList)
	    	{
	    		// finish only schedules destruction, and the onDestroy removal runs later, so the
	    		// list is not modified while this loop iterates.
	    		activity.finish();
	    	}
    	}
    	JCameraApp.finalizeApp(this, keepinbackground);
       	// With keepinbackground false the process is killed right after finalizeApp, so nothing
       	// after this call runs.
       	if(!keepinbackground)
       		android.os.Process.killProcess(android.os.Process.myPid());
    }

    void ShowLoadingDialog(int msg){
        // Only the first call uses msg; later calls re-show the existing dialog with its original
        // text until DismissLoadingDialog clears it.
        if(mLoadingDialog == null) {
            mLoadingDialog = DialogUtil.showDialog(BaseActivity.this, getResources().getString(msg));
        }
        else
            mLoadingDialog.show();
    }
    void DismissLoadingDialog(){
        if(mLoadingDialog!=null){
            DialogUtil.dismissDialog(mLoadingDialog);
            mLoadingDialog = null;
        }
    }
}
