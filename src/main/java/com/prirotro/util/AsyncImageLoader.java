/*
 * Loads bitmaps from file paths on background threads and keeps each result in a shared map of
 * soft references keyed by path, so repeat requests for a path can return at once. Both loadBitmap
 * overloads check that map first. On a miss they return null and start a thread that decodes the
 * file, stores it and posts it to a Handler bound to the calling thread. That Handler hands the
 * bitmap and the caller's tag to an ImageCallback. ReleaseCache recycles every cached bitmap still
 * alive and empties the map.
 */
package com.prirotro.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncImageLoader {
	
    /**
     * Read and written by the caller's thread and by every loader thread. Soft references let the
     * runtime reclaim bitmaps under memory pressure, after which get() returns null and the entry
     * counts as a miss.
     */
    private ConcurrentHashMap<String, SoftReference<Bitmap>> imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
    
    public AsyncImageLoader() {
    }
    
    public void ReleaseCache()
    {
        if(imageCache != null)
        {
            Iterator<Map.Entry<String, SoftReference<Bitmap>>> iter = imageCache.entrySet().iterator();
            while(iter.hasNext())
            {
                Map.Entry<String, SoftReference<Bitmap>> entry = iter.next();
                SoftReference<Bitmap> softReference = entry.getValue();
                Bitmap imageBitmap = softReference.get();
                // A reclaimed entry has nothing to recycle, but the clear below still removes its
                // key.
                if(null==imageBitmap) continue; //获取缓存，如果未被系统回收
                if(imageBitmap.isRecycled() == false)
                {
                    imageBitmap.recycle();
                }
            }
            imageCache.clear(); //清空引用内存，释放内存空间
        }
    }
    
    /**
     * Returns null if decoding throws. The error is only printed, so callers must handle a null
     * bitmap.
     */
    public static Bitmap getImageBitmap(String pathName, int fitinWidth, int fitinHeight)
    {
    	Bitmap imageBitmap = null;
         try 
         {
        	 imageBitmap = Util.createFitinBitmap(pathName, fitinWidth, fitinHeight);
         }
         catch (Exception e)
         {
            System.err.println("Image not found: " + pathName);
         }
         return imageBitmap;
    }

    public Bitmap loadBitmap(final String viewTag, final String pathName, final boolean updateCache, final int fitinWidth, final int fitinHeight, final ImageCallback imageCallback) {
    
        // The cache key is the path alone, so a bitmap decoded at one size is returned for a
        // request at another size. With updateCache set, a live cached bitmap is recycled and
        // dropped so the file is decoded again; without it, the cached bitmap is returned directly
        // and no callback fires.
        if (imageCache.containsKey(pathName)) {
            SoftReference<Bitmap> softReference = imageCache.get(pathName);
            Bitmap bitmap = softReference.get();
            if (bitmap != null) {
                if (updateCache)
                {
                    if(!bitmap.isRecycled()){//判断是否回收
                        bitmap.recycle();
                    }
                    imageCache.remove(pathName);
                }
                else
                {
                    return bitmap;
                }
            }
        }
        
        // Created on the calling thread so the callback runs there. The Handler() constructor
        // throws if that thread has no Looper, so call this from a thread that has one, such as
        // the UI thread.
        final Handler handler = new Handler() {
            public void handleMessage(Message message) {
                imageCallback.imageLoaded((Bitmap) message.obj, viewTag);
            }
        };
        
        new Thread() {
            public void run() {
                Bitmap imageBitmap = getImageBitmap(pathName, fitinWidth, fitinHeight);
                // A null result is cached too, but its soft reference yields null, so the next
                // request for the path loads it again.
                imageCache.put(pathName, new SoftReference<Bitmap>(imageBitmap));
                Message message = handler.obtainMessage(0, imageBitmap);
                handler.sendMessage(message);
            }
        }.start();
        // Null means the bitmap arrives later through imageCallback.
        return null;
    }
    
    /**
     * Decodes at 1/inSampleSize of the original width and height. For example, 4 turns a 1000x800
     * image into 250x200. Errors are printed and give null.
     */
    public static Bitmap getImageBitmap(String pathName, int inSampleSize)
    {
    	Bitmap imageBitmap = null;
         try 
         {
             BitmapFactory.Options options = new BitmapFactory.Options();
             options.inSampleSize = inSampleSize;
             
             imageBitmap = BitmapFactory.decodeFile(pathName, options);
         }
         catch (Exception e)
         {
            System.err.println("Image not found: " + pathName);
         }
         return imageBitmap;
    }
    
    public Bitmap loadBitmap(final String viewTag, final String pathName, final int inSampleSize, final ImageCallback imageCallback) {
        
        // Unlike the other overload there is no refresh flag, so a live cached bitmap is always
        // returned.
        if (imageCache.containsKey(pathName)) {
            SoftReference<Bitmap> softReference = imageCache.get(pathName);
            Bitmap bitmap = softReference.get();
            if (bitmap != null) {
                return bitmap;
            }
        }
        
        final Handler handler = new Handler() {
            public void handleMessage(Message message) {
                imageCallback.imageLoaded((Bitmap) message.obj, viewTag);
            }
        };
        
        new Thread() {
            public void run() {
                Bitmap imageBitmap = getImageBitmap(pathName, inSampleSize);
                imageCache.put(pathName, new SoftReference<Bitmap>(imageBitmap));
                Message message = handler.obtainMessage(0, imageBitmap);
                handler.sendMessage(message);
            }
        }.start();
        return null;
    }
    
    /**
     * Receives the decoded bitmap, possibly null, together with the viewTag passed to loadBitmap,
     * on the thread that called loadBitmap.
     */
    public interface ImageCallback {
        public void imageLoaded(Bitmap bitmap, String viewTag);
    }
    
}
