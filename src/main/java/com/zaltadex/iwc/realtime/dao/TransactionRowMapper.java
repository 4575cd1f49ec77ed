package com.zaltadex.iwc.realtime.dao;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.realtime.RealTimeNameValuePair;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * RowMapper to read a query result set row into a list of name/value pairs
 *
 */
class TransactionRowMapper implements RowMapper<List<RealTimeNameValuePair>>{
	
	/**
	 * Meta data of the query result set.
	 */
	private ResultSetMetaData rsmd = null;
	/**
	 * Column name of the key column to be added to the name value pair to be returned
	 */
	private String colKeyName = null;

	TransactionRowMapper(String colKeyName){
		this.colKeyName = colKeyName;
	}
	
	/* (non-Javadoc)
	 * @see org.springframework.jdbc.core.RowMapper#mapRow(java.sql.ResultSet, int)
	 */
	@Override
	public List<RealTimeNameValuePair> mapRow(ResultSet rs, int rowNum) throws SQLException {
		// Initialize metaData object
		if (rsmd == null){
			// Metadata is cached from the first row only, so one instance must not be reused
			// across different queries or the column labels will be stale.
			rsmd = rs.getMetaData();
		}
		
		int columnCount = rsmd.getColumnCount();
		List<RealTimeNameValuePair> namevals =  new ArrayList<>();
		// add the current row key to the collection
		if (StringUtils.hasText(colKeyName)){
			// The key column is read by name and added before the loop, so it appears twice in the
			// result when the query also selects it.
			String val = rs.getString(colKeyName);
			namevals.add(new RealTimeNameValuePair(colKeyName, val));
		}
		
		// JDBC column indexes are 1-based, so the loop runs from 1 through columnCount inclusive.
		for (int i = 1; i < (columnCount + 1); i++){
			// get the column label
			String colLabel = rsmd.getColumnLabel(i);
			String value = rs.getString(i);
			namevals.add(new RealTimeNameValuePair(colLabel, value));
		}
		
		return namevals;
	}

}
