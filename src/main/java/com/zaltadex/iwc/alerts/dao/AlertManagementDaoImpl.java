/*
 * Stores and loads alert definitions and their per-database run state in the repository database
 * through Spring JDBC: CON_ALERT rows, their parameters and threshold levels, database links,
 * per-parameter results and status history. Read methods build ManagedAlert objects with
 * AlertRowCallbackHandler, then attach DatabaseAlert objects, results and acknowledgements matched
 * through AlertDatabaseIds. Alerts must already be in the map before addDatabaseAlertsToAlerts
 * runs for them, because link rows for unknown alerts are dropped. Saves and imports write the
 * CON_ALERT row, then replace child rows by deleting and reinserting them, and reset database
 * state when an alert goes from enabled to disabled. After each alert run, updateDatabaseAlert
 * writes the outcome and replaces result and history rows under locks that only take effect on a
 * MySQL repository.
 */
package com.zaltadex.iwc.alerts.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.AlertLevel;
import com.zaltadex.iwc.alerts.AlertLinkType;
import com.zaltadex.iwc.alerts.AlertNotificationTrigger;
import com.zaltadex.iwc.alerts.AlertResult;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.ManagedAlert;
import com.zaltadex.iwc.alerts.alertTemplate.AlertDatabaseTemplate;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplate;
import com.zaltadex.iwc.alerts.alertTemplate.impl.AlertTemplateViewImpl;
import com.zaltadex.iwc.alerts.history.AlertHistoryEntry;
import com.zaltadex.iwc.alerts.tasks.DatabaseAlertExecutionResults;
import com.zaltadex.iwc.alerts.tasks.postprocessor.AlertStatusHistory;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.rest.internal.customentities.domain.AlertDetailDTO;
import com.zaltadex.iwc.rest.internal.customentities.domain.AlertLevelDTO;
import com.zaltadex.iwc.services.alerts.AlertTemplateService;
import com.telletix.dpa.alert.domain.AcknowledgeType;
import com.telletix.dpa.alert.status.AlertAlreadyAcknowledgedException;
import com.telletix.dpa.alert.status.dao.AlertStatusDao;
import com.telletix.dpa.core.utils.CollectionUtils;
import com.telletix.dpa.core.utils.SpringJdbcUtils;
import com.telletix.dpa.database.utils.JdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * Repository persistence for alerts, their parameters, levels, database links,
 * parameter results and status history.
 */
public class AlertManagementDaoImpl extends AbstractRepositoryDao implements AlertManagementDao {

    /**
     * Longest parameter name written to the results and status history tables. A longer name is
     * passed to StringUtils.ellipsis with 420, which is this size minus 5.
     */
    private static final int ALERT_NAME_SIZE = 425;

    /**
     * Longest result description written to CON_ALERT_DB or CON_ALERT_DB_RESULTS. A longer
     * description is passed to StringUtils.ellipsis with 1995.
     */
    private static final int RESULT_DESC_SIZE = 2000;

    /**
     * The left join keeps alerts that have no rule assignment and gives them a null RULE_ID. The
     * ENTITY_TYPE 'A' test sits in the join condition, so assignments for other entity types
     * neither match nor filter alerts out. getAlerts and getAlertByName append their own where
     * clause, which is why this text ends without one.
     */
    private static final String SQL_GET_ALL_ALERTS =
        "select ID, ALERTNAME, ENABLED, ALERTCOMMENT, FREQUENCY," +
        " TEMPLATEID, NOTIFYWHEN, EMAIL_TEMPLATE_ID, RULE_ID from CON_ALERT left join " +
        "CON_RULE_ASSIGNMENT on ID = ENTITY_ID and ENTITY_TYPE = 'A'";

    /**
     * Same columns and join as SQL_GET_ALL_ALERTS, limited to rows whose ENABLED flag is exactly
     * 'Y'.
     */
    private static final String SQL_GET_ALERT_ENABLED =
        "select ID, ALERTNAME, ENABLED, ALERTCOMMENT, FREQUENCY," +
        " TEMPLATEID, NOTIFYWHEN, EMAIL_TEMPLATE_ID, RULE_ID from CON_ALERT left join " +
        "CON_RULE_ASSIGNMENT on ID = ENTITY_ID and ENTITY_TYPE = 'A' where ENABLED = 'Y'";

    /**
     * TEMPLATEID is written only by this insert. SQL_UPDATE_ALERT leaves it as stored, so saving
     * an existing alert never changes its template.
     */
    private static final String SQL_INSERT_ALERT =
        "insert into CON_ALERT (ID, ALERTNAME, ENABLED, ALERTCOMMENT, FREQUENCY," +
        " TEMPLATEID, NOTIFYWHEN) values (?,?,?,?,?,?,?)";

    private static final String SQL_UPDATE_ALERT =
        "update CON_ALERT set ALERTNAME=?, ENABLED=?, ALERTCOMMENT=?, FREQUENCY=?, " +
        "NOTIFYWHEN=? where ID=?";

    private static final String SQL_DELETE_ALERT =
        "delete from CON_ALERT where ID=?";

    private static final String SQL_IS_ALERT_ENABLED =
        "select ENABLED from CON_ALERT where ID=?";

    private static final String SQL_COUNT_ALERT_BY_NAME =
        "select COUNT(*) from CON_ALERT where ALERTNAME=?";

    private static final String SQL_COUNT_ALERT_BY_ID =
        "select COUNT(*) from CON_ALERT where ID=?";

    private static final String SQL_FIND_ALERT_BY_NAME =
        "select ID from CON_ALERT where ALERTNAME=?";

    /**
     * The scalar subquery yields the ACK value of the linked CON_ALERT_ACK row, or null when ACKID
     * matches no row. mapAcknowledgement then maps that null to a null acknowledge type.
     */
    private static final String SQL_GET_ALL_DATABASE_ALERTS =
        "select ALERTID, DBID, BROKEN, VALUE, CURRLEVELNAME, LASTRUN, LASTCHANGE, LINK_TYPE, DESCR, " +
        " (select ACK from CON_ALERT_ACK where adb.ACKID = ID) as ACK_VALUE " +
        " from CON_ALERT_DB adb";

    /**
     * The bind order matches SQL_INSERT_RULE_BASED, so persistDatabaseAlertChanges can pass one
     * value array and one type array to either statement.
     */
    private static final String SQL_UPDATE_DATABASE_ALERT =
        "update CON_ALERT_DB set BROKEN=?, VALUE=?, DESCR=?, LASTRUN=?, LASTCHANGE=?, " +
        "CURRLEVELNAME=? where ALERTID=? and DBID=?";

    /**
     * Runs when the update above touches no row. The LINK_TYPE literal 'R' marks the new link as
     * rule based.
     */
    private static final String SQL_INSERT_RULE_BASED =
        "insert into CON_ALERT_DB (BROKEN, VALUE, DESCR, LASTRUN, LASTCHANGE, " +
                "CURRLEVELNAME, ALERTID, DBID, LINK_TYPE) values (?, ?, ?, ?, ?, ?, ?, ?, 'R')";

    /**
     * The INACTIVE status text is concatenated in when the class is loaded. The stored value is
     * therefore whatever AlertStatus.INACTIVE.toString() returns, and AlertStatus.fromString must
     * accept that text when the row is read back.
     */
    private static final String SQL_UPDATE_DATABASE_ALERT_TO_INACTIVE =
            "update CON_ALERT_DB set BROKEN='N', LASTRUN=null, LASTCHANGE=null, " +
            "CURRLEVELNAME='" + AlertStatus.INACTIVE + "',VALUE=null,DESCR=null where ALERTID=?";

    private static final String SQL_DELETE_ALERT_DATABASES_FOR_ALERT =
        "delete from CON_ALERT_DB where ALERTID=?";
    
    /**
     * Rule-based links only. saveAlertDatabases clears these before it rebuilds the explicit link
     * set.
     */
    private static final String SQL_DELETE_RULE_BASED_ALERT_DATABASES_FOR_ALERT =
        "delete from CON_ALERT_DB where ALERTID=? and LINK_TYPE = 'R'";
    
    /**
     * Explicit links only. saveAlert uses this for an alert with a rule, which leaves rule and
     * group links in place.
     */
    private static final String SQL_DELETE_EXPLICIT_ALERT_DATABASES_FOR_ALERT =
	    "delete from CON_ALERT_DB where ALERTID=? and LINK_TYPE = 'E'";
    
    private static final String SQL_DELETE_ALERT_FOR_ALERT_GROUP =
            "delete from CON_ALERT_GROUP_ALERTS where ALERT_ID=?";

    /**
     * Counts the alert groups that contain both this alert and this database. Any non-zero count
     * means a group still covers the pair.
     */
    private static final String SQL_GET_EXISTING_ALERT_ID_AND_DB_ID_IN_ALERT_GROUP =
            "select count(1) from CON_ALERT_GROUP_ALERTS inner join CON_ALERT_GROUP_DBS" +
            " on CON_ALERT_GROUP_ALERTS.ALERT_GROUP_ID = CON_ALERT_GROUP_DBS.ALERT_GROUP_ID" +
            " where CON_ALERT_GROUP_ALERTS.ALERT_ID = ? and CON_ALERT_GROUP_DBS.DB_ID = ?";

