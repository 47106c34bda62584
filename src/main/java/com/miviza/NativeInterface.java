/*
 * Asks an update server on a background thread for a list of files and queues each one with the
 * system DownloadManager under a target directory. Before queueing, existing downloads under the
 * same base-and-group prefix that the new list no longer names are removed. checkForUpdates drives
 * this, calling _cancelObsoleteDownloads and then _startDownload per URL. Both helpers reach
 * DownloadManager through the activity held in com.april.NativeInterface, so it must be set before
 * a check runs.
 */
package com.miviza;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.april.IActivityEvents;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class NativeInterface {

    protected static final String LOG_TAG = "miviza";

    public static void init() {
        NativeInterface.init(com.april.NativeInterface.aprilActivity);
    }

    /**
     * Depth-first, so a directory is emptied before it is deleted; with dontDeleteSelf true only
     * its contents go, while a plain file is deleted whatever the flag.
     */
    private static void _deleteRecursive(File fileOrDirectory, boolean dontDeleteSelf) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                _deleteRecursive(child, false);
            }

            if (!dontDeleteSelf) {
                fileOrDirectory.delete();
            }
        }
        else {
            fileOrDirectory.delete();
        }
    }

    public static String getOnlinePath() {
        // API 23 and later get the external cache directory; older versions get the external files
        // directory with /Android/data appended.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return com.april.NativeInterface.activity.getExternalCacheDir().getAbsolutePath();
        }
        else {
            return com.april.NativeInterface.activity.getExternalFilesDir(null).getAbsolutePath() + "/Android/data";
        }
    }

    public static void checkForUpdates(String baseUrl, String updateGroup, int version, String currentArchivePath) {
        new Thread(() -> {
            try {
                // With base B, group g and version 5 the request is
                // B/check.php?group=g&revision=5; each response line is a path relative to B.
                HttpURLConnection urlConnection = (HttpURLConnection) new URI(baseUrl + "/check.php?group=" + updateGroup + "&revision=" + version).toURL().openConnection();
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {

                    // Parse
                    ArrayList<String> projectedUpdates = new ArrayList<>();
                    while (true) {
                        String line = bufferedReader.readLine();
                        if (line == null) {
                            break;
                        }
                        // Stored as full URLs so the endsWith match in the cancel pass compares
                        // whole update URLs.
                        projectedUpdates.add(baseUrl + "/" + line);
                    }

                    // Work
                    if (projectedUpdates.size() > 0) {
                        // Calculate (and cancel)
                        _cancelObsoleteDownloads(baseUrl + "/" + updateGroup, projectedUpdates);

                        // Install
                        for (String projectedUpdate : projectedUpdates) {
                            // Every listed URL is enqueued even when the cancel pass kept a
                            // matching download; an empty response skips both cancelling and
                            // downloading.
                            _startDownload(projectedUpdate, currentArchivePath);
                        }
                    }
                }
                catch (Exception e) {
                    Log.e(LOG_TAG, e.toString());
                }
                finally {
                    // Runs whether reading succeeded or not; read, parse and queueing errors are
                    // only logged.
                    urlConnection.disconnect();
                }
            }
            catch (URISyntaxException e) {
                Log.e(LOG_TAG, e.toString());
            }
            catch (MalformedURLException e) {
                Log.e(LOG_TAG, e.toString());
            }
            catch (IOException e) {
                Log.e(LOG_TAG, e.toString());
            }
        }).start();
    }

    private static void _cancelObsoleteDownloads(String downloadPathsPrefix, ArrayList<String> downloadPaths) {
        DownloadManager.Query query = new DownloadManager.Query();
        // These are OR-ed bit flags covering every state, so finished and failed entries can also
        // be removed.
        query.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);

        DownloadManager manager = (DownloadManager) com.april.NativeInterface.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(query);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String downloadPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                    // Only downloads under base/group are checked; one is kept if its URI ends
                    // with any listed URL, otherwise it is removed from the manager.
                    if (downloadPath.startsWith(downloadPathsPrefix)) {
                        boolean pathIsNeeded = false;
                        for (String updateUrl : downloadPaths) {
                            if (downloadPath.endsWith(updateUrl)) {
                                pathIsNeeded = true;
                                break;
                            }
                        }
                        if (!pathIsNeeded) {
                            manager.remove(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    private static void _startDownload(String downloadPath, String destinationDirectory) {
        Log.i(LOG_TAG, "Starting download: " + downloadPath);

        Uri uri = Uri.parse(downloadPath);
        DownloadManager manager = (DownloadManager) com.april.NativeInterface.activity.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(uri);

        List<String> uriList = uri.getPathSegments();
        // Keeps the last two path segments, so B/g/a/b.zip saves to destinationDirectory/a/b.zip;
        // fewer than two segments throws, which stops the loop in checkForUpdates.
        request.setDestinationUri(Uri.fromFile(new File(destinationDirectory + "/" + uriList.get(uriList.size() - 2) + "/" + uriList.get(uriList.size() - 1))));

        manager.enqueue(request);
    }

    /**
     * Receives the activity from the no-argument init but does nothing with it.
     */
    public static void init(IActivityEvents activity) {
    }
}
