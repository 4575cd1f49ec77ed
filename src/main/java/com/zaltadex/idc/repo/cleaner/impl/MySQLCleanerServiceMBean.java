package com.zaltadex.idc.repo.cleaner.impl;

import com.zaltadex.idc.repo.cleaner.CleanerServiceMBean;

/**
 * Interface for cleaner, methods specified are exposed via JMX
 */
public interface MySQLCleanerServiceMBean extends CleanerServiceMBean {

}
