package com.zaltadex.idc.repo.migration.ddl;

import com.zaltadex.idc.repo.migration.xml.domain.Column;
import org.springframework.util.StringUtils;

/**
 * DDL translator for MySQL repositories.
 */
public class MySQLDDLTranslator extends DDLTranslator {

    public MySQLDDLTranslator() {
    }

    /** Catalog is repository DB. */
    public String getCatalog() {
        return getRepositoryProperties().getDatabaseName();
    }

    public String escapeTableName(String schema, String tableName) {
        // As in the base class, a null or blank schema is left off.
        if (!StringUtils.hasText(schema)) {
            return "`" + tableName + "`";
        }
        return "`" + schema + "`.`" + tableName + "`";
    }

    public String escapeColumnName(String columnName) {
        // Backticks let reserved words be used as column names, but a backtick inside the name is
        // not escaped.
        return "`" + columnName + "`";
    }

    public boolean dropIndexRequiresTableName() {
        return true;
    }

    public String sqlConcatenate(String leftsql, String rightsql) {
        return "concat(" + leftsql + ", " + rightsql + ")";
    }


    public String getIndexColumnSize(Column column) {
        // MySql supports using only the given number of characters of a column for index
        if (column != null && column.getIndexColumnSize() != 0) {
            return "(" + column.getIndexColumnSize() + ")";
        }
        return "";
    }
}
