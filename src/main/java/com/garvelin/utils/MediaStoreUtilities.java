package com.garvelin.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * @category Utilities
 * <h1>MediaStoreUtilities: Perform common actions on the MediaStore.</h1>
 *
 * Helpers to register images with the MediaStore and to map between
 * MediaStore content URIs and local file paths.
 *
 */
public class MediaStoreUtilities {
    
    /**
     * Log tag shared by the static helpers in this class; the registrar uses its own tag.
     */
    private static final String TAG = "MediaStoreUtilities";

    /**
     * MediaStore.onScanComplete
     *
     * Broadcast through the LocalBroadcastManager when a scan completes.
     *
     * extra "file": the scanned file
     */
    public static final String ON_SCAN_COMPLETE =
            "MediaStoreUtilities.onScanComplete";

    /**
     * Helper to locate local path for a MediaStore URI
     *
     * @param context the caller app's context
     * @param uri the URI to resolve
     */
    public static String searchExternalMediaForUri(Context context, Uri uri) {
        // Stays null unless the query returns a cursor with at least one row. A missing cursor or
        // an empty result raises a RuntimeException, which is logged and turns into a null return.
        String foundPath = null;

        String[] projection = { MediaColumns.DATA };
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, projection, null, null, null);
        try {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
            cursor.moveToFirst();
            foundPath = cursor.getString(columnIndex);
        } catch (RuntimeException e) {
            Logger.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return foundPath;
    }

    /**
     * Helper to locate MediaStore URI for a path
     *
     * @param context the caller app's context
     * @param path the local file to locate
     */
    public static Uri searchExternalMediaForFile(Context context, String path) {
        File mediaFile = new File(path);

        // Search the external images collection of the Media Store.
        Uri mediaStore = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Used by the best-fit search to strip this prefix from stored paths before comparing them
        // with the requested path.
        String fsRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        
        // Ensure the path we get (if any) is in canonical form
        // getCanonicalPath() will throw IOException in some cases; re-use the source if that happens
        String canonicalPath = path;
        // The exact-match query compares against the canonical form, so a symlinked or ".."-laden
        // path can still match the stored path.
        try {
            canonicalPath = mediaFile.getCanonicalPath();
        } catch (IOException e) {
            // Already defaulted path to its original value
        }

        if (!path.equals(canonicalPath))
            Logger.d(TAG, "Path "+path+" maps to canonical file "+canonicalPath);

        // Try an exact path match first
        try {
            // Both searches return -1 for "not found", so a negative id means falling back or
            // giving up.
            long rowId = getMediaItemIdFromProvider(context, mediaStore, canonicalPath);
            // Didn't find it; find best fit
            if (rowId < 0) {
                rowId = getBestMediaItemIdFromProvider(context, mediaStore, canonicalPath, fsRoot);
            }
            if (rowId >= 0) {
                // The item URI is the collection URI plus "/" plus the row id; row 42 gives the
                // images collection URI followed by "/42".
                return Uri.parse(mediaStore.toString() + File.separator + rowId);
            }
        } catch (RuntimeException e) {
            Logger.logException(e);
        }
        return null;
    }

