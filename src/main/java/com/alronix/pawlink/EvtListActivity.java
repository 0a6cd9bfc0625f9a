/*
 * Shows a camera's recorded events as a list, opens a tapped event in LiveActivity, and deletes
 * checked events on the camera through the native session layer. Tapping the compose button
 * switches the list into edit mode, where rows show checkboxes. Confirming a delete opens or
 * reuses the camera session and marks the action as pending. A repeating timer then posts ticks to
 * the handler, and onTimer sends the removal once the session reports ready. The camera's IOCTRL
 * reply comes back through the same handler to endAction, which either prunes the local list and
 * leaves edit mode or shows an error.
 */
package com.alronix.pawlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prirotro.adpl.EventInfo;
import com.prirotro.adpl.JniIntf;
import com.prirotro.util.CalendarUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EvtListActivity extends BaseActivity {

    /**
     * Message code for the timer tick; it is routed through mHandler so that onTimer runs on the
     * thread that owns the views.
     */
    private static final int MODE_PROCESS = 100;

    private JCameraApp mApp = null;
    private JCamera mCamera = null;
    /**
     * Index of the camera in the application's camera list; it is also forwarded to LiveActivity
     * as "focused".
     */
    private int mPos;
    private int mChannel;
    
    /**
     * Same list object that the application returns and the adapter wraps, so removing items here
     * changes what the adapter shows.
     */
    private ArrayList<EventInfo> mListContent = null;
    private ListView mListView = null;
    private StrListAdapter mAdapter = null;
    private Date mDate = new Date();

    private final Intent mIntent = new Intent();
    private final Bundle mBundle = new Bundle();

    /**
     * Pending action that onTimer performs once the session is ready; it is reset to 0 so the
     * action runs only once.
     */
    private int mActionToDo = 0;
    private int mActionFlags = 0;
    /**
     * Mirrors whether the indeterminate progress bar is shown; onTimer only acts while it is true.
     */
    private boolean mShowProgress = false;

    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case JniIntf.SESSION_CBMSG_OPEN:
                case JniIntf.SESSION_CBMSG_CLOSE:
                case JniIntf.SESSION_CBMSG_VERIFY:
                case JniIntf.SESSION_CBMSG_ERROR:
                    // Callbacks that carry another session's id (arg1) are dropped; when mCamera
                    // is null the message is not filtered.
                    if (mCamera != null && mCamera.getSessionId() != message.arg1) {
                        break;
                    }
                    break;
                case JniIntf.SESSION_CBMSG_IOCTRL:
                    if (mCamera != null && mCamera.getSessionId() != message.arg1) {
                        break;
                    }
                    // arg2 carries the ioctrl type and obj the integer result, which endAction
                    // checks against 0.
                    EvtListActivity.this.endAction(message.arg2, (Integer)message.obj);
                    break;
                case MODE_PROCESS:
                    EvtListActivity.this.onTimer();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ((JCameraApp) getApplication());
        mPos = getIntent().getIntExtra("focused", 0);
        mChannel = getIntent().getIntExtra("channel", 0);
        mCamera = mApp.GetCamera(mPos);
        mListContent = mApp.GetEventList();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.evtlist);

        setWindowText(R.string.event_list);
        ImageButton btn = (ImageButton) findViewById(R.id.refresh_btn);
        btn.setVisibility(View.VISIBLE);
        btn.setImageResource(R.drawable.ic_compose);
        btn.setOnClickListener(this);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.func_btn).setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.strlist);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mAdapter.getItem(position) != null) {
                    if (mAdapter.getEditMode()) {
                        // In edit mode a tap toggles the row's check flag, then recomputes whether
                        // the delete button is enabled and coloured.
                        mAdapter.getItem(position).setChecked(!mAdapter.getItem(position).getChecked());

                        Button funcBtn = (Button) findViewById(R.id.func_btn);
                        boolean deletable = hasEventSelected();
                        funcBtn.setEnabled(deletable);
                        funcBtn.setTextColor(getResources().getColor(
                                deletable ? R.color.state_text_normal : R.color.text_disabled));
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // The intent and bundle fields are reused across taps; each tap overwrites
                        // the same three keys before LiveActivity starts.
                        mBundle.putInt("focused", mPos);
                        mBundle.putInt("play", position);
                        mBundle.putInt("total", mListContent.size());
                        mIntent.putExtras(mBundle);
                        mIntent.setClass(EvtListActivity.this, LiveActivity.class);
                        startActivity(mIntent);
                    }
                }
            }
        });

        mAdapter = new StrListAdapter(this, mListView, mListContent);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A one-second tick starts after one second and runs while the screen is visible.
        startTimer(1000, 1000);

        // Registers this handler so that native session callbacks reach handleMessage.
        if (JniIntf.get_session_notifier() != mHandler) {
            JniIntf.set_session_notifier(mHandler);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimer();
        // The notifier is cleared only if it still points at this handler, so a handler that
        // another screen registered later stays in place.
        if (JniIntf.get_session_notifier() == mHandler) {
            JniIntf.set_session_notifier(null);
        }
        mTimerTask = null;
        mHandler = null;
    }

    public void toogleEditMode() {
        if (mAdapter != null) {
            boolean edit = mAdapter.getEditMode();
            // Entering edit mode (edit was false) shows the back and delete buttons and hides the
            // compose button; leaving edit mode reverses this.
            mAdapter.setEditMode(!edit);
            findViewById(R.id.back_btn).setVisibility(!edit ? View.VISIBLE : View.GONE);
            findViewById(R.id.func_btn).setVisibility(!edit ? View.VISIBLE : View.GONE);
            findViewById(R.id.refresh_btn).setVisibility(edit ? View.VISIBLE : View.GONE);
            if (!edit) {
                // Each entry into edit mode starts with no rows checked and the delete button
                // disabled.
                deselectall();
                mAdapter.notifyDataSetChanged();
                Button funcBtn = (Button) findViewById(R.id.func_btn);
                funcBtn.setEnabled(false);
                funcBtn.setTextColor(getResources().getColor(R.color.text_disabled));
            }
        }
    }

    @Override
    public boolean onMenuItemSelected(int id) {
        switch (id) {
            // Back and compose both toggle edit mode; ids this switch does not handle return
            // false.
            case R.id.back_btn:
            case R.id.refresh_btn:
                toogleEditMode();
                break;
            case R.id.func_btn:
                if (getEventSelected() > 0) {
                    confirmForDeleteEvt();
                }
                break;
            default:
                return false;
        }
        return true;
    }

    public String getEventTime(int position) {
        // Bounds are checked against the application's list, which is the same object as
        // mListContent.
        if (position < 0 || position >= mApp.GetEventList().size()) {
            return null;
        }

        long time = mApp.getEventTime(position);
        if (time > 0) {
            // The stored time is in seconds and Date expects milliseconds, so a value of 60
            // becomes 60000. A time of 0 or less yields null, so the row text is blank.
            mDate.setTime(time * 1000);
            return CalendarUtil.convertDateTimeToString(mDate, "yyyy-MM-dd HH:mm:ss");
        }
        return null;
    }

    public boolean hasEventSelected() {
        for (int i = 0; i < mListContent.size(); i++) {
            if (mListContent.get(i).getChecked()) {
                return true;
            }
        }
        return false;
    }

    public int getEventSelected() {
        int count = 0;
        for (int i = 0; i < mListContent.size(); i++) {
            if (mListContent.get(i).getChecked()) {
                count++;
            }
        }
        return count;
    }

    public void deselectall() {
        for (int i = 0; i < mListContent.size(); i++) {
            mListContent.get(i).setChecked(false);
        }
    }

    public void removeSelected() {
        for (int i = 0; i < mListContent.size(); i++) {
            if (mListContent.get(i).getChecked()) {
                // The index steps back after each removal so that the element shifted into slot i
                // is also checked. For example, with rows 0 and 1 both checked, removing row 0
                // moves the old row 1 into slot 0, and that row is then removed as well.
                mListContent.remove(i);
                i--;
            }
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void confirmForDeleteEvt() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(null);
        adb.setMessage(R.string.warning_del_evts);
        adb.setNegativeButton(R.string.no, null);
        adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                goingToDo(ActionDef.ACTION_DEL_EVTS);
            }
        });
        adb.show();
    }

    public void startTimer(long delay, long period) {
        // This does nothing while a timer already exists, so goingToDo's shorter delay takes
        // effect only when no timer is running.
        if (mTimer == null) {
            mTimer = new Timer();
            if (mTimerTask == null) {
                mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = MODE_PROCESS;
                        mHandler.sendMessage(message);
                    }
                };
            }
            mTimer.schedule(mTimerTask, delay, period);
        }
    }

    public void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            // The task is dropped along with the timer because a TimerTask cannot be scheduled
            // again after its Timer is cancelled.
            mTimerTask = null;
        }
    }

    /**
     * Make sure active PCS session before doing the action
     */
    void activeIfNecessary() {
        if (mCamera != null) {
            int sid = mCamera.getSessionId();
            // A session is reopened when none is stored (negative id) or when the native check
            // fails for the stored id and device id.
            if (sid < 0 || JniIntf.native_check_session(sid, mCamera.getDID()) < 0) {
                sid = JniIntf.native_open_session(mCamera.getDID(), mCamera.getPassword(), mApp.getP2PConnectFlags());
            }
            if (mCamera.getSessionId() != sid) {
                mCamera.setSessionId(sid);
            }
        }
    }

    /**
     * Ensure PCSSession and do the specified actions
     * 
     * @param action The action passed to camera
     */
    void goingToDo(int action) {
        if (mCamera != null) {
            // The notifier is registered before the session opens, so the open and IOCTRL
            // callbacks arrive here.
            if (JniIntf.get_session_notifier() != mHandler) {
                JniIntf.set_session_notifier(mHandler);
            }
            activeIfNecessary();
            mActionToDo = action;
            // The progress flag must be set before the timer ticks, because onTimer ignores ticks
            // while no progress is shown.
            ShowProcessDialog(true);
            startTimer(500, 1000);
        }
    }

    void ShowProcessDialog(boolean show) {
        if (mShowProgress != show) {
            showIndeterminateProgressbar(show);
            mShowProgress = show;
        }
        // While busy in edit mode, the delete button is hidden so a second delete cannot start,
        // and the back button is shown again only when the work is done.
        if (mAdapter != null && mAdapter.getEditMode()) {
            findViewById(R.id.func_btn).setVisibility(mShowProgress ? View.GONE : View.VISIBLE);
            findViewById(R.id.back_btn).setVisibility(!mShowProgress ? View.VISIBLE : View.GONE);
        }
    }

    void doAction(int action) {
        if (action == ActionDef.ACTION_DEL_EVTS) {
            if (mActionFlags != 0) {
                // Cleared flags let endAction hide the progress bar when the reply arrives.
                mActionFlags = 0;
            }

            int count = getEventSelected();
            if (count > 0) {
                int index = 0;
                // The array holds each checked event's own index in list order, and the count is
                // passed alongside it. For example, checking list rows 1 and 3 of 5 fills the
                // first two slots with those rows' getIndex values, with a count of 2.
                int[] emap = new int[count + 1];
                for (int i = 0; i < mListContent.size(); i++) {
                    if (mListContent.get(i).getChecked()) {
                        emap[index++] = mListContent.get(i).getIndex();
                    }
                }
                int err = JniIntf.native_remove_events(mCamera.getSessionId(), mChannel, emap, count);
                // A negative return means the request was not sent, so an error is shown and the
                // progress bar is hidden. Otherwise the outcome arrives later through endAction.
                if (err < 0) {
                    ShowMessageBox(R.string.op_failed, true);
                }
            }
        }
    }

    void endAction(int action, int result) {
        if (action == JniIntf.IOCTRL_REMOVE_EVENTS) {
            // A nonzero result leaves the list and edit mode unchanged. A result of 0 removes the
            // checked rows locally, returns to normal mode and reports success.
            if (result != 0) {
                ShowMessageBox(R.string.failed_apply_settings, true);
            } else {
                removeSelected();
                toogleEditMode();
                ShowMessageBox(R.string.del_evts_success, true);
            }
        }

        if (mActionFlags == 0) {
            ShowProcessDialog(false);
        }
    }

    void cancelAction() {
        ShowProcessDialog(false);
        stopTimer();
    }

    void onTimer() {
        if (mShowProgress && mCamera != null) {
            int mask = JniIntf.native_get_session_info(mCamera.getSessionId(), null);
            // A negative mask means the session failed. A positive mask means it is ready and the
            // pending action runs. A mask of 0 waits for the next tick.
            if (mask < 0) {
                ShowMessageBox(R.string.connect_fail, true);
            } else if (mask > 0) {
                if (mActionToDo > 0) {
                    doAction(mActionToDo);
                    mActionToDo = 0;
                }
            }
        }
    }

    void ShowMessageBox(int msg, boolean hideProcess) {
        if (hideProcess) {
            ShowProcessDialog(false);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.show();
        // The message view is centered only after show(), because the dialog's views exist only
        // once it has been created.
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        dialog.show();
    }

    /**
     * Wraps the activity's event list by reference and renders each row's time text, plus a
     * checkbox in edit mode or an accessory icon otherwise.
     */
    static class StrListAdapter extends ArrayAdapter<EventInfo> {

        private boolean mEditMode = false;

        private List<EventInfo> data;

        public StrListAdapter(Activity activity, ListView view, List<EventInfo> list) {
            super(activity, 0, list);
            data = list;
        }

        public void setEditMode(boolean b) {
            if (mEditMode != b) {
                mEditMode = b;
                notifyDataSetChanged();
            }
        }

        public boolean getEditMode() {
            return mEditMode;
        }

        @Override
        public int getCount() {
            return data != null ? data.size() : 0;
        }

        @Override
        public EventInfo getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // getView casts the context, so the adapter must be built with an EvtListActivity.
            EvtListActivity activity = (EvtListActivity) getContext();
            ViewHolder holder;
            // New rows are inflated once and their child views are cached in a ViewHolder tag.
            // Recycled rows reuse the holder instead of looking the views up again.
            if (rowView == null) {
                rowView = activity.getLayoutInflater().inflate(R.layout.evtitem2, null);
                holder = new ViewHolder();
                holder.text = (TextView) rowView.findViewById(R.id.text_label);
                holder.chk = (CheckBox) rowView.findViewById(R.id.item_chk);
                holder.accessory = (ImageView) rowView.findViewById(R.id.accessory);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            holder.text.setText(activity.getEventTime(position));
            holder.accessory.setVisibility(mEditMode ? View.GONE : View.VISIBLE);
            holder.chk.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
            // Checkbox state is written only in edit mode, because the box is hidden otherwise.
            if (mEditMode) {
                holder.chk.setChecked(getItem(position).getChecked());
            }
            return rowView;
        }

        public final class ViewHolder {
            public TextView text;
            public CheckBox chk;
            public ImageView accessory;
        }
    }
}
