/*
 * Holds a database's identity, fixed at construction since there are no setters, plus a list
 * filled one entry at a time through addExcludedSql. The list starts empty and is never null.
 */
package com.zaltadex.iwc.rest.internal.sqlexclude.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A database with the SQL statements excluded from its trend charts.
 */
public class DatabaseExcludedSqlsDTO {
    private int databaseId;
    private String databaseName;
    private String databaseType;
    private final List<ExcludedSqlDTO> excludedSqls = new ArrayList<>();

    public DatabaseExcludedSqlsDTO(int databaseId, String databaseName, String databaseType) {
        this.databaseId = databaseId;
        this.databaseName = databaseName;
        this.databaseType = databaseType;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * The display name of the database type.
     */
    public String getDatabaseType() {
        return databaseType;
    }

    /**
     * Returns the live list, so adding to it directly also changes this object.
     */
    public List<ExcludedSqlDTO> getExcludedSqls() {
        return excludedSqls;
    }

    /**
     * Does no duplicate check; an entry added twice appears twice.
     */
    public void addExcludedSql(ExcludedSqlDTO excludedSql) {
        excludedSqls.add(excludedSql);
    }
}
