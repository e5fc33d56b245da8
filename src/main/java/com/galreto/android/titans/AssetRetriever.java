/*
 * Serves game assets by filename, looking first in the APK's own assets and then in the APK
 * expansion archives for the installed version code. A single instance is created when the class
 * loads, and its constructor reads App.get(), so the application's onCreate must already have run.
 * The constructor resolves the expansion file list and a zip reader once; both lookup methods
 * reuse them and only try the expansion route when that setup succeeded. Each lookup returns null
 * rather than throwing when the file is found nowhere.
 */
package com.galreto.android.titans;

import android.content.res.AssetFileDescriptor;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AssetRetriever {

    private static final String TAG = "AssetRetriever";

    private static AssetRetriever instance = new AssetRetriever();
    public static AssetRetriever getInstance() {

        return instance;
    }

    /**
     * Paths of the expansion archives, walked in order by both lookups; only read when initialized
     * is true.
     */
    private String[] apkExpansionFiles = null;
    private ZipResourceFile resourceFile = null;
    private boolean initialized = false;

    /**
     * Any failure here, including a missing package entry for the version code, leaves initialized
     * false, so later lookups fall back to bundled assets only.
     */
    public AssetRetriever() {

        try {
            // Fetch the expansion files and initialize zip resource reader
            int versionCode = DeviceInfo.getAppVersionCode(App.get());
            // The same version code is passed as both arguments, so only archives for the current
            // build are found.
            apkExpansionFiles = APKExpansionSupport.getAPKExpansionFiles(App.get(), versionCode, versionCode);
            resourceFile = APKExpansionSupport.getAPKExpansionZipFile(App.get(),
                    versionCode, versionCode);
            // Set only after both calls return, so the lookups can rely on both fields being
            // non-null.
            initialized = true;
        } catch (Exception e) {
            Utils.log(TAG, "Failed to initialize AssetRetriever, cannot fetch from APK Expansion files.");
            EventLogger.getInstance().logStatistic("asset_retriever_init_failed", "application", null);
        }
    }

    /**
     * Returns null when the file exists nowhere or when the only copy is in an expansion archive
     * and setup failed.
     */
    public AssetFileDescriptor getAssetFD(String filename) {

        // First attempt to fetch the file from preload assets
        AssetFileDescriptor assetFileDescriptor = null;
        try {
            // AssetManager.openFd also throws for assets stored compressed in the APK, which sends
            // such files to the expansion route.
            assetFileDescriptor = App.get().getAssets().openFd(filename);
        } catch (IOException e) {
            Utils.log(TAG, "Failed to retrieve asset file descriptor for filename from preload assets: " + filename);
        }

        // If not in preload assets, fetch from the expansion files
        if (assetFileDescriptor == null && initialized) {
            try {
                for (String filepath : apkExpansionFiles) {
                    File expArchive = new File(filepath);
                    // Entries are keyed by the archive name without ".obb" plus the requested
                    // name, so "/x/main.obb" and "a.png" give "main/a.png".
                    String assetPath = expArchive.getName().replace(".obb", "") + "/" + filename;
                    assetFileDescriptor = resourceFile.getAssetFileDescriptor(assetPath);
                    // The first archive holding the entry wins; later archives are not consulted.
                    if (assetFileDescriptor != null) {
                        break;
                    }
                }
            } catch (Exception e) {
                Utils.log(TAG, "Failed to retrieve asset file descriptor for filename from expansion APK: " + filename);
            }
        }
        return assetFileDescriptor;
    }

    public InputStream getAssetInputStream(String filename) {

        // First attempt to fetch the file from preload assets
        InputStream inputStream = null;
        try {
            inputStream = App.get().getAssets().open(filename);
        } catch (IOException e) {
            Utils.log(TAG, "Failed to retrieve asset inputstream for filename from preload assets: " + filename);
        }

        // If not in preload assets, fetch from the expansion files
        if (inputStream == null && initialized) {
            try {
                for (String filepath : apkExpansionFiles) {
                    File expArchive = new File(filepath);
                    String assetPath = expArchive.getName().replace(".obb", "") + "/" + filename;
                    inputStream = resourceFile.getInputStream(assetPath);
                    if (inputStream != null) {
                        break;
                    }
                }
            } catch (Exception e) {
                Utils.log(TAG, "Failed to retrieve asset inputstream for filename from expansion APK: " + filename);
            }
        }
        return inputStream;
    }
}
