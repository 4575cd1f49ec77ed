package com.zaltadex.idc.database.service.summarypoll;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.domain.SQLWaitEventList;
import com.zaltadex.idc.database.service.SummaryPollService;
import com.zaltadex.idc.util.SQLHashUtils;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.zaltadex.iwc.utils.DatasourceTimeoutHashMap;
import com.telletix.dpa.credentials.service.CredentialsService;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DelegatingDataSource;

public class DB2SummaryPollService extends AbstractSummaryPollService implements SummaryPollService {

    /*
     * Static SQL lookup key embedded in the SQL text: {PKGNAME=package|SECTNO=section number|CREATOR=creator}.
     * Group 1 is the package name, group 2 the section number and group 3 the creator.
     */
    private static Pattern STATIC_SQL_KEY_PATTERN = Pattern
            .compile("\\{PKGNAME=([\\d\\w]*)\\|SECTNO=([\\d]*)\\|CREATOR=([\\d\\w-.]*)\\}");

    /**
     * One matcher per service instance, reset for each text, so a single instance must not
     * normalize on two threads at once.
     */
    private Matcher matcher;

    @Override
    public void init() throws Exception {
        
        /*
         * Each wait-event may be for a different DB2 database, so we need to set the data source when looking up the
         * static SQL. To do this, wrap the regular datasource in a delegating data source which picks the data source
         * for the database named in a thread local variable.
         */
        DataSource dataSource = getStaticSQLLookupDao().getDataSource();
        // Wrapping must happen before super.init(), so anything set up there already sees the
        // per-database data source.
        final Db2DbNameDataSource db2DataSource = new Db2DbNameDataSource(databaseMonitor, dataSource,
                credentialsService);
        getStaticSQLLookupDao().setDataSource(db2DataSource);

        super.init();

        // Matching an empty string just creates a reusable matcher; lookupStaticSQL resets it to
        // the real text on each call.
        matcher = STATIC_SQL_KEY_PATTERN.matcher("");
    }

    @Override
    protected void normalizeOther(List<SQLWaitEventList> waitEventLists) {

        // Take {PKGNAME | SECTNO} Constructs from SQL Text and perform lookup
        // Normalize SQL Text
        normalizeStaticSQL(waitEventLists);

    }

    /**
     * Take static SQL from {PKGNAME | SECTNO} Constructs in SQL Text and replace with Static SQL text, then remove
     * {PKGNAME | SECTNO} Constructs from SQL text, then generate hash code from sql text
     *
     * @param waitEventLists
     */
    private void normalizeStaticSQL(List<SQLWaitEventList> waitEventLists) {
        long sT = TimingService.getStartTime();
        long count = 0;
        try {
            SQLWaitEventList currentWaitEventList;
            SQLWaitEvent sqlWaitEvent;

            // Loop through wait event lists and normalize the SQL text of each wait event
            int resultSize = waitEventLists.size();
            for (int i = 0; i < resultSize; i++) {
                currentWaitEventList = waitEventLists.get(i);

                int listSize = currentWaitEventList.size();
                for (int j = 0; j < listSize; j++) {
                    sqlWaitEvent = currentWaitEventList.get(j);

                    /* lookup static sql text */
                    count += lookupStaticSQL(sqlWaitEvent);

                    /*
                     * Calculate the hash value of the normalized query text, save on wait event
                     */
                    sqlWaitEvent.setSqlHash(SQLHashUtils.getSQLHashForDB2(sqlWaitEvent.getSqlText()));
                }
            }
        } finally {
            // Runs even if a lookup throws; count is the number of keys matched, not the number of
            // texts that changed.
            TimingService.end(TimingEvent.TEXTPOLL_DB2_LOOKUP, sT, this.getMonitoredDatabaseProperties().getId(), count);
        }
    }

