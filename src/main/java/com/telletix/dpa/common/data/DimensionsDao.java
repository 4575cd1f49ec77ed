/*
 * Contract for mapping a FindSqlDimension onto its NormalizedDataDimension, and for loading the
 * ID-to-name pairs of one dimension for one monitored database.
 */
package com.telletix.dpa.common.data;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.telletix.dpa.findsql.domain.FindSqlDimension;

import java.util.Map;

public interface DimensionsDao
{
    NormalizedDataDimension normalizedDataDimension( FindSqlDimension dimension );
    Map<Long, String> getAllDimensionNames(FindSqlDimension dimension, int databaseId,
        DatabaseType databaseType);
}
