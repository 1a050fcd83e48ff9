/*
 * Creates each asset typeface at most once and hands back the same instance afterwards, keyed by
 * asset path. All access goes through one synchronized method on a static map, so concurrent
 * callers never load the same path twice.
 */
package com.valtetor.library;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the assets once and keeps them.
 */
public final class TypefaceLoader {
    private static final Map<String, Typeface> cache = new HashMap<>();

    private TypefaceLoader() {
    }

    /**
     * @param path a path inside the assets, e.g. "fonts/x.ttf"
     * @return the typeface, or null when there is none at that path
     */
    public static synchronized Typeface load( Context context, String path )
    {
        if( !cache.containsKey( path ) )
        {
            Typeface tf = null;
            try
            {
                tf = Typeface.createFromAsset( context.getAssets(), path );
            }
            catch( RuntimeException ignored )
            {
                // no such font: the caller keeps its typeface
            }
            // A failed load is cached as null too, so a missing path is not tried again and later
            // calls return null at once.
            cache.put( path, tf );
        }
        return cache.get( path );
    }
}
