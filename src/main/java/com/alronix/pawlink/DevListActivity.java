/*
 * Runs a native device search and returns the chosen device ID to the caller through setResult.
 * The "searchdid" extra picks the mode. Without it, a list screen collects found IDs. With it, a
 * countdown screen waits for that one ID. Native results arrive on mSearchHandler: IPC_SEARCH_OK
 * adds a new ID to mSearched, and IPC_SEARCH_TIMEOUT ends the search. startSearch and stopSearch
 * are paired through mSearchEnabled. stopSearch decides the outcome: "selection" for a tapped
 * item, "theonlyone" when exactly one device or the target is found, and result code 100 when the
 * target is missing.
 */
package com.alronix.pawlink;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirotro.adpl.JniIntf;
import com.prirotro.util.Util;

import java.util.ArrayList;
import java.util.List;

public class DevListActivity extends ActionActivity {
    private ListView mListView = null;
    private DevListAdapter mAdapter = null;

    /**
     * True between startSearch and stopSearch; it makes repeated start or stop calls no-ops and
     * makes IPC_SEARCH_OK messages that arrive after a stop ignored.
     */
    private boolean mSearchEnabled = false;
    /**
     * Found IDs for the current search; it is also the adapter's backing list, so adding here and
     * notifying the adapter refreshes the rows.
     */
    private ArrayList<String> mSearched = new ArrayList<String>();
    /**
     * Non-null selects single-device mode; it is read once in onCreate and never changes
     * afterwards.
     */
    private String mSearchDID = null;
    /**
     * Seconds left on the single-device countdown screen; onTimer counts it down.
     */
    private int mWaitTick = 0;
    private boolean mShowWaitTick = false;

