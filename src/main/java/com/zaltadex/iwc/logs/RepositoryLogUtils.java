package com.zaltadex.iwc.logs;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public class RepositoryLogUtils
{
    // short date, medium time; callers get a clone since DateFormat is not thread-safe
	private static final DateFormat LOG_DATE_FORMAT =
	                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    
    /**
     * Comparators are inner (non-static) classes, so a throwaway outer instance is built in the
     * static block to create them once and share them.
     */
    private static final LogTimeComparator TIME_ASCENDING_COMPARATOR;
	private static final DatabaseNameComparator DBNAME_ASCENDING_COMPARATOR;
	private static final DatabaseNameComparator DBNAME_DESCENDING_COMPARATOR;
	static {
		RepositoryLogUtils instance = new RepositoryLogUtils();
		TIME_ASCENDING_COMPARATOR = instance.new LogTimeComparator(true);
		DBNAME_ASCENDING_COMPARATOR = instance.new DatabaseNameComparator(true);
		DBNAME_DESCENDING_COMPARATOR = instance.new DatabaseNameComparator(false);
	}
	
	/**
	 * The filter argument is not consulted; every caller gets its own clone so concurrent
	 * formatting never shares one DateFormat.
	 */
	public static DateFormat getLogDateFormat(RepositoryLogFilter filter) {
	    return (DateFormat)LOG_DATE_FORMAT.clone();
	}
	
    /**
     * Converts the specified repository log list to an array after sorting
     * the list according to the specified filter parameters. The filter parameter
     * comparison directions are honored. Note that the sorting parameter is
     * applied but does not alter the input list.
     * @param logList the repository log list
     * @param filter the filter that indicates the sorting parameter and direction
     */
    public static RepositoryLogItem[] generateLogItemArray(List logList, 
                                                           RepositoryLogFilter filter) 
        {
        Collection resultCollection = null;
        
        // Only timestamp-ascending and name sorts build a TreeSet; any other parameter or
        // direction returns items in input order.
        if(filter.getSortParameter() == RepositoryLogParameter.LOG_TIMESTAMP) {
            // descending time order is left to the order of the input list
            if(filter.getSortDirection() == RepositoryLogSortDirection.ASCENDING) {
                resultCollection = new TreeSet(TIME_ASCENDING_COMPARATOR);
            }
        }
        else if(filter.getSortParameter() == RepositoryLogParameter.DATABASE_APPSVER_NAME) {
            if(filter.getSortDirection() == RepositoryLogSortDirection.ASCENDING) {
                resultCollection = new TreeSet(DBNAME_ASCENDING_COMPARATOR);
            }
            else {
                resultCollection = new TreeSet(DBNAME_DESCENDING_COMPARATOR);
            }            
        }
        
        // With no sorted set the input list itself is converted, so its order (descending time
        // from the query) is kept.
        if(resultCollection == null) {
            // set to original collection
            resultCollection = logList;
        }
        else {
            //load the elements from the original collection
            resultCollection.addAll(logList);
        }
		// Array is sized from the collection, so a TreeSet that dropped nothing yields the same
		// length as the input.
		return (RepositoryLogItem[])resultCollection.toArray(new RepositoryLogItem[resultCollection.size()]); 
    }

    /**
     * Never returns 0, so TreeSet keeps items with equal keys instead of discarding them as
     * duplicates.
     */
    private class LogTimeComparator implements Comparator
    {
        /**
         * Default -1 gives descending order; only the ascending constructor flips it to 1.
         */
        private short sign = -1;
        
        LogTimeComparator(boolean isAscending) {
            if(isAscending) {
                sign = 1;
            }
        }
        
        public int compare(Object o1, Object o2) {
            long logTime1 = ((RepositoryLogItem)o1).getLogTime();
            long logTime2 = ((RepositoryLogItem)o2).getLogTime();
            
		    // comparison is between item values, so always compare ascending (timestamp1-
		    // timestamp2); to achieve the descending direction (say), multiply
		    // the comparison result with (sign) whose value would be (-1)
            if(logTime1 == logTime2)
            {
            	//same timestamp
            	return -1;//never report equality, so that a sorted set keeps both items
            }
		    // Long.compare avoids the overflow a plain subtraction of two longs could hit; sign
		    // then flips the order, e.g. 100 vs 200 gives -1 ascending, 1 descending.
		    return sign*Long.compare(logTime1, logTime2);
        }
        
    }//LogTimeComparator

    /**
     * Orders by name case-insensitively, non-empty names ahead of empty ones, then falls back to
     * time descending for equal names.
     */
    private class DatabaseNameComparator implements Comparator
    {
        private short sign = 1;
        /**
         * Tie-break always uses descending time, whatever the name direction.
         */
        private LogTimeComparator timeComparator = new LogTimeComparator(false);
        
        DatabaseNameComparator(boolean isAscending) {
            if(!isAscending) {
                // set to descending
                sign = -1;
            }            
        }
        
        public int compare(Object o1, Object o2) {
            String dbName1 = ((RepositoryLogItem)o1).getDatabaseOrApplicationServerName();
            String dbName2 = ((RepositoryLogItem)o2).getDatabaseOrApplicationServerName();
            
		    // comparison is between item values, so always compare ascending (name1
		    // against name2); to achieve the descending direction (say), multiply
		    // the comparison result with (sign) whose value would be (-1)
            
		    // empty names last
		    int ret = 0;
		    
		    // The sign applies only when both names are non-empty; empty names go after non-empty
		    // ones in either direction.
		    if(!StringUtils.isEmpty(dbName1)) {
		        if(!StringUtils.isEmpty(dbName2)) {
		            ret = sign*dbName1.compareToIgnoreCase(dbName2);
		        }
		        else {
		            // dbName2(o2) is empty
		            ret = -1;
		        }
		    }
		    else {
		        // dbName1(o1) is empty
		        if(dbName2 != null) {
		            // When dbName1 is empty and dbName2 is null, ret stays 0 and the time
		            // tie-break decides.
		            ret = 1;
		        }		        		        
		    }
		    
		    // ret is 0 for names equal ignoring case or both empty/null; the time comparator never
		    // returns 0, so every pair is ordered.
		    if(ret == 0)
		    {
		    	// When both DBs are same, compare time
		        ret = timeComparator.compare(o1, o2);
		    }		    
		    return ret;
        }        
    }//DatabaseNameComparator
    
}
