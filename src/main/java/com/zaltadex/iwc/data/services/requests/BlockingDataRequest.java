/*
 * Builds a request that copies every field of a wait-time request through its chained setters and
 * adds one flag, forceToUseDetailData. The flag takes part in equality, hashing and the text form,
 * so two otherwise identical requests differ when only the flag differs.
 */
package com.zaltadex.iwc.data.services.requests;

import java.util.Arrays;
import java.util.Objects;

public class BlockingDataRequest extends WaitTimeRequest {

    private static final long serialVersionUID = -5745286088090430571L;

    /**
     * Set only in the constructor; false when the one-argument constructor is used.
     */
    private final boolean forceToUseDetailData;

    public BlockingDataRequest(WaitTimeRequest waitTimeRequest) {
        this(waitTimeRequest, false);
    }

    /**
     * The source must have a non-null dbId, since it is unboxed for the int constructor, and
     * non-null supported granularities, since setSupportedGranularities reads the array length;
     * the array is copied, not shared.
     */
    public BlockingDataRequest(WaitTimeRequest waitTimeRequest, boolean useDetailData) {
        super(waitTimeRequest.getDbId(), waitTimeRequest.getDataRange());
        // Each setter returns WaitTimeRequest, which lets the chain run; a field added to
        // WaitTimeRequest is lost here unless it is copied too.
        setTopN(waitTimeRequest.getTopN())
            .setDimension(waitTimeRequest.getDimension())
            .setSecondaryDimension(waitTimeRequest.getSecondaryDimension())
            .setSqlHash(waitTimeRequest.getSqlHash())
            .setComputeTotalWaitTime(waitTimeRequest.isComputeTotalWaitTime())
            .setSupportedGranularities(waitTimeRequest.getSupportedGranularities())
            .setDataGranularityLimit(waitTimeRequest.getDataGranularityLimit());

        forceToUseDetailData = useDetailData;
    }

    public boolean isForceToUseDetailData() {
        return forceToUseDetailData;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The exact-class check means a BlockingDataRequest never equals the WaitTimeRequest it
        // was built from.
        if (obj == null || getClass() != obj.getClass()) return false;
        if (!super.equals(obj)) return false;
        BlockingDataRequest that = (BlockingDataRequest) obj;
        return forceToUseDetailData == that.forceToUseDetailData;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), forceToUseDetailData);
    }

    @Override
    public String toString() {
        return "BlockingDataRequest{" +
                "dbId=" + getDbId() +
                ", dataRange=" + getDataRange() +
                ", topN=" + getTopN() +
                ", dimension=" + getDimension() +
                ", secondaryDimension=" + getSecondaryDimension() +
                ", sqlHash=" + getSqlHash() +
                ", computeTotalWaitTime=" + isComputeTotalWaitTime() +
                ", supportedGranularities=" + Arrays.toString(getSupportedGranularities()) +
                ", dataGranularityLimit=" + getDataGranularityLimit() +
                ", forceToUseDetailData=" + forceToUseDetailData +
                '}';
    }
}
