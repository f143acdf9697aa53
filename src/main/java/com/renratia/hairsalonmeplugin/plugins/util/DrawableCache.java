package com.renratia.hairsalonmeplugin.plugins.util;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * Use singleton pattern
 * Store all the Drawable from APK Expansion so we don't need to load it every time.
 */
public class DrawableCache {
    private static DrawableCache instance = null;
    private Map<String, Drawable> cache = new HashMap<>();

    public static DrawableCache getInstance() {
        if (instance == null) {
            instance = new DrawableCache();
        }
        return instance;
    }

    public void putDrawable(String resourceName, Drawable drawable) {
        if (!cache.containsKey(resourceName)) {
            cache.put(resourceName, drawable);
        }
    }

    public Drawable getDrawable(String resourceName) {
        return cache.get(resourceName);
    }

    public void clean() {
        cache.clear();
    }
}
