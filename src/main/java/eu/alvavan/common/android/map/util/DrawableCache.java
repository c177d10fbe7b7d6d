package eu.alvavan.common.android.map.util;

import android.graphics.drawable.Drawable;
import android.util.LruCache;

/**
 * Lazy singleton around an LruCache; creation is not synchronized.
 */
public class DrawableCache {

    private static DrawableCache instance;
    private android.util.LruCache<Integer, Drawable> cache;

    // Android element cache
    private DrawableCache() {
        // The LruCache here counts entries, not bytes, so it holds at most 20 drawables whatever
        // their size.
        int maxElements = 20;
        // NOTE: cache size is fixed size and count
        cache = new LruCache<>(maxElements);
    }

    public static DrawableCache getInstance() {
        if (instance == null) {
            instance = new DrawableCache();
        }
        return instance;
    }

    /**
     * Only reads from the cache; with nothing put in, this returns null.
     */
    public Drawable getDrawable(int drawable) {
        return cache.get(drawable);
    }

}
