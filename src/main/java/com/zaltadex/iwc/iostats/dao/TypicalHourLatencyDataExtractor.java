/*
 * Groups result rows by FILEID and feeds each VALUE into a FileDataSetStatistics created the first
 * time that file id appears. getFileDataMap returns the same live map once the query has run.
 */
package com.zaltadex.iwc.iostats.dao;

import com.zaltadex.iwc.data.dao.rch.IgniteDataExtractor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class TypicalHourLatencyDataExtractor implements IgniteDataExtractor {

	private Map<Long, FileDataSetStatistics> dataMap = new HashMap<>();

	@Override
	public void processRow(final ResultSet rs) throws SQLException {
		Long fileId = rs.getLong("FILEID");
		FileDataSetStatistics fids = dataMap.get(fileId);
		if (fids == null) {
			fids = new FileDataSetStatistics(fileId);
			dataMap.put(fileId, fids);
		}
		// getDouble returns 0 for SQL NULL, so a null VALUE is added as 0.0.
		Double value = rs.getDouble("VALUE");
		fids.addDataValue(value);
	}

	public Map<Long, FileDataSetStatistics> getFileDataMap() {
		return dataMap;
	}

}
