/*
 * Process-wide map from string keys to Drawables, reached through a lazily created singleton that
 * Utility fills from the APK expansion zip and reads back. The first value put under a key stays
 * until clean() empties the map.
 */
package com.renratia.hairsalonme.plugins.util;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public class DrawableCache {

	private static DrawableCache instance;

	public static DrawableCache getInstance () {
		if (instance == null) {
			instance = new DrawableCache();
		}
		return instance;
	}

	private Map<String, Drawable> cache;
	
	public DrawableCache() {
		cache = new HashMap<String, Drawable>();
	}
	
	public void putDrawable(String key, Drawable value) {
		if (!this.cache.containsKey(key)) {
			cache.put(key, value);
		} 
	}
	
	public Drawable getDrawable(String key) {
		return cache.get(key);
	}
	
	public void clean() {
		cache.clear();
	}
	
}
