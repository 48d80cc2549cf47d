/*
 * Process-wide cache of typefaces loaded from asset files and keyed by asset path, so each font is
 * created once and shared.
 */
package cz.ixvovo.TraceMe.View;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class TypefaceCache {
	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();
	   
    public static Typeface getTypeface(Context c, String assetPath) {
        // Holding the lock across the whole check and load makes them atomic, so two threads
        // cannot both create the same font.
        synchronized (cache) {
        	 if (!cache.containsKey(assetPath)) {
                     try {
                             Typeface t = Typeface.createFromAsset(c.getAssets(), assetPath);
                             cache.put(assetPath, t);
                     } catch (Exception e) {
                             Log.e("Typefaces", "Could not get typeface '" + assetPath
                                             + "' because " + e.getMessage());
                             // A failure caches nothing, so the next call tries the load again.
                             return null;
                     }
             }
             return cache.get(assetPath);
        }
    }
    

}
