/*
 * Declares the lookup of blocking wait-time records for one monitored database, grouped by a
 * normalized dimension over a list of granularity intervals and limited to topN records.
 */
package com.zaltadex.iwc.data.waitdata.dao;

import com.zaltadex.iwc.data.DataGranularityInterval;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.data.waitdata.WaitDataRecord;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.List;

public interface BlockingDataDao {

  List<WaitDataRecord> getBlockingData(MonitoredDatabase database,
      NormalizedDataDimension dimension,
      List<DataGranularityInterval> intervals, int topN);

}
