/*
 * Mutable holder pairing a channel name and DID string with an integer key and flag, set together
 * through setChannelInfo or one field at a time.
 */
package com.prirotro.adpl;

public class ChannelInfo
{
	private String did = null;
	private String name = null;
	private int flag = 0;
	private int key = 0;
	
	public ChannelInfo()
	{
		this.did = null;
		this.name = null;
		this.flag = 0;
		this.key = 0;
	}
	
	/**
	 * Arguments run name, did, key, flag, matching setChannelInfo.
	 */
	public ChannelInfo(String name, String did, int key, int flag)
	{
		setChannelInfo(name, did, key, flag);
	}
		
	/**
	 * Overwrites all four fields, null strings included.
	 */
	public void setChannelInfo(String name, String did, int key, int flag)
	{
		this.name = name;
		this.did = did;
		this.key = key;
		this.flag = flag;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setDID(String did)
	{
		this.did = did;
	}
	
	public String getDID()
	{
		return this.did;
	}
	
	public void setKey(int key)
	{
		this.key = key;
	}
	
	public int getKey()
	{
		return this.key;
	}
	
	public void setFlag(int flag)
	{
		this.flag = flag;
	}

	public int getFlag()
	{
		return this.flag;
	}
}
