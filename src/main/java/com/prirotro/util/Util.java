/*
 * Static helpers for an Android client: device-ID comparison and hashing, image decoding scaled to
 * fit a box, storage paths and file checks, values kept in the "config" shared preferences, and
 * byte, word and dp/px conversions. The methods are independent and can be called in any order.
 * The only shared state is mStringBuilder, which the two path builders reuse.
 */
package com.prirotro.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util 
{
	public final static String TAG = "ADPL-Java";
	
	public final static int MAX_PWD_LEN = 16;
	public final static int MAX_DID_LEN = 32;
	public final static int MAX_NAME_LEN = 64;
	
	/**
	 * Reused by getThumbnailPath and getSnapshotPath, each of which clears it with setLength(0)
	 * before building. Paths must therefore be built from one thread at a time.
	 */
	public static StringBuilder mStringBuilder = new StringBuilder(256);
	
	public static void trace(String msg)
	{
		Log.d(TAG, msg);
	}
	
	/**
	 * Copies every character except c, so removeChar("AB-12-C", '-') gives "AB12C". An empty s
	 * gives "".
	 */
	public static String removeChar(String s, char c) 
	{
		String r = "";
		
		for (int i = 0; i < s.length(); i ++) 
		{
			if (s.charAt(i) != c) 
			{
				r += s.charAt(i);
			}
		}
		
		return r;
	}
	
	/**
	 * Equal-length IDs get a plain case-insensitive compare, so "A-BC123" and "AB-C123" differ.
	 * IDs of different lengths are compared after dashes are removed and ends are trimmed, so
	 * "ABC-123" matches "abc123".
	 */
	public static boolean CompareDID(String DID1, String DID2)
	{
		boolean bSame = true;
		
		if (DID1.length() == DID2.length())
		{
			if (0 != DID1.compareToIgnoreCase(DID2))
			{
				bSame = false;
			}
		}
		else
		{
			String szTemp1 = removeChar(DID1, '-');
			szTemp1 = szTemp1.trim();
			String szTemp2 = removeChar(DID2, '-');
			szTemp2 = szTemp2.trim();
			if (0 != szTemp1.compareToIgnoreCase(szTemp2))
			{
				bSame = false;
			}
		}
		
		return bSame;
	}
	
	/**
	 * Decodes in two passes. The bounds-only pass fills outWidth and outHeight, and the larger
	 * integer ratio becomes inSampleSize. For a 4000x3000 file and a 1000x1000 box the ratios are
	 * 4 and 3, so the sample size is 4 and the result is about 1000x750. maxWidth and maxHeight
	 * must be nonzero. RGB_565 drops alpha and uses two bytes per pixel.
	 */
	public static Bitmap createFitinBitmap(String pathName, int maxWidth, int maxHeight)
	{
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call only reads the image size into op and allocates
		// no pixels.
		Bitmap bmp = BitmapFactory.decodeFile(pathName, op);
		
		int wRatio = op.outWidth / maxWidth;
		int hRatio = op.outHeight / maxHeight;

		if (wRatio > hRatio) 
		{
			op.inSampleSize = wRatio;
		}
		else
		{
			op.inSampleSize = hRatio;
		}

		op.inJustDecodeBounds = false;
		op.inDither = false;
		op.inPreferredConfig=Bitmap.Config.RGB_565;
		bmp = BitmapFactory.decodeFile(pathName, op);
		return bmp;
	}
	
	/**
	 * Same two-pass sizing as createFitinBitmap, but it reads a drawable resource by id instead of
	 * a file path.
	 */
	public static Bitmap createFitinResource(Resources res, int id, int maxWidth, int maxHeight)
	{
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		Bitmap bmp = BitmapFactory.decodeResource(res, id, op);
		
		int wRatio = op.outWidth / maxWidth;
		int hRatio = op.outHeight / maxHeight;

		if (wRatio > hRatio) 
		{
			op.inSampleSize = wRatio;
		}
		else
		{
			op.inSampleSize = hRatio;
		}

		op.inJustDecodeBounds = false;
		op.inDither = false;
		op.inPreferredConfig=Bitmap.Config.RGB_565;
		bmp = BitmapFactory.decodeResource(res, id, op);
		return bmp;
	}

	/**
	 * Returns null unless storage is mounted and its root is writable.
	 */
	public static String getExternalStoragePath() 
	{
		String ret = null;
		String state = Environment.getExternalStorageState();
	    
		if (Environment.MEDIA_MOUNTED.equals(state) && Environment.getExternalStorageDirectory().canWrite()) 
		{
			ret = Environment.getExternalStorageDirectory().getPath();
		}
	    
		return ret;
	}
	
	/**
	 * Type names a public folder such as Environment.DIRECTORY_PICTURES. Returns null under the
	 * same conditions as the overload without Type.
	 */
	public static String getExternalStoragePath(String Type) 
	{
		String ret = null;
		String state = Environment.getExternalStorageState();
	    
		if (Environment.MEDIA_MOUNTED.equals(state) && Environment.getExternalStoragePublicDirectory(Type).canWrite())
		{
			ret = Environment.getExternalStoragePublicDirectory(Type).getPath();
		}
	    
		return ret;
	}

	/**
	 * Returns true if the path already exists or if mkdirs creates it together with any missing
	 * parents. Only exists() is checked, so an existing regular file at that path also counts as
	 * true.
	 */
	public static boolean createDirIfNotExists(String fileName) 
	{
		boolean ret = true;
	    
		try
		{
			File file = new File(fileName);
		
			if (!file.exists())
			{
				if (!file.mkdirs())
				{
					Log.e(TAG, "Problem creating Image folder");
					ret = false;
				}
			}
		} 
		catch (Exception e)
		{
			Util.trace("file not exist: " + fileName);
			ret = false;
		}
	    
		return ret;
	}
	
	/**
	 * Returns true only for an existing regular file, so a directory gives false.
	 */
	public static boolean fileExists(String fileName) 
	{
		try
		{
			File f;
			
			f = new File(fileName);
			if (f != null && f.exists() && f.isFile())
			{
				return true;
			}
		}
		catch(Exception e)
		{
			Util.trace("file not exist: " + fileName);
		}

		return false;
	}

	public static boolean deleteFile(String fileName) 
	{
		try
		{
			File f = new File(fileName);
			return f.delete();
		}
		catch(Exception ignore)
		{
			Util.trace("delete file error: " + fileName);
		}

		return false;
	}
	
	/**
	 * Returns the text between the last "/" and the last ".", so "/sdcard/a/pic.jpg" gives "pic".
	 * Returns null if either character is missing. The last dot must come after the last slash.
	 */
	public static String getFileName(String path)
	{
		int nSepPos = path.lastIndexOf("/");
		int nPointPos = path.lastIndexOf(".");
		
		if (nSepPos != -1 && nPointPos != -1)
		{
			return path.substring(nSepPos+1, nPointPos);
		}
		
		return null;
	}
	
	/**
	 * Builds <storage>/<prePath>/<deviceId>/ for a folder, or the same path ending in
	 * thumbnail.jpg for the file.
	 */
	public static String getThumbnailPath(String prePath, String strDeviceId, boolean bFolder) 
	{
		mStringBuilder.setLength(0);
		
	    mStringBuilder.append(getExternalStoragePath());
	    mStringBuilder.append("/" + prePath + "/");
	    mStringBuilder.append(strDeviceId);
	    if (bFolder)
	    {
	    	mStringBuilder.append("/");
	    }
	    else
	    {
	    	mStringBuilder.append("/thumbnail.jpg");
	    }
	    
	    return mStringBuilder.toString();    
	}
	/**
	 * Adds a folder named by the current date in MM-dd-yyyy form under the device folder. The file
	 * name is the time as HHmmss, so 14:05:09 gives "140509.jpg". Both parts come from one Date,
	 * so folder and file agree. Two snapshots taken in the same second get the same name.
	 */
	public static String getSnapshotPath(String  prePath,String strDeviceId, boolean bFolder) 
	{
		SimpleDateFormat sdformat1 = new SimpleDateFormat("MM-dd-yyyy");
		SimpleDateFormat sdformat2 = new SimpleDateFormat("HHmmss");
		String formatDate ="01-01-2012";
		String formatTime ="000000";
		Date cdate=new Date();
		if(sdformat1!=null)
		{
			formatDate= sdformat1.format(cdate);
		}
		if(sdformat2 !=null)
		{
			formatTime=sdformat2.format(cdate);
		}
		mStringBuilder.setLength(0);
		mStringBuilder.append(getExternalStoragePath());
		mStringBuilder.append("/" + prePath + "/");
	    mStringBuilder.append(strDeviceId);
	    mStringBuilder.append("/");
	    mStringBuilder.append(formatDate);
	    if (bFolder)
	    {
	    	mStringBuilder.append("/");
	    }
	    else
	    {
	    	mStringBuilder.append("/"+formatTime+".jpg");
	    }
	    return mStringBuilder.toString(); 		
	  }
	/**
	 * Returns " - " if the package lookup fails.
	 */
	public static String getVersionName(Context context) 
	{
		PackageManager packageManager = context.getPackageManager();
	    
		String versionName = " - ";
	    
		try 
		{
			PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(),0);
			versionName = packInfo.versionName;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
		}
	    
		return versionName;
	}

	/**
	 * Free bytes equal available blocks times block size. Both values are held as long before
	 * multiplying, so large volumes do not overflow. For example, 1,000,000 blocks of 4096 bytes
	 * give 4,096,000,000 bytes.
	 */
	public static long getAvailableStore(String filePath)
	{
		StatFs statFs = new StatFs(filePath);
		long blocSize = statFs.getBlockSize();
		long availaBlock = statFs.getAvailableBlocks();
		
		return availaBlock * blocSize;
	}
	
	public static long getSystemTick()
	{
		return System.currentTimeMillis();
	}
	
	/**
	 * Big-endian: b[0] holds the top byte, so 0x12345678 becomes {0x12, 0x34, 0x56, 0x78}. Each
	 * cast keeps the low 8 bits of the shifted value.
	 */
	public static byte[] intToBytes(int n) 
	{        
		byte[] b = new byte[4];

		for (int i = 0; i < 4; i ++)
		{
			b[i] = (byte)(n >> (24 - i * 8));
		}
		
		return b;
	}
	
	/**
	 * Inverse of intToBytes, and b needs at least 4 entries. Masking with 0xFF stops sign
	 * extension, so a byte of 0x80 adds 128, not -128.
	 */
	public static int byteToInt(byte b[])
	{
		return ((b[0] & 0xFF) << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) + (b[3] & 0xFF);
	}
	
	/**
	 * Accepts only decimal values within int range, so "2147483648" gives false. parseInt throws
	 * NumberFormatException on null, so null also gives false.
	 */
	public static boolean isInteger(String str) 
	{  
		boolean ret = true;
		
		try 
		{
			Integer.parseInt(str);
		} 
		catch(NumberFormatException e) 
		{
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * The int widens to long and the mask keeps its low 32 bits, so -1 becomes 4294967295.
	 */
	public static long getUnsignedInt(int data) 
	{  
		return data&0x0FFFFFFFFl;   
	}  

	/**
	 * The mask removes bits copied in by the sign-extending shift, so 0xFFFE0001 gives 0xFFFE.
	 */
	public static int GetHiWord(int param)
	{
		return ((param>>16)&0xFFFF);
	}
	
	public static int GetLoWord(int param)
	{
		return (param&0x0000FFFF);
	}
	
	/**
	 * applyDimension multiplies by display density, and adding 0.5 rounds positive results. At
	 * density 1.5, 11dp gives 16.5 + 0.5, which truncates to 17.
	 */
	public static int dip2px(Resources resources, float dipValue) 
	{
		DisplayMetrics dm = resources.getDisplayMetrics();
		return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, dm) + 0.5f);
	}
	
	/**
	 * Inverse of dip2px: at density 1.5, 17px gives 11.33 + 0.5, which truncates to 11.
	 */
	public static int px2dip(Resources resources, float pxValue) 
	{
		DisplayMetrics dm = resources.getDisplayMetrics();
		return (int)(pxValue / dm.density + 0.5f);
	}
	
	public static int getSharedInt(Context ctx, String key)
	{
		return getSharedInt(ctx, key, 0);
	}
	
	/**
	 * Every preference helper opens the same private "config" file, so all of them see the same
	 * keys. A missing key returns nDefVal, and the overload without it uses 0.
	 */
	public static int getSharedInt(Context ctx, String key, int nDefVal)
	{
		SharedPreferences mSharedPreferences = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
		
		return mSharedPreferences.getInt(key, nDefVal);
	}
	
	/**
	 * commit writes synchronously, and its success result is ignored. The Long and String setters
	 * behave the same way.
	 */
	public static void setSharedInt(Context ctx, String key, int nVal)
	{
		SharedPreferences mSharedPreferences = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mSharedPreferences.edit();
		ed.putInt(key, nVal);
        ed.commit();
	}
	
	/**
	 * A missing key returns 0.
	 */
	public static long getSharedLong(Context ctx, String key)
	{
		SharedPreferences mSharedPreferences = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
		
		return mSharedPreferences.getLong(key, 0);
	}
	
	public static void setSharedLong(Context ctx, String key, long nVal)
	{
		SharedPreferences mSharedPreferences = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mSharedPreferences.edit();
		ed.putLong(key, nVal);
        ed.commit();
	}
	
	/**
	 * A missing key returns "".
	 */
	public static String getSharedString(Context ctx, String key)
	{
		SharedPreferences mSharedPreferences = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
		
		return mSharedPreferences.getString(key, "");
	}
	
	public static void setSharedString(Context ctx, String key, String strVal)
	{
		SharedPreferences mSharedPreferences = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mSharedPreferences.edit();
		ed.putString(key, strVal);
        ed.commit();
	}
	
	/**
	 * Joins the IMEI, a build-derived digit string, ANDROID_ID, the Wi-Fi MAC and the Bluetooth
	 * MAC, then hashes them with MD5. The 16 digest bytes become 32 hex digits after "U", szKey is
	 * appended and everything is uppercased, so the result is 33 characters plus the key. The same
	 * device and key always give the same ID.
	 */
	public static String getUniqueID(Context ctx, String szKey)
	{
		TelephonyManager TelephonyMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE); 
        String szImei = TelephonyMgr.getDeviceId();
        // Each Build field contributes its length mod 10, so a BOARD of 12 characters adds the
        // digit 2.
        String m_szDevIDShort = "35" + (Build.BOARD.length()%10 )+ (Build.BRAND.length()%10 ) + (Build.CPU_ABI.length()%10 ) + (Build.DEVICE.length()%10 ) +(Build.DISPLAY.length()%10 ) + (Build.HOST.length()%10 ) + (Build.ID.length()%10 ) + (Build.MANUFACTURER.length()%10 ) + (Build.MODEL.length()%10 ) + (Build.PRODUCT.length()%10 ) + (Build.TAGS.length()%10 ) + (Build.TYPE.length()%10 ) + (Build.USER.length()%10 ); //the length%10  
        String m_szAndroidID  = Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
        String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
        BluetoothAdapter m_BluetoothAdapter = null; // Local Bluetooth adapter
        m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Stays "" if getAddress throws, so the hash still runs without the Bluetooth part.
        String m_szBTMAC  = "";
        try
        {
        	m_szBTMAC = m_BluetoothAdapter.getAddress() ;
        }
        catch (Exception e) {	}
        String m_szLongID = szImei + m_szDevIDShort + m_szAndroidID+ m_szWLANMAC + m_szBTMAC;
        MessageDigest m = null;
        byte[] p_md5Data = null;
		
        try
		{
			m = MessageDigest.getInstance("MD5");
		}
        catch (NoSuchAlgorithmException e)	{ e.printStackTrace(); }
        
		m.update(m_szLongID.getBytes(),0, m_szLongID.length());
        p_md5Data = m.digest();

        String UniqueID = "U";
	    
        for (int i = 0; i < p_md5Data.length; i ++)
        {
        	int b = (0xFF & p_md5Data[i]);   
                    
            // Pads bytes below 0x10 so every byte takes two characters: 0x0A becomes "0a", not
            // "a".
            if (b <= 0xF) 
            {
            	UniqueID += "0";
            }

            UniqueID += Integer.toHexString(b);  
        }
        
        return (UniqueID + szKey).toUpperCase();
	}
	
	/**
	 * Writes each byte as two lowercase hex characters, high nibble first. The do-while runs twice
	 * per byte, and its second pass uses the low nibble, so 0x3F gives "3f" and -1 gives "ff".
	 */
	public static String convertToHex(byte[] data) 
	{
		StringBuilder buf = new StringBuilder();
		
	    for (byte b : data) 
	    { 
	    	int halfbyte = (b >>> 4) & 0x0F;
	        int two_halfs = 0;
	        
	        do 
	        {
	        	buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
	        	halfbyte = b & 0x0F;
	        } 
	        while(two_halfs++ < 1);
	    } 
	    
	    return buf.toString();
	} 
	
	/**
	 * Hashes the ID, then the password, then the seed with SHA-1, and returns 40 lowercase hex
	 * characters. Returns "" on either exception. Swapping the ID and password changes the digest.
	 */
	public static String genSHA1Code(String strDid, String strPwd) 
	{
		String szRet = "";
		
		try 
	    { 
	    	MessageDigest md = MessageDigest.getInstance("SHA-1"); 
	        
	        String szSeed = "YOUR_SHA1_SEED";
		
			// ISO-8859-1 encodes each char as one byte, so length() matches the byte count passed
			// to update.
			md.update(strDid.getBytes("iso-8859-1"), 0, strDid.length());
			md.update(strPwd.getBytes("iso-8859-1"), 0, strPwd.length());
			md.update(szSeed.getBytes("iso-8859-1"), 0, szSeed.length());
			
			byte[] sha1hash = md.digest(); 
	        
	        szRet = convertToHex(sha1hash); 
	    } 
		catch (NoSuchAlgorithmException e) 
	    {   
	    	szRet = "";
	    } 
		catch (UnsupportedEncodingException e) 
	    {
	    	szRet = "";
	    } 
		
		return szRet;
	}
}
