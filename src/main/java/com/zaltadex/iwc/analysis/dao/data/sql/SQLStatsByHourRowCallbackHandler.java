/*
 * Row callback for the per-hour statistics query. It reads column 1 as an int hour number and
 * column i+2 as statTypes[i]. It converts those values into SQLStatisticValue objects through
 * AnalysisUtils and stores the resulting map under that hour in the shared result map. The query's
 * select list must follow this same column order.
 */
package com.zaltadex.iwc.analysis.dao.data.sql;

import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.analysis.utils.AnalysisUtils;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.RowCallbackHandler;

public class SQLStatsByHourRowCallbackHandler implements RowCallbackHandler {
    private Map<Integer, Map<SQLStatisticType, SQLStatisticValue>> resultMap;
    private SQLStatisticType[] statTypes;

    public SQLStatsByHourRowCallbackHandler(Map<Integer, Map<SQLStatisticType, SQLStatisticValue>> outerMap,
            SQLStatisticType[] statTypes) {
        super();
        this.resultMap = outerMap;
        this.statTypes = statTypes;
    }

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        // DATEHOUR is always 1st column
        int hourNumber = rs.getInt(1);
        // A new map for each row, so every hour gets its own values.
        Map<SQLStatisticType, Double> typeValues = new HashMap<SQLStatisticType, Double>();
        for (int i = 0; i < statTypes.length; i++) {
            double theValue = rs.getDouble(i + 2); // +2 is to accommodate
                                                    // skipping over the HOUR
                                                    // number
            typeValues.put(statTypes[i], theValue);
        }
        Map<SQLStatisticType, SQLStatisticValue> rval = AnalysisUtils.getSQLStatisticValueMap(typeValues);
        // A repeated hour number replaces the earlier entry, which is why the query groups by
        // hour.
        resultMap.put(hourNumber, rval);
    }
}
