/*
 * Tracks named packages of server-described files, stores their files in a private cache directory
 * and downloads missing ones one at a time. Package metadata lives in nested HashMaps that are
 * serialized to a file and restored at startup, and status and progress changes go to one observer
 * per package name. Server calls use OkHttp with Gson payloads; file transfers use Ion, writing a
 * temporary file that is renamed into the cache once its size matches. Runtime updates to the
 * package maps and queues happen under the PackageDownloader.class monitor, background work runs
 * in order on a DispatchQueue, and callbacks are posted to the main looper.
 */
package com.galreto.android.titans;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * The single instance owns the lists declared below. Methods that change those lists lock
 * PackageDownloader.class rather than the instance, so code on the dispatch thread, the main
 * thread and network callback threads shares one monitor.
 */
public class PackageDownloader {
	
    private static final String TAG = "PackageDownloader";
	/**
	 * Content type for the JSON bodies POSTed to the "/recommended" and "/details" endpoints.
	 */
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	/**
	 * Built eagerly when the class is first loaded. The constructor, which reads the files
	 * directory through App.get(), therefore runs on whichever thread first touches
	 * PackageDownloader.
	 */
	private static PackageDownloader instance = new PackageDownloader();

    /**
     * Package and file status codes. Files carry one of them under "status", packages cache one
     * under "last_status", and observers and the "status_update" statistic receive the same
     * numbers.
     */
    final static public int PACKAGE_STATUS_NOT_INITIALIZED = 0;
    final static public int PACKAGE_STATUS_UNKNOWN_PACKAGE = 1;
    final static public int PACKAGE_STATUS_NOT_REQUIRED = 2;
    final static public int PACKAGE_STATUS_QUEUED = 3;
    final static public int PACKAGE_STATUS_DOWNLOADING = 4;
    final static public int PACKAGE_STATUS_DOWNLOADED = 5;
    final static public int PACKAGE_STATUS_ERROR = 6;

    /**
     * Priorities are compared as plain ints in constructDownloadQueue, so a larger value is
     * downloaded earlier. Any int is accepted, not only these three.
     */
    final static public int PACKAGE_PRIORITY_LOW = 0;
    final static public int PACKAGE_PRIORITY_DEFAULT = 1;
    final static public int PACKAGE_PRIORITY_HIGH = 2;

    /**
     * Codes placed in PackageError.errorCode. PACKAGE_ERROR_DOWNLOADED_FAILED is also written
     * under a package's "error" key while one of its files is in error.
     */
    final static public int PACKAGE_ERROR_NOT_INITIALIZED = 0;
    final static public int PACKAGE_ERROR_DOWNLOADED_FAILED = 1;
    final static public int PACKAGE_ERROR_REQUEST_FAILED = 2;

    /**
     * Once a single entry's retryCount exceeds this, each further failure also asks the server for
     * fresh package details. With the counting in scheduleRetryForItem, that first happens on the
     * entry's eleventh failure.
     */
    final static public int NEW_LIST_AFTER_RETRIES = 10;
    /**
     * Upper bound, in seconds, for retryDelay as it doubles after repeated failures.
     */
    final static public int MAX_RETRY_DELAY = 30;

    private String packageDataPath;
    private String cachePath;
    private String serverURL;
    private boolean initialized;
    /**
     * Set once by asyncStartDownloads. Until then downloadQueue and retryQueue stay null,
     * asyncRefreshDownloads does nothing, and no package reports PACKAGE_STATUS_DOWNLOADING.
     */
    private boolean downloadsStarted;
    /**
     * Set by init; when false, log() discards every message.
     */
    private boolean isDebugPackageDownloader = false;
    /**
     * When true, downloadNextFile swaps the first "https:" in each file URL for "http:" before
     * fetching.
     */
    private boolean disableHttps = false;
    /**
     * listSaveQueued and refreshDownloadsQueued collapse bursts of requests into one posted task
     * each. Each flag is reset at the start of its task, so a later change queues a new one.
     */
    private boolean listSaveQueued;
    private boolean refreshDownloadsQueued;
    /**
     * nextRetryDate is the earliest time the head of retryQueue may be moved back into the
     * download queue. retryDelay is the current wait in seconds; it is reset to 1 when downloads
     * start or the queue is rebuilt.
     */
    private Date nextRetryDate = null;
    private int retryDelay = 1;

    // downloadList is a map of package names to priority
    private HashMap<String, Integer> downloadList = null;
    /**
     * Maps package name to package map. Each map holds keys such as "name", "updated_at",
     * "package_order" and "files", which is a list of file maps with "name", "bytes", "checksum",
     * "updated_at", "url" and a computed "status". It also holds byte totals and the cached
     * "last_status", "last_observer_status" and "last_progress" values.
     */
    private HashMap<String, HashMap> packageList = null;
    /**
     * Non-null, holding "URL" and "name", while one file transfer is running. downloadNextFile
     * starts nothing else until the completion callback clears it.
     */
    private HashMap<String, String> downloadInProgress = null;
    /**
     * One observer per package name; registerObserver keeps the first one registered for a name.
     */
    private HashMap<String, PackageObserver> packageObservers = null;
    /**
     * Names of files confirmed present in the cache directory. pathForFile and
     * pathForFileAssetDescriptor only serve names in this set.
     */
    private HashSet<String> managedFiles = null;
    /**
     * Asset directory prefixes, searched in insertion order for files shipped with the app.
     * Guarded by its own monitor, not the class lock.
     */
    public ArrayList<String> preloadAssetPaths = null;
    /**
     * Failed file entries waiting for their delay to pass before being put back at the head of
     * downloadQueue.
     */
    private ArrayList<HashMap> retryQueue = null;
    /**
     * Copies of file maps still to fetch, in download order. Each copy has a "packages" list
     * naming every package that needs it, and the head is the file being fetched or about to be.
     */
    private ArrayList<HashMap> downloadQueue = null;

    /**
     * Created by setServerURL whenever the URL changes; null before any server URL is set.
     */
    private OkHttpClient httpClient = null;
    private Handler mainHandler = null;
    /**
     * Serial background queue used for package refreshes, download queue rebuilds, starting
     * downloads and writing the package data file.
     */
    public DispatchQueue dispatchQueue = null;

    /**
     * Runs once, at class load. It creates the cache directory, restores downloadList and
     * packageList from packageData.txt when that file can be read, and marks the downloader
     * initialized. If the directory can't be created, none of the lists is created and initialized
     * stays false.
     */
    private PackageDownloader(){
    	
    	this.mainHandler = new Handler(Looper.getMainLooper());
    	dispatchQueue = new DispatchQueue();
        // Setup the cache directory.
        // It will be used to save the package data and downloaded files.
        File cacheDirectory = new File(App.get().getFilesDir(), "PackageDownloaderCache/");
        this.cachePath = cacheDirectory.toString();

        // mkdir returns false when the directory already exists, so isDirectory separates an
        // existing cache from a real failure.
        if (!cacheDirectory.mkdir() && !cacheDirectory.isDirectory()){
            this.initialized = false;
            log("Error creating cache directory: " + this.cachePath);
        } else {
            File packageDataFile = new File(this.cachePath, "packageData.txt");
            this.packageDataPath = packageDataFile.toString();
            HashMap<String, HashMap> oldPackageData = null;

            // Try to read old packageData.txt file from disk to initialize package download lists
            if (packageDataFile.exists() && packageDataFile.canRead()) {
                //try opening the file
                FileInputStream fi = null;
                ObjectInputStream ois = null;
                try {
                    fi = new FileInputStream(packageDataFile);
                    ois = new ObjectInputStream(fi);

                    // The file holds the map written by savePackageList, with "downloadList" and
                    // "packageList" entries. Any failure while reading leaves oldPackageData null,
                    // and the lists start empty.
                    oldPackageData = (HashMap) ois.readObject();

                    fi.close();
                    ois.close();
                } catch (Exception e) {
                    log("Exception received while reading old package data: " + e.toString());  
                } finally {
                    if (fi != null) {
	                    try {
	                        fi.close();
	                    } catch (IOException e) {
	                    	log("Exception received while closing fileInputStream.");
	                    }
                	}
                	if (ois != null) {
	                    try {
	                        ois.close();
	                    } catch (IOException e) {
	                    	log("Exception received while closing objectInputStream.");
	                    }
                	}
                }
            } else {
            	log("Existing packageData.txt file did not exist on disk.");
            }

            // Created our package list and managed files set
            this.packageList = new HashMap<String, HashMap>();
            this.managedFiles = new HashSet<String>();
            this.preloadAssetPaths = new ArrayList<>();

            // If existing data was found on disk, create lists
            if (oldPackageData != null) {
                // Read in our download list
                this.downloadList = new HashMap<String, Integer>((HashMap) oldPackageData.get("downloadList"));

                // Read in our package list
                HashMap<String, HashMap> opdPackageList = new HashMap<String, HashMap>((HashMap) oldPackageData.get("packageList"));
                
                // Each restored package is copied and its runtime fields are reset. Statuses and
                // progress from the previous run are recomputed by the refresh that init posts.
                for (HashMap<String, Object> aPackage: opdPackageList.values()) {
                    HashMap<String, Object> pkg = new HashMap<String, Object>(aPackage);
                    pkg.put("last_status", PackageDownloader.PACKAGE_STATUS_NOT_INITIALIZED);
                    // -1 is never a real status or progress value, so the first observer update
                    // after a restart always reports both.
                    pkg.put("last_observer_status", -1);
                    pkg.put("last_progress", -1f);
                    // A request time of 0 is more than 30 seconds in the past, so the next
                    // requestPackageDetails call for this package always queries the server.
                    pkg.put("last_detail_request", 0L);
                    pkg.put("last_attribute_request", 0L);
                    this.packageList.put((String) pkg.get("name"), pkg);
                }
            } else {
            	this.downloadList = new HashMap<String, Integer>();
            }

            // Only this branch sets initialized. While it is false, updatePackageStatus and
            // getPackageStatus report PACKAGE_STATUS_ERROR, and requestRecommendedPackages answers
            // with PACKAGE_ERROR_NOT_INITIALIZED.
            this.initialized = true;
            this.packageObservers = new HashMap<String, PackageObserver>();
        }
    }

