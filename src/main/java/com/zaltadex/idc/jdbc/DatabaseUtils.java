package com.zaltadex.idc.jdbc;

import java.security.InvalidParameterException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.SqlParameterValue;

/**
 * Various utility methods for use with JDBC. 
 */
public class DatabaseUtils {

	public static ResultSet executStatement(String sql, Statement stmt) throws SQLException {
		boolean isResultSet = stmt.execute(sql);
		return extractResults(stmt, isResultSet);
	}

	public static ResultSet executePreparedStatement(PreparedStatement stmt) throws SQLException {	
		boolean isResultSet = stmt.execute();		
		return extractResults(stmt, isResultSet);
	}


	/**
	 * Returns a default simple implementation of PreparedStatementCallback
	 * 
	 * @param callback Will be called for each row
	 * @return	PreparedStatementCallback Good for executing Spring Jdbc template query(sql, callback);
	 */
	public static PreparedStatementCallback<Object> getPreparedStatementCallback(RowCallbackHandler callback) {
		return getPreparedStatementCallback(callback, null);
	}	
	
	
	/**
	 * Returns a default simple implementation of PreparedStatementCallback
	 * 
	 * @param callback Will be called for each row
	 * @param values	For parameterized prepared statements
	 * @return	PreparedStatementCallback Good for executing Spring Jdbc template query(sql, callback);
	 */
	public static PreparedStatementCallback<Object> getPreparedStatementCallback(RowCallbackHandler callback, final List<SqlParameterValue> values)  {
		return new PreparedStatementCallback<Object>() {
			@Override
			public Object doInPreparedStatement(PreparedStatement ps) throws SQLException, DataAccessException {
				// Optional, if parameterized.
				if(values!=null) {
					for(int i=0; i<values.size(); i++) {
						SqlParameterValue p=values.get(i);
						// JDBC parameter indexes start at 1, so list position i binds to index
						// i+1.
						ps.setObject(i+1, p.getValue(), p.getSqlType());
					}
				}

				ResultSet rs=executePreparedStatement(ps);
				// A null result means the statement produced only update counts, so the callback
				// is never called.
				if(rs!=null) {					
					while(rs.next()) {
						callback.processRow(rs);
					}					
					if(rs!=null) {
						try {
							// The result set is closed only after all rows have been processed. It
							// is not closed if processRow throws.
							rs.close();
						}
						catch (Exception e) {
							// Ignore close failures
						}						
					}					
				}
				
				// The rows go to the callback, so there is no value to return.
				return null;
			}			
		};
	}
	
	
	/*
	 * Skips update counts until a ResultSet is found.
	 * 
	 * The ResultSet could be found after a call to getMoreResults()
	 */
	private static ResultSet extractResults(Statement stmt, boolean isResultSet) throws SQLException {
		int updateCount = 0;
		// The JDBC results list ends when there is no result set and the update count is -1.
		// Update counts are skipped until the first result set is reached.
		while (isResultSet || (updateCount != -1)) {
			if (isResultSet) {
				// Only the first result set is returned. Any results after it stay unread on the
				// statement.
				return stmt.getResultSet();
			}
			else {
				updateCount = stmt.getUpdateCount();
			}
			isResultSet = stmt.getMoreResults();
		}

		return null;
	}	
		
	
	public static List<SqlParameterValue> buildSqlParameterValueList(int[] types, Object args[]) {
		// A null on either side yields an empty immutable list rather than an error.
		if(args==null || types==null) {
			return Collections.emptyList();
		}
		// Types and args are paired by position, so their lengths must match.
		if(args.length!=types.length) {
			throw new InvalidParameterException("args length ("+args.length+") does not match types length ("+types.length+").");
		}
		List<SqlParameterValue> ssl=new LinkedList<>();
		for(int i=0; i<args.length; i++) {
			ssl.add(new SqlParameterValue(types[i], args[i]));
		}
		return ssl;
	}


}
