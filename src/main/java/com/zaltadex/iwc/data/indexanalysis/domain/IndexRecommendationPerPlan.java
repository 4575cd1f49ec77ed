/*
 * Mutable row tying a SQL statement and one of its plans to a table and a day, with a score. Every
 * field has a getter and a setter that returns this, so a row is built by chaining setters on the
 * no-argument constructor.
 */
package com.zaltadex.iwc.data.indexanalysis.domain;

import java.time.LocalDate;
import java.util.Objects;

public class IndexRecommendationPerPlan {
    /**
     * Fields left unset keep Java defaults: 0 for the numbers and null for the date and strings.
     */
    private int dbId;
    /**
     * A LocalDate, so the row carries a day with no time or zone.
     */
    private LocalDate date;
    private long sqlHash;
    private String sqlName;
    /**
     * Compared with Objects.equals in equals, so null is allowed and two nulls match.
     */
    private String oracleSqlId;
    private long planHash;
    private long sqlScore;
    /**
     * The numeric table id sits beside the database, schema and table names, which are set
     * independently; nothing here checks that they agree.
     */
    private long fqTableId;
    private String databaseName;
    private String schemaName;
    private String tableName;

    public int getDbId() {
        return dbId;
    }

    /**
     * Each setter returns this, e.g. new
     * IndexRecommendationPerPlan().setDbId(7).setSqlHash(99L).setPlanHash(5L).
     */
    public IndexRecommendationPerPlan setDbId(int dbId) {
        this.dbId = dbId;
        return this;
    }

    public LocalDate getDate() {
        return date;
    }

    public IndexRecommendationPerPlan setDate(LocalDate date) {
        this.date = date;
        return this;
    }

    public long getSqlHash() {
        return sqlHash;
    }

    public IndexRecommendationPerPlan setSqlHash(long sqlHash) {
        this.sqlHash = sqlHash;
        return this;
    }

    public String getSqlName() {
        return sqlName;
    }

    public IndexRecommendationPerPlan setSqlName(String sqlName) {
        this.sqlName = sqlName;
        return this;
    }

    public String getOracleSqlId() {
        return oracleSqlId;
    }

    public IndexRecommendationPerPlan setOracleSqlId(String oracleSqlId) {
        this.oracleSqlId = oracleSqlId;
        return this;
    }

    public long getPlanHash() {
        return planHash;
    }

    public IndexRecommendationPerPlan setPlanHash(long planHash) {
        this.planHash = planHash;
        return this;
    }

    public long getSqlScore() {
        return sqlScore;
    }

    public IndexRecommendationPerPlan setSqlScore(long sqlScore) {
        this.sqlScore = sqlScore;
        return this;
    }

    public long getFqTableId() {
        return fqTableId;
    }

    public IndexRecommendationPerPlan setFqTableId(long fqTableId) {
        this.fqTableId = fqTableId;
        return this;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public IndexRecommendationPerPlan setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public IndexRecommendationPerPlan setSchemaName(String schemaName) {
        this.schemaName = schemaName;
        return this;
    }

    public String getTableName() {
        return tableName;
    }

    public IndexRecommendationPerPlan setTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    /**
     * Compares all eleven fields through the getters: numbers with ==, and the date and strings
     * with Objects.equals, so nulls on both sides count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IndexRecommendationPerPlan that = (IndexRecommendationPerPlan) o;
        return getDbId() == that.getDbId() && getSqlHash() == that.getSqlHash() &&
                getPlanHash() == that.getPlanHash() && getSqlScore() == that.getSqlScore() &&
                getFqTableId() == that.getFqTableId() && Objects.equals(getDate(), that.getDate()) &&
                Objects.equals(getSqlName(), that.getSqlName()) &&
                Objects.equals(getOracleSqlId(), that.getOracleSqlId()) &&
                Objects.equals(getDatabaseName(), that.getDatabaseName()) &&
                Objects.equals(getSchemaName(), that.getSchemaName()) &&
                Objects.equals(getTableName(), that.getTableName());
    }

    /**
     * Hashes the same eleven fields as equals, so the hash changes whenever a setter changes a
     * field; a row held in a HashSet or used as a HashMap key must not be changed.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getDbId(), getDate(), getSqlHash(), getSqlName(), getOracleSqlId(), getPlanHash(), getSqlScore(),
                getFqTableId(), getDatabaseName(), getSchemaName(), getTableName());
    }

    /**
     * Prints every field; string fields are wrapped in single quotes, and a null prints as null
     * inside them.
     */
    @Override
    public String toString() {
        return "IndexRecommendationPerPlan{" +
                "dbId=" + dbId +
                ", date=" + date +
                ", sqlHash=" + sqlHash +
                ", sqlName='" + sqlName + '\'' +
                ", oracleSqlId='" + oracleSqlId + '\'' +
                ", planHash=" + planHash +
                ", sqlScore=" + sqlScore +
                ", fqTableId=" + fqTableId +
                ", databaseName='" + databaseName + '\'' +
                ", schemaName='" + schemaName + '\'' +
                ", tableName='" + tableName + '\'' +
                '}';
    }
}
