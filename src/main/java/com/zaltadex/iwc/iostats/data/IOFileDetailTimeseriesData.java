/*
 * A series of timestamped values for one database file and one data type. It can be built point by
 * point with addDataPoint or replaced as a whole with setDataPoints.
 */
package com.zaltadex.iwc.iostats.data;

import com.zaltadex.iwc.charts.data.TimeSeriesDataPoint;
import com.zaltadex.iwc.iostats.domain.DatabaseFile;
import com.zaltadex.iwc.iostats.domain.IODataType;

import java.util.ArrayList;
import java.util.List;

public class IOFileDetailTimeseriesData {

  private DatabaseFile file;
  private IODataType dataType;
  private List<TimeSeriesDataPoint> dataPoints = new ArrayList<TimeSeriesDataPoint>();
  
  public IOFileDetailTimeseriesData(DatabaseFile file, IODataType dataType) {
    this.file = file;
    this.dataType = dataType;
  }

  public DatabaseFile getFile() {
    return file;
  }

  public IODataType getDataType() {
    return dataType;
  }
  
  public void addDataPoint(long timestamp, double value) {
    // Points are kept in the order they are added, and nothing sorts them by timestamp.
    dataPoints.add(new TimeSeriesDataPoint(timestamp, value));
  }

  public void setDataPoints(List<TimeSeriesDataPoint> dataPoints) {
    // Stores the given list itself, so later addDataPoint calls append to the caller's list.
    this.dataPoints = dataPoints;
  }

  public List<TimeSeriesDataPoint> getDataPoints() {
    return dataPoints;
  }
   
}
