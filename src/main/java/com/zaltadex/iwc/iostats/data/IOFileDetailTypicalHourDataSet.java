/*
 * Pairs one file's latency series with three typical-hour averages: one for the file itself, one
 * for the top files on its drive, and one for the top files in its instance. Any of the averages
 * may be null, which is also their default.
 */
package com.zaltadex.iwc.iostats.data;

public class IOFileDetailTypicalHourDataSet extends IOFileDetailDataSet {
  private IOFileDetailTimeseriesData fileLatencyData;

  private Double typicalHourAverageForFile = null;
  private Double typicalHourAverageForTopDriveFiles = null;
  private Double typicalHourAverageForTopInstanceFiles = null;

  public IOFileDetailTypicalHourDataSet(IOFileDetailTimeseriesData lineWaitTimeDataSet, Double typicalHourAverageForFile, Double typicalHourAverageForTopDriveFiles, Double typicalHourAverageForTopInstanceFiles) {
    // The file is taken from the series, so the series must not be null. The series is then stored
    // as the file's latency data.
    super(lineWaitTimeDataSet.getFile());
    this.fileLatencyData = lineWaitTimeDataSet;
    this.typicalHourAverageForFile = typicalHourAverageForFile;
    this.typicalHourAverageForTopDriveFiles = typicalHourAverageForTopDriveFiles;
    this.typicalHourAverageForTopInstanceFiles = typicalHourAverageForTopInstanceFiles;
  }

  public IOFileDetailTimeseriesData getLatencyDataForFile() {
    return fileLatencyData;
  }

  public Double getTypicalHourAverageForFile() {
    return typicalHourAverageForFile;
  }

  public Double getTypicalHourAverageForTopDriveFiles() {
    return typicalHourAverageForTopDriveFiles;
  }

  public Double getTypicalHourAverageForTopInstanceFiles() {
    return typicalHourAverageForTopInstanceFiles;
  }

}
