package com.zaltadex.iwc.locking;

import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.sqlstatement.SQLText;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains maps to use for substituting the id of a dimension with the name of
 * the dimension.
 */
public class LockingSessionDimensionLookupMap {

    Map dimensionNameMap;

    public LockingSessionDimensionLookupMap() {
        super();
        dimensionNameMap = new HashMap();
    }

    /**
     * Each dimension holds one map from ID to value. A second call for the same dimension replaces
     * the earlier map.
     */
    void addDimensionLookupMap(DataDimension lockingSessionDimension, Map dimensionIdNameMap) {
        dimensionNameMap.put(lockingSessionDimension, dimensionIdNameMap);
    }

    /**
     * Given a dimension and the dimension ID, the dimension name is returned;
     * otherwise, "&lt;unknown&gt;" is returned if the dimension ID is not
     * found. If the dimension ID is null, then an empty string is returned.
     */
    String getDimensionName(DataDimension lockingSessionDimension, String id) {
        // A null ID gives an empty string, so a dimension that is absent shows blank. An ID that
        // is present but unmatched shows "<unknown>".
        String name = null;
        if (id == null) {
            name = "";
        } else {
            // With no map registered for the dimension, every non-null ID falls through to
            // "<unknown>".
            Map map = (Map) dimensionNameMap.get(lockingSessionDimension);
            if (map != null) {
                name = (String) map.get(id);
            }
        }

        if (name == null) {
            name = "<unknown>";
        }

        return name;
    }

    /**
     * Given a SQL hash, return the corresponding <code>SQLText</code> instance.
     * If the SQL hash is not found, <code>null</code> is returned.
     */
    SQLText getSQLText(String sqlHash) {
        // The SQL dimension maps hashes to SQLText values rather than names, so it is read here
        // and not through getDimensionName.
        Map map = (Map) dimensionNameMap.get(DataDimension.SQL);
        SQLText sqlText = null;
        if (map != null) {
            sqlText = (SQLText) map.get(sqlHash);
        }

        return sqlText;
    }
}
