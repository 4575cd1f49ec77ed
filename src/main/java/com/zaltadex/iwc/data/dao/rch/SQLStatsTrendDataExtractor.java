/*
 * Reads rows of a timestamp column named categoryId followed by one column per statistic into
 * secondary data sets. On the first row it registers one secondary set per stat column from the
 * metadata. Every row then adds each stat's float at the row's millisecond time to its set. It
 * also records whether any value was above zero.
 */
package com.zaltadex.iwc.data.dao.rch;

import com.zaltadex.iwc.data.DataDimensionDataSet;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SQLStatsTrendDataExtractor extends AbstractDataDimensionDataExtractor {
    /**
     * -1 until the first row triggers initialize, so an empty result registers no sets.
     */
    private int numStats = -1;
    private boolean nonZeroValuesExist = false;
    private Calendar cal;

    public SQLStatsTrendDataExtractor(DataDimensionDataSet dataSet) {
        super(dataSet);
        this.cal = new GregorianCalendar();
    }

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        if (numStats == -1) {
            initialize(rs);
        }

        // Stats are read from column 2 on, so categoryId is expected to be column 1.
        long ms = rs.getTimestamp("categoryId", cal).getTime();

        for (int i = 0; i < numStats; i++) {
            float value = rs.getFloat(i + 2);
            this.getDataSet().addSecondaryDataSetDataPoint(i, ms, value);
            // Only values above zero set the flag; zero or negative values leave it false.
            if (value > 0) {
                nonZeroValuesExist = true;
            }
        }
    }

    public boolean getNonZeroStatValuesExist() {
        return this.nonZeroValuesExist;
    }

    private void initialize(ResultSet rs) throws SQLException {
        DataDimensionDataSet dataSet = getDataSet();
        ResultSetMetaData rsmd = rs.getMetaData();
        // Every column after the first is a stat, so 4 columns give numStats 3.
        this.numStats = rsmd.getColumnCount() - 1; // start with column 2
        for (int i = 0; i < numStats; i++) {
            // Columns 2..4 are registered with indexes 1..3, while processRow adds points with
            // 0-based indexes 0..2.
            dataSet.addSecondaryDataSet(rsmd.getColumnName(i + 2), i + 1);
        }
    }
}
