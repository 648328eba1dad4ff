/*
 * Keeps a folder of downloaded videos under the app's external Downloads files directory and
 * bounds its size. A cache entry is named by the URL's last path segment. removeEldestFile
 * measures the folder by summing the lengths of its direct entries, then deletes the least
 * recently modified one and checks again until the total is within a megabyte limit.
 */
package com.quaradex;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public final class FileUtils {

    private static final String CACHE_FOLDER_NAME = "RollicVideos";

    public static File getCacheDirectory(Context context) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), CACHE_FOLDER_NAME);
    }

    public static String getVideoNameFromUrl(String url) {
        Uri uri = Uri.parse(url);
        return uri == null ? "" : uri.getLastPathSegment();
    }

    /**
     * Deletes one file per call, oldest by lastModified first, then recurses so the limit is
     * checked again after each deletion; cacheSize is in megabytes.
     */
    public static void removeEldestFile(Context context, int cacheSize) {
        Log.i("VideoDownloadTask", "Checking if we exceed the cache limit");
        if (!hasExceedCacheLimit(context, cacheSize)) {
            Log.i("VideoDownloadTask", "No we don't");
            return;
        }
        File[] files = getCachedFiles(context);
        if (files == null || files.length == 0) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f1.lastModified(), f2.lastModified());
            }
        });
        File eldestFile = files[0];
        Log.i("VideoDownloadTask", "deleting eldest file: " + eldestFile.getAbsolutePath());
        eldestFile.delete();
        removeEldestFile(context, cacheSize);
    }

    private static boolean hasExceedCacheLimit(Context context, int cacheSize) {
        // The comparison is strictly greater, so a folder exactly at the limit is kept. The long
        // factor avoids int overflow: cacheSize 4096 gives 4,294,967,296 bytes, more than an int
        // holds.
        return getTotalCacheFolderSize(context) > cacheSize  * 1024L * 1024;
    }

    private static File[] getCachedFiles(Context context) {
        // listFiles gives null when the folder does not exist yet, and callers treat that as an
        // empty cache.
        return getCacheDirectory(context).listFiles();
    }
    private static long getTotalCacheFolderSize(Context context) {
        File[] files = getCachedFiles(context);
        if (files == null || files.length == 0) {
            return 0;
        }
        long size = 0;
        for(File file : files) {
            size += file.length();
        }
        return size;
    }
}
