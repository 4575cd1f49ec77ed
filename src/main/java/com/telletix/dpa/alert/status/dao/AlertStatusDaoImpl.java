/*
 * Reads and writes the alert status tables through the JdbcTemplate and logger inherited from
 * AbstractRepositoryDao. Templates come from AlertTemplateService and new keys from
 * KeyGeneratorDao; both are injected by setters and must be set before the methods that use them
 * run. Current statuses are cached and returned as one shared, unmodifiable list. Histories are
 * built from queries that withTimeBounds completes. Acknowledging appends a CON_ALERT_ACK row and
 * then moves CON_ALERT_DB.ACKID to it with a compare-and-set update. Stored text is turned into
 * domain types by the static converters at the end, including the older status and alarm-level
 * types that templates produce.
 */
package com.telletix.dpa.alert.status.dao;

import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.alerts.AlertNotificationTrigger;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplate;
import com.zaltadex.iwc.alerts.dao.AlertGroupRowMapper;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.zaltadex.iwc.services.alerts.AlertTemplateService;
import com.telletix.dpa.alert.definition.domain.AlertDefinition;
import com.telletix.dpa.alert.definition.domain.AlertExecutable;
import com.telletix.dpa.alert.definition.domain.AlertReturnValue;
import com.telletix.dpa.alert.domain.AcknowledgeDetail;
import com.telletix.dpa.alert.domain.AcknowledgeType;
import com.telletix.dpa.alert.domain.AlertCategoryType;
import com.telletix.dpa.alert.domain.AlertDatabaseInstance;
import com.telletix.dpa.alert.domain.AlertNotificationPolicy;
import com.telletix.dpa.alert.domain.AlertReturnCardinality;
import com.telletix.dpa.alert.domain.AlertStatus;
import com.telletix.dpa.alert.status.AlertAlreadyAcknowledgedException;
import com.telletix.dpa.alert.status.domain.AlertCurrentStatus;
import com.telletix.dpa.alert.status.domain.AlertStatusDetail;
import com.telletix.dpa.alert.status.domain.CurrentMultiResult;
import com.telletix.dpa.alert.status.result.domain.AlertValue;
import com.telletix.dpa.alert.status.result.domain.MultiResultHistory;
import com.telletix.dpa.alert.status.result.domain.MultiResultValue;
import com.telletix.dpa.alert.status.result.domain.SingleResultHistory;
import com.telletix.dpa.alert.status.result.domain.SingleResultValue;
import com.telletix.dpa.database.utils.JdbcUtils;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Reads the current status (CON_ALERT_DB, CON_ALERT_DB_RESULTS), the run history
 * (CON_ALERT_HISTORY, CON_ALERT_HISTORY_RESULTS) and the acknowledges (CON_ALERT_ACK) of alerts on
 * databases, and stores acknowledges. CON_ALERT_DB.ACKID points at the acknowledge in force.
 */
public class AlertStatusDaoImpl extends AbstractRepositoryDao implements AlertStatusDao {

    /**
     * Stored in CON_ALERT_ACK.ACK. toAckValue and toAcknowledgeType convert between these codes
     * and AcknowledgeType, and any other stored code makes toAcknowledgeType throw.
     */
    private static final String ACK_ACKNOWLEDGED = "A";
    private static final String ACK_UNACKNOWLEDGED = "U";

    /**
     * The left join keeps alerts that were never acknowledged; their ack columns are null and
     * getAcknowledgeDetail returns null for them. Disabled alerts are left out.
     */
    @Language("SQL")
    private static final String SQL_GET_CURRENT_STATUSES =
            "select adb.ALERTID, adb.DBID, adb.CURRLEVELNAME, adb.LASTRUN, adb.LASTCHANGE, a.ALERTNAME, a.TEMPLATEID, d.NAME as DBNAME,"
                    + " ack.ACK, ack.D as ACK_DATE, ack.USERNAME as ACK_USER, ack.NOTE as ACK_NOTE"
                    + " from CON_ALERT_DB adb join CON_ALERT a on a.ID = adb.ALERTID join COND d on d.ID = adb.DBID"
                    + " left join CON_ALERT_ACK ack on ack.ID = adb.ACKID"
                    + " where a.ENABLED = 'Y'";

