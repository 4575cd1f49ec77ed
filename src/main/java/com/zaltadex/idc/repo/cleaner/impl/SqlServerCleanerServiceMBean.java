package com.zaltadex.idc.repo.cleaner.impl;

import com.zaltadex.idc.repo.cleaner.CleanerServiceMBean;

/**
 * This is the SQL Server-specific Cleaner Service Management and Monitoring 
 * Interface.
 * 
 */
public interface SqlServerCleanerServiceMBean extends CleanerServiceMBean {

}
