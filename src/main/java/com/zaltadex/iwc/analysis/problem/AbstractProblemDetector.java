/*
 * Base for problem detectors that holds the injected result and data DAOs, the data service and
 * the list of grouping analyses. getProblems logs the run, delegates to the subclass's
 * getProblemList and converts the result to an array. getDataSet forwards requests to the data
 * service with the cache-override flag set. getDisabledItems reads the silenced items for the
 * detector's category and falls back to an empty list on any exception, so detection can continue.
 */
package com.zaltadex.iwc.analysis.problem;

import com.zaltadex.iwc.analysis.Analysis;
import com.zaltadex.iwc.analysis.AnalysisProperties;
import com.zaltadex.iwc.analysis.dao.data.AnalysisDataDao;
import com.zaltadex.iwc.analysis.dao.results.AnalysisResultsDao;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.request.DataDimensionDataRequest;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.services.DataServices;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractProblemDetector implements ProblemDetector {

	/**
	 * Uses getClass, so log entries carry the concrete detector's class name rather than this base
	 * class.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	private List<Analysis> problemAnalyses;
	private AnalysisResultsDao analysisResultsDao;
	private AnalysisDataDao analysisDataDao;
	private DataServices dataService;
	
	public void setAnalysisResultsDao(AnalysisResultsDao analysisResultsDao) {
		this.analysisResultsDao = analysisResultsDao;
	}
	public void setAnalysisDataDao(AnalysisDataDao analysisDataDao) {
		this.analysisDataDao = analysisDataDao;
	}
	public final void setDataService(DataServices dataService) {
		this.dataService = dataService;
	}
	public final void setProblemAnalyses(List<Analysis> problemAnalyses) {
		this.problemAnalyses = problemAnalyses;
	}
	@Override
	public List<Analysis> getProblemAnalyses() {
		return this.problemAnalyses;
	}
	
	public DataDimensionDataSet getDataSet(DataDimensionDataRequest ddRequest) {
		// Sets the flag on the caller's own request object, so it remains set after this call
		// returns.
		ddRequest.setOverrideCache(true);
		return dataService.getDataSet(ddRequest);
	}
	
	public final AnalysisDataDao getAnalysisDao() {
		return analysisDataDao;
	}
	
	@Override
	public final Problem[] getProblems(AnalysisProperties analysisProperties) {
		// analysisProperties must carry a database, because its name is read for the log message.
		if(logger.isDebugEnabled()) logger.debug("Running detection for [{}] problems in database [{}]", getProblemCategory(), analysisProperties.getDatabase().getName());
		List<Problem> problems = getProblemList(analysisProperties);
		Problem[] problemArray = new Problem[problems.size()];
		// The array is already the right size, so toArray fills and returns that same array.
		problemArray = problems.toArray(problemArray);
		return problemArray; 
	}
	
	protected List<String> getDisabledItems(MonitoredDatabase database) {
		try {
			return analysisResultsDao.getDisabledItemInCategory(database, getProblemCategory());
		} catch (Exception e) {
			logger.error("Error retrieving silenced problem items for category [{}] in database [{}]", getProblemCategory() , database.getName());
			// An empty list means no items are treated as disabled when the lookup fails.
			return Collections.emptyList();
		}
	}
	
	/**
	 * Package-private, so only subclasses in this package can implement it, and every concrete
	 * detector must live here.
	 */
	abstract List<Problem> getProblemList(AnalysisProperties analysisProperties);
	
}
