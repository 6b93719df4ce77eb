/*
 * Declares the per-database SQL fragments used to build tables and a hook that adjusts each value
 * read back for its column.
 */
package org.fenrenex.database.dialect;

import org.fenrenex.database.impl.ColumnDescriptor;

/** Description of differences between SQL dialects. */
public interface SqlDialect {

    String getAutoIncrementModifier();

    String getBlobType();

    String getBoolType();

    String getIntType();

    char getNameQuote();

    String getTableExtras();

    String getTextType();

    String getJsonType();

    Object convertFromDatabase(ColumnDescriptor descriptor, Object object);
}
