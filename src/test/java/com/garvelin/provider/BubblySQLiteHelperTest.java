package com.garvelin.provider;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvelin.components.database.TableBinding;
import com.garvelin.model.conversations.Conversation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tables BubblySQLiteHelper creates from its table bindings exist with the columns it defines,
 * under the names the provider and Cupboard use.
 */
@RunWith(RobolectricTestRunner.class)
public class BubblySQLiteHelperTest {

    @Test
    public void bindingsCreateTheProviderTablesWithTheirColumns() {
        // A null path gives an in-memory database, so each run starts with no tables.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // The statements BubblySQLiteHelper.createDatabase executes, in its order
        for (TableBinding binding : BubblySQLiteHelper.TABLES.ALL) {
            db.execSQL(binding.getCreateStatement());
        }

        assertEquals(Arrays.asList("_id", "id", "is_synced", "last_updated", "has_new_message", "group_name",
                "group_icon", "group_created", "group_icon_last_changed", "status"), columnsOf(db, "conversation"));
        assertEquals(Arrays.asList("_id", "sync_type", "timestamp"),
                columnsOf(db, BubblySQLiteHelper.TABLES.SYNC_POINT.getTableName()));
        // Only the column count is pinned for the message table, not the names.
        assertEquals(19, columnsOf(db, BubblySQLiteHelper.TABLES.MESSAGE.getTableName()).size());

        // Cupboard finds the table the binding created for the class
        assertEquals(0, CupboardFactory.cupboard().withDatabase(db).query(Conversation.class).list().size());

        for (TableBinding binding : BubblySQLiteHelper.TABLES.ALL) {
            db.execSQL(binding.getDropStatement());
        }
        assertEquals(0, columnsOf(db, "conversation").size());
        db.close();
    }

    private static List<String> columnsOf(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<String>();
        Cursor c = db.rawQuery("SELECT name FROM pragma_table_info(?)", new String[] { table });
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }
}