    private static long getMediaItemIdFromProvider(Context context,
            Uri mediaStore, String exactPath) {
        Logger.d(TAG, "Precise Search in "+mediaStore+" for "+exactPath);
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[] { MediaColumns._ID, MediaColumns.DATA };
        String selection = MediaColumns.DATA + " = ?";
        String[] selectionArgs = new String[] { exactPath };
        // The path is bound through "?", so no characters in it need escaping for the equality
        // test.
        Cursor cursor = cr.query(mediaStore, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                int idColumn = cursor.getColumnIndexOrThrow(MediaColumns._ID);
                // Only the first matching row is used when several share the same path.
                if (cursor.moveToNext()) {
                    Logger.d(TAG, "Precise match in MediaStore");
                    return cursor.getLong(idColumn);
                }
            } finally {
                cursor.close();
            }
        }
        return -1;
    }

    private static long getBestMediaItemIdFromProvider(Context context,
            Uri mediaStore, String exactPath, String rootPath) {
        Logger.d(TAG, "Searching " + mediaStore + " for " + exactPath);
        File mediaFile = new File(exactPath);
        String fileName = mediaFile.getName();
        ContentResolver cr = context.getContentResolver();

        // Search for the file by name and match other attributes to ensure we have the same file.
        String[] projection = new String[] { MediaColumns._ID, MediaColumns.DATA };

        String selection = MediaColumns.DATA + " like ?";
        // Selects every stored path ending in "/" plus the file name; "photo.jpg" becomes
        // "%/photo.jpg". The attribute checks below narrow the candidates.
        String[] selectionArgs = new String[] { "%/" + fileName };

        Cursor cursor = cr.query(mediaStore, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                int rootLen = rootPath.length();

                int idColumn = cursor.getColumnIndexOrThrow(MediaColumns._ID);
                int pathColumn = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
                int bestItemSize = Integer.MAX_VALUE;
                long selectedId = -1;
                // A candidate qualifies when its path below the root is a suffix of the requested
                // path and its size and modification time match. When several rows qualify, the
                // last one read wins.
                while (cursor.moveToNext()) {
                    String dbPath = cursor.getString(pathColumn);
                    File dbFile = new File (dbPath);
                    // Only logged. An IOException here ends the whole search with -1.
                    String canonicalPath = dbFile.getCanonicalPath();
                    Logger.d(TAG, dbPath + " -> " + canonicalPath);
                    // With root "/sdcard" (7 characters), "/sdcard/DCIM/a.jpg" becomes
                    // "/DCIM/a.jpg". A stored path shorter than the root throws, and the caller's
                    // RuntimeException handler catches it.
                    String rebasedPath = dbPath.substring(rootLen);
                    if (rebasedPath.length() < bestItemSize &&          // Match relative path
                        exactPath.endsWith(rebasedPath) &&              // to entire path
                        dbFile.length() == mediaFile.length() &&        // Correct length
                        dbFile.lastModified() == mediaFile.lastModified()) {
                        Logger.d(TAG, "Found a potential match with " + dbFile);
                        selectedId = cursor.getLong(idColumn);
                    }
                }
                return selectedId;
            } catch (IOException e) {
                return -1;
            } finally {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Attempts to register the image with MediaStore
     *
     * @param bitmap the bitmap to register
     * @return the Uri of the registered bitmap
     *
     * If the bitmap cannot be registered (for whatever reason), null
     * is returned.
     */
    public static Uri registerImage(Context context, Bitmap bitmap, String title,
            String description) {
        Logger.d(TAG, "Attempting to register bitmap with MediaStore");

        if (bitmap != null) {
            ContentResolver cr = context.getContentResolver();
            try {
                // Returns the new item's content URI as a string, or null or empty when the insert
                // did not happen. Both cases fall through to return null.
                String jpegPath = MediaStore.Images.Media.insertImage(cr, bitmap, title, description);
                if (!Utils.isNullOrEmpty(jpegPath)) {
                    Logger.d(TAG, "Registered bitmap with MediaStore");
                    return Uri.parse(jpegPath);
                }
                Logger.w(TAG, "Failed to register bitmap: Unknown reason");
            } catch (RuntimeException e) {
                Logger.w(TAG, "Failed to register bitmap: "+e);
                Logger.logException(e);
            }
        } else {
            Logger.w(TAG, "Failed to register bitmap with MediaStore: bitmap was null");
        }

        return null;
    }
    
    /**
     * One-shot MediaScanner client for a single file. It connects, scans once, disconnects on the
     * first completion and then broadcasts ON_SCAN_COMPLETE.
     */
    private static final class MediaStoreRegistrar implements MediaScannerConnectionClient {

        public static final String TAG = "MediaStoreRegistrar";

        private final String path;
        private MediaScannerConnection conn;
        private Context context;

        // Keeps ongoing registrations strongly referenced so they aren't garbage
        // collected before the scan completes.
        private static final Set<MediaStoreRegistrar> ongoing =
                Collections.synchronizedSet(new HashSet<MediaStoreRegistrar>());

        public MediaStoreRegistrar(String filePath) {
            if (filePath == null) throw new IllegalArgumentException("Null path");
            // Callers of registerImage(Context, String) get IllegalArgumentException for a null or
            // nonexistent path before any scan starts.
            if (!(new File(filePath)).exists()) throw new IllegalArgumentException("File "+filePath+" does not exist");
            path = filePath;
        }
        public void execute(Context ctx) {
            Logger.d(TAG, "Scanning "+path);
            // Keeps the connection and the later broadcast on the application context rather than
            // the caller's context.
            context = ctx.getApplicationContext();
            conn = new MediaScannerConnection(context, this);
            conn.connect();

            // From here until onScanCompleted, the static set is what keeps this instance
            // reachable.
            ongoing.add(this);
        }

        @Override
        public void onMediaScannerConnected() {
            Logger.d(TAG, "Starting scan of "+path);
            conn.scanFile(path, null);  // Leave the MIME type blank for auto-detection
        }

        @Override
        public void onScanCompleted(String scannedFile, Uri uri) {
            if (conn == null) {
                // The callback may arrive on a client that has already been disconnected.
                // Ignore results after disconnect.
                Logger.d(TAG, "Callback on closed Client: "+scannedFile+"; URI: "+uri);
                return;
            }
            Logger.d(TAG, "MediaScanner callback for "+scannedFile+"; URI: "+uri);
            // Safely disconnect the MediaScanner service client
            try {
                // Removed before disconnecting, so the instance is released even if disconnect
                // throws.
                ongoing.remove(this);
                conn.disconnect();
                conn = null;
            } catch (RuntimeException e) {
                Logger.logException(e);
            }

            // Notify local listeners that the scan has completed.
            Intent broadcast = new Intent(MediaStoreUtilities.ON_SCAN_COMPLETE, uri);
            broadcast.putExtra("file", scannedFile);
            Logger.d(TAG, "Broadcasting "+broadcast);
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
        }
    }

    /**
     * Ensure the specified image file is registered in the Media Store
     *
     * @param context the caller app's context
     * @param path the path of the image
     */
    public static void registerImage(Context context, String path) {
        // Returns before the scan finishes. Completion arrives only as the ON_SCAN_COMPLETE local
        // broadcast.
        MediaStoreRegistrar msr = new MediaStoreRegistrar(path);
        msr.execute(context);
    }
}
