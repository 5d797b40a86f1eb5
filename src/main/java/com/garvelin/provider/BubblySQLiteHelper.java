/*
 * Defines the SQLite schema for sync points, conversations, participants, messages and message
 * statuses, and manages the database file that BubblyProvider reads and writes. A static block
 * declares each table's columns on its binding, seals the binding and registers the model class
 * with Cupboard, so the schema is complete before any caller can use TABLES. Creation, upgrade and
 * downgrade all build the tables from the bindings in ALL order. Upgrade and downgrade first drop
 * every table. Foreign keys are switched on at each open so that deleting a conversation cascades
 * to the rows that reference it.
 */
package com.garvelin.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvelin.components.database.ColumnDefinition;
import com.garvelin.components.database.PrimaryKeyDefinition;
import com.garvelin.components.database.TableBinding;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.Client;
import com.garvelin.interfaces.CommunicationManager;
import com.garvelin.model.conversations.Conversation;
import com.garvelin.model.conversations.Message;
import com.garvelin.model.conversations.MessageStatus;
import com.garvelin.model.conversations.Participant;
import com.garvelin.model.sync.SyncPoint;
import com.garvelin.utils.Logger;

import nl.qbusict.cupboard.CupboardFactory;

public class BubblySQLiteHelper extends SQLiteOpenHelper {
    /**
     * A single shared set of bindings, from which BubblyProvider derives table names and URIs.
     */
    public static final Tables TABLES = new Tables();

    public static class Tables {

        public final TableBinding SYNC_POINT = new TableBinding(SyncPoint.class);
        public final TableBinding CONVERSATION = new TableBinding(Conversation.class);
        public final TableBinding PARTICIPANT = new TableBinding(Participant.class);
        public final TableBinding MESSAGE = new TableBinding(Message.class);
        public final TableBinding MESSAGE_STATUS = new TableBinding(MessageStatus.class);

        /**
         * Sets the order for creating, dropping and registering tables and is the search list for
         * get; a binding left out here is never created or found.
         */
        public final TableBinding[] ALL = { SYNC_POINT, CONVERSATION, PARTICIPANT, MESSAGE, MESSAGE_STATUS };


        /**
         * A linear search by exact class identity that returns null for a class with no binding.
         */
        public TableBinding get(Class type) {
            for (TableBinding binding : ALL) {
                if( binding.getPojoClass() == type )
                    return binding;
            }
            return null;
        }
    }


    private static final String DATABASE_NAME = "bubbly.db";
    /**
     * Any change to this number makes SQLiteOpenHelper call onUpgrade or onDowngrade, which drop
     * and recreate all tables and discard the stored data.
     */
    private static final int DATABASE_VERSION = 10;


