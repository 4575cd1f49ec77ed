/*
 * Maps the four FindSqlDimension constants it handles to NormalizedDataDimension values.
 * getAllDimensionNames reuses that mapping to find the per-database lookup table, then reads the
 * table's ID and NAME columns into a map through the inherited JDBC template.
 */
package com.telletix.dpa.common.data;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.telletix.dpa.findsql.domain.FindSqlDimension;

import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.RowCallbackHandler;

public class DimensionsDaoImpl extends AbstractRepositoryDao implements DimensionsDao
{


    @Override
    public NormalizedDataDimension normalizedDataDimension( FindSqlDimension dimension )
    {
        switch( dimension )
        {
            case DATABASE:
                return NormalizedDataDimension.DATABASE;
            case DB_USER:
                return NormalizedDataDimension.DB_USER;
            case MACHINE:
                return NormalizedDataDimension.MACHINE;
            case PROGRAM:
                return NormalizedDataDimension.PROGRAM;
            // Any other constant ends here, and getAllDimensionNames fails with it too, so a new
            // dimension constant needs its own case.
            default:
                //Should never reach here
                throw new IllegalStateException("normalizedDataDimension");
        }
    }

    @Override
    public Map<Long, String> getAllDimensionNames(FindSqlDimension dimension, int databaseId,
        DatabaseType databaseType) {
            // The table name is concatenated rather than bound, because JDBC parameters cannot
            // stand for identifiers; it is resolved from the database id as text and the database
            // type.
            String dimensionTableSql = "select ID as DIM_VALUE_ID, NAME as DIM_VALUE_NAME from " +
                normalizedDataDimension(dimension).getDataDimension().getLookupTable(Integer.toString(databaseId), databaseType);
            Map<Long, String> returnMap = new HashMap<>();
            // The cast selects the RowCallbackHandler overload, which calls the lambda once per
            // row; a repeated ID keeps the last name read, and an empty table yields an empty map.
            getJdbcTemplate().query(dimensionTableSql, (RowCallbackHandler) rs -> returnMap.put(rs.getLong("DIM_VALUE_ID"), rs.getString("DIM_VALUE_NAME")));
            return returnMap;
        }
}