    private static final String SQL_DELETE_ALERT_DATABASE_FOR_ALERT =
        "delete from CON_ALERT_DB where ALERTID=? and DBID=?";

    /**
     * LINK_TYPE is not supplied, so a new row gets the column's default or null.
     */
    private static final String SQL_INSERT_ALERT_DATABASE =
        "insert into CON_ALERT_DB (ALERTID, DBID) values (?,?)";

    private static final String SQL_UPDATE_LINK_TYPE_ALERT_DATABASE =
        "update CON_ALERT_DB set LINK_TYPE=? where ALERTID=? and DBID=?";

    private static final String SQL_GET_BASIC_DATABASE_ALERTS_FOR_ALERT =
        "select ALERTID, DBID, LINK_TYPE from CON_ALERT_DB where ALERTID=?";

    /**
     * Created lazily by getParameterResultsLock. It guards the delete-then-batch-insert of
     * parameter results.
     */
    private ReentrantLock prLock;

    /**
     * Created lazily by getStatusHistoryLock. It guards the delete-then-batch-insert of status
     * history rows.
     */
    private ReentrantLock shLock;

    /**
     * Parameter types that survive an edit. deleteAlertParametersForAlert excludes them from its
     * delete unless the whole alert is being removed.
     */
    private static final String[] HIDDEN_ALERT_PARAMETERS = {"REQUIRED_MONITOR_STATUS"};

    /**
     * Callers append either an ALERTID filter or an ordering to this text.
     */
    private static final String SQL_GET_ALERT_PARAMETERS =
        "select ALERTID,PRMTYPE,PRMVALUE from CON_ALERT_PRM";

    private static final String SQL_DELETE_ALERT_PARAMETERS_FOR_ALERT =
        "delete from CON_ALERT_PRM where ALERTID=?";

    private static final String SQL_INSERT_ALERT_PARAMETER =
        "insert into CON_ALERT_PRM (ALERTID, PRMTYPE, PRMVALUE) values (?,?,?)";

    private static final String SQL_DELETE_ALERT_LEVELS_FOR_ALERT =
        "delete from CON_ALERT_LEVEL where ALERTID=?";

    private static final String SQL_INSERT_ALERT_LEVEL =
        "insert into CON_ALERT_LEVEL (ALERTID, LEVELNAME, LEVELMIN, LEVELMAX, " +
        "LEVELVALUE, CONTACTID) values (?,?,?,?,?,?)";
    /**
     * Used by imports, which carry only a severity and bounds, so LEVELVALUE and CONTACTID stay
     * null on these rows.
     */
    private static final String SQL_INSERT_ALERT_LEVEL_BY_IMPORT =
            "insert into CON_ALERT_LEVEL (ALERTID, LEVELNAME, LEVELMIN, LEVELMAX) values (?,?,?,?)";

    private static final String SQL_GET_ALERT_LEVELS =
        "select ALERTID, LEVELNAME, LEVELMIN, LEVELMAX, LEVELVALUE, CONTACTID from CON_ALERT_LEVEL";

    /**
     * getParameterResultsMap appends the optional ALERTID filter, then a sort by alert, database
     * and case-insensitive name.
     */
    private static final String SQL_GET_ALERT_RESULTS =
        "select ALERTID, DBID, NAME, VALUE, STATUS, DESCR from CON_ALERT_DB_RESULTS";

    private static final String SQL_CLEAR_ALERT_RESULTS_FOR_DB =
        "delete from CON_ALERT_DB_RESULTS where ALERTID=? and DBID=?";

    private static final String SQL_CLEAR_ALERT_RESULTS =
        "delete from CON_ALERT_DB_RESULTS where ALERTID=?";

    private static final String SQL_INSERT_ALERT_RESULTS =
        "insert into CON_ALERT_DB_RESULTS (ALERTID,DBID,NAME,VALUE,STATUS,DESCR) values (?,?,?,?,?,?)";

    /**
     * MySQL variant that also fills NAME_HASH with StringUtils.hashCode64 of the parameter name.
     */
    private static final String SQL_INSERT_ALERT_RESULTS_MYSQL =
        "insert into CON_ALERT_DB_RESULTS (ALERTID,DBID,NAME,VALUE,STATUS,DESCR,NAME_HASH) values (?,?,?,?,?,?,?)";
    
    /**
     * SINCENORMAL holds a '|'-joined list of statuses. persistStatusHistory writes it and
     * getAlertStatusHistory splits it.
     */
    private static final String SQL_GET_STATUS_HISTORY =
        "select NAME,SINCENORMAL from CON_ALERT_DB_STATUS_HISTORY where ALERTID=? and DBID=?";

    private static final String SQL_CLEAR_STATUS_HISTORY_FOR_DB =
        "delete from CON_ALERT_DB_STATUS_HISTORY where ALERTID=? and DBID=?";

    private static final String SQL_CLEAR_STATUS_HISTORY_FOR_ALERT =
        "delete from CON_ALERT_DB_STATUS_HISTORY where ALERTID=?";

    private static final String SQL_INSERT_STATUS_HISTORY =
        "insert into CON_ALERT_DB_STATUS_HISTORY (ALERTID,DBID,NAME,SINCENORMAL) values (?,?,?,?)";
    
    /**
     * MySQL variant of the history insert with the extra NAME_HASH column.
     */
    private static final String SQL_INSERT_STATUS_HISTORY_MYSQL =
            "insert into CON_ALERT_DB_STATUS_HISTORY (ALERTID,DBID,NAME,SINCENORMAL,NAME_HASH) values (?,?,?,?,?)";


    /**
     * Runs only when the alert's template reports isCleanOnInactive.
     */
    private static final String CLEAR_CON_ALERT_DB_STATE = "delete from CON_ALERT_DB_STATE where ALERTID=?";

    private static final String INSERT_TEMPLATE = "insert into CON_ALERT_TEMPLATE (ID,TEMPLATEID,NAME,DESCRIPTION) values (?,?,?,?)";

    private static final String SELECT_ALL_TEMPLATE = "select * from CON_ALERT_TEMPLATE";

    /**
     * Resolves each TEMPLATEID while alert rows are read. A row whose template is not found is
     * left out of the result.
     */
    private AlertTemplateService templateService;

    /**
     * Supplies the new IDs for CON_ALERT and CON_ALERT_TEMPLATE rows.
     */
    private KeyGeneratorDao keyGeneratorDao;

    /**
     * Receives the history entries written when an alert is disabled.
     */
    private AlertHistoryDao alertHistoryDao;

    /**
     * Blackout entries are removed when an alert, or one of its database links, goes away.
     */
    private AlertBlackoutDao alertBlackoutDao;

    /**
     * Used to reset acknowledgement before a run's results are stored.
     */
    private AlertStatusDao alertStatusDao;

    public void setAlertHistoryDao(AlertHistoryDao alertHistoryDao) {
        this.alertHistoryDao = alertHistoryDao;
    }

