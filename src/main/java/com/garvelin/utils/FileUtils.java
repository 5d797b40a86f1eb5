/*
 * Helpers for the app's files. They pick cache directories: external cache when storage is
 * mounted, otherwise internal, with a per-user folder for audio and images. They also store and
 * load serialized objects under one shared lock, copy files, download files, save bitmaps, and
 * delete temporary or leftover files. The directory getters all build on getCacheDir, which needs
 * a BubblyApplication, either set through setApplicationContext or taken from
 * BubblyApplication.getInstance on first use. Errors are mostly caught and logged rather than
 * thrown, so callers see failure only through return values such as null or false, or not at all.
 */
package com.garvelin.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.garvelin.interfaces.BubblyApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class FileUtils {
    private static final String TAG = "FileUtils";
    /**
     * Evaluated once, when the class loads, against the external storage root;
     * deletePre_3_6_0_StickerFiles uses it here.
     */
    public static final String OLD_ANIMATION_PATH = Environment.getExternalStorageDirectory() + "/data/bubbly/.animation/";
    /**
     * A relative path; the cleanup methods resolve it against the external storage root or against
     * the app cache directory.
     */
    public static final String BUBBLY_CACHE_DIR = "data/bubbly";
    private static BubblyApplication application;
    /**
     * One lock for every file name, shared by persistObject and getPersistedObject, so reads and
     * writes made through this class never overlap, even for unrelated files.
     */
    private static Object syncObject = new Object();
    public static void setApplicationContext(BubblyApplication context) {
        application = context;
    }

    /**
     * Falls back to BubblyApplication.getInstance when setApplicationContext was never called, and
     * keeps the result in the static field for later calls.
     */
    private static BubblyApplication getApplicationContext() {
        if (application == null) {
            application = BubblyApplication.getInstance();
        }
        return application;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static long getUseableSpace(File file) {
        // API 9 and later report usable bytes directly; older devices compute them from StatFs
        // block counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            return file.getUsableSpace();
        StatFs stat = new StatFs(file.getAbsolutePath());
        // The cast to long comes before the multiply, so 3,000,000 free blocks of 4096 bytes gives
        // 12,288,000,000 rather than an overflowed int.
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    public static void delete (String fileName) {
        // A null or empty name is ignored silently; any other name is handed to delete(File).
        if (fileName != null && fileName.length() > 0) {
            delete(new File(fileName));
        }
    }
    
    public static void delete (File myFile) {
        // A missing file is skipped without logging, and a failed delete, such as on a non-empty
        // directory, is only logged.
        if ( myFile.exists() ) {
            boolean ret = myFile.delete();
            if ( ret ) {
                Logger.d(TAG, "Deleted file "+myFile);
            }
            else {
                Logger.e(TAG, "Failed to delete file "+myFile);
            }
        }
    }

    /**
     * Replaces the file's contents with the Java-serialized object; a non-serializable object
     * raises an IOException inside writeObject, which is printed and leaves the file truncated.
     */
    public static void persistObject(String fileName, Object object) {
        FileOutputStream f = null;
        BufferedOutputStream bos = null;
        ObjectOutput out = null;
        synchronized (syncObject) {
            try {
                File requestFileData = new File(fileName);
                f = new FileOutputStream(requestFileData);
                bos = new BufferedOutputStream( f );
                out = new ObjectOutputStream( bos );
                out.writeObject(object);

            }catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                // Closed outermost first so the buffered bytes are flushed through to the file
                // before the lower streams are closed.
                closeSafely( out );
                closeSafely( bos );
                closeSafely( f );
            }
        }
    }

    /**
     * Returns null on any failure, such as a missing file, corrupt data or an unknown class, so
     * callers cannot tell a failed read from a stored null; the result must be cast by the caller.
     */
    public static Object getPersistedObject( String fileName ) {
        Object object = null;
        synchronized (syncObject) {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                File f = new File(fileName);
                Logger.d(TAG, "File to read is " + f.getAbsolutePath());
                fis = new FileInputStream(f);
                ois = new ObjectInputStream(fis);
                object = ois.readObject();
            } catch (Exception ex) {
                Logger.logException(ex);
            } finally {
                closeSafely( ois );
                closeSafely( fis );
            }
        }
        return object;
    }
        
    public static void deleteTemporaryFiles() {
        // Both directories are swept with the same filter, which keeps only .wav, .aac and .m4a
        // files; both getters also create their directories as a side effect.
        deleteTemporaryFiles( getAudioCacheDir() );
        deleteTemporaryFiles( getImageCacheDir() );
    }
        
    public static void deletePre_3_5_0_TemporaryFiles() {
        BubblyApplication app = BubblyApplication.getInstance();
        
        File queues = new File( app.getFilesDir(), "UploadQueue" );
        // The image temp directories and avatar files are removed only when hasAnyFiles finds no
        // regular file anywhere under filesDir/UploadQueue; the two named caches below are deleted
        // either way.
        if ( !hasAnyFiles( queues ) ) {
           Logger.d( TAG, "There are no queued uploads, so deleting temporary files" );
           String relativePath = BUBBLY_CACHE_DIR + File.separator + ".images";
           deleteRecursively( new File(Environment.getExternalStorageDirectory(), relativePath) );
           deleteRecursively( new File(app.getCacheDir(), relativePath) );
           
           // Remove leftover "tmp_avatar*.jpg" images from the external storage root.
           File[] temporarAvatarFiles = Environment.getExternalStorageDirectory().listFiles(new FilenameFilter() {
         	@Override
         	public boolean accept(File dir, String filename) {
         	    if (filename.startsWith("tmp_avatar") && filename.endsWith(".jpg")) {
         		return true;
         	    }
         	    return false;
         	}
           });

           // listFiles returns null when the external root cannot be listed, for example when
           // storage is unmounted or permission is missing.
           if (temporarAvatarFiles != null) {
        	for (File temp : temporarAvatarFiles) {
        	    Logger.d(TAG, "Deleting: " + temp);
        	    temp.delete();
        	}
           }
        }

        // Remove old message caches
        File base = new File( Environment.getExternalStorageDirectory(), BUBBLY_CACHE_DIR );
        String[] oldMessageCaches = new String[] { "sgattnecnr.bin", "sgattnecnrat.bin" };
        for ( String filename : oldMessageCaches ) {
            File f = new File( base, filename );
            // Files the app cannot write are left in place rather than attempted.
            if (f.exists() && f.canWrite()) {
                Logger.d(TAG, "Deleting " + f);
                f.delete();
            }
        }
    }
    
    /**
     * Delete the old master cache of stickers.
     */
    public static void deletePre_3_6_0_StickerFiles() {
    	File imagesCacheDir = new File(OLD_ANIMATION_PATH);
        deleteRecursively(imagesCacheDir);
    }

    private static void deleteTemporaryFiles(File directory) {
        // Not recursive: only direct children with an audio extension are deleted, and
        // subdirectories and other files are left as they are.
        if (directory.exists()) {
            Logger.i(TAG, "Clearing temporary files from: " + directory);

            File[] files = directory.listFiles();
            if (files != null) {
                for (File aFile : files) {
                    String name = aFile.getName();
                    if (name.endsWith(".wav") || name.endsWith(".aac") || name.endsWith(".m4a")) {
                        FileUtils.delete(aFile);
                    }
                }
            }
        }
    }
    
    /**
     * Delete a file recursively
     * @param path it can be file or directory
     */
    public static void deleteRecursively( File path ) {
        // Depth first, with children deleted before their directory, because File.delete fails on
        // a non-empty directory. An unwritable path is skipped together with everything beneath
        // it, and a null or missing path only logs a warning.
        if (path != null && path.exists()) {
            if (!path.canWrite()) {
                Logger.w(TAG, "Cannot delete: " + path);
            } else {
                if (path.isDirectory()) {
                    Logger.d(TAG, "Deleting directory: " + path);

                    File[] toDeletes = path.listFiles();
                    if (toDeletes != null) {
                        for (File f : toDeletes) {
                            deleteRecursively(f);
                        }
                    }
                } else {
                    Logger.d(TAG, "Deleting file: " + path);
                }
                
                // The result is ignored; if any child survived, this directory delete fails
                // without notice.
                path.delete();
            }
        } else {
            Logger.w(TAG, "File doesn't exist: " + path);
        }
    }
    
    /**
     * A plain file counts as true. Returns true as soon as any regular file is found at any depth,
     * so an empty directory or a tree of only empty directories gives false, as does a null or
     * missing path.
     */
    public static boolean hasAnyFiles( File path ) {
        boolean yes = false;
        if (path != null && path.exists()) {
            if (path.isDirectory()) {
                File[] toRecurseTo = path.listFiles();
                if ( toRecurseTo != null ) {
                    for (File f : toRecurseTo) {
                        if (!f.isDirectory()) {
                            return true;
                        } else {
                            if (hasAnyFiles(f))
                                return true;
                        }
                    }
                }
            } else {
                yes = true;
            }
            
        }
        return yes;
    }
    
    public static File getCacheDir() {
        File cacheDir = null;
        String extStorageState = Environment.getExternalStorageState();
        // getExternalCacheDir can still return null while storage is reported mounted, so the null
        // check below covers both cases.
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            cacheDir = getApplicationContext().getExternalCacheDir();
        }
        if (cacheDir == null) {
            cacheDir = getApplicationContext().getCacheDir();
        }

        return cacheDir;
    }
    
    /**
     * Per-user subdirectory named by getCurrentUserId, or "anonymous" when that is null. It is not
     * created here.
     */
    public static File getUserCacheDir() {
        // The id is used verbatim as a single directory name under the cache directory.
        String userAuthToken = BubblyApplication.getInstance().getCurrentUserId();
        if (userAuthToken == null) {
            userAuthToken = "anonymous";
        }

        File cacheDir = new File(getCacheDir(), userAuthToken);

        return cacheDir;
    }

    
    public static File getAudioCacheDir() {
        File cacheDir = new File(getUserCacheDir(), "audio");
        // mkdirs runs on each call and its result is ignored, so the returned directory may not
        // exist if creation failed.
        cacheDir.mkdirs();
        return cacheDir;
    }
    
    public static File getStickerDir() {
        // Lives directly under the cache directory, so it is shared by all users, unlike the
        // per-user audio and images folders.
        File cacheDir = new File(getCacheDir(), "stickers");
        cacheDir.mkdirs();

        return cacheDir;
    }
    
    public static File getFileDir() {
        File cacheDir = new File(getCacheDir(), "file");
        cacheDir.mkdirs();

        return cacheDir;
    }
    
    public static File getImageCacheDir() {
        File cacheDir = new File(getUserCacheDir(), "images");
        cacheDir.mkdirs();

        return cacheDir;
    }
    
    /**
     * A null argument is ignored, and an IOException from close is swallowed.
     */
    public static void closeSafely( Closeable c ) {
        try {
            if ( c != null ) {
                c.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }
    
    /**
     * ObjectOutput is not a Closeable subtype, so persistObject's ObjectOutput variable needs this
     * overload.
     */
    public static void closeSafely( ObjectOutput c ) {
        try {
            if ( c != null ) {
                c.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }
    
    public static void saveBitmap(Bitmap bmp, String path) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputStream out = null;

        File imageFile = new File(path);

        try {
            // The whole bitmap is encoded in memory as a JPEG at quality 100 before anything
            // touches the disk.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            // The return value is ignored: if the file already exists, the FileOutputStream below
            // truncates and rewrites it.
            imageFile.createNewFile();

            // write the bytes in file
            out = new FileOutputStream(imageFile);
            out.write(baos.toByteArray());
            out.flush();

        } catch (IOException e) {
            Logger.logException( e );
        } finally {
            closeSafely(out);
        }
    }
    
    public static void copyFile(String inputPath, String outputPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath);

            // Copies in 1024-byte chunks; the output file is created or truncated first, and any
            // failure is only logged, under the tag "tag".
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }

        catch (FileNotFoundException e) {
            Log.e("tag", e.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        } finally {
            closeSafely(in);
            closeSafely(out);
        }
    }




    /**
     * Downloads the file at fileUrl into fileDir, named after the last path segment of the URL.
     *
     * @param fileUrl
     * @return true if the file was downloaded, false otherwise
     */
    public static boolean downloadFile(File fileDir, String fileUrl) {

        URL url;
        HttpURLConnection con = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // This first connection is opened and its stream closed only so that uc.getURL()
            // reports the URL after any redirects; the next connection targets that final URL.
            URLConnection uc = (new URL(fileUrl)).openConnection();
            uc.connect();
            closeSafely(uc.getInputStream());

            url = new URL(uc.getURL().toString());

            // The cast holds only for http and https URLs; any other scheme throws a
            // ClassCastException, which the generic catch turns into false.
            con = (HttpURLConnection) (url).openConnection();

            con.connect();

            in = new BufferedInputStream(url.openStream());

            // The name comes from the original fileUrl, not from the redirected one: a fileUrl
            // ending in "/media/clip.mp4?x=1" is saved as "clip.mp4?x=1".
            File fileLocation = new File(fileDir, fileUrl.substring(fileUrl.lastIndexOf("/") + 1));

            if (Logger.DETAILED_FRAMEWORK) {
                Log.e("tag", "Downloading to: " + fileLocation.getAbsolutePath());
            }
            // append is false, so an existing file with the same name is overwritten.
            out = new FileOutputStream(fileLocation, false);

            int read;
            byte[] bytes = new byte[102400];
            while ((read = in.read(bytes)) != -1) {
                out.write(bytes, 0, read);
            }
            out.flush();

            return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        } finally {
            closeSafely(out);
            closeSafely(in);
            if (con != null) {
                con.disconnect();
            }
        }
    }

    public static String getMimeType(String url) {
        String type = null;
        // The extension is lowercased so that "PDF" and "pdf" map alike; the result is null when
        // MimeTypeMap does not know the extension.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }

        return type;
    }

    public static Cursor getFiles(Context context) {

        ContentResolver cr = context.getContentResolver();
        // Queries the external MediaStore files table and projects only the DATA (file path)
        // column; the caller owns and must close the returned cursor, which ContentResolver.query
        // may return as null.
        Uri uri =  MediaStore.Files.getContentUri("external");
        String[] projection = { MediaStore.Files.FileColumns.DATA };
        String selectionMimeType = MediaStore.Files.FileColumns.MIME_TYPE + "=?"
                + " or "
                + MediaStore.Files.FileColumns.MIME_TYPE + "=?" + " or "
                + MediaStore.Files.FileColumns.MIME_TYPE + "=?" + " or "
                + MediaStore.Files.FileColumns.MIME_TYPE + "=?";
        String mimeType_pdf = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
        String mimeType_doc = MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc");
        String mimeType_docx = MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx");
        String mimeType_xls = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls");
        // Bound in order to the four ? placeholders: pdf, docx, doc and xls, as mapped by
        // MimeTypeMap.
        String[] selectionArgsPdf = { mimeType_pdf, mimeType_docx, mimeType_doc, mimeType_xls };
        String sortOrder = null; // unordered
        Cursor c = cr.query(uri, projection, selectionMimeType, selectionArgsPdf, sortOrder);
        int vidsCount = 0;
        Log.d("VIDEO", "Total count of FILES: " + vidsCount);
        return c;
    }


    public static String getFileName(String filePath) {
        String separator="/";
        // With no '/', lastIndexOf gives -1 and the whole string is returned: "a/b.txt" gives
        // "b.txt", and "b.txt" also gives "b.txt"; a null path throws.
        int pos=filePath.lastIndexOf(separator);
        String filename=filePath.substring(pos+1);
        return filename;
    }



}
