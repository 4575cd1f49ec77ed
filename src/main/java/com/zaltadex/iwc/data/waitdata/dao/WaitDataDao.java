package com.zaltadex.iwc.data.waitdata.dao;

import com.zaltadex.iwc.data.DataGranularityInterval;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.data.waitdata.WaitDataRecord;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.List;

public interface WaitDataDao {

  /**
   * topN narrows the returned records for the given dimension and intervals, and includeExecutions
   * adds their execution counts.
   */
  List<WaitDataRecord> getWaitData(MonitoredDatabase database,
      NormalizedDataDimension dimension,
      List<DataGranularityInterval> intervals, int topN, boolean includeExecutions);

  /**
   * Unlike wait data, deadlock data is read for a single interval.
   */
  List<WaitDataRecord> getDeadlockData(MonitoredDatabase database,
      NormalizedDataDimension dimension, DataGranularityInterval interval, int topN);
}
