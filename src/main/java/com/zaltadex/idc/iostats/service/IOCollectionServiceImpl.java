/*
 * Polls per-file IO statistics from the monitored database, scores each sample for latency
 * trouble, and later rolls settled samples up per minute for the persist queue. collectIOStats
 * queries the DAO, flags a query gap when polls are too far apart, links each sample to the
 * previous one with the same key, scores it and stores it in a time-ordered collection per key
 * inside a timeout map. summarizeIOStats picks a cutoff sample in each collection, checks that the
 * file identity still matches, and builds minute rollups from the samples up to that cutoff.
 * Negative deltas and unexplained gaps blacklist or reset a file's history. Query failures back
 * off through a FailureRetryHelper, and checkFileLimitNotExceeded switches the automatic poll
 * feature state by file count.
 */
package com.zaltadex.idc.iostats.service;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.dao.DatabaseFileLookupDao;
import com.zaltadex.idc.database.domain.FileInfo;
import com.zaltadex.idc.iostats.dao.IOStatsDao;
import com.zaltadex.idc.iostats.domain.IORollupMinute;
import com.zaltadex.idc.iostats.domain.IORollups;
import com.zaltadex.idc.iostats.domain.IOStats;
import com.zaltadex.idc.iostats.domain.IOStatsCollection;
import com.zaltadex.idc.iostats.domain.IOStatsSQL;
import com.zaltadex.idc.iostats.queue.IOStatsPersistQueue;
import com.zaltadex.ignite.common.parameters.FeatureState;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.FailureRetryHelper;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.zaltadex.iwc.blackout.BlackoutType;
import com.zaltadex.iwc.database.monitoring.MonitorBlackoutService;
import com.zaltadex.iwc.iostats.domain.IOLatencyMultiplier;
import com.zaltadex.iwc.iostats.service.IOThresholdsService;

