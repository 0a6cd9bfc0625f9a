/*
 * Serializable record of one session's address, port, rates, peer id, flag, online count and
 * elapsed time. A state int packs four on/off bits, which are read and written through the record,
 * local record, PTZ and lighting accessors. Setting the whole record replaces state, so every bit
 * changes at once.
 */
package com.prirotro.adpl;

import java.io.Serializable;

public class SessionInfo implements Serializable {

	private static final long serialVersionUID = -6463464541688247913L;
	
	private int ipAddress = 0;
	private int port = 0;
	private int state = 0;
	private int flag = 0;
	private int peerID = 0;
	private int bitrate = 0;
	private int framerate = 0;
	private int onlinenum = 0;
	private int recElapse = 0;
	
	public SessionInfo() {
		
	}
	
	/**
	 * Note the parameter order: framerate comes before bitrate here and in setSessionInfo.
	 */
	public SessionInfo(int ipAddress, int port, int framerate, int bitrate, int peerID, int flag, int state, int onlinenum, int recElapse) {
		setSessionInfo(ipAddress, port, framerate, bitrate, peerID, flag, state, onlinenum, recElapse);
	}
	
	public void setSessionInfo(int ipAddress, int port, int framerate, int bitrate, int peerID, int flag, int state, int onlinenum, int recElapse) {
		this.ipAddress = ipAddress;
		this.port = port;
		this.framerate = framerate;
		this.bitrate = bitrate;
		this.peerID = peerID;
		this.flag = flag;
		this.state = state;
		this.onlinenum = onlinenum;
		this.recElapse = recElapse;
	}
	
	public int getIPAddress() {
		return ipAddress;
	}
	
	public void setIPAddress(int ipAddress) {
		this.ipAddress = ipAddress;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public int getFramerate() {
		return framerate;
	}
	
	public void setFramerate(int framerate) {
		this.framerate = framerate;
	}
	
	public int getBitrate() {
		return bitrate;
	}
	
	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
	
	public int getPeerID() {
		return peerID;
	}
	
	public void setPeerID(int peerID) {
		this.peerID = peerID;
	}
	
	public int getFlag() {
		return flag;
	}
	
	public void setFlag(int flag) {
		this.flag = flag;
	}
	
	public int getRecordElapse() {
		return recElapse;
	}
	
	public void setRecordElapse(int recElapse) {
		this.recElapse = recElapse;
	}
	
	/**
	 * Each state getter returns the masked bit, not 0 or 1, so callers should test for nonzero.
	 * With state 0x1005, getRecord gives 1, getLightingState gives 4, getLocalRecord gives 0x1000
	 * and getPTZState gives 0.
	 */
	public int getRecord() {
		return (state & 0x01);
	}
	
	/**
	 * Each state setter treats any nonzero argument as on and changes only its own bit, leaving
	 * the others as they were.
	 */
	public void setRecord(int record) {
		if (record != 0)
			state |= 0x01;
		else
			state &= ~0x01;
	}
	
	public int getLocalRecord() {
		return (state & 0x1000);
	}
	
	public void setLocalRecord(int record) {
		if (record != 0)
			state |= 0x1000;
		else
			state &= ~0x1000;
	}
	
	public int getPTZState() {
		return (state & 0x02);
	}
	
	public void setPTZState(int auto) {
		if (auto != 0)
			state |= 0x02;
		else
			state &= ~0x02;
	}
	
	public int getLightingState() {
		return (state & 0x04);
	}
	
	public void setLightingState(int on) {
		if (on != 0)
			state |= 0x04;
		else
			state &= ~0x04;
	}
	
	public int getOnlineNum() {
		return onlinenum;
	}
	
	public void setOnlineNum(int onlinenum) {
		this.onlinenum = onlinenum;
	}
}