    /**
     * Unlike the current-status list, this query does not filter on ENABLED, so a disabled alert
     * still has a detail.
     */
    @Language("SQL")
    private static final String SQL_GET_STATUS_DETAIL =
            "select adb.CURRLEVELNAME, adb.VALUE, adb.DESCR, adb.LASTRUN, adb.LASTCHANGE, a.TEMPLATEID, d.NAME as DBNAME,"
                    + " ack.ACK, ack.D as ACK_DATE, ack.USERNAME as ACK_USER, ack.NOTE as ACK_NOTE"
                    + " from CON_ALERT_DB adb join CON_ALERT a on a.ID = adb.ALERTID join COND d on d.ID = adb.DBID"
                    + " left join CON_ALERT_ACK ack on ack.ID = adb.ACKID"
                    + " where adb.ALERTID = ? and adb.DBID = ?";

    /**
     * The parameter results are sorted by name without regard to case.
     */
    @Language("SQL")
    private static final String SQL_GET_RESULTS =
            "select NAME, VALUE, STATUS, DESCR from CON_ALERT_DB_RESULTS where ALERTID = ? and DBID = ? order by lower(NAME)";

    /**
     * The groups that assign an alert to a database: the group holds both the alert and the
     * database.
     */
    @Language("SQL")
    private static final String SQL_GET_ASSIGNED_ALERT_GROUPS =
            "select GA.ALERT_ID, GD.DB_ID, G.ID, G.NAME, G.DB_TYPE, G.DESCRIPTION"
                    + " from CON_ALERT_GROUP G, CON_ALERT_GROUP_ALERTS GA, CON_ALERT_GROUP_DBS GD"
                    + " where G.ID = GA.ALERT_GROUP_ID and GA.ALERT_GROUP_ID = GD.ALERT_GROUP_ID";

    /**
     * Read with queryForList, so the columns are looked up by these names in getAlertDefinition.
     */
    @Language("SQL")
    private static final String SQL_GET_ALERT =
            "select ID, ALERTNAME, ALERTCOMMENT, FREQUENCY, TEMPLATEID, NOTIFYWHEN from CON_ALERT where ID = ?";

    @Language("SQL")
    private static final String SQL_GET_ALERT_PARAMETERS = "select PRMTYPE, PRMVALUE from CON_ALERT_PRM where ALERTID = ?";

    @Language("SQL")
    private static final String SQL_GET_ALERT_DATABASES =
            "select adb.DBID, d.NAME from CON_ALERT_DB adb join COND d on d.ID = adb.DBID where adb.ALERTID = ? order by d.NAME";

    @Language("SQL")
    private static final String SQL_GET_TEMPLATE_ID = "select TEMPLATEID from CON_ALERT where ID = ?";

    /**
     * Ends in a where clause with placeholders for the alert and database; withTimeBounds appends
     * the time bounds and the order by clause.
     */
    @Language("SQL")
    private static final String SQL_GET_HISTORY =
            "select HISTORYID, ACTIONDATE, LEVELNAME, LEVELVALUE, DESCR, CONTACTEES from CON_ALERT_HISTORY where ALERTID = ? and DB_ID = ?";

    /**
     * Bounds and order apply to the parent history row (h.ACTIONDATE), so results are taken for
     * the same runs that SQL_GET_HISTORY returns.
     */
    @Language("SQL")
    private static final String SQL_GET_HISTORY_RESULTS =
            "select r.HISTORYID, r.PARAMETERNAME, r.LEVELNAME, r.LEVELVALUE, r.DESCR"
                    + " from CON_ALERT_HISTORY h join CON_ALERT_HISTORY_RESULTS r on r.HISTORYID = h.HISTORYID"
                    + " where h.ALERTID = ? and h.DB_ID = ?";

    /**
     * One row exists exactly when the alert is assigned to the database. The left join leaves ACK
     * and USERNAME null while ACKID is null.
     */
    @Language("SQL")
    private static final String SQL_GET_CURRENT_ACK =
            "select adb.ACKID, ack.ACK, ack.USERNAME from CON_ALERT_DB adb left join CON_ALERT_ACK ack on ack.ID = adb.ACKID"
                    + " where adb.ALERTID = ? and adb.DBID = ?";