    public static PackageDownloader getInstance() {
        return instance;
    }
    
    /**
     * Stores the debug flag and posts a refresh of every restored package. This brings file
     * statuses, byte totals and observers up to date against what is on disk.
     */
    public void init(Context context, boolean isDebugPackageDownloader){
        // Save our isDebugPackageDownloader value
        this.isDebugPackageDownloader = isDebugPackageDownloader;

        // Refresh our packages.
        refreshPackages(this.packageList.keySet());
    }

    /**
     * Variant that also sets disableHttps, which only affects the URLs used by later downloads.
     */
    public void init(Context context, boolean isDebugPackageDownloader, boolean disableHttps) {
        this.disableHttps = disableHttps;
        init(context, isDebugPackageDownloader);
    }
    
    /**
     * Defers asyncRefreshPackages to the dispatch queue. Callers pass packageList.keySet(), a live
     * view of that map, so the names iterated are whatever the map holds when the task runs.
     */
    private void refreshPackages(final Set<String>packageNames) {
    	this.dispatchQueue.post(new Runnable() {
			@Override
			public void run() {
				asyncRefreshPackages(packageNames);
			}
    	});
    }

    /**
     * Re-checks every file of the named packages against the cache directory and preload assets,
     * and sets each file's "status" to DOWNLOADED or QUEUED, keeping managedFiles in step. It then
     * recomputes "total_size" and "downloaded_bytes", updates each package's status and notifies
     * its observer. Everything runs under the class lock.
     */
    private void asyncRefreshPackages(Set<String> packageNames) {
        // This is a poorly optimized method that should rarely be run (during init and after package listing requests).
        // A more efficient method could be used if it becomes an issue.

        HashMap<String, HashMap> firstRefreshFile = new HashMap<String, HashMap>();

        synchronized (PackageDownloader.class) {
            for (String packageName : packageNames) {
                long totalSize = 0L;
                long downloadedBytes = 0L;

                HashMap<String, Object> aPackage = this.packageList.get(packageName);

                if (aPackage != null) {
                    ArrayList<HashMap<String, Object>> files = (ArrayList<HashMap<String, Object>>) aPackage.get("files");
                    if (files != null) {
                        // Check each file to see if it has already been downloaded & up to date.
                        for (HashMap<String, Object> packageFile : files) {
                            // firstRefreshFile remembers the first map seen for each file name in
                            // this pass. A file shared by several packages is checked on disk
                            // once, and later copies reuse its result.
                            HashMap<String, Object> dupFile = firstRefreshFile.get(packageFile.get("name"));

                            // Don't check the same file twice.  Just copy the status over (or error if check sums dont match)
                            if (dupFile != null) {
                                // The shared result is reused only if size and checksum agree.
                                // When two packages name different content with one file name, the
                                // later entry is marked PACKAGE_STATUS_ERROR, which puts its
                                // package in error.
                                if (dupFile.get("bytes").equals(packageFile.get("bytes")) && dupFile.get("checksum").equals(packageFile.get("checksum"))) {
                                    packageFile.put("status", dupFile.get("status"));
                                } else {
                                    log(String.format("asyncRefreshPackages: two different files with the same name! (%s vs %s)", dupFile, packageFile));
                                    packageFile.put("status", PackageDownloader.PACKAGE_STATUS_ERROR);
                                }
                            } else {
                                // First check for file on disk in our cache directory
                                File fileAttributes = new File(cachePath, (String) packageFile.get("name"));
                                AssetFileDescriptor preloadAssetFileDescriptor = null;

                                // If file not found, check for preloaded asset file
                                if (!fileAttributes.exists()) {
                                    // Preload assets are consulted only when the cache has no file
                                    // of that name. The descriptor comes back only if its length
                                    // equals the file's "bytes", and it must be closed below.
                                    preloadAssetFileDescriptor = fileDescriptorForPreloadAsset(packageFile);
                                    if (preloadAssetFileDescriptor != null) {
                                        log("asyncRefreshPackages refreshed and found preload asset from package: " + packageFile.get("name"));
                                    }

                                    if (!fileAttributes.exists() && (preloadAssetFileDescriptor == null)) {
                                        log("asyncRefreshPackages file not found: " + packageFile.get("name"));
                                    }
                                }

                                // A file counts as available when its size equals "bytes". For a
                                // cache file, it must also have been modified no earlier than the
                                // file's "updated_at"; preload assets skip the date check.
                                boolean available;

                                // Is the file available in either on disk or in the preload asset path?
                                if (fileAttributes.exists() || preloadAssetFileDescriptor != null) {
                                    available = true;
                                    long fileCreationDate = 0L;

                                    long fileSizeNumber;

                                    // If there's an preload asset available, it's not possible to check the creation date.
                                    if (preloadAssetFileDescriptor != null) {
                                        fileSizeNumber = preloadAssetFileDescriptor.getLength();
                                    } else {                                    
                                        fileSizeNumber = fileAttributes.length();
                                        // lastModified is in milliseconds and "updated_at" in
                                        // seconds, hence the division. A file modified at
                                        // 1,000,500 ms gives 1000, which is stale against an
                                        // "updated_at" of 1001 but current against 1000.
                                        fileCreationDate = fileAttributes.lastModified() / 1000L;
                                    }

                                    // Validate file size & date
                                    if (fileSizeNumber != (long) packageFile.get("bytes")) {
                                        available = false;

                                    } else if ((preloadAssetFileDescriptor == null) && (fileCreationDate < (long) packageFile.get("updated_at"))) {
                                        available = false;
                                    }
                                } else {
                                    available = false;
                                }

                                // Only the asset's length was needed, so its descriptor is closed
                                // right away.
                                if (preloadAssetFileDescriptor != null) {
                                    try {
                                        preloadAssetFileDescriptor.close();
                                    } catch (IOException e) {
                                        log("asyncRefreshPackages failed to close preload asset file descriptor: " + e);
                                    }
                                }

                                // Update file & observer status                                
                                if (available) {
                                    // Downloaded files join managedFiles so pathForFile will serve
                                    // them. Anything stale or missing leaves the set and is marked
                                    // QUEUED, whether or not its package is in downloadList.
                                    packageFile.put("status", PackageDownloader.PACKAGE_STATUS_DOWNLOADED);
                                    
                                    this.managedFiles.add((String) packageFile.get("name"));
                                } else {
                                    packageFile.put("status", PackageDownloader.PACKAGE_STATUS_QUEUED);
                                    this.managedFiles.remove(packageFile.get("name"));
                                }

                                firstRefreshFile.put((String) packageFile.get("name"), packageFile);
                            }

                            // Sizes are summed for every file entry, duplicates included. A
                            // package with files of 100 and 50 bytes, where only the first is
                            // present, ends with total_size 150 and downloaded_bytes 100.
                            long fileSize = (long) packageFile.get("bytes");

                            if ((int) packageFile.get("status") == PackageDownloader.PACKAGE_STATUS_DOWNLOADED) {
                                downloadedBytes = downloadedBytes + fileSize;
                            }

                            totalSize = totalSize + fileSize;
                        }
                    }

                    // Total size = sum of file sizes
                    aPackage.put( "total_size", totalSize);
                    // Partial progress from an interrupted transfer is dropped, because
                    // downloaded_bytes now reflects only complete files.
                    aPackage.put("downloaded_bytes", downloadedBytes);
                    aPackage.put("downloaded_bytes_current_file", 0L);
                }
            }

            // Statuses are computed only after every file of every named package has been checked,
            // so packages sharing a file see the same result.
            for (String packageName : packageNames) {
                updatePackageStatus(packageName);

                // Inform interested observers of the refresh
                updatePackageObserversForPackage(packageName);
            }
        }
    }

    /**
     * Derives a package's status from its file statuses and caches it in "last_status", which
     * getPackageStatus returns. Any file in error gives ERROR, and all files downloaded, including
     * an empty list, gives DOWNLOADED. Otherwise a package absent from downloadList is
     * NOT_REQUIRED, one with a downloading file after downloads started is DOWNLOADING, and the
     * rest are QUEUED. A package without "files" is UNKNOWN_PACKAGE.
     */
    private int updatePackageStatus(String packageName) {
        int packageStatus = PackageDownloader.PACKAGE_STATUS_ERROR;

        synchronized (PackageDownloader.class) {
            HashMap<String, Object> thePackage = this.packageList.get(packageName);

            if (thePackage != null) {
                // Any earlier "error" code is cleared, so it is present only while a file is
                // actually in error.
                thePackage.remove("error");
            }

            if (!this.initialized) {
                if (thePackage != null) {
                    thePackage.put("last_status", PackageDownloader.PACKAGE_STATUS_ERROR);
                }
            } else {

                if ((thePackage != null) && (thePackage.get("files") != null)) {
                    boolean packageDownloaded = true;
                    boolean downloading = false;

                    // Iterate through each file in the package
                    ArrayList<HashMap<String, Object>> files = (ArrayList<HashMap<String, Object>>) thePackage.get("files");
                    
                    // A file with no "status" yet counts as not downloaded.
                    for (HashMap<String, Object> map: files) {
                        // Package download status is the lowest common denominator of file download status.
                        // All files downloaded = Package downloaded.  One file in error = Package error.

                        Integer fileStatus = (Integer) map.get("status");

                        if (fileStatus != null && fileStatus == PackageDownloader.PACKAGE_STATUS_ERROR) {
                            thePackage.put("error", PackageDownloader.PACKAGE_ERROR_DOWNLOADED_FAILED);
                            packageStatus = PackageDownloader.PACKAGE_STATUS_ERROR;
                            thePackage.put("last_status", packageStatus);
                            return packageStatus;
                        } else if (fileStatus == null || fileStatus != PackageDownloader.PACKAGE_STATUS_DOWNLOADED) {                            
                            packageDownloaded = false;

                            if (fileStatus != null && fileStatus == PackageDownloader.PACKAGE_STATUS_DOWNLOADING) {
                                downloading = true; // One file downloading means the package is downloading
                            }
                        }
                    }

                    if (packageDownloaded) {
                        packageStatus = PackageDownloader.PACKAGE_STATUS_DOWNLOADED;
                        thePackage.put("last_status", packageStatus);
                        return packageStatus;
                    }

                    if (this.downloadList.get(packageName) == null) {
                        // Package is not in the queue to download and is not downloaded
                        packageStatus = PackageDownloader.PACKAGE_STATUS_NOT_REQUIRED;
                        thePackage.put("last_status", packageStatus);

                        return packageStatus;
                    }

                    if (this.downloadsStarted && downloading) {
                        packageStatus = PackageDownloader.PACKAGE_STATUS_DOWNLOADING;
                        thePackage.put("last_status", packageStatus);
                        return packageStatus;
                    }

                    packageStatus = PackageDownloader.PACKAGE_STATUS_QUEUED;
                    thePackage.put("last_status", packageStatus);
                    return packageStatus;
                } else {
                    // Package has not been found in our package list
                    packageStatus = PackageDownloader.PACKAGE_STATUS_UNKNOWN_PACKAGE;

                    if (thePackage != null) {
                        thePackage.put("last_status", packageStatus);
                    }
                }
            }

            return packageStatus;
        }
    }

