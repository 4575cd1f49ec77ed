/*
 * Calls BlockingDaoImpl's getTopN and then updateRank through reflection on two records with the
 * same time, and expects rank 0 for the larger value and rank 1 for the other.
 */
package com.zaltadex.iwc.data.timeseries.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltadex.iwc.data.timeseries.Record;

import java.lang.reflect.Method;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class BlockingDaoImplTest {

    @Test
    void theLargestRootBlockerFromDetailDataKeepsRankZero() throws Exception {
        ZonedDateTime time = ZonedDateTime.parse("2024-01-01T10:00:00Z");
        // Both records share one timestamp, so only their values, 9 against 5, can decide which
        // one ranks first.
        List<Record> records = List.of(new Record().setTime(time).setId("small").setValue(5),
                new Record().setTime(time).setId("large").setValue(9));
        BlockingDaoImpl dao = new BlockingDaoImpl();
        // getDeclaredMethod finds the method whatever its access, and setAccessible lets invoke
        // call it from outside the class.
        Method getTopN = BlockingDaoImpl.class.getDeclaredMethod("getTopN", List.class, int.class);
        getTopN.setAccessible(true);
        Method updateRank = BlockingDaoImpl.class.getDeclaredMethod("updateRank", List.class);
        updateRank.setAccessible(true);

        @SuppressWarnings("unchecked")
        List<Record> topN = (List<Record>) getTopN.invoke(dao, records, 2);
        updateRank.invoke(dao, topN);

        for (Record r : topN) {
            // The record's id is the failure message, so a wrong rank names its record.
            assertEquals("large".equals(r.getId()) ? 0d : 1d, r.getRank(), r.getId());
        }
    }
}
