/*
 * Extends the base summary poll for SQL Server in two ways. At init, if the server version is
 * supported and the refresh delay has passed, it clears the database file lookup cache and runs
 * every known file id through the lookup. During normalization, after the base steps, it stamps
 * each wait event with the id of its matching availability group. The availability groups DAO must
 * be set before normalization runs whenever groups are detected.
 */
package com.zaltadex.idc.database.service.summarypoll;

import com.zaltadex.idc.database.dao.AvailabilityGroupsDao;
import com.zaltadex.idc.database.domain.AGConnectionType;
import com.zaltadex.idc.database.domain.AgGroupInfo;
import com.zaltadex.idc.database.domain.AgGroupInfoMap;
import com.zaltadex.idc.database.domain.DatabaseFileId;
import com.zaltadex.idc.database.domain.FileInfo;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.domain.SQLWaitEventList;
import com.zaltadex.idc.database.service.quickpoll.SqlServerWaitResourceUtil;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.List;

public class SQLServerSummaryPollService extends
        BaseSqlServerSummaryPollService {

    protected AvailabilityGroupsDao availabilityGroupsDao;

    /**
     * Milliseconds between cache refreshes, read in the constructor from a system property given
     * in seconds; a value of 0 or less means the cache is refreshed on every init.
     */
    private long refreshDelay = 0;

    /**
     * Wall-clock millis of the last refresh; it starts at 0, so the first init on a supported
     * version refreshes whatever the delay.
     */
    private long lastRefresh = 0;

    public SQLServerSummaryPollService() {

        // Configure the delay in seconds between refreshing the database
        // file lookup cache
        String delay = System
                .getProperty("com.zaltadex.idc.sqlserver.databaseFile.refreshDelay.seconds");

        if (StringUtils.hasText(delay)) {
            try {
                // Seconds become milliseconds, e.g. "300" gives 300000.
                this.refreshDelay = Long.parseLong(delay) * 1000;
            } catch (Exception e) {
                logger.debug("Invalid value [{}] for system property 'com.zaltadex.idc.sqlserver.databaseFile.refreshDelay.seconds'", delay);
                // A value that fails to parse falls back to refreshing on every init.
                this.refreshDelay = 0;
            }
        }
    }

    public void setAvailabilityGroupsDao(
            AvailabilityGroupsDao availabilityGroupsDao) {
        this.availabilityGroupsDao = availabilityGroupsDao;
    }

    @Override
    public void init() throws Exception {
        super.init();

        // lastRefresh is set only inside this branch, so the delay counts from the last actual
        // refresh, not from the last init.
        if (shouldRefresh()) {
            databaseFileLookupDao.clearCache();

            // Sync file information at init
            syncFileInformation();
            lastRefresh = System.currentTimeMillis();
        }
    }

    private boolean shouldRefresh() {
        if (!SqlServerWaitResourceUtil.supportedVersion(this.getMonitoredDatabaseProperties()
                .getDatabaseVersion()))
            return false;

        if (refreshDelay < 1) return true;

        // Example: with a delay of 300000 and a last refresh at 1000000, a refresh happens only
        // once the clock passes 1300000.
        if (System.currentTimeMillis() > lastRefresh + refreshDelay) return true;

        return false;
    }

    private void syncFileInformation() {

        // Each id goes through the SQL Server lookup right after init cleared the cache; the
        // results are only logged at trace level here and are not kept.
        List<DatabaseFileId> databaseFiles = databaseFileLookupDao.getDatabaseFiles();

        if (databaseFiles != null) {
            for (DatabaseFileId dbFileId : databaseFiles) {
                FileInfo fileInfo = databaseFileLookupDao.lookupDatabaseFileSqlServer(dbFileId.getDbId(), dbFileId.getFileId());

                if (fileInfo != null) {
                    logger.trace("FileInfo CONF.ID: {}, CONF_DRIVE_X.ID: {} [{}]",
                            fileInfo.getConfId(), fileInfo.getDriveId(),
                            dbFileId);
                }
            }
        }
    }

    @Override
    protected FileInfo getFileInfo(Long dbId, Long fileId) {
        // Sends file lookups from the base class to the SQL Server specific lookup.
        return databaseFileLookupDao.lookupDatabaseFileSqlServer(dbId, fileId);
    }

    @Override
    protected void normalizeOther(List<SQLWaitEventList> lists) {
        super.normalizeOther(lists);
        // Runs after the base normalization, so group ids are added on top of its changes.
        normalizeAgInfo(lists);

    }

    protected void normalizeAgInfo(List<SQLWaitEventList> lists) {

        // When no groups are detected, the DAO is never consulted and events keep their module id.
        if (databaseMonitor.getAGConnectionType() == AGConnectionType.NO_AGS_DETECTED) {
            return;
        }

        AgGroupInfoMap map = availabilityGroupsDao.getAgGroupInfoMap();

        int listSize = lists.size();

        for (int i = 0; i < listSize; i++) {
            SQLWaitEventList listItem = lists.get(i);
            int itemSize = listItem.size();

            for (int j = 0; j < itemSize; j++) {
                SQLWaitEvent item = listItem.get(j);
                // The event's OS username value is the database name key for this lookup; events
                // with no match are left unchanged.
                AgGroupInfo agGroupInfo = map
                        .getAgGroupInfoByDbName(item.getOsUsername());

                if (null != agGroupInfo) {
                    item.setModuleID(agGroupInfo.getId());
                }
            }
        }
    }
}