    /**
     * Looks up a preload asset with the file's name and returns its descriptor only when the
     * asset's length equals the file's "bytes". A mismatched descriptor is closed here; the caller
     * owns and must close any descriptor returned.
     */
    private AssetFileDescriptor fileDescriptorForPreloadAsset(HashMap<String, Object> packageFile) {
        AssetFileDescriptor assetFileDescriptor = this.fileDescriptorForPreloadAssetWithName((String) packageFile.get("name"));

        // If file size doesn't match file size, don't return asset file descriptor
        if (assetFileDescriptor != null && (long) packageFile.get("bytes") == assetFileDescriptor.getLength()) {
            log("fileDescriptorForPreloadAsset: Found preload asset with matching file size.");
        } else {
            if (assetFileDescriptor != null) {
                try { assetFileDescriptor.close(); } catch (IOException e) { }
            }
            assetFileDescriptor = null;
        }

        return assetFileDescriptor;
    }

    /**
     * Tries "<path>/<name>" under each preload path in insertion order and returns the first
     * descriptor AssetRetriever yields, or null. Holding the list's monitor keeps
     * addPreloadAssetPath from changing the list during the loop.
     */
    private AssetFileDescriptor fileDescriptorForPreloadAssetWithName(String name) {
        synchronized (this.preloadAssetPaths) {
            for (String path : this.preloadAssetPaths) {
                String fullPath = path + "/" + name;

                AssetFileDescriptor assetFileDescriptor = AssetRetriever.getInstance().getAssetFD(fullPath);

                if( assetFileDescriptor != null ){
                    return assetFileDescriptor;
                }
            }
        }

        return null;
    }

    /**
     * Paths added here only affect later refreshes and queue rebuilds. Files already marked QUEUED
     * stay so until the next one.
     */
    public void addPreloadAssetPath(String path) {
        synchronized (this.preloadAssetPaths) {
            this.preloadAssetPaths.add(path);
        }
    }

    /**
     * Only a changed URL does anything: it replaces the HTTP client and asks the server for
     * details of every known package. Calling with the current URL is a no-op, and URL must not be
     * null.
     */
    private void setServerURL(String URL) {
        if (!URL.equals(this.serverURL)) {
            // Server URL has changed, setup our URL configuration, http client and refresh our package list
            this.serverURL = URL;
            this.httpClient = new OkHttpClient();
            refreshPackageDetails();
        }
    }

    /**
     * Receives either a map of package name to Package with a null error, or a null map with an
     * error.
     */
    public interface RecommendedPackagesCallback {
        void run(HashMap<String, Package> packages, PackageError error);
    }
    
    /**
     * Error report passed to callbacks: a message and one of the PACKAGE_ERROR_ codes.
     */
    public class PackageError {

        public String errorMessage;
        public int errorCode;

        public PackageError(String message, int code) {
            this.errorMessage = message;
            this.errorCode = code;
        }

    }

    /**
     * One file as Gson reads it from server JSON; the field names match the JSON keys. toHashMap
     * turns it into the map form kept in packageList, with no "status" until a refresh adds one.
     */
    public class PackageFile {

        public long bytes;
        public String checksum;
        public String name;
        public long updated_at;
        public String url;

        public HashMap<String, Object> toHashMap() {
            HashMap<String, Object> map = new HashMap<String, Object>();

            map.put("name", this.name);
            map.put("bytes", this.bytes);
            map.put("checksum", this.checksum);
            map.put("updated_at", this.updated_at);
            map.put("url", this.url);

            return map;
        }

    }
    
    /**
     * A package as Gson reads it. toHashMap builds the packageList form, whose "files" is a list
     * of file maps; runtime keys such as "last_status" are added by the code that stores it.
     */
    public class Package {

        public String name;
        public int package_order;
        public long updated_at;
        public List<PackageFile> files =  new ArrayList<>();

        public HashMap<String, Object> toHashMap() {
            HashMap<String, Object> map = new HashMap<String, Object>();

            map.put("name", this.name);
            map.put("package_order", this.package_order);
            map.put("updated_at", this.updated_at);

            ArrayList<HashMap<String, Object>> fileMaps = this.filesToArray();
            map.put("files", fileMaps);

            return map;
        }

        public ArrayList<HashMap<String, Object>> filesToArray() {
            ArrayList<HashMap<String, Object>> fileMaps = new ArrayList<HashMap<String, Object>>();

            for (PackageFile packageFile : this.files) {
                HashMap<String, Object> packageFileMap = packageFile.toHashMap();
                fileMaps.add(packageFileMap);
            }

            return fileMaps;
        }

    }

    /**
     * Reports a failed recommended packages request to the callback.
     */
    private void recommendedPackagesFailure(final RecommendedPackagesCallback callback,  Throwable t) {
        // Uses the throwable's message when there is one; otherwise the message is "Unknown
        // Error".
        String errorMessage = "Unknown Error";

        if (t != null) {
            errorMessage = t.getMessage();
        }

        Utils.log(PackageDownloader.TAG, "onFailure received for recommended call: " + errorMessage);

        if (callback != null)
            callback.run(null, new PackageError(errorMessage, PackageDownloader.PACKAGE_ERROR_REQUEST_FAILED));
    }

