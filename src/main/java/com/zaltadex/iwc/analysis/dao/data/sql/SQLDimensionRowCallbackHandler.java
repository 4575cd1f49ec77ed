package com.zaltadex.iwc.analysis.dao.data.sql;

import com.zaltadex.iwc.analysis.problem.data.DimensionItem;
import com.zaltadex.iwc.data.DataDimension;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.RowCallbackHandler;

/*
 * Callback handler for the SQL/dimension wait time query.  This has to handle wait times
 * for each dimension and SQL hash.
 */
public class SQLDimensionRowCallbackHandler implements RowCallbackHandler {
    private Map<String, Map<DataDimension, Map<String, DimensionItem>>> resultMap;

    private DataDimension[] dimensions;
    private DataDimension dimension;

    public SQLDimensionRowCallbackHandler(Map<String, Map<DataDimension, Map<String, DimensionItem>>> resultMap,
            DataDimension[] dimensions) {
        super();
        this.resultMap = resultMap;
        this.dimensions = dimensions;
    }

    @Override
    public void processRow(ResultSet rs) throws SQLException {
        // SQL hash is always 1st column
        String sqlHash = rs.getString("IZHO");
        // A row's wait time is added to one item in every dimension, so each dimension's total
        // covers the whole of the SQL's wait time.
        double waitTime = rs.getDouble("WAITTIME");

        // For each SQL hash there will be a dimension map with all the
        // dimensions which have all the dimension item values for that SQL
        Map<DataDimension, Map<String, DimensionItem>> dimensionMap = resultMap.get(sqlHash);
        if (null == dimensionMap) {
            dimensionMap = new HashMap<DataDimension, Map<String, DimensionItem>>();
            resultMap.put(sqlHash, dimensionMap);
        }

        for (int i = 0; i < dimensions.length; i++) {
            // This is kept in a field, not a local, so sharing an instance between threads is
            // unsafe.
            dimension = dimensions[i];

            Map<String, DimensionItem> itemMap = dimensionMap.get(dimension);
            if (null == itemMap) {
                itemMap = new HashMap<String, DimensionItem>();
                dimensionMap.put(dimension, itemMap);
            }

            // This relies on the select order: IZHO, then the dimensions in array order. For
            // example, with 2 dimensions they are columns 2 and 3.
            String itemId = rs.getString(i + 2); // +2 is to accommodate
                                                    // skipping over the SQL hash
            DimensionItem item = itemMap.get(itemId);
            // Rows that share the hash and item id add up; a null id is also a valid key in the
            // HashMap.
            if (null == item) {
                item = new DimensionItem(dimension);
                item.setId(itemId);
                itemMap.put(itemId, item);
            }

            // Update the wait time here
            item.setWaitTime(item.getWaitTime() + waitTime);
        }
    }
}
