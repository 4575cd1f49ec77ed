/*
 * Passes blackout-schedule requests straight to an injected DAO. No method uses the Repository
 * argument it receives, so the DAO alone decides which store is read or written. The DAO must be
 * set through the setter before any service method is called.
 */
package com.zaltadex.iwc.database;

import com.zaltadex.iwc.blackout.BlackoutType;
import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.database.monitoring.MonitorBlackoutSchedule;
import com.zaltadex.iwc.database.monitoring.dao.MonitorBlackoutScheduleDao;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.monitorSchedule.MonitorScheduleService;

public class MonitorScheduleServiceImpl extends AbstractRepositoryService implements MonitorScheduleService {

    /**
     * Null until injected, and every service method dereferences it.
     */
    private MonitorBlackoutScheduleDao monitorScheduleDao;

    public MonitorScheduleServiceImpl() {
    }

    public MonitorBlackoutScheduleDao getMonitorScheduleDao() {
        return monitorScheduleDao;
    }

    public void setMonitorScheduleDao(MonitorBlackoutScheduleDao monitorScheduleDao) {
        this.monitorScheduleDao = monitorScheduleDao;
    }

    @Override
    public void addMonitorSchedule(Repository repository, MonitorBlackoutSchedule sched, BlackoutType type) {
        monitorScheduleDao.addBlackoutSchedule(sched, type);
    }

    @Override
    public void deleteMonitorSchedule(Repository repository, int databaseId, long schedId) {
        monitorScheduleDao.deleteBlackoutSchedule(databaseId, schedId);
    }

    @Override
    public MonitorBlackoutSchedule[] getMonitorSchedules(Repository repository, int databaseId, BlackoutType type) {
        return monitorScheduleDao.getBlackoutSchedules(databaseId, type);
    }

    /**
     * Duplicate detection is left to the DAO, which compares the schedule together with its
     * blackout type.
     */
    @Override
    public boolean isExistingMonitorSchedule(Repository repository, MonitorBlackoutSchedule sched, BlackoutType type) {
        return monitorScheduleDao.isExistingBlackoutSchedule(sched, type);
    }
}