    /**
     * Asks the server which packages to recommend for userData. A non-null URL becomes the server
     * URL first (see setServerURL); if no URL was ever set, it logs and returns without calling
     * back. The answer, or an error, reaches callback on the main thread.
     */
    public void requestRecommendedPackages(String URL, HashMap<String,String> userData, final RecommendedPackagesCallback callback) {
        if (URL != null) {
            this.setServerURL(URL);
        } else if (this.serverURL == null) {
            this.log("requestRecommendedPackages: serverURL must be set.");
            return;
        }

        // When not initialized, no request is sent, but the error is still delivered
        // asynchronously on the main thread, like a server answer.
        if (!this.initialized) {
        	if ( callback != null){
	        	mainHandler.post(new Runnable() {
					@Override
					public void run() {
			            callback.run(null, new PackageError("PackageDownloader has not been initialized.", PackageDownloader.PACKAGE_ERROR_NOT_INITIALIZED));
					}
					
				});
            }
        } else {
            String url = this.serverURL + "/recommended";

            HashMap<String, Object> parameters = new HashMap<String, Object>();
            // The body is {"user_data": {...}}, with userData serialized as a JSON object.
            parameters.put("user_data", userData);

            Gson gson = new Gson();
            String payload = gson.toJson(parameters);

            String userAgent = DeviceInfo.getUserAgent(App.get().getApplicationContext());
    		RequestBody body = RequestBody.create(JSON, payload);
    		Request request = new Request.Builder().url(url).addHeader("User-Agent", userAgent).post(body).build();

    		// enqueue returns at once and OkHttp runs the callbacks on its own threads, which is
    		// why each result is reposted to mainHandler.
    		this.httpClient.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure( Request request, final IOException e) {
					// Must execute on main thread
		        	mainHandler.post(new Runnable() {
						@Override
						public void run() {
							recommendedPackagesFailure(callback, e);
						}
						
					});					
				}

				@Override
				public void onResponse(final com.squareup.okhttp.Response response) throws IOException {
                    String responseBodyString = null;

                    try {
                        // The body is read here on the OkHttp thread, since Android forbids
                        // network I/O on the main thread. A read failure leaves it null, which is
                        // then reported as a failure.
                        responseBodyString =  response.body().string();
                    } catch (Exception e) {
                        Utils.log(PackageDownloader.TAG, "requestRecommendedPackages: Failed to retrieve response body.");
                    }
                    
                    final String responseBodyStringFinal = responseBodyString;
                    
                    // Must execute on main thread
		        	mainHandler.post(new Runnable() {
						@Override
						public void run() {
		                    // Non-success responses and unreadable bodies reach the failure path
		                    // with a null throwable, so the error message is "Unknown Error".
		                    if (response.isSuccessful() && responseBodyStringFinal != null) {
		                        if (callback != null) {
		                            // TypeToken keeps the generic map type so Gson builds Package
		                            // objects for the values. Malformed JSON ends in
		                            // recommendedPackagesFailure instead of the success call.
		                            Type type = new TypeToken<HashMap<String, Package>>() {}.getType();
		                            HashMap<String, Package> packages;

                                    try {
                                        Gson gson = new Gson();
                                        packages = gson.fromJson(responseBodyStringFinal, type);
                                    } catch (JsonSyntaxException e) {
                                        recommendedPackagesFailure(callback, e);
                                        return;
                                    }
		                            
		                            callback.run(packages, null);
		                        }
		                    } else {
		                        recommendedPackagesFailure(callback, null);
		                    }
						}
						
					});	                    
				}
			});

        }
    }
    
    public interface UpdatePackageListCallback {
        void run(HashMap<String,HashMap> packageList, PackageError error);
    }
    
    /**
     * Replaces packageList with the given packages, keeping each surviving package's cached status
     * and progress so observers aren't re-notified. It deletes cached files that no package in the
     * new list uses, then schedules a save, a status refresh and a queue rebuild. The callback
     * runs on the caller's thread with a deep copy that may not yet carry the refreshed statuses.
     */
    public void updatePackageList(ArrayList<Package> packages, UpdatePackageListCallback callback) {

        // This is run when our updated list of packages is ready on the client
        // The code maps the list of package information to our packageList data structure,
        // checks for any removed packages and cleans up any old files no longer needed.
        HashSet<String> fileList = new HashSet<String>();

         // Stores the updated package list provided by this update
        synchronized (PackageDownloader.class) {
            // Reading names from a deep copy keeps this pass independent of the live maps.
            HashMap<String, Object> curPackageList = (HashMap<String, Object>)this.deepMutableCopy(this.packageList);
            // fileList starts as every file name currently listed. Names still listed by the new
            // packages are removed below, leaving only orphans.
            for (String packageName : curPackageList.keySet()) {
                HashMap<String, Object> aPackage = (HashMap<String, Object>) curPackageList.get(packageName);
                ArrayList<HashMap<String, Object>> files = (ArrayList<HashMap<String, Object>>) aPackage.get("files");

                if (files != null) {
                    for (HashMap<String, Object> packageFile : files) {
                        fileList.add((String) packageFile.get("name"));
                    }
                }
            }

            Date currentDate = new Date();
            long currentEpoch = currentDate.getTime();

            HashMap<String, HashMap> newPackageList = new HashMap<String, HashMap>();

            for (Package pkg : packages) {
                HashMap<String, Object> fullPackage = new HashMap<String, Object>(pkg.toHashMap());
                HashMap<String, Object> existingPackage = (HashMap<String, Object>)curPackageList.get(fullPackage.get("name"));

                if (existingPackage != null) {
                    // Copy over previous progress & status to minimize progress displays & observer updates
                    fullPackage.put("last_progress", existingPackage.get("last_progress"));
                    fullPackage.put("last_status", existingPackage.get("last_status"));
                    fullPackage.put("last_observer_status", existingPackage.get("last_observer_status"));
                } else {
                    fullPackage.put("last_progress", -1f);
                    // A package never seen before starts NOT_REQUIRED with -1 sentinels, so its
                    // first observer update always reports.
                    fullPackage.put("last_status", PackageDownloader.PACKAGE_STATUS_NOT_REQUIRED);
                    fullPackage.put("last_observer_status", -1);
                }

                // Set the attribute updated date in the package data
                fullPackage.put("attribute_updated_at", fullPackage.get("updated_at"));

                // Update request epochs as we just requested everything
                fullPackage.put("last_detail_request", currentEpoch);
                // Stamping both request times with the current time makes requestPackageDetails
                // skip these packages for the next 30 seconds.
                fullPackage.put("last_attribute_request", currentEpoch);

                // Update our local package information with the newly mapped package
                newPackageList.put((String) fullPackage.get("name"), fullPackage);

                ArrayList<HashMap<String, Object>> files = (ArrayList<HashMap<String, Object>>) fullPackage.get("files");

                ArrayList<HashMap<String, Object>> finalFileList = new ArrayList<HashMap<String, Object>>();

                // Copy each file map from our package's file list
                for (HashMap<String, Object> aFile : files) {
                    HashMap<String, Object> fullFile = new HashMap<String, Object>(aFile);
                    finalFileList.add(fullFile);
                    // Removing a name here keeps it out of the deletion pass. With old files "a"
                    // and "b" and a new list of "b" and "c", only "a" is left to delete.
                    fileList.remove(aFile.get("name"));
                }

                // Store the new file list on the updated package
                fullPackage.put("files", finalFileList);
            }

            // Clean up any files that are no longer necessary.
            for (String fileName : fileList) {
                // Deletion also drops the name from managedFiles, so pathForFile stops serving it.
                deleteFile(fileName);
            }

            // Packages missing from the new list disappear along with their cached state, but
            // their downloadList entries remain. constructDownloadQueue skips them because their
            // status is UNKNOWN_PACKAGE.
            this.packageList = newPackageList;
        }

        // The save, refresh and queue rebuild are all deferred. refreshPackages runs on the
        // dispatch queue and fills in the file statuses that the new file maps don't yet carry.
        queueListSave();
        refreshPackages(this.packageList.keySet());
        queueRefreshDownloads();

        if (callback != null) {

            HashMap<String, HashMap> finalPackageList;

            synchronized (PackageDownloader.class) {
                // The callback gets a serialized deep copy, so changes it makes don't reach
                // packageList. The copy is null if serialization fails.
                finalPackageList = (HashMap<String, HashMap>)deepMutableCopy(this.packageList);
            }
        	
            callback.run(finalPackageList, null);
        }
    }

    /**
     * Coalesces save requests: the first call posts one main-thread task, and later calls are
     * ignored until that task clears the flag and snapshots the lists.
     */
    private void queueListSave() {
        synchronized (PackageDownloader.class) {
            if (!this.listSaveQueued) {
                this.listSaveQueued = true;
                
                this.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (PackageDownloader.class) {
	                        listSaveQueued = false;
	                    }
	
	                    savePackageList();
					}
                	
                });
            }
        }
    }

    /**
     * Snapshots downloadList and packageList under the lock and writes them on the dispatch queue
     * as one serialized map, the format the constructor reads back. Failures are only logged.
     */
    private void savePackageList() {
    	
    	final HashMap<String, Object> packageData = new HashMap<String, Object>();
        synchronized (PackageDownloader.class) {

            packageData.put("downloadList", deepMutableCopy(this.downloadList));

            packageData.put("packageList", deepMutableCopy(this.packageList));
        }
        dispatchQueue.post(new Runnable() {
			@Override
			public void run() {
				try {
                    File packageDataFile = new File(packageDataPath);
					// This runs on the serial dispatch queue, so writes happen in the order saves
					// were queued and never overlap.
					FileOutputStream fos = new FileOutputStream(packageDataFile);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					
					oos.writeObject(packageData);

					oos.close();
					fos.close();
                } catch (Exception e) {
                    log("savePackageList: Failed to save package list to file with exception: " + e);
                }
			}
        	
        });
    }

    /**
     * Coalesces refresh requests the same way as queueListSave. It hops through the main thread
     * before handing asyncRefreshDownloads to the dispatch queue, so the rebuild runs after
     * refreshes already queued there.
     */
    private void queueRefreshDownloads() {

        synchronized (PackageDownloader.class) {
            if (!this.refreshDownloadsQueued) {
                this.refreshDownloadsQueued = true;

                this.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (PackageDownloader.class) {
	                        refreshDownloadsQueued = false;
	                    }

						dispatchQueue.post(new Runnable() {
							@Override
							public void run() {
								asyncRefreshDownloads();
							}
						});
					}
                	
                });
            }
        }
    }

    /**
     * Rebuilds the download queue after the package list or download list changes, but only once
     * downloads have started. Pending retries and the retry delay are reset, and the old head is
     * moved to the front of the new queue if it is still needed. downloadNextFile is then called;
     * it returns at once while a transfer is running.
     */
    private void asyncRefreshDownloads() {
        synchronized (PackageDownloader.class) {
            if (this.downloadsStarted) {
                this.retryQueue = new ArrayList<HashMap>();
                this.nextRetryDate = new Date();
                this.retryDelay = 1;

                HashMap<String, Object> currentFile = null;

                if (this.downloadQueue.size() > 0) {
                    currentFile = this.downloadQueue.get(0);
                }

                // Re-create download queue to include any new items or new priority packages
                constructDownloadQueue();

                if ((this.downloadQueue.size() > 0) && (currentFile != null)) {
                    int fileInDownloadQueueIndex = 0;

                    // Find the index of our "currentFile" in the downloadQueue (note, we're using file size, file name and date updated
                    // to confirm the file is indeed a match because it's possible for different packages to use different files with the same file name).

                    for (HashMap<String, Object> file : this.downloadQueue) {

                        if (file.get("name").equals(currentFile.get("name")) && (long) file.get("bytes") == (long) currentFile.get("bytes") &&
                                (long) file.get("updated_at") == (long) currentFile.get("updated_at")) {
                            break;
                        }

                        fileInDownloadQueueIndex++;
                    }

                    // The loop leaves the index equal to the queue size when no entry matched, for
                    // example because the file is no longer needed. In that case the rebuilt order
                    // stands.
                    if (fileInDownloadQueueIndex != this.downloadQueue.size()) {
                        // Put the current download at the front of the queue so we don't need to restart the current file.
                        this.downloadQueue.remove(fileInDownloadQueueIndex);
                        this.downloadQueue.add(0, currentFile);
                    }
                }

                downloadNextFile();
            }
        }
    }

    /**
     * Builds downloadQueue from the packages in downloadList that are neither DOWNLOADED nor
     * UNKNOWN_PACKAGE, ordered by priority and then package_order. Each file name is queued once
     * with the list of packages needing it. Files already downloaded or found among preload assets
     * are marked DOWNLOADED instead of queued.
     */
    private void constructDownloadQueue() {
        // Construct a queue of files that need downloading based on package priority and order

    	
        ArrayList<String> packages = new ArrayList<String>();

        log("constructDownloadQueue started.");

        // Compile a full list of packages that need downloading based on each package's state (downloaded/not downloaded).
        synchronized (PackageDownloader.class) {
            for (String packageName : this.downloadList.keySet()) {

                // This reads the cached "last_status", so statuses must have been updated
                // beforehand, as asyncRefreshPackages and the per-item handlers do.
                int packageStatus = getPackageStatus(packageName);

                if (packageStatus != PackageDownloader.PACKAGE_STATUS_DOWNLOADED &&
                        packageStatus != PackageDownloader.PACKAGE_STATUS_UNKNOWN_PACKAGE)  {
                    packages.add(packageName);
                }
            }

            //Sort our packageList.  Packages with higher priorities before lower priorities.
            Collections.sort(packages, new Comparator<String>() {
				@Override
				public int compare(String packageName1, String packageName2) {		
					// Higher priority sorts first, then lower package_order. A(priority 2, order
					// 5), B(1, 1) and C(2, 3) sort as C, A, B. Every name here comes from
					// downloadList, so the unboxing always has a value.
					int priority1 = downloadList.get(packageName1);
					int priority2 = downloadList.get(packageName2);
							
					if (priority1 > priority2) {
						return -1;
					}
					
					if (priority1 == priority2) {
						HashMap<String, Object> package1 = packageList.get(packageName1);
						HashMap<String, Object> package2 = packageList.get(packageName2);
						
						// Placeholder packages from initializePackage carry order 9999, so they
						// sort after ordered packages of the same priority.
						int packageOrder1 = (int) package1.get("package_order");
						int packageOrder2 = (int) package2.get("package_order");
						
						if (packageOrder1 < packageOrder2) {
							return -1;
						}						
						if (packageOrder1 == packageOrder2) {
							return 0;
						}
					}
					
					return 1;
				}
			});

            // Holds the names already queued in this rebuild; it is used to merge shared files
            // into one queue entry.
            HashSet<String> files = new HashSet<String>();

            this.downloadQueue = new ArrayList<HashMap>();

            // Construct our actual download queue
            // The outer loop iterates through each package in order and each inner loop iterates through each file.
            for (String packageName : packages) {
                ArrayList<HashMap<String, Object>> packageFiles = (ArrayList<HashMap<String, Object>>) this.packageList.get(packageName).get("files");

                // The inner loop creates the download queue.

                for (HashMap<String, Object> file: packageFiles) {
                    // Check the status of the file as it may have already been downloaded.

                    AssetFileDescriptor preloadAssetFileDescriptor = fileDescriptorForPreloadAsset(file);

                    Integer fileStatus = (Integer) file.get("status");

                    // A preload asset of matching size also counts as downloaded, even if the
                    // earlier refresh marked the file QUEUED.
                    if ((fileStatus != null && fileStatus == PackageDownloader.PACKAGE_STATUS_DOWNLOADED) || preloadAssetFileDescriptor != null) {
                        // The file doesn't need to be downloaded, but we must make sure the download queue contains all packages requesting it
                        // This ensures the progress is updated accurately if a request is made for a new package that shared one of the files.

                        if (preloadAssetFileDescriptor != null) {
                            try {
                                preloadAssetFileDescriptor.close();
                            } catch (IOException e) {
                                log("constructDownloadQueue failed to close preload asset file descriptor: " + e);
                            }
                            log("constructDownloadQueue found managed file in preload path: " + file.get("name"));
                        }

                        // This writes the status into the packageList file map, not a queue copy,
                        // so later package status updates see it.
                        file.put("status", PackageDownloader.PACKAGE_STATUS_DOWNLOADED);
                    } else if (!files.contains(file.get("name"))) {

                        // The queue entry is a copy, so "packages" and "retryCount" stay out of
                        // packageList. Status changes go back through name lookups in the per-item
                        // handlers.
                        HashMap<String, Object> downloadFile = new HashMap<String, Object>(file);

                        ArrayList<String> packagesList = new ArrayList<String>();
                        packagesList.add(packageName);

                        downloadFile.put("packages", packagesList);

                        this.downloadQueue.add(downloadFile);

                        files.add((String) file.get("name"));
                    } else {
                        // Loop through each file in the download queue and add this package to the list of packages
                        // that are requesting the file.

                        for (HashMap<String, Object> queueFile : this.downloadQueue) {

                            // A later package that needs an already queued file is appended to
                            // that entry's "packages", so its progress and completion are reported
                            // too.
                            if (file.get("name").equals(queueFile.get("name"))) {

                                ArrayList<String> queuePackages = (ArrayList<String>) queueFile.get("packages");

                                queuePackages.add(packageName);

                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the transfer of the file at the head of downloadQueue unless one is already running,
     * moving a due retry to the head first. Ion writes the file to a shared temp file. On
     * completion the size is checked, the temp file is renamed into the cache, and packages and
     * observers are updated. The method then calls itself for the next file, and failures go to
     * the retry queue.
     */
    private void downloadNextFile() {
        // Begin download of the next file
        String fileName = null;
        String downloadURL = null;

        synchronized (PackageDownloader.class) {
            if (this.downloadInProgress != null) {
                // File already downloading, wait for downloadNextFile to be called again.
                return;
            }
            
            // The loop body always either returns or sets downloadInProgress, so it runs at most
            // once per call.
            while (this.downloadInProgress == null) {

                // Only one retry is promoted per call, and only after nextRetryDate; calls before
                // then start other queued files instead.
                if (this.retryQueue.size() > 0 && (new Date()).after(this.nextRetryDate)) {

                    log("downloadNextFile: retrying item: " + this.retryQueue.get(0).get("name"));

                    this.downloadQueue.add(0, this.retryQueue.get(0));
                    this.retryQueue.remove(0);
                }

                if (this.downloadQueue.size() == 0) {
                    //Nothing to download, return
                    return;
                }

                fileName = (String)this.downloadQueue.get(0).get("name");
                downloadURL = (String)this.downloadQueue.get(0).get("url");

                HashMap<String, Object> fileItem = this.downloadQueue.get(0);

                // Marks the file DOWNLOADING in every package that needs it before the transfer
                // begins.
                downloadStartedForItem(fileItem);

                this.downloadInProgress = new HashMap<String, String>();
                this.downloadInProgress.put("URL", downloadURL);
                this.downloadInProgress.put("name", fileName);
            }
        }

        log(String.format("downloadNextFile: downloading %s (%s)", fileName, downloadURL));

        final String finalLocalName = fileName;
        
        // One temp path is shared by all transfers; downloadInProgress keeps two transfers from
        // writing it at once.
        String tempPath = this.cachePath + "/~tempfile";
        
        final String finalTempPath = tempPath;
        
        File downloadFile = new File(tempPath);

        if (downloadFile.exists() && !downloadFile.isDirectory()) {
            // The temporary file currently exists, delete it.

            downloadFile.delete();
        }

        final File tempFile = new File(tempPath);
        String finalDownloadURL = downloadURL;
        if (this.disableHttps) {
            finalDownloadURL = downloadURL.replaceFirst("https:", "http:");
        }
        // Ion fetches the URL, reports progress through onProgress and writes the body to tempFile
        // before calling onCompleted.
        Builders.Any.B loader = Ion.with(App.get().getApplicationContext()).load(finalDownloadURL);
        loader.progress(new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                synchronized (PackageDownloader.class) {
                    // Progress counts only while this file is still the head of the queue. A
                    // rebuild that puts another file at the head stops further progress reports
                    // for this one.
                    if (downloadQueue.size() > 0 && downloadQueue.get(0).get("name").equals(finalLocalName)) {
                        downloadUpdateForItem(downloadQueue.get(0), downloaded);
                    }
                }
            }
        }).write(tempFile).setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File result) {
                if (e == null) {
                    synchronized (PackageDownloader.class) {

                        // If a rebuild put a different file at the head, this result is neither
                        // checked nor moved into the cache, but the in-progress slot is still
                        // cleared below.
                        if (downloadQueue.size() > 0 && downloadQueue.get(0).get("name").equals(finalLocalName)) {
                            // Success, file downloaded.
                            File newLocalFile = fileInCache(finalLocalName);
                            boolean fileDownloadSuccess = true;

                            HashMap<String, Object> file = downloadQueue.get(0);

                            // Remove file from download queue
                            downloadQueue.remove(0);

                            // Check the downloaded file size (using file attributes)
                            if (!result.exists()) {
                                log("downloadNextFile: Error reading temp file attributes: " + finalTempPath);
                                fileDownloadSuccess = false;
                            } else if (newLocalFile == null) {
                                log("downloadNextFile: Error file name resolves outside the cache directory: " + finalLocalName);
                                fileDownloadSuccess = false;
                            } else {
                                long fileSizeNumber = result.length();

                                // A size mismatch, for example 900 bytes received when 1000 were
                                // expected, is treated as a failed download and retried.
                                if ((long) file.get("bytes") != fileSizeNumber) {
                                    log(String.format("downloadNextFile: Error file size does not match %s vs. %s", fileSizeNumber, file.get("bytes")));
                                    fileDownloadSuccess = false;
                                } else {
                                    // Remove the old file if it's there and rename the temp file
                                    File oldFile = newLocalFile;

                                    // The previous copy is deleted first so renameTo can put the
                                    // new file in its place.
                                    if (oldFile.exists() && !oldFile.isDirectory()) {
                                        oldFile.delete();
                                    }

                                    result.renameTo(oldFile);
                                }
                            }

                            if (fileDownloadSuccess) {
                                // Handle successful download

                                downloadCompleteForItem(file);
                            } else {
                                // Handle failed download (schedule retry)

                                downloadFailedForItem(file);
                                scheduleRetryForItem(file);
                            }
                        }

                        // Cleared in every case on this path so the downloadNextFile call below
                        // can start the next file.
                        downloadInProgress = null;
                    }

                    // Start next download
                    downloadNextFile();

                } else {
                    // Transfer errors reported by Ion take the same failure and retry path as a
                    // size mismatch.
                    synchronized (PackageDownloader.class) {

                        if (downloadQueue.size() > 0 && downloadQueue.get(0).get("name").equals(finalLocalName)) {
                            // File download error

                            HashMap<String, Object> file = downloadQueue.get(0);

                            // Remove file from download queue
                            downloadQueue.remove(0);

                            // Handle failed download (schedule retry)
                            downloadFailedForItem(file);
                            scheduleRetryForItem(file);
                        }

                        downloadInProgress = null;
                    }

                    // Start next download
                    downloadNextFile();
                }
            }
        });
    }

    /**
     * Marks the file PACKAGE_STATUS_ERROR in each package listed in its "packages" and clears that
     * package's partial bytes, then recomputes status and notifies observers. Each such package
     * reports ERROR until a later refresh or a successful retry changes the file.
     */
    private void downloadFailedForItem(HashMap<String, Object> file) {
        synchronized (PackageDownloader.class) {
            ArrayList<String> packages = (ArrayList<String>) file.get("packages");

            for (String packageName: packages) {
                HashMap<String, Object> aPackage = this.packageList.get(packageName);

                if (aPackage != null) {
                    ArrayList<HashMap<String, Object>> files = (ArrayList<HashMap<String, Object>>) aPackage.get("files");

                    if (files != null) {
                        for (HashMap<String, Object> map: files) {
                            // Loop through each file for this package and find the file that failed downloading
                            if (map.get("name").equals(file.get("name"))) {
                                // Update the file status to PACKAGE_STATUS_ERROR
                                map.put("status", PackageDownloader.PACKAGE_STATUS_ERROR);
                                break;
                            }
                        }
                    }
                    aPackage.put("downloaded_bytes_current_file", 0L);
                }

                updatePackageStatus(packageName);

                // Update any observers about our progress.
                updatePackageObserversForPackage(packageName);
            }
        }
    }

    /**
     * Records how many bytes of the current file have arrived, for every package that needs it.
     * getPackageDownloadProgress adds this count to the completed bytes.
     */
    private void downloadUpdateForItem(HashMap<String, Object> file, long fileDownloadProgress) {
        synchronized (PackageDownloader.class) {
            ArrayList<String> packages = (ArrayList<String>) file.get("packages");

            for (String packageName: packages) {
                HashMap<String, Object> aPackage = this.packageList.get(packageName);

                if (aPackage != null) {
                    aPackage.put("downloaded_bytes_current_file", fileDownloadProgress);
                }

                // Update any observers about the download progress.
                updatePackageObserversForPackage(packageName);
            }
        }
    }

    /**
     * Adds the file to managedFiles and marks it DOWNLOADED in each package that needs it. It adds
     * the file's size to each package's downloaded_bytes and resets the partial counter, so the
     * bytes aren't counted twice.
     */
    private void downloadCompleteForItem(HashMap<String, Object> file) {
        this.managedFiles.add((String) file.get("name"));

        synchronized (PackageDownloader.class) {
            ArrayList<String> packages = (ArrayList<String>) file.get("packages");

            for (String packageName: packages) {
                HashMap<String, Object> aPackage = this.packageList.get(packageName);

                if (aPackage != null && (aPackage.get("files") != null)) {
                    ArrayList<HashMap<String, Object>> files = (ArrayList<HashMap<String, Object>>) aPackage.get("files");

                    for (HashMap<String, Object> map: files) {
                        // Loop through each file for this package and find the file that finished downloading
                        if (map.get("name").equals(file.get("name"))) {
                            // Update the file status to PACKAGE_STATUS_DOWNLOADED
                            map.put("status", PackageDownloader.PACKAGE_STATUS_DOWNLOADED);
                            break;
                        }
                    }
                }

                if (aPackage != null) {
                    long currentDownloadedBytes = 0L;

                    if (aPackage.get("downloaded_bytes") != null) {
                        currentDownloadedBytes = (long) aPackage.get("downloaded_bytes");
                    }

                    // With downloaded_bytes 300 and a 200-byte file, the package now has 500, and
                    // downloaded_bytes_current_file goes back to 0.
                    aPackage.put("downloaded_bytes",  currentDownloadedBytes + (long) file.get("bytes"));
                    aPackage.put("downloaded_bytes_current_file", 0L);
                }

                updatePackageStatus(packageName);

                // Update any observers about our progress.
                updatePackageObserversForPackage(packageName);
            }
        }
    }

    /**
     * Marks the file DOWNLOADING in each package that needs it and resets the partial counter
     * before the transfer starts, then recomputes status and notifies observers.
     */
    private void downloadStartedForItem(HashMap<String, Object> file) {
        synchronized (PackageDownloader.class) {
            ArrayList<String> packages = (ArrayList<String>) file.get("packages");

            for (String packageName: packages) {
                HashMap<String, Object> aPackage = this.packageList.get(packageName);

                if (aPackage != null && (aPackage.get("files") != null)) {
                    ArrayList<HashMap<String, Object>> files = (ArrayList<HashMap<String, Object>>) aPackage.get("files");

                    for (HashMap<String, Object> map: files) {
                        // Loop through each file for this package and find the file that is about to begin downloading
                        if (map.get("name").equals(file.get("name"))) {
                            // Update the file status to PACKAGE_STATUS_DOWNLOADING
                            map.put("status", PackageDownloader.PACKAGE_STATUS_DOWNLOADING);
                            break;
                        }
                    }

                    aPackage.put("downloaded_bytes_current_file", 0L);
                }

                updatePackageStatus(packageName);

                // Update any observers about our progress.
                updatePackageObserversForPackage(packageName);
            }
        }
    }

    /**
     * Puts a failed entry on retryQueue and schedules a wake-up. The first failure of an entry
     * keeps the shared delay, and each further failure doubles it up to MAX_RETRY_DELAY. One entry
     * failing alone therefore waits 1, 2, 4, 8, 16, then 30 seconds, and past
     * NEW_LIST_AFTER_RETRIES failures the server details are requested again.
     */
    private void scheduleRetryForItem(HashMap<String, Object> file) {
        // Handle scheduling of failed download retries
        if (file.get("retryCount") != null && (int)file.get("retryCount") > 0) {
            this.retryDelay = this.retryDelay * 2;

            if (this.retryDelay > PackageDownloader.MAX_RETRY_DELAY) {
                this.retryDelay = PackageDownloader.MAX_RETRY_DELAY;
            }

            file.put("retryCount", (int)file.get("retryCount") + 1);

            if (((int)file.get("retryCount")) > PackageDownloader.NEW_LIST_AFTER_RETRIES) {
                refreshPackageDetails();
            }
        } else {
            file.put("retryCount", 1);
        }

        // The retry time is set 100 ms before the delayed call fires, so downloadNextFile finds
        // the date already passed. With a 4 s delay, nextRetryDate is now plus 3.9 s and the call
        // comes at now plus 4 s.
        this.nextRetryDate = new Date(System.currentTimeMillis() + (this.retryDelay * 1000L - 100L));
        this.mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				downloadNextFile();			
			}
        }, this.retryDelay * 1000L);
        
        this.retryQueue.add(file);

        log(String.format("scheduleRetryForItem: %s nextRetryDate %d retryQueue count %d", file.get("name"), this.retryDelay, this.retryQueue.size()));
    }

    /**
     * Returns the status cached by the last updatePackageStatus call, ERROR while uninitialized,
     * or UNKNOWN_PACKAGE for names with no package or no file list. It computes nothing itself.
     */
    private int getPackageStatus(String packageName) {
        synchronized (PackageDownloader.class) {
            int packageStatus;

            if (!this.initialized) {
                packageStatus = PackageDownloader.PACKAGE_STATUS_ERROR;
            } else {
                HashMap<String, Object> thePackage = this.packageList.get(packageName);

                if (thePackage != null && (thePackage.get("files") != null)) {
                    packageStatus = (int) thePackage.get("last_status");
                } else {
                    packageStatus = PackageDownloader.PACKAGE_STATUS_UNKNOWN_PACKAGE;
                }
            }

            return packageStatus;
        }
    }

    /**
     * Drops the name from managedFiles even when no file exists. It deletes only a regular file
     * that resolves inside the cache directory.
     */
    private void deleteFile(String fileName) {
        this.managedFiles.remove(fileName);

        File oldFile = fileInCache(fileName);

        if (oldFile != null && oldFile.exists() && !oldFile.isDirectory()) {
            oldFile.delete();
            log("Deleted file at path: " + oldFile.getAbsolutePath());
        }
    }

    /**
     * Resolves fileName inside the cache directory and returns it only when its canonical path
     * lies below that directory. "../x", or a name resolving to the directory itself, gives null,
     * as do a null name and an I/O error.
     */
    private File fileInCache(String fileName) {
        if (fileName == null) {
            return null;
        }
        try {
            File base = new File(this.cachePath).getCanonicalFile();
            File file = new File(base, fileName).getCanonicalFile();
            if (file.getPath().startsWith(base.getPath() + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            log("fileInCache received exception: " + e.toString());
        }
        return null;
    }

    /**
     * Requires a server URL. The start itself happens on the dispatch queue, and calling again
     * after downloads have started does nothing.
     */
    public void startDownloads() {
        if (this.serverURL == null) {
            log("startDownloads: serverURL must be set.");
        } else {
	        this.dispatchQueue.post(new Runnable() {			
				@Override
				public void run() {
					asyncStartDownloads();
				}
			});
        }
    }

    /**
     * Sets up the retry state, marks downloads as started, reports every package's status, builds
     * the queue and begins the first transfer. The downloadsStarted check makes a second call a
     * no-op.
     */
    private void asyncStartDownloads() {
    	synchronized (PackageDownloader.class) {
            if (!this.downloadsStarted) {
                this.retryQueue = new ArrayList<HashMap>();
                this.nextRetryDate = new Date();
                this.retryDelay = 1;
                this.downloadsStarted = true;

                // Statuses are recomputed before the queue is built because constructDownloadQueue
                // reads the cached statuses.
                updatePackageObserversForAllPackages();

                constructDownloadQueue();
                downloadNextFile();
            }
        }
    }

    private void updatePackageObserversForAllPackages() {
        synchronized (PackageDownloader.class) {
            for (String packageName : this.packageList.keySet()) {
                updatePackageStatus(packageName);
                updatePackageObserversForPackage(packageName);
            }
        }
    }

    /**
     * Queues one package at PACKAGE_PRIORITY_DEFAULT.
     */
    public void downloadPackage(String packageName) {
        downloadPackageWithPriority(packageName, PackageDownloader.PACKAGE_PRIORITY_DEFAULT);
    }

    public void downloadPackageWithPriority(String packageName, int priority) {
        HashMap<String, Integer> requestedPackage = new HashMap<String, Integer>();
        requestedPackage.put(packageName, priority);

        downloadPackages(requestedPackage);
    }
    
    /**
     * Adds each requested package to downloadList and asks the server for its details. The
     * download queue is rebuilt when that request finishes, whether it succeeded or not, and the
     * list save is queued right away.
     */
    public void downloadPackages(HashMap<String, Integer> packages) {
        synchronized (PackageDownloader.class) {
            ArrayList<String> packageNames = new ArrayList<String>();

            for (String packageName : packages.keySet()) {
                Integer existingPriority = this.downloadList.get(packageName);
                Integer downloadPriority = packages.get(packageName);

                // A package already listed at a different priority is left as it is and gets no
                // details request. Asking for A at priority 2 while it is queued at 1 keeps
                // priority 1; the same priority again passes through.
                if (existingPriority != null && (existingPriority.intValue() != downloadPriority.intValue())) {
                    // Already queued at a different priority, skip it.
                    continue;
                }

                // Queue the package for download
                this.downloadList.put(packageName, downloadPriority);

                packageNames.add(packageName);
            }

            // The callback runs on the main thread after the details answer, a failure or a
            // skipped query. If no server URL is set, it never runs and the queue isn't rebuilt
            // from here.
            this.requestPackageDetails(packageNames, new RequestPackageDetailsCallback() {
				@Override
				public void run(PackageError error) {
					queueRefreshDownloads();
				}
            });

            queueListSave();
        }
    }

    /**
     * Asks for details of every known package; the 30-second throttle in requestPackageDetails
     * still applies.
     */
    private void refreshPackageDetails() {
        requestPackageDetails(new ArrayList<String>(this.packageList.keySet()), null);
    }

    public interface RequestPackageDetailsCallback {
        void run(PackageError error);
    }

    /**
     * Reports a failed package details request to the callback.
     */
    private void packageDetailsFailure(final RequestPackageDetailsCallback callback,  Throwable t) {
        String errorMessage = "Unknown Error";

        if (t != null) {
            errorMessage = t.getMessage();
        }

        Utils.log(PackageDownloader.TAG, "onFailure received for details call: " + errorMessage);

        if (callback != null) {
            callback.run( new PackageError(errorMessage, PackageDownloader.PACKAGE_ERROR_REQUEST_FAILED));
        }
    }

    /**
     * Sends the stored updated_at of each listed package to serverURL + "/details" and applies the
     * packages the server returns as changed: new order, update time and file list. Files that no
     * package lists any more are deleted, and unknown names get a placeholder package first.
     * Packages asked about within the last 30 seconds are left out; when none remain, no request
     * is sent and the callback is simply posted.
     */
    public void requestPackageDetails(ArrayList<String> requestPackages, final RequestPackageDetailsCallback callback) {
    	// Stays true unless at least one package passes the 30-second check below.
    	boolean skipServerQuery = true;
        if (this.serverURL == null) {
            log("requestPackageDetails: serverURL must be set.");
            return;
        }
        synchronized (PackageDownloader.class) {

            Date now = new Date();

            HashMap<String, HashMap> parameters = new HashMap<String, HashMap>();
            HashMap<String, Object> packages = new HashMap<String, Object>();

            parameters.put("packages", packages);

            for (String packageName : requestPackages) {

                if (this.packageList.get(packageName) == null) {
                    // A name never seen before gets a placeholder with updated_at 0 and no files,
                    // so it reports UNKNOWN_PACKAGE until the server supplies files.
                    initializePackage(packageName);
                }

                HashMap<String, Object> thePackage = this.packageList.get(packageName);

                // Check if the package has been requested in the last 30 seconds.
                if (((long)thePackage.get("last_detail_request") - (new Date()).getTime()) < -30000) {
                    thePackage.put("last_detail_request", now.getTime());
                    thePackage.put("last_attribute_request", now.getTime());

                    // The payload maps names to their stored updated_at, for example {"packages":
                    // {"maps": 0}} for a placeholder.
                    parameters.get("packages").put(packageName, thePackage.get("updated_at"));
                    skipServerQuery = false;
                }
            }

            if (!skipServerQuery){
            	 Gson gson = new Gson();
                 String payload = gson.toJson(parameters);

               
                 String userAgent = DeviceInfo.getUserAgent(App.get().getApplicationContext());
         		 RequestBody body = RequestBody.create(JSON, payload);
         		 String url = serverURL + "/details";
         		 Request request = new Request.Builder().url(url).addHeader("User-Agent", userAgent).post(body).build();

         		 httpClient.newCall(request).enqueue(new Callback() {
	                 @Override
	 				 public void onFailure( Request request, final IOException e) {
	                	// Must execute on main thread
	                	 mainHandler.post(new Runnable() {

	 						@Override
	 						public void run() {
	 							packageDetailsFailure(callback, e);
	 						}
	                	 });
	 				}
	
	 				@Override
	 				public void onResponse(final Response response) throws IOException {
	                     String responseBodyString = null;
	
	                     try {
                                 responseBodyString = response.body().string();
	                     } catch (Exception e) {
	                         Utils.log(PackageDownloader.TAG, "requestPackageDetails: Failed to retrieve response body.");
	                     }
	                     
	                     final String responseBodyStringFinal = responseBodyString;
	                     // Must execute on main thread
	                     mainHandler.post(new Runnable() {
							@Override
							public void run() {
								
			                     // Non-success responses and unreadable bodies are reported
			                     // through packageDetailsFailure as "Unknown Error".
			                     if (response.isSuccessful() && responseBodyStringFinal != null) {
			                         Type type = new TypeToken<HashMap<String, Package>>() {}.getType();
			                         HashMap<String, Package> responsePackages;
			
                                     try {
                                         Gson gson = new Gson();
                                         responsePackages = gson.fromJson(responseBodyStringFinal, type);
                                     } catch (JsonSyntaxException e) {
                                         packageDetailsFailure(callback, e);
                                         return;
                                     }
			                         
			                         // Process our response...
			                         synchronized (PackageDownloader.class) {
			
			                             ArrayList<String> updatedPackages = new ArrayList<String>();
			
			                             // HashSet used to find files that may need to be deleted.
			                             HashSet<String> possibleDeletions = new HashSet<String>();
			
			                             // Process list of packages that require an update (attributes & files) from the server response.
			                             for (String packageName : responsePackages.keySet()) {
			                                 HashMap<String, Object> thePackage = packageList.get(packageName);
			                                 Package responsePackage = responsePackages.get(packageName);
			
			                                 // A package whose updated_at equals the stored one is
			                                 // left untouched and doesn't count as updated.
			                                 if (thePackage != null && ((long)thePackage.get("updated_at")) == responsePackage.updated_at) {
			                                     // Package not changed, do nothing
			                                     continue;
			                                 }
			
			                                 // Track which packages have changed so they can be refreshed and data can persist.
			                                 updatedPackages.add(packageName);
			
			                                 // Starts as every old file name of the package. Names
			                                 // still listed by the new version are removed,
			                                 // leaving the files the package dropped.
			                                 ArrayList<String> deletions = new ArrayList<String>();
			
			                                 if (thePackage != null) {
			
			                                     ArrayList<HashMap<String, Object>> files = (ArrayList<HashMap<String, Object>>) thePackage.get("files");
			
			                                     if (files != null) {
			                                         // Iterate through each file for the existing package
			                                         for (HashMap<String,Object> file : files){
			                                             // Add all current files to our deletions list
			                                             deletions.add((String) file.get("name"));
			                                         }
			                                     }
			
			                                     // Set the updated_at epoch
			                                     thePackage.put("package_order", responsePackage.package_order);
			                                     thePackage.put("updated_at", responsePackage.updated_at);
			
			                                     ArrayList<HashMap<String, Object>> newFileList = new ArrayList<HashMap<String, Object>>();
			
			                                     if (responsePackage.files != null) {
			                                         for (PackageFile packageFile :responsePackage.files){
			                                             // Add all of the new package's files to our retained file list
			                                             newFileList.add(packageFile.toHashMap());			                                             
			                                             deletions.remove(packageFile.name);
			                                         }
			                                     }
			
			                                     // The new file maps have no "status". The
			                                     // refreshPackages call below fills it in before the
			                                     // queue is rebuilt from them, since both run on the
			                                     // dispatch queue in order.
			                                     thePackage.put("files", newFileList);
			                                 }
			
			                                 // Files leftover from this package are deletion candidates.
			                                 possibleDeletions.addAll(deletions);
			                             }
			
			                             // Delete candidate files unless a package still lists them
			                             for (String file : possibleDeletions) {
			                                 // A candidate is deleted only if no package in
			                                 // packageList still lists a file of that name. If P
			                                 // drops "a" but Q still lists "a", the file stays.
			                                 boolean delete = true;
			
			                                 for (String packageName : packageList.keySet()) {
			                                     HashMap<String, Object> aPackage = packageList.get(packageName);
			                                     ArrayList<HashMap<String, Object>> files = (ArrayList<HashMap<String, Object>>) aPackage.get("files");
			
			                                     for (int i = 0; files != null && i < files.size(); i++) {
			                                         if (file.equals(files.get(i).get("name"))) {
			                                             delete = false;
			                                         }
			                                     }
			
			                                     if (!delete) {
			                                         break;
			                                     }
			                                 }
			
			                                 if (delete) {
			                                     //File can be safely deleted, no package currently relies on file.
			                                     deleteFile(file);
			                                 }
			                             }
			
			                             // Only real changes trigger the save, status refresh and
			                             // queue rebuild.
			                             if (updatedPackages.size() > 0) {
			                                 queueListSave();
			
			                                 refreshPackages(packageList.keySet());
			                                 queueRefreshDownloads();
			                             }
			                         }
			
			                         // Success is reported whether or not any package changed.
			                         if (callback != null) {
			                             callback.run(null);
			                         }
			                     } else {
			                         packageDetailsFailure(callback, null);
			                     }
							}
	                     });
	 				}
                 });
            }
            else{
            	 // With nothing to ask, the callback is still posted to the main thread, so
            	 // callers get the same asynchronous delivery.
            	 if (callback != null) {
            		 // Must execute on main thread
                     mainHandler.post(new Runnable() {						
						@Override
						public void run() {
							 callback.run(null);		
						}
  				  	});
                 }
            }
        }
    }

    /**
     * Placeholder entry with sentinel values. package_order 9999 sorts it after ordered packages,
     * and request time 0 lets the first details request go out.
     */
    private void initializePackage(String packageName) {
        HashMap<String, Object> newPackage = new HashMap<String, Object>();

        newPackage.put("name", packageName);
        newPackage.put("last_status", PackageDownloader.PACKAGE_STATUS_NOT_INITIALIZED);
        newPackage.put("last_observer_status", -1);
        newPackage.put("last_progress", -1f);
        newPackage.put("last_detail_request", 0L);
        newPackage.put("last_attribute_request", 0L);
        newPackage.put("updated_at", 0L);
        newPackage.put("attribute_updated_at", 0L);
        newPackage.put("package_order", 9999);

        this.packageList.put(packageName, newPackage);
    }


    /**
     * Receives status codes and progress from 0.0 to 1.0 for one package. Calls come while the
     * class lock is held, from whichever thread made the change.
     */
    public interface PackageObserver {
        void statusChanged(String packageName, int status);
        void downloadProgress(String packageName, float progress);
    }

    /**
     * Reads current progress and cached status, notifies the package's observer only of values
     * that differ from the last ones reported, and stores the new values. Status changes are also
     * logged as a "status_update" statistic, even when no observer is registered.
     */
    private void updatePackageObserversForPackage(String packageName) {
        float progress = getPackageDownloadProgress(packageName);
        int status = getPackageStatus(packageName);

        synchronized (PackageDownloader.class) {

            HashMap<String, Object> thePackage = this.packageList.get(packageName);
            PackageObserver observer = this.packageObservers.get(packageName);

            // An exact float comparison is enough here because the value only changes when the
            // byte counts do.
            if (thePackage != null && thePackage.get("last_progress") != null
            && ((float) thePackage.get("last_progress")) != progress) {
                thePackage.put("last_progress", progress);

                if (observer != null) {
                    observer.downloadProgress(packageName, progress);
                }
            }

            if (thePackage != null && thePackage.get("last_observer_status") != null
            && ((int) thePackage.get("last_observer_status")) != status) {
                thePackage.put("last_observer_status", status);

                if (observer != null) {
                    observer.statusChanged(packageName, status);
                }

                String statusName = packageStatusName(status);
                HashMap<String, String> eventData = new HashMap<String, String>();
                eventData.put("package", packageName);
                eventData.put("status", Integer.toString(status));
                EventLogger.getInstance().logStatistic("status_update", "package_manager", eventData);
            }
        }
    }

    /**
     * Registers observer for a name unless one is already there, then reports current status and
     * progress to the observer passed in, registered or not. This direct report doesn't update the
     * cached last values.
     */
    public void registerObserver(String packageName, PackageObserver observer) {
        synchronized (PackageDownloader.class) {

            if (this.packageObservers.get(packageName) == null) {
                this.packageObservers.put(packageName, observer);
            }

            int status = getPackageStatus(packageName);
            float progress = getPackageDownloadProgress(packageName);

            observer.statusChanged(packageName, status);
            observer.downloadProgress(packageName, progress);
        }
    }

    /**
     * Removes whatever observer is registered for the name; the observer argument isn't compared.
     */
    public void removeObserver(String packageName, PackageObserver observer) {
        synchronized (PackageDownloader.class) {
            this.packageObservers.remove(packageName);
        }
    }

    /**
     * Readable label for a status code; unmatched codes give "Unknown".
     */
    private String packageStatusName(int value) {
        switch (value) {
            case PackageDownloader.PACKAGE_STATUS_NOT_INITIALIZED:
                return "NotInitialized";

            case PackageDownloader.PACKAGE_STATUS_UNKNOWN_PACKAGE:
                return "UnknownPackage";

            case PackageDownloader.PACKAGE_STATUS_NOT_REQUIRED:
                return "NotRequired";

            case PackageDownloader.PACKAGE_STATUS_QUEUED:
                return "Queued";

            case PackageDownloader.PACKAGE_STATUS_DOWNLOADING:
                return "Downloading";

            case PackageDownloader.PACKAGE_STATUS_DOWNLOADED:
                return "Downloaded";

            case PackageDownloader.PACKAGE_STATUS_ERROR:
                return "Error";

            default:
                return "Unknown";
        }
    }

    /**
     * Progress is (downloaded_bytes + downloaded_bytes_current_file) / total_size, capped at 1. A
     * package with no total_size, or a total of 0, reports 0.
     */
    private float getPackageDownloadProgress(String packageName) {
        float progress;

        synchronized (PackageDownloader.class) {

            HashMap<String, Object> thePackage = this.packageList.get(packageName);

            if (thePackage != null && thePackage.get("total_size") != null && ((long) thePackage.get("total_size")) > 0) {

                // For example, 100 bytes of finished files plus 50 of the current one, against a
                // 200-byte total, gives 0.75.
                long currentDownloadedBytes = (long) thePackage.get("downloaded_bytes") + (long) thePackage.get("downloaded_bytes_current_file");

                progress = (float) currentDownloadedBytes / (long) thePackage.get("total_size");
                progress = Math.min(1.0f, progress);
            } else {
                progress = 0.0f;
            }
        }

        return progress;
    }

    /**
     * Opens a cached file by name for reading, but only for names in managedFiles. Other names,
     * and files that can't be opened, give null; the caller owns and must close the stream.
     */
    public InputStream pathForFile(String fileName) {
        boolean isManagedFileName;
        String managedFilePath;

        synchronized (PackageDownloader.class) {

            isManagedFileName = this.managedFiles.contains(fileName);

            // The path is built by plain concatenation, not through fileInCache.
            managedFilePath = this.cachePath + "/" + fileName;

            if (isManagedFileName) {
                File file = new File(managedFilePath); // Check package cache first
                if (file.exists()) {
                    log("pathForFile: package file found: " + managedFilePath);
                    try {
                        return new FileInputStream(file);
                    } catch (Exception e) {
                        log("pathForFile - Received exception while returning input stream: " + e.toString());
                    }
                }
            }
        }
        // Reached when the managed file was missing or failed to open under the lock. Opening the
        // same path again either succeeds or is logged and yields null.
        if (isManagedFileName) {
            // Fall back on opening the managed path directly
            log("pathForFile: couldn't find path managed files, returning managed path: " + fileName);
            try {
                return new FileInputStream(managedFilePath);
            } catch (Exception e) {
                log("pathForFile - Received exception while returning input stream: " + e.toString());
            }
        } else {
            log("pathForFile: couldn't find file, returning nil");
        }

        return null;
    }
    
    /**
     * Returns a read-only AssetFileDescriptor spanning the whole cached file, for names in
     * managedFiles whose file exists, and otherwise null. The caller must close it.
     */
    public AssetFileDescriptor pathForFileAssetDescriptor(String fileName) {
        boolean isManagedFileName;
        String managedFilePath;

        synchronized (PackageDownloader.class) {

            isManagedFileName = this.managedFiles.contains(fileName);

            managedFilePath = this.cachePath + "/" + fileName;

            if (isManagedFileName) {
                File file = new File(managedFilePath); // Check package cache first
                if (file.exists()) {
                    log("pathForFile: package file found: " + managedFilePath);
                    try {                    	
                    	 ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                    	 return new AssetFileDescriptor(fd, 0, file.length());
                    } catch(Exception e){
                    	log("pathForFile - Received exception while returning asset file descriptor: " + e.toString());
                    }
                }
            }
    	}

        return null;
    }

    /**
     * Writes through Utils.log only when the debug flag from init is set.
     */
    private void log(String log) {
        if (this.isDebugPackageDownloader) {
            Utils.log(PackageDownloader.TAG, log);
        }
    }

    /**
     * Deep-copies by a Java serialization round-trip, so every nested value must be Serializable,
     * as the HashMaps, ArrayLists, Strings and boxed numbers kept here are. Any exception is
     * logged and null is returned.
     */
    private Object deepMutableCopy(Object copyObject) {
        Object newObject = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);

            // Serialize the object
            oos.writeObject(copyObject);
            oos.flush();
            oos.close();
            bos.close();

            byte[] byteData = bos.toByteArray();

            // Deserialize the object
            ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
            newObject = new ObjectInputStream(bais).readObject();

        } catch (Exception e) {
            log("deepMutableCopy received exception: " + e.toString());
        }

        return newObject;
    }
    
	/**
	 * Serial executor on a dedicated HandlerThread. Tasks run one at a time in the order posted,
	 * each starting only after the previous one returns or throws.
	 */
	public class DispatchQueue {
        /**
         * Pending wrapped tasks, guarded by this queue's own monitor through the synchronized
         * methods.
         */
        final Queue<Runnable> tasks = new ArrayDeque<Runnable>();
        /**
         * The task currently handed to the handler, or null when the queue is idle.
         */
        private Runnable active;
        private HandlerThread asyncHandlerThread = null;
        private Handler asyncHandler = null;
        
        /**
         * The thread is started here so its looper exists before anything is posted.
         */
        public DispatchQueue() {
        	asyncHandlerThread = new HandlerThread("asyncHandlerThread");
        	asyncHandlerThread.start();
        	asyncHandler = new Handler(asyncHandlerThread.getLooper());
        }
        
        /**
         * Wraps r so that finishing it, even by an exception, schedules the next task. Posting
         * starts the chain only when nothing is active.
         */
        public synchronized void post(final Runnable r){
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            if (active == null) {
                scheduleNext();
            }
        }

        /**
         * Takes the next task, if any, and hands it to the background thread. An empty queue sets
         * active to null, which lets the next post restart the chain.
         */
        protected synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null) {
                asyncHandler.post(active);
            }
        }
    }
}
