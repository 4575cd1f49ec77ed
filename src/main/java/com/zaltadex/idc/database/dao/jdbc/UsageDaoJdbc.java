/*
 * Finds which monitored databases had published usage in the hour before a given time.
 * getUsageData takes each monitored database from the repository DAO and keeps its id when that
 * database's CONTT table has at least one row with PUB = 'Y' inside the window. It runs one count
 * query per database.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.dao.UsageDao;
import com.zaltadex.idc.repo.dao.RepositoryDao;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class UsageDaoJdbc extends JdbcDaoSupport implements UsageDao {
    /**
     * Must be injected through setRepositoryDao before getUsageData is called.
     */
    private RepositoryDao repositoryDao;

    /**
     * Builds the table name from the id, so id 7 reads CONTT_7. Example: from 10:00 counts rows
     * with IEDX from 09:00 inclusive to 10:00 exclusive.
     */
    private boolean hasUsage(LocalDateTime from, int databaseId) {
        return getJdbcTemplate().queryForObject("SELECT COUNT(*) FROM CONTT_" + databaseId +
                        " WHERE IEDX>=? AND IEDX<? and PUB='Y'",
                new Timestamp[]{
                    Timestamp.valueOf(from.minusHours(1)),
                    Timestamp.valueOf(from)
                },
                Long.class) > 0;
    }

    /**
     * Returns a set of ids, empty when there are no monitored databases or none had usage.
     */
    @Override
    public Set<Integer> getUsageData(LocalDateTime from) {
        return repositoryDao.getMonitoredDatabases()
                .stream()
                .map(MonitoredDatabaseProperties::getId)
                .filter(databaseId -> hasUsage(from, databaseId))
                .collect(Collectors.toSet());
    }

    public void setRepositoryDao(RepositoryDao repositoryDao) {
        this.repositoryDao = repositoryDao;
    }

}
