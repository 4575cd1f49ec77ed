/*
 * Polls availability-group data for one database and hands it to a persist service when it differs
 * from what the repository already holds. Both doAgPoll and doPollAndWait go through doAgPollImpl.
 * That method skips the poll when no AGs are detected, when the monitor is stopped, or when a poll
 * or a save happened within the minimum interval. Otherwise it takes a non-blocking lock, so only
 * one poll runs at a time. The lock also carries the AgQueueData of the running poll, which lets
 * doPollAndWait join that poll and sleep until its entry is marked complete. init must run after
 * setDatabaseId, because it reads the interval for that database.
 */
package com.zaltadex.idc.database.service.ag;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.ag.AgUtils;
import com.zaltadex.idc.database.ag.domain.AgDataHolder;
import com.zaltadex.idc.database.dao.AvailabilityGroupsDao;
import com.zaltadex.idc.database.dao.AvailabilityGroupsRepoDao;
import com.zaltadex.idc.database.domain.AGConnectionType;
import com.zaltadex.idc.database.service.AvailabilityGroupsPollService;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;

import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class AvailabilityGroupsPollServiceImpl extends ServiceSupport implements AvailabilityGroupsPollService {

	/**
	 * Held for the whole of a poll; isPollRunning reports its locked state, and it stores the
	 * queue entry of the current poll for callers that arrive while the poll runs.
	 */
	private final AgReentrantLock pollingLock = new AgReentrantLock();
	/**
	 * Serializes the write of pollLastRan and AG_POLL_DATE against reads of AG_POLL_DATE in
	 * getLastPolledDate.
	 */
	private final ReentrantLock lastPolledDateLock = new ReentrantLock();

	/**
	 * Read only in init, so later changes to the parameter are not seen; it drives both the
	 * recent-poll check and the recent-save check.
	 */
	private int minimumPollIntervalSeconds;
	/**
	 * Epoch milliseconds of the last poll start; it stays 0 until the first poll, and the
	 * recent-run check treats 0 as never polled.
	 */
	private long pollLastRan;
	private Integer databaseId;

	private AvailabilityGroupsDao availabilityGroupsDao;
	private AvailabilityGroupsRepoDao availabilityGroupsRepoDao;
	private DatabaseMonitor databaseMonitor;
	private AvailabilityGroupsPersistService agPersisterService;

	@Override
	public void init() throws Exception {
		minimumPollIntervalSeconds = getDatabaseParameter(databaseId, Parameter.AG_POLL_MIN_REFRESH_SECONDS).getInteger();
	}

	public void setDatabaseId(Integer databaseId) {
		this.databaseId = databaseId;
	}

	public void setAvailabilityGroupsDao(AvailabilityGroupsDao availabilityGroupsDao) {
		this.availabilityGroupsDao = availabilityGroupsDao;
	}

	public void setAvailabilityGroupsRepoDao(AvailabilityGroupsRepoDao availabilityGroupsRepoDao) {
		this.availabilityGroupsRepoDao = availabilityGroupsRepoDao;
	}

	@Override
	public int getAgPollIntervalMillis() {
		// Read on every call, so parameter changes apply at once; for example, 30 seconds becomes
		// 30000.
		return getDatabaseParameter(databaseId, Parameter.AG_POLL_INTERVAL_SECONDS).getInteger() * 1000;
	}

	public void setDatabaseMonitor(DatabaseMonitor databaseMonitor) {
		this.databaseMonitor = databaseMonitor;
	}

	public void setAvailabilityGroupsPersistServicer(AvailabilityGroupsPersistService agPersisterService) {
		this.agPersisterService = agPersisterService;
	}

	@Override
	public boolean isPollRunning() {
		return pollingLock.isLocked();
	}

	@Override
	public void doPollAndWait() throws Exception {
		AgQueueData agQueueData = null;
		// The running check and the later tryLock are separate steps, so a poll that starts in
		// between makes doAgPollImpl return null and nothing is waited on.
		if (isPollRunning()) {
			// Get existing poll if one is running
			agQueueData = pollingLock.getAgQueueData();
		} else {
			// Create a new poll
			agQueueData = doAgPollImpl();
		}

		// Wait until the queued data has been processed
		while (agQueueData != null && !agQueueData.isProcessingComplete()) {
			// Also exits at once on null, which covers both a skipped poll and a lost lock race;
			// interrupts are swallowed and there is no timeout.
			try {
				// Check again in 1 second
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void doAgPoll() throws Exception {
		doAgPollImpl();
	}

	private AgQueueData doAgPollImpl() throws Exception {
		if (ignorePollRequest()) {
			return null;
		}

		// Check to see if we're already processing
		AgQueueData agQueueData = null;
		// tryLock never blocks, so a concurrent caller gets null back instead of waiting, and
		// tryLock takes a free lock even though the lock is fair.
		if (pollingLock.tryLock()) {
			long duration = TimingService.getStartTime();
			int detailCount = 0;
			boolean queued = false;
			Date startDoAgPollImpl = new Date();
			logger.trace("AvailabilityGroupsPollServiceImpl doAgPollImpl() databaseId {} unlocked {} startDoAgPollImpl {}", databaseId, true,
					startDoAgPollImpl.toString());
			try {
				// Obtained lock
				agQueueData = new AgQueueData();
				// Published before any work, so doPollAndWait callers that join mid-poll wait on
				// this same entry.
				pollingLock.setAgQueueData(agQueueData);

				// Recorded at poll start, before the fetch, so a failed fetch still counts toward
				// the minimum interval.
				updateLastPolledDate(new Date());

				// Get Availability Group Data
				AgDataHolder tryAgDataHolder = getAgDataHolder();

				// Compare with the Data Currently in our DB
				AgDataHolder currentAgDataHolder = availabilityGroupsRepoDao.getAgDataHolder(databaseId);
				// A difference in any one of the three lists queues both whole holders, the new
				// one and the old one.
				List newAgDatabaseDetail = tryAgDataHolder.getAgDatabaseDetail();
				List newAgReplicaDetail = tryAgDataHolder.getAgReplicaDetail();
				List newAgSummaryDetail = tryAgDataHolder.getAgSummaryDetail();
				List oldAgDatabaseDetail = currentAgDataHolder.getAgDatabaseDetail();
				List oldAgReplicaDetail = currentAgDataHolder.getAgReplicaDetail();
				List oldAgSummaryDetail = currentAgDataHolder.getAgSummaryDetail();

				// If any of them differ, then push all of them to be
				// persisted...
				if (!AgUtils.listsAreEqual(oldAgDatabaseDetail, newAgDatabaseDetail)
						|| !AgUtils.listsAreEqual(oldAgReplicaDetail, newAgReplicaDetail)
						|| !AgUtils.listsAreEqual(oldAgSummaryDetail, newAgSummaryDetail)) {

					if (logger.isTraceEnabled()) {
						logger.trace("Adding new AG Data to persist queue...");
						logger.trace("newAgSummaryDetail : {}", newAgSummaryDetail);
						logger.trace("newAgReplicaDetail : {}", newAgReplicaDetail);
						logger.trace("newAgDatabaseDetail: {}", newAgDatabaseDetail);
						logger.trace("oldAgSummaryDetail : {}", oldAgSummaryDetail);
						logger.trace("oldAgReplicaDetail : {}", oldAgReplicaDetail);
						logger.trace("oldAgDatabaseDetail: {}", oldAgDatabaseDetail);
					}
					logger.debug("doAgPoll  detect changes for databaseId {} .", databaseId);
					// Queue the new and old data for persisting
					agQueueData.setNewAgDataHolder(tryAgDataHolder);
					agQueueData.setOldAgDataHolder(currentAgDataHolder);
					// After the hand-off, completion is left to the persist service, which is why
					// queued stops the finally block from marking the entry complete.
					agPersisterService.add(agQueueData);
					queued = true;
				} else {
					logger.debug("doAgPoll did not detect any changes.");
					// AG_PERSIST_DATE is refreshed even though nothing is saved, so the
					// recently-saved check also throttles the next poll.
					parameterService.updateDatabaseParameterValue(databaseId, Parameter.AG_PERSIST_DATE, new ParameterValue(new Date()));
				}
				// Counts replica and database rows but not summary rows, and skips null lists; for
				// example, 2 replicas and 5 databases give 7.
				if (tryAgDataHolder.getAgReplicaDetail() != null) {
					detailCount += tryAgDataHolder.getAgReplicaDetail().size();
				}
				if (tryAgDataHolder.getAgDatabaseDetail() != null) {
					detailCount += tryAgDataHolder.getAgDatabaseDetail().size();
				}

				// Reached only on success, so a failed poll records no timing.
				TimingService.end(TimingEvent.AG_POLL_SERVICE, duration, databaseId, detailCount);
			} catch (Exception e) {
				logger.error("An error occurred running AG poll {} .", e);
				throw e;
			} finally {
				// Marks the entry complete when nothing was queued, whether because nothing
				// changed or because of an exception, so waiters in doPollAndWait stop.
				if (!queued) {
					agQueueData.setProcessingComplete(true);
				}

				// Released in finally so a failing poll does not block later polls.
				pollingLock.unlock();
				Date endDoAgPollImpl = new Date();
				long diff = endDoAgPollImpl.getTime() - startDoAgPollImpl.getTime();
				logger.trace(
						"AvailabilityGroupsPollServiceImpl doAgPollImpl() databaseId {} agQueueData {} duration {} in milliseconds ",
						databaseId, agQueueData, diff);

			}
		} else {
			logger.trace("Ignoring Availability Poll request as one is already running");
		}
		return agQueueData;

	}

	@Override
	public Date getLastPolledDate() {
		lastPolledDateLock.lock();
		try {
			// Reads the stored parameter rather than pollLastRan.
			ParameterValue parameterValue = getDatabaseParameter(databaseId, Parameter.AG_POLL_DATE);
			if (parameterValue == null) {
				return null;
			}
			return parameterValue.getDate();
		} finally {
			lastPolledDateLock.unlock();
		}
	}

	private boolean ignorePollRequest() {
		// Skip processing if ...

		// Explicitly not supported.
		if (databaseMonitor.getAGConnectionType() == AGConnectionType.NO_AGS_DETECTED) {
			logger.trace("Ignoring Availability Poll request: no AG detected.");
			return true;
		}

		if (!databaseMonitor.isRunning()) {
			logger.trace("Ignoring Availability Poll request as the monitor is not running.");
			return true;
		}

		// Ran too recently
		long minimumIntervalMillis = minimumPollIntervalSeconds * 1000;
		// The bound is inclusive. With a 60 s interval and a last run at T, a request at T+45 s or
		// at exactly T+60 s is ignored, and one at T+61 s proceeds.
		boolean recentlyRun = pollLastRan > 0 && (pollLastRan + minimumIntervalMillis) >= System.currentTimeMillis();
		logger.trace("recentlyRun {}", recentlyRun);
		if (recentlyRun) {
			logger.trace("Ignoring Availability Poll request as it was recently run.");
			return true;
		}

		// Data was recently saved into Repository
		ParameterValue parameterValue = getDatabaseParameter(databaseId, Parameter.AG_PERSIST_DATE);
		logger.trace("ParameterValue {}", parameterValue);
		// A missing or empty persist date skips this check.
		if (parameterValue != null && !parameterValue.isEmpty()) {
			long pollLastSaved = parameterValue.getDate().getTime();
			logger.trace("pollLastSaved {}", pollLastSaved);
			boolean recentlySaved = pollLastSaved > 0 && (pollLastSaved + minimumIntervalMillis) >= System.currentTimeMillis();
			logger.trace("recentlySaved {}", recentlySaved);
			if (recentlySaved) {
				logger.trace("Ignoring Availability Poll request as it was recently saved.");
				return true;
			}
		}

		return false;
	}

	private synchronized void updateLastPolledDate(Date date) {
		logger.info("AvailabilityGroupsPollServiceImpl updateLastPolledDate() databaseId {} AG_POLL_DATE {}", databaseId, date.toString());
		lastPolledDateLock.lock();
		try {
			// The in-memory time and the stored parameter are set together under the lock.
			pollLastRan = date.getTime();
			parameterService.updateDatabaseParameterValue(databaseId, Parameter.AG_POLL_DATE, new ParameterValue(date));
		}

		finally {
			lastPolledDateLock.unlock();
			logger.info("AvailabilityGroupsPollServiceImpl updateLastPolledDate() uodated databaseId {} AG_POLL_DATE {}", databaseId, date.toString());
		}
	}

	private AgDataHolder getAgDataHolder() throws Exception {
		return availabilityGroupsDao.getAgData();
	}

	/**
	 * A fair lock that also carries the AgQueueData of the poll holding it; each poll overwrites
	 * the entry and it is never cleared.
	 */
	static class AgReentrantLock extends ReentrantLock {
		private static final long serialVersionUID = 14344L;
		private AgQueueData agQueueData;

		AgReentrantLock() {
			super(true);
		}

		public AgQueueData getAgQueueData() {
			return agQueueData;
		}

		public void setAgQueueData(AgQueueData agQueueData) {
			this.agQueueData = agQueueData;
		}

	}
}