    @Language("SQL")
    private static final String SQL_INSERT_ACK =
            "insert into CON_ALERT_ACK (ID, ALERTID, DBID, ACK, D, USERNAME, NOTE) values (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Points the alert at the new acknowledge only while it still points at the one read before,
     * so of two concurrent acknowledges only one wins.
     */
    @Language("SQL")
    private static final String SQL_SET_ACK = "update CON_ALERT_DB set ACKID = ? where ALERTID = ? and DBID = ? and ACKID = ?";

    /**
     * Needed beside SQL_SET_ACK because "ACKID = ?" with a null never matches in SQL. This
     * statement claims a never-acknowledged row only while it is still unclaimed.
     */
    @Language("SQL")
    private static final String SQL_SET_FIRST_ACK = "update CON_ALERT_DB set ACKID = ? where ALERTID = ? and DBID = ? and ACKID is null";

    /**
     * ID breaks ties between acknowledges with equal timestamps, so the order stays stable.
     */
    @Language("SQL")
    private static final String SQL_GET_ACK_HISTORY =
            "select ACK, D, USERNAME, NOTE from CON_ALERT_ACK where ALERTID = ? and DBID = ? order by D, ID";

    /**
     * Null until setTemplateService runs; every template lookup goes through it.
     */
    private AlertTemplateService templateService;

    /**
     * Null until setKeyGeneratorDao runs; only acknowledge uses it.
     */
    private KeyGeneratorDao keyGeneratorDao;

    public void setTemplateService(AlertTemplateService templateService) {
        this.templateService = templateService;
    }

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    @NotNull
    @Override
    public AcknowledgeDetail acknowledge(int alertId, int databaseId, @NotNull AcknowledgeType acknowledgeType, @Nullable String note,
                                         @Nullable String user) throws AlertAlreadyAcknowledgedException {
        logger.trace("acknowledge(alertId = [{}], databaseId = [{}], acknowledgeType = [{}], user = [{}])", alertId, databaseId, acknowledgeType, user);

        // An empty result means no CON_ALERT_DB row, which means the alert is not assigned to the
        // database.
        List<CurrentAck> current = getJdbcTemplate().query(SQL_GET_CURRENT_ACK,
                (rs, i) -> new CurrentAck(JdbcUtils.getLong(rs, "ACKID"), toAcknowledgeType(rs.getString("ACK")),
                        rs.getString("USERNAME")),
                alertId, databaseId);
        if (current.isEmpty()) {
            throw new IllegalArgumentException("Alert [" + alertId + "] is not assigned to database [" + databaseId + "].");
        }
        // There is at most one row, because the query matches a single alert and database pair.
        CurrentAck currentAck = current.get(0);
        // An alert never acknowledged has no record; unacknowledging it just records that.
        if (currentAck.type == acknowledgeType) {
            throw new AlertAlreadyAcknowledgedException("Alert [" + alertId + "] on database [" + databaseId + "] is already " + acknowledgeType + ".",
                    currentAck.user);
        }

        // Taken once, so the stored timestamp and the returned AcknowledgeDetail carry the same
        // time.
        ZonedDateTime now = ZonedDateTime.now();
        long ackId = keyGeneratorDao.generateKey("CON_ALERT_ACK", "ID");
        // The record is written before ACKID is moved, so the pointer never refers to a missing
        // row. SQL types are given explicitly because user and note may be null.
        getJdbcTemplate().update(SQL_INSERT_ACK,
                new Object[] {ackId, alertId, databaseId, toAckValue(acknowledgeType), Timestamp.from(now.toInstant()), user, note},
                new int[] {Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR});

        // Compare-and-set on ACKID. For example, with ACKID 41 read above and new record 42, the
        // update succeeds only if ACKID is still 41; if another call has already set 43, zero rows
        // change.
        int updated = currentAck.ackId == null
                ? getJdbcTemplate().update(SQL_SET_FIRST_ACK, ackId, alertId, databaseId)
                : getJdbcTemplate().update(SQL_SET_ACK, ackId, alertId, databaseId, currentAck.ackId);
        if (updated == 0) {
            // Someone else changed the acknowledge in between; the record inserted above is left
            // unreferenced for the repository cleaner.
            throw new AlertAlreadyAcknowledgedException("Alert [" + alertId + "] on database [" + databaseId + "] was acknowledged concurrently.",
                    getCurrentAcknowledgeUser(alertId, databaseId));
        }
        // Built from the values just written rather than read back.
        return new AcknowledgeDetail(now, user, acknowledgeType, note);
    }

