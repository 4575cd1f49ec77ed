/*
 * Source of per-hour usage sets; the size of an hour end's set is the metered quantity. It also
 * computes hour boundaries and prunes and reloads stored usage data.
 */
package com.zaltadex.iwc.cloud.service;

import com.zaltadex.iwc.cloud.exception.UsageMeteringException;

import java.time.Instant;
import java.util.Set;

public interface UsageService {

    Instant getNextHourEndUTC(Instant now);

    /**
     * Callers meter the size of this set, so duplicate values count only once.
     */
    Set<Integer> getUsageData(Instant hourEndUTC) throws UsageMeteringException;

    /**
     * Hours of data to keep.
     */
    void cleanOldData(int maxHourAge);

    void loadPersistedUsageData(int lastHoursToLoad);

}
