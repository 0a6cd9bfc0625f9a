/*
 * Serializable holder for a storage device's state code and its free and total space as ints, set
 * together or one by one with no checks.
 */
package com.prirotro.adpl;

import java.io.Serializable;

public class StorageInfo implements Serializable {

	private static final long serialVersionUID = 6740788906847403686L;
	
	/**
	 * Values for state. A new object starts at 0, which is STORAGE_STATE_NONE, and setState
	 * accepts any int, not just these.
	 */
	public static final int STORAGE_STATE_NONE = 0;
	public static final int STORAGE_STATE_MOUNTED = 1;
	public static final int STORAGE_STATE_UNMOUNTED = 2;
	public static final int STORAGE_STATE_ERROR = 3;
	
	private int state = 0;
	private int freeSpace = 0;
	private int totalSpace = 0;
	
	public StorageInfo() {
		
	}
	
	public StorageInfo(int state, int freeSpace, int totalSpace) {
		setStorageInfo(state, freeSpace, totalSpace);
	}
	
	public void setStorageInfo(int state, int freeSpace, int totalSpace) {
		this.state = state;
		this.freeSpace = freeSpace;
		this.totalSpace = totalSpace;
	}
	
	public int getState() {
		return state;
	}
	
	public void setState(int state) {
		this.state = state;
	}
	
	public int getFreeSpace() {
		return freeSpace;
	}
	
	public void setFreeSpace(int freeSpace) {
		this.freeSpace = freeSpace;
	}
	
	public int getTotalSpace() {
		return totalSpace;
	}
	
	public void setTotalSpace(int totalSpace) {
		this.totalSpace = totalSpace;
	}
}
