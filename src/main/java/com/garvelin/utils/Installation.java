/*
 * Keeps one device identifier per install in a hidden file in the app's internal files directory.
 * id() caches it in a static field. On the first call it writes the Android ID to the file if the
 * file is absent, or a random UUID when that ID is null or empty, then reads the file back.
 * setApplicationContext must run before the first id() call, because both the file lookup and the
 * Android ID query use the stored context.
 */
package com.garvelin.utils;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation {
    private static final String INSTALLATION = ".bubblyidentifier";
    private static String sID = null;
    private static Context context;

    public static void setApplicationContext(Context context) {
        Installation.context = context;
    }

    /**
     * Synchronized so that concurrent first calls cannot both create the file; any read or write
     * error becomes an unchecked RuntimeException.
     */
    public synchronized static String id() {
        if (sID == null) {
            File installation = getInstallationFile();

            try {
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException("Failed to write device ID to file " + installation, e);
            }
        }

        return sID;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        try {
            // Reads the whole file at once and decodes it with the platform default charset,
            // matching getBytes() in writeInstallationFile.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);

            return new String(bytes);
        } finally {
            try {
                f.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        boolean written = false;
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Fall back to a random UUID when no Android ID is available
            if (androidId == null || androidId.equals("")) {
                androidId = UUID.randomUUID().toString();
            }

            Logger.i(Installation.class.getSimpleName(), "Written Device ID " + androidId + " to file " + installation);
            out.write(androidId.getBytes());
            written = true;
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                // ignore
            }
            // Removes a file left empty by a failed write, so the next call writes again instead
            // of reading an empty ID.
            if (!written) {
                installation.delete();
            }
        }
    }

    private static File getInstallationFile() {
        File filesDir = context.getFilesDir();
        // With a null directory, new File(null, name) resolves the name relative to the process
        // working directory.
        if (filesDir == null) {
            // Only warn; carry on without failing.
            Logger.w(Installation.class.getSimpleName(), "Context.getFilesDir() returned null");
        }

        File installationFile = new File(filesDir, INSTALLATION);
        return installationFile;
    }
}
