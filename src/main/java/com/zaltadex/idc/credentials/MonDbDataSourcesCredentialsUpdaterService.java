/*
 * Applies credentials to a fixed list of monitored database data sources. For each one it sets the
 * user and password on the underlying c3p0 pool and then resets the pool manager. The failsafe
 * duration in minutes goes to AbstractEntityCredentialsUpdaterService. A failure on one data
 * source is logged and does not stop the others from being updated.
 */
package com.zaltadex.idc.credentials;

import com.zaltadex.idc.database.datasource.MonitoredDatabaseDataSource;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@Component
public class MonDbDataSourcesCredentialsUpdaterService extends AbstractEntityCredentialsUpdaterService {
    private static final Logger LOGGER = LoggerFactory.getLogger(MonDbDataSourcesCredentialsUpdaterService.class);
    /**
     * The order of this list is the order in which the pools are updated.
     */
    private final List<MonitoredDatabaseDataSource> monitoredDatabaseDataSources;

    @Override
    protected void setEntityCredentials(String username, String password) {
        // Only the username is logged, here and in the error path; the password never is.
        LOGGER.trace("setEntityCredentials(username=[{}])", username);
        for (MonitoredDatabaseDataSource monitoredDatabaseDataSource : monitoredDatabaseDataSources) {
            setDataSourceCredentials(monitoredDatabaseDataSource, username, password);
        }
    }

    public MonDbDataSourcesCredentialsUpdaterService(List<MonitoredDatabaseDataSource> monitoredDatabaseDataSources, int failsafeCredentialsTimeMinutes) {
        super(Duration.ofMinutes(failsafeCredentialsTimeMinutes));
        this.monitoredDatabaseDataSources = monitoredDatabaseDataSources;
    }

    private void setDataSourceCredentials(MonitoredDatabaseDataSource monitoredDatabaseDataSource, String username, String password) {
        try {

            LOGGER.trace("setDataSourceCredentials(username=[{}])", username);
            ComboPooledDataSource comboPooledDataSource = monitoredDatabaseDataSource.getTargetDataSource();
            comboPooledDataSource.setUser(username);
            comboPooledDataSource.setPassword(password);
            // The reset comes after both setters so the rebuilt pool uses the new pair. Passing
            // true also closes connections that are currently checked out, so none keep the old
            // login.
            comboPooledDataSource.resetPoolManager(true);
        } catch (Exception e) {
            LOGGER.error("Updating credentials with [username = {}] on monitored database datasource failed.", username, e);
        }
    }
}
