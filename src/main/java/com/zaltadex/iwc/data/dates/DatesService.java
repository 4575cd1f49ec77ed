package com.zaltadex.iwc.data.dates;

import com.zaltadex.iwc.data.dates.domain.TuningAdviceDay;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.MonitoredDay;
import com.zaltadex.iwc.services.IgniteService;

import java.util.List;

/**
 * DatesService queries a database and returns the dates (from) the time slices
 * configred in the database as well as the dates on which tuning advice for
 * that database was generated.
 */
public interface DatesService extends IgniteService {
  /**
   * Returns the days held by the given database itself; no query or cache is involved.
   */
  MonitoredDay[]   getMonitoredDays(MonitoredDatabase mdb);

  /**
   * Days are ordered newest first; the result is empty when the database has no time slices.
   */
  List<TuningAdviceDay> getTuningDays(MonitoredDatabase db);

  /**
   * Returns epoch milliseconds of the newest tuning day, or 0 when there is none.
   */
  long             getMostRecentTuningDate(MonitoredDatabase mdb);

  void             clearCache(MonitoredDatabase db);
}