    // Define the table schemas and register the entities with Cupboard
    static {
        // Class initialisation runs this block once, right after TABLES is assigned, so every
        // binding is filled before outside code such as BubblyProvider reads a table name.
        TABLES.SYNC_POINT.has(new PrimaryKeyDefinition());
        TABLES.SYNC_POINT.has(new ColumnDefinition("sync_type", "VARCHAR(20)", "UNIQUE NOT NULL"));
        TABLES.SYNC_POINT.has(new ColumnDefinition("timestamp", "DATETIME", "NOT NULL"));
        TABLES.SYNC_POINT.seal();

        TABLES.CONVERSATION.has(new PrimaryKeyDefinition());
        // Conversations carry a text id column, separate from the primary key, and the other
        // tables reference it by value.
        TABLES.CONVERSATION.has(new ColumnDefinition("id", "TEXT", "UNIQUE NOT NULL"));
        TABLES.CONVERSATION.has(new ColumnDefinition("is_synced", "BOOLEAN", "NOT NULL"));
        TABLES.CONVERSATION.has(new ColumnDefinition("last_updated", "TEXT"));
        TABLES.CONVERSATION.has(new ColumnDefinition("has_new_message", "BOOLEAN"));
        TABLES.CONVERSATION.has(new ColumnDefinition("group_name", "TEXT"));
        TABLES.CONVERSATION.has(new ColumnDefinition("group_icon", "TEXT"));
        TABLES.CONVERSATION.has(new ColumnDefinition("group_created", "TEXT"));
        TABLES.CONVERSATION.has(new ColumnDefinition("group_icon_last_changed", "TEXT"));
        TABLES.CONVERSATION.has(new ColumnDefinition("status","INTEGER DEFAULT 1"));
        TABLES.CONVERSATION.seal();

        TABLES.PARTICIPANT.has(new PrimaryKeyDefinition());
        // Foreign key to conversation.id; with foreign keys on, deleting a conversation also
        // deletes its participants.
        TABLES.PARTICIPANT.has(new ColumnDefinition("conversation_id", "TEXT",
                "REFERENCES conversation (id) ON DELETE CASCADE NOT NULL"));
        TABLES.PARTICIPANT.has(new ColumnDefinition("email", "TEXT"));
        TABLES.PARTICIPANT.has(new ColumnDefinition("msisdn", "TEXT"));
        TABLES.PARTICIPANT.has(new ColumnDefinition("user_id", "TEXT"));
        TABLES.PARTICIPANT.has(new ColumnDefinition("user_name", "TEXT"));
        TABLES.PARTICIPANT.has(new ColumnDefinition("image_url", "TEXT"));
        TABLES.PARTICIPANT.has(new ColumnDefinition("ribbon_url", "TEXT"));
        TABLES.PARTICIPANT.has(new ColumnDefinition("display_name", "TEXT"));
        TABLES.PARTICIPANT.has(new ColumnDefinition("friend_name", "TEXT"));
        TABLES.PARTICIPANT.seal();

        TABLES.MESSAGE.has(new PrimaryKeyDefinition());
        TABLES.MESSAGE.has(new ColumnDefinition("id", "VARCHAR(36)", "UNIQUE NOT NULL"));
        TABLES.MESSAGE.has(new ColumnDefinition("conversation_id", "VARCHAR(36)",
                "REFERENCES conversation (id) ON DELETE CASCADE NOT NULL"));
        TABLES.MESSAGE.has(new ColumnDefinition("user_id", "INTEGER", "NOT NULL"));
        TABLES.MESSAGE.has(new ColumnDefinition("user_name", "TEXT"));
        TABLES.MESSAGE.has(new ColumnDefinition("friend_name", "TEXT"));
        TABLES.MESSAGE.has(new ColumnDefinition("profile_url", "TEXT"));
        TABLES.MESSAGE.has(new ColumnDefinition("ribbon_url", "TEXT"));
        TABLES.MESSAGE.has(new ColumnDefinition("audio_url", "VARCHAR(255)"));
        TABLES.MESSAGE.has(new ColumnDefinition("image_url", "VARCHAR(255)"));
        TABLES.MESSAGE.has(new ColumnDefinition("file_url", "VARCHAR(255)"));
        TABLES.MESSAGE.has(new ColumnDefinition("sticker_name", "VARCHAR(100)"));
        TABLES.MESSAGE.has(new ColumnDefinition("text", "VARCHAR(255)"));
        TABLES.MESSAGE.has(new ColumnDefinition("duration", "FLOAT"));
        TABLES.MESSAGE.has(new ColumnDefinition("created", "TEXT"));
        TABLES.MESSAGE.has(new ColumnDefinition("updated", "TEXT"));
        TABLES.MESSAGE.has(new ColumnDefinition("errors", "TEXT"));
        TABLES.MESSAGE.has(new ColumnDefinition("is_synced", "BOOLEAN", "NOT NULL"));
        TABLES.MESSAGE.has(new ColumnDefinition("read_status", "BOOLEAN DEFAULT 0"));
        TABLES.MESSAGE.seal();

        TABLES.MESSAGE_STATUS.has(new PrimaryKeyDefinition());
        TABLES.MESSAGE_STATUS.has(new ColumnDefinition("conversation_id", "VARCHAR(36)",
                "REFERENCES conversation (id) ON DELETE CASCADE NOT NULL"));
        TABLES.MESSAGE_STATUS.has(new ColumnDefinition("message_id", "VARCHAR(36)"));
        TABLES.MESSAGE_STATUS.has(new ColumnDefinition("sender_id", "INTEGER", "NOT NULL"));
        TABLES.MESSAGE_STATUS.has(new ColumnDefinition("receiver_id", "INTEGER", "NOT NULL"));
        TABLES.MESSAGE_STATUS.has(new ColumnDefinition("delivered_time", "TEXT"));
        TABLES.MESSAGE_STATUS.has(new ColumnDefinition("read_time", "TEXT"));
        TABLES.MESSAGE_STATUS.seal();

        for (TableBinding binding : TABLES.ALL ) {
            // Registration lets Cupboard map each model class to rows, which the provider's query,
            // put, update and delete calls rely on.
            CupboardFactory.cupboard().register(binding.getPojoClass());
        }
    }

