/*
 * Scores a database summary as one weighted number and orders remote search results by their
 * precomputed sort value, keeping only the top entries. Each status maps to a small score, and
 * weights that are powers of ten let a higher-priority status decide the order before any lower
 * one counts.
 */
package com.zaltadex.central.util;

import com.zaltadex.central.RemoteResultsSearch;
import com.zaltadex.iwc.waittime.meter.MeterGroup;
import com.zaltadex.iwc.webservice.model.DatabaseSummary;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DatabaseDetailScore {
	
	private static final int BROKER_SCORE = 7;
	private static final int HIGH_SCORE = 6;
	private static final int CRITICAL_SCORE = 5;
	private static final int WARNING_SCORE = 4;
	private static final int NORMAL_SCORE = 3;
	private static final int OTHER_SCORE = 2;
	private static final int UNKNOWN_SCORE = 1;

	private static final AlarmDetailsComparator compare = new AlarmDetailsComparator();
	
	
    /**
     * Sorts the highest value first, then removes from the end; size 5 with topn 3 removes indexes
     * 4 and 3. Any exception is swallowed, leaving the list as it was at that point.
     */
    public static void sortAndLimit(List<RemoteResultsSearch> remoteRepositories, int topn) {
    	try {
        	Collections.sort(remoteRepositories, compare);
        	
        	if(remoteRepositories.size() > topn) {
        		int iLimit = remoteRepositories.size();
        		while(iLimit-- > topn) {
        			remoteRepositories.remove(iLimit);
        		}
        	}
    	} catch(Exception ex) {
    	}
    }

    
    /**
     * Get combined score for a database 
     * 
     *  Priority:
     *  
     *  total alerts
     *  overall wait time
     *  tuning advice
     *  cpu
     *  memory
     *  disk
     *  active sessions
     *  network
     *  
     */
	public static int getTotalScore(DatabaseSummary summary, boolean lspEnabled) {

		int totalScore = 0;

		// Each factor scores 1 to 7, so one step at 10,000,000 outweighs the most the seven lower
		// terms can add, 7,777,777.
		totalScore = totalScore + (10000000 * getScore(summary.getAlerts(), lspEnabled));
		totalScore = totalScore + (1000000 * getScore(summary.getWaitTime()));
		totalScore = totalScore + (100000 * getScore(summary.getTuningAdvice()));

		totalScore = totalScore + (10000 * getScore(summary.getCpu()));
		totalScore = totalScore + (1000 * getScore(summary.getMemory()));
		totalScore = totalScore + (100 * getScore(summary.getDisk()));
		totalScore = totalScore + (10 * getScore(summary.getSessions()));
		totalScore = totalScore + (getScore(summary.getNetwork()));

		return totalScore;
	}

	public static int getScore(DatabaseSummary.Status status) {
		switch(status) {
		case CRITICAL:
			return CRITICAL_SCORE;
		case WARNING:
			return WARNING_SCORE;
		case NORMAL:
			return NORMAL_SCORE;
		default:			
			return OTHER_SCORE;
		}
	}

	public static int getScore(DatabaseSummary.AlertStatus status, boolean lspEnabled) {
		
		// With lsp disabled, alerts score 1 whatever their status, below any value a status can
		// produce.
		if(!lspEnabled) {
			return UNKNOWN_SCORE;
		}
		
		switch(status) {
		case BROKEN:
			return BROKER_SCORE;
		case HIGH:
			return HIGH_SCORE;
		case MEDIUM:
			return CRITICAL_SCORE;
		case LOW:
			return WARNING_SCORE;
		case INFO:
			return NORMAL_SCORE;
		default:			
			return OTHER_SCORE;
		}
	}

	public static int getScore(Integer dbValue) {

		MeterGroup group = MeterGroup.fromInt(dbValue);

		if(group == null) {
			// Values with no meter group score as critical above 5, and otherwise the same as
			// other statuses.
			return (dbValue > 5) ? CRITICAL_SCORE : OTHER_SCORE;
		}
		
		return group.isCritical() ? CRITICAL_SCORE : (group.isWarning() ? WARNING_SCORE : OTHER_SCORE);
	}

	
	/**
	 * Sorts RemoteResultsSearch objects by descending database score
	 */
	private static class AlarmDetailsComparator implements Comparator<RemoteResultsSearch> {
		
		@Override
	    public int compare(RemoteResultsSearch a, RemoteResultsSearch b) {
			
			int iA = a.getDatabaseScoreSortValue();
			int iB = b.getDatabaseScoreSortValue();
	    	
	        // Reversed ordering: a larger sort value compares as smaller, so it sorts first.
	        return (iA < iB) ? 1 : ((iA == iB) ? 0 : -1);
		}
	}
}
