package com.telletix.dpa.statistics;

import com.zaltadex.iwc.services.RepositoryAccessingService;
import com.telletix.dpa.statistics.dao.DpaStatisticsDao;
import com.telletix.dpa.statistics.domain.DpaStatistics;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DPA statistics collecting service.
 * <p>
 * Pass a variable number of strings to use as the statistics category names.
 * A maximum of 6 category names are supported.
 * <p>
 * The order of the category names is significant and queries must use the
 * same order to obtain the same statistics counters. If the order varies
 * the counters will be separate.
 * <p>
 * Example:
 * {Monitoring v1, GetSensorInstanceData} - will have a different counter than
 * {Monitoring v1, GetEffectiveLicenseRestrictions}
 * <p>
 * Counters for {Monitoring v1, GetSensorInstanceData}
 * and {GetSensorInstanceData, Monitoring v1} are separate from one another.
 * <p>
 * If no category or more than 6 categories are given, or the first category name is blank,
 * an {@link IllegalArgumentException} is thrown.
 */
public class DpaStatisticsServiceImpl implements RepositoryAccessingService, DpaStatisticsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DpaStatisticsServiceImpl.class);

    private static final int DEFAULT_DATABASE_ID = 0;
    private static final int DEFAULT_INCREMENT_VALUE = 1;

    private final DpaStatisticsDao dpaStatisticsDao;

    /**
     * Counters are read and then written in two separate calls, so concurrent increments of the
     * same key can overwrite each other.
     */
    public DpaStatisticsServiceImpl(DpaStatisticsDao dpaStatisticsDao) {
        this.dpaStatisticsDao = dpaStatisticsDao;
    }

    public void incrementDpaStatistics(String... categories) {
        incrementDpaStatisticsWith(DEFAULT_INCREMENT_VALUE, DEFAULT_DATABASE_ID, categories);
    }

    public void incrementDpaStatisticsWith(int incrementValue, String... categories) {
        incrementDpaStatisticsWith(incrementValue, 0, categories);
    }

    public void incrementDpaStatistics(int databaseId, String... categories) {
        incrementDpaStatisticsWith(DEFAULT_INCREMENT_VALUE, databaseId, categories);
    }

    public void incrementDpaStatisticsWith(int incrementValue, int databaseId, String... categories) {
        LOGGER.trace("incrementDpaStatisticsWith(incrementValue = [{}], databaseId = [{}], categories = [{}])", incrementValue, databaseId, categories);

        // Zero and negative values are rejected before any read, so a counter never decreases
        // through this method.
        if (incrementValue <= 0) {
            throw new IllegalArgumentException("Increment value cannot be less than 1.");
        }

        // Also enforces the category count and non-blank first category, because the same
        // validation runs before the lookup.
        int counterValue = getDpaStatistics(databaseId, categories);

        var categoryList = Arrays.asList(categories);

        // A zero result means no row matched, so a new row is inserted; a stored counter of zero
        // would also take this path.
        if (counterValue == 0) {
            dpaStatisticsDao.saveDpaStatistics(new DpaStatistics(databaseId, categoryList, incrementValue));
        } else {
            // For example, a stored 5 plus an increment of 2 is written back as 7.
            dpaStatisticsDao.updateDpaStatistics(new DpaStatistics(databaseId, categoryList, counterValue + incrementValue));
        }
    }

    public int getDpaStatistics(String... categories) {
        return getDpaStatistics(DEFAULT_DATABASE_ID, categories);
    }

    public int getDpaStatistics(int databaseId, String... categories) {
        LOGGER.trace("getDpaStatistics(databaseId = [{}], categories = [{}])", databaseId, categories);

        // Six is the number of CATEGORY columns, so a seventh category would have no column.
        if (categories == null || categories.length == 0 || categories.length > 6) {
            throw new IllegalArgumentException("DPA statistics support at least 1 category and up to 6 categories only.");
        }

        if (StringUtils.isBlank(categories[0])) {
            throw new IllegalArgumentException("First category must not be empty.");
        }

        // Only the given categories are matched, so a shorter list can match rows with more
        // categories.
        return dpaStatisticsDao.getDpaStatistics(databaseId, Arrays.asList(categories));
    }

    @Override
    public List<DpaStatistics> getAllDpaStatistics() {
        LOGGER.trace("getAllDpaStatistics()");

        return dpaStatisticsDao.getAllDpaStatistics();
    }
}