    @Nullable
    private String getCurrentAcknowledgeUser(int alertId, int databaseId) {
        // Read again after losing the race, so the exception names whoever holds the acknowledge
        // now; null when the row or its user is missing.
        List<String> users = getJdbcTemplate().query(SQL_GET_CURRENT_ACK, (rs, i) -> rs.getString("USERNAME"), alertId, databaseId);
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * Cached; the entry is evicted when an alert is acknowledged, when an alert's run stores its
     * result and when an alert is saved, imported, deleted or marked stale (AlertManagementDaoImpl),
     * when an alert group changes and when a database joins alert groups or is unregistered.
     */
    @NotNull
    @Override
    @Cacheable(value = "alertStatusCache", key = "'getAlertStatuses'")
    public List<AlertCurrentStatus> getCurrentAlertStatuses() {
        // Groups for all alerts are loaded once and looked up per row by groupKey, instead of one
        // query per status row.
        Map<String, List<AlertGroup>> groups = getAssignedAlertGroups(null);
        List<AlertCurrentStatus> statuses = getJdbcTemplate().query(SQL_GET_CURRENT_STATUSES, (rs, i) -> {
            int alertId = rs.getInt("ALERTID");
            int dbId = rs.getInt("DBID");
            // An assignment that no group holds gets an empty group list.
            return new AlertCurrentStatus(alertId,
                    rs.getInt("TEMPLATEID"),
                    rs.getString("ALERTNAME"),
                    toCurrentStatus(rs.getString("CURRLEVELNAME")),
                    new AlertDatabaseInstance(dbId, rs.getString("DBNAME"), groups.getOrDefault(groupKey(alertId, dbId), List.of())),
                    getZonedDateTime(rs, "LASTRUN"),
                    getZonedDateTime(rs, "LASTCHANGE"),
                    getAcknowledgeDetail(rs));
        });
        // The cached list is shared between callers, so it is handed out read-only.
        return Collections.unmodifiableList(statuses);
    }

    @Nullable
    @Override
    public AlertStatusDetail getAlertStatusDetail(int alertId, int databaseId) {
        List<AlertStatusDetail> details = getJdbcTemplate().query(SQL_GET_STATUS_DETAIL, (rs, i) -> {
            // A template the service does not know is treated as single-result.
            AlertTemplate template = templateService.getTemplateForId(rs.getString("TEMPLATEID"));
            // The parameter results are read below, once this query is done; an empty list marks
            // a multi-result alert here.
            return new AlertStatusDetail(toCurrentStatus(rs.getString("CURRLEVELNAME")),
                    rs.getString("VALUE"),
                    template != null && template.isMultipleReturn() ? List.of() : null,
                    rs.getString("DESCR"),
                    rs.getString("DBNAME"),
                    getZonedDateTime(rs, "LASTRUN"),
                    getZonedDateTime(rs, "LASTCHANGE"),
                    getAcknowledgeDetail(rs));
        }, alertId, databaseId);
        // No row means the alert is not assigned to the database.
        if (details.isEmpty()) {
            return null;
        }
        AlertStatusDetail detail = details.get(0);
        // Only multi-result alerts carry the empty marker list; single-result details are returned
        // as read.
        if (detail.getMultiValue() == null) {
            return detail;
        }
        // A new detail is built because AlertStatusDetail is filled through its constructor. All
        // fields except the results come from the first query.
        return new AlertStatusDetail(detail.getStatus(), detail.getValue(), getCurrentResults(alertId, databaseId), detail.getDescription(),
                detail.getDbName(), detail.getLastRun(), detail.getLastChange(), detail.getAcknowledgeDetail());
    }

    private List<CurrentMultiResult> getCurrentResults(int alertId, int databaseId) {
        // A status that cannot be read falls back to NORMAL here, whereas the history readers fall
        // back to UNKNOWN.
        return getJdbcTemplate().query(SQL_GET_RESULTS,
                (rs, i) -> new CurrentMultiResult(rs.getString("NAME"), rs.getString("VALUE"), rs.getString("DESCR"),
                        toStatus(rs.getString("STATUS"), AlertStatus.NORMAL)),
                alertId, databaseId);
    }

    @Nullable
    @Override
    public SingleResultHistory getAlertSingleResultHistory(int alertId, int databaseId, @Nullable ZonedDateTime startTime,
                                                           @Nullable ZonedDateTime endTime) {
        // Null when there is no alert row or the template service does not know the template; the
        // callers above turn that into an unknown-alert error.
        AlertTemplate template = getTemplate(alertId);
        if (template == null) {
            return null;
        }
        AlertResultType resultType = template.getReturnType();
        // Filled by withTimeBounds in placeholder order; it must be passed with the SQL it
        // returned.
        List<Object> params = new ArrayList<>();
        String sql = withTimeBounds(SQL_GET_HISTORY, "ACTIONDATE", alertId, databaseId, startTime, endTime, params);

        List<SingleResultValue> results = getJdbcTemplate().query(sql, (rs, i) -> {
            // A history level that cannot be read becomes UNKNOWN rather than failing the whole
            // history.
            AlertStatus status = toStatus(rs.getString("LEVELNAME"), AlertStatus.UNKNOWN);
            return new SingleResultValue(getZonedDateTime(rs, "ACTIONDATE"),
                    new AlertValue<>(toValue(resultType, rs.getString("LEVELVALUE")), status, rs.getString("DESCR")),
                    resultType.toNewType(),
                    parseRecipients(rs.getString("CONTACTEES")));
        }, params.toArray());
        // Every run carries the template's return type converted to the new type, the same one as
        // the history.
        return new SingleResultHistory(resultType.toNewType(), Collections.unmodifiableList(results));
    }

    @Nullable
    @Override
    public MultiResultHistory getAlertMultiResultHistory(int alertId, int databaseId, @Nullable ZonedDateTime startTime,
                                                         @Nullable ZonedDateTime endTime) {
        AlertTemplate template = getTemplate(alertId);
        if (template == null) {
            return null;
        }
        AlertResultType resultType = template.getReturnType();

        // Two queries with the same bounds: first all parameter results, then the runs. They are
        // joined in memory by HISTORYID.
        List<Object> resultParams = new ArrayList<>();
        String resultSql = withTimeBounds(SQL_GET_HISTORY_RESULTS, "h.ACTIONDATE", alertId, databaseId, startTime, endTime, resultParams);
        Map<String, Map<String, AlertValue<?>>> valuesByHistoryId = new HashMap<>();
        // A LinkedHashMap keeps the parameters in the order the rows arrive. A later row with the
        // same name in the same run replaces the earlier value.
        getJdbcTemplate().query(resultSql, (RowCallbackHandler) rs -> {
            // A null parameter name is kept as the key null, as the alert returned it.
            valuesByHistoryId.computeIfAbsent(rs.getString("HISTORYID"), k -> new LinkedHashMap<>())
                    .put(rs.getString("PARAMETERNAME"),
                            new AlertValue<>(toValue(resultType, rs.getString("LEVELVALUE")), toStatus(rs.getString("LEVELNAME"), AlertStatus.UNKNOWN),
                                    rs.getString("DESCR")));
        }, resultParams.toArray());

        // The second query gets its own parameter list, because withTimeBounds appends to the list
        // it is given.
        List<Object> params = new ArrayList<>();
        String sql = withTimeBounds(SQL_GET_HISTORY, "ACTIONDATE", alertId, databaseId, startTime, endTime, params);
        List<MultiResultValue> results = getJdbcTemplate().query(sql, (rs, i) -> {
            String historyId = rs.getString("HISTORYID");
            // HISTORYID is read as text in both queries, so the keys match. A run without
            // parameter rows gets an empty map.
            Map<String, AlertValue<?>> values = historyId == null ? Map.of() : valuesByHistoryId.getOrDefault(historyId, Map.of());
            return new MultiResultValue(toStatus(rs.getString("LEVELNAME"), AlertStatus.UNKNOWN),
                    getZonedDateTime(rs, "ACTIONDATE"),
                    Collections.unmodifiableMap(values),
                    resultType.toNewType(),
                    parseRecipients(rs.getString("CONTACTEES")));
        }, params.toArray());
        return new MultiResultHistory(resultType.toNewType(), Collections.unmodifiableList(results));
    }

    @NotNull
    @Override
    public List<AcknowledgeDetail> getAcknowledgeHistory(int alertId, int databaseId) {
        // Each row goes through toAcknowledgeType, so a stored code other than the two known ones
        // fails the whole call.
        return getJdbcTemplate().query(SQL_GET_ACK_HISTORY,
                (rs, i) -> new AcknowledgeDetail(getZonedDateTime(rs, "D"), rs.getString("USERNAME"), toAcknowledgeType(rs.getString("ACK")),
                        rs.getString("NOTE")),
                alertId, databaseId);
    }

    @Nullable
    @Override
    public AlertDefinition getAlertDefinition(int alertId) {
        List<Map<String, Object>> alerts = getJdbcTemplate().queryForList(SQL_GET_ALERT, alertId);
        if (alerts.isEmpty()) {
            return null;
        }
        Map<String, Object> alert = alerts.get(0);
        // The template id is read as text for the service and parsed to an int for the definition
        // below.
        String templateId = String.valueOf(alert.get("TEMPLATEID"));
        AlertTemplate template = templateService.getTemplateForId(templateId);
        // An alert whose template cannot be found is reported as missing, like an alert with no
        // row.
        if (template == null) {
            logger.warn("Could not find template [id={}] for alert [{}]", templateId, alertId);
            return null;
        }
        Map<String, String> parameters = new HashMap<>();
        // When a parameter type appears more than once, the last row read wins.
        getJdbcTemplate().query(SQL_GET_ALERT_PARAMETERS, (RowCallbackHandler) rs -> parameters.put(rs.getString("PRMTYPE"), rs.getString("PRMVALUE")),
                alertId);

        // Description, units and parameter label fall back the same way as in ManagedAlert.
        String description = parameters.containsKey("DESCRIPTION") ? parameters.get("DESCRIPTION") : template.getDescription();
        // The template's units win unless they are null or empty; the label uses the stored value
        // only when the template's label is null.
        String units = StringUtils.isEmpty(template.getReturnUnits()) ? parameters.get("UNITS") : template.getReturnUnits();
        String label = template.getMultipleLabel() == null ? parameters.get("PARAMETERLABEL") : template.getMultipleLabel();
        Object trigger = alert.get("NOTIFYWHEN");
        Object frequency = alert.get("FREQUENCY");

        // Category and policy are mapped by enum name, so valueOf throws IllegalArgumentException
        // when the older and newer enums disagree on a name. A null frequency becomes 0.
        return new AlertDefinition(alertId,
                Integer.parseInt(templateId),
                (String) alert.get("ALERTNAME"),
                template.getName(),
                AlertCategoryType.valueOf(template.getCategory().name()),
                new AlertExecutable(new AlertReturnValue(
                        template.isMultipleReturn() ? AlertReturnCardinality.MULTI : AlertReturnCardinality.SINGLE,
                        template.getReturnType().toNewType(),
                        units,
                        label)),
                (String) alert.get("ALERTCOMMENT"),
                description,
                frequency == null ? 0 : ((Number) frequency).intValue(),
                AlertNotificationPolicy.valueOf(
                        (trigger == null ? AlertNotificationTrigger.getDefaultTrigger() : AlertNotificationTrigger.fromString(trigger.toString())).name()),
                getAlertDatabases(alertId));
    }

    private List<AlertDatabaseInstance> getAlertDatabases(int alertId) {
        // Only this alert's groups are loaded, because the databases below all belong to it.
        Map<String, List<AlertGroup>> groups = getAssignedAlertGroups(alertId);
        // Databases come sorted by name, and each gets the groups that assign this alert to it.
        return getJdbcTemplate().query(SQL_GET_ALERT_DATABASES, (rs, i) -> {
            int dbId = rs.getInt("DBID");
            return new AlertDatabaseInstance(dbId, rs.getString("NAME"), groups.getOrDefault(groupKey(alertId, dbId), List.of()));
        }, alertId);
    }

    /**
     * @return the groups assigning alerts to databases by {@link #groupKey}, for the given alert
     * only or, with null, for all alerts
     */
    private Map<String, List<AlertGroup>> getAssignedAlertGroups(@Nullable Integer alertId) {
        Map<String, List<AlertGroup>> groups = new HashMap<>();
        AlertGroupRowMapper mapper = new AlertGroupRowMapper();
        // The optional filter is appended before "order by G.NAME", so each group list comes out
        // in group name order.
        String sql = SQL_GET_ASSIGNED_ALERT_GROUPS + (alertId == null ? "" : " and GA.ALERT_ID = ?") + " order by G.NAME";
        Object[] params = alertId == null ? new Object[0] : new Object[] {alertId};
        // One row per pair of alert and database in a group, so a group holding two alerts and
        // three databases adds six entries.
        getJdbcTemplate().query(sql, (RowCallbackHandler) rs -> {
            groups.computeIfAbsent(groupKey(rs.getInt("ALERT_ID"), rs.getInt("DB_ID")), k -> new ArrayList<>()).add(mapper.mapRow(rs, 0));
        }, params);
        return groups;
    }

    private static String groupKey(int alertId, int databaseId) {
        // For example, alert 7 on database 12 gives "7/12"; the separator keeps 1 on 23 apart from
        // 12 on 3.
        return alertId + "/" + databaseId;
    }

    @Nullable
    private AlertTemplate getTemplate(int alertId) {
        // A missing alert row gives null; the template service may also return null for an unknown
        // id.
        List<String> templateIds = getJdbcTemplate().queryForList(SQL_GET_TEMPLATE_ID, String.class, alertId);
        return templateIds.isEmpty() ? null : templateService.getTemplateForId(templateIds.get(0));
    }

    /**
     * Adds the alert and database and the given time bounds to the history query and its
     * parameters; the rows come oldest first.
     */
    private static String withTimeBounds(String sql, String dateColumn, int alertId, int databaseId, @Nullable ZonedDateTime startTime,
                                         @Nullable ZonedDateTime endTime, List<Object> params) {
        // The alert and database are added first because the base SQL's where clause comes before
        // any bound placeholder.
        StringBuilder buf = new StringBuilder(sql);
        params.add(alertId);
        params.add(databaseId);
        // Both bounds are inclusive. With only a start given, the query gets "and ACTIONDATE >= ?
        // order by ACTIONDATE" and the parameters [alertId, databaseId, start].
        if (startTime != null) {
            buf.append(" and ").append(dateColumn).append(" >= ?");
            params.add(Timestamp.from(startTime.toInstant()));
        }
        if (endTime != null) {
            buf.append(" and ").append(dateColumn).append(" <= ?");
            params.add(Timestamp.from(endTime.toInstant()));
        }
        // Ascending order on the date column yields the oldest-first order the callers and
        // toHistoryEvents depend on.
        return buf.append(" order by ").append(dateColumn).toString();
    }

    @Nullable
    private static AcknowledgeDetail getAcknowledgeDetail(ResultSet rs) throws SQLException {
        // Relies on the ACK, ACK_DATE, ACK_USER and ACK_NOTE aliases that both status queries
        // select. A null ACK, meaning no acknowledge in force, gives null.
        AcknowledgeType type = toAcknowledgeType(rs.getString("ACK"));
        if (type == null) {
            return null;
        }
        return new AcknowledgeDetail(getZonedDateTime(rs, "ACK_DATE"), rs.getString("ACK_USER"), type, rs.getString("ACK_NOTE"));
    }

    @Nullable
    private static ZonedDateTime getZonedDateTime(ResultSet rs, String column) throws SQLException {
        Timestamp ts = rs.getTimestamp(column);
        // The database timestamp is read as an instant and shown in the JVM's default zone; SQL
        // NULL stays null.
        return ts == null ? null : ZonedDateTime.ofInstant(ts.toInstant(), ZoneId.systemDefault());
    }

    @Nullable
    private static AcknowledgeType toAcknowledgeType(@Nullable String ack) {
        if (ack == null) {
            return null;
        }
        // The switch can use the string constants as case labels because they are compile-time
        // constants.
        switch (ack) {
            case ACK_ACKNOWLEDGED:
                return AcknowledgeType.ACKNOWLEDGE;
            case ACK_UNACKNOWLEDGED:
                return AcknowledgeType.UNACKNOWLEDGED;
            default:
                // Fails hard so that a stored code outside the two known ones cannot be read as a
                // valid state.
                throw new IllegalArgumentException("Unknown Acknowledgement type.");
        }
    }

    private static String toAckValue(AcknowledgeType type) {
        // Every type other than ACKNOWLEDGE is stored with the unacknowledged code.
        return type == AcknowledgeType.ACKNOWLEDGE ? ACK_ACKNOWLEDGED : ACK_UNACKNOWLEDGED;
    }

    /**
     * An alert that has not run yet has no level stored and counts as NOTRUN.
     */
    private static AlertStatus toCurrentStatus(@Nullable String levelName) {
        // Only null or empty text gives NOTRUN; any other text that names no status gives UNKNOWN.
        return StringUtils.isEmpty(levelName) ? AlertStatus.NOTRUN : toStatus(levelName, AlertStatus.UNKNOWN);
    }

    /**
     * Reads a status stored under the names of {@link com.zaltadex.iwc.alerts.AlertStatus}; text
     * naming no status gives the fallback.
     */
    private static AlertStatus toStatus(@Nullable String levelName, AlertStatus fallback) {
        // Parsing is done by the older status type, and its mapToNewStatus gives the domain value.
        com.zaltadex.iwc.alerts.AlertStatus status = com.zaltadex.iwc.alerts.AlertStatus.fromString(levelName);
        return status == null ? fallback : status.mapToNewStatus();
    }

    /**
     * Reads a stored alert value as the alert's return type reads results: Boolean, Double, alert
     * status or alarm level; null when it cannot be read.
     */
    @Nullable
    static Serializable toValue(AlertResultType resultType, @Nullable String value) {
        // The return type parses the text; null or unreadable text yields null.
        Object result = resultType.getResultValueObject(value);
        if (result instanceof com.zaltadex.iwc.alerts.AlertStatus) {
            return ((com.zaltadex.iwc.alerts.AlertStatus) result).mapToNewStatus();
        }
        if (result instanceof AlarmLevel) {
            // Converted by enum name, so the older and newer AlarmLevel must keep the same
            // constant names.
            return com.telletix.dpa.alert.domain.AlarmLevel.valueOf(((AlarmLevel) result).name());
        }
        // Booleans and Doubles pass through unchanged.
        return (Serializable) result;
    }

    /**
     * Reads the recipients stored with an alert run, one line per status such as
     * "HIGH: a@x,b@y,EMAIL|7", into the recipients by status. Lines naming no status are skipped.
     */
    @NotNull
    static Map<AlertStatus, Set<String>> parseRecipients(@Nullable String contactees) {
        // Null, empty or whitespace-only text gives an immutable empty map.
        if (StringUtils.isBlank(contactees)) {
            return Map.of();
        }
        Map<AlertStatus, Set<String>> recipients = new EnumMap<>(AlertStatus.class);
        for (String line : contactees.split("\n")) {
            // A line without a colon has no status part and is skipped.
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            com.zaltadex.iwc.alerts.AlertStatus status = com.zaltadex.iwc.alerts.AlertStatus.fromString(line.substring(0, colon).trim());
            if (status == null) {
                continue;
            }
            // Two lines whose statuses map to the same new status share one set, so their names
            // are merged without duplicates.
            Set<String> names = recipients.computeIfAbsent(status.mapToNewStatus(), s -> new LinkedHashSet<>());
            for (String name : line.substring(colon + 1).split(",")) {
                // Names are trimmed and blank entries dropped, so "x, ,y" after the colon gives x
                // and y.
                if (!name.isBlank()) {
                    names.add(name.trim());
                }
            }
        }
        return Collections.unmodifiableMap(recipients);
    }

    /**
     * The acknowledge CON_ALERT_DB points at for an alert on a database; all fields are null when
     * there is none.
     */
    private static class CurrentAck {
        /**
         * Null when CON_ALERT_DB has no acknowledge; acknowledge then uses SQL_SET_FIRST_ACK
         * instead of SQL_SET_ACK.
         */
        private final Long ackId;
        /**
         * Null when there is no acknowledge, so it never equals the non-null type asked for, and
         * the first acknowledge of either type is always written.
         */
        private final AcknowledgeType type;
        private final String user;

        CurrentAck(Long ackId, AcknowledgeType type, String user) {
            this.ackId = ackId;
            this.type = type;
            this.user = user;
        }
    }
}
