/*
 * Gathers the diagnostic beans for memory, runtime, threads, the operating system and the
 * application into one object. Each bean is built once, when SystemInfo is constructed. The
 * runtime bean takes its system-property snapshot at that point. The database manager is shared by
 * the memory and application beans, and only the operating system bean uses the MBean server.
 */
package com.zaltadex.iwc.diagnostics;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.repo.RepositoryProperties;

import javax.management.MBeanServer;

public class SystemInfo {
    private MemoryBean memoryBean;
    private RuntimeBean runtimeBean;
    private ThreadBean threadBean;
    private OperatingSystemBean operatingSystemBean;
    private DpaBean dpaBean;

    public SystemInfo(final RepositoryProperties repoProperties, final DatabaseManager databaseManager, final MBeanServer mBeanServer) {
        this.memoryBean = new MemoryBean(databaseManager);
        this.runtimeBean = new RuntimeBean();
        this.threadBean = new ThreadBean();
    	this.operatingSystemBean = new OperatingSystemBean(mBeanServer);
    	this.dpaBean = new DpaBean(repoProperties, databaseManager);
    }

    public MemoryBean getMemoryBean() {
        return memoryBean;
    }
    public RuntimeBean getRuntimeBean() {
        return runtimeBean;
    }
    public ThreadBean getThreadBean() {
        return threadBean;
    }
    public DpaBean getDpaBean() {
        return dpaBean;
    }
    public OperatingSystemBean getOperatingSystemBean() {
    	return operatingSystemBean;
    }
}