    public void setAlertBlackoutDao(AlertBlackoutDao alertBlackoutDao) {
        this.alertBlackoutDao = alertBlackoutDao;
    }

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }
    public void setTemplateService(AlertTemplateService templateService){
        this.templateService=templateService;
    }
    public void setAlertStatusDao(AlertStatusDao alertStatusDao){
        this.alertStatusDao=alertStatusDao;
    }
    /**
     * Inserts a CON_ALERT_TEMPLATE row with a fresh ID from keyGeneratorDao, plus the template's
     * own ID, name and description.
     */
    @Override
    public void saveAlertToDb(AlertTemplate alert){
        this.getJdbcTemplate().update(INSERT_TEMPLATE,this.getNextIdForAlertTemplate(),alert.getTemplateId(),alert.getName(),alert.getDescription());
    }
    @Override
    public List<AlertDatabaseTemplate> getAllTemplatesFromDb(){
        List<AlertDatabaseTemplate> alertlist= new ArrayList<AlertDatabaseTemplate>();
        // Both IDs are read with getInt and turned into strings, so a SQL NULL becomes "0". No
        // ordering is requested, so the list follows whatever order the query returns.
        this.getJdbcTemplate().query(SELECT_ALL_TEMPLATE,(RowCallbackHandler) rs -> alertlist.add(new AlertDatabaseTemplate(String.valueOf(rs.getInt("ID")),String.valueOf(rs.getInt("TEMPLATEID")),rs.getString("NAME"),rs.getString("DESCRIPTION"))));
        return alertlist;
    }
    /**
     * Returns enabled alerts keyed by ID, with only the CON_ALERT columns and template filled in.
     * An alert whose template cannot be resolved is missing from the map.
     */
    @Override
    public Map<String, ManagedAlert> getEnabledAlerts() {

        final Map<String, ManagedAlert> alertMap = new HashMap<String, ManagedAlert>();

        getJdbcTemplate().query( SQL_GET_ALERT_ENABLED,
                                 new AlertRowCallbackHandler( alertMap ) );

        return alertMap;

    } // getEnabledAlerts

    @Override
    public Map<String, ManagedAlert> getAlerts( String alertID ) {

        // Without an alert ID every alert is read. Otherwise the ID filter is appended and bound
        // as an INTEGER.
        String sql = SQL_GET_ALL_ALERTS;

        // params and paramTypes stay null when no filter is added, so the query runs with no bind
        // values.
        Object[] params = null;
        int[] paramTypes = null;
        if( !StringUtils.isEmpty( alertID ) ) {
            sql += " where ID=?";
            params = new Object[] {alertID};
            paramTypes = new int[] {Types.INTEGER};

        } // if

        final Map<String, ManagedAlert> alertMap = new HashMap<String, ManagedAlert>();
        RowCallbackHandler handler = new AlertRowCallbackHandler( alertMap );
        getJdbcTemplate().query( sql,
                                 params,
                                 paramTypes,
                                 handler );

        return alertMap;

    } // getAlerts

    /**
     * For a new alert (no ID), any row with the name counts. For an edit, the name is taken only
     * if an alert with a different ID has it. Example: with alert 5 named "Disk", ("Disk", "5")
     * gives false and ("Disk", "7") gives true.
     */
    @Override
    public boolean doesAlertNameExist( String name, String alertID ) {

        if( StringUtils.isEmpty( alertID ) ) {
            int count = SpringJdbcUtils.queryForInt( getJdbcTemplate(),
                                                     SQL_COUNT_ALERT_BY_NAME,
                                                     new Object[] {name} );

            return count >= 1;

        } else {
            // Goes through AlertRowCallbackHandler, so an alert whose template cannot be resolved
            // is not seen here, unlike in the count query above.
            Map<String, ManagedAlert> matchingAlerts = getAlertByName( name );
            if( !matchingAlerts.isEmpty() ) {
                // Check if it's the same alert
                for( ManagedAlert m : matchingAlerts.values() ) {
                    if( m.getId().equals( alertID ) ) {
                        // Name exists but is the same alert
                        return false;
                    }
                // end for
                }
                // Name is used by another alert
                return true;
            // name doesn't exist
            } else {
                return false;
            }
        // end if/else block for searching by alertID
        }
    } // doesAlertNameExist

    /**
     * Looks up the ID of the alert with the given name.
     */
    @Override
    public int isAlertIdPresent( String alertID ) {

        // The argument is matched against ALERTNAME, and the matching row's ID is returned as an
        // int.
        int count =  SpringJdbcUtils.queryForInt( getJdbcTemplate(),SQL_FIND_ALERT_BY_NAME, new Object[] {alertID});

        return count;
    } // isAlertIdPresent

    @Override
    public boolean doesAlertIdExist ( long alertID ) {

        // True when one or more rows carry this ID.
        int count =  SpringJdbcUtils.queryForInt( getJdbcTemplate(),SQL_COUNT_ALERT_BY_ID, new Object[] {alertID});

        return count >= 1;
    }

    /**
     * Reads the alerts with exactly this name through the same row handler that getAlerts uses.
     */
    private Map<String, ManagedAlert> getAlertByName( String alertName ) {

        String sql = SQL_GET_ALL_ALERTS + " where ALERTNAME=?";

        final Map<String, ManagedAlert> alertMap = new HashMap<String, ManagedAlert>();
        getJdbcTemplate().query( sql,
                                 new Object[] {alertName},
                                 new AlertRowCallbackHandler( alertMap ) );

        return alertMap;

    } // getAlertByName

    @Override
    public Map<String, Map<String, String>> getAlertParameters( String alertID ) {

        // Builds alert ID → (PRMTYPE → PRMVALUE). A non-null alertID must parse as an integer, or
        // Integer.valueOf throws NumberFormatException before any query runs.
        final Map<String, Map<String, String>> alertParamMap =
            new HashMap<String, Map<String, String>>();

        String masterSql = SQL_GET_ALERT_PARAMETERS;

        Object[] params = null;
        int[] paramTypes = null;

        if( alertID != null ) {
            masterSql += " where ALERTID=?";
            params = new Object[] {Integer.valueOf( alertID )};
            paramTypes = new int[] {Types.INTEGER};
        } else {
            masterSql += " order by ALERTID";
        }

        getJdbcTemplate().query( masterSql,
                                 params,
                                 paramTypes,
                                 new RowCallbackHandler() {

            @Override
            public void processRow( ResultSet rs ) throws SQLException {

                String alertId = rs.getString( "ALERTID" );

                // computeIfAbsent creates the inner map on the first row of each alert. A PRMTYPE
                // repeated for one alert keeps the value from the later row.
                Map<String, String> parameters = alertParamMap.computeIfAbsent(alertId, k -> new HashMap<>());
                parameters.put( rs.getString( "PRMTYPE" ), rs.getString( "PRMVALUE" ) );

            } // processRow

        } );

        return alertParamMap;

    } // getAlertParameters

    @Override
    public void addDatabaseAlertsToAlerts( final Repository repository,
                                           final Map<String, ManagedAlert> alertMap,
                                           final String alertId ) {

        // Results for every matching pair are loaded in one query up front, then looked up per
        // link row, so there is no query per row. alertMap must already hold the alerts, for
        // example from getAlerts with the same alertId.
        final Map<AlertDatabaseIds, Set<AlertResult>> parameterResultsMap =
            getParameterResultsMap( alertId );

        String sql = SQL_GET_ALL_DATABASE_ALERTS;

        Object[] params = null;
        int[] paramTypes = null;

        if( alertId != null ) {
            sql += " where ALERTID=?";
            params = new Object[] {Integer.valueOf( alertId )};
            paramTypes = new int[] {Types.INTEGER};
        } // if

        // One calendar in the JVM's default time zone is reused to read both timestamp columns of
        // every row.
        final GregorianCalendar repoCal = new GregorianCalendar();

        getJdbcTemplate().query( sql,
                                 params,
                                 paramTypes,
                                 new RowCallbackHandler() {

            @Override
            public void processRow( ResultSet rs ) throws SQLException {

                String alertId = rs.getString( "ALERTID" );
                Integer databaseId = rs.getInt( "DBID" );
                ManagedAlert a = alertMap.get( alertId );

                // A link row whose alert is not in the map is logged and dropped. This covers
                // alerts skipped for a missing template or left out by the enabled filter.
                if( a == null ) {
                    logger.warn( "Could not find alert [id={}] for database [id={}]",
                                 alertId,
                                 databaseId );
                    return;
                } // if

                MonitoredDatabase d = null;
                // If the database cannot be resolved, only this link is dropped and the remaining
                // rows are still processed.
                try {
                    d = repository.getDatabaseById( databaseId );
                } catch( Exception e ) {
                    logger.warn( "Error retrieving database [id={}] for alert [id={}]: {}",
                                 databaseId,
                                 alertId,
                                 e );
                    return;
                } // try/catch

                DatabaseAlert dbA = new DatabaseAlert( a,
                                                       d );
                // The broken flag is set to true only for 'Y', matching how
                // persistDatabaseAlertChanges writes it.
                dbA.setBroken( "Y".equals( rs.getString( "BROKEN" ) ) );
                dbA.setResultValue( rs.getString( "VALUE" ) );
                // An ACK value other than U or A makes mapAcknowledgement throw
                // IllegalArgumentException, which aborts the whole query.
                dbA.setAcknowledgeType( mapAcknowledgement( rs.getString( "ACK_VALUE" ) ) );
                dbA.setLinkType( AlertLinkType.getEnumByKey( rs.getString( "LINK_TYPE" ) ) );
                // When LASTRUN or LASTCHANGE is null, as after a reset to inactive, the
                // DatabaseAlert keeps its own default for that field.
                Timestamp ts = rs.getTimestamp( "LASTRUN", repoCal );

                if( ts != null ) {
                    dbA.setLastRun( ts.getTime() );
                } // if

                ts = rs.getTimestamp( "LASTCHANGE", repoCal );

                if( ts != null ) {
                    dbA.setLastChange( ts.getTime() );
                } // if

                String currlevelText = rs.getString( "CURRLEVELNAME" );

                // An unrecognised level name is only logged, and the DatabaseAlert keeps its
                // default status.
                if( !StringUtils.isEmpty( currlevelText ) ) {
                    AlertStatus currlevel = AlertStatus.fromString( rs.getString( "CURRLEVELNAME" ) );

                    if( currlevel != null ) {
                        dbA.setStatus( currlevel );
                    } else {
                        logger.warn(
                            "Invalid CURRLEVELNAME [{}] for alert [{}] running against database [{}]",
                            currlevelText,
                            a.getName(),
                            d.getName() );
                    } // if/else
                } // if

                // The key must equal the one built in getParameterResultsMap: the same alert ID
                // string and the same database ID.
                AlertDatabaseIds ids = new AlertDatabaseIds( alertId,
                                                             databaseId );
                Set<AlertResult> results = parameterResultsMap.get( ids );
                if (results != null && !results.isEmpty()) {
                    dbA.addParameterResults( results );
                }

                a.addDatabaseAlert( dbA );

            } // processRow

            // end inner class

        } );

    } // addDatabaseAlertsToAlerts

    /**
     * The ORDER BY keeps each pair's rows together. Each set is a TreeSet, though, so its final
     * order comes from AlertResult's natural ordering, and results that compare as equal are kept
     * only once.
     */
    private Map<AlertDatabaseIds, Set<AlertResult>> getParameterResultsMap( String alertId ) {

        String sql = SQL_GET_ALERT_RESULTS;

        Object[] params = null;
        int[] paramTypes = null;

        if( alertId != null ) {
            sql += " where ALERTID=?";
            params = new Object[] {Integer.valueOf( alertId )};
            paramTypes = new int[] {Types.INTEGER};
        } // if

        // Appended after the optional where clause, so the SQL is valid with or without the
        // filter.
        sql += " order by ALERTID,DBID,lower(NAME)";

        String finalSql = sql;
        final Map<AlertDatabaseIds, Set<AlertResult>> dbAlertStateMap =
            new HashMap<AlertDatabaseIds, Set<AlertResult>>();

        getJdbcTemplate().query( finalSql,
                                 params,
                                 paramTypes,
                                 new RowCallbackHandler() {

            @Override
            public void processRow( ResultSet rs ) throws SQLException {

                String alertId = rs.getString( "ALERTID" );
                Integer dbId = rs.getInt( "DBID" );

                AlertDatabaseIds ids = new AlertDatabaseIds( alertId,
                                                             dbId );
                Set<AlertResult> results = dbAlertStateMap.computeIfAbsent(ids, i -> new TreeSet<>());

                AlertStatus status = AlertStatus.fromString( rs.getString( "STATUS" ) );

                // A null or unknown STATUS is logged and treated as NORMAL, so the result is still
                // kept.
                if( status == null ) {
                    logger.warn(
                        "Invalid STATUS in CON_ALERT_STATE [status=null, alertId={}, dbId={}]",
                        ids.getAlertId(),
                        ids.getDatabaseId() );
                    status = AlertStatus.NORMAL;
                } // if

                results.add( new AlertResult( rs.getString( "NAME" ),
                                              rs.getString( "VALUE" ),
                                              rs.getString( "DESCR" ),
                                              status ) );
            }

        } );

        return dbAlertStateMap;

    } // getParameterResultsMap

    @Override
    public Map<String, List<AlertLevel>> getAlertLevels( String alertId ) {

        // Builds alert ID → list of levels, in row order, using the same filter-or-order scheme as
        // getAlertParameters.
        final Map<String, List<AlertLevel>> alertLevelMap = new HashMap<String, List<AlertLevel>>();
        String masterSql = SQL_GET_ALERT_LEVELS;
        Object[] params = null;
        int[] paramTypes = null;

        if( alertId != null ) {
            masterSql += " where ALERTID=?";
            params = new Object[] {Integer.valueOf( alertId )};
            paramTypes = new int[] {Types.INTEGER};
        } else {
            masterSql += " order by ALERTID";
        }

        getJdbcTemplate().query( masterSql,
                                 params,
                                 paramTypes,
                                 new RowCallbackHandler() {

            @Override
            public void processRow( ResultSet rs ) throws SQLException {

                String alertId = rs.getString( "ALERTID" );

                // The list is created before the status check, so an alert whose level names are
                // all unrecognised still maps to an empty list.
                List<AlertLevel> list = alertLevelMap.computeIfAbsent(alertId, k -> new ArrayList<>());

                AlertLevel level = new AlertLevel();

                AlertStatus status = AlertStatus.fromString( rs.getString( "LEVELNAME" ) );

                if( status != null ) {
                    level.setStatus( status );

                    // getDouble returns 0 for SQL NULL. The null check keeps a missing bound unset
                    // instead of turning it into 0.
                    if( rs.getObject( "LEVELMIN" ) != null ) {
                        level.setLevelMin( rs.getDouble( "LEVELMIN" ) );
                    }

                    if( rs.getObject( "LEVELMAX" ) != null ) {
                        level.setLevelMax( rs.getDouble( "LEVELMAX" ) );
                    }

                    level.setLevelValue( rs.getString( "LEVELVALUE" ) );
                    level.setContactId( rs.getString( "CONTACTID" ) );
                    list.add( level );
                } // if

            }

        } );

        return alertLevelMap;

    } // getAlertLevels

    /**
     * Maps the ACK column value to an acknowledge type; null stays null.
     */
    @Nullable
    private AcknowledgeType mapAcknowledgement(@Nullable String dbResult) {

        // Null arrives when the link row has no matching CON_ALERT_ACK record.
        if (dbResult == null) {
            return null;
        }

        AcknowledgeType result;
        switch( dbResult ) {
        case "U":
            result = AcknowledgeType.UNACKNOWLEDGED;
            break;
        case "A":
            result = AcknowledgeType.ACKNOWLEDGE;
            break;
        default:
            throw new IllegalArgumentException( "Unknown Acknowledgement type." );
        } // switch

        return result;

    } // mapAcknowledgement


    /**
     * This method controls what happens to database state when an alert is made
     * inactive. The alert columns related to status are reset to their inactive
     * values. Any partial results from the last run of this alert are deleted
     * at this point. If the alert indicates that its database-specific state
     * should be cleared upon inactive, then this will be done here. The final
     * thing to be done is to add a history entry for each database being
     * monitored by this alert, indicating that the alert is now inactive.
     *
     * @param alert the alert being disabled
     */
    private void updateDisabledAlertToInactive( ManagedAlert alert ) {
        // Returns at once for an enabled alert, so stored state is reset only when the in-memory
        // alert is disabled.
        if (alert.isEnabled()) {
            return;
        }
        Object[] updateParams = new Object[] {alert.getId()};
        // The alert ID is bound as NUMERIC for all four statements.
        int[] updateTypes = new int[] {Types.NUMERIC};
        getJdbcTemplate().update( SQL_UPDATE_DATABASE_ALERT_TO_INACTIVE, updateParams, updateTypes );
        getJdbcTemplate().update( SQL_CLEAR_ALERT_RESULTS, updateParams, updateTypes );
        getJdbcTemplate().update( SQL_CLEAR_STATUS_HISTORY_FOR_ALERT, updateParams, updateTypes );

        if ( alert.getTemplate().isCleanOnInactive() ) {
            getJdbcTemplate().update( CLEAR_CON_ALERT_DB_STATE, updateParams, updateTypes );
        }

        // All history entries written for this disable share one timestamp.
        long now = System.currentTimeMillis();
        // Only databases attached to the in-memory alert get a history entry. Repository links
        // that were not loaded into the alert get none.
        for( DatabaseAlert dbAlert : alert.getDatabaseAlerts() ) {
            AlertHistoryEntry newEntry = new AlertHistoryEntry( dbAlert );
            newEntry.setTimeStamp( now );
            newEntry.setStatus( AlertStatus.INACTIVE );
            newEntry.setDescription( "Alert was disabled" );
            alertHistoryDao.saveAlertHistory( newEntry );
        }
    }

    /**
     * Updates when the DTO carries an ID and inserts otherwise, returning the alert ID either way.
     * Unlike saveAlert, parameters and levels come from the DTO, levels are written without value
     * or contact, and database links are not touched.
     */
    @Override
    @CacheEvict(value = "alertStatusCache", key = "'getAlertStatuses'")
    public String importAlert(ManagedAlert alert, AlertDetailDTO dto) {
        if(dto.getId() != null && !dto.getId().isEmpty()) {
            /**
             * If the id exist in the DTO
             * First get the ENABLED entry of the existing alert
             * Next Perform an Update in it
             */
            String isEnabled = getJdbcTemplate().query( "select ENABLED from CON_ALERT where ID=?", new Object[] {dto.getId()}, new ResultSetExtractor<String>() {
                @Override
                public String extractData(ResultSet rs) throws SQLException,
                        DataAccessException {
                    rs.next();
                    return rs.getString("ENABLED");
                }
            });
            String sql =  SQL_UPDATE_ALERT;
            Object[] params = new Object[6];
            String name = alert.getName();

            // Names are cut to 100 characters and comments to 1000 before binding.
            if( name.length() > 100 ) {
                name = name.substring( 0, 100 );
            }
            params[0] = name;
            params[1] = (alert.isEnabled() ? "Y" : "N");
            String comment = alert.getAlertComment();

            if( comment != null && comment.length() > 1000 ) {
                comment = comment.substring( 0, 1000 );
            } // if

            params[2] = comment;
            params[3] = alert.getFrequency();

            AlertNotificationTrigger trigger = alert.getNotificationTrigger();
            params[4] = trigger != null ? trigger.toString() : null;
            // The row to update is chosen by the DTO's ID, not by the alert's.
            params[5] = dto.getId();
            getJdbcTemplate().update( sql,
                    params );

            // Non-hidden parameters and all levels are deleted and then rewritten, so
            // REQUIRED_MONITOR_STATUS rows survive the import.
            deleteAlertParametersForAlert( dto.getId(), false );

            deleteAlertLevelsForAlert( dto.getId() );

            saveAlertParameters( dto.getId(), dto.getAlertParameters() );
            saveAlertLevelsByImport( dto.getId(), dto);
            
            // State is reset only on a change from 'Y' to disabled. A disabled alert that stays
            // disabled is left alone.
            if("Y".equals(isEnabled) && !alert.isEnabled()) {
                updateDisabledAlertToInactive( alert );
            }
            return dto.getId();
        } else {
            /**
             *  Else perform an INSERT
             *
             */
            String sql =  SQL_INSERT_ALERT;
            // The ID comes from the key generator before the insert and is reused for the child
            // rows.
            String nextAlertId = getNextAlertId();

            Object[] params = new Object[7];

            params[0] = nextAlertId;
            String name = alert.getName();

            if( name.length() > 100 ) {
                name = name.substring( 0, 100 );
            } // if

            params[1] = name;
            params[2] = (alert.isEnabled() ? "Y" : "N");

            String comment = alert.getAlertComment();

            if( comment != null && comment.length() > 1000 ) {
                comment = comment.substring( 0, 1000 );
            } // if

            params[3] = comment;
            params[4] = alert.getFrequency();
            // The template ID comes from the ManagedAlert, not from the DTO.
            params[5] = alert.getTemplate().getTemplateId();
            AlertNotificationTrigger trigger = alert.getNotificationTrigger();
            params[6] = trigger != null ? trigger.toString() : null;

            getJdbcTemplate().update( sql,
                    params );


            saveAlertParameters( nextAlertId,
                    dto.getAlertParameters() );
            saveAlertLevelsByImport( nextAlertId, dto );

            return nextAlertId;
        }
    }


    /**
     * For an existing ID, updates the alert row and replaces its parameters, levels and database
     * links. Otherwise inserts a new alert. Returns the alert ID in both cases.
     */
    @Override
    @CacheEvict(value = "alertStatusCache", key = "'getAlertStatuses'")
    public String saveAlert( ManagedAlert alert ) {
        if(alert.getId() != null && !alert.getId().isEmpty()) {
            // Read before the update so the enabled-to-disabled change can be detected below.
            String isEnabled = getJdbcTemplate().query( "select ENABLED from CON_ALERT where ID=?", new Object[] {alert.getId()}, new ResultSetExtractor<String>() {
                @Override
                public String extractData(ResultSet rs) throws SQLException,
                        DataAccessException {
                    rs.next();
                    return rs.getString("ENABLED");
                }
            });
            String sql = SQL_UPDATE_ALERT;
            Object[] params = new Object[6];
            String name = alert.getName();

            if( name.length() > 100 ) {
                name = name.substring( 0, 100 );
            }
            params[0] = name;
            params[1] = (alert.isEnabled() ? "Y" : "N");
            String comment = alert.getAlertComment();

            if( comment != null && comment.length() > 1000 ) {
                comment = comment.substring( 0, 1000 );
            } // if

            params[2] = comment;
            params[3] = alert.getFrequency();
            String trigger = null;
            if (alert.getNotificationTrigger() != null) {
                trigger = alert.getNotificationTrigger().toString();
            }
            params[4] = trigger;
            params[5] = alert.getId();
            getJdbcTemplate().update( sql,
                    params );

            // Non-hidden parameters and all levels are deleted so the following saves fully
            // replace them.
            deleteAlertParametersForAlert( alert.getId(), false );

            deleteAlertLevelsForAlert( alert.getId() );

            saveAlertParameters( alert.getId(), alert.getUserParameters() );

            // If alert has rule associated with it, delete any explicit entries (LINK_TYPE = 'E')
            if(alert.getRuleId().isPresent()) {
                // With a rule, only explicit links are removed. Group links stay, and rule links
                // are inserted by persistDatabaseAlertChanges when a run finds none.
                deleteExplicitAlertDatabases(alert.getId());
            } else {
                // Without a rule, the in-memory database list becomes the explicit link set, and
                // links no longer listed are downgraded or removed.
                saveAlertDatabases( alert.getId(), alert.getDatabaseAlerts() );
            }
           
            saveAlertLevels( alert.getId(), alert.getLevels() );

            // Runs after the links are saved, so the inactive reset in CON_ALERT_DB covers the
            // link set just written.
            if("Y".equals(isEnabled) && !alert.isEnabled()) {
                updateDisabledAlertToInactive( alert );
            }

            return alert.getId();

        } else {
            String sql =  SQL_INSERT_ALERT;
            String nextAlertId = getNextAlertId();

            Object[] params = new Object[7];

            params[0] = nextAlertId;
            String name = alert.getName();

            if( name.length() > 100 ) {
                name = name.substring( 0, 100 );
            } // if

            params[1] = name;
            params[2] = (alert.isEnabled() ? "Y" : "N");

            String comment = alert.getAlertComment();

            if( comment != null && comment.length() > 1000 ) {
                comment = comment.substring( 0, 1000 );
            } // if

            params[3] = comment;
            params[4] = alert.getFrequency();
            params[5] = alert.getTemplate().getTemplateId();
            AlertNotificationTrigger trigger = alert.getNotificationTrigger();
            params[6] = trigger != null ? trigger.toString() : null;
            getJdbcTemplate().update( sql,
                    params );
            saveAlertParameters( nextAlertId,
                    alert.getUserParameters() );
            // A new alert takes its links only from the in-memory database list; this branch has
            // no rule check.
            saveAlertDatabases( nextAlertId, alert.getDatabaseAlerts() );
            saveAlertLevels( nextAlertId, alert.getLevels() );
            return nextAlertId;
        }
    } // saveAlert

    /**
     * Removes child rows first: parameters including hidden ones, levels, database links with
     * their results and history, group membership and blackout entries. The CON_ALERT row goes
     * last.
     */
    @Override
    @CacheEvict(value = "alertStatusCache", key = "'getAlertStatuses'")
    public void deleteAlert( ManagedAlert alert ) {

        String id = alert.getId();
        deleteAlertParametersForAlert( id, true );
        deleteAlertLevelsForAlert( id );
        deleteAlertDatabasesForAlert( id );
        deleteAlertGroupForAlert(id);

        alertBlackoutDao.deleteAlertFromBlackoutSchedules(alert.getId());

        getJdbcTemplate().update( SQL_DELETE_ALERT,
                                  id );

    } // deleteAlert

    private void deleteAlertParametersForAlert( String alertID, boolean includeHiddenParms ) {

        final StringBuilder sqlBuf = new StringBuilder( SQL_DELETE_ALERT_PARAMETERS_FOR_ALERT );

        // With includeHiddenParms false, a NOT IN clause spares the hidden types. With the single
        // current entry, the SQL ends in "and PRMTYPE not in ('REQUIRED_MONITOR_STATUS')".
        if( !includeHiddenParms && HIDDEN_ALERT_PARAMETERS != null &&
            HIDDEN_ALERT_PARAMETERS.length > 0 ) {
            sqlBuf.append( " and PRMTYPE not in (" );
            sqlBuf.append( '\'' ).append( HIDDEN_ALERT_PARAMETERS[0] ).append( '\'' );
            // The remaining names are appended comma-separated, each in single quotes.
            for( int i = 1, n = HIDDEN_ALERT_PARAMETERS.length; i < n; i++ ) {
                sqlBuf.append( "," ).append( '\'' ).append( HIDDEN_ALERT_PARAMETERS[i] ).append( '\'' );
            } // for
            sqlBuf.append( ")" );
        } // if

        getJdbcTemplate().update( sqlBuf.toString(), new Object[] {alertID} );

    } // deleteAlertParametersForAlert

    private void saveAlertParameters( String alertId, Map<String, String> params ) {

        // One insert per map entry. The array is reused because each update runs before the next
        // entry fills it, and an empty map writes nothing.
        Object[] updateParams = new Object[3];

        for( Map.Entry<String, String> entry : params.entrySet() ) {
            updateParams[0] = alertId;
            updateParams[1] = entry.getKey();
            updateParams[2] = entry.getValue();

            getJdbcTemplate().update( SQL_INSERT_ALERT_PARAMETER,
                    updateParams );
        } // for

    } // saveAlertParameters

    private void deleteAlertDatabaseForAlert( String alertId, Integer dbId ) {

        // Removes one link together with its results and status history for the same pair.
        Object[] params = new Object[] {alertId, dbId};
        getJdbcTemplate().update( SQL_DELETE_ALERT_DATABASE_FOR_ALERT,
                                  params );
        getJdbcTemplate().update(SQL_CLEAR_ALERT_RESULTS_FOR_DB, params);
        getJdbcTemplate().update(SQL_CLEAR_STATUS_HISTORY_FOR_DB, params);

    } // deleteAlertDatabaseForAlert


    private void deleteAlertGroupForAlert( String alertId) {
        Object[] params = new Object[] {alertId};
        getJdbcTemplate().update( SQL_DELETE_ALERT_FOR_ALERT_GROUP,
                params );
    }

    private void deleteAlertDatabasesForAlert( String alertId ) {

        // Removes every link of the alert, whatever its LINK_TYPE, along with all its results and
        // status history.
        Object[] params = new Object[] {alertId};
        getJdbcTemplate().update( SQL_DELETE_ALERT_DATABASES_FOR_ALERT,
                                  params );
        getJdbcTemplate().update(SQL_CLEAR_ALERT_RESULTS, params);
        getJdbcTemplate().update(SQL_CLEAR_STATUS_HISTORY_FOR_ALERT, params);

    } // deleteAlertDatabasesForAlert
    
    private void deleteRuleBasedAlertDatabases( String alertId ) {
        // Removes only rule links. Results and status history for those pairs are kept.
        getJdbcTemplate().update( SQL_DELETE_RULE_BASED_ALERT_DATABASES_FOR_ALERT,
                alertId );
    }

    private void deleteExplicitAlertDatabases( String alertId ) {
        // Removes only explicit links. Results and status history for those pairs are kept.
        getJdbcTemplate().update( SQL_DELETE_EXPLICIT_ALERT_DATABASES_FOR_ALERT,
                alertId );
    }

    /**
     * Links the given databases explicitly to the alert. Databases no longer listed are
     * re-linked as group entries if an alert group still covers them, otherwise removed.
     */
    private void saveAlertDatabases( String alertId,
                                     DatabaseAlert[] dbAlerts ) {

        // Checking for db rule link type in order to remove them
        deleteRuleBasedAlertDatabases(alertId);

        // DBID → LINK_TYPE for the links left after the rule links are removed. Entries are taken
        // out as requested databases are matched, so what remains at the end are links that are no
        // longer requested.
        Map<Integer, String> ALDBIdLinkTypesForSameAlert = getJdbcTemplate().<Map<Integer, String>> query(SQL_GET_BASIC_DATABASE_ALERTS_FOR_ALERT,
                new Object[] {alertId},
                new ResultSetExtractor<Map<Integer, String>>() {

                    @Override
                    public Map<Integer, String> extractData( ResultSet rs ) throws SQLException,
                                                                                   DataAccessException {

                        Map<Integer, String> dbIdLinkTypesMap = new HashMap<Integer, String>();
                        while( rs.next() ) {
                            dbIdLinkTypesMap.put( rs.getInt( "DBID" ), rs.getString( "LINK_TYPE" ) );
                        } // while

                        return dbIdLinkTypesMap;

                    } // extractData

                } );

        Object[] params = new Object[2];

        // Example: existing links {1:E, 2:G, 3:E} with request [1, 4]. Database 4 is inserted, 1
        // is kept unchanged, and 2 and 3 stay in the map for the cleanup below.
        for( DatabaseAlert a : dbAlerts ) {
            if (!ALDBIdLinkTypesForSameAlert.containsKey( a.getDatabaseId() )) {
                params[0] = alertId;
                params[1] = a.getDatabaseId();

                getJdbcTemplate().update( SQL_INSERT_ALERT_DATABASE,
                                          params );
            } else {
                // An existing link of another type, such as 'G', becomes explicit. An 'E' in
                // either case is left as it is.
                if (!"E".equalsIgnoreCase(ALDBIdLinkTypesForSameAlert.get( a.getDatabaseId() ))) {
                    getJdbcTemplate()
                    .update( SQL_UPDATE_LINK_TYPE_ALERT_DATABASE, new Object[] {"E", alertId, a.getDatabaseId()} );
                }
                ALDBIdLinkTypesForSameAlert.remove( a.getDatabaseId() );
            }

        } // for

        // Each leftover link becomes a group link when a group still covers the pair, and is
        // otherwise deleted with its results and history. Its blackout entry is removed in both
        // cases.
        if (!ALDBIdLinkTypesForSameAlert.isEmpty()) {
            for (Integer dbId: ALDBIdLinkTypesForSameAlert.keySet()) {
                if (isExistingAlertIdAndDBIdInAlertGroup(alertId, dbId)) {
                    getJdbcTemplate()
                    .update( SQL_UPDATE_LINK_TYPE_ALERT_DATABASE, new Object[] {"G", alertId, dbId} );
                } else {
                    deleteAlertDatabaseForAlert( alertId, dbId );
                }
                alertBlackoutDao.deleteAlertDatabaseFromBlackout( alertId, dbId );
            }
        }

    } // saveAlertDatabases

    private boolean isExistingAlertIdAndDBIdInAlertGroup(String alertId, Integer dbId) {
        Object[] params = new Object[] {alertId, dbId};
        // Any non-zero count of covering groups counts as a match.
        return SpringJdbcUtils.queryForInt( getJdbcTemplate(),
                SQL_GET_EXISTING_ALERT_ID_AND_DB_ID_IN_ALERT_GROUP,
                params ) != 0;
    }

    private void deleteAlertLevelsForAlert( String alertID ) {

        getJdbcTemplate().update( SQL_DELETE_ALERT_LEVELS_FOR_ALERT,
                                  new Object[] {alertID} );

    } // deleteAlertLevelsForAlert

    private void saveAlertLevels( String alertId, AlertLevel[] levels ) {

        // Each level's status text goes into LEVELNAME, which getAlertLevels parses back with
        // AlertStatus.fromString. The array is reused because each insert runs immediately.
        Object[] params = new Object[6];

        for( AlertLevel level : levels ) {
            params[0] = alertId;
            params[1] = level.getStatus().toString();
            params[2] = level.getLevelMin();
            params[3] = level.getLevelMax();
            params[4] = level.getLevelValue();
            params[5] = level.getContactId();

            getJdbcTemplate().update( SQL_INSERT_ALERT_LEVEL,
                                      params );
        } // for

    } // saveAlertLevels

    private void saveAlertLevelsByImport( String alertId, AlertDetailDTO dto) {
        Object[] params = new Object[4];

        // The DTO severity is stored as given, so a value AlertStatus.fromString does not
        // recognise is later skipped by getAlertLevels.
        for( AlertLevelDTO level : dto.getAlertLevelDTO()) {
            params[0] = alertId;
            params[1] = level.getSeverity();
            params[2] = level.getLevelMin();
            params[3] = level.getLevelMax();

            getJdbcTemplate().update( SQL_INSERT_ALERT_LEVEL_BY_IMPORT,
                params );
        } // for
    }

    private String getNextAlertId() {
        // The generated key is returned as a string, the form in which alert IDs travel through
        // this DAO.
        return String.valueOf(keyGeneratorDao.generateKey("CON_ALERT", "ID"));
    }

    private String getNextIdForAlertTemplate() {
        return String.valueOf(keyGeneratorDao.generateKey("CON_ALERT_TEMPLATE", "ID"));
    }

    /**
     * Order of writes: optional unacknowledge, then the alert/database row, then parameter results
     * (multi-result alerts only), then status history (unbroken runs only).
     */
    @Override
    @CacheEvict(value = "alertStatusCache", key = "'getAlertStatuses'")
    public void updateDatabaseAlert( DatabaseAlertExecutionResults alertResults, AlertStatusHistory alertStatusHistory, boolean unackOnChange ) {

        DatabaseAlert databaseAlert = alertResults.getDatabasAlert();

        // A non-numeric alert ID throws NumberFormatException here, before anything is written.
        int alertId = Integer.parseInt( (alertResults.getDatabasAlert().getAlertId()) );
        int databaseId = alertResults.getDatabasAlert().getDatabaseId();

        if( unackOnChange ) {
            try {
                alertStatusDao.acknowledge( alertId,  databaseId, AcknowledgeType.UNACKNOWLEDGED,
                                        "", null );
            } catch( AlertAlreadyAcknowledgedException e ) {
                // If a user already performed the operation, the reset is only logged and the
                // run's results are still saved.
                logger.warn(
                    "Alert was not automatically unacknowledged since the operation was already performed by user: {}", e.getUser(),
                    e );
            } // try/catch
        } // if

        persistDatabaseAlertChanges( alertResults );

        if( databaseAlert.getAlertReturnsMultipleResults() ) {
            // The lock is held across the delete and the batch insert so that two writers for
            // results cannot interleave. On a non-MySQL repository it does nothing.
            ReentrantLock lock = getParameterResultsLock();

            lock.lock();

            try {
                persistParameterResults( alertResults );

            } finally {
                lock.unlock();
            }
        } // if

        // A broken run leaves the existing status history untouched.
        if( !alertResults.isAlertBroken() ) {
            // Assigns the field itself; once created, getStatusHistoryLock keeps returning that
            // same instance.
            shLock = getStatusHistoryLock();
            shLock.lock();

            try {
                persistStatusHistory( databaseAlert, alertStatusHistory );
            } finally {
                shLock.unlock();
            }
        } // if

    } // updateDatabaseAlert

    /**
     * synchronized so concurrent first calls create a single lock. The repository type is read
     * once, when the lock is created.
     */
    private synchronized ReentrantLock getParameterResultsLock() {

        if( prLock == null ) {
            prLock = new DbConditionalLock( getRepositoryDatabaseType() );
        }
        return prLock;

    } // getParameterResultsLock

    private synchronized ReentrantLock getStatusHistoryLock() {

        if( shLock == null ) {
            shLock = new DbConditionalLock( getRepositoryDatabaseType() );
        }
        return shLock;

    } // getStatusHistoryLock

    /**
     * Updates the alert/database row, inserting it as a rule based link when it doesn't exist yet.
     */
    private void persistDatabaseAlertChanges( DatabaseAlertExecutionResults alertResults ) {

        DatabaseAlert databaseAlert = alertResults.getDatabasAlert();

        String alertId = databaseAlert.getAlertId();
        Integer databaseId = databaseAlert.getDatabase().getId();
        String broken = alertResults.isAlertBroken() ? "Y" : "N";
        String value = alertResults.getResultValue();
        String desc = alertResults.getResultDescription();

        // Example: a 2500-character description is passed to StringUtils.ellipsis with 1995.
        if( desc != null && desc.length() > RESULT_DESC_SIZE ) {
            desc = StringUtils.ellipsis(desc, RESULT_DESC_SIZE - 5);
        }

        // A null status writes a null CURRLEVELNAME.
        String currLevelName = (alertResults.getStatus() != null ?
                                alertResults.getStatus().toString() : null);

        Calendar lastRun = new GregorianCalendar();
        lastRun.setTimeInMillis( alertResults.getTimeOfExecution() );
        Calendar lastChange = new GregorianCalendar();

        // Example: with the previous change at 1000 ms and this run at 5000 ms, a changed alert
        // stores 5000 and an unchanged one keeps 1000.
        long lastChangeTime = databaseAlert.getLastChange();

        if( alertResults.getAlertChanged() ) {
            lastChangeTime = alertResults.getTimeOfExecution();
        } // if

        lastChange.setTimeInMillis( lastChangeTime );
        Object[] updateParams = new Object[] {broken,
                                              value,
                                              desc,
                                              lastRun,
                                              lastChange,
                                              currLevelName,
                                              alertId,
                                              databaseId};

        int[] updateParamTypes = new int[] {Types.VARCHAR,
                                            Types.VARCHAR,
                                            Types.VARCHAR,
                                            Types.TIMESTAMP,
                                            Types.TIMESTAMP,
                                            Types.VARCHAR,
                                            Types.NUMERIC,
                                            Types.NUMERIC};

        int updateCount = getJdbcTemplate().update(
            SQL_UPDATE_DATABASE_ALERT,
            updateParams,
            updateParamTypes );

        // When no row exists for the pair, the same values are inserted as a new row marked 'R'.
        if( updateCount == 0 ) {
            getJdbcTemplate().update(
                SQL_INSERT_RULE_BASED,
                updateParams,
                updateParamTypes );
        } // if

    } // persistDatabaseAlertChanges

    /**
     * Replaces one pair's results. The old rows are deleted first, so a broken run, or one with no
     * results, leaves none behind.
     */
    private void persistParameterResults( DatabaseAlertExecutionResults alertResults ) {

        DatabaseAlert databaseAlert = alertResults.getDatabasAlert();
        String alertId = databaseAlert.getAlertId();
        Integer databaseId = databaseAlert.getDatabaseId();
        Object[] params = {alertId, databaseId};
        int[] types = {Types.NUMERIC, Types.NUMERIC};
        getJdbcTemplate().update(SQL_CLEAR_ALERT_RESULTS_FOR_DB, params, types);
        if( alertResults.isAlertBroken() ) {
            return;
        } // if
        Set<AlertResult> parameterResults = alertResults.getResultSet();
        if( parameterResults == null || parameterResults.isEmpty() ) {
            return;
        } // if

        Object[] insertParams;
        int[] insertParamTypes;
        // Only the MySQL table has the NAME_HASH column
        if( getRepositoryDatabaseType() == DatabaseType.MYSQL ) {
            insertParams = new Object[7];
            insertParamTypes = new int[] {Types.NUMERIC,
                    Types.NUMERIC,
                    Types.VARCHAR,
                    Types.VARCHAR,
                    Types.VARCHAR,
                    Types.VARCHAR,
                    Types.NUMERIC
            };
        } else {
            insertParams = new Object[6];
            insertParamTypes = new int[] {Types.NUMERIC,
                                          Types.NUMERIC,
                                          Types.VARCHAR,
                                          Types.VARCHAR,
                                          Types.VARCHAR,
                                          Types.VARCHAR
            };
        }
        // Positions 0 and 1 are the same for every row and are set only once.
        insertParams[0] = alertId;
        insertParams[1] = databaseId;

        List<Object[]> batchUpdateParams = new ArrayList<>();

        for( AlertResult res : parameterResults ) {

            // Null entries in the result set are skipped.
            if( res == null ) {
                continue;
            } // if

            String paramName = res.getParameterName();

            if( paramName != null && paramName.length() > ALERT_NAME_SIZE ) {
                paramName = StringUtils.ellipsis( paramName,
                                                  ALERT_NAME_SIZE - 5 );
            } // if

            insertParams[2] = paramName;

            insertParams[3] = res.getValue();
            insertParams[4] = res.getStatus().toString();
            String desc = res.getDescription();

            if( desc != null && desc.length() > RESULT_DESC_SIZE ) {
                desc = StringUtils.ellipsis( desc, RESULT_DESC_SIZE - 5 );
            } // if

            insertParams[5] = desc;

            if( getRepositoryDatabaseType() == DatabaseType.MYSQL ) {
                // The hash is taken from the original name, before any ellipsis is applied.
                insertParams[6] = StringUtils.hashCode64( res.getParameterName() );
            } // if
            // Each row is copied because insertParams is refilled on the next pass. Without the
            // copy, every batch row would hold the last result's values.
            batchUpdateParams.add( Arrays.copyOf( insertParams, insertParams.length ) );
            
        } // for
        String sql = SQL_INSERT_ALERT_RESULTS;

        if( getRepositoryDatabaseType() == DatabaseType.MYSQL ) {
            sql = SQL_INSERT_ALERT_RESULTS_MYSQL;
        }
        // One batch for all rows. The statement matches the column count chosen above for this
        // database type.
        int[] insertResults = getJdbcTemplate().batchUpdate(sql, batchUpdateParams, insertParamTypes);
        verifyBatchInsertResults( insertResults, batchUpdateParams.size() );
    } // persistParameterResults

    /**
     * Replaces one pair's status history. It deletes first, then writes one row per parameter name
     * that has at least one status; a null or empty history leaves no rows.
     */
    private void persistStatusHistory( DatabaseAlert databaseAlert,
                                       AlertStatusHistory statusHistory ) {

        Object[] params = {databaseAlert.getAlertId(), databaseAlert.getDatabaseId()};
        int[] types = {Types.NUMERIC, Types.NUMERIC};
        getJdbcTemplate().update( SQL_CLEAR_STATUS_HISTORY_FOR_DB, params, types );

        if( statusHistory == null || statusHistory.getParameterCount() == 0 ) {
            return;
        } // if

        Object[] insertParams;
        int[] insertParamTypes;
        // Only the MySQL table has the NAME_HASH column
        if( getRepositoryDatabaseType() == DatabaseType.MYSQL ) {
            insertParams = new Object[5];
            insertParamTypes = new int[5];
            insertParamTypes[0] = Types.NUMERIC;
            insertParamTypes[1] = Types.NUMERIC;
            insertParamTypes[2] = Types.VARCHAR;
            insertParamTypes[3] = Types.VARCHAR;
            insertParamTypes[4] = Types.NUMERIC;
        } else {
            insertParams = new Object[4];
            insertParamTypes = new int[4];
            insertParamTypes[0] = Types.NUMERIC;
            insertParamTypes[1] = Types.NUMERIC;
            insertParamTypes[2] = Types.VARCHAR;
            insertParamTypes[3] = Types.VARCHAR;
        }
        // These IDs come from the history object, while the delete above used the DatabaseAlert's
        // IDs.
        insertParams[0] = statusHistory.getAlertId();
        insertParams[1] = statusHistory.getDatabaseId();

        String[] names = statusHistory.getParameterNames();
        List<Object[]> batchUpdateParams = new ArrayList<>();
        for( String paramName : names ) {

            if( paramName == null ) {
                // A null name is stored as "[NULL]", which getAlertStatusHistory turns back into
                // null.
                insertParams[2] = "[NULL]";
            } else {

                String alertName = paramName;

                if( alertName.length() > ALERT_NAME_SIZE ) {
                    alertName = StringUtils.ellipsis( alertName,
                                                      ALERT_NAME_SIZE - 5 );
                } // if
                insertParams[2] = alertName;
            } // if/else

            List<AlertStatus> statusHist = statusHistory.getStatusList( paramName );

            if( statusHist == null || statusHist.isEmpty() ) {
                continue;
            } // if

            // Example: statuses a, b and c are stored as "a|b|c", using each status's toString.
            StringBuilder statusBuf = new StringBuilder( statusHist.get( 0 ).toString() );

            for( int i = 1, n = statusHist.size(); i < n; i++ ) {
                statusBuf.append( '|' ).append( statusHist.get( i ) );
            } // for
            insertParams[3] = statusBuf.toString();
            if( getRepositoryDatabaseType() == DatabaseType.MYSQL ) {
                insertParams[4] = StringUtils.hashCode64( paramName );
            } // if
            // Copied for the same reason as in persistParameterResults: the array is overwritten
            // on the next name.
            batchUpdateParams.add( Arrays.copyOf( insertParams, insertParams.length ) );
        } // for
        String sql = SQL_INSERT_STATUS_HISTORY;

        if( getRepositoryDatabaseType() == DatabaseType.MYSQL ) {
            sql = SQL_INSERT_STATUS_HISTORY_MYSQL;
        } // if

        int[] insertResults = getJdbcTemplate().batchUpdate(sql, batchUpdateParams, insertParamTypes);
        verifyBatchInsertResults(insertResults, batchUpdateParams.size());
    } // persistStatusHistory

    @Override
    public AlertStatusHistory getAlertStatusHistory( String alertId, Integer databaseId ) {

        // Rebuilds the history from stored rows. A pair with no rows gives an empty history.
        final AlertStatusHistory statusHist = new AlertStatusHistory( alertId,
                                                                      databaseId );
        Object[] params = {alertId, databaseId};
        int[] types = {Types.NUMERIC, Types.NUMERIC};

        getJdbcTemplate().query( SQL_GET_STATUS_HISTORY, params, types, new RowCallbackHandler() {

            @Override
            public void processRow( ResultSet rs ) throws SQLException {

                String name = rs.getString( "NAME" );

                if( "[NULL]".equals( name ) ) {
                    name = null;
                }

                String allStates = rs.getString( "SINCENORMAL" );

                if( !StringUtils.isEmpty( allStates ) ) {

                    // split takes a regex, so the bar is escaped; an unescaped "|" would split
                    // between every character.
                    String[] states = allStates.split( "\\|" );

                    for( String state : states ) {

                        AlertStatus status = AlertStatus.fromString( state );

                        // Unrecognised status texts are dropped and the rest are kept.
                        if( status != null ) {
                            statusHist.addStatusToHistory( name,
                                                           status );
                        } // if
                    } // for

                } // if

            } // processRow
        } );

        return statusHist;

    } // getAlertStatusHistory

    @Override
    public Long getEmailTemplateIdForAlert(final long alertId) {
        logger.trace("getEmailTemplateIdForAlert(alertId = [{}])", alertId);

        final String selectSql = "select EMAIL_TEMPLATE_ID from CON_ALERT where ID = ?";

        // queryForObject expects exactly one row, so an unknown alert ID raises an exception,
        // while a null column yields null.
        return getJdbcTemplate().queryForObject(selectSql, Long.class, alertId);
    }

    @Override
    public void assignEmailTemplateToAlert(final long templateId, final long alertId) {
        logger.trace("assignEmailTemplateToAlert(templateId = [{}], alertId = [{}])", templateId, alertId);

        final String sql = "update CON_ALERT set EMAIL_TEMPLATE_ID = ? where ID = ?";

        getJdbcTemplate().update(sql, templateId, alertId);
    }

    @Override
    public void resetAssignedEmailTemplateToDefault(final long alertId) {
        logger.trace("resetAssignedEmailTemplateToDefault(alertId = [{}])", alertId);

        final String sql = "update CON_ALERT set EMAIL_TEMPLATE_ID = null where ID = ?";

        // Clears the column, which is the null that getEmailTemplateIdForAlert then returns.
        getJdbcTemplate().update(sql, alertId);
    }

    /**
     * Sets the given alert/database pairs to STALE, in batches grouped by the size of the DBID list.
     */
    @Override
    @CacheEvict(value = "alertStatusCache", key = "'getAlertStatuses'")
    public void markAsStale(final Map<String, List<Integer>> dbIdsByAlertId) {
        // Empty lists are filtered out, since they would give an empty IN clause. Each list is
        // split with 1000 as the chunk argument, and every chunk becomes one parameter source.
        // Sources are grouped by chunk size because a named batch expands the IN list once for the
        // whole batch, so all sources in a batch must supply the same number of IDs. Example:
        // chunks of sizes 1000, 1000 and 300 produce two batches, one with two sources and one
        // with one.
        dbIdsByAlertId.entrySet().stream()
                .filter(entry -> !entry.getValue().isEmpty())
                .flatMap(entry ->
                        CollectionUtils.splitListIntoSublists(entry.getValue(), 1000).stream()
                                .map(list -> {
                                    MapSqlParameterSource parameterSource = new MapSqlParameterSource();
                                    parameterSource.addValue("alertId", entry.getKey());
                                    parameterSource.addValue("dbIds", list);
                                    return parameterSource;
                                }))
                .collect(Collectors.groupingBy(entry -> ((List<?>) entry.getValue("dbIds")).size()))
                .forEach((size, params) ->
                        getNamedParameterJdbcTemplate().batchUpdate(
                                "update CON_ALERT_DB set CURRLEVELNAME = 'STALE' " +
                                        "where ALERTID = :alertId and DBID in (:dbIds)",
                                params.toArray(new SqlParameterSource[0])));
    }

    /**
     * Builds a ManagedAlert from each CON_ALERT row; rows whose template can't be found are skipped.
     */
    private class AlertRowCallbackHandler implements RowCallbackHandler {

        /**
         * The map handed back to the caller, keyed by alert ID. A later row with the same ID
         * replaces the earlier one.
         */
        private final Map<String, ManagedAlert> alertMap;

        AlertRowCallbackHandler( Map<String, ManagedAlert> alertMap ) {
            this.alertMap = alertMap;
        } // constructor

        @Override
        public void processRow( ResultSet rs ) throws SQLException {

            ManagedAlert a = new ManagedAlert();
            a.setId( rs.getString( "ID" ) );
            a.setName( rs.getString( "ALERTNAME" ) );
            a.setAlertComment( rs.getString( "ALERTCOMMENT" ) );
            // Only 'Y' means enabled; any other value, including null, reads as disabled.
            a.setEnabled( "Y".equals( rs.getString( "ENABLED" ) ) );
            // getInt gives 0 for a null FREQUENCY.
            a.setFrequency( rs.getInt( "FREQUENCY" ) );
            a.setEmailTemplateId(JdbcUtils.getLong(rs, "EMAIL_TEMPLATE_ID"));
            a.setRuleIdFromString( rs.getString( "RULE_ID" ) );

            String trigger = rs.getString( "NOTIFYWHEN" );

            // Invalid trigger text is logged and the trigger is left unset on the alert.
            if( trigger != null ) {
                try {
                    a.setNotificationTrigger( AlertNotificationTrigger.fromString( trigger ) );
                } catch( IllegalArgumentException e ) {
                    logger.warn( "Invalid AlertNotificationTrigger value [{}] in CON_ALERT.NOTIFYWHEN " +
                                 "for alert [id={}, name={}] - Using default of 'STATUS_NOT_VISITED'",
                                 trigger,
                                 a.getId(),
                                 a.getName() );
                } // try/catch
            } // if

            String templateId = rs.getString( "TEMPLATEID" );

            // The template is resolved per row. When it is missing, the whole alert is left out of
            // the map.
            AlertTemplate t = templateService.getTemplateForId( templateId );
            if( t != null ) {
                a.setTemplate( new AlertTemplateViewImpl( t ) );
                alertMap.put( a.getId(), a );
            } else {
                logger.warn( "Could not find template [id={}] for alert [{}]",
                             templateId,
                             a.getName() );
            } // if/else
        } // processRow

        // end inner class
    }

    /**
     * Map key made of an alert ID and a database ID.
     */
    private static class AlertDatabaseIds {

        private final String alertId;

        private final Integer databaseId;

        AlertDatabaseIds( String alertId, Integer databaseId ) {
            this.alertId = alertId;
            this.databaseId = databaseId;
        } // constructor

        public String getAlertId() {
            return alertId;
        } // getAlertId

        public Integer getDatabaseId() {
            return databaseId;
        } // getDatabaseId

        @Override
        public boolean equals( Object o ) {

            // Equal only when both the alert ID strings and the database IDs are equal.
            if( o instanceof AlertDatabaseIds ) {

                AlertDatabaseIds ids = (AlertDatabaseIds) o;
                return alertId.equals( ids.alertId ) && databaseId.equals( ids.databaseId );
            } // if

            return false;

        } // equals

        @Override
        public int hashCode() {
            // Hashes the concatenated text. ("1", 23) and ("12", 3) both hash "123", but equals
            // still tells them apart.
            return (alertId + databaseId).hashCode();
        }

    } // class AlertDatabaseIds

    /**
     * Lock that only locks when the repository database is MySQL.
     */
    static class DbConditionalLock extends ReentrantLock {
        private static final long serialVersionUID = -3225320610987101138L;

        /**
         * The repository type fixed at construction decides whether lock and unlock do anything.
         */
        private final DatabaseType     dbType;
        
        DbConditionalLock(DatabaseType dbType) {
            this.dbType = dbType;
        }

        @Override
        public void lock() {

            // On other databases lock returns without acquiring, and unlock below is a matching
            // no-op, so the finally blocks never unlock a lock they do not hold.
            if( this.dbType == DatabaseType.MYSQL ) {
                super.lock();
            } // if

        } // lock

        @Override
        public void unlock() {

            if( this.dbType == DatabaseType.MYSQL ) {
                super.unlock();
            } // if
        } // unlock
    }
    // end class AlertManagementDaoImpl

}
