/*
 * Passes get, put, delete and clear from JavaScript straight to a Cache of Strings, logging each
 * call. The JavascriptInterface annotation is what lets page scripts call these methods once the
 * object is registered with the web view.
 */
package com.galreto.android.titans.cache;

import com.galreto.android.titans.Config;
import com.galreto.android.titans.Utils;

import org.xwalk.core.JavascriptInterface;

/**
 * Memory/disk cache for JSON strings, exposed to JavaScript.
 */
public class JSONCache {
    private Cache<String> jsonCache;

    /**
     * Uses one number for both limits, which means characters in memory and bytes on disk.
     */
    public JSONCache(int cacheSize, String cachePath) {
        jsonCache = new Cache<String>(cacheSize, cacheSize, cachePath);
    }

    public JSONCache(int memCacheSize, int diskCacheSize, String cachePath) {
        jsonCache = new Cache<String>(memCacheSize, diskCacheSize, cachePath);
    }

    @JavascriptInterface
    public String get(String key) {
        Utils.log(Config.TAG, String.format("Performing cache get with key: %s.", key));
        // On a miss or a disk read error this returns null to JavaScript, and the caller cannot
        // tell the two apart.
        String result = jsonCache.get(key);
        if (result != null) {
            Utils.log(Config.TAG, String.format("Found data in cache for key: %s.", key));
        }
        return result;
    }

    @JavascriptInterface
    public void put(String key, String value) {
        Utils.log(Config.TAG, String.format("Performing cache put for key: %s.", key));
        jsonCache.put(key, value);
    }

    @JavascriptInterface
    public void delete(String key) {
        Utils.log(Config.TAG, String.format("Performing cache delete for key: %s.", key));
        jsonCache.delete(key);
    }

    @JavascriptInterface
    public void clear() {
        Utils.log(Config.TAG, "Clearing cache.");
        jsonCache.clear();
    }
}
