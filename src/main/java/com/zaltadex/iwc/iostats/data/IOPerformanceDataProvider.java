/*
 * Routes I/O performance chart requests to the data access object and returns the data set each
 * chart needs. Trend requests are accepted only for the top-files-by-read-score and
 * top-files-by-write-score charts. Those two charts use the same query and differ only in the
 * IOProcess passed to it. File-detail requests branch on chart type: most go straight to one
 * query, while throughput analysis builds its data set from several queries plus a threshold
 * lookup. Both collaborators are supplied through setters and must be set before either lookup
 * method runs.
 */
package com.zaltadex.iwc.iostats.data;

import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.DataDimensionDataSetType;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.data.request.DataDimensionDataRequest;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.iostats.dao.IOPerformanceDataDao;
import com.zaltadex.iwc.iostats.domain.DatabaseFile;
import com.zaltadex.iwc.iostats.domain.FileAggregationType;
import com.zaltadex.iwc.iostats.domain.IODataType;
import com.zaltadex.iwc.iostats.domain.IOProcess;
import com.zaltadex.iwc.iostats.service.IOThresholdsService;

import java.util.Map;

public class IOPerformanceDataProvider {
	private IOPerformanceDataDao dataDao;
	private IOThresholdsService ioThresholdsService;
	
	public void setIoPerformanceDataDao(IOPerformanceDataDao dataDao){
		this.dataDao = dataDao;
	}
	
	public void setIoThresholdsService(IOThresholdsService ioThresholdsService){
		this.ioThresholdsService = ioThresholdsService;
	}
	
	/**
	 * Rejects any request whose value type isn't IO_PERFORMANCE, then handles only TREND requests
	 * for the two top-files charts; every other combination, including other TREND chart types,
	 * ends in UnsupportedOperationException.
	 */
	public DataDimensionDataSet getIOPerformanceDataSet(DataDimensionDataRequest request) {
		if (request.getDataValueType() != DataValueType.IO_PERFORMANCE){
			throw new IllegalArgumentException("Only I/O performance data requests are supported by this provider.");
		}

		if (request.getDataSetType() == DataDimensionDataSetType.TREND) {
			// The cast relies on every TREND request being a TrendDataRequest; any other class
			// fails here with ClassCastException.
			TrendDataRequest trendRequest = (TrendDataRequest)request;
			TrendChart trendChartType = trendRequest.getTrendChartType();
			
			if (trendChartType == TrendChart.TOP_FILES_BY_READ_SCORE){			
				return dataDao.getLatencyScoreByFileData(trendRequest, IOProcess.READ);
				
			} else if (trendChartType == TrendChart.TOP_FILES_BY_WRITE_SCORE){
				return dataDao.getLatencyScoreByFileData(trendRequest, IOProcess.WRITE);
			}	
		}		

		throw new UnsupportedOperationException();
	}

	/**
	 * Assumes valid parameters
	 */	
	public IOFileDetailDataSet getIOFileDetailDataSet(IOFileDetailDataRequest request) {
		// An unlisted chart type reaches the default branch and throws; a null chart type makes
		// the switch throw NullPointerException.
		switch (request.getChartType()){
			case LATENCY_SCORE:
				IOFileDetailTimeseriesData fileIOData = dataDao.getFileIOData(request, IODataType.SCORE);
				return new IOFileDetailLatencyScoreDataSet(fileIOData);
			case TYPICAL_HOUR:
				return dataDao.getTypicalHourDataSet(request);
			case FILE_COMPARISON_AGGREGATE:
				return dataDao.getLatencyComparisonAggregateData(request);
			case FILE_COMPARISON_INSTANCE:
				return dataDao.getLatencyComparisonFileSpecificData(request, FileAggregationType.IN_INSTANCE);
			case FILE_COMPARISON_DRIVE:
				return dataDao.getLatencyComparisonFileSpecificData(request, FileAggregationType.ON_DRIVE);
			case THROUGHPUT_ANALYSIS:
				Map<IODataType, IOFileDetailTimeseriesData> fileIODataMap = dataDao.getFileIODataMap(request, 
																						IODataType.LATENCY, 
																						IODataType.THROUGHPUT);
				
				// The file is taken from the latency series and reused to seed the data set and to
				// key the threshold lookup, so the map must contain a LATENCY entry.
				DatabaseFile file = fileIODataMap.get(IODataType.LATENCY).getFile();
				IOFileDetailThroughputAnalysisDataSet dataSet = new IOFileDetailThroughputAnalysisDataSet(file);
				dataSet.setLatencyData(fileIODataMap.get(IODataType.LATENCY));
				dataSet.setThroughputData(fileIODataMap.get(IODataType.THROUGHPUT));
				
				// The across-files average is an extra query, run only when the request asks for
				// it; otherwise the data set's average is left unset.
				if (request.getShowAverageThroughputData()){
					dataSet.setAverageThroughputData(dataDao.getAverageThroughputAcrossFilesData(request, file));
				}
				
				// The threshold is resolved for this database, drive and file, and the data set is
				// told which I/O process it applies to.
				dataSet.setLatencyThresholds(
						this.ioThresholdsService.determineThreshold(request.getDatabase().getId(),
								file.getDriveId(),
								file.getId()),
						request.getIoProcess()
				);
				
				return dataSet;
			default:
				throw new UnsupportedOperationException("Unsupported File Detail Chart Type [" + request.getChartType() + "]");
		}
		
	}

}
