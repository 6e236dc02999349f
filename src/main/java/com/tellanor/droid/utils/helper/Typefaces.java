package com.tellanor.droid.utils.helper;

import android.content.Context;
import android.graphics.Typeface;

import com.tellanor.droid.utils.AppLogger;

import java.util.Hashtable;

/**
 * Loads typefaces from the assets once and hands out the cached instance afterwards.
 */
public class Typefaces {
    private static final String TAG = Typefaces.class.getSimpleName();

    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    private Typefaces() {
    }

    /**
     * @param assetPath path inside assets, e.g. "fonts/Montserrat-Light.otf".
     * @return the typeface, or null when the asset can't be loaded.
     */
    public static Typeface get(Context context, String assetPath) {
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                    cache.put(assetPath, typeface);
                } catch (Exception e) {
                    AppLogger.error(TAG, false, "Could not get typeface '" + assetPath + "' because " + e.getMessage());
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
