/*
 * Base for row-callback extractors that fill a DataDimensionDataSet, either built here from a
 * primary and a secondary dimension or passed in ready-made. Subclasses read their fixed columns
 * in processRow and may call processAdditionalColumns, which on its first call reads the
 * result-set metadata to learn the names of the columns past the base count. On that and every
 * later row it turns those extra columns into a DataPointDetails of name/value pairs. The column
 * count and names are cached in fields shared by all rows, so one instance expects one result
 * shape. The base count is 6 unless a subclass overrides getNumberOfBaseColumns.
 */
package com.zaltadex.iwc.data.dao.rch;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.DataPointDetails;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Abstract class for extracting into {@link DataDimensionDataSet}
 */
public abstract class AbstractDataDimensionDataExtractor implements IgniteDataExtractor {
    private DataDimensionDataSet dataSet;
    /**
     * -1 means the metadata has not been read yet; 0 means there are no extra columns, after which
     * processAdditionalColumns returns null without touching the row.
     */
    private int numAdditionalDataColumns = -1;
    private String[] additionalDataColumnNames;
    /**
     * Stays 0 unless extraction finds at least one extra column, then holds the 1-based index of
     * the last column.
     */
    private int lastColIndex = 0;

    protected AbstractDataDimensionDataExtractor(DataDimension primaryDimension,
            DataDimension secondaryDimension) {
        dataSet = new DataDimensionDataSet(primaryDimension, secondaryDimension);
    }

    protected AbstractDataDimensionDataExtractor(DataDimensionDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataDimension getPrimaryDimension() {
        return dataSet.getPrimaryDimension();
    }

    public DataDimension getSecondaryDimension() {
        return dataSet.getSecondaryDimension();
    }

    protected int getNumberOfAdditionalDataColumns() {
        return numAdditionalDataColumns;
    }

    /**
     * i is 0-based over the extra columns, so i = 0 names the first column after the base columns.
     */
    protected String getAdditionalDataColumnName(int i) {
        return additionalDataColumnNames[i];
    }

    protected int getLastColumnIndex() {
        return lastColIndex;
    }

    /**
     * The trend extractors override this with 5, which shifts where the extra columns begin.
     */
    protected int getNumberOfBaseColumns() {
        return 6;
    }

    /**
     * Checks to see if there are any columns beyond the base columns in the result set and
     * if so returns those in a DataPointDetails object, or null if there are none
     */
    protected DataPointDetails processAdditionalColumns(ResultSet rs) throws SQLException {
        if (numAdditionalDataColumns == 0) {
            return null;
        }
        if (numAdditionalDataColumns == -1) {
            extractAdditionalDataColumnNames(rs);
        }

        DataPointDetails dpd = new DataPointDetails();
        int i = 0;
        // c walks the 1-based result columns while i walks the names array; with 8 columns and 6
        // base, c runs 7..8 and i runs 0..1.
        for (int c = getNumberOfBaseColumns() + 1; c <= getLastColumnIndex(); c++, i++) {
            String s = rs.getString(c);
            String value = null;
            // Null or empty text becomes "Not Available"; any other text goes through
            // StringUtils.formatNumber with 8 as its second argument.
            if (s == null || s.isEmpty()) {
                value = "Not Available";
            } else {
                value = StringUtils.formatNumber(s, 8);
            }
            dpd.addDataPointDetail(getAdditionalDataColumnName(i), value);
        }
        return dpd;
    }

    protected void extractAdditionalDataColumnNames(ResultSet rs) throws SQLException {
        // check meta-data for # of columns
        ResultSetMetaData rsmd = rs.getMetaData();
        int nc = rsmd.getColumnCount();
        // Math.max clamps short results to 0, for example 4 columns with 6 base gives 0 rather
        // than -2, which also marks the metadata as read.
        numAdditionalDataColumns = Math.max(
                0,
                (nc - getNumberOfBaseColumns()));

        if (numAdditionalDataColumns > 0) {

            // Only set when extra columns exist, so the loop in processAdditionalColumns never
            // runs off the end.
            lastColIndex = nc;

            additionalDataColumnNames = new String[numAdditionalDataColumns];
            int i = 0;
            for (int c = getNumberOfBaseColumns() + 1; c <= nc; c++, i++) {
                // Uses the column name rather than the label, so an AS alias may not be what
                // appears as the detail name.
                additionalDataColumnNames[i] = rsmd.getColumnName(c);
            }
        }
    }

    public DataDimensionDataSet getDataSet() {
        return dataSet;
    }
}
