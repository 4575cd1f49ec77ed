/*
 * Records that a SQL statement reads many rows, or another read statistic, per execution, and
 * reports that its WHERE clause might be adjusted. An analyser sets the read statistic type and
 * the reads-per-execution value. From these the class builds a detail map, a one-element XML
 * fragment and a toString description, while its summary and tuning texts are fixed. It offers no
 * chart.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.data.AbstractProblemAnalysisData;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;
import com.zaltadex.iwc.utils.NumberUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class SQLMissingJoinClause extends AbstractProblemAnalysisData
{
	/**
	 * May stay null if never set; getReadStatDescription then falls back to "rows". toString and
	 * getInnerXML call methods on it, so they need it set first.
	 */
	private SQLStatisticType readStat;
	private double readsPerExec;
	
	public SQLMissingJoinClause(Problem problem, int id, double score)
	{
		super(problem, id, score);
	}
	
	@Override
	public AnalysisType getAnalysisType()
	{
		return AnalysisType.SQL_JOINS;
	}
	
	@Override
	public boolean hasSupportingChart()
	{
		return false;
	}
	
	@Override
	public Map<String, Object> getAnalysisDetails()
	{
		Map<String, Object> details = new HashMap<String, Object>();
		// readsPerExec goes in as a raw Double, while the description is a string.
		details.put("readsPerExec", this.readsPerExec);
		details.put("readStatDesc", getReadStatDescription());
		return details;
	}
	
	// ***** Field Accessors *****
	
	public void setReadStat(SQLStatisticType readStat)
	{
		this.readStat = readStat;
	}
	
	public SQLStatisticType getReadStat()
	{
		return readStat;
	}
	
	public String getReadStatDescription()
	{
		// Lower-cases the statistic's toString. A null statistic reads as "rows".
		return (this.readStat != null) ? this.readStat.toString().toLowerCase() : "rows";
	}
	
	public void setReadsPerExec(double readsPerExec)
	{
		this.readsPerExec = readsPerExec;
	}
	
	public double getReadsPerExec()
	{
		return readsPerExec;
	}
	
	public String getFormattedReadsPerExec()
	{
		return NumberUtils.formatNumber(getReadsPerExec(), 0);
	}
	
	@Override
	public String getAnalysisSummary()
	{
		// Fixed text; it does not depend on the stored statistic or value.
		return "might benefit by adjusting the WHERE clause";
	}
	
	@Override
	public Optional<String> getTuningSummary()
	{
		return Optional.of("Might benefit by adjusting the WHERE clause.");
	}
	
	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		// Formats the value with the false flag, then appends the statistic's getName, not the
		// lower-cased description.
		b.append("Missing WHERE/JOIN clause in SQL").append(" [")
				.append(NumberUtils.formatNumber(this.readsPerExec, false)).append(" ").append(this.readStat.getName())
				.append(" per execution]");
		return b.toString();
	}
	
	@Override
	public String getXMLNodeName()
	{
		return "joinAnalysis";
	}
	
	@Override
	public String getInnerXML()
	{
		// Writes the statistic's id rather than its name, and the reads value unformatted.
		return "<readData" + " statTypeId=\"" + this.readStat.getId() + "\" readsPerExec=\"" + this.readsPerExec
				+ "\"/>\n";
	}
}
