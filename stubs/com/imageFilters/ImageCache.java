/*
 * Stand-in for the com.imageFilters library's ImageCache: keeps filtered bitmaps by name so a
 * filter need not run twice. It only holds references: clear() drops them and recycles nothing,
 * because the caller may still show a cached bitmap and recycles its bitmaps itself.
 */
package com.imageFilters;

import android.graphics.Bitmap;

import java.util.HashMap;

public class ImageCache {
	private static final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public static synchronized void put(String key, Bitmap bitmap) {
		cache.put(key, bitmap);
	}

	/** null when nothing is kept under key. */
	public static synchronized Bitmap get(String key) {
		return cache.get(key);
	}

	public static synchronized void clear() {
		cache.clear();
	}
}
