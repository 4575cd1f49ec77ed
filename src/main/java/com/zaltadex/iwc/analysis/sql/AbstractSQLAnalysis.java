/*
 * Base for SQL analyses, holding the SQL analysis data access object that subclasses fetch through
 * getSqlAnalysisDataDao; it stays null until the setter is called.
 */
package com.zaltadex.iwc.analysis.sql;

import com.zaltadex.iwc.analysis.AbstractAnalysis;
import com.zaltadex.iwc.analysis.dao.data.sql.SQLAnalysisDataDao;

public abstract class AbstractSQLAnalysis extends AbstractAnalysis
{
	private SQLAnalysisDataDao sqlAnalysisDataDao;
	
	public SQLAnalysisDataDao getSqlAnalysisDataDao()
	{
		return sqlAnalysisDataDao;
	}

	public void setSqlAnalysisDataDao(SQLAnalysisDataDao sqlAnalysisDataDao)
	{
		this.sqlAnalysisDataDao = sqlAnalysisDataDao;
	}


}
