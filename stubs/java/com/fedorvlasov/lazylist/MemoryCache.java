/* Stand-in for the lazylist image loader's memory cache (outside code not served by Maven Central): url -> SoftReference<Bitmap>. */
package com.fedorvlasov.lazylist;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import android.graphics.Bitmap;

public class MemoryCache {
	private final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	/** The cached bitmap, or null when absent or collected. */
	public synchronized Bitmap get(String url) {
		SoftReference<Bitmap> ref = cache.get(url);
		return ref == null ? null : ref.get();
	}

	public synchronized void put(String url, Bitmap bitmap) {
		cache.put(url, new SoftReference<Bitmap>(bitmap));
	}
}
