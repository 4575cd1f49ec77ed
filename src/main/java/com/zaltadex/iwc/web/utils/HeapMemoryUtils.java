/*
 * Checks whether the JVM heap is large enough for the number of databases currently being
 * monitored. It is built from a heap snapshot in megabytes plus either a Repository or a
 * DatabaseManager, which serves as the source of the running-database count. getStatus combines
 * that count, the tiered minimum heap from getRequiredHeapSize and the usage percentage into one
 * HeapMemoryStatus. All thresholds are static values read once from system properties when the
 * class loads, each with a built-in default.
 */
package com.zaltadex.iwc.web.utils;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.zaltadex.iwc.repository.Repository;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeapMemoryUtils {

	private final static Logger LOGGER = LoggerFactory.getLogger(HeapMemoryUtils.class);
	
	/**
	 * Each constructor sets only one of repo and databaseMgr and leaves the other null;
	 * getNumberOfMonitoredDatabases uses that to pick its source.
	 */
	private Repository repo;
	private DatabaseManager databaseMgr;
	private final int heapMaxSizeInMegs;
	private final int heapSizeInMegs;
	private final int heapFreeSizeInMegs;
	
	/**
	 * True when the property is missing or blank, and also for any value except "false" in any
	 * case, so only an explicit "false" turns the tier check off.
	 */
	private static final boolean HEAP_SIZE_CHECK_ENABLE = !StringUtils.hasText(System.getProperty("com.zaltadex.idc.heap.size.check.enable"))
			|| !"false".equalsIgnoreCase(System.getProperty("com.zaltadex.idc.heap.size.check.enable"));
	
	/**
	 * Each tier property is used only when StringUtils accepts it as text and as an integer,
	 * otherwise the default applies; the tiers assume the max-database values increase from level
	 * one to four.
	 */
	private static final int LEVEL_ONE_MAX_DATABASES = StringUtils.hasText(System.getProperty("com.zaltadex.idc.level.one.max.databases")) && StringUtils.isInteger(System.getProperty("com.zaltadex.idc.level.one.max.databases")) ? 
			Integer.parseInt(System.getProperty("com.zaltadex.idc.level.one.max.databases")) : 20;
	private static final int LEVEL_ONE_MIN_HEAP_MEMORY = StringUtils.hasText(System.getProperty("com.zaltadex.idc.level.one.min.heap.memory.in.megs")) && StringUtils.isInteger(System.getProperty("com.zaltadex.idc.level.one.min.heap.memory.in.megs")) ? 
			Integer.parseInt(System.getProperty("com.zaltadex.idc.level.one.min.heap.memory.in.megs")) : 2048;
			
	private static final int LEVEL_TWO_MAX_DATABASES = StringUtils.hasText(System.getProperty("com.zaltadex.idc.level.two.max.databases")) && StringUtils.isInteger(System.getProperty("com.zaltadex.idc.level.two.max.databases")) ? 
					Integer.parseInt(System.getProperty("com.zaltadex.idc.level.two.max.databases")) : 50;
	private static final int LEVEL_TWO_MIN_HEAP_MEMORY = StringUtils.hasText(System.getProperty("com.zaltadex.idc.level.two.min.heap.memory.in.megs")) && StringUtils.isInteger(System.getProperty("com.zaltadex.idc.level.two.min.heap.memory.in.megs")) ? 
			Integer.parseInt(System.getProperty("com.zaltadex.idc.level.two.min.heap.memory.in.megs")) : 4096;
			
	private static final int LEVEL_THREE_MAX_DATABASES = StringUtils.hasText(System.getProperty("com.zaltadex.idc.level.three.max.databases")) && StringUtils.isInteger(System.getProperty("com.zaltadex.idc.level.three.max.databases")) ? 
			Integer.parseInt(System.getProperty("com.zaltadex.idc.level.three.max.databases")) : 100;
	private static final int LEVEL_THREE_MIN_HEAP_MEMORY = StringUtils.hasText(System.getProperty("com.zaltadex.idc.level.three.min.heap.memory.in.megs")) && StringUtils.isInteger(System.getProperty("com.zaltadex.idc.level.three.min.heap.memory.in.megs")) ? 
			Integer.parseInt(System.getProperty("com.zaltadex.idc.level.three.min.heap.memory.in.megs")) : 6144;

	public static final int LEVEL_FOUR_MAX_DATABASES = StringUtils.hasText(System.getProperty("com.zaltadex.idc.level.four.max.databases")) && StringUtils.isInteger(System.getProperty("com.zaltadex.idc.level.four.max.databases")) ? 
					Integer.parseInt(System.getProperty("com.zaltadex.idc.level.four.max.databases")) : 250;
	private static final int LEVEL_FOUR_MIN_HEAP_MEMORY = StringUtils.hasText(System.getProperty("com.zaltadex.idc.level.four.min.heap.memory.in.megs")) && StringUtils.isInteger(System.getProperty("com.zaltadex.idc.level.four.min.heap.memory.in.megs")) ? 
							Integer.parseInt(System.getProperty("com.zaltadex.idc.level.four.min.heap.memory.in.megs")) : 8192;
							
	/**
	 * Default 85, so usage must exceed 85 percent, not just reach it, before the heap counts as
	 * exhausted.
	 */
	private static final int HEAP_MEMORY_TOLERANCE_PERCENTAGE = StringUtils.hasText(System.getProperty("com.zaltadex.idc.heap.memory.tolerance.percentage")) && StringUtils.isInteger(System.getProperty("com.zaltadex.idc.heap.memory.tolerance.percentage")) ? 
							Integer.parseInt(System.getProperty("com.zaltadex.idc.heap.memory.tolerance.percentage")): 85;

	public HeapMemoryUtils(DatabaseManager databaseMgr, final int heapMaxSizeInMegs, final int heapSizeInMegs, final int heapFreeSizeInMegs) {
		this.databaseMgr = databaseMgr;
		this.heapMaxSizeInMegs = heapMaxSizeInMegs;
		this.heapSizeInMegs = heapSizeInMegs;
		this.heapFreeSizeInMegs = heapFreeSizeInMegs;
	}
	
	public HeapMemoryUtils(Repository repo, final int heapMaxSizeInMegs, final int heapSizeInMegs, final int heapFreeSizeInMegs) {
		this.repo = repo;
		this.heapMaxSizeInMegs = heapMaxSizeInMegs;
		this.heapSizeInMegs = heapSizeInMegs;
		this.heapFreeSizeInMegs = heapFreeSizeInMegs;
	}
	
	public int getHeapMaxSizeInMegs() {
		return heapMaxSizeInMegs;
	}


	public int getHeapSizeInMegs() {
		return heapSizeInMegs;
	}


	public int getHeapFreeSizeInMegs() {
		return heapFreeSizeInMegs;
	}

	public int getHeapUsedMemoryInMegs() {
		return heapSizeInMegs - heapFreeSizeInMegs;
	}

	/**
	 * Used memory is measured against the maximum heap, not the current heap. For example, heap
	 * 1000, free 200 and max 2000 give (800 / 2000) * 100 = 40, truncated to an int. A zero max
	 * yields NaN or infinity, which intValue turns into 0 or Integer.MAX_VALUE.
	 */
	public int getPercentageOfHeapMemoryUsed() {
		return Float.valueOf(((float)getHeapUsedMemoryInMegs() / (float)heapMaxSizeInMegs)*100).intValue();
	}
	
	public int getMaxNumberOfMonitoredDatabases() {
		return LEVEL_FOUR_MAX_DATABASES;
	}
	
	public int getNumberOfMonitoredDatabases() {
		// -1 means there is no source to count from; getStatus treats it like zero databases.
		if ((null == repo) && (null == databaseMgr)) {
			return -1;
		}
		
		// The repository wins when set. Each source counts only entries that are running, so
		// stopped monitors do not raise the heap requirement.
		if (null == repo) {
			return (int)Arrays.stream(databaseMgr.getDatabaseMonitors()).filter(monitor -> monitor.isRunning()).count();			
		} else {
			return (int) (Arrays.stream(repo.getDatabases()).filter(database -> (database.getMonitorStatus() == MonitorStatus.RUNNING)).count());
		}
			
	}
	
	/**
	 * Returns the smallest tier whose limit is at least the count. With defaults, 30 databases is
	 * over 20 but within 50, so the result is 4096. Negative counts fall into tier one. Counts
	 * over the tier-four limit, or any count while the check is disabled, return 0.
	 */
	public int getRequiredHeapSize(int numberOfDatabases) {
		if (HEAP_SIZE_CHECK_ENABLE) {
			if (numberOfDatabases <= LEVEL_ONE_MAX_DATABASES)
				return LEVEL_ONE_MIN_HEAP_MEMORY;
			else if (numberOfDatabases <= LEVEL_TWO_MAX_DATABASES)
				return LEVEL_TWO_MIN_HEAP_MEMORY;
			else if (numberOfDatabases <= LEVEL_THREE_MAX_DATABASES)
				return LEVEL_THREE_MIN_HEAP_MEMORY;
			else if (numberOfDatabases <= LEVEL_FOUR_MAX_DATABASES)
				return LEVEL_FOUR_MIN_HEAP_MEMORY;
		}
		
		return 0;
	}
	
	public HeapMemoryStatus getStatus() {
		int numberOfMonitoredDatabases = getNumberOfMonitoredDatabases();
		LOGGER.debug("Number of monitored database [{}]", numberOfMonitoredDatabases);
		
		// With no running databases, the heap is reported as good without looking at usage at all.
		if (numberOfMonitoredDatabases <= 0) 
			return HeapMemoryStatus.HEAP_MEMORY_IS_GOOD;
		
		float requiredHeapSize = 0;
		// This limit applies even when the tier check is disabled, so a count above it always
		// reports too many databases.
		if (numberOfMonitoredDatabases <= LEVEL_FOUR_MAX_DATABASES) {
			requiredHeapSize = getRequiredHeapSize(numberOfMonitoredDatabases);
			
			int percentageOfHeapMemoryUsed = getPercentageOfHeapMemoryUsed();
			LOGGER.debug("Percent of memory used [{}] tolerance percentage [{}]", percentageOfHeapMemoryUsed, HEAP_MEMORY_TOLERANCE_PERCENTAGE);
			// Exhaustion is tested before the size check, so a nearly full heap is reported as
			// exhausted even if it is also too small.
			if (percentageOfHeapMemoryUsed > HEAP_MEMORY_TOLERANCE_PERCENTAGE) {
				return HeapMemoryStatus.HEAP_MEMORY_IS_EXHAUSTED;
			}
				
			int heapMaxSizeInMegs = this.heapMaxSizeInMegs;
			// A 20 percent shortfall is allowed. For 30 databases, 4096 * 0.80 = 3276.8, so a 3000
			// MB max heap is too low and 3300 MB is fine. When the required size is 0, this check
			// can never fail.
			float minHeapSizeAllowed = requiredHeapSize * 0.80f;
			LOGGER.debug("Current max heap size [{}] min heap size allowed [{}]", heapMaxSizeInMegs, minHeapSizeAllowed);
			if (heapMaxSizeInMegs < minHeapSizeAllowed) {
				return HeapMemoryStatus.HEAP_MEMORY_IS_SET_TO_LOW;	
			}
			
			return HeapMemoryStatus.HEAP_MEMORY_IS_GOOD;
		} else {
			return HeapMemoryStatus.HEAP_MEMORY_IS_SET_LOW_TOO_MANY_DATABASES;
		}
	}
	
	public boolean isHeapMemoryExhausted() {
		int percentageOfHeapMemoryUsed = getPercentageOfHeapMemoryUsed();
		LOGGER.debug("Percent of memory used [{}] tolerance percentage [{}]", percentageOfHeapMemoryUsed, HEAP_MEMORY_TOLERANCE_PERCENTAGE);
		return percentageOfHeapMemoryUsed > HEAP_MEMORY_TOLERANCE_PERCENTAGE;
	}
}