    /**
     * Deletes all conversations (and the rows referencing them) and clears the sync timestamps
     */
    public static void truncate(Context context) {
        Logger.w(BubblySQLiteHelper.class.getSimpleName(), "Truncating database tables");

        // Uses its own helper instance and closes the database in the finally block, so the caller
        // needs no open connection.
        BubblySQLiteHelper helper = new BubblySQLiteHelper(context);

        SQLiteDatabase db = helper.getWritableDatabase();

        try {
            // Deleting every conversation relies on ON DELETE CASCADE to empty the participant,
            // message and message-status rows too; this call does not touch sync point rows.
            CupboardFactory.cupboard().withDatabase(db).delete(Conversation.class, null, new String[0]);
        }
        finally {
            db.close();
        }
        // Runs only if the delete did not throw, so a failed truncate leaves the sync timestamps
        // in place.
        Synchronizer.clearSyncTimestamps();
    }

    public BubblySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createDatabase(db);
        db.execSQL("PRAGMA foreign_keys = ON");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.i(this, "Upgrading database");
        // No migration is attempted: every table is dropped and recreated, and createDatabase then
        // forces a sync restart to fill the data again.
        recreateDatabase(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.i(this, "Downgrading database");
        recreateDatabase(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // The foreign_keys setting is per connection and off by default in SQLite, so it is set on
        // every open for the cascade deletes to take effect.
        db.execSQL("PRAGMA foreign_keys = ON");
    }

    private void recreateDatabase(SQLiteDatabase db) {
        dropDatabase(db);
        createDatabase(db);
    }

    private void dropDatabase(SQLiteDatabase db) {
        Logger.i(this, "Dropping database");
        // Tables are dropped in ALL order, using each binding's own drop statement.
        for (TableBinding binding : TABLES.ALL) {
            Logger.i(this, "Dropping " + binding);
            String dropStatement = binding.getDropStatement();

            Logger.i(this, dropStatement);
            db.execSQL(dropStatement);
        }
    }

    /**
     * Builds each table from its binding's create statement, then asks the network client, if one
     * exists, to restart synchronisation so the empty tables are filled again.
     */
    private void createDatabase(SQLiteDatabase db) {
        Logger.i(this, "Creating database");
        for (TableBinding binding : TABLES.ALL) {
            Logger.i(this, "Creating " + binding);
            String createStatement = binding.getCreateStatement();
            Logger.i(this, createStatement);
            db.execSQL(createStatement);
        }

        Client client = BubblyApplication.getInstance().getNetClient();
        // When the application has no network client yet, no sync restart is forced here.
        if (client != null) {
            CommunicationManager comMgr = client.getCommunicationManager();
            comMgr.forceSyncRestart();
        }
    }
}
