/*
 * Writes metering events to the CONMETER table and to a CSV log, and reads them back by usage
 * time. Storing is skipped for an incomplete event or while the repository data source is not yet
 * set. A failed insert is only logged, so DataAccessException never reaches the caller. Reading
 * selects the rows whose usage date falls in a half-open interval and maps each one to an event.
 */
package com.zaltadex.iwc.cloud.dao;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.cloud.MeteringEvent;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.telletix.dpa.logging.CsvLogger;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;

public class MeteringDaoImpl extends AbstractRepositoryDao implements MeteringDao {
    /**
     * Character limits for the stored message; the smaller one applies when ServerInfoUtils
     * reports double-byte characters.
     */
    private static final int MESSAGE_LENGTH_SINGLE_BYTE = 1000;
    private static final int MESSAGE_LENGTH_MULTI_BYTE = 750;

    private final CsvLogger csvLogger = new CsvLogger("com.zaltadex.idc.CONMETER");

    @Override
    public void storeMeteringEvent(MeteringEvent event) {
        if (event == null || event.getReportDate() == null || event.getUsageDate() == null) {
            logger.debug("Metering event cannot be stored because it's not filled properly, event: {}", event);
            return;
        }
        if (!isDataSourceSet()) {
            logger.debug("Metering event cannot be stored because the repository data source is not set yet.");
            return;
        }

        Timestamp reportTimestamp = Timestamp.from(event.getReportDate());
        Timestamp usageTimestamp = Timestamp.from(event.getUsageDate());
        int messageLength = ServerInfoUtils.isUsingDoubleByteCharacters() ?
                MESSAGE_LENGTH_MULTI_BYTE : MESSAGE_LENGTH_SINGLE_BYTE;
        // The message is cut to the chosen limit before both the insert and the CSV line, so both
        // record the same text.
        String message = StringUtils.safeSubString(event.getMessage(), messageLength);
        try {
            getJdbcTemplate().update(
                    "insert into CONMETER (REPORT_DATE, USAGE_DATE, QUANTITY, MESSAGE) values (?, ?, ?, ?)",
                    new Object[]{reportTimestamp, usageTimestamp, event.getQuantity(), message});
        } catch (DataAccessException e) {
            logger.warn("Failed to store the metering event into the repository. {}", event, e);
        }
        // This runs after the catch, so the CSV line is written even when the database insert
        // failed.
        csvLogger.log(new String[]{event.getReportDate().toString(), event.getUsageDate().toString(),
                Integer.toString(event.getQuantity()), message});
    }

    @Override
    public List<MeteringEvent> getMeteringEvents(ZonedInterval interval) {
        // A null interval yields an empty immutable list without touching the database.
        if (interval == null) {
            return Collections.emptyList();
        }
        List<MeteringEvent> meteringEvents = new ArrayList<>();
        Timestamp startTimestamp = DateTimeUtils.zdtToTimestamp(interval.getStartTime());
        Timestamp endTimestamp = DateTimeUtils.zdtToTimestamp(interval.getEndTime());
        // The start is inclusive and the end exclusive, so adjacent intervals never return the
        // same event.
        String sql = "select REPORT_DATE, USAGE_DATE, QUANTITY, MESSAGE " +
                "from CONMETER where USAGE_DATE >= ? and USAGE_DATE < ?";
        // The cast selects the RowCallbackHandler overload of query, whose callback runs once per
        // row and adds to the list instead of returning a value.
        getJdbcTemplate().query(sql,
                new Object[]{startTimestamp, endTimestamp}, (RowCallbackHandler) (ResultSet rs) -> {
                    meteringEvents.add(new MeteringEvent()
                            .setReportDate(rs.getTimestamp("REPORT_DATE").toInstant())
                            .setUsageDate(rs.getTimestamp("USAGE_DATE").toInstant())
                            .setQuantity(rs.getInt("QUANTITY"))
                            .setMessage(rs.getString("MESSAGE")));
        });
        return meteringEvents;
    }
}
