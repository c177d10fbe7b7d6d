package eu.alvavan.common.android.map.util;

import android.content.Context;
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
     * Loads the drawable from the resources on its first use and keeps it.
     */
    public Drawable getDrawable(Context context, int drawable) {
        Drawable result = cache.get(drawable);
        if (result == null) {
            result = context.getResources().getDrawable(drawable);
            cache.put(drawable, result);
        }
        return result;
    }

}
