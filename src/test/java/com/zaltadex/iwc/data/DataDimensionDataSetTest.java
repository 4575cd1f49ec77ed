/*
 * Adds three timed points across two SQL statements and two waits, and checks the total time is
 * their sum.
 */
package com.zaltadex.iwc.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DataDimensionDataSetTest {

    @Test
    void theTotalTimeIsTheSumOfAllValuesWhenReadFirst() {
        DataDimensionDataSet dataSet = new DataDimensionDataSet(DataDimension.SQL, DataDimension.WAIT);
        dataSet.addDataPoint("select 1", "1", "CPU", "10", 2f);
        dataSet.addDataPoint("select 1", "1", "Disk read", "11", 3f);
        dataSet.addDataPoint("select 2", "2", "CPU", "10", 5f);

        // 2 + 3 + 5 = 10, read as the first query on the set.
        assertEquals(10f, dataSet.getTotalTime(), 0.001f);
    }
}
