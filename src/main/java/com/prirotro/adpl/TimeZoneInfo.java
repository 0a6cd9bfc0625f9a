/*
 * Plain holder for a zone name, an int code and a daylight-saving flag, settable together or one
 * at a time.
 */
package com.prirotro.adpl;

public class TimeZoneInfo {
	private String zone = null;
	/**
	 * An object made with the no-argument constructor keeps code -1, zone null and daylight false
	 * until they are set.
	 */
	private int code = -1;
	private boolean isDaylight = false;
	
	public TimeZoneInfo() {
		
	}
	
	public TimeZoneInfo(boolean isDaylight, int code, String zone) {
		setTimeZoneInfo(isDaylight, code, zone);
	}
	
	public void setTimeZoneInfo(boolean isDaylight, int code, String zone) {
		this.isDaylight = isDaylight;
		this.code = code;
		this.zone = zone;
	}
	
	public String GetZone() {
		return zone;
	}
	
	public void SetZone(String zone) {
		this.zone = zone;
	}
	
	public int GetCode() {
		return code;
	}
	
	public void SetCode(int code) {
		this.code = code;
	}
	
	public boolean GetDayLight() {
		return isDaylight;
	}
	
	public void SetDayLight(boolean isDaylight) {
		this.isDaylight = isDaylight;
	}
}
