/*
 * Serializable snapshot of a device: vendor, model, firmware and API versions, storage totals and
 * a flag word. The storage checks derive from the two space fields: a positive total means
 * external storage exists, and isMemoryFull also needs free space at or below LOW_MEMORY_WARNING.
 */
package com.prirotro.adpl;

import java.io.Serializable;

public class DeviceInfo implements Serializable
{
	/**
	 * Kept fixed so serialized instances stay readable, since changing it makes Java
	 * deserialization of earlier streams fail.
	 */
	private static final long serialVersionUID = -4959040530859561209L;
	public static final int LOW_MEMORY_WARNING = 100;
	
	private String vendor = null;
	private String model = null;
	private int apiVersion = 0;
	private int fwVersion = 0;
	private int totalSpace = 0;
	private int freeSpace = 0;
	/**
	 * The no-argument constructor also starts flags at DEV_FLAG_DEFAULT. The full constructor takes
	 * flags from its caller instead.
	 */
	private int flags = JniIntf.DEV_FLAG_DEFAULT;
	
	public DeviceInfo()
	{
		this.vendor = null;
		this.model = null;
		this.apiVersion = 0;
		this.fwVersion = 0;
		this.totalSpace = 0;
		this.freeSpace = 0;
		this.flags = JniIntf.DEV_FLAG_DEFAULT;
	}
	
	/**
	 * Argument order differs from field order: model before vendor, firmware before API version,
	 * free before total space.
	 */
	public DeviceInfo(String model, String vendor, int fwVersion, int apiVersion, int freeSpace, int totalSpace, int flags)
	{
		setDeviceInfo(model, vendor, fwVersion, apiVersion, freeSpace, totalSpace, flags);
	}
	
	public void setDeviceInfo(String model, String vendor, int fwVersion, int apiVersion, int freeSpace, int totalSpace, int flags)
	{
		this.model = model;
		this.vendor = vendor;
		this.fwVersion = fwVersion;
		this.apiVersion = apiVersion;
		this.freeSpace = freeSpace;
		this.totalSpace = totalSpace;
		this.flags = flags;
	}
	
	public boolean isExtStorageExist()
	{
		return (this.totalSpace > 0);
	}
	
	/**
	 * Example: totalSpace 500 with freeSpace 100 gives true, and freeSpace 101 gives false;
	 * totalSpace 0 gives false whatever freeSpace holds.
	 */
	public boolean isMemoryFull()
	{
		return (totalSpace > 0 && freeSpace <= LOW_MEMORY_WARNING);
	}
		
	public String getModel()
	{
		return model;
	}
	
	public void setModel(String model)
	{
		this.model = model;
	}
	
	public String getVendor()
	{
		return vendor;
	}
	
	public void setVendor(String vendor)
	{
		this.vendor = vendor;
	}
	
	public int getFWVersion()
	{
		return fwVersion;
	}
	
	public void setFWVersion(int ver)
	{
		fwVersion = ver;
	}
	
	public int getApiVersion()
	{
		return apiVersion;
	}
	
	public void setApiVersion(int ver)
	{
		apiVersion = ver;
	}
	
	public int getFreeSpace()
	{
		return freeSpace;
	}
	
	public void setFreeSpace(int nFreeSpace)
	{
		freeSpace = nFreeSpace;
	}
	
	public int getTotalSpace()
	{
		return totalSpace;
	}
	
	public void setTotalSpace(int nTotalSpace)
	{
		totalSpace = nTotalSpace;
	}
	
	public int getFlags()
	{
		return flags;
	}
	
	/**
	 * Replaces the whole flag word rather than setting one bit.
	 */
	public void setFlag(int nFlags)
	{
		flags = nFlags;
	}
}
