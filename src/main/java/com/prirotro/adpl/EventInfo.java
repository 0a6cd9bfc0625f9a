/*
 * Mutable record of one event: a time value, channel number, index, checked state and an absolute
 * position.
 */
package com.prirotro.adpl;

public class EventInfo
{
	private long time = 0;
	private int channel = 0;
	private int idx = 0;
	private boolean checked = false;
	/**
	 * Neither constructor nor setEventInfo touches this, so it stays 0 until setAbsPosition is
	 * called.
	 */
	private int pos;
	
	public EventInfo()
	{
		time = 0;
		channel = 0;
		idx = 0;
		checked = false;
	}
	
	public EventInfo(long time, int channel, int idx, boolean checked)
	{
		setEventInfo(time, channel, idx, checked);
	}
	
	/**
	 * Arguments run time, channel, idx, checked, and the position field keeps its prior value.
	 */
	public void setEventInfo(long time, int channel, int idx, boolean checked)
	{
		this.time = time;
		this.idx = idx;
		this.channel = channel;
		this.checked = checked;
	}
	
	public long getTime()
	{
		return this.time;
	}
	
	public void setTime(long time)
	{
		this.time = time;
	}
	
	public int getIndex()
	{
		return this.idx;
	}
	
	public void setIndex(int idx)
	{
		this.idx = idx;
	}
	
	public int getChannel()
	{
		return this.channel;
	}
	
	/**
	 * Writes the same channel field that getChannel reads.
	 */
	public void setChannle(int channle)
	{
		this.channel = channle;
	}
	
	public boolean getChecked()
	{
		return this.checked;
	}
	
	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}
	
	public int getAbsPosition()
	{
		return this.pos;
	}

	public void setAbsPosition(int pos)
	{
		this.pos = pos;
	}
}
