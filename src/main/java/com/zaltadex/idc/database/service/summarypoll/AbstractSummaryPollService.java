/*
 * Drains every pending message of sampled wait-event lists, resolves wait event names, SQL text
 * and dimension strings to stored IDs, and inserts the events and their threads in batches of the
 * configured size. Each kept event is counted against its base time slice, and those totals are
 * written after all inserts finish. doPublish first runs a summary poll, then marks the previously
 * stored slice complete and opens the current one with a zero count. The reusable lists, the
 * Calendar and the two slice dates are shared state, so both entry points are synchronized. init
 * and setCacheManager must run before either entry point.
 */
package com.zaltadex.idc.database.service.summarypoll;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.api.PublishJobResult;
import com.zaltadex.idc.database.dao.BaseTimeSliceDao;
import com.zaltadex.idc.database.dao.DatabaseFileLookupDao;
import com.zaltadex.idc.database.dao.DatabaseObjectLookupDao;
import com.zaltadex.idc.database.dao.LookupDao;
import com.zaltadex.idc.database.dao.SQLTextDao;
import com.zaltadex.idc.database.dao.SQLWaitEventDao;
import com.zaltadex.idc.database.dao.StaticSQLLookupDao;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.domain.SQLWaitEventList;
import com.zaltadex.idc.database.domain.SQLWaitEventThread;
import com.zaltadex.idc.database.service.SummaryPollService;
import com.zaltadex.idc.database.service.support.JmsServiceSupport;
import com.zaltadex.idc.database.service.textpoll.AbstractTextPollService.SqlTextStatus;
import com.zaltadex.idc.util.Utils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.telletix.dpa.credentials.service.CredentialsService;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.springframework.cache.Cache;
import org.springframework.cache.Cache.ValueWrapper;
import org.springframework.cache.CacheManager;
import org.springframework.cache.interceptor.SimpleKeyGenerator;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * <p>
 * Base SummaryPoll service that provides common methods used by SummaryPoll services for each database type.
 * </p>
 */
public class AbstractSummaryPollService extends JmsServiceSupport implements SummaryPollService {

	/**
	 * Upper bound on distinct base time slices one poll may touch; a fourth distinct slice makes
	 * incrementBaseTimeSliceTotals throw and abort the poll.
	 */
	private static final int MAX_BASE_TIME_SLICES = 3;
	/**
	 * Count written when doPublish opens the current base time slice.
	 */
	protected static final Integer ZERO = Integer.valueOf(0);

	private LookupDao lookupDao;
	private SQLWaitEventDao sqlWaitEventDao;
	private SQLTextDao sqlTextDao;
	private BaseTimeSliceDao baseTimeSliceDao;
	DatabaseFileLookupDao databaseFileLookupDao;
	DatabaseObjectLookupDao databaseObjectLookupDao;
	StaticSQLLookupDao staticSQLLookupDao;

	DatabaseMonitor databaseMonitor;

	/**
	 * Both caches are keyed by the given key combined with databaseId, so entries for different
	 * monitored databases never collide.
	 */
	private Cache lookupDatabaseObjectCache;
	/**
	 * Holds a SqlTextStatus per SQL hash so normalizeSQLText can skip hasSqlText queries and
	 * repeated inserts.
	 */
	private Cache hasSqlTextCache;
	
	protected CredentialsService credentialsService;
	
	/**
	 * Read in init; a list is flushed when its size equals this value exactly, and any remainder
	 * is flushed at the end of the poll.
	 */
	private int batchSize;
	
	private Integer databaseId;
	private DatabaseType databaseType;

