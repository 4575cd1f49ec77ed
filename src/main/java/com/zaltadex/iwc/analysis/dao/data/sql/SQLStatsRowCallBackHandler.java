/*
 * Row callback for the single-row statistics sum. It reads column i+1 as statTypes[i], converts
 * the values through AnalysisUtils, and appends every resulting SQLStatisticValue to the shared
 * list, so the columns must follow the statTypes order.
 */
package com.zaltadex.iwc.analysis.dao.data.sql;

import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.analysis.utils.AnalysisUtils;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowCallbackHandler;

public class SQLStatsRowCallBackHandler implements RowCallbackHandler {
    private List<SQLStatisticValue> resultList;
    private SQLStatisticType[] statTypes;

    public SQLStatsRowCallBackHandler(List<SQLStatisticValue> results, SQLStatisticType[] statTypes) {
        super();
        this.resultList = results;
        this.statTypes = statTypes;
    }

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        Map<SQLStatisticType, Double> typeValues = new HashMap<SQLStatisticType, Double>();
        for (int i = 0; i < statTypes.length; i++) {
            // For a SQL NULL sum, such as a window with no data, getDouble returns 0.0.
            double theValue = rs.getDouble(i + 1);
            typeValues.put(statTypes[i], theValue);
        }
        Map<SQLStatisticType, SQLStatisticValue> rval = AnalysisUtils.getSQLStatisticValueMap(typeValues);
        // Values are appended in the returned map's iteration order, not in statTypes order.
        resultList.addAll(rval.values());
    }
}
