/*
 * Carries one excluded SQL statement for JSON output: its numeric hash, SQL ID, name, text and
 * exclusion date, with the date kept as a plain string and never parsed.
 */
package com.zaltadex.iwc.rest.internal.sqlexclude.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Null and empty string fields are left out of the serialized JSON, so a statement without a name
 * or text yields no such keys.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ExcludedSqlDTO {
    private long hash;
    private String oracleSqlId;
    private String name;
    private String sqlText;
    private String exclusionDate;

    /**
     * No-argument constructor lets Jackson create the object and then fill it through the setters.
     */
    public ExcludedSqlDTO() {
    }

    public ExcludedSqlDTO(long hash, String oracleSqlId, String name, String sqlText, String exclusionDate) {
        this.hash = hash;
        this.oracleSqlId = oracleSqlId;
        this.name = name;
        this.sqlText = sqlText;
        this.exclusionDate = exclusionDate;
    }

    public long getHash() {
        return hash;
    }

    public void setHash(long hash) {
        this.hash = hash;
    }

    public String getOracleSqlId() {
        return oracleSqlId;
    }

    public void setOracleSqlId(String oracleSqlId) {
        this.oracleSqlId = oracleSqlId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSqlText() {
        return sqlText;
    }

    public void setSqlText(String sqlText) {
        this.sqlText = sqlText;
    }

    public String getExclusionDate() {
        return exclusionDate;
    }

    public void setExclusionDate(String exclusionDate) {
        this.exclusionDate = exclusionDate;
    }
}
