/*
 * Supplies SQLite SQL fragments and, unlike the other dialects here, converts values read back by
 * narrowing Long results for int-typed fields.
 */
package org.fenrenex.database.dialect;

import org.fenrenex.database.impl.ColumnDescriptor;

public class SQLiteDialect implements SqlDialect {

    @Override
    public String getAutoIncrementModifier() {
        // The generated key comes from declaring the integer column PRIMARY KEY, with no
        // AUTOINCREMENT keyword.
        return "PRIMARY KEY";
    }

    @Override
    public String getBlobType() {
        return "BLOB";
    }

    @Override
    public String getBoolType() {
        return "CHAR(1)";
    }

    @Override
    public String getIntType() {
        return "INTEGER";
    }

    @Override
    public char getNameQuote() {
        return '"';
    }

    @Override
    public String getTableExtras() {
        return "";
    }

    @Override
    public String getTextType() {
        return "TEXT";
    }

    @Override public String getJsonType() {
        return "TEXT";
    }

    @Override
    public Object convertFromDatabase(ColumnDescriptor descriptor, Object value) {
        if(value != null) {
            Class fieldType = descriptor.getType();
            // Only int or Integer fields given a Long are narrowed: Long 42 for an Integer field
            // becomes Integer 42, while null and other types pass through.
            if((fieldType == int.class || fieldType == Integer.class) && value.getClass() == Long.class) {
                return ((Long)value).intValue();
            }
        }

        return value;
    }

}
