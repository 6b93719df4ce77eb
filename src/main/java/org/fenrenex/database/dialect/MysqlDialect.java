/*
 * Supplies MySQL SQL fragments: backtick-quoted names, INT, MEDIUMTEXT, MEDIUMBLOB, a native JSON
 * type, and an ENGINE clause chosen at construction as the table suffix.
 */
package org.fenrenex.database.dialect;

import org.fenrenex.database.impl.ColumnDescriptor;

public class MysqlDialect implements SqlDialect {

    /**
     * Set once by the constructor to either the InnoDB or the MyISAM engine clause.
     */
    private String tableExtras;

    /**
     * Defaults to MyISAM.
     */
    public MysqlDialect() {
        this(false);
    }

    public MysqlDialect(boolean useInnoDb) {
        if(useInnoDb) {
            this.tableExtras = "ENGINE=InnoDB";
        } else {
            this.tableExtras = "ENGINE=MyISAM";
        }
    }

    @Override
    public String getTableExtras() {
        return tableExtras;
    }

    @Override public Object convertFromDatabase(ColumnDescriptor descriptor, Object value) {
        return value;
    }

    /**
     * Unlike the H2 and HSQLDB dialects, this modifier also declares the column as the primary
     * key.
     */
    @Override public String getAutoIncrementModifier() {
        return "AUTO_INCREMENT PRIMARY KEY";
    }

    @Override public String getBlobType() {
        return "MEDIUMBLOB";
    }

    @Override public String getBoolType() {
        return "CHAR(1)";
    }

    @Override public String getIntType() {
        return "INT";
    }

    @Override public String getJsonType() {
        return "JSON";
    }

    @Override public char getNameQuote() {
        return '`';
    }

    @Override
    public String getTextType() {
        return "MEDIUMTEXT";
    }
}
