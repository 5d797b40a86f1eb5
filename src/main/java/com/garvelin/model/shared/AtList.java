/*
 * Holds one user's set of at/hashtag records and stores it in a file with Java object
 * serialization. saveAtList writes a UTF user id followed by the serialized set, and load reads
 * those two items back in the same order, so any change to one method must be matched in the
 * other. If load cannot read a file, it deletes that file and returns an empty list.
 */
package com.garvelin.model.shared;

import com.garvelin.interfaces.AtOrHashtagRecord;
import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AtList implements Serializable {

    private static final String TAG = "AtList";

    private String mUserId;

    private Set<AtOrHashtagRecord> mAtList = new HashSet<>();

    /**
     * Keeps the caller's set reference as it is, so later changes the caller makes to that set
     * show through getRecords.
     */
    public AtList(String userId, Set<AtOrHashtagRecord> atList) {
        mUserId = userId;
        mAtList = atList;
    }

    public String getUserId() { return mUserId; }
    /**
     * A read-only view: adding or removing through it throws UnsupportedOperationException.
     */
    public Set<AtOrHashtagRecord> getRecords() {
        return Collections.unmodifiableSet(mAtList);
    }

    public static AtList load(String filename) {

        String userId = null;
        Set<AtOrHashtagRecord> loaded = new HashSet<>();

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            File file = new File(filename);
            // Skipping zero-length files avoids an end-of-stream exception, which would otherwise
            // delete the file; such a file yields a null user id and an empty set.
            if (file.exists() && file.length() > 0) {
                Logger.d(TAG, "Loading At list from file " + file.getAbsolutePath());
                fis = new FileInputStream(file);
                ois = new ObjectInputStream(fis);
                userId = ois.readUTF();
                // This is an unchecked cast, and any mismatch surfaces in the catch below.
                loaded.addAll((Collection<AtOrHashtagRecord>) ois.readObject());
            } else {
                Logger.d(TAG, "Loading At list cache: cache file is empty");
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception parsing the At cache: " + e);
            Logger.logException(e);

            Logger.e(TAG, "Deleting the cache file " + filename);
            // Deleting the file lets the next save and load start fresh instead of failing again.
            FileUtils.delete(filename);
        } finally {
            FileUtils.closeSafely(ois);
            FileUtils.closeSafely(fis);
        }

        return new AtList(userId, loaded);
    }

    public void saveAtList(String filename) {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        // Write serialized objects
        ObjectOutput output = null;
        try {
            File file = new File(filename);
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            output = new ObjectOutputStream(bos);
            // writeUTF rejects null, so a null id is stored as "" and comes back from load as "",
            // not null.
            output.writeUTF(mUserId != null ? mUserId : "");
            output.writeObject(mAtList);
            output.flush();
        }
        catch (IOException ex) {
            Logger.logException(ex);
        }
        finally {
            // The outermost stream is closed first so that its buffered bytes are flushed before
            // the inner streams close.
            FileUtils.closeSafely(output);
            FileUtils.closeSafely(bos);
            FileUtils.closeSafely(fos);
        }
    }

}
