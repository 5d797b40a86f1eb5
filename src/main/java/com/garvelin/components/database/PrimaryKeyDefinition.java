/*
 * Fixes the column to "_id INTEGER PRIMARY KEY AUTOINCREMENT".
 */
package com.garvelin.components.database;

public class PrimaryKeyDefinition extends ColumnDefinition
{
    public PrimaryKeyDefinition()
    {
        super("_id", "INTEGER", "PRIMARY KEY AUTOINCREMENT");
    }
}
