/*
 * Stores counters in CON_DPA_STATISTICS, one row per database id and ordered list of up to six
 * categories held in CATEGORY_0 to CATEGORY_5. Reading and updating build the same WHERE clause,
 * which matches each given category by position and requires every remaining category column to be
 * NULL, so [a] and [a, b] address different rows. Inserts leave unused category columns NULL, so
 * new rows can be found by that clause. Database errors on insert and update are logged rather
 * than thrown, so callers see no exception.
 */
package com.telletix.dpa.statistics.dao;

import com.telletix.dpa.statistics.domain.DpaStatistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

import org.intellij.lang.annotations.Language;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class DpaStatisticsDaoImpl extends JdbcDaoSupport implements DpaStatisticsDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(DpaStatisticsDaoImpl.class);

    /**
     * Counter, database id and six category columns; minus two gives the six category columns that
     * the loops fill.
     */
    private static final int NUMBER_OF_INSERT_VALUES = 8;

    @Language("SQL")
    private static final String GET_DPA_STATISTICS_COUNTER_VALUE = "select COUNTER_VALUE from CON_DPA_STATISTICS";
    @Language("SQL")
    private static final String GET_DPA_STATISTICS = "select DB_ID, CATEGORY_0, CATEGORY_1, CATEGORY_2, CATEGORY_3, CATEGORY_4, CATEGORY_5, COUNTER_VALUE from CON_DPA_STATISTICS";
    @Language("SQL")
    private static final String INSERT_DPA_STATISTICS = "insert into CON_DPA_STATISTICS (COUNTER_VALUE, DB_ID, CATEGORY_0, CATEGORY_1, CATEGORY_2, CATEGORY_3, CATEGORY_4, CATEGORY_5) values (?, ?, ?, ?, ?, ?, ?, ?)";
    @Language("SQL")
    private static final String UPDATE_DPA_STATISTICS = "update CON_DPA_STATISTICS set COUNTER_VALUE = ?";

    @Override
    public int getDpaStatistics(int databaseId, List<String> categories) {
        var whereClause = new StringJoiner(" AND ", " WHERE ", "");
        List<Object> queryParams = new ArrayList<>();

        queryParams.add(databaseId);
        whereClause.add("DB_ID = ?");

        // Parameters follow the clause order: the database id first, then one per category in
        // position order.
        queryParams.addAll(categories);

        for (int i = 0; i < categories.size(); i++) {
            whereClause.add("CATEGORY_" + i + " = ?");
        }
        // For categories [a, b] the clause ends CATEGORY_1 = ? AND CATEGORY_2 IS NULL through
        // CATEGORY_5 IS NULL, with parameters [databaseId, a, b].
        for (int i = categories.size(); i < NUMBER_OF_INSERT_VALUES - 2; i++) {
            whereClause.add("CATEGORY_" + i + " IS NULL");
        }

        try {
            // queryForObject throws if several rows match.
            var result = getJdbcTemplate().queryForObject(GET_DPA_STATISTICS_COUNTER_VALUE + whereClause, Integer.class, queryParams.toArray());

            // A matching row with a NULL counter, or no matching row at all below, both read as 0.
            return Optional.ofNullable(result).orElse(0);
        } catch (EmptyResultDataAccessException e) {
            return 0;
        }
    }

    @Override
    public List<DpaStatistics> getAllDpaStatistics() {
        return getJdbcTemplate().query(GET_DPA_STATISTICS, (rs, rowNum) -> {
            // Always six entries, with null for unused category columns.
            var categories = Arrays.asList(
                    rs.getString("CATEGORY_0"),
                    rs.getString("CATEGORY_1"),
                    rs.getString("CATEGORY_2"),
                    rs.getString("CATEGORY_3"),
                    rs.getString("CATEGORY_4"),
                    rs.getString("CATEGORY_5")
            );

            return new DpaStatistics(
                    rs.getInt("DB_ID"),
                    categories,
                    rs.getLong("COUNTER_VALUE")
            );
        });
    }

    @Override
    public void saveDpaStatistics(DpaStatistics dpaStatistics) {
        List<Object> parameters = new ArrayList<>();
        parameters.add(dpaStatistics.getCounterValue());
        parameters.add(dpaStatistics.getDatabaseId());
        parameters.addAll(dpaStatistics.getCategories());

        try {
            // The sized array leaves its trailing slots null, e.g. two categories fill slots 0 to
            // 3 and slots 4 to 7 bind NULL for CATEGORY_2 to CATEGORY_5.
            int queryResult = getJdbcTemplate().update(
                    INSERT_DPA_STATISTICS,
                    parameters.toArray(new Object[NUMBER_OF_INSERT_VALUES])
            );

            if (queryResult != 1) {
                LOGGER.error("DPA Statistics [{}] was not inserted.", dpaStatistics);
            }
        } catch (DataAccessException e) {
            LOGGER.error("DPA Statistics [{}] was not inserted.", dpaStatistics, e);
        }
    }

    @Override
    public void updateDpaStatistics(DpaStatistics dpaStatistics) {
        List<Object> parameters = new ArrayList<>();
        // The counter comes first because the SET placeholder precedes the WHERE placeholders.
        parameters.add(dpaStatistics.getCounterValue());

        var whereClause = new StringJoiner(" AND ", " WHERE ", "")
                .add("DB_ID = ?");

        parameters.add(dpaStatistics.getDatabaseId());

        parameters.addAll(dpaStatistics.getCategories());

        for (int i = 0; i < dpaStatistics.getCategories().size(); i++) {
            whereClause.add("CATEGORY_" + i + " = ?");
        }
        for (int i = dpaStatistics.getCategories().size(); i < NUMBER_OF_INSERT_VALUES - 2; i++) {
            whereClause.add("CATEGORY_" + i + " IS NULL");
        }

        try {
            var queryResult = getJdbcTemplate().update(UPDATE_DPA_STATISTICS + whereClause, parameters.toArray());

            // No matching row, or more than one, gives a count other than 1 and is only logged.
            if (queryResult != 1) {
                LOGGER.error("DPA Statistics [{}] was not updated.", dpaStatistics);
            }

        } catch (DataAccessException e) {
            LOGGER.error("DPA Statistics [{}] was not updated.", dpaStatistics, e);
        }
    }
}