    /**
     * Lookup Static SQL for SQL Text that includes a {PKGNAME | SECTNO | CREATOR} Construct.
     *
     * @param sqlWaitEvent
     *            the wait event
     * @return the number of lookups performed
     */
    private long lookupStaticSQL(SQLWaitEvent sqlWaitEvent) {
        long rowCount = 0;
        String sqlText = sqlWaitEvent.getSqlText();
        // Cheap pre-check that skips the regex and leaves the thread-local unset for texts with no
        // key.
        if (!StringUtils.hasText(sqlText) || (sqlText.indexOf("{PKGNAME=") == -1)) {
            return rowCount;
        }

        try {
            // The module field names the DB2 database the key belongs to; getTargetDataSource
            // throws if this is not set before the DAO runs.
            Db2DbNameDataSource.setDatabaseName(sqlWaitEvent.getModule());

        	StringBuffer sb = new StringBuffer();
            // Reads the text again, not the local copy, so the matcher works on the event's
            // current text.
            matcher.reset(sqlWaitEvent.getSqlText());
        
            boolean substitution = false;
            while (matcher.find()) {
                String pkgName = matcher.group(1);
                // The pattern allows an empty section number, and Long.valueOf("") throws
                // NumberFormatException out of this method.
                Long sectionNo = Long.valueOf(matcher.group(2));
                String creator = matcher.group(3);
                String sql = getStaticSQLLookupDao().lookupStaticSQL(creator, pkgName, sectionNo);
                if (StringUtils.hasText(sql)) {
                    // The looked-up text is quoted so any $ or \ in it is copied literally instead
                    // of being read as a group reference.
                    matcher.appendReplacement(sb, StringUtils.quoteReplacement(sql));
                    substitution = true;
                }
                // Counted whether or not the lookup returned text; a key with no text found stays
                // in the output unchanged.
                rowCount++;
            }

            matcher.appendTail(sb);
            
            // If no key resolved, the original text is kept unchanged.
            if (substitution) {
                sqlWaitEvent.setSqlText(sb.toString());
            }
        } finally {
            // Always removed so a pooled thread cannot carry a stale database name into its next
            // lookup.
            Db2DbNameDataSource.clear();
        }

        return rowCount;
    }

    /**
     * DB2 WaitEvent DataSource that allows the user to handle lookup on multiple DB2 databases
     */
    static class Db2DbNameDataSource extends DelegatingDataSource {

        /** The databases */
        private TimeoutHashMap<String, DataSource> dbDataSourceMap = new DatasourceTimeoutHashMap<>(
                TimeUnit.HOURS.toMillis(1), true);

        /**
         * Supplies the monitored database's name and connection properties when picking the
         * target.
         */
        private DatabaseMonitor databaseMonitor;

        /** The database name thread local variable */
        static final ThreadLocal<String> userThreadLocal = new ThreadLocal<>();

        private DataSource defaultDataSource;

        private CredentialsService credentialsService;

        /**
         * defaultDataSource serves the monitored database itself; other names get their own
         * single-connection source.
         */
        Db2DbNameDataSource(DatabaseMonitor databaseMonitor, DataSource defaultDataSource,
                CredentialsService credentialsService) {
            this.databaseMonitor = databaseMonitor;
            this.defaultDataSource = defaultDataSource;
            this.credentialsService = credentialsService;
        }

        public static void setDatabaseName(String databaseName) {
            userThreadLocal.set(databaseName);
        }

        public static void clear() {
            userThreadLocal.remove();
        }

        public static String getDatabaseName() {
            return userThreadLocal.get();
        }

        @Override
        public DataSource getTargetDataSource() {
            String databaseName = getDatabaseName();
            if (databaseName == null) {
                throw new IllegalStateException("ThreadLocal database name not set");
            }

            // A name equal to the monitored database reuses the DAO's original data source.
            if (databaseMonitor.getMonitoredDatabaseProperties().getDatabaseName().equals(databaseName)) {
                return this.defaultDataSource;
            }

            // Entries time out after one hour, so a database that goes unused is reconnected on
            // its next lookup.
            DataSource dataSource = dbDataSourceMap.get(databaseName, true);
            if (dataSource == null) {
                ConnectionProperties connectionProperties = databaseMonitor.getMonitoredDatabaseProperties()
                        .getConnectionProperties();
                // This changes the properties object returned by getConnectionProperties();
                // whether it is shared with the monitor is not shown here.
                connectionProperties.setDatabaseName(databaseName);
                connectionProperties.setCredentialsSupplier(
                        () -> credentialsService.getCredentials(databaseMonitor.getDatabaseId().intValue()));
                // Two threads that miss at once can each build a data source, and the later put
                // wins.
                dataSource = JdbcConnectionUtils.getSingleConnectionDataSource(connectionProperties);
                dbDataSourceMap.put(databaseName, dataSource);

            }

            return dataSource;
        }

    }
}
