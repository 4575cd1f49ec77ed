/*
 * Turns each row into a trend point whose value is the total divided by the execution count,
 * stamped with the categoryid timestamp in milliseconds, with series name and id, no sort value,
 * and details from columns past five base columns.
 */
package com.zaltadex.iwc.data.dao.rch;

import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataPointDetails;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TrendDataPerExecExtractor extends AbstractDataDimensionDataExtractor {
    /**
     * Passed to getTimestamp so the driver has a time zone to interpret the stored value; a
     * default GregorianCalendar carries the JVM's default zone.
     */
    private final Calendar cal = new GregorianCalendar();

    public TrendDataPerExecExtractor(DataDimension primaryDimension, DataDimension secondaryDimension) {
        super(primaryDimension, secondaryDimension);
    }

    @Override
    protected int getNumberOfBaseColumns() {
        // Five base columns, so the sixth column onward becomes details.
        return 5;
    }

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        DataPointDetails details = processAdditionalColumns(rs);
        float execs = rs.getFloat("value_execs");
        float value;
        // Zero executions give 0 instead of the infinity or NaN that float division by zero would
        // produce; otherwise value 50 with 4 execs gives 12.5.
        if (execs == 0) {
            value = 0;
        }
        else {
            value = rs.getFloat("value") / execs;
        }

        getDataSet().addTrendDataPoint(
                rs.getTimestamp("categoryid", cal).getTime(),
                rs.getString("series"),
                rs.getString("seriesid"),
                value,
                null, details);
    }
}
