/*
 * Holds a database file and two lists of wait-time points given at construction: one for the file
 * and one labelled as covering all other wait time.
 */
package com.zaltadex.iwc.iostats.data;

import com.zaltadex.iwc.charts.data.TimeSeriesDataPoint;
import com.zaltadex.iwc.iostats.domain.DatabaseFile;

import java.util.List;

public class IOFileDetailWaitTimeDataSet extends IOFileDetailDataSet {
  private List<TimeSeriesDataPoint> fileWaitTime;
  private List<TimeSeriesDataPoint> allOtherWaitTime;

  public IOFileDetailWaitTimeDataSet(DatabaseFile file, List<TimeSeriesDataPoint> fileWaitTime, List<TimeSeriesDataPoint> allOtherWaitTime) {
    super(file);
    // Both lists are stored exactly as passed.
    this.fileWaitTime = fileWaitTime;
    this.allOtherWaitTime = allOtherWaitTime;
  }

}
