package com.zaltadex.idc.repo.cleaner.impl;

import com.zaltadex.idc.repo.cleaner.CleanerServiceMBean;

/**
 * This is the Oracle-specific Cleaner Service Management and Monitoring 
 * Interface.
 * 
 */
public interface OracleCleanerServiceMBean extends CleanerServiceMBean {

}
