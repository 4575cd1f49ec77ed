package com.zaltadex.idc.repo.migration.ddl;

/**
 * DDL translator for Oracle repositories.
 */
public class OracleDDLTranslator extends DDLTranslator {

    public OracleDDLTranslator() {
    }

    /** Schema is the uppercase version of the user name. */
    public String getSchema() {
        // Schema comes from the login user, uppercased; a null user gives a null schema.
        String schema = getRepositoryProperties().getUser();
        if (schema != null) {
            schema = schema.toUpperCase();
        }
        return schema;
    }

    public boolean supportsTablespaces() {
        return true;
    }

    public String getTableSpaceQuery(String table) {
        // quote the table name as an SQL string literal
        String escapedTable = table == null ? null : table.replace("'", "''");
        return "SELECT tablespace_name FROM user_tables WHERE table_name = '" + escapedTable + "'";
    }

    public String sqlConcatenate(String leftsql, String rightsql) {
        // Uses the standard || operator, which joins any number of operands, unlike the base
        // CONCAT form.
        return leftsql + " || " + rightsql;
    }
}
