/*
 * Holds the index advice for one table. The table identity goes to the TableObject superclass,
 * while score and status come in through the constructor, the wait time through a setter, and
 * IndexAdviceData entries are appended one at a time.
 */
package com.zaltadex.iwc.data.indexanalysis.domain;

import com.zaltadex.iwc.alarms.AlarmLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class IndexAdvice extends TableObject {

    /**
     * status is the only constructor value that can be replaced later; score stays final.
     */
    private AlarmLevel status;
    private final double score;
    /**
     * Stays 0 until setWaitTimeSeconds is called.
     */
    private int waitTimeSeconds;
    private final List<IndexAdviceData> indexAdviceData = new ArrayList<>();

    public IndexAdvice(final long fqId, final String database, final String schema, final String table, final double score,
                       final AlarmLevel status) {
        super(fqId, database, schema, table);
        this.status = status;
        this.score = score;
    }

    public AlarmLevel getStatus() {
        return status;
    }

    public void setStatus(AlarmLevel status) {
        this.status = status;
    }

    public double getScore() {
        return score;
    }

    public void addAdvice(final IndexAdviceData indexAdviceData) {
        this.indexAdviceData.add(indexAdviceData);
    }

    public void setWaitTimeSeconds(int waitTimeSeconds) {
        this.waitTimeSeconds = waitTimeSeconds;
    }

    public int getWaitTimeSeconds() {
        return waitTimeSeconds;
    }

    /**
     * Returns the live list, so a caller's changes show in this object and in equals.
     */
    public List<IndexAdviceData> getIndexAdviceData() {
        return indexAdviceData;
    }

    /**
     * Two advices are equal only if the superclass fields match and status, score, wait time and
     * the advice entries, in order, all agree; a subclass instance is never equal, since the
     * classes must match.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        final IndexAdvice that = (IndexAdvice) o;
        return waitTimeSeconds == that.waitTimeSeconds && Double.compare(that.score, score) == 0 &&
                Objects.equals(indexAdviceData, that.indexAdviceData) && Objects.equals(status, that.status);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), status, score, waitTimeSeconds, indexAdviceData);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" +
                "fqId=" + getFqId() +
                ", databaseName='" + getDatabase() + '\'' +
                ", schemaName='" + getSchema() + '\'' +
                ", tableName='" + getTable() + '\'' +
                ", score=" + score +
                ", status=" + status +
                ", waitTimeSeconds=" + waitTimeSeconds +
                ", indexAdviceData=" + indexAdviceData +
                "] ";
    }
}
