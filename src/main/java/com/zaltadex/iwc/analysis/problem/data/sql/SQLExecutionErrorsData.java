/*
 * Stores, as set by an analyser, the percentage of executions that had errors, the percentage that
 * had warnings, and the error threshold. It turns them into a summary line, a detail map and a
 * single self-closing XML element. Display strings format the percentages with zero decimal places
 * and the threshold with one, while the XML carries the raw double values. No chart is offered.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.data.AbstractProblemAnalysisData;
import com.zaltadex.iwc.utils.NumberUtils;

import java.util.HashMap;
import java.util.Map;

public class SQLExecutionErrorsData extends AbstractProblemAnalysisData
{
	private double sqlErrorsPerExecPct;
	private double sqlWarningsPerExecPct;
	private double sqlExecutionErrorsThreshold;
	
	public SQLExecutionErrorsData(Problem problem, int id, double score)
	{
		super(problem, id, score);
	}
	
	@Override
	public AnalysisType getAnalysisType()
	{
		return AnalysisType.SQL_EXECUTION_ERRORS;
	}
	
	@Override
	public String getAnalysisSummary()
	{
		// Built only from the error percentage, using the zero-decimal formatting; the warning
		// percentage is not included.
		return getFmtErrorsPerExecPct() + "% of executions had errors";
	}
	
	@Override
	public String getXMLNodeName()
	{
		return "sqlExecutionErrorsAnalysis";
	}
	
	public double getSqlErrorsPerExecPct()
	{
		return this.sqlErrorsPerExecPct;
	}
	
	public void setSqlErrorsPerExecPct(double sqlErrorsPerExecPct)
	{
		this.sqlErrorsPerExecPct = sqlErrorsPerExecPct;
	}
	
	public String getFmtErrorsPerExecPct()
	{
		return NumberUtils.formatNumber(this.sqlErrorsPerExecPct, 0);
	}
	
	public double getSqlWarningsPerExecPct()
	{
		return this.sqlWarningsPerExecPct;
	}
	
	public String getFmtWarningsPerExecPct()
	{
		return NumberUtils.formatNumber(this.sqlWarningsPerExecPct, 0);
	}
	
	public void setSqlWarningsPerExecPct(double sqlWarningsPerExecPct)
	{
		this.sqlWarningsPerExecPct = sqlWarningsPerExecPct;
	}
	
	public double getSqlExecutionErrorsThreshold()
	{
		return this.sqlExecutionErrorsThreshold;
	}
	
	public void setSqlExecutionErrorsThreshold(double sqlExecutionErrorsThreshold)
	{
		this.sqlExecutionErrorsThreshold = sqlExecutionErrorsThreshold;
	}
	
	public String getFmtErrorsThreshold()
	{
		return NumberUtils.formatNumber(this.sqlExecutionErrorsThreshold, 1);
	}
	
	@Override
	public String getInnerXML()
	{
		// Values go in unformatted, so XML readers get the full double values rather than the
		// display strings.
		return "<sqlExecutionErrors" + " sqlErrorsPerExecPct=\"" + this.getSqlErrorsPerExecPct() + "\""
				+ " sqlWarningsPerExecPct=\"" + this.getSqlWarningsPerExecPct() + "\""
				+ " sqlExecutionErrorsThreshold=\"" + this.getSqlExecutionErrorsThreshold() + "\"/>\n";
	}
	
	@Override
	public boolean hasSupportingChart()
	{
		return false;
	}
	
	@Override
	public Map<String, Object> getAnalysisDetails()
	{
		// HashMap gives no key order. Both values are the formatted strings, not the numbers.
		Map<String, Object> details = new HashMap<String, Object>();
		details.put("execErrors", getFmtErrorsPerExecPct());
		details.put("execWarnings", getFmtWarningsPerExecPct());
		return details;
	}
}
