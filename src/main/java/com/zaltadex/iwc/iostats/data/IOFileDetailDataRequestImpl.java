/*
 * A mutable chart request whose database, file id and chart type are fixed at construction and
 * must be non-null. All other fields start from defaults and can be changed through setters.
 * getRequestHash flattens every parameter into one pipe-separated string, so requests with equal
 * parameters produce equal strings and the string can serve as a lookup key. Both ends of the time
 * range stay at zero until setTimeRange is called.
 */
package com.zaltadex.iwc.iostats.data;

import com.zaltadex.iwc.baselines.BaselineCalculation;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.iostats.charts.IOFileDetailChartType;
import com.zaltadex.iwc.iostats.domain.IOPerformanceDataResolution;
import com.zaltadex.iwc.iostats.domain.IOProcess;
import com.zaltadex.iwc.iostats.domain.TopFileCalculation;

public class IOFileDetailDataRequestImpl implements IOFileDetailDataRequest {

  private MonitoredDatabase database;
  private Long fileId;
  private IOFileDetailChartType chartType;

  private long startTime;
  private long endTime;

  /**
   * The defaults are read I/O at minute resolution, the default baseline calculation over 30 days
   * at the 85th percentile, busiest top files, and average throughput shown.
   */
  private IOProcess ioProcess = IOProcess.READ;
  private IOPerformanceDataResolution dataResolution = IOPerformanceDataResolution.MINUTE;
  private BaselineCalculation typicalHourCalculation = BaselineCalculation.getDefaultCalculation();
  private int typicalHourTimeFrameInDays = 30;
  private int typicalHourPercentile = 85;
  private TopFileCalculation topFileCalculation = TopFileCalculation.BUSIEST;
  private boolean showAverageThroughputData = true;

  public IOFileDetailDataRequestImpl(MonitoredDatabase database, Long fileId, IOFileDetailChartType chartType) {
    // These checks keep getDatabaseId and getRequestHash from dereferencing a null database or
    // chart type.
    if (database == null) {
      throw new IllegalArgumentException("Database argument cannot be null");
    }
    if (fileId == null) {
      throw new IllegalArgumentException("File ID argument cannot be null");
    }
    if (chartType == null) {
      throw new IllegalArgumentException("Chart Type argument cannot be null");
    }
    this.database = database;
    this.fileId = fileId;
    this.chartType = chartType;
  }

  public String getRequestHash() {
    StringBuilder hashBuff = new StringBuilder();
    // The order of parts is fixed: database id, file id, start, end, then the ids of resolution,
    // chart type, process and calculation, then the days, the percentile, the top file calculation
    // id and the flag. With defaults, the key ends in "30|85|<busiest id>|1". Reordering the parts
    // or adding a field changes every key.
    hashBuff.append(this.database.getId()).append("|");
    hashBuff.append(this.fileId).append("|");
    hashBuff.append(this.startTime).append("|");
    hashBuff.append(this.endTime).append("|");
    hashBuff.append(this.dataResolution.getId()).append("|");
    hashBuff.append(this.chartType.getId()).append("|");
    hashBuff.append(this.ioProcess.getId()).append("|");
    hashBuff.append(this.typicalHourCalculation.getId()).append("|");
    hashBuff.append(this.typicalHourTimeFrameInDays).append("|");
    hashBuff.append(this.typicalHourPercentile).append("|");
    hashBuff.append(this.topFileCalculation.getId()).append("|");
    // The flag is encoded as 1 or 0 so the final part stays a single character.
    hashBuff.append(this.showAverageThroughputData ? "1" : "0");
    return hashBuff.toString();
  }

  @Override
  public IOFileDetailChartType getChartType() {
    return chartType;
  }

  @Override
  public MonitoredDatabase getDatabase() {
    return database;
  }

  @Override
  public Integer getDatabaseId() {
    // Read from the database object on each call instead of being stored, so it always matches the
    // fixed database.
    return database.getId();
  }

  @Override
  public Long getFileId() {
    return fileId;
  }

  @Override
  public long getStartTime() {
    return startTime;
  }

  @Override
  public long getEndTime() {
    return endTime;
  }

  /**
   * Start and end are set together, and nothing checks that start comes before end.
   */
  public void setTimeRange(long startTime, long endTime) {
    this.startTime = startTime;
    this.endTime = endTime;
  }

  @Override
  public IOProcess getIoProcess() {
    return ioProcess;
  }

  /**
   * This setter has no null check, and the same is true of the other object setters below.
   * getRequestHash calls getId on each of these values, so they must be non-null whenever a hash
   * is built.
   */
  public void setIoProcess(IOProcess ioProcess) {
    this.ioProcess = ioProcess;
  }

  @Override
  public TopFileCalculation getTopFileCalculation() {
    return topFileCalculation;
  }

  public void setTopFileCalculation(TopFileCalculation topFileCalculation) {
    this.topFileCalculation = topFileCalculation;
  }

  @Override
  public BaselineCalculation getTypicalHourCalculation() {
    return typicalHourCalculation;
  }

  public void setTypicalHourCalculation(BaselineCalculation typicalHourCalculation) {
    this.typicalHourCalculation = typicalHourCalculation;
  }

  @Override
  public int getTypicalHourTimeFrameInDays() {
    return typicalHourTimeFrameInDays;
  }

  public void setTypicalHourTimeFrameInDays(int typicalHourTimeFrameInDays) {
    this.typicalHourTimeFrameInDays = typicalHourTimeFrameInDays;
  }

  @Override
  public int getTypicalHourPercentile() {
    return typicalHourPercentile;
  }

  public void setTypicalHourPercentile(int typicalHourPercentile) {
    this.typicalHourPercentile = typicalHourPercentile;
  }

  @Override
  public IOPerformanceDataResolution getDataResolution() {
    return dataResolution;
  }

  public void setDataResolution(IOPerformanceDataResolution dataResolution) {
    this.dataResolution = dataResolution;
  }

  @Override
  public boolean getShowAverageThroughputData() {
    return showAverageThroughputData;
  }

  public void setShowAverageThroughputData(boolean showAverageThroughputData) {
    this.showAverageThroughputData = showAverageThroughputData;
  }

}
