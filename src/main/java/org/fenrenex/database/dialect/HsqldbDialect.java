/*
 * Supplies HSQLDB SQL fragments for building tables: IDENTITY for generated keys, LONGVARBINARY
 * and LONGVARCHAR for binary and text data, CHAR(1) for booleans and double-quoted names; values
 * read back pass through unchanged.
 */
package org.fenrenex.database.dialect;

import org.fenrenex.database.impl.ColumnDescriptor;

public class HsqldbDialect implements SqlDialect {

    @Override public String getAutoIncrementModifier() {
        return "IDENTITY";
    }

    @Override
    public String getBlobType() {
        return "LONGVARBINARY";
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
        return "LONGVARCHAR";
    }

    /**
     * JSON is stored with the text type, so it follows getTextType.
     */
    @Override public String getJsonType() {
        return getTextType();
    }

    @Override
    public Object convertFromDatabase(ColumnDescriptor descriptor, Object value) {
        return value;
    }

}
