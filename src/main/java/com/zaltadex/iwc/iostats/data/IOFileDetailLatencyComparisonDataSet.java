/*
 * Collects latency time series for comparing one file against others. It holds any number of
 * per-file series in insertion order, plus at most one aggregate series for each file aggregation
 * type.
 */
package com.zaltadex.iwc.iostats.data;

import com.zaltadex.iwc.iostats.domain.DatabaseFile;
import com.zaltadex.iwc.iostats.domain.FileAggregationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IOFileDetailLatencyComparisonDataSet extends IOFileDetailDataSet {

  private List<IOFileDetailTimeseriesData> fileSpecificLatencyData = new ArrayList<IOFileDetailTimeseriesData>();
  private Map<FileAggregationType, IOFileDetailTimeseriesData> averageLatencyDataForTopFiles = new HashMap<FileAggregationType, IOFileDetailTimeseriesData>();

  public IOFileDetailLatencyComparisonDataSet(DatabaseFile file) {
    super(file);
  }

  public void addFileSpecificLatencyData(IOFileDetailTimeseriesData latencyData) {
    // Every per-file series must carry a file. A series without one is rejected with
    // IllegalArgumentException, and a null series throws on the getFile call.
    if (latencyData.getFile() == null) {
      throw new IllegalArgumentException("File must be set on data set");
    }
    fileSpecificLatencyData.add(latencyData);
  }

  public void addAggregateLatencyData(FileAggregationType fileType, IOFileDetailTimeseriesData latencyData) {
    // Adding a second series for the same type replaces the first.
    averageLatencyDataForTopFiles.put(fileType, latencyData);
  }

  public List<IOFileDetailTimeseriesData> getFileSpecificLatencyData() {
    // Returns the live list, so any changes a caller makes are visible through this data set.
    return fileSpecificLatencyData;
  }

  public IOFileDetailTimeseriesData getAggregateLatencyData(FileAggregationType fileType) {
    // Returns null when no series was added for that type.
    return averageLatencyDataForTopFiles.get(fileType);
  }

}
