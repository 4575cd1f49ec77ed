/*
 * Converts an IndexAdvice into a response object. The constructor copies the id, score, status and
 * wait time, and trims the database, schema and table names. It then wraps each advice-data entry
 * in an IndexAdviceDataDTO and sorts that list by type. The getters expose these three names as
 * getDatabase, getSchema and getTable rather than under the field names.
 */
package com.zaltadex.iwc.rest.internal.indexanalysis.domain;

import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexAdvice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class IndexAdviceDTO {

    private long fqId;
    private AlarmLevel status;
    private double score;
    private String databaseName;
    private String schemaName;
    private String tableName;
    private int waitTimeSeconds;
    private List<IndexAdviceDataDTO> indexAdviceData = new ArrayList<>();

    public IndexAdviceDTO(IndexAdvice indexAdvice) {
        this.fqId = indexAdvice.getFqId();
        // trim() is called with no null check, so the source must supply non-null database, schema
        // and table names, or construction throws NullPointerException.
        this.databaseName = indexAdvice.getDatabase().trim();
        this.schemaName = indexAdvice.getSchema().trim();
        this.tableName = indexAdvice.getTable().trim();
        this.score = indexAdvice.getScore();
        this.status = indexAdvice.getStatus();
        this.waitTimeSeconds = indexAdvice.getWaitTimeSeconds();
        // Entries are appended through addAdvice in source order, which the sort below then
        // rearranges.
        indexAdvice.getIndexAdviceData()
                .stream()
                .map(IndexAdviceDataDTO::new).forEach(this::addAdvice);
        // Sorts by ascending numeric type. List.sort is stable, so entries with the same type keep
        // their source order.
        this.indexAdviceData.sort(Comparator.comparing(IndexAdviceDataDTO::getType));
    }

    public long getFqId() {
        return fqId;
    }

    public AlarmLevel getStatus() {
        return status;
    }

    public double getScore() {
        return score;
    }

    public String getDatabase() {
        return databaseName;
    }

    public String getSchema() {
        return schemaName;
    }

    public String getTable() {
        return tableName;
    }

    public int getWaitTimeSeconds() {
        return waitTimeSeconds;
    }

    public List<IndexAdviceDataDTO> getIndexAdviceData() {
        return indexAdviceData;
    }

    private void addAdvice(IndexAdviceDataDTO adviceData) {
        indexAdviceData.add(adviceData);
    }
}
