/*
 * Records which kind of sync ran and when. The type constructor stamps the current time. The empty
 * constructor leaves the type, time and id null to be filled later. toString prints both values,
 * including null for an unset field.
 */
package com.garvelin.model.sync;

import java.util.Date;

/**
 * Class to keep track of syncing.
 */
public class SyncPoint {
    private Long _id;
    private String sync_type;
    private Date timestamp;

    public SyncPoint() {
    }

    public SyncPoint(String type) {
        this.sync_type = type;
        this.timestamp = new Date();
    }

    /**
     * @return the id, or null if not set
     */
    public Long getId() {
        return _id;
    }

    public String getSyncType() {
        return sync_type;
    }

    public void setSyncType(String sync_type) {
        this.sync_type = sync_type;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }


    @Override
    public String toString() {
        return "SyncPoint for '" + sync_type + "': " + timestamp;
    }
}
