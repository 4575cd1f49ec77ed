/*
 * Carries the inputs of one SQL search: a database id, a paging window of offset and limit, a
 * from/to time range, the search mode and text, and the ids to filter on per dimension. The
 * constructor stores each argument as given without checks, so null times, null text or a null map
 * pass through unchanged, and the dimension map is kept by reference.
 */
package com.telletix.dpa.findsql.domain;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Set;

public final class FindSqlSearchRequest {

    private final int dbId;

    private final int offset;
    private final int limit;
    private final OffsetDateTime from;
    private final OffsetDateTime to;
    private final FindSqlSearchMode findSqlSearchMode;
    private final String searchText;
    /**
     * Has the same type as FilteredDimensionDetails.getDimensions, so that map can be passed in
     * directly.
     */
    private final Map<FindSqlDimension, Set<Long>> dataDimensions;

    public FindSqlSearchRequest(int dbId,
                                int offset,
                                int limit,
                                OffsetDateTime from,
                                OffsetDateTime to,
                                FindSqlSearchMode findSqlSearchMode,
                                String searchText,
                                Map<FindSqlDimension, Set<Long>> dataDimensions) {
        this.dbId = dbId;
        this.offset = offset;
        this.limit = limit;
        this.from = from;
        this.to = to;
        this.findSqlSearchMode = findSqlSearchMode;
        this.searchText = searchText;
        this.dataDimensions = dataDimensions;
    }

    public int getDbId() {
        return dbId;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public OffsetDateTime getFrom() {
        return from;
    }

    public OffsetDateTime getTo() {
        return to;
    }

    public FindSqlSearchMode getFindSqlSearchMode() {
        return findSqlSearchMode;
    }

    public String getSearchText() {
        return searchText;
    }

    public Map<FindSqlDimension, Set<Long>> getDataDimensions() {
        return dataDimensions;
    }

    @Override
    public String toString() {
        // The search text is wrapped in single quotes so that an empty string or leading or
        // trailing spaces stay visible in the output.
        return "FindSqlSearchRequest{" +
                "dbId=" + dbId +
                ", offset=" + offset +
                ", limit=" + limit +
                ", from=" + from +
                ", to=" + to +
                ", findSqlSearchMode=" + findSqlSearchMode +
                ", searchText='" + searchText + '\'' +
                ", dataDimensions=" + dataDimensions +
                '}';
    }
}
