/*
 * Exposes monitored-database operations to callers and checks privileges or inputs before handing
 * work to the injected DAOs and the managed repository. Wait-event reads and exclusion updates go
 * to the monitored-database DAO only when the database says the current user can manage
 * monitoring. Otherwise an InsufficientDatabasePrivilegesException names the action, the
 * repository, its user and the database. Connection properties are checked field by field before
 * the managed repository stores them. The DBA check binds a data source to the current thread so
 * the remote DAO can reach the monitored database, and it unbinds it afterwards.
 */
package com.zaltadex.iwc.database;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.datasource.ThreadBoundDataSource;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.core.ManagedRepository;
import com.zaltadex.iwc.database.dao.MonitoredDatabaseDao;
import com.zaltadex.iwc.database.dao.RemoteDatabaseDao;
import com.zaltadex.iwc.database.exceptions.InsufficientDatabasePrivilegesException;
import com.zaltadex.iwc.database.exceptions.InvalidConnectionPropertyException;
import com.zaltadex.iwc.database.waits.DatabaseWaitEvent;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.DatabaseService;

import java.sql.Connection;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseServiceImpl extends AbstractRepositoryService implements DatabaseService {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseServiceImpl.class);
    /**
     * Set through its setter before either wait-event method is called, because both dereference
     * it without a null check.
     */
    private MonitoredDatabaseDao monDbDao;

    /**
     * Queried in isDBAUser while that method has a data source bound to the thread.
     */
    private RemoteDatabaseDao remoteDbDao;

    public void setMonitoredDatabaseDao(MonitoredDatabaseDao monDbDao){
        this.monDbDao = monDbDao;
    }

    public void setRemoteDatabaseDao(RemoteDatabaseDao remoteDbDao){
        this.remoteDbDao = remoteDbDao;
    }

    @Override
    public List<DatabaseWaitEvent> getDatabaseWaitEvents(MonitoredDatabase database){
        if (database.getUserCanManageMonitoring()){
            return monDbDao.getWaitEvents(database.getId());
        } else {
            Repository repository = database.getRepository();
            throw new InsufficientDatabasePrivilegesException("View Wait Events",repository.getName(),repository.getUserName(),database.getName());
        }
    }

    @Override
    public void updateExcludedWaitEvents(MonitoredDatabase database, List<DatabaseWaitEvent> waitEvents){
        if (database.getUserCanManageMonitoring()){
            monDbDao.updateExcludedWaitEvents(database.getId(),waitEvents);
        } else {
            Repository repository = database.getRepository();
            throw new InsufficientDatabasePrivilegesException("Update Wait Event Monitoring States",repository.getName(),repository.getUserName(),database.getName());
        }
    }

    @Override
    public void setMonitoredDatabaseConnectionProperties(MonitoredDatabase database, String host, String port, String sid) {
        if (database == null) {
            throw new IllegalArgumentException("MonitoredDatabase property cannot be null");
        }
        if (StringUtils.isEmpty(host)) {
            throw new InvalidConnectionPropertyException("Host is required", "Host", host);
        }
        if (StringUtils.isEmpty(port)) {
            throw new InvalidConnectionPropertyException("Port is required", "Port", port);
        }
        // The parse only validates and its result is discarded, so the original string is stored.
        // For example, "1521" passes, but "15a1" or an out-of-range value such as "99999999999"
        // raises NumberFormatException.
        try {
            Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new InvalidConnectionPropertyException("Port must be numeric", "Port", port);
        }
        // A SID or service name is required only for Oracle, so other types may pass an empty or
        // null sid.
        if (database.getDatabaseType() == DatabaseType.ORACLE && StringUtils.isEmpty(sid)) {
            throw new InvalidConnectionPropertyException("SID/Service Name is required for Oracle databases", "SID/Service Name", "SID/Service Name");
        }
        ManagedRepository managedRepo = getManagedRepository();
        LOGGER.info("Adding connection properties for monitored {} database {}[host={}, port={}, sid/serviceName={}]", database.getDatabaseType(), database.getName(), host, port, sid);
        managedRepo.addMonitoredDatabaseConnectionProperties(database.getId(), 
        		host, port, sid);
    }
    
    @Override
    public boolean isDBAUser(MonitoredDatabase database, String[] user) {
        // Permissions are validated before any type check or connection attempt.
        validateDatabasePermissions(database, false, 
                "Test connection to monitored database");
    	// An Amazon-hosted SQL Server returns true without connecting. Oracle goes on to the
    	// remote query. Every other type, including SQL Server not hosted on Amazon, throws
    	// UnsupportedOperationException.
    	if (database.getDatabaseType() == DatabaseType.SQLSERVER && database.isAmazon()) {
    		// AWS SQL Server databases are always treated as DBA users
    		return true;
    	} else if (database.getDatabaseType() != DatabaseType.ORACLE) {
    		throw new UnsupportedOperationException("DBA User check only valid for Oracle databases");
    	}
        Connection conn = null;
        try {
            final DataSource dataSource = JdbcConnectionUtils.getMonitoredDatabaseDataSource(database, database.getConnectionProperties());
            ThreadBoundDataSource.set(dataSource, database.getDatabaseType());
            return remoteDbDao.isDBAUser(null);
        } finally {
            // Runs even when the DAO throws, so the data source bound above cannot stay attached
            // to this thread for later work.
            ThreadBoundDataSource.clear();
        }
    }
}
