/*
 * Integer constants shared by the action screens. ACTION_* are sequential codes for the single
 * pending action held in ActionActivity.mActionToDo, with zero meaning none. ACTION_FLAG_* are
 * each a different single bit, so several can be combined in one int such as mActionFlags and
 * tested with a bitwise AND.
 */
package com.alronix.pawlink;

public class ActionDef {
	/**
	 * Must stay 0: onTimer runs a pending action only when mActionToDo is greater than zero.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_GET_CONFIG = 1;
	public static final int ACTION_SET_CONFIG = 2;
	public static final int ACTION_FORMAT_SD = 3;
	public static final int ACTION_AUTH_ADMIN = 4;
	public static final int ACTION_GET_DEVINFO = 5;
	public static final int ACTION_REC_START = 6;
	public static final int ACTION_REC_STOP = 7;
	public static final int ACTION_DEL_EVTS = 8;
	public static final int ACTION_SET_UTCTIME = 9;

	public static final int ACTION_GET_NICKNAME = 10;
	public static final int ACTION_SET_NICKNAME = 11;
	public static final int ACTION_CHANGE_PWD = 12;
	public static final int ACTION_CHECK_UPGRADE = 13;
	
	public static final int WIFI_AP_REFRESH_INTERVAL = 5000;
	
	/**
	 * Flags use bits 0 to 23, one bit each; a new flag needs an unused power of two or it would
	 * collide with an existing one.
	 */
	public static final int ACTION_FLAG_GET = 0x00000001;
	public static final int ACTION_FLAG_SET = 0x00000002;
	public static final int ACTION_FLAG_GETMOTION = 0x00000004;
	public static final int ACTION_FLAG_SETMOTION = 0x00000008;
	public static final int ACTION_FLAG_GETVIDEOPARAM = 0x00000010;
	public static final int ACTION_FLAG_SETVIDEOPARAM = 0x00000020;
	public static final int ACTION_FLAG_GETWIFIAP = 0x00000040;
	public static final int ACTION_FLAG_SETWIFIAP = 0x00000080;
	public static final int ACTION_FLAG_GETWIFIAPLIST = 0x00000100;
	public static final int ACTION_FLAG_GETCONFIGONOFF = 0x00000200;
	
	public static final int ACTION_FLAG_SETEMAILONOFF = 0x00000400;
	public static final int ACTION_FLAG_GETEMAILALERT = 0x00000800;
	public static final int ACTION_FLAG_SETEMAILALERT = 0x00001000;
	public static final int ACTION_FLAG_PUSHAPPTIME = 0x00002000;
	/**
	 * Bit 23 is listed out of order but is still unique; 0x00400000 and below are already taken.
	 */
	public static final int ACTION_FLAG_CHANGEPWD = 0x00800000;
	public static final int ACTION_FLAG_SETTIMEZONE = 0x00004000;
	public static final int ACTION_FLAG_GETTIMEZONE = 0x00008000;
	public static final int ACTION_FLAG_GETONETDEVINFO = 0x00010000;
	public static final int ACTION_FLAG_SETONETDEVINFO = 0x00020000;
	public static final int ACTION_FLAG_CTLONETDEV = 0x00040000;
	public static final int ACTION_FLAG_SETLOOPRECORD = 0x00080000;
	public static final int ACTION_FLAG_SETPUSHONOFF = 0x00100000;
	public static final int ACTION_FLAG_AUTHADMIN = 0x00200000;
	public static final int ACTION_FLAG_CHECKUPGRADE = 0x00400000;
	
	
}
