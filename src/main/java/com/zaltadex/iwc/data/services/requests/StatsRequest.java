/*
 * Describes a request for statistics of one SQL statement, keyed by its hash, over the base id and
 * range, with the statistic types wanted, supported time-slice intervals and a granularity limit.
 * Its setters return StatsRequest so calls can be chained after the constructor. Equality and
 * hashing treat the type set and interval array by content.
 */
package com.zaltadex.iwc.data.services.requests;

import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimit;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

public class StatsRequest extends DataRequest {

    private static final long serialVersionUID = -7310508444716563797L;

    /**
     * A primitive, so an unset hash reads as 0 and cannot be told apart from a real hash of 0.
     */
    private long sqlHash;

    private Set<SQLStatisticType> sqlStatisticTypes;

    private TimeSliceInterval[] supportedGranularities;

    private DataGranularityLimit dataGranularityLimit;

    public StatsRequest(int dbId, ZonedInterval dataRange) {
        super(dbId, dataRange);
    }

    public long getSqlHash() {
        return sqlHash;
    }

    public StatsRequest setSqlHash(long sqlHash) {
        this.sqlHash = sqlHash;

        return this;
    }

    public Set<SQLStatisticType> getSqlStatisticTypes() {
        return sqlStatisticTypes;
    }

    public StatsRequest setSqlStatisticTypes(Set<SQLStatisticType> sqlStatisticTypes) {
        this.sqlStatisticTypes = sqlStatisticTypes;

        return this;
    }

    public TimeSliceInterval[] getSupportedGranularities() {
        return supportedGranularities;
    }

    public StatsRequest setSupportedGranularities(TimeSliceInterval[] supportedGranularities) {
        // Copies the array so later edits to the caller's array leave this request unchanged; a
        // null argument throws NullPointerException when its length is read. The getter returns
        // the stored copy itself.
        this.supportedGranularities = Arrays.copyOf(supportedGranularities, supportedGranularities.length);

        return this;
    }

    public DataGranularityLimit getDataGranularityLimit() {
        return dataGranularityLimit;
    }

    public StatsRequest setDataGranularityLimit(DataGranularityLimit dataGranularityLimit) {
        this.dataGranularityLimit = dataGranularityLimit;

        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        if (!super.equals(obj)) return false;
        StatsRequest that = (StatsRequest) obj;
        // Set equality depends only on membership, so the order in which statistic types were
        // added does not matter.
        return sqlHash == that.sqlHash &&
                Objects.equals(sqlStatisticTypes, that.sqlStatisticTypes) &&
                Arrays.equals(supportedGranularities, that.supportedGranularities) &&
                Objects.equals(dataGranularityLimit, that.dataGranularityLimit);
    }

    @Override
    public int hashCode() {
        // Adding the array's content hash outside Objects.hash keeps hashCode in step with the
        // Arrays.equals check above.
        return 31 * Objects.hash(super.hashCode(), sqlHash, sqlStatisticTypes, dataGranularityLimit) + Arrays.hashCode(supportedGranularities);
    }

    @Override
    public String toString() {
        return "StatsRequest{" +
                "dbId=" + getDbId() +
                ", dataRange=" + getDataRange() +
                ", sqlHash=" + sqlHash +
                ", sqlStatisticTypes=" + sqlStatisticTypes +
                ", supportedGranularities=" + Arrays.toString(supportedGranularities) +
                ", dataGranularityLimit=" + dataGranularityLimit +
                '}';
    }
}
