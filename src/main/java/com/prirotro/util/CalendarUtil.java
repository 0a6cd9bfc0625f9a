/*
 * Formats dates with fixed or given patterns, parses a timestamp string into epoch seconds, and
 * computes the start of the current day, week and month from the system clock. Each formatter is
 * built per call, so no SimpleDateFormat instance is shared between threads. The start-of-period
 * methods take the current time and zero its hour, minute and second fields.
 */
package com.prirotro.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarUtil {
	/** 将日期转为字符串格式 */
	public static String convertDateTimeToString(Date dateTime) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return df.format(dateTime);
	}
	
	/** 将日期转为字符串格式 */
	public static String convertDateTimeToString(Date dateTime, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(dateTime);
	}
	
	/** 将日期转为字符串格式 */
	public static String convertDateToString(Date dateTime) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(dateTime);
	}

	/** 将日期转为字符串格式 */
	public static String convertTimeToString(Date dateTime) {
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		return df.format(dateTime);
	}

	/** 将日期字符串转为秒数，解析失败时返回0 */
	public static long convertDateStringToLong(String strDateTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dt = null;
		try {
			dt = sdf.parse(strDateTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Dividing milliseconds by 1000 truncates any fraction of a second. A parse failure yields
		// 0, which callers cannot tell apart from the epoch itself.
		return (dt != null) ? dt.getTime()/1000 : 0;
	}

	/** 获取当前系统时间 */
	public static Date getNowTime() {
		return new Date(System.currentTimeMillis());
	}

	/** 从日期对象中得到月份字符串 */
	public static String getMonthString(Date dateTime) {
		SimpleDateFormat df = new SimpleDateFormat("MMM");
		return df.format(dateTime);
	}

	/** 从日期对象中得到天号字符串 */
	public static String getDayString(Date dateTime) {
		SimpleDateFormat df = new SimpleDateFormat("dd");
		return df.format(dateTime);
	}

	/** 获取当前日期 */
	public Date getToday() {
		Date now = new Date();
		// Only hours, minutes and seconds are zeroed; the milliseconds of the current time remain
		// in the result.
		now.setHours(00);
		now.setMinutes(00);
		now.setSeconds(00);
		return now;
	}

	/** 当前日期所在星期的周一日期 */
	public Date getMondayOFWeek() {
		// Adds the offset from getMondayPlus to today. On a Sunday that offset is +1, so the
		// result is the following Monday.
		int mondayPlus = this.getMondayPlus();
		GregorianCalendar currentDate = new GregorianCalendar();
		currentDate.add(GregorianCalendar.DATE, mondayPlus);
		Date now = currentDate.getTime();
		now.setHours(00);
		now.setMinutes(00);
		now.setSeconds(00);
		return now;
	}

	public Date getFirstDayOfWeek() {
		Calendar c = Calendar.getInstance();
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so subtracting this value lands on Sunday.
		// For example, a Wednesday gives 3 and moves back three days.
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
		GregorianCalendar currentDate = new GregorianCalendar();
		currentDate.add(GregorianCalendar.DATE, -dayOfWeek);
		Date now = currentDate.getTime();
		now.setHours(00);
		now.setMinutes(00);
		now.setSeconds(00);
		return now;
	}

	public Date getFirstDayOfMonth() {
		Calendar firstDate = Calendar.getInstance();
		firstDate.set(Calendar.DATE, 1);//设为当前月的1号
		Date now = firstDate.getTime();
		now.setHours(00);
		now.setMinutes(00);
		now.setSeconds(00);
		return now;
	}

	/** 获取当前日期所在星期的开始偏移 */
	private int getMondayPlus() {
		Calendar cd = Calendar.getInstance();
		
		// 获得今天是一周的第几天，星期日是第一天，星期一是第二天......
		int dayOfWeek = cd.get(Calendar.DAY_OF_WEEK) - 1; // 减1后星期一为1
		// Examples: Monday gives 1 and returns 0, Wednesday gives 3 and returns -2, Sunday gives 0
		// and returns +1. The Monday branch matches what 1 - dayOfWeek would give anyway.
		if (dayOfWeek == 1) {
			return 0;
		} else {
			return 1 - dayOfWeek;
		}
	}
}
