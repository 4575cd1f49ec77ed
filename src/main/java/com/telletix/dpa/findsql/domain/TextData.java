package com.telletix.dpa.findsql.domain;

import com.telletix.dpa.findsql.utils.FindSqlUtils;

import java.util.Objects;

/**
 * Class for representing SQL text data.
 * This is a simple POJO so should not hold its own logic. Utilities are provided to its builder.
 */
public final class TextData {
    /**
     * sqlText is not part of equals and hashCode. Two instances with the same hash, id, name and
     * procedure are equal even when their text differs.
     */
    private final long sqlHash;
    private final String sqlText;
    private final String oracleId;

    // sqlName can be updated after construction
    private String sqlName;
    private final String procedureName;
    private final int numberOfTextUpdates;

    public TextData(long sqlHash,
                    String sqlText,
                    String sqlName,
                    String oracleId,
                    String procedureName,
                    int numberOfTextUpdates
    ) {
        this.sqlHash = sqlHash;
        this.sqlText = sqlText;
        this.sqlName = sqlName;
        this.oracleId = oracleId;
        this.procedureName = procedureName;
        this.numberOfTextUpdates = numberOfTextUpdates;
    }

    public long getSqlHash() {
        return sqlHash;
    }

    public String getSqlText() {
        return sqlText;
    }

    /**
     * Null is returned as an empty string. The same applies to oracleId and procedureName, so a
     * stored null and "" look the same to getter callers but not to equals.
     */
    public String getSqlName() {
        return sqlName == null ? "" : sqlName;
    }

    public void setSqlName(String sqlName) {
        this.sqlName = sqlName;
    }

    public String getOracleId() {
        return oracleId == null ? "" : oracleId;
    }

    public String getProcedureName() {
        return procedureName == null ? "" : procedureName;
    }

    public int getNumberOfTextUpdates() {
        return numberOfTextUpdates;
    }

    @Override
    public String toString() {
        return "TextData{" +
                "sqlHash=" + sqlHash +
                ", sqlText='" + sqlText + '\'' +
                ", oracleId='" + oracleId + '\'' +
                ", sqlName='" + sqlName + '\'' +
                ", procedureName='" + procedureName + '\'' +
                ", numberOfTextUpdates='" + numberOfTextUpdates + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TextData textData = (TextData) o;
        // The raw fields are compared here, not the getters, so a null and "" are not equal.
        return sqlHash == textData.sqlHash && Objects.equals(oracleId, textData.oracleId) && Objects.equals(procedureName, textData.procedureName) && Objects.equals(sqlName, textData.sqlName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sqlHash, oracleId, sqlName, procedureName);
    }

    public static Builder builder(long sqlHash) {
        return new Builder(sqlHash);
    }

    /**
     * Builder for TextData
     * The flow is in 3 steps:
     * 1. Sql fragments are appended to create the complete sql text
     * 2. The trim marks within the text ('statementStart', 'statementEnd') are set
     * 3. withX methods are called to set the other fields; build() trims the sql text
     */
    public static class Builder {
        private long sqlHash;
        private StringBuilder sqlText;
        private String sqlName;
        private String oracleId;
        private String procedureName;
        private Integer statementStart;
        private Integer statementEnd;
        private int numberOfTextUpdates;

        public Builder(long sqlHash) {
            this.sqlHash = sqlHash;
            this.sqlText = new StringBuilder();
        }

        /**
         * Appends the argument to sqlText
         *
         * @param sqlText fragment of sql text
         * @return builder instance
         */
        public Builder appendSqlText(String sqlText) {
            this.sqlText.append(sqlText);
            return this;
        }

        /**
         * Sets the sql name. If the name is not null, it will override the current sql name.
         *
         * @param sqlName the name of the sql statement
         * @return builder instance
         */
        public Builder withSqlName(String sqlName) {
            // Null is ignored so that repeated calls do not erase a name already set. The last
            // non-null value wins.
            if (sqlName != null) {
                this.sqlName = sqlName;
            }
            return this;
        }

        public Builder withOracleId(String oracleId) {
            if (oracleId != null) {
                this.oracleId = oracleId;
            }
            return this;
        }

        public Builder withProcedureName(String procedureName) {
            if (procedureName != null) {
                this.procedureName = procedureName;
            }
            return this;
        }

        public Builder withStatementStart(Integer statementStart) {
            this.statementStart = statementStart;
            return this;
        }

        public Builder withStatementEnd(Integer statementEnd) {
            this.statementEnd = statementEnd;
            return this;
        }

        public Builder withNumberOfTextUpdates(int numberOfTextUpdates) {
            this.numberOfTextUpdates = numberOfTextUpdates;
            return this;
        }

        /**
         * Trimming happens only here, after every fragment has been appended, because the trim
         * marks refer to positions in the complete text.
         */
        public TextData build() {
            return new TextData(
                    sqlHash,
                    FindSqlUtils.getTrimmedSqlText(sqlText, statementStart, statementEnd),
                    sqlName,
                    oracleId,
                    procedureName,
                    numberOfTextUpdates
            );
        }
    }
}
