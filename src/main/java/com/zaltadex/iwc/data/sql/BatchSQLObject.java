/*
 * Merges a list of SQLObjects into one statement that runs them together. The constructor's init
 * joins each statement with a trailing ";" and copies their bind types and values, in list order,
 * into flat arrays. Bind positions therefore follow statement order. The merged object reports
 * itself as a batch and never ignores errors.
 */
package com.zaltadex.iwc.data.sql;

import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.ArrayList;
import java.util.List;

/**
 * Batch processing object to support several queries running in one transaction, 
 * separated by ;
 *
 */
public class BatchSQLObject extends SQLObject {
	List<SQLObject> sqls = new ArrayList<SQLObject>();
	private int numBinds = 0;
	private int[] bindTypes=new int[0];
	private Object[] bindVars = new Object[0];
	private String sql = null;

	BatchSQLObject(DatabaseType databaseType, List<SQLObject> list) {
		super(databaseType, null);
		sqls = list;
		init();
	}
	
	/**
	 * Sums bind counts first so the arrays are sized once. For example, statements with 2 and 1
	 * binds give numBinds 3: slots 0 and 1 come from the first statement and slot 2 from the
	 * second.
	 */
	private void init() {
		for (int i = 0; i < sqls.size(); i++) {
			numBinds = numBinds + sqls.get(i).getNumberOfParameters();
		}
		bindTypes = new int[numBinds];
		bindVars = new Object[numBinds];
		StringBuffer buf = new StringBuffer();
		int next = 0;

		for (SQLObject item : sqls) {
			buf.append(item.getSQLStatement()).append(";");
			int[] types = item.getBindParameterTypes();
			Object[] values = item.getBindParameterValues();
			for (int i = 0; i < item.getNumberOfParameters(); i++) {
				bindTypes[next] = types[i];
				bindVars[next] = values[i];
				next++;
			}
		}
		sql = buf.toString();
	}


	@Override
	public String getSQLStatement() {
		return sql;
	}

	@Override
	public Object[] getBindParameterValues() {
		return bindVars;
	}

	@Override
	public int[] getBindParameterTypes() {
		return bindTypes;
	}

	@Override
	public boolean getIgnoreErrors() {
		return false;
	}

	/**
	 * Deliberately a no-op, so getIgnoreErrors always stays false for a batch.
	 */
	@Override
	public void setIgnoreErrors(boolean ignoreErrors) {
	}

	/**
	 * Binds are fixed by init from the merged statements, so adding one afterwards throws.
	 */
	@Override
	public void addLongParameter(int index, long value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addStringParameter(int index, String value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addTimeStampParameter(int index, long time) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getNumberOfParameters() {
		return numBinds;
	}
	
	@Override
	public String toString() {
		StringBuffer buf=new StringBuffer();
		for (SQLObject item:sqls){
			buf.append(item.toString()).append("\n");
		}
		return buf.toString();
	}

	@Override
	public boolean isBatch(){
		return true;
	}
}
