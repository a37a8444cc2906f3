package it.rockit.android.diskcache;

import android.support.v4.util.LruCache;

/**
 * DiskLruImageCache's memory level: encoded images by key, bounded by their total size in bytes.
 */
public class ImageCache extends LruCache<String, byte[]> {
	public ImageCache(int maxBytes) {
		super(maxBytes);
	}

	@Override
	protected int sizeOf(String key, byte[] value) {
		return value.length;
	}
}
