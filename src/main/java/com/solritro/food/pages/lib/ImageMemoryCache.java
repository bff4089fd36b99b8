package com.solritro.food.pages.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Keeps decoded pictures by their file path, in memory up to an eighth of what the app may use;
 * the least recently used ones go first.
 */
public class ImageMemoryCache {

	private LruCache<String, Bitmap> mLruCache;

	public ImageMemoryCache(Context context) {
		int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// The memory class is in MB, e.g. 64 MB gives an 8 MB (8,388,608-byte) cache.
		int cacheSize = 1024 * 1024 * memClass / 8;
		mLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counted in bytes so it adds up against the byte limit above.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/** The cached picture of the path, or null. */
	public Bitmap getBitmapFromCache(String url) {
		if (url == null)
			return null;
		return mLruCache.get(url);
	}

	/** Keeps the picture; a null path or picture (a file that did not decode) is not kept. */
	public void addBitmapToCache(String url, Bitmap bitmap) {
		if (url != null && bitmap != null)
			mLruCache.put(url, bitmap);
	}

	public void clearCache() {
		mLruCache.evictAll();
	}
}
