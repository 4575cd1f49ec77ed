/*
 * Declares reads of Oracle dynamic component sizes, init parameters and redo log files, returning
 * most numeric values as long.
 */
package com.zaltadex.idc.wizard.dao;

import java.util.Map;

public interface OracleHealthCheckDao {
	
	public long getDynamicComponentSize(String componentName);
	
	public long getNumericInitParameterValue(String parameter, long defaultValue);
	
	public String getInitParameterValue(String parameter);

	public Map<String, Long> getInitParameters(String[] parameterList);

	public Map<String, Long> getRedoLogFiles();
}
