package it.rockit.android.diskcache;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import it.rockit.android.helper.utility;

import java.io.File;
import java.security.MessageDigest;

public class Utils {
	/**
	 * 8 KB buffer used for the cache file streams.
	 */
	public final static int IO_BUFFER_SIZE = 8 * 1024;

	private Utils() {}

	/**
	 * @return {@code true} if external storage is removable (like an SD card), {@code false} otherwise.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static boolean isExternalStorageRemovable() {
		// Before Gingerbread there is no API to ask, so storage is treated as removable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return Environment.isExternalStorageRemovable();
		}
		return true;
	}
	/**
	 * Lowercase hex, two characters per byte, high nibble first; the loop runs twice. The & 0x0F
	 * after >>> 4 drops sign extension, so the byte 0xAB gives "ab".
	 */
	private static String convertToHex(byte[] data) { 
		StringBuilder buf = new StringBuilder();
		for (byte b : data) { 
			int halfbyte = (b >>> 4) & 0x0F; 
			int two_halfs = 0; 
			do { 
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10))); 
				halfbyte = b & 0x0F; 
			} while(two_halfs++ < 1); 
		} 
		return buf.toString(); 
	}
	/**
	 * Hashes the UTF-8 bytes. Returns a 40-character hex string, or null after logging if hashing
	 * fails.
	 */
	public static String sha1(String testo) { 
		String SHA1 = null;
		try{
			MessageDigest md = MessageDigest.getInstance("SHA-1"); 
			byte[] bytes = testo.getBytes("UTF-8");
			md.update(bytes, 0, bytes.length); 
			byte[] sha1hash = md.digest(); 
			SHA1=convertToHex(sha1hash);
		}catch(Exception e){
			utility.err(e);
		}    	
		return SHA1; 
	}
	
	/**
     * Get the external app cache directory.
     *
     * @param context The context to use
     * @return The external cache dir
     */
	@TargetApi(Build.VERSION_CODES.FROYO)
    public static File getExternalCacheDir(Context context) {
        if (hasExternalCacheDir()) {
            return context.getExternalCacheDir();
        }

        // Before Froyo we need to construct the external cache dir ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    /**
     * Check if OS version has a Context#getExternalCacheDir() method.
     *
     * @return true if getExternalCacheDir() is available
     */
    public static boolean hasExternalCacheDir() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }
	
}
