/*
 * Keeps encoded image bytes in two levels, both keyed by the SHA-1 hex of the caller's key. One is
 * an optional in-memory ImageCache sized to a tenth of the maximum heap; the other is a
 * DiskLruCache in the app's cache folder. put stores the bytes in both levels. getBitmap decodes
 * from memory first, then falls back to disk and copies the disk bytes back into memory. Every
 * access to the memory level is synchronized on imm.
 */
package it.rockit.android.diskcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.jakewharton.disklrucache.DiskLruCache;

import it.rockit.android.helper.utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class DiskLruImageCache {
	/**
	 * Both are passed to DiskLruCache.open. Each entry holds one value, always read and written at
	 * index 0.
	 */
	private static final int APP_VERSION = 1;
	private static final int VALUE_COUNT=1;
	private DiskLruCache mDiskCache;
	private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
	private int mCompressQuality = 80;
	public ImageCache imm =null;
    final int maxMemory = (int)Runtime.getRuntime().maxMemory();
    /**
     * For example, a maximum heap of 268435456 bytes gives 26843545 as the ImageCache size.
     */
    final int cacheSize = maxMemory/10;
	public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat, int quality) {
		init(context,uniqueName,diskCacheSize,compressFormat,quality,true);
	}
	public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat, int quality,boolean usa_memory) {
		init(context,uniqueName,diskCacheSize,compressFormat,quality,usa_memory);
	}

	public void init(Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat, int quality,boolean usa_memory) {
		// A failure is only logged; if open throws, mDiskCache stays null, which put, containsKey,
		// clearCache and getCacheFolder check.
		try {
			if(usa_memory){
				imm=new ImageCache(cacheSize);	
			}else{
				imm=null;
			}
			utility.info("Cache size: " + cacheSize);
			File diskCacheDir = getDiskCacheDir(context, uniqueName);
			mDiskCache = DiskLruCache.open(diskCacheDir, APP_VERSION, VALUE_COUNT, diskCacheSize);
			mCompressFormat = compressFormat;
			mCompressQuality = quality;
		} catch (Exception e) {
			utility.err(e);
		}
	}

	/**
	 * Returns true only when the write and the close both succeed. On failure it closes the stream
	 * and returns false so that put aborts the edit.
	 */
	private boolean writeBitmapToFile( byte[] bitmap, DiskLruCache.Editor editor) throws IOException, FileNotFoundException {
		OutputStream out = null;
		boolean tuttoOk = false;
		try {
			out  = new BufferedOutputStream(editor.newOutputStream(0),Utils.IO_BUFFER_SIZE);
			out.write(bitmap);
			out.close();
			tuttoOk = true;
		} catch (Exception e) {
			utility.err(e);		
			if( out != null ){
				out.close();
			}
		}		
		return tuttoOk;
	}

	/**
	 * Uses the external cache folder when storage is mounted or built in, otherwise the internal
	 * one, with uniqueName as a subfolder.
	 */
	private File getDiskCacheDir(Context context, String uniqueName) {
		// check if media is mounted or storage is built-in, if so, try and use external cache dir
		// otherwise use internal cache dir
		final String cachePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Utils.isExternalStorageRemovable() ?
				Utils.getExternalCacheDir(context).getPath() : context.getCacheDir().getPath();
				return new File(cachePath + File.separator + uniqueName);
	}

	public void put(String key, byte[] data) {
		if(data!=null){
			// DiskLruCache accepts only short lowercase keys, and a 40-character hex digest fits
			// that.
			key = Utils.sha1(key);		
			if(imm!=null){
				synchronized (imm) {
					if (data!=null){
						imm.put(key,data);
					}	
				}
			}


			// without a disk cache (it failed to open) only the memory level keeps the image
			if (mDiskCache == null) return;
			DiskLruCache.Editor editor = null;
			try {
				editor = mDiskCache.edit(key);
				// edit returns null while another edit on the same key is open, and then the disk
				// write is skipped.
				if( editor == null ) return;
				// Flushes and commits only after a full write; otherwise it aborts so the entry is
				// not left open.
				if( writeBitmapToFile(data, editor)){
					mDiskCache.flush();
					editor.commit();
					utility.info("image put on disk cache " + key);
				}else{
					editor.abort();
					utility.info("ERROR on: image put on disk cache " + key);
				}					
			} catch (IOException e) {
				utility.info("ERROR on: image put on disk cache " + key);
				try {
					if( editor != null ) {
						editor.abort();
					}
				} catch (IOException ignored) {
				}
			}

		}		
	}
	/**
	 * With a memory level, only memory is checked, so an entry that exists only on disk reports
	 * false.
	 */
	public boolean hasKey(String key) {		
		String hashedKey = Utils.sha1(key);
		if(imm!=null){
			return imm.get(hashedKey)!=null;
		}else{
			// containsKey hashes the key itself
			return containsKey(key);
		}
	}
	public Bitmap getBitmap(String key) {
		key=Utils.sha1(key);
		if(imm!=null){
			synchronized (imm) {
				try{
					byte[] array_k = imm.get(key);
					Bitmap bitmap = null;
					if(array_k!=null) bitmap=BitmapFactory.decodeByteArray(array_k, 0, array_k.length);
					if(bitmap!=null && !bitmap.isRecycled()){
						utility.info("memory cache "+key);
						return bitmap;
					}
				} catch (OutOfMemoryError e) {
					utility.err("OUT OF MEMORY");
					if(imm!=null){
						imm.evictAll();
					}
					System.gc();	
				}
			}			
		}

		Bitmap bitmap = null;
		byte[] array = null;
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = mDiskCache.get(key);
			// A disk miss returns null without touching memory.
			if(snapshot==null) return null;
			final InputStream in = snapshot.getInputStream(0);
			
			if (in != null) {				
				final BufferedInputStream buffIn = new BufferedInputStream(in, Utils.IO_BUFFER_SIZE);
				array = IOUtils.toByteArray(buffIn);
				buffIn.close();
				if (array!=null) bitmap=BitmapFactory.decodeByteArray(array, 0, array.length);			
			}			
		} catch (Exception e) {
			utility.err(e);		
		} catch (OutOfMemoryError e) {
			utility.err("OUT OF MEMORY");
			if(imm!=null){
				imm.evictAll();
			}
			System.gc();		
		} finally {
			if( snapshot != null ) {
				snapshot.close();
			}
		}	
		// The bytes read go back into memory even when decoding them gave no bitmap.
		if(imm!=null && array!=null){
			synchronized (imm) {				
				imm.put(key, array);
			}
		}
		return bitmap;
	}	
	public boolean containsKey(String key) {
		key=Utils.sha1(key);
		boolean contained = false;
		if (mDiskCache == null) return false;
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = mDiskCache.get(key);
			contained = snapshot != null;			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (snapshot != null) {
				snapshot.close();				
			}
		}
		return contained;
	}
	public void clearMem() {
		if(imm!=null){
			synchronized (imm) {
				imm.evictAll();
			}
		}
	}
	/**
	 * delete also closes the cache, so a new empty one is opened in the same folder with the old
	 * maximum size.
	 */
	public void clearCache() {
		utility.info("disk cache CLEARED");
		try {
			clearMem();
			if (mDiskCache == null) return;
			// delete() also closes the cache, so an empty one is opened again in its folder
			File folder = mDiskCache.getDirectory();
			mDiskCache.delete();
			mDiskCache = DiskLruCache.open(folder, APP_VERSION, VALUE_COUNT, mDiskCache.getMaxSize());
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	public File getCacheFolder() {
		return mDiskCache != null ? mDiskCache.getDirectory() : null;
	}	
}
