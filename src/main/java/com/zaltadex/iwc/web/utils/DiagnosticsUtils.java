package com.zaltadex.iwc.web.utils;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.iwc.repository.Repository;

/**
 * Utilities for obtaining data about heap memory usage within IWC.
 */
public class DiagnosticsUtils {

	/**
	 * MEGABYTES is 1024 * 1024 = 1,048,576 bytes.
	 */
	private static final int KILOBYTES = 1024;
	private static final int MEGABYTES = KILOBYTES * KILOBYTES;


	public static int getHeapMaxSizeInMegs() {
		// Integer division rounds down, so 1,572,864 bytes (1.5 MB) reports as 1.
		return (int) (Runtime.getRuntime().maxMemory() / MEGABYTES);
	}

	/*
	 * Returns an estimation of the current memory heap size in MB.
	 */
	public static int getHeapSizeInMegs() {
		return (int) (Runtime.getRuntime().totalMemory() / MEGABYTES);
	}

	public static int getHeapFressSizeInMegs() {
		return (int) (Runtime.getRuntime().freeMemory() / MEGABYTES);
	}
	
	public static int getHeapUsedMemoryInMegs() {
		// Both operands are rounded down separately, so the result can be off from the true used
		// megabytes by up to 1.
		return getHeapSizeInMegs() - getHeapFressSizeInMegs();
	}
	
	/*
	 * Returns heap memory information for the current jvm process using the database manager.
	 */
	public static HeapMemoryUtils getMemoryHeapUtilsUsingDbMgr(DatabaseManager dbManager){
		// The three sizes are read one after another, not as an atomic snapshot, so they can drift
		// slightly apart.
		return new HeapMemoryUtils(dbManager, getHeapMaxSizeInMegs(), getHeapSizeInMegs(), getHeapFressSizeInMegs());
	}
	
	/*
	 * Returns heap memory information for the current jvm process using the repository.
	 */
	public static HeapMemoryUtils getMemoryHeapUtils(Repository repository){
		return new HeapMemoryUtils(repository, getHeapMaxSizeInMegs(), getHeapSizeInMegs(), getHeapFressSizeInMegs());
	}

}
