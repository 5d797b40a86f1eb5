/*
 * Holds one SQL column's name, type and optional constraint. It joins them once, in the
 * constructor, into the text that toString returns.
 */
package com.garvelin.components.database;

public class ColumnDefinition
{

    private String name;

    private String datatype;

    private String constraint;

    private String definition;

    public ColumnDefinition(String name, String datatype, String constraint)
    {
        this.name = name;
        this.datatype = datatype;
        this.constraint = constraint;

        // A null constraint adds nothing, so ("age", "INTEGER") gives "age INTEGER" with no
        // trailing space.
        definition = name + " " + datatype + (constraint == null ? "" : " " + constraint);
    }

    public ColumnDefinition(String name, String datatype)
    {
        this(name, datatype, null);
    }

    public String getName()
    {
        return name;
    }

    public String getDatatype()
    {
        return datatype;
    }

    public String getConstraint()
    {
        return constraint;
    }

    @Override
    public String toString()
    {
        return definition;
    }
    
}
