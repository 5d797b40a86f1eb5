package com.garvelin.components.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Binds a POJO class to the table holding it: the table is named after the class, in lower case,
 * which is the table Cupboard uses for the class (SQLite compares table names without case), e.g.
 * Conversation gives "conversation". The columns are added with has, then seal builds the create statement.
 */
public class TableBinding
{

    private Class pojoClass;

    private String tableName;

    private List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();

    private String createStatement;

    public TableBinding(Class pojoClass)
    {
        this.pojoClass = pojoClass;
        this.tableName = pojoClass.getSimpleName().toLowerCase(Locale.US);
    }

    /**
     * Adds a column, in order, to the table definition.
     */
    public void has(ColumnDefinition column)
    {
        columns.add(column);
    }

    /**
     * Ends the table definition, building the create statement from the columns added so far.
     */
    public void seal()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(tableName).append(" (");
        for (int i = 0; i < columns.size(); i++)
        {
            if (i > 0)
            {
                sb.append(", ");
            }
            sb.append(columns.get(i));
        }
        sb.append(")");
        createStatement = sb.toString();
    }

    public Class getPojoClass()
    {
        return pojoClass;
    }

    public String getTableName()
    {
        return tableName;
    }

    /**
     * Returns the statement creating the table with its columns, e.g.
     * "CREATE TABLE syncpoint (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp DATETIME NOT NULL)",
     * as built by seal.
     */
    public String getCreateStatement()
    {
        return createStatement;
    }

    public String getDropStatement()
    {
        return "DROP TABLE IF EXISTS " + tableName;
    }

    @Override
    public String toString()
    {
        return "table " + tableName;
    }

}
