/*
 * Connects to a monitored database, reads its server and edition information, and stores it in the
 * repository. getDatabaseServerInfo opens a single-connection data source with short timeouts and
 * queries through DatabaseServerInfoDaoJdbc, returning null on any failure. saveEditionInfo writes
 * the result as license JSON plus an edition string and, at collection start, notifies the
 * registered listeners. The updateEditionInfo overloads chain these two steps, and the collection
 * form first checks that all databases share one instance.
 */
package com.zaltadex.idc.database.domain;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.dao.jdbc.DatabaseServerInfoDaoJdbc;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.license.mapping.RegisteredDatabase;
import com.telletix.dpa.credentials.service.CredentialsService;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class DatabaseEditionUpdater {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(DatabaseEditionUpdater.class);

	private RepositoryDao repositoryDao;
	private CredentialsService credentialsService;
	/**
	 * Applied as the login timeout, the socket timeout and, multiplied by 1000, the Oracle connect
	 * timeout; defaults to 10.
	 */
	private int socketTimeout = 10;
    private List<DatabaseServerInfoChangedListener> databaseServerInfoChangedListeners;
	
	public void setDatabaseServerInfoChangedListeners(List<DatabaseServerInfoChangedListener> listeners) {
	    this.databaseServerInfoChangedListeners = listeners;
	}
	
	
	public void setRepositoryDao(RepositoryDao repositoryDao) {
        this.repositoryDao = repositoryDao;
    }

    public void setCredentialsService(CredentialsService credentialsService) {
        this.credentialsService = credentialsService;
    }
    
    public void setSocketTimeout(int socketTimeout) {
    	this.socketTimeout = socketTimeout;
    }

	public DatabaseServerInfo updateEditionInfo(MonitoredDatabaseProperties properties, boolean isCollectionStart) {
	    DatabaseServerInfo dbInfo = getDatabaseServerInfo(properties);
	    // Nothing is saved when the information could not be read, and the caller gets null.
	    if (dbInfo != null) {
	        saveEditionInfo(properties.getId(), dbInfo, isCollectionStart);
	        return dbInfo;
	    }
	    return null;
	    
	}

    public List<DatabaseServerInfo> updateEditionInfo(Collection<RegisteredDatabase> databases, boolean isCollectionStart) throws IllegalArgumentException {       
        
        // A single database, or an empty collection, skips the instance check. Otherwise each
        // instance name is compared with the previous one, so the names A, A, B throw on the third
        // element before any database is updated.
        if (databases.size() > 1) {
            // all monitored databases in the set need to be for the same server
            String lastInstanceName = null;
            for (RegisteredDatabase mdb : databases) {
                if (lastInstanceName != null && !lastInstanceName.equals(mdb.getInstanceNameOnly())) {
                    throw new IllegalArgumentException("Can't update edition information, collection "
                            + "contains more than one instance.");
                }
                lastInstanceName = mdb.getInstanceNameOnly();
             }
         }
        
        // A database without edition information is skipped and the next one is tried
        List<DatabaseServerInfo> retList = new ArrayList<>();
        for (RegisteredDatabase mdb : databases) {
            // Properties are reloaded from the repository by id for each database. One that yields
            // no information is left out of the returned list, so the list can be shorter than the
            // input.
            MonitoredDatabaseProperties monitoredDatabaseProperties = repositoryDao.getMonitoredDatabase(mdb.getId());
            DatabaseServerInfo dbInfo = updateEditionInfo(monitoredDatabaseProperties, isCollectionStart);
            if (dbInfo != null) {
                retList.add(dbInfo);
            }
        }
        return retList;
    }
	
	/**
	 * Gets the DatabaseServerInfo object from the given monitored database.
     *
     * @param mdb
     *          the monitored database
     * @return
     *          The DatabaseServerInfo, or null if it could not be retrieved
	 */
	public DatabaseServerInfo getDatabaseServerInfo(MonitoredDatabaseProperties mdb) {
		SingleConnectionDataSource scds = null;
		try {

			ConnectionProperties props = mdb.getConnectionProperties();
			props.addAdditionalProperty("LOGINTIMEOUT", Integer.toString(this.socketTimeout));
			props.addAdditionalProperty("oracle.net.CONNECT_TIMEOUT",
					Long.toString(this.socketTimeout * 1000l));
			props.setSocketTimeout(this.socketTimeout);
			LOGGER.trace("Updating edition information for {} using {}",
					mdb, props);
			// Credentials are supplied through a callback that looks them up by the database id
			// converted to int.
			props.setCredentialsSupplier(() -> credentialsService.getCredentials(mdb.getId().intValue()));
			scds = JdbcConnectionUtils.getSingleConnectionDataSource(props);
			JdbcTemplate jt = new JdbcTemplate(scds);
			DatabaseServerInfoDaoJdbc dao = new DatabaseServerInfoDaoJdbc();
			dao.setDataSource(scds);
			dao.setJdbcTemplate(jt);
			DatabaseServerInfo info = dao.getDatabaseServerInfo(mdb.getDatabaseType(), mdb.getDatabaseVersion(),
					mdb.getHost());
			LOGGER.trace("Edition information successfully retrieved for {}", mdb.getName());
			return info;			
		} catch (Exception e) {
			LOGGER.trace("Exception occurred getting edition information: {}", e.getMessage());
			return null;
		} finally {
			// Always close the datasource or it will stay open and tie up
			// resources on the remote monitored database that was being
			// checked.
			if (scds != null) {
				// Errors while closing the connection are ignored so that destroy below still
				// runs.
				try {
					Connection conn = scds.getConnection();
					if (conn != null && scds.shouldClose(conn)) {
						if (!conn.isClosed()) {
							conn.close();
						}
					}
				} catch (Exception e) {
				}
				scds.destroy();
			}
		}

	}
	
	public void saveEditionInfo(Integer monitoredDatabaseId, DatabaseServerInfo dbInfo, boolean isCollectionStart) {

		repositoryDao.setMonitoredDatabaseLicense(monitoredDatabaseId,
				DatabaseServerInfoUtils.toJson(dbInfo));
		String editionString = dbInfo.getEditionString();
		repositoryDao.setMonitoredDatabaseEdition(monitoredDatabaseId, editionString);
	
        // Listeners hear only about collection-start updates, but the repository is written either
        // way.
        if (databaseServerInfoChangedListeners != null && isCollectionStart) {
            for (DatabaseServerInfoChangedListener listener : databaseServerInfoChangedListeners) {
                listener.databaseServerInfoCollected(monitoredDatabaseId, dbInfo,
                        DatabaseServerInfoChangedListener.CollectionReason.START);
            }
        }
		LOGGER.trace("Edition information successfully saved for database id {}.", monitoredDatabaseId);
	}

}