    private Handler mSearchHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch(msg.what) {
                case JniIntf.IPC_SEARCH_OK: // search result
                    if(mSearchEnabled) {
                        // obj holds the ID string; null or empty IDs are skipped, and duplicates
                        // are rejected using Util.CompareDID.
                        String did = (String) msg.obj;
                        if ((did != null) && (did.length() > 0)) {
                            if(FindCameraInSearchedList(did)<0)
                                mSearched.add(did);
                        }
                    }
                    break;
                case JniIntf.IPC_SEARCH_TIMEOUT: // search complete
                    // The list is refreshed only when something was found; stopSearch then picks
                    // the outcome and finishes the search.
                    if(mSearched.size()>0){
                        ShowCameraSearchResult();
                    }
                    stopSearch(false);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mSearchDID = getIntent().getStringExtra("searchdid");
        if(isSearchingForTheOnlyOne()){
            setContentView(R.layout.wizard_wait);
        }
        else{
            setContentView(R.layout.camlist);
            ImageView icon = (ImageView)findViewById(R.id.top_icon);
            icon.setImageResource(R.drawable.ic_searchpawbo);
            adjustIconSize();
        }
        showBackBtn(!isSearchingForTheOnlyOne());
        setWindowText(R.string.app_name);
        if(!isSearchingForTheOnlyOne()){
            mListView = (ListView)findViewById(R.id.strlist);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    if(mAdapter.getItem(position)!=null){
                        // An ID already in the app's camera list only shows a toast and keeps the
                        // screen open; any other ID is returned to the caller under "selection".
                        if(FindCameraInExistList(mAdapter.getItem(position))>=0){
                            DialogUtil.showToast(DevListActivity.this, R.string.camera_exist);
                        }
                        else {
                            Intent mIntent = new Intent();
                            mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            mIntent.putExtra("selection", mAdapter.getItem(position));
                            DevListActivity.this.setResult(RESULT_OK, mIntent);
                            DevListActivity.this.finish();
                        }
                    }
                }
            });
            mAdapter = new DevListAdapter(this, mSearched);
            mListView.setAdapter(mAdapter);
        }
        startSearch();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Leaving the screen stops the native search; since stopSearch also settles the result,
        // pausing can finish the activity, for example in single-device mode or when exactly one
        // device was found.
        stopSearch(false);
    }
    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        // In single-device mode Back sends the task to the background instead of finishing, so
        // Back cannot cancel the wait.
        if(!isSearchingForTheOnlyOne())
            super.onBackPressed();
        else
            moveTaskToBack(false);
    }

    @Override
    public boolean onMenuItemSelected(int id){
        switch(id){
            case R.id.back_btn:
                onBackPressed();
                break;
            // right_btn is the "search again" button that stopSearch reveals once a search ends.
            case R.id.right_btn:
                startSearch();
                break;
        }
        return true;
    }

    boolean isSearchingForTheOnlyOne(){
        return (mSearchDID!=null);
    }

    public void adjustIconSize(){
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_header);
        android.view.Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The header gets half the display height, for example 960 px on a 1920 px tall screen.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)((float)size.y*0.5f));
        if(layout!=null)
            layout.setLayoutParams(param);
    }
    public void showBackBtn(boolean show){
        TextView btn = (TextView)findViewById(R.id.back_btn);
        if(btn!=null){
            btn.setVisibility(show?View.VISIBLE:View.GONE);
            btn.setOnClickListener(this);
        }
    }

    int FindCameraInSearchedList(String did) {
        int total = mSearched.size();
        int i = 0;

        // Linear scan that returns the index of the first ID equal under Util.CompareDID, or -1
        // when none matches.
        for (i = 0; i < total; i++) {
            if (Util.CompareDID(mSearched.get(i), did))
                break;
        }
        if (i >= total)
            i = -1;
        return i;
    }
    int FindCameraInExistList(String did){
        JCameraApp mApp = (JCameraApp)this.getApplication();
        int total = mApp.GetCameraList().size();
        int i = 0;

        // Same scan as FindCameraInSearchedList, but over the IDs of the cameras the app already
        // holds.
        for(i = 0; i < total; i++){
            if(Util.CompareDID(mApp.GetCameraList().get(i).getDID(), did))
                break;
        }
        if(i >= total)
            i = -1;
        return i;
    }
    /* Show Camera after search */
    void ShowCameraSearchResult() {
        if(mAdapter!=null) {
            mAdapter.notifyDataSetChanged();
            mAdapter.notifyDataSetInvalidated();
        }
    }

    public void showRightBtn(boolean show, int text){
        TextView btn = (TextView)findViewById(R.id.right_btn);
        if(btn!=null) {
            btn.setVisibility(show ? View.VISIBLE : View.GONE);
            // A text of 0 keeps the button's current label.
            if(show && text!=0)
                btn.setText(text);
            btn.setOnClickListener(this);
        }
    }

    void startSearch(){
        if(!mSearchEnabled){
            mSearched.clear();
            showRightBtn(false, 0);
            // The handler is registered before the native search starts, so results from the very
            // start of the search reach this screen.
            JniIntf.set_search_notifier(mSearchHandler);
            setHintText(R.string.waitforsearch);
            if(isSearchingForTheOnlyOne()) {
                // Single-device mode gives the native search a longer limit than list mode and
                // also runs a 60-tick countdown; when the countdown reaches zero, it stops the
                // search even if no timeout message has arrived.
                JniIntf.native_search_start(55000);
                showWaitTick(true, 60);
            }
            else{
                JniIntf.native_search_start(3000);
                findViewById(R.id.layout_list).setVisibility(View.GONE);
                findViewById(R.id.layout_header).setVisibility(View.VISIBLE);
                showCenterProgressbar(true);
            }
            mSearchEnabled = true;
        }
    }

    void stopSearch(boolean manual){
        if (mSearchEnabled) {
            JniIntf.native_search_stop();
            // The notifier is cleared only if it is still this handler, so a notifier registered
            // by another screen stays in place.
            if(JniIntf.get_search_notifier() == mSearchHandler){
                JniIntf.set_search_notifier(null);
            }
            if (isSearchingForTheOnlyOne()){
                showWaitTick(false, 0);
                // When the target was found, RESULT_OK is returned with "theonlyone"; otherwise
                // result code 100 is returned with no extra. Either way, the activity finishes.
                if(mSearched.size()>0 && FindCameraInSearchedList(mSearchDID)>=0) {
                    Intent mIntent = new Intent();
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    mIntent.putExtra("theonlyone", mSearchDID);
                    this.setResult(RESULT_OK, mIntent);
                    this.finish();
                }else{
                    Intent mIntent = new Intent();
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    this.setResult(100, mIntent);
                    this.finish();
                }
            }
            else{
                showCenterProgressbar(false);
                // List-mode outcomes: with no IDs, a "no device" hint appears; with exactly one,
                // it is returned at once without asking the user; with more, the list is shown for
                // the user to choose from.
                if(mSearched.size()<=0){
                    findViewById(R.id.layout_header).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_list).setVisibility(View.GONE);
                    setHintText(R.string.nodevfound);
                }
                else if(mSearched.size()==1){
                    Intent mIntent = new Intent();
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // The adapter is backed by mSearched, so item 0 is the single found ID.
                    mIntent.putExtra("theonlyone", mAdapter.getItem(0));
                    this.setResult(RESULT_OK, mIntent);
                    this.finish();
                }else{
                    findViewById(R.id.layout_header).setVisibility(View.GONE);
                    findViewById(R.id.layout_list).setVisibility(View.VISIBLE);
                    ShowCameraSearchResult();
                    setHintText(R.string.choosedev);
                }
            }
            showRightBtn(true, R.string.search_again);
            // This is cleared last, so a later IPC_SEARCH_TIMEOUT finds the search already stopped
            // and its stopSearch call does nothing.
            mSearchEnabled = false;
        }
    }

    void showWaitTick(boolean show, int tick){
        mShowWaitTick = show;
        mWaitTick = tick;
        if(show){
            startTimer(1000, 1000);
            // The starting value is drawn immediately, so the screen does not stay blank until the
            // first timer tick.
            updateWaitTick();
        }else{
            stopTimer();
        }
    }
    void updateWaitTick(){
        // The value is zero-padded to two digits: 5 shows as "05", and 60 stays "60".
        String strWait = String.format("%02d", mWaitTick);
        TextView txtWait = (TextView)findViewById(R.id.text_wait);
        txtWait.setText(strWait);
    }

    @Override
    void onTimer(){
        if(mShowWaitTick) {
            // Starting from 60, the display shows 59 down to 1; when the count reaches 0,
            // stopSearch settles the result.
            mWaitTick--;
            if(mWaitTick>0) {
                updateWaitTick();
                // At 45, fifteen ticks after the start, every ID collected so far is dropped, so
                // the target must be reported again after that point to count as found.
                if (mWaitTick == 45) {
                    mSearched.clear();
                }
            }
            else{
                stopSearch(true);
            }
        }
        else
            super.onTimer();
    }

    static class DevListAdapter extends ArrayAdapter<String> {
	    public DevListAdapter(Activity activity, List<String> data) {
	        // Resource id 0 is passed because getView inflates its own row layout and never uses
	        // the ArrayAdapter's default layout.
	        super(activity, 0, data);
	    }
	
	    @Override public long getItemId(int position) {//optional
	        return position;
	    }
	
	    @Override public View getView(int position, View convertView, ViewGroup parent) {
	        final Activity activity = (Activity) getContext();
	        View rowView = convertView;
		    // reuse views
		    if (rowView == null) {
		        // A row is inflated only when no recycled view is given; its ViewHolder is stored
		        // as the tag, so reused rows skip the findViewById lookup.
		        LayoutInflater inflater = activity.getLayoutInflater();
		        rowView = inflater.inflate(R.layout.tzitem, null);
		        // configure viewHolder
		        final ViewHolder viewHolder = new ViewHolder();
		        viewHolder.text = (TextView) rowView.findViewById(R.id.text_label);
		        rowView.setTag(viewHolder);
		    }
	
		    // fill data
		    ViewHolder holder = (ViewHolder) rowView.getTag();
            String did = getItem(position);
		    {
                if(((DevListActivity)activity).FindCameraInExistList(did)>=0)
                    holder.text.setTextColor(Color.WHITE);
                else
                    holder.text.setTextColor(Color.WHITE);
                holder.text.setText(did);
		    }
	        return rowView;
	    }
	
		public final class ViewHolder{
        	public TextView text;
		}
	}
	
}
