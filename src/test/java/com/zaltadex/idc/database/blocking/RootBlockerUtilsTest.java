package com.zaltadex.idc.database.blocking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zaltadex.idc.database.blocking.domain.BlockingRow;
import com.zaltadex.idc.database.blocking.domain.RootBlockerDimensionTime;
import com.zaltadex.idc.trending.service.impl.BlockingDimensionType;
import com.zaltadex.idc.trending.service.impl.BlockingSummarizationUtils;
import com.zaltadex.idc.trending.service.impl.SummaryType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RootBlockerUtilsTest {

    /**
     * Each row has only an SQL dimension, keyed by the given hash.
     */
    private static BlockingRow row(Long bler, Long blee, long sqlHash, double waitSecs) {
        Map<BlockingDimensionType, Long> values = new HashMap<>();
        values.put(BlockingDimensionType.SQL, sqlHash);
        return new BlockingRow(bler, blee, values, waitSecs);
    }

    private static RootBlockerDimensionTime find(List<RootBlockerDimensionTime> times, BlockingDimensionType type, long id) {
        return times.stream().filter(t -> t.getType() == type && t.getId() == id).findFirst().orElse(null);
    }

    @Test
    void blockedWaitIsChargedToTheRootOfEachBlockingChain() {
        // As the quick poll records them: a session blocking others carries the relationship id in
        // BLER, the sessions it blocks carry it in BLEE; a blocker that was idle is -session id.
        List<BlockingRow> sample1 = List.of(
                row(100L, null, 1L, 2.0),   // root blocker, running SQL 1
                row(101L, 100L, 2L, 3.0),   // blocked by the root and blocking another session
                row(null, 101L, 3L, 4.0),   // blocked by the one above
                row(null, -57L, 4L, 1.5));  // blocked by an idle session
        List<BlockingRow> sample2 = List.of(
                row(200L, null, 1L, 1.0),
                row(null, 200L, 5L, 0.5));

        List<RootBlockerDimensionTime> first = RootBlockerUtils.getRootBlockerDimensionTimeList(sample1);
        assertEquals(2, first.size());
        RootBlockerDimensionTime sql1 = find(first, BlockingDimensionType.SQL, 1L);
        // Impact 3.0 + 4.0 = 7.0 is the wait of every session under root 100, including the one
        // blocked only indirectly. Blocking time 2.0 is the root row's own wait.
        assertEquals(7.0, sql1.getImpactTime(), 1e-9);
        assertEquals(2.0, sql1.getBlockingTime(), 1e-9);
        RootBlockerDimensionTime idle = find(first, BlockingDimensionType.IDLE_BLOCKER, BlockingDimensionType.IDLE_BLOCKER.getHashCode());
        // Waits of sessions blocked by an idle session (negative BLEE) collect under one
        // IDLE_BLOCKER entry, keyed by its hash code.
        assertEquals(1.5, idle.getImpactTime(), 1e-9);
        // SQL 2 sits in the middle of the chain, not at its root, so it gets no entry.
        assertNull(find(first, BlockingDimensionType.SQL, 2L));

        // The summarizer adds up the sub-intervals' root blockers.
        List<RootBlockerDimensionTime> combined = BlockingSummarizationUtils.combineRootBlockerDimTimeList(
                List.of(first, RootBlockerUtils.getRootBlockerDimensionTimeList(sample2)));
        assertEquals(2, combined.size());
        // Entries are merged by dimension and id across sub-intervals, even though the
        // relationship ids differ (100 and 200): impact 7.0 + 0.5 = 7.5, blocking 2.0 + 1.0 = 3.0.
        assertEquals(7.5, find(combined, BlockingDimensionType.SQL, 1L).getImpactTime(), 1e-9);
        assertEquals(3.0, find(combined, BlockingDimensionType.SQL, 1L).getBlockingTime(), 1e-9);
    }

    @Test
    void manyBlockingRowsSplitTheSummaryIntervalIntoWholeMinutes() {
        // With no rows, the sub-interval is the whole hour.
        assertEquals(3600000L, BlockingSummarizationUtils.getSubIntervalTimeInMillis(0, SummaryType.HOUR));
        // 120000 rows in an hour: three parts of 20 minutes
        long subInterval = BlockingSummarizationUtils.getSubIntervalTimeInMillis(120000, SummaryType.HOUR);
        // 1200000 ms is 20 minutes.
        assertEquals(1200000L, subInterval);
        assertEquals(3, BlockingSummarizationUtils.getSubIntervalStartEndTimeList(0L, 3600000L, subInterval).size());
        // The last sub-interval ends exactly at the end of the hour.
        assertEquals(3600000L, BlockingSummarizationUtils.getSubIntervalStartEndTimeList(0L, 3600000L, subInterval).get(2)[1].getTime());
    }
}
