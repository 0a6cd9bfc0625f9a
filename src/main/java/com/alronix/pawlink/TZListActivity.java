/*
 * Lists time zone names from a string array resource and lets the user pick one. The timezone
 * extra sent in is the index that is highlighted and scrolled to. Tapping a row opens a dialog
 * with that row's name, and Set returns the row index as the timezone extra with RESULT_OK and
 * closes the list. Cancel closes only the dialog, so the user can pick again.
 */
package com.alronix.pawlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class TZListActivity extends BaseActivity {
    private ListView mListView=null;
    private StrListAdapter mAdapter=null;
    private int mTimeZone=0;
    /**
     * Result intent, reused by every Set; it carries only the timezone extra.
     */
    private final Intent mIntent = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Defaults to 0 when the caller sends no timezone extra.
        mTimeZone=getIntent().getIntExtra("timezone", 0);
        
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.evtlist);
        setWindowText(R.string.time_zone);
        
        mListView = (ListView)findViewById(R.id.strlist);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,long id) {
				if(mAdapter.getItem(position)==null) return;
				showTimezoneDialog(position);
			}
        });
        
        mAdapter = new StrListAdapter(this,mTimeZone);
        mListView.setAdapter(mAdapter);
        
		// Scrolls only to an index inside the array, so an out-of-range extra leaves the list at
		// its top.
		if(mTimeZone>=0 && mTimeZone<(getResources().getStringArray(R.array.timezone_list)).length){
			mListView.setSelection(mTimeZone);
		}
    }
    
    /**
     * pos is the tapped row; it picks the name shown and, on Set, is the index returned.
     */
    void showTimezoneDialog(final int pos) {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View tzView = inflater.inflate(R.layout.timezone,null);
		TextView nameText= (TextView) tzView.findViewById(R.id.text_tz);
		nameText.setText((getResources().getStringArray(R.array.timezone_list))[pos]);

		Dialog dialog = new AlertDialog.Builder(this)
    		.setTitle(R.string.time_zone).setView(tzView)
			.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) { 
    				mIntent.putExtra("timezone",pos);
    				setResult(RESULT_OK, mIntent);
    				finish();
	            }
	        })
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        	}
        	})
			.create();
		dialog.show();
	}
    
    /**
     * Rows are the array indices themselves: getItem and getItemId both return the position, and
     * getView reads each row's text from the resource array.
     */
    static class StrListAdapter extends BaseAdapter {

        private Context  context;
        private int		 timezone;
        private int      count;

        public StrListAdapter(Context c, int timezone_id) {
            context = c;
            timezone= timezone_id;
            // The array length is read once; with a null context the list is empty.
            count = context!=null?(c.getResources().getStringArray(R.array.timezone_list)).length:0;
        }

        public int getCount() {
            return count;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;
            // New rows are inflated once and keep their TextView in a ViewHolder tag, while
            // recycled rows reuse it, so every field below must be set on each call. The cast
            // needs context to be an Activity.
            if (rowView == null) {
            	Activity activity = (Activity)context;

                /* Create a new Holder object which keeps a reference
                 * to the row's TextView.
                 */
            	rowView = activity.getLayoutInflater().inflate(R.layout.tzitem, null);

            	holder = new ViewHolder();

                holder.text = (TextView) rowView.findViewById(R.id.text_label);

                rowView.setTag( holder );
            } else {
                holder = (ViewHolder) rowView.getTag( );
            }
            
            holder.text.setText( context.getResources().getStringArray(R.array.timezone_list)[ position ]);
            // Colour and bold are set in both cases, so a recycled row that showed the current
            // zone does not keep the highlight.
            holder.text.setTextColor( context.getResources().getColor( position==timezone ? R.color.color_green : R.color.label_color ));
            holder.text.getPaint().setFakeBoldText( position==timezone );

            return rowView;
        }

        public final class ViewHolder {
            public TextView text;
        }

    }//class StrListAdapter
}