	// Initial capacities; the lists grow as needed.
	private ArrayList<SQLWaitEvent> normalizedSQLWaitEventList = new ArrayList<SQLWaitEvent>(1000);
	/**
	 * Filled by normalizeThreads and flushed independently of the event list, so the two lists
	 * reach batchSize at different times.
	 */
	private ArrayList<SQLWaitEventThread> normalizedSQLWaitEventThreadList = new ArrayList<SQLWaitEventThread>(1000);
	/**
	 * Holds every message drained in one poll; emptied in doSP's finally block even when the poll
	 * fails.
	 */
	private ArrayList<SQLWaitEventList> receivedListOfSQLWaitEventLists = new ArrayList<SQLWaitEventList>(10);
	/**
	 * Calendar is mutable and is shared by every slice conversion; the synchronized entry points
	 * keep conversions from interleaving.
	 */
	private Calendar cal = Calendar.getInstance();
	/**
	 * Set from the wall clock in init and moved to endDate's slice by each doPublish.
	 */
	private Date currentBaseTimeSlice;
	/**
	 * Lower bound for incoming samples: doSP rejects any sample whose slice falls before this
	 * date.
	 */
	private Date previousBaseTimeSlice;

	@Override
	public void init() throws Exception {
		super.init();

		databaseId = getMonitoredDatabaseProperties().getId();
		databaseType = getMonitoredDatabaseProperties().getDatabaseType();
		
		// Computing the slices here gives the first doSP a boundary to check against before any
		// doPublish has run.
		currentBaseTimeSlice = toCurrentBaseTimeSlice(cal, new Date());
		previousBaseTimeSlice = toPreviousBaseTimeSlice(cal, currentBaseTimeSlice);
		logger.trace("current base time slice is [{}], previous base time slice is [{}]", currentBaseTimeSlice, previousBaseTimeSlice);
		// The batch size is per monitored database, taken from its RTSP_BATCH_SIZE parameter.
		batchSize = getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.RTSP_BATCH_SIZE).getInteger();
	}

	public LookupDao getLookupDao() {
		return lookupDao;
	}

	public void setLookupDao(LookupDao lookupDao) {
		this.lookupDao = lookupDao;
	}

	public SQLWaitEventDao getSqlWaitEventDao() {
		return this.sqlWaitEventDao;
	}

	public void setSqlWaitEventDao(SQLWaitEventDao sqlWaitEventDao) {
		this.sqlWaitEventDao = sqlWaitEventDao;
	}

	public SQLTextDao getSqlTextDao() {
		return sqlTextDao;
	}

	public void setSqlTextDao(SQLTextDao sqlTextDao) {
		this.sqlTextDao = sqlTextDao;
	}

	public BaseTimeSliceDao getBaseTimeSliceDao() {
		return baseTimeSliceDao;
	}

	public void setBaseTimeSliceDao(BaseTimeSliceDao baseTimeSliceDao) {
		this.baseTimeSliceDao = baseTimeSliceDao;
	}
	
	public DatabaseFileLookupDao getDatabaseFileLookupDao() {
		return databaseFileLookupDao;
	}

	public void setDatabaseFileLookupDao(DatabaseFileLookupDao databaseFileLookupDao) {
		this.databaseFileLookupDao = databaseFileLookupDao;
	}
	
	public DatabaseObjectLookupDao getDatabaseObjectLookupDao() {
		return databaseObjectLookupDao;
	}

	public void setDatabaseObjectLookupDao(DatabaseObjectLookupDao databaseObjectLookupDao) {
		this.databaseObjectLookupDao = databaseObjectLookupDao;
	}
	
	public StaticSQLLookupDao getStaticSQLLookupDao() {
		return staticSQLLookupDao;
	}

	public void setStaticSQLLookupDao(StaticSQLLookupDao staticSQLLookupDao) {
		this.staticSQLLookupDao = staticSQLLookupDao;
	}

	/**
	 * The assertions run even when manager is null, so a null manager or a missing named cache
	 * fails here with IllegalArgumentException instead of later during a poll.
	 */
	public void setCacheManager(CacheManager manager) {
		if (manager != null) {
			this.lookupDatabaseObjectCache = manager.getCache("lookupDatabaseObjectCache");
			this.hasSqlTextCache = manager.getCache("hasSqlTextCache");
		}
		Assert.notNull(this.lookupDatabaseObjectCache, "lookupDatabaseObjectCache should not be null");
		Assert.notNull(this.hasSqlTextCache, "hasSqlTextCache should not be null");
	}

	Long getFromDatabaseObjectCache(Object key) {
		// generateKey builds a composite key from key and databaseId; a miss returns null rather
		// than a cached null.
		Object k = SimpleKeyGenerator.generateKey(key, databaseId);
		ValueWrapper valueWrapper = this.lookupDatabaseObjectCache.get(k);
		return valueWrapper == null ? null : (Long) valueWrapper.get();
	}

	void putInDatabaseObjectCache(Object key, Long value) {
		Object k = SimpleKeyGenerator.generateKey(key, databaseId);
		this.lookupDatabaseObjectCache.put(k, value);
	}

	private SqlTextStatus getFromHasSqlTextCache(Object key) {
		Object k = SimpleKeyGenerator.generateKey(key, databaseId);
		ValueWrapper valueWrapper = this.hasSqlTextCache.get(k);
		return valueWrapper == null ? null : (SqlTextStatus) valueWrapper.get();
	}

	private void putInHasSqlTextCache(Object key, SqlTextStatus value) {
		Object k = SimpleKeyGenerator.generateKey(key, databaseId);
		this.hasSqlTextCache.put(k, value);
	}

	public void setDatabaseMonitor(DatabaseMonitor databaseMonitor) {
		this.databaseMonitor = databaseMonitor;
	}

	public void setCredentialsService(CredentialsService credentialsService) {
		this.credentialsService = credentialsService;
	}

	/* (non-Javadoc)
	 * @see com.zaltadex.idc.database.service.SummaryPollService#doSP()
	 */
	@Override
	public synchronized void doSP() {
		// Timing is ended in the outer finally, so a failed poll still reports the count of events
		// processed before the failure.
		long startTime = TimingService.getStartTime();
		long processed = 0;
		try {
			Date currentSummaryPollBaseTimeSlice = null;

			// arrays are fixed size, inspect MAX_BASE_TIME_SLICES
			// elements
			Date[] baseTimeSlices = new Date[MAX_BASE_TIME_SLICES];
			int[] baseTimeSliceCounts = new int[MAX_BASE_TIME_SLICES];

			try {
				// Get all pending messages during the summary poll
				Object message = null;
				// receive() is called until it returns null; every message is cast to
				// SQLWaitEventList, so any other payload type aborts the poll.
				while ((message = receive()) != null) {
					this.receivedListOfSQLWaitEventLists.add((SQLWaitEventList) message);
				}
	
				// Subclass hooks see the whole received set before per-event normalization; the
				// SQL Server subclass uses normalizeOther to set file IDs from wait resources.
				handleSqlTextAndHash(this.receivedListOfSQLWaitEventLists);

				// Runs before normalization, so a logged event shows the raw values as received.
				logSqlWaitEvent(this.receivedListOfSQLWaitEventLists);

				normalizeOther(this.receivedListOfSQLWaitEventLists);

				int recvWaitEvents = this.receivedListOfSQLWaitEventLists.size();

				for (int z = 0; z < recvWaitEvents; z++) {
					SQLWaitEventList sqlWaitEventList = this.receivedListOfSQLWaitEventLists.get(z);

					// convert current raw sample time to base time slice
					currentSummaryPollBaseTimeSlice = toCurrentBaseTimeSlice(cal, sqlWaitEventList.getTimestamp());
	
					// handle the case when date is before previous base time slice boundary
					if (currentSummaryPollBaseTimeSlice.before(previousBaseTimeSlice)) {
	
						// Throwing aborts the remaining lists: the finally discards drained
						// messages, full batches already inserted stay stored, and no slice totals
						// are updated.
						logger.debug("current base time slice [{}] is before previous base time slice [{}]", currentSummaryPollBaseTimeSlice,
								previousBaseTimeSlice);
	
						// @formatter:off
						throw new IllegalStateException("Ignite detected future monitoring data. This can occur when clock " +
								"is set back or stats query ran long (>10min). Monitoring will automatically resume " +
								"after [" + previousBaseTimeSlice +
								"]. No action required by user.");
						// @formatter:on
					}
	
					// Sizes are read once; the lists are not modified while they are iterated.
					int currentWaitEvents = sqlWaitEventList.size();
					
					// Process SQLWaitEvents from each list
					for (int x = 0; x < currentWaitEvents; x++) {
						SQLWaitEvent sqlWaitEvent = sqlWaitEventList.get(x);
	
						// Let subclasses set the plan hash value
						setPlanHashValueForWaitEvent(sqlWaitEvent);
	
						// Generate a Wait Event ID from the wait event text
						normalizeWaitEvent(sqlWaitEvent);
	
						// Skip wait events whose type is excluded
						if (!getSqlWaitEventDao().isEventTypeExcluded(sqlWaitEvent.getWaitEventID())) {
	
							// Only events whose type is not excluded count toward the slice totals
							// and the processed count.
							incrementBaseTimeSliceTotals(baseTimeSlices, baseTimeSliceCounts, currentSummaryPollBaseTimeSlice);
	
							normalizeSQLText(sqlWaitEvent);

							normalizeDimensions(sqlWaitEvent);

							// The event is queued before its threads are resolved; a thread is
							// queued only if its own wait event type is not excluded.
							this.normalizedSQLWaitEventList.add(sqlWaitEvent);

							// Resolve wait event IDs for the event's threads
							normalizeThreads(sqlWaitEvent);

							logger.trace("Received: {}", sqlWaitEvent);
							
							// Insert full batches as they fill up
							if (this.normalizedSQLWaitEventList.size() == batchSize) {
								// With batchSize 500, the 500th queued event triggers an insert
								// that also clears the list; 1,203 events give two full batches
								// and a final flush of 203.
								insertSQLWaitEventBatch(this.normalizedSQLWaitEventList);
							}

							if (this.normalizedSQLWaitEventThreadList.size() == batchSize) {
								insertSQLWaitEventThreadBatch(this.normalizedSQLWaitEventThreadList);
							}

							processed++;
						} else {
							logger.trace("Excluded: {}", sqlWaitEvent);
						}
					}
				}

				// Send any remaining wait events/threads that weren't incorporated in a batch yet
				if (!this.normalizedSQLWaitEventList.isEmpty()) {
					// Flushes the partial batches left after the loop.
					insertSQLWaitEventBatch(this.normalizedSQLWaitEventList);
				}

				if (!this.normalizedSQLWaitEventThreadList.isEmpty()) {
					insertSQLWaitEventThreadBatch(this.normalizedSQLWaitEventThreadList);
				}

				// Totals are written only after every insert succeeds; an exception in any insert
				// skips this step.
				updateBaseTimeSliceTotals(baseTimeSlices, baseTimeSliceCounts);
			} finally {
				// Recycle the Objects for the next batch.
				clearLists();
			}

			// Slice computed from the current time, only for the trace message.
			if (processed == 0 && logger.isTraceEnabled()) {
				logger.trace("Received [0] wait events in base time slice [{}]", toCurrentBaseTimeSlice(cal, new Date()));
			}
		} finally 
		{
			TimingService.end(TimingEvent.SUMMARYPOLL, startTime, databaseId, processed);
		}
	}

	/* (non-Javadoc)
	 * @see com.zaltadex.idc.database.service.SummaryPollService#doPublish(java.util.Date)
	 */
	@Override
	public synchronized PublishJobResult doPublish(Date endDate) {
		// Polling first stores pending samples under the old boundaries before
		// currentBaseTimeSlice and previousBaseTimeSlice move to endDate.
		doSP();	
		
		currentBaseTimeSlice = toCurrentBaseTimeSlice(cal, endDate);
		previousBaseTimeSlice = toPreviousBaseTimeSlice(cal, currentBaseTimeSlice);

		Instant previousPublishTs = null;

		// Null means no earlier slice is stored, in which case only the current slice is opened.
		Date previousSummaryBaseTimeSlice = baseTimeSliceDao.getPreviousBaseTimeSlice(currentBaseTimeSlice);

		if (previousSummaryBaseTimeSlice != null) {
			// A stored slice later than the new current one (clock set back) throws before any
			// slice is updated.
			if (previousSummaryBaseTimeSlice.after(currentBaseTimeSlice)) {
				
				// @formatter:off
				throw new IllegalStateException("Ignite detected future monitoring data. This can occur when clock " +
						"is set back or stats query ran long (>10min). Monitoring will automatically resume " +
						"after [" + previousSummaryBaseTimeSlice +
						"]. No action required by user.");
				// @formatter:on
			} else {
				// See if updating time slice as complete is even successful before doing the publish.
				boolean wasUpdated = baseTimeSliceDao.updateBaseTimeSlice(previousSummaryBaseTimeSlice, true);

				// The result carries a publish time only when marking the earlier slice complete
				// succeeded; otherwise it is null.
				if (wasUpdated) {
					previousPublishTs = previousSummaryBaseTimeSlice.toInstant();
				}
			}
		}
		
		// Opens the current slice with a zero count; doSP later adds the received totals to it.
		baseTimeSliceDao.updateBaseTimeSlice(currentBaseTimeSlice, ZERO);

		// Interval the caller uses to schedule the next quick poll, as returned by the DAO for the
		// current slice.
		int pollInterval = baseTimeSliceDao.getQuickPollIntervalMillis(currentBaseTimeSlice);

		return new PublishJobResult(pollInterval, previousPublishTs);
	}

	/**
	 * Runs once per poll over all received lists, after logging and before the per-event loop; the
	 * default does nothing.
	 */
	protected void normalizeOther(List<SQLWaitEventList> listOfSQLWaitEventLists) {
        // To be optionally overridden by subclass(es)
	}

	/**
	 * Runs first, over every received list, before logging and normalization.
	 */
	protected void handleSqlTextAndHash(List<SQLWaitEventList> listOfSQLWaitEventLists) {
        // To be optionally overridden by subclass(es)
	}

	private void logSqlWaitEvent(List<SQLWaitEventList> listOfSQLWaitEventLists) {
		// The parameter holds a SQL hash, optionally followed by "*". With "1234" the first
		// matching event is logged and the parameter is removed; with "1234*" every matching event
		// in this poll is logged and the parameter is kept.
		boolean disableParameter = false;
		try {
			ParameterValue parameterValue = parameterService.getDatabaseParameterValue(getMonitoredDatabaseProperties().getId(), Parameter.LOG_SQLWAIT_INFO_FOR_SQLHASH);
			if (parameterValue != null && !parameterValue.isEmpty()) {
				String parameterString = parameterValue.getString().trim();
				if (!parameterString.isEmpty()) {
					long sqlHash;
					// a trailing "*" such as `1234*` keeps the parameter enabled after logging
					if (parameterString.endsWith("*")) {
						// Strips the "*" before parsing; a non-numeric value throws
						// NumberFormatException, which the catch turns into removal of the
						// parameter.
						sqlHash = Long.parseLong(parameterString.substring(0, parameterString.length() - 1));
					} else {
						sqlHash = Long.parseLong(parameterString);
					}
					boolean logged = false;
					Iterator<SQLWaitEventList> it = listOfSQLWaitEventLists.iterator();
					while(it.hasNext() && !logged) {
						SQLWaitEventList sqlWaitEventList = it.next();
						int size = sqlWaitEventList.size();
						for (int i = 0; i < size && !logged; i++) {
							SQLWaitEvent sqlWaitEvent = sqlWaitEventList.get(i);
							if (sqlHash == sqlWaitEvent.getSqlHash()) {
								logger.info(sqlWaitEvent.toString());
								// Only a value without "*" stops the search, because logged copies
								// disableParameter.
								disableParameter = !parameterString.endsWith("*");
								logged = disableParameter;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.warn("Exception occurred attempting to {}.", Parameter.LOG_SQLWAIT_INFO_FOR_SQLHASH, e);
			disableParameter = true;
		} finally {
			// An exception or a logged sqlhash (not ending in "*") should disable the parameter
			if (disableParameter) {
				// Removal runs in finally, so it happens whether the search found a match or
				// threw.
				parameterService.removeDatabaseParameterValue(getMonitoredDatabaseProperties().getId(), Parameter.LOG_SQLWAIT_INFO_FOR_SQLHASH);
			}
		}
	}

	private void normalizeWaitEvent(SQLWaitEvent sqlWaitEvent) {
		String waitEventString = sqlWaitEvent.getWaitEvent();
		if (StringUtils.hasText(waitEventString)) {
			// A blank wait event string leaves any ID already on the event unchanged.
			sqlWaitEvent.setWaitEventID(getSqlWaitEventDao().lookupEventTypeMap(waitEventString, databaseType));
		}

		// Log the offending event before failing on a missing wait event ID
		if (sqlWaitEvent.getWaitEventID() == null) {
			logger.error("Unable to determine waitEventId for '{}' : {}", waitEventString, sqlWaitEvent);
		}

		// Assert.notNull throws IllegalArgumentException, which aborts the whole poll; the error
		// log above records the event first.
		Assert.notNull(sqlWaitEvent.getWaitEventID(), "all wait events must have a wait event ID: " + waitEventString);
	}

	/**
	 * Each dimension string is resolved to an ID only when it has text; blank values leave the
	 * corresponding ID unset.
	 */
	private void normalizeDimensions(SQLWaitEvent sqlWaitEvent) {
		// Look up the IDs of the dimension strings that are present
		if (StringUtils.hasText(sqlWaitEvent.getAction())) {
			sqlWaitEvent.setActionID(getLookupDao().lookupAction(sqlWaitEvent.getAction()));
		}
		if (StringUtils.hasText(sqlWaitEvent.getModule())) {
			sqlWaitEvent.setModuleID(getLookupDao().lookupModule(sqlWaitEvent.getModule()));
		}
		if (StringUtils.hasText(sqlWaitEvent.getDbUsername())) {
			sqlWaitEvent.setDbUsernameID(getLookupDao().lookupDbUsername(sqlWaitEvent.getDbUsername()));
		}
		if (StringUtils.hasText(sqlWaitEvent.getOsUsername())) {
			sqlWaitEvent.setOsUsernameID(getLookupDao().lookupOsUsername(sqlWaitEvent.getOsUsername()));
		}
		if (StringUtils.hasText(sqlWaitEvent.getClientInfo())) {
			sqlWaitEvent.setClientInfoID(getLookupDao().lookupClientInfo(sqlWaitEvent.getClientInfo()));
		}
		if (StringUtils.hasText(sqlWaitEvent.getMachineName())) {
			sqlWaitEvent.setMachineNameID(getLookupDao().lookupMachineName(sqlWaitEvent.getMachineName()));
		}
		if (StringUtils.hasText(sqlWaitEvent.getProgramName())) {
			sqlWaitEvent.setProgramNameID(getLookupDao().lookupProgramName(sqlWaitEvent.getProgramName()));
		}
	}

	private void normalizeSQLText(SQLWaitEvent sqlWaitEvent) {
		// Determine if SqlText object exists or create a new one with SqlText string in db
		if (StringUtils.hasText(sqlWaitEvent.getSqlText()) || StringUtils.hasText(sqlWaitEvent.getProcedureName())) {
			
			Long sqlHash = sqlWaitEvent.getSqlHash();

			// Text or a procedure name without a hash fails the poll with
			// IllegalArgumentException.
			Assert.notNull(sqlHash, "Must specify SQL hash for SQL text [" + sqlWaitEvent.getSqlText() + "]");

			// Consult the cache first; the database is only queried when the
			// cached status is unknown. A cached PARTIAL, TEXT or BOTH means
			// the text is already stored, a cached NONE means it still has to
			// be inserted.
			SqlTextStatus sqlTextStatus = getFromHasSqlTextCache(sqlHash);

			// The initial value is always overwritten by the branch below.
			boolean alreadyStoredCache = true;
			if (sqlTextStatus == SqlTextStatus.PARTIAL || sqlTextStatus == SqlTextStatus.TEXT
					|| sqlTextStatus == SqlTextStatus.BOTH) {
				alreadyStoredCache = true;
			} else {
				alreadyStoredCache = false;
			}

			boolean alreadyStoredCacheNone = false;
			if (sqlTextStatus == SqlTextStatus.NONE) {
				alreadyStoredCacheNone = true;
			}

			if (alreadyStoredCache) {
				if (logger.isTraceEnabled()) {
					logger.trace("Cache says already stored text for SQL hash [{}], SQL text [{}]", sqlHash, sqlWaitEvent.getSqlText());
				}
			} else {
				// Only an unknown status (null) queries the database; a cached NONE goes straight
				// to the insert.
				if (!alreadyStoredCacheNone && getSqlTextDao().hasSqlText(sqlHash)) {
					// Already stored
				} else {
					// Store
					if (alreadyStoredCacheNone) {
						if (logger.isTraceEnabled()) {
							logger.trace("Cache says did not yet store text for SQL hash [{}], SQL text [{}]", sqlHash,
									sqlWaitEvent.getSqlText());
						}
					} else {
						// Save this indirect request to insert
						if (logger.isTraceEnabled()) {
							logger.trace("Caching did not yet store text for SQL hash [{}], SQL text [{}]", sqlHash,
									sqlWaitEvent.getSqlText());
						}
						// NONE is cached before the insert, so if the insert throws, the next poll
						// retries the insert without calling hasSqlText again.
						putInHasSqlTextCache(sqlHash, SqlTextStatus.NONE);
					}
					getSqlTextDao().insertSqlText(sqlHash, sqlWaitEvent);
				}
			}

			// We defer adding to the cache until after the insert attempt is
			// made so that in the case of an insert failure the text is not
			// cached (a bad idea).
			if (!alreadyStoredCache) {
				if (logger.isTraceEnabled()) {
					logger.trace("Caching already stored text for SQL hash [{}], SQL text [{}]", sqlHash, sqlWaitEvent.getSqlText());
				}
				SqlTextStatus newSqlTextStatus;
				// Truncated PostgreSQL text is cached as PARTIAL; every other successful path
				// caches TEXT, including text found already stored by hasSqlText.
				if (DatabaseType.POSTGRESQL == databaseType && sqlWaitEvent.isSqlTextTruncated()) {
					newSqlTextStatus = SqlTextStatus.PARTIAL;
				} else {
					newSqlTextStatus = SqlTextStatus.TEXT;
				}
				putInHasSqlTextCache(sqlHash, newSqlTextStatus);
			}
		}
	}

	/**
	 * Threads with blank wait event text are skipped; threads whose wait event type is excluded
	 * are resolved but not queued.
	 */
	private void normalizeThreads(SQLWaitEvent sqlWaitEvent) {
		int threadsRecv = sqlWaitEvent.getNumberOfThreads();
		for (int y = 0; y < threadsRecv; y++) {
			SQLWaitEventThread sqlWaitEventThread = sqlWaitEvent.getThread(y);
			String threadWaitEventString = sqlWaitEventThread.getWaitEvent();
			if (StringUtils.hasText(threadWaitEventString)) {
				Long threadWaitEventID = getSqlWaitEventDao().lookupEventTypeMap(threadWaitEventString, databaseType);
				sqlWaitEventThread.setWaitEventID(threadWaitEventID);
				if (!getSqlWaitEventDao().isEventTypeExcluded(threadWaitEventID)) {
					this.normalizedSQLWaitEventThreadList.add(sqlWaitEventThread);
				}
			}
		}
	}

	/**
	 * The insert runs first, so a failing insert leaves the list populated for clearLists in
	 * doSP's finally block.
	 */
	private void insertSQLWaitEventBatch(List<SQLWaitEvent> sqlWaitEventList) {
		getSqlWaitEventDao().insertSQLWaitEventBatch(sqlWaitEventList);

		// Find the latest timestamp in the batch
		Timestamp timestamp = null;
		for (SQLWaitEvent event : sqlWaitEventList) {
			// Keeps the latest non-null timestamp; a null first timestamp is replaced by the next
			// event's value.
			if (timestamp == null || (event.getTimestamp() != null && event.getTimestamp().after(timestamp))) {
				timestamp = event.getTimestamp();
			}
		}

		// Pass the latest timestamp to the monitor before recycling the list
		if (timestamp != null) {
			// Passes the latest sample time in the batch to the monitor as epoch milliseconds.
			this.databaseMonitor.setMaxConswTime(timestamp.getTime());
		}
		// Cleared in place because the caller passes the field itself and keeps adding to it.
		sqlWaitEventList.clear();
	}

	private void insertSQLWaitEventThreadBatch(List<SQLWaitEventThread> sqlWaitEventThreadList) {
		getSqlWaitEventDao().insertSQLWaitEventThreadBatch(sqlWaitEventThreadList);
		sqlWaitEventThreadList.clear();
	}

	/**
	 * Slots fill in order of first appearance. For events in slices A, A, B the arrays become [A,
	 * B, null] and [2, 1, 0]; a fourth distinct slice matches no slot, and the check at the last
	 * index throws.
	 */
	private void incrementBaseTimeSliceTotals(Date[] baseTimeSlices,
			int[] baseTimeSliceCounts,
			Date currentSummaryPollBaseTimeSlice) {

		for (int i = 0; i < baseTimeSlices.length; i++) {
			if (baseTimeSlices[i] == null) {
				baseTimeSlices[i] = currentSummaryPollBaseTimeSlice;
				baseTimeSliceCounts[i]++;
				break;
			} else {
				if (currentSummaryPollBaseTimeSlice.equals(baseTimeSlices[i])) {
					baseTimeSliceCounts[i]++;
					break;
				}
			}

			// Reached only when slot i was occupied by a different slice.
			if (i + 1 == baseTimeSlices.length) {
				throw new IllegalStateException("saw more than " + baseTimeSlices.length + " base time slices in RSTP");
			}
		}
	}

	private void updateBaseTimeSliceTotals(Date[] baseTimeSlices, int[] baseTimeSliceCounts) {
		for (int i = 0; i < baseTimeSlices.length; i++) {
			if (baseTimeSlices[i] != null) {
				logger.trace("Received [{}] wait events in base time slice [{}]", baseTimeSliceCounts[i], baseTimeSlices[i]);

				// Only occupied slots are written, one DAO call per distinct slice seen in the
				// poll.
				baseTimeSliceDao.updateBaseTimeSlice(baseTimeSlices[i], baseTimeSliceCounts[i]);
			}
		}
	}

	/**
	 * Called for every event before its wait event ID is resolved; the default does nothing.
	 */
	void setPlanHashValueForWaitEvent(SQLWaitEvent sqlWaitEvent) {
		// to be optionally implemented by subclass
	}

	/**
	 * <p>
	 * Clears lists containing SQL wait events, SQL wait event threads and
	 * received SQL wait event lists
	 * </p>
	 */
	private void clearLists() {
		// Reset the lists for the next poll
		this.normalizedSQLWaitEventList = Utils.clearArrayList(this.normalizedSQLWaitEventList);
		// Each cleared list is reassigned to its field from the value clearArrayList returns.
		this.normalizedSQLWaitEventThreadList = Utils.clearArrayList(this.normalizedSQLWaitEventThreadList);
		this.receivedListOfSQLWaitEventLists = Utils.clearArrayList(this.receivedListOfSQLWaitEventLists);
	}

}
