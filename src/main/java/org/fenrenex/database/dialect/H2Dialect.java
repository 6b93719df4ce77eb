/*
 * Supplies the SQL fragments an H2 schema builder needs: AUTO_INCREMENT for generated keys, BLOB,
 * VARCHAR text, CHAR(1) for booleans, double-quoted names and no table suffix.
 */
package org.fenrenex.database.dialect;

import org.fenrenex.database.impl.ColumnDescriptor;

public class H2Dialect implements SqlDialect {

    @Override public String getAutoIncrementModifier() {
        return "AUTO_INCREMENT";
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
        return "VARCHAR";
    }

    /**
     * JSON columns share the text type, so a change to getTextType changes both.
     */
    @Override public String getJsonType() {
        return getTextType();
    }

    @Override
    public Object convertFromDatabase(ColumnDescriptor descriptor, Object value) {
        return value;
    }

}
