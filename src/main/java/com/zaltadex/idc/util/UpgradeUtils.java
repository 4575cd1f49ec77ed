/*
 * Looks up the dates on which repository upgrade versions were applied, through a static
 * RepositoryDao, and uses the ten minute upgrade date to downgrade metric resolutions for earlier
 * timestamps. getInstance or setRepositoryDao must run first, or getRepoUpgradeDate throws. Dates
 * are kept in a static map only when the caller asks for caching.
 */
package com.zaltadex.idc.util;

import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.iwc.metrics.domain.MetricResolution;

import java.util.Date;
import java.util.HashMap;

/**
 * Utility to help determine if features are available or not.
 */
public final class UpgradeUtils {

    public static final long TEN_MINUTE_UPGRADE_VERSION = 106115L;
    public static final long CONLIC_HISTORY_CREATION_VERSION = 110103L;
    
    private static UpgradeUtils instance;
    private static RepositoryDao repositoryDao;
    private static HashMap<Long, Date> versionMap = new HashMap<>();

    // No instances allowed
    private UpgradeUtils() {
    }

    /**
     * Only the first call stores its DAO; later calls return the existing instance and ignore
     * their argument, so setRepositoryDao is the way to swap the DAO.
     */
    public static synchronized UpgradeUtils getInstance(RepositoryDao newDao) {
        if (instance == null) {
            instance = new UpgradeUtils();
            repositoryDao = newDao;
        }
        return instance;
    }

    public static synchronized void setRepositoryDao(RepositoryDao newDao) {
        if (instance == null) {
            instance = getInstance(newDao);
        } else {
            repositoryDao = newDao;
        }
    }

    public static Date getRepoUpgradeDate(Long version) {

        return getRepoUpgradeDate(version, false);
    }

    public static Date getRepoUpgradeDate(Long version, boolean cache) {

        checkIfInitialized();
        Date upgradeDate = versionMap.get(version);
        // A null result is never cached, so a version without a recorded date goes to the DAO on
        // every call.
        if (upgradeDate == null) {
            upgradeDate = repositoryDao.getRepoUpgradeDate(version);
            if (cache && upgradeDate != null) {
                versionMap.put(version, upgradeDate);
            }
        }
        return upgradeDate;
    }

    public static int getPatchLevel() {

        return repositoryDao.getPatchLevel();
    }

    public static MetricResolution validateTenMinuteResolution(MetricResolution resolution, long timestamp) {

        if (resolution == MetricResolution.TEN_MINUTE) {
            Date tenMinuteUpgradeDate = UpgradeUtils.getRepoUpgradeDate(TEN_MINUTE_UPGRADE_VERSION, true);
            // A null date leaves the resolution unchanged; a timestamp one millisecond before the
            // upgrade date turns TEN_MINUTE into HOURLY.
            if (tenMinuteUpgradeDate != null && timestamp < tenMinuteUpgradeDate.getTime()) {
                // They queried for a time older than the ten minute upgrade
                resolution = MetricResolution.HOURLY;
            }
        }
        return resolution;
    }

    private static void checkIfInitialized() {
        if (instance == null) {
            throw new RuntimeException(UpgradeUtils.class.getSimpleName() + " has not been initialized.");
        }
    }

}
