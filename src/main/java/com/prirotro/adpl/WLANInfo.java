/*
 * Describes one wireless network by its SSID, mode, encryption, signal and connection state, with
 * the int codes for each given as constants. GetEncryptStr turns the encryption code into display
 * text.
 */
package com.prirotro.adpl;

public class WLANInfo {
	private String ssid;
	private int state;
	private int mode;
	private int signal;
	private int encrypt;
	
	/**
	 * Encryption codes stored in encrypt; the setters do not restrict it to these values.
	 */
	public static final int kWifiEncryptInvalid = 0;
	public static final int kWifiEncryptNone = 1;
	public static final int kWifiEncryptWEP = 2;
	public static final int kWifiEncryptWPATKIP = 3;
	public static final int kWifiEncryptWPAAES = 4;
	public static final int kWifiEncryptWPA2TKIP = 5;
	public static final int kWifiEncryptWPA2AES = 6;
	
	public static final int kWifiApModeNone = 0;
	public static final int kWifiApModeManaged = 1;
	public static final int kWifiApModeAdhoc = 2;
	
	/**
	 * Connection state codes for state; an object from the no-argument constructor starts as
	 * candidate.
	 */
	public static final int kWifiApStateCandidate = 0;
	public static final int kWifiApStateConnected = 1;
	public static final int kWifiApStateIncorrectPWD = 2;
	public static final int kWifiApStateWeakSignal = 3;
	public static final int kWifiApStateConnecting = 4;
	public static final int kWifiApStateInvalidSSID = 5;
	
	public WLANInfo() {
		ssid = "WLAN#";
		state = kWifiApStateCandidate;
		signal = 0;
		encrypt = kWifiEncryptInvalid;
		mode = kWifiApModeNone;
	}
	
	/**
	 * Arguments come as ssid, mode, encrypt, signal, state, which differs from the field order, so
	 * keep callers in step when changing it.
	 */
	public WLANInfo(String ssid, int mode, int encrypt, int signal, int state) {
		setWLANInfo(ssid, mode, encrypt, signal, state);
	}
	
	public void setWLANInfo(String ssid, int mode, int encrypt, int signal, int state) {
		this.ssid = ssid;
		this.mode = mode;
		this.encrypt = encrypt;
		this.signal = signal;
		this.state = state;
	}
	
	public String GetSSID() {
		return ssid;
	}
	
	public void SetSSID(String ssid) {
		this.ssid = ssid;
	}
	
	public int GetMode() {
		return mode;
	}
	
	public void SetMode(int mode) {
		this.mode = mode;
	}
	
	public int GetEncrypt() {
		return encrypt;
	}
	
	public void SetEncrypt(int encrypt) {
		this.encrypt = encrypt;
	}
	
	public int GetSignal() {
		return signal;
	}
	
	public void SetSignal(int signal) {
		this.signal = signal;
	}
	
	public int GetState() {
		return state;
	}
	
	public void SetState(int state) {
		this.state = state;
	}
	
	/**
	 * Starts from "None", and only WEP and the four WPA/WPA2 codes replace it. So
	 * kWifiEncryptInvalid, kWifiEncryptNone and any unknown value such as 9 all give "None".
	 */
	public String GetEncryptStr() {
		String encryptStr = "None";
		
		switch (encrypt) {
		case kWifiEncryptWEP:
			encryptStr = "WEP";
			break;
		case kWifiEncryptWPATKIP:
			encryptStr = "WPA/TKIP";
			break;
		case kWifiEncryptWPAAES:
			encryptStr = "WPA/AES";
			break;
		case kWifiEncryptWPA2TKIP:
			encryptStr = "WPA2/TKIP";
			break;
		case kWifiEncryptWPA2AES:
			encryptStr = "WPA2/AES";
			break;
		default:
			break;
		}
		
		return encryptStr;
	}

}
