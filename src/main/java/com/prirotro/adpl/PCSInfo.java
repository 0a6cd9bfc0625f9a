/*
 * Holds one account setting made of a raw JSON string with an on/off int, plus token, user, folder
 * and type fields. Decode fills those fields from JSON, and Encode writes them back out together
 * with a client id and secret. The raw string and the parsed fields are separate state, and
 * neither Decode nor setPCSJson updates the other.
 */
package com.prirotro.adpl;

import org.json.JSONException;
import org.json.JSONObject;

public class PCSInfo {
	private String pcsjson = null;
	private int pcsonoff = 0;
	private String user;
	private String dir;
	private String type;
	private String accessToken;
	private String refreshToken;
	
	/**
	 * Clears only the token pair and the user; dir, type, the raw JSON and the on/off value are
	 * kept.
	 */
	public void clearSettings() {
		accessToken = null;
		refreshToken = null;
		user = null;
	}
	
	public void setPCSInfo(String json, int onoff) {
		pcsjson = json;
		pcsonoff = onoff;
	}
	
	public void setPCSJson(String json) {
		pcsjson = json;
	}
	
	public String getPCSJson() {
		return pcsjson;
	}
	public int getOnOff() {
		return pcsonoff;
	}
	
	public void setOnOff(int onoff) {
		pcsonoff = onoff;
	}
	
	public void setAccessToken(String t) {
		accessToken = t;
	}
	
	public String getAccessToken() {
		return accessToken;
	}
	
	public void setRefreshToken(String t) {
		refreshToken = t;
	}
	
	public String getRefreshToken() {
		return  refreshToken;
	}
	
	public void setUser(String u) {
		user = u;
	}
	
	public String getUser() {
		return user;
	}
	
	/**
	 * d must not be null, since trim is called on it; spaces at either end are dropped.
	 */
	public void setDir(String d) {
		dir = d.trim();
	}
	
	public String getDir() {
		return dir;
	}

	/**
	 * Returns the text after the last '/': "/a/b/cam" gives "cam", and "/a/" gives an empty
	 * string. A path with no slash comes back whole, because lastIndexOf gives -1 and the cut
	 * starts at 0.
	 */
	public String getShortDir() {
		if (dir != null && !dir.isEmpty()) {
			return dir.substring(dir.lastIndexOf('/') + 1);
		} else
			return dir;
	}

	public void setType(String t) {
		type = t;
	}
	
	public String getType() {
		return type;
	}
	
	/**
	 * Falls back to def when jo has no such key, because getString throws JSONException and it is
	 * swallowed here.
	 */
	public String getJsonString(JSONObject jo, String name, String def) {
		String val = def;
		try {
			val = jo.getString(name);
		} catch (JSONException e) {
			
		}
		return val;
	}
		
	/**
	 * Returns false only when json cannot be parsed, and then every field stays as it was.
	 * Otherwise all five fields are overwritten, so a key absent from the JSON resets its field to
	 * null.
	 */
	public boolean Decode(String json) {
		boolean b = true;
		try {
			JSONObject jo = new JSONObject(json);
			accessToken = getJsonString(jo, "access_token", null);
			user = getJsonString(jo, "user", null);
			type = getJsonString(jo, "type", null);
			refreshToken = getJsonString(jo, "refresh_token", null);
			dir = getJsonString(jo, "dir", null);
		} catch (JSONException e) {
			b = false;
		}
		return b;
	}
	
	/**
	 * Null fields are left out of the output, because org.json's put removes a key when given a
	 * null value.
	 */
	public String Encode(String clientId, String clientSecret) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("type", type);
			jo.put("user", user);
			jo.put("dir", dir);
			jo.put("refresh_token", refreshToken);
			jo.put("access_token", accessToken);
			jo.put("client_id", clientId);
			jo.put("client_security", clientSecret);
		} catch (JSONException e) {
			
		}
		return jo.toString();
	}
}
