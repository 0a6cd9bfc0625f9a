/*
 * Sets up a camera's Wi-Fi through the camera's own access point using plain HTTP GET requests. It
 * first asks for the camera info and extracts the DID, then fetches the scanned network list and
 * shows it. After the user picks a network, with a password for secured ones, it sends set_wifi;
 * success returns RESULT_OK with the DID in "didofap", and failure returns result code 100.
 * mSubView records which of the list, password or retry panels is active, and ShowProcessDialog
 * hides all panels while a request runs, then restores that panel.
 */
package com.alronix.pawlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.prirotro.adpl.WLANInfo;
import com.prirotro.util.Util;
import com.prirotro.widget.EditTextView;
import com.prirotro.widget.GroupedTextView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApListActivity extends BaseActivity {
	
	private ListView mListView = null;
	private ApListAdapter mAdapter = null;
	/**
	 * Backing list of mAdapter, so the adapter's clear and add calls change this list.
	 */
	private ArrayList<WLANInfo> mScaned = new ArrayList<WLANInfo>();
	/**
	 * Adapter index of the chosen network; -1 until a row is tapped.
	 */
	private int mSelectedAp = -1;
	private boolean mShowProgress = false;
	private int mSubView = SUBVIEW_NONE;
	/**
	 * Set from a successful get_caminfo reply and returned to the caller after set_wifi succeeds.
	 */
	private String mDIDOfAP = null;
	
	public static final String RequestURL = "http://192.168.1.1:80/api.cgi";
	
	public static final int SUBVIEW_NONE = 0;
	public static final int SUBVIEW_LIST = 1;
	public static final int SUBVIEW_INPUT = 2;	
	public static final int SUBVIEW_GETFAIL = 3;	
	
	public static final int AP_ACTION_NONE = 0;
	public static final int AP_ACTION_GETWIFI = 1;
	public static final int AP_ACTION_SETWIFI = 2;
	public static final int AP_ACTION_GETDID = 3;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		setContentView(R.layout.aplist);	
		
		setWindowText(R.string.app_name);
    	showBackBtn(true);
		
		GroupedTextView groupedView = (GroupedTextView)findViewById(R.id.grouped_view);		
		// The input boxes get ids 3 and 4 and are later found with findViewById(3) and (4); 3
		// shows the chosen SSID read-only and 4 holds the password.
		groupedView.addInputBoxView(3, null, null, false);		
		((EditTextView)findViewById(3)).setDrawables(R.drawable.ic_setupwifisymbol, 0, 0, 0);				
		((EditTextView)findViewById(3)).setReadOnly();
		
		groupedView = (GroupedTextView)findViewById(R.id.grouped_view1);
		groupedView.addInputBoxView(4, R.string.password, null, true);
		((EditTextView)findViewById(4)).setDrawables(R.drawable.ic_setuppasswordsymbol, 0, 0, 0);	
		((EditTextView)findViewById(4)).enableToogleSecurity(true, R.drawable.ic_displaypassword);
		
		Button btn = (Button)findViewById(R.id.apply);
		btn.setText(R.string.next);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button's meaning depends on the panel: on the retry panel it rescans without
				// fetching the DID again, and on the password panel it submits only a non-empty
				// password, so an empty one does nothing.
				if(mSubView == SUBVIEW_GETFAIL) {
					switchSubView(SUBVIEW_LIST);
					doScanAp();
				} else if(mSubView == SUBVIEW_INPUT) {
					String strPWD = ((EditTextView)findViewById(4)).getText();
            		if(strPWD.length() > 0) {	
            			doSetWifiAp(mSelectedAp , strPWD);		            			
					}	
				}				
			}
		});
		
		((TextView)findViewById(R.id.top_hint)).setText(R.string.choose_wifiap);
		mListView = (ListView)findViewById(R.id.strlist);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {				
				if(mAdapter.getItem(position) != null) {					
					mSelectedAp = position;					
					// Open networks skip the password panel and are sent at once with a null
					// password.
					if(mAdapter.getItem(position).GetEncrypt() == WLANInfo.kWifiEncryptNone) {
						doSetWifiAp(mSelectedAp , null);
					} else {
						switchSubView(SUBVIEW_INPUT);		
					}
				}				
			}			
		});
		
		mAdapter = new ApListAdapter(this, mScaned);
		mListView.setAdapter(mAdapter);
		
		// mSubView starts as SUBVIEW_NONE, so this switch does apply the list layout.
		switchSubView(SUBVIEW_LIST); //hide input box		
		doGetDID();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {		
		super.onPause();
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
    public boolean onMenuItemSelected(int id) 
    {
        switch(id) 
        {
        	case R.id.back_btn:
        		onBackPressed();
                break;
            default:
                break;  
        }
        return true;
    }
	
	public void showBackBtn(boolean show) {		
		TextView btn = (TextView)findViewById(R.id.back_btn);
        if (btn != null) {
            btn.setVisibility(show ? View.VISIBLE : View.GONE);
            btn.setOnClickListener(this);
        }
	}
	
	@Override
	public void onBackPressed() {
		// Back from the password panel returns to the list and restarts the whole sequence from
		// the DID lookup.
		if(mSubView == SUBVIEW_INPUT) {
			switchSubView(SUBVIEW_LIST);	
			doGetDID();
		} else {
			super.onBackPressed();
		}
	}
	
	void switchSubView(int view) {
		// A request for the current panel is ignored.
		if(mSubView != view) {
			showView(view);
			mSubView = view;
		}		
	}
	
	void showView(int view) {
		switch(view) {
		case SUBVIEW_LIST:
			findViewById(R.id.layout_btn).setVisibility(View.GONE);
			findViewById(R.id.layout_input).setVisibility(View.GONE);
			findViewById(R.id.layout_list).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.top_hint)).setText(R.string.choose_wifiap);
			break;
		case SUBVIEW_INPUT:
			findViewById(R.id.layout_list).setVisibility(View.GONE);
			findViewById(R.id.layout_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_input).setVisibility(View.VISIBLE);
			
			// mSelectedAp is set by the row tap before this panel is shown, and its SSID fills box
			// 3.
			WLANInfo info = mAdapter.getItem(mSelectedAp);
			if(info != null) {
				((EditTextView)findViewById(3)).setText(info.GetSSID());
			}
			((Button)findViewById(R.id.apply)).setText(R.string.next);	
			((TextView)findViewById(R.id.top_hint)).setText(R.string.inputappwd);
			break;
		case SUBVIEW_GETFAIL:
			findViewById(R.id.layout_list).setVisibility(View.GONE);
			findViewById(R.id.layout_input).setVisibility(View.GONE);
			findViewById(R.id.layout_btn).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.apply)).setText(R.string.retry);	
			((TextView)findViewById(R.id.top_hint)).setText(
			view == SUBVIEW_GETFAIL ? R.string.nowifiapfound : R.string.hint_setwififailed);
			break;			
		case SUBVIEW_NONE:
			findViewById(R.id.layout_list).setVisibility(View.GONE);
			findViewById(R.id.layout_input).setVisibility(View.GONE);
			findViewById(R.id.layout_btn).setVisibility(View.GONE);
			break;
		}
	}
	
	void ShowProcessDialog(boolean bShow) { 
		if(mShowProgress != bShow) {
			ApListActivity.this.showCenterProgressbar(bShow);
			// When the spinner goes away, the panel in mSubView is applied again, including one
			// switched to while the spinner was showing.
			showView(bShow ? SUBVIEW_NONE : mSubView);
			mShowProgress = bShow;
		}
	}
	
	String requestUrl() {
		// A stored non-empty value replaces the built-in request address.
		String url = Util.getSharedString(this, "ap_request_url");
		return url.length() > 0 ? url : RequestURL;
	}
	
	void doGetDID() {		
		String url = String.format("%s?cmd=get_caminfo", requestUrl());		
		SendHttpRequest(AP_ACTION_GETDID, url);		
	}
	
	/**
	 * Example: a reply containing "caminfo" and "<id>ABC</id>" returns "ABC", the +4 skipping the
	 * "<id>" tag; a missing tag or no "caminfo" gives null.
	 */
	String parseDID(String msg) {
		if(msg != null && msg.contains("caminfo")) {
			int begin = msg.indexOf("<id>");
			int end = msg.indexOf("</id>");
			if(begin>=0 && end>begin) {
				return msg.substring(begin+4, end);
			}
		}
		return null;
	}
	
	void doScanAp() {		
		String url = String.format("%s?cmd=get_aplist2", requestUrl());		
		SendHttpRequest(AP_ACTION_GETWIFI, url);			
	}
	
	void doSetWifiAp(int pos, String pwd) {		
		WLANInfo info = mAdapter.getItem(pos);
		String url = String.format("%s?cmd=set_wifi", requestUrl());
				
		String parameters = "", commonparams = "";
		// Only the SSID varies; the other fields are sent with fixed values.
		commonparams = String.format("ssid=%s&w80211=1&channel=0&channel_width=0&dhcp=1&ddns=1&reboot=1", encodeParam(info.GetSSID()));
		
		// The encryption type chooses security_mode: 0 for open, 1 for WEP with the key, and 4 for
		// every WPA or WPA2 variant with the key; any other type leaves parameters empty, so the
		// URL ends with "&".
		switch(info.GetEncrypt()) {
		case WLANInfo.kWifiEncryptNone:		//disabled
			parameters = "security_mode=0";
			break;
		case WLANInfo.kWifiEncryptWEP:		//WEP
			parameters = String.format("security_mode=1&wep_auth=1&wep_encrypt=1&wep_key=%s", encodeParam(pwd));
			break;
		case WLANInfo.kWifiEncryptWPATKIP:
		case WLANInfo.kWifiEncryptWPAAES:
		case WLANInfo.kWifiEncryptWPA2TKIP:
		case WLANInfo.kWifiEncryptWPA2AES: //WPA
			parameters = String.format("security_mode=4&wpa_alg=2&wpa_key=%s&wpa_key_renew=3600", encodeParam(pwd));
			break;
		}
		
		// Example: an open network "Home Net" gives
		// ...?cmd=set_wifi&ssid=Home%20Net&w80211=1&...&reboot=1&security_mode=0.
		url = url + "&" + commonparams + "&" + parameters;
		SendHttpRequest(AP_ACTION_SETWIFI, url);
	}
	
	private static String encodeParam(String value) {
		if(value == null) {
			return String.valueOf(value);
		}
		try {
			// URLEncoder form-encodes spaces as '+', while a literal '+' is already %2B, so this
			// replace turns only spaces into %20; "my ap" becomes "my%20ap".
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	void updateApList(JSONArray array) throws JSONException {
		// Cleared first so a repeated scan replaces the list instead of appending to it.
		mAdapter.clear();
		for(int i=0;i<array.length();i++) {
			JSONObject obj = array.getJSONObject(i);
			if(obj != null) {
				mAdapter.add(getWLANInfo(obj));
			}			
		}
		mAdapter.notifyDataSetChanged();
		mAdapter.notifyDataSetInvalidated();
	}
	
	WLANInfo getWLANInfo(JSONObject obj) throws JSONException {
		WLANInfo info = new WLANInfo();
		
		info.SetSSID(obj.getString("ssid"));	  
		// Numeric fields arrive as JSON strings and are parsed into ints.
		info.SetEncrypt(Integer.parseInt(obj.getString("encrypt")));	  
		info.SetMode(Integer.parseInt(obj.getString("mode")));	  
		info.SetSignal(Integer.parseInt(obj.getString("signal")));	  
		info.SetState(Integer.parseInt(obj.getString("status")));
		
		return info;
	}
	
	void SendHttpRequest(final int action, String strUrl) {
		// The spinner goes up before the request; each reply path either hides it in
		// handleHttpResponse or finishes the screen.
		ShowProcessDialog(true);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(strUrl, new AsyncHttpResponseHandler() {  
            @Override  
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {  
                handleHttpResponse(false, action , null);                
            }  
            @Override  
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {  
            	// The body is decoded with the platform default charset before parsing.
            	handleHttpResponse(true, action , new String(response));              
            }  
		});
	}
	
	void handleHttpResponse(boolean success, int action, String msg) {
		if(success) { 
			if(action == AP_ACTION_GETWIFI) {
				if(msg != null) {
					JSONArray array = null;
					try {
			            JSONObject json = new JSONObject(msg);
			            array = json.getJSONArray("ap_list");
			        } catch (JSONException e) {
			            e.printStackTrace();
			        } 
					
					// An empty list or one that failed to parse shows the retry panel.
					if(array == null || array.length() == 0) {
						switchSubView(SUBVIEW_GETFAIL);
					} else {
						switchSubView(SUBVIEW_LIST);
						try {
							updateApList(array);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} else if(action == AP_ACTION_GETDID) {
				mDIDOfAP = parseDID(msg);
				if(mDIDOfAP != null) {
					// Returns before hiding the spinner, so it stays up through the follow-up scan
					// request.
					doScanAp();
					return;
				}
				// No DID in the reply shows the retry panel, whose button rescans rather than
				// repeating the DID lookup.
				switchSubView(SUBVIEW_GETFAIL);
			} else if(action == AP_ACTION_SETWIFI) {
				Intent intent = new Intent();
	        	 intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        	 intent.putExtra("didofap", mDIDOfAP);
	        	 setResult(RESULT_OK, intent);
	        	 finish();
	        	 return;
			}
		} else {
			if(action == AP_ACTION_GETWIFI ||
					action == AP_ACTION_GETDID) {
				switchSubView(SUBVIEW_GETFAIL);
			} else if(action == AP_ACTION_SETWIFI) {
				Intent intent = new Intent();
	        	 intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        	
	        	 // 100 is a custom result code that tells the caller the set_wifi request failed,
	        	 // as opposed to RESULT_OK.
	        	 setResult(100, intent);
	        	 finish();
			}
		}
		ShowProcessDialog(false);
	}	
	
	/**
	 * Dialog form of password entry: open networks are sent at once, others show the SSID and
	 * security text, and saving with an empty password shows a toast instead of sending.
	 */
	void ShowWifiInputDialog(final int pos) {
		final View wifiInputView = LayoutInflater.from(this).inflate(R.layout.wifi_input, null);
		WLANInfo info = mAdapter.getItem(pos);
		((TextView)wifiInputView.findViewById(R.id.editsecurity)).setText(info.GetEncryptStr());
		((TextView)wifiInputView.findViewById(R.id.editsecurity)).setKeyListener(null);
		((TextView)wifiInputView.findViewById(R.id.edittextpwd)).setText(null);
		
		if(info.GetEncrypt() == WLANInfo.kWifiEncryptNone) {
			doSetWifiAp(pos, null);
		} else {
			Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(info.GetSSID())
				.setView(wifiInputView)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String strPWD = ((TextView)wifiInputView.findViewById(R.id.edittextpwd)).getText().toString();
						if(strPWD.length() <= 0) {
							DialogUtil.showToast(ApListActivity.this, R.string.invalid_pwd);
						} else {
							doSetWifiAp(pos, strPWD);
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
			dialog.show();
		}
	}
	
	static class ApListAdapter extends ArrayAdapter<WLANInfo> {
		
		public ApListAdapter(Activity activity, List<WLANInfo> list) {
            super(activity, 0 , list);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position is used as the id.
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Activity activity = (Activity) getContext();
            
            // Inflate the views from XML
            View rowView = convertView;
            ViewHolder holder;
           
            // View lookup cache
            if (rowView == null) {               
                rowView = activity.getLayoutInflater().inflate(R.layout.tzitem, null);
                holder = new ViewHolder();
                holder.text = (TextView) rowView.findViewById(R.id.text_label);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
                      
            String ssid = getItem(position).GetSSID();
            // Each row shows only the network's SSID.
            holder.text.setTextColor(Color.WHITE);  
            holder.text.setText(ssid);
            
            return rowView;
        }
        
        public final class ViewHolder {  
    		public TextView text;  
        }
	}
}
