/*
 * Wraps a single latency score series and takes the file from that series, so the series must not
 * be null.
 */
package com.zaltadex.iwc.iostats.data;

public class IOFileDetailLatencyScoreDataSet extends IOFileDetailDataSet {

  private IOFileDetailTimeseriesData latencyScoreData;

  public IOFileDetailLatencyScoreDataSet(IOFileDetailTimeseriesData latencyScoreData) {
    super(latencyScoreData.getFile());
    this.latencyScoreData = latencyScoreData;
  }

  public IOFileDetailTimeseriesData getLatencyScoreData() {
    return latencyScoreData;
  }

}