import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOCollectionServiceImpl implements IOCollectionService {
    private static final Logger LOGGER = LoggerFactory.getLogger(IOCollectionServiceImpl.class);

    /**
     * Keyed by IOStats.getKey(), holding one time-ordered collection per key. It is rebuilt in
     * init, so a timeout given to setMapTimeout only applies if the setter runs before init.
     */
    private TimeoutHashMap<String, IOStatsCollection> statsFileMap;
    private MonitoredDatabaseProperties monitoredDatabaseProperties;
    private DatabaseFileLookupDao databaseFileLookupDao;
    private IOThresholdsService ioThresholdsService;
    private MonitorBlackoutService blackoutService;
    private IOStatsDao ioStatsDao;
    private IOStatsPersistQueue dataQueue;
    private FailureRetryHelper retryHelper;
    private IgniteParameterService parameterService;

    // Idle timeout
    private long mapTimeout = 15 * 60 * 1000;

    // Age to start processing stats
    private long statAge = 90 * 1000;

    // Counter Timeout
    private long counterTimeout = 10 * 60 * 1000;

    // Time gap for skipping stats
    private long skipLimit = 30 * 1000;

    // Percentile to store
    private double percentile = 85;

    /**
     * Lazily cached by getMaxDatafiles; 0 means not fetched yet, and init resets it to 0.
     */
    private int maxDataFiles;

    /**
     * Seconds of consecutive trouble polls that count toward a score; init turns this into
     * maxConsecutiveMarked polls, for example 600 / 60 = 10 polls at a 60 second interval.
     */
    private int maxConsecutiveTime = 10 * 60;
    private int maxConsecutiveMarked = 30;
    /**
     * Upper bound applied separately to each read and write score.
     */
    private double maxScore = 1_000_000d;
    /**
     * When null, score uses each sample's measured throughput; otherwise this fixed value replaces
     * both read and write throughput.
     */
    private Double throughputValue;

    /**
     * Boolean.parseBoolean yields false for a missing property, so score logging stays off unless
     * the property is set to true.
     */
    private final boolean logScore;

    /**
     * Epoch millis of the previous query's collection time; 0 means no baseline, and the next poll
     * then measures a gap of zero.
     */
    private long lastPollTime;

    public IOCollectionServiceImpl() {
        statsFileMap = new TimeoutHashMap<>(mapTimeout);
        logScore = Boolean.parseBoolean(System.getProperty("com.zaltadex.idc.monitor.iostats.log.score"));
    }

    @Override
    public void init() {
        statsFileMap = new TimeoutHashMap<>(mapTimeout);
        int ioPollIntervalSeconds = monitoredDatabaseProperties.getIoPollIntervalSeconds();
        // skipLimit is one and a half poll intervals in millis, using integer division: a 60
        // second interval gives (60 + 30) * 1000 = 90000, and a 15 second interval gives (15 + 7)
        // * 1000 = 22000.
        this.skipLimit = (ioPollIntervalSeconds + (ioPollIntervalSeconds / 2)) * 1000;
        // A sample must be this old before it can be the cutoff outright: 60 seconds plus one and
        // a half intervals, so 150 seconds at a 60 second interval.
        this.setLastStatAge(60 + ioPollIntervalSeconds + (ioPollIntervalSeconds / 2));
        this.maxDataFiles = 0;
        // Integer division: an interval longer than maxConsecutiveTime gives 0, which caps every
        // trouble count, and so every score, at zero.
        this.maxConsecutiveMarked = this.maxConsecutiveTime / ioPollIntervalSeconds;
        lastPollTime = 0;
    }

    public void setMonitoredDatabaseProperties(MonitoredDatabaseProperties dbProperties) {
        this.monitoredDatabaseProperties = dbProperties;
    }

    public void setPercentile(double percentile) {
        this.percentile = percentile;
    }

    public void setIoStatsPersistQueue(IOStatsPersistQueue dataQueue) {
        this.dataQueue = dataQueue;
    }

    public void setDatabaseFileLookupDao(DatabaseFileLookupDao dao) {
        this.databaseFileLookupDao = dao;
    }

    public void setIoThresholdsService(IOThresholdsService ioThresholdsService) {
        this.ioThresholdsService = ioThresholdsService;
    }

    public void setMonitorBlackoutService(MonitorBlackoutService s) {
        this.blackoutService = s;
    }

    public void setIoStatsDao(IOStatsDao dao) {
        this.ioStatsDao = dao;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public void setThroughputValue(Double throughputValue) {
        this.throughputValue = throughputValue;
    }

    public void setMaxConsecutiveTime(int seconds) {
        this.maxConsecutiveTime = seconds;
    }

    public void setMapTimeout(int seconds) {
        this.mapTimeout = seconds * 1000;
    }

    public void setCounterTimeout(long seconds) {
        this.counterTimeout = seconds * 1000;
    }

    public void setMaxScore(double maxScore) {
        this.maxScore = maxScore;
    }

    /**
     * Takes seconds and stores millis, multiplying in int arithmetic.
     */
    private void setLastStatAge(int age) {
        this.statAge = age * 1000;
    }

    /**
     * Returns statAge in millis, not the seconds passed to setLastStatAge.
     */
    public long getLastStatDelay() {
        return statAge;
    }

    /**
     * Runs one poll unless the retry backoff is active or the database is in an IO blackout; any
     * Throwable from the query or from adding samples goes to handleRunError, and samples already
     * added stay in the map.
     */
    @Override
    public void collectIOStats() {
        if (isReadyToRun()) {
            // Returning here leaves lastPollTime untouched, so the first poll after a blackout can
            // exceed skipLimit and flag a query gap on all of its samples.
            if (blackoutService.isInBlackout(getDbId(), BlackoutType.IO)) {
                LOGGER.trace("Database '{}' is in a blackout", monitoredDatabaseProperties.getName());
                return;
            }
            try {
                long start = TimingService.getStartTime();

                List<IOStats> ioStats = ioStatsDao.getAllIoStats();

                TimingService.end(TimingEvent.STORAGEIO_QUERY, start, getDbId(), ioStats.size());

                // Runs only after the query succeeded; when recovering from errors it zeroes
                // lastPollTime, so the outage is not reported as a query gap.
                clearErrorState();

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Collected IO Stats for {} files on database {} at {}", ioStats.size(), getDbId(), new Timestamp(start));
                }

                // The first row's collection time stands for the whole query; with no rows the
                // current time is used.
                ZonedDateTime queryPollTime = getQueryPollTime(ioStats);
                if (lastPollTime == 0) {
                    lastPollTime = queryPollTime.toInstant().toEpochMilli();
                }
                long skipSpan = queryPollTime.toInstant().toEpochMilli() - lastPollTime;
                // Example: previous poll at 10:00:00, this one at 10:01:40, skipLimit 90000: span
                // 100000 > 90000, so every sample in this poll is marked.
                boolean skip = skipSpan > skipLimit;
                if (skip) {
                    LOGGER.warn(
                            "IO Stats query gap detected for dbId [{}] last collection: {}, current collection: {}, difference [{}] > {}",
                            getDbId(),
                            DateTimeUtils.zdtToString(DateTimeUtils.zdtFromMillis(lastPollTime)),
                            DateTimeUtils.zdtToString(queryPollTime),
                            skipSpan,
                            skipLimit
                    );
                }
                // Updated before the samples are added, so a failure in the loop still moves the
                // baseline forward.
                lastPollTime = queryPollTime.toInstant().toEpochMilli();

                for (IOStats stat : ioStats) {
                    if (skip) {
                        // processStat accepts a marked sample despite its long gap, because the
                        // gap came from the polling rather than from the file.
                        stat.setHasQueryGap(true);
                    }
                    addIOStat(stat);
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(stat.toString());
                    }
                }
            } catch (Throwable t) {
                handleRunError(t);
            }
        } else {
            LOGGER.trace("IO Stats collection for '{}' is being skipped due to previous errors.", monitoredDatabaseProperties.getName());
        }
    }

    private ZonedDateTime getQueryPollTime(List<IOStats> ioStats) {
        if (!ioStats.isEmpty()) {
            return ioStats.get(0).getCollectionTime();
        }
        return ZonedDateTime.now();
    }

    /**
     * Order matters: the previous sample is looked up before the new one is stored, and scoring
     * needs both the link and the updated trouble counts.
     */
    private void addIOStat(IOStats stat) {
        IOStatsCollection statList = statsFileMap.get(stat.getKey(), true);

        // If this is a new file add it to the list
        if (statList == null) {
            statList = new IOStatsCollection();
            statsFileMap.put(stat.getKey(), statList);
        }
        statList.setLastPollTime(stat.getCollectionTime(), counterTimeout);

        // Get the previous poll, if there is one
        Map.Entry<ZonedDateTime, IOStats> lastStat = statList.lastEntry();
        if (lastStat != null) {
            // This link supplies deltas, the gap check in processStat and the backwards walk in
            // findCutoff.
            stat.setPreviousIOStats(lastStat.getValue());
        }
        // Try to score the stat
        score(statList, stat);

        // Add stat to the list
        statList.put(stat.getCollectionTime(), stat);

    }

    /**
     * For each collection: skip it if it is empty or has no usable cutoff, drop all samples if the
     * file cannot be resolved, reset it if the configuration id changed, otherwise roll it up.
     */
    @Override
    public void summarizeIOStats() {
        long start = TimingService.getStartTime();

        MutableInt summarizedFileCount = new MutableInt(0);
        Set<String> keys = statsFileMap.keySet();
        for (String key : keys) {
            IOStatsCollection stats = statsFileMap.get(key, false);

            // If stats are null or empty then there are no stats for this file
            if (stats == null || stats.isEmpty()) {
                continue;
            }

            // Find the first stat we can use from within the new stats
            IOStats cutStat = findCutoff(stats);
            if (cutStat == null) {
                continue;
            }

            Long fileId = null;
            // Resolves the file through the cut sample with the lookup cache left in place.
            FileInfo fileInfo = getLocalFileInfo(cutStat, false);
            if (fileInfo != null) {
                fileId = fileInfo.getConfId();
            }

            // The first resolved id becomes the baseline that sameFile compares against later.
            if (stats.getLastConfId() == null) {
                stats.setLastFileId(fileId);
            }
            // A file that no longer resolves loses all its samples, and nothing is rolled up for
            // it.
            if (fileId == null) {
                stats.clear();
            } else if (!stats.sameFile(fileId)) {
                // A different configuration id means a new file behind the same key, so samples
                // and both trouble counters start over.
                resetAll(stats, fileId);
            } else {
                if (stats.getLastConfId() == null) {
                    stats.setLastFileId(fileId);
                }

                rollupIoStats(fileId, stats, cutStat, summarizedFileCount);
            }
        }
        LOGGER.trace("Summarized {} IO Stats from {} files.", summarizedFileCount, keys.size());
        TimingService.end(TimingEvent.STORAGEIO_ROLLUP, start, getDbId(), keys.size());
    }

    /**
     * Walks every sample up to and including cutStat in time order, feeding each one accepted by
     * processStat into the rollup for its collection minute. A negative sample aborts the pass.
     * Rollups go to the queue only if at least one sample was accepted.
     */
    private void rollupIoStats(Long fileId, IOStatsCollection stats, IOStats cutStat,
                               MutableInt summarizedFileCount) {

        IORollups rollups = new IORollups(getDbId());
        IORollupMinute rollup = null;
        // The epoch-zero minute together with the null rollup check guarantees that the first
        // accepted sample opens a rollup.
        Timestamp lastMinute = new Timestamp(0);

        Map<ZonedDateTime, IOStats> roots = stats.headMap(cutStat.getCollectionTime(), true);
        Collection<IOStats> ioStats = roots.values();
        // Counts every sample in range, including those that processStat rejects.
        summarizedFileCount.add(ioStats.size());
        for (IOStats ioStat : ioStats) {

            if (processStat(ioStat, stats)) {
                // Negative deltas trigger a lookup with the cache cleared, so a replaced file
                // shows up as a new configuration id.
                if (ioStat.hasNegativeValues()) {
                    Long fileId2 = null;
                    FileInfo fileInfo = getLocalFileInfo(ioStat, true);
                    if (fileInfo != null) {
                        fileId2 = fileInfo.getConfId();
                    }

                    boolean dbFileId = stats.sameFile(fileId2);

                    if (dbFileId) {
                        LOGGER.warn(
                                "IO Stats have gone negative for an unknown reason. Resetting stats for CONF ID {} {}\n  Previous: {}\n  Current: {}",
                                fileId2, ioStat.getKeyToString(), ioStat.getPreviousIOStats(), ioStat);

                        // A delta that looks like a counter rollover only rebases history on this
                        // sample; any other negative delta blacklists the file.
                        if (!ioStat.looksLikeRollover()) {
                            blacklist(stats, ioStat, "Negative Stats detected.");
                        } else {
                            resetToThis(stats, ioStat);
                        }
                    } else {
                        resetAll(stats, fileId2);
                        LOGGER.warn(
                                "IO Stats have gone negative, it appears we have a new file. Resetting stats for CONF{}-{}",
                                fileId2, ioStat.getKeyToString());
                    }

                    // Leaves without queueing any rollups built earlier in this pass and without
                    // clearing roots.
                    return;
                }

                // Samples are in time order, so a change of minute means the previous rollup is
                // complete: samples at 10:04:10 and 10:04:40 share one rollup, and 10:05:05 opens
                // the next.
                if (!lastMinute.equals(ioStat.getCollectionMinute()) || rollup == null) {
                    lastMinute = ioStat.getCollectionMinute();
                    rollup = new IORollupMinute(fileId, lastMinute, percentile);
                    rollups.add(rollup);
                }
                rollup.addReadLatency(ioStat.getReadLatency());
                rollup.addWriteLatency(ioStat.getWriteLatency());
                rollup.addReadThroughput(ioStat.getReadThroughput());
                rollup.addWriteThroughput(ioStat.getWriteThroughput());
                rollup.addReadLatencyScore(ioStat.getReadLatencyScore());
                rollup.addWriteLatencyScore(ioStat.getWriteLatencyScore());
                // The sample's values have been copied into the rollup before clear runs.
                ioStat.clear();
            }
        }

        // If no rollups have been inserted, we'll not persist it, but keep the stats for next time.
        if (!rollups.isEmpty()) {
            dataQueue.add(rollups);
            roots.clear();
        } else {
            // This is strictly a safety valve, we should never allow this map to hold more than 3 collections of 15
            if (roots.size() > 45) {
                for (IOStats ioStat : ioStats) {
                    ioStat.clear();
                }
                roots.clear();
                LOGGER.warn(
                        "There appears to be an error processing IO rollups, there are unprocessed IOStats. Clearing from memory for dbId: {}, fileId: {}",
                        getDbId(), fileId);
            }
        }
    }

    /**
     * Records the new file id first, then drops all samples and both consecutive-trouble counters.
     */
    private void resetAll(IOStatsCollection stats, Long fileId) {
        stats.setLastFileId(fileId);
        stats.clear();
        stats.resetTroubleCountRead();
        stats.resetTroubleCountWrite();
    }

    /**
     * The headMap is exclusive, so it covers only samples older than ioStat; ioStat is cleared but
     * remains in the collection as the next baseline.
     */
    private void resetToThis(IOStatsCollection stats, IOStats ioStat) {
        Map<ZonedDateTime, IOStats> headMap = stats.headMap(ioStat.getCollectionTime());
        for (IOStats ioStat2 : headMap.values()) {
            ioStat2.clear();
        }
        headMap.clear();
        ioStat.clear();
    }

    /**
     * Decides whether a sample may go into a rollup. A sample with no previous sample only serves
     * as a baseline. A gap under skipLimit is accepted unless the blacklist state is 2, which
     * rebases history here. A longer gap is accepted only if it was flagged as a query gap;
     * otherwise the file is blacklisted. Example: with skipLimit 90000, a 60000 ms gap passes and
     * a 120000 ms gap without the flag blacklists.
     */
    private boolean processStat(IOStats current, IOStatsCollection stats) {
        IOStats previous = current.getPreviousIOStats();
        if (previous != null) {
            ZonedDateTime currentTime = current.getCollectionTime();
            ZonedDateTime previousTime = previous.getCollectionTime();

            long diff = ChronoUnit.MILLIS.between(previousTime, currentTime);

            short blacklisted = stats.getBlacklisted();
            // State 1 only produces a log entry here; it does not change whether the sample is
            // accepted.
            if (blacklisted == 1) {
                LOGGER.debug("Removed file from blacklist [dbId:{}] [{}]", getDbId(), current.getKeyToString());
            }

            if (diff < skipLimit) {
                if (blacklisted == 2) {
                    resetToThis(stats, current);
                    return false;
                }
                return true;
            }

            if (current.hasQueryGap()) {
                return true;
            }

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(
                        "IO Stats data gap detected for dbId [{}] between [{} and {}] (gap of {} > {}) {}",
                        getDbId(),
                        DateTimeUtils.zdtToString(previousTime),
                        DateTimeUtils.zdtToString(currentTime),
                        diff,
                        skipLimit,
                        current
                );
            }
            blacklist(stats, current, "Missing stats detected.");
            return false;
        }

        // Reached only when there is no previous sample, so the first sample of a file never
        // enters a rollup.
        return false;
    }

    /**
     * Returns the newest sample if it is older than statAge. Otherwise it walks back to the newest
     * sample from an earlier minute, so the rollups cover only minutes that have already ended.
     * Example: statAge 150 s, newest at 10:05:20 and now 10:06:00: it steps past 10:05:05 and
     * returns 10:04:50.
     */
    private IOStats findCutoff(IOStatsCollection stats) {
        // lastKey needs a non-empty collection; summarizeIOStats checks for that first.
        IOStats cutoffStat = stats.get(stats.lastKey());
        if (cutoffStat.getCollectionTime().toInstant().toEpochMilli() < (System.currentTimeMillis() - statAge)) {
            return cutoffStat;
        }

        int max = 0;
        // Walk back to the most recent stat from an earlier minute than the newest stat
        IOStats prevStat = cutoffStat.getPreviousIOStats();
        // Stops after 90 steps and returns whatever sample it reached, even one in the same
        // minute.
        while (prevStat != null && max++ < 90) {
            // A linked sample missing from the collection has already been consumed, so the walk
            // gives up and returns null.
            if (!stats.containsKey(prevStat.getCollectionTime())) {
                prevStat = null;
            } else if (cutoffStat.getCollectionMinute().equals(prevStat.getCollectionMinute())) {
                prevStat = prevStat.getPreviousIOStats();
            } else {
                break;
            }
        }

        return prevStat;
    }

    /**
     * Read and write trouble counters grow on each poll with a non-zero threshold multiplier and
     * reset on a zero multiplier. Each score is multiplier × latency for score × throughput ×
     * capped trouble count, then capped at maxScore. Example: multiplier 2, latency 40, throughput
     * 1, count 3 gives 240. An unknown file leaves the scores unset.
     */
    private void score(IOStatsCollection statList, IOStats stat) {
        FileInfo fileInfo = getLocalFileInfo(stat, false);
        if (fileInfo != null) {
            // Get the thresholds for this file
            IOLatencyMultiplier thresholds = ioThresholdsService.getLatencyMultipliers(getDbId(), fileInfo, stat);

            // Use the configured throughput value, or the raw throughput if none is set
            double readThroughput;
            double writeThroughput;
            if (throughputValue == null) {
                readThroughput = stat.getReadThroughput();
                writeThroughput = stat.getWriteThroughput();
            } else {
                readThroughput = throughputValue;
                writeThroughput = throughputValue;
            }

            if (thresholds.getReadMultiplier() == 0) {
                statList.resetTroubleCountRead();
            } else {
                statList.incrementTroubleCountRead();
            }
            if (thresholds.getWriteMultiplier() == 0) {
                statList.resetTroubleCountWrite();
            } else {
                statList.incrementTroubleCountWrite();
            }

            // Caps the count, so a file in long-running trouble stops getting a larger score after
            // maxConsecutiveMarked polls.
            int readTroubleCount = Math.min(statList.getConsecutiveReadPolls(), maxConsecutiveMarked);
            int writeTroubleCount = Math.min(statList.getConsecutiveWritePolls(), maxConsecutiveMarked);

            // Score the stat
            double readScore = thresholds.getReadMultiplier() * stat.getReadLatencyForScore() * readThroughput * readTroubleCount;
            stat.setReadLatencyScore(Math.min(readScore, maxScore));

            double writeScore = thresholds.getWriteMultiplier() * stat.getWriteLatencyForScore() * writeThroughput * writeTroubleCount;
            stat.setWriteLatencyScore(Math.min(writeScore, maxScore));

            // Now log it with our score
            if (logScore && LOGGER.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append(stat)
                        .append(" - confId: ").append(statList.getLastConfId())
                        .append("\n  LatencyMultiplier Normal: 0, latencyWarning: 1, latencyCritical: 2, latencyCritical * 2: 3 ")

                        .append("\n  [multiplier for read latency threshold] * ")
                        .append("[polled read latency value] * [polled throughput value, or 1)] * ")
                        .append("min[consecutive #of read polls marked (").append(statList.getConsecutiveReadPolls()).append(")")
                        .append(", [maxconsecutive#ofpollsmarked (").append(maxConsecutiveMarked).append(")]")
                        .append("\n  Read score: ")
                        .append("(")
                        .append(thresholds.getReadMultiplier()).append(" * ")
                        .append(stat.getReadLatency()).append(" * ")
                        .append(readThroughput).append(" * ")
                        .append(readTroubleCount)
                        .append(") = ")
                        .append(readScore)

                        .append("\n  [multiplier for write latency threshold] * ")
                        .append("[polled write latency value] * [polled throughput value, or 1)] * ")
                        .append("min[consecutive #of write polls marked (").append(statList.getConsecutiveWritePolls()).append(")")
                        .append(", [maxconsecutive#ofpollsmarked (").append(maxConsecutiveMarked).append(")]")
                        .append("\n  Write score: ")
                        .append("(")
                        .append(thresholds.getWriteMultiplier()).append(" * ")
                        .append(stat.getWriteLatency()).append(" * ")
                        .append(writeThroughput).append(" * ")
                        .append(writeTroubleCount)
                        .append(") = ")
                        .append(writeScore);

                LOGGER.debug(sb.toString());
            }
        } else {
            LOGGER.warn("Got an IO Stat for a file we could not find: {}", stat);
        }
    }

    /**
     * Enables or disables IO collection, depending on the stats poll feature flags and db file limit.
     */
    @Override
    public void checkFileLimitNotExceeded() {
        FeatureState ioStatsPollEnabledState = getIoStatsPollEnabledState();
        if (ioStatsPollEnabledState == FeatureState.MANUAL_ON ||
                ioStatsPollEnabledState == FeatureState.MANUAL_OFF) {
            // If this is manual, don't do anything :)
            return;
        }
        int limit = getIoStatsPollFileLimit();
        int numberOfFiles = ioStatsDao.getNumberOfFiles();
        // Example with a limit of 500: 800 files in AUTO_ON or AUTO_OFF sets AUTO_OFF and stores
        // 800; 300 files in AUTO_OFF sets AUTO_ON. Any other state within the limit is left
        // unchanged.
        if ((ioStatsPollEnabledState == FeatureState.AUTO_ON || ioStatsPollEnabledState == FeatureState.AUTO_OFF) &&
                numberOfFiles > limit) {
            disableIoStatsPollForThisDatabase(numberOfFiles);
        } else if (ioStatsPollEnabledState == FeatureState.AUTO_OFF) {
            reenableIoStatsPollForThisDatabase(numberOfFiles);
        }
    }

    private FeatureState getIoStatsPollEnabledState() {
        // The database-level value is read first, and the repository-level value is passed as its
        // default.
        return FeatureState.valueOfWithDefault(
                parameterService
                        .getDatabaseParameterValue(getDbId(), Parameter.IO_STATS_POLL_ENABLED)
                        .getValue(),
                FeatureState.valueOf(
                        parameterService
                                .getRepositoryParameterValue(Parameter.IO_STATS_POLL_ENABLED)
                                .getValue()));
    }

    private int getIoStatsPollFileLimit() {
        return parameterService
                .getDatabaseParameterValue(getDbId(), Parameter.IO_STATS_POLL_FILE_LIMIT)
                .getInteger();
    }

    /**
     * Stores the observed file count along with the AUTO_OFF state.
     */
    private void disableIoStatsPollForThisDatabase(int numberOfFiles) {
        LOGGER.info(
                "Disabling IO stats collection for database [id={}] because the number of files {} exceeds the IO stats poll file limit.",
                monitoredDatabaseProperties.getId(),
                numberOfFiles);
        ParameterValue disableValue = new ParameterValue(FeatureState.AUTO_OFF.toString());
        parameterService.updateDatabaseParameterValue(
                getDbId(), Parameter.IO_STATS_POLL_ENABLED, disableValue);

        ParameterValue numberOfFilesValue = new ParameterValue(numberOfFiles);
        parameterService.updateDatabaseParameterValue(
                getDbId(), Parameter.IO_STATS_POLL_DB_FILE_COUNT, numberOfFilesValue);
    }

    private void reenableIoStatsPollForThisDatabase(int numberOfFiles) {
        LOGGER.info(
                "Re-enabling IO stats collection for database [id={}] because the number of files {} doesn't exceed the IO stats poll file limit.",
                monitoredDatabaseProperties.getId(),
                numberOfFiles);
        ParameterValue reEnableValue = new ParameterValue(FeatureState.AUTO_ON.toString());
        parameterService.updateDatabaseParameterValue(
            getDbId(), Parameter.IO_STATS_POLL_ENABLED, reEnableValue);

        // Reads the parameter's own default as an int and stores it in place of the recorded file
        // count.
        int defaultNumOfFilesValue =
                Integer.parseInt(Parameter.IO_STATS_POLL_DB_FILE_COUNT.getDefaultValue());
        ParameterValue defaultNumberOfFilesValue = new ParameterValue(defaultNumOfFilesValue);
        parameterService.updateDatabaseParameterValue(
                getDbId(), Parameter.IO_STATS_POLL_DB_FILE_COUNT, defaultNumberOfFilesValue);
    }

    /**
     * For SQL Server and Azure SQL Managed Instance it looks up the file by database id and file
     * id; for Oracle, by file id and max datafiles. Other database types, and Oracle samples
     * without a file id, give null. With clearCache set, the cached entry is dropped before the
     * lookup.
     */
    private FileInfo getLocalFileInfo(IOStats ioStat, boolean clearCache) {
        switch (monitoredDatabaseProperties.getDatabaseType()) {
            case AZURESQLMI:
            case SQLSERVER: {
                // Samples for these database types must be IOStatsSQL, or this cast throws
                // ClassCastException.
                IOStatsSQL ioStatsSQL = (IOStatsSQL) ioStat;
                if (clearCache) {
                    databaseFileLookupDao.clearCacheLookupDatabaseFileSqlServer(ioStatsSQL.getDbId(), ioStatsSQL.getFileId());
                }
                return databaseFileLookupDao.lookupDatabaseFileSqlServer(ioStatsSQL.getDbId(), ioStatsSQL.getFileId());
            }
            case ORACLE: {
                if (ioStat.getFileId() != null) {
                    int currentMaxDatafiles = getMaxDatafiles();
                    if (clearCache) {
                        databaseFileLookupDao.clearCacheLookupDatabaseFileOracle(ioStat.getFileId(), currentMaxDatafiles);
                    }
                    return databaseFileLookupDao.lookupDatabaseFileOracle(ioStat.getFileId(), currentMaxDatafiles);
                }
                break;
            }
            default:
                break;
        }

        return null;
    }

    private int getMaxDatafiles() {
        // If the DAO returns 0, the value is never cached and every call queries again.
        if (maxDataFiles == 0) {
            this.maxDataFiles = databaseFileLookupDao.getMaxDataFiles();
        }
        return this.maxDataFiles;
    }

    private Integer getDbId() {
        return monitoredDatabaseProperties.getId();
    }

    private boolean isReadyToRun() {
        long now = System.currentTimeMillis();
        // Runs whenever no failure has been recorded; otherwise the helper's schedule decides.
        return retryHelper == null || retryHelper.shouldRetry(now);
    }

    private void clearErrorState() {
        if (retryHelper != null) {
            LOGGER.info("{} has successfully started after {} failed attempts.", monitoredDatabaseProperties.getName(), retryHelper.getFailureCount());
            retryHelper = null;
            lastPollTime = 0;
        }
    }

    private void handleRunError(Throwable t) {
        if (retryHelper == null) {
            retryHelper = new FailureRetryHelper(System.currentTimeMillis(), 60, 5, 12 * 60, 15, Integer.MAX_VALUE, 60);
        } else {
            retryHelper.incrementFailureCount(System.currentTimeMillis());
        }

        int failureCount = retryHelper.getFailureCount();
        // Warns on the first failure and on every tenth (10, 20, 30, …), tracing the rest.
        if (failureCount == 1 || (failureCount % 10) == 0) {
            LOGGER.warn("Error collecting IO Stats for {}. IO Stat collection for this entity will be retried in {} minutes. Retries will continue indefinitely, however, this error will only be logged after every 10th failed attempt. This error can be ignored if sporadic.", monitoredDatabaseProperties.getName(), retryHelper.getCurrentRetryFrequency(), t);
        } else {
            LOGGER.trace("Error collecting IO Stats for {}. This is the {} failed attempt to collect stats for this entity.", monitoredDatabaseProperties.getName(), failureCount, t);
        }
    }

    /**
     * States 0, 1 and 2 all renew the blacklist and rebase history on this sample; only state 0
     * logs a warning, and any other state changes nothing.
     */
    private void blacklist(IOStatsCollection statList, IOStats stat, String logMsg) {
        switch (statList.getBlacklisted()) {
        case 0:
            statList.blacklist();
            resetToThis(statList, stat);
            LOGGER.warn("Added file to blacklist [dbId:{}] [{}] [expires: {}] {}", getDbId(), stat.getKeyToString(),
                    DateTimeUtils.zdtToString(DateTimeUtils.zdtFromMillis(statList.getBlacklistExpire())), logMsg);

            break;
        case 1:
        case 2:
            statList.blacklist();
            resetToThis(statList, stat);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Updating files blacklist [dbId:{}] [{}] [expires: {}] {}", getDbId(), stat.getKeyToString(),
                        DateTimeUtils.zdtToString(DateTimeUtils.zdtFromMillis(statList.getBlacklistExpire())), logMsg);
            }
        default:
            break;
        }
    }
}
