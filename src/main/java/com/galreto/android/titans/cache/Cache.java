/*
 * Two-level string-keyed cache. Reads check an in-memory LRU first and fall back to a DiskLruCache
 * directory, where each value is stored Java-serialized in the entry's single slot. Writes go to
 * both levels, and the disk entry is committed and flushed before put returns. Disk failures in
 * get, put, delete and clear are logged rather than thrown, so callers see a miss or nothing
 * happens. Only the constructor throws, and only when the disk cache cannot be opened.
 */
package com.galreto.android.titans.cache;

import android.util.LruCache;

import com.jakewharton.DiskLruCache;
import com.galreto.android.titans.Config;
import com.galreto.android.titans.Utils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Values that are not Serializable make writeObject throw inside put, which logs the error and
 * leaves only the memory copy.
 */
public class Cache<V> {
    private LruCache<String, V> memoryCache;
    private DiskLruCache diskCache;
    private String diskCachePath;
    private int memCacheSize;
    private int diskCacheSize;

    public Cache(int memCacheSize, int diskCacheSize, String diskCachePath) {
        this.memCacheSize = memCacheSize;
        this.diskCacheSize = diskCacheSize;
        this.diskCachePath = diskCachePath;

        // For String values the memory budget counts characters, so a 1,000-character JSON string
        // uses 1,000 of memCacheSize. Other types fall back to LruCache's default of one unit per
        // entry, which makes memCacheSize an entry count.
        this.memoryCache = new LruCache<String, V>(memCacheSize) {
            @Override
            protected int sizeOf(String key, V value) {
                if (value instanceof String) {
                    return ((String) value).length();
                }
                return super.sizeOf(key, value);
            }
        };

        try {
            // Opens with app version 1 and one value per entry, and diskCacheSize is the byte
            // limit. DiskLruCache discards existing entries when it is opened with a different
            // version.
            this.diskCache = DiskLruCache.open(new File(diskCachePath), 1, 1, diskCacheSize);
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to create disk cache.", e);
        }
    }

    public V get(String key) {
        V result = null;

        V cachedValue = this.memoryCache.get(key);
        if (cachedValue != null) {
            Utils.log(Config.TAG, String.format("Found data in memory cache for key: %s.", key));
            result = cachedValue;
        } else {

            DiskLruCache.Snapshot snapshot = null;
            try {
                snapshot = this.diskCache.get(key);

                if (snapshot != null) {
                    ObjectInputStream inStream = new ObjectInputStream(snapshot.getInputStream(0));
                    if (inStream != null) {
                        result = (V) inStream.readObject();

                        // Keep the value loaded from disk in the memory cache
                        if (result != null) {
                            this.memoryCache.put(key, result);
                        }
                    }
                }
            } catch (IOException e) {
                Utils.log(Config.TAG, String.format("Error loading from disk cache for key: %s.", key));
            } catch (ClassNotFoundException e) {
                Utils.log(Config.TAG, String.format("Error reading object from output stream for key: %s.", key));
            } finally {
                if (snapshot != null) {
                    // Closing the snapshot releases its open file stream, and it runs whether the
                    // read succeeded or failed.
                    snapshot.close();
                }
            }
        }

        return result;
    }

    public void put(String key, V value) {
        memoryCache.put(key, value);

        DiskLruCache.Editor editor = null;
        ObjectOutputStream out = null;
        try {
            // edit returns null while another edit on the same key is in progress. The disk write
            // is then skipped and only memory holds the new value.
            editor = diskCache.edit(key);
            if (editor != null) {
                out = new ObjectOutputStream(editor.newOutputStream(0));
                out.writeObject(value);
                out.close();
                // commit publishes the entry, and flush writes the journal so the entry is still
                // there after a restart.
                editor.commit();
                diskCache.flush();
            }
        } catch (IOException e) {
            Utils.log(Config.TAG, String.format("IOException ERROR: Failed to write to disk cache for key: %s", key));
            if (editor != null) {
                try {
                    if (out != null) { out.close(); }
                    // abort discards the partial write, leaving any earlier committed value for
                    // this key in place.
                    editor.abort();
                } catch (IOException e1) {
                    Utils.log(Config.TAG, "Failed to abort disk cache editor.");
                }
            }
        }
    }

    public void delete(String key) {
        memoryCache.remove(key);
        try {
            diskCache.remove(key);
        } catch (IOException e) {
            Utils.log(Config.TAG, "Failed to delete key from disk cache.");
        }
    }

    public void clear() {
        memoryCache.evictAll();
        try {
            diskCache.delete();
            // delete removes the whole directory and closes the cache, so it must be reopened with
            // the same parameters before any later get or put.
            diskCache = DiskLruCache.open(new File(diskCachePath), 1, 1, diskCacheSize);
        } catch (IOException e) {
            Utils.log(Config.TAG, "Failed to clear the disk cache: " + e);
            e.printStackTrace();
        }
    }
}
