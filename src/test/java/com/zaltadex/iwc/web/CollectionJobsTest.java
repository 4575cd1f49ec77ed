package com.zaltadex.iwc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;
import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.DatabaseMonitorFactory;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.metrics.domain.DatabaseMetricsQuery;
import com.zaltadex.idc.database.metrics.factory.DatabaseMetricsQueryFactory;
import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.idc.vsphere.VsphereManager;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.iwc.metrics.domain.MetricName;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;

import vsphere.VSphereSdkStandIn;

/**
 * The collection area through the wired web application: the monitor context of each database type
 * (spring/idc-monitor*.xml) built by DatabaseMonitorFactory under the running core context, and a
 * local PostgreSQL server and the local MariaDB server (watched by a monitoring user of its own)
 * registered through the internal REST of the registration wizard, whose monitors, behind the licence
 * check, collect while both servers are under load. Then, behind the licence check, a PostgreSQL
 * database linked to a VM of the virtualization server stand-in (stubs/vsphere), whose monitor
 * collects the VM's and its host's metrics and events, charted on the database's resources tab, with its
 * metric collection and data source MBeans.
 * The PostgreSQL server is at dpa.test.postgresql.{host,port,user,password} (env
 * DPA_TEST_POSTGRESQL_HOST, ...), defaults 127.0.0.1:5432 and dpa_ci, a superuser; its tests are
 * skipped when none answers. The MariaDB monitoring user is dpa.test.mariadb.monitor.{user,password}
 * (env DPA_TEST_MARIADB_MONITOR_USER, ...), default dpa_ci_mon, with SELECT and PROCESS on the server
 * and UPDATE on performance_schema (.ci/run creates it).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CollectionJobsTest {

    /**
     * One application serves all the ordered tests. The PostgreSQL monitor started by the first
     * test is used by the later ones.
     */
    private static final WebAppTestSupport WEB = new WebAppTestSupport("collection");

    /**
     * The database and user of the load on each server, and the PostgreSQL monitoring user (_mon).
     */
    private static final String LOAD = "dpa_test_load_" + ProcessHandle.current().pid();

    /**
     * Set just before the first test creates the load's databases and roles; only then does the
     * teardown drop them.
     */
    private static boolean loadCreated;

    /**
     * The local PostgreSQL database monitored behind the licence check by the first test, still monitored.
     */
    private static int pgDatabaseId;

    /**
     * A version of each type that gets every optional collection of the type.
     */
    private static final Map<DatabaseType, String> VERSIONS = Map.of(
            DatabaseType.ORACLE, "19.3.0.0.0",
            DatabaseType.SQLSERVER, "15.0.2000.5",
            DatabaseType.AZURESQLDB, "12.0.2000.8",
            DatabaseType.AZURESQLMI, "12.0.2000.8",
            DatabaseType.SYBASE, "16.0.3",
            DatabaseType.DB2, "11.5.8.0",
            DatabaseType.MYSQL, "8.0.36",
            DatabaseType.MARIADB, "10.11.6",
            DatabaseType.POSTGRESQL, "15.4");

    /**
     * The custom metric form of the fourth test. Each post adds its changes to it, and they stay
     * for the posts after it.
     */
    private static final Map<String, String> customMetric = new HashMap<>();

    /**
     * Captures the numeric id that the link page gives the VM named db-vm-01.
     */
    private static final Pattern VM_ID = Pattern.compile("data-vm-id=\"(\\d+)\" data-vm-name=\"db-vm-01\"");

    @BeforeAll
    static void start() throws Exception {
        WEB.start(Map.of(), IDCState.STARTED);
        WEB.login(WEB.getRepositoryUser(), WEB.getRepositoryPassword());
    }

    @AfterAll
    static void stop() throws Exception {
        WEB.stop();
        if (loadCreated) {
            // the web application's stop deregistered the JDBC drivers
            DriverManager.registerDriver(new org.mariadb.jdbc.Driver());
            DriverManager.registerDriver(new org.postgresql.Driver());
            // The databases go before the roles, because the PostgreSQL load database is owned by
            // the LOAD role. WITH (FORCE) ends the sessions still connected to it.
            execute("jdbc:mariadb://" + WEB.getRepositoryHost() + ":" + WEB.getRepositoryPort() + "/", WEB.getRepositoryUser(), WEB.getRepositoryPassword(), "DROP DATABASE " + LOAD);
            execute("jdbc:postgresql://" + setting("host", "127.0.0.1") + ":" + setting("port", "5432") + "/postgres", setting("user", "dpa_ci"),
                    setting("password", "dpa_ci"), "DROP DATABASE " + LOAD + " WITH (FORCE)", "DROP ROLE " + LOAD, "DROP ROLE " + LOAD + "_mon");
        }
    }

    /**
     * A system property comes first, then the environment variable, then the default. For example
     * "host" reads dpa.test.postgresql.host, then DPA_TEST_POSTGRESQL_HOST, then 127.0.0.1.
     */
    private static String setting(String name, String defaultValue) {
        String value = System.getProperty("dpa.test.postgresql." + name);
        if (value == null) {
            value = System.getenv("DPA_TEST_POSTGRESQL_" + name.toUpperCase());
        }
        return value != null ? value : defaultValue;
    }

    private static String monitorSetting(String name, String defaultValue) {
        String value = System.getProperty("dpa.test.mariadb.monitor." + name);
        if (value == null) {
            value = System.getenv("DPA_TEST_MARIADB_MONITOR_" + name.toUpperCase());
        }
        return value != null ? value : defaultValue;
    }

    @ParameterizedTest
    @EnumSource(value = DatabaseType.class, mode = EnumSource.Mode.EXCLUDE, names = "UNKNOWN")
    void monitorContextBuildsForEachDatabaseType(DatabaseType type) throws Exception {
        // the IDC context, parent of the root web context; the monitors' parent is its core context
        ApplicationContext idc = WEB.getRootContext().getParent();
        MonitoredDatabaseProperties properties = new MonitoredDatabaseProperties();
        // 900 plus the type's id gives each type its own monitor id.
        properties.setId(900 + type.getId());
        properties.setName("CTX_" + type.name());
        properties.setDatabaseTypeString(type.getString());
        properties.setVersionString(VERSIONS.get(type));
        properties.setHost("db.example.com");
        properties.setPort(String.valueOf(type.getDefaultPort()));
        properties.setQuickPollInterval(1);
        properties.setTextPollInterval(300);
        properties.setCommandString("STOP");
        properties.setRepositoryDao(idc.getBean("repositoryDao", RepositoryDao.class));
        properties.setParameterService(idc.getBean("igniteParameterService", IgniteParameterService.class));

        // the monitor registers itself with the database manager, whose update from the repository poll
        // (RepositoryMonitor.queryRepo, synchronized) destroys the monitors of ids the repository doesn't hold
        synchronized (idc.getBean("repositoryMonitor", RepositoryMonitor.class)) {
            // The monitor is created and destroyed while holding the repository monitor's lock, so
            // no repository poll runs in between and destroys it first.
            DatabaseMonitor monitor = idc.getBean("databaseMonitorFactory", DatabaseMonitorFactory.class).createDatabaseMonitor(properties);
            try {
                assertNotNull(monitor);
                assertEquals(type.getString(), monitor.getDatabaseType());
                // the services chosen by type registered themselves for the monitor's start
                assertTrue(properties.getServices().size() >= 6, properties.getServices().toString());
            } finally {
                // Destroyed even when an assertion fails, so no monitor of an id the repository
                // doesn't hold is left registered.
                monitor.destroy();
            }
        }
    }

    /**
     * The program's own start of the monitors of a PostgreSQL and a MariaDB server, with its
     * DatabaseManager answering "licensed" for them, while each server runs sleeps, aggregates and
     * row-lock waits: the quick poll samples reach the repository at the next publish, with the
     * texts, examples and digests of the statements, the PostgreSQL plans and settings and the
     * metrics, and the statistics of a statement with literals (pg_stat_statements shows them as $n)
     * as the executions of the sampled statement: each poll its calls since the poll before. A
     * publish marks the time slice of the ten minutes before as published, and the trend summaries
     * that follow it (ten-minute, hour, find-SQL index) take only completed ten minutes and hours,
     * so a run shorter than those periods gets none of them.
     * The jobs of long schedules are fired through their monitor's scheduler.
     */
    @Test
    @Order(1)
    void monitorsBehindTheLicenceCheckCollectFromServersUnderLoad() throws Exception {
        String host = setting("host", "127.0.0.1");
        int port = Integer.parseInt(setting("port", "5432"));
        String user = setting("user", "dpa_ci");
        String password = setting("password", "dpa_ci");
        String monitorUser = monitorSetting("user", "dpa_ci_mon");
        String monitorPassword = monitorSetting("password", "dpa_ci_mon");
        String pgServer = "jdbc:postgresql://" + host + ":" + port + "/";
        String myServer = "jdbc:mariadb://" + WEB.getRepositoryHost() + ":" + WEB.getRepositoryPort() + "/";
        // The PostgreSQL driver reads connectTimeout in seconds and the MariaDB driver reads it in
        // milliseconds, so both wait 3 s.
        try (Connection pgCn = DriverManager.getConnection(pgServer + "postgres?connectTimeout=3", user, password);
                Connection myCn = DriverManager.getConnection(myServer + "?connectTimeout=3000", monitorUser, monitorPassword)) {
            assertTrue(pgCn.isValid(3) && myCn.isValid(3));
        } catch (Exception e) {
            // Without either server the test is skipped, not failed, and pgDatabaseId stays 0, so
            // the later tests skip too.
            Assumptions.abort("No PostgreSQL at " + host + ":" + port + " as " + user + " or no MariaDB monitoring user " + monitorUser + ": " + e);
        }
        // a database and a user of the test on each server (the monitors leave their own users' sessions
        // out), and a monitoring user for PostgreSQL
        String load = LOAD;
        loadCreated = true;
        String pgMonitor = load + "_mon";
        // The load runs as LOAD, which owns the database. The monitors watch as LOAD_mon, whose
        // pg_monitor membership gives it the server's statistics.
        execute(pgServer + "postgres", user, password, "CREATE ROLE " + load + " LOGIN PASSWORD '" + load + "'",
                "CREATE ROLE " + pgMonitor + " LOGIN PASSWORD '" + pgMonitor + "' IN ROLE pg_monitor",
                "CREATE DATABASE " + load + " OWNER " + load);
        // pg_stat_statements is created as the superuser, because the load's owner is not one.
        execute(pgServer + load, user, password, "CREATE EXTENSION IF NOT EXISTS pg_stat_statements");
        execute(myServer, WEB.getRepositoryUser(), WEB.getRepositoryPassword(), "CREATE DATABASE " + load);
        // Each entry holds a URL, a user, a password and the server's sleep statement. On MariaDB
        // the load runs as the repository user, apart from the monitoring user, whose sessions the
        // monitors leave out.
        String[][] servers = {{pgServer + load, load, load, "SELECT pg_sleep(2)"},
                {myServer + load, WEB.getRepositoryUser(), WEB.getRepositoryPassword(), "SELECT SLEEP(2)"}};
        for (String[] server : servers) {
            // 2000 rows with ids 0 to 1999 and v = id % 7. Values 0 to 4 then have 286 rows and
            // values 5 and 6 have 285, so the self-join on v yields 5·286² + 2·285², which is
            // 571,430 rows.
            StringBuilder rows = new StringBuilder("INSERT INTO t VALUES (0, 0)");
            for (int i = 1; i < 2000; i++) {
                rows.append(", (").append(i).append(", ").append(i % 7).append(")");
            }
            execute(server[0], server[1], server[2], "CREATE TABLE t (id INT PRIMARY KEY, v INT)", rows.toString());
        }
        execute(pgServer + load, load, load, "GRANT SELECT ON t TO " + pgMonitor);

        ApplicationContext idc = WEB.getRootContext().getParent();
        DatabaseManager databaseManager = idc.getBean("databaseManager", DatabaseManager.class);
        databaseManager.setLicenseStateService(WEB.licensed());
        AtomicBoolean loading = new AtomicBoolean(true);
        // Four loads on each of the two servers plus the counted one make nine threads. Each task
        // runs until its flag falls, so a smaller pool would leave loads unstarted.
        ExecutorService loaders = Executors.newFixedThreadPool(9);
        // A flag of its own, so the counted statement can stop while the rest of the load goes on.
        AtomicBoolean counting = new AtomicBoolean(true);
        // pg_sleep(0.1) makes each run last long enough to be sampled. pg_stat_statements turns
        // 0.1 and 123 into $n, and the sampled text matched by executions() carries ? in their
        // place.
        String counted = "SELECT v, pg_sleep(0.1) FROM t WHERE id = 123";
        int[] ids = new int[2];
        try {
            for (String[] server : servers) {
                load(loaders, loading, server, st -> st.execute(server[3]));
                load(loaders, loading, server, st -> st.execute("SELECT a.v, COUNT(*), SUM(b.id) FROM t a JOIN t b ON a.v = b.v GROUP BY a.v"));
                // Holds the lock on row 0 for 3 s before committing. The next load's update of the
                // same row waits on it, which gives the row-lock waits checked below.
                load(loaders, loading, server, st -> {
                    st.execute("UPDATE t SET v = v + 1 WHERE id = 0");
                    Thread.sleep(3000);
                    st.getConnection().commit();
                });
                load(loaders, loading, server, st -> {
                    st.execute("UPDATE t SET v = v - 1 WHERE id = 0");
                    st.getConnection().commit();
                });
            }
            // Runs only on PostgreSQL, the server whose executions are counted.
            Future<?> countedLoad = load(loaders, counting, servers[0], st -> st.execute(counted));
            ids[0] = register("{\"databaseType\":\"POSTGRESQL\",\"hostname\":\"" + host + "\",\"port\":" + port + ",\"database\":\"" + load
                    + "\",\"monitoringUser\":\"" + pgMonitor + "\",\"monitoringPassword\":\"" + pgMonitor + "\",\"displayName\":\"PGLOAD\"}");
            ids[1] = register("{\"databaseType\":\"MARIADB\",\"hostname\":\"" + WEB.getRepositoryHost() + "\",\"port\":" + WEB.getRepositoryPort()
                    + ",\"monitoringUser\":\"" + monitorUser
                    + "\",\"monitoringPassword\":\"" + monitorPassword + "\",\"displayName\":\"MYLOAD\"}");
            int pg = ids[0];
            pgDatabaseId = pg;
            int my = ids[1];
            // the edition the registration read, mapped by resources/license/databaseEditions.xml
            String info = WEB.rest("GET", "/databases/" + pg + "?include=edition,monitoringState", null).body();
            assertTrue(info.contains("\"edition\":\"PostgreSQL\""), info);
            // Like every await, this one returns when time runs out; the assertions further on
            // report the failure.
            await(() -> running(databaseManager, ids), 120);
            // Lets the running monitors' quick polls sample the load before the first publish is
            // fired.
            Thread.sleep(15_000);

            JdbcTemplate repository = new JdbcTemplate(idc.getBean("repositoryDataSource", DataSource.class));
            for (int id : ids) {
                Scheduler scheduler = databaseManager.getDatabaseMonitorByID(id).getQuartzScheduler();
                // Each monitor's jobs are in group monitor-<id>. Triggering does not wait for the
                // job, so the wait for rows follows.
                scheduler.triggerJob(new JobKey("publishJob", "monitor-" + id));
                await(() -> count(repository, "CONSW_" + id, "1 = 1") > 0, 60);
                for (JobKey job : scheduler.getJobKeys(org.quartz.impl.matchers.GroupMatcher.jobGroupEquals("monitor-" + id))) {
                    if (job.getName().matches("textPollJob|planPollJob|postgresqlSettingsPollJob|.*ExamplePollJob|.*DigestPollJob|metricsQueryPersistorJob")) {
                        scheduler.triggerJob(job);
                    }
                }
            }
            await(() -> count(repository, "CONPPT_" + ids[0], "1 = 1") > 0 && count(repository, "CON_METRICS_DETAIL_" + ids[1], "1 = 1") > 0
                    && count(repository, "CON_SQL_MAP_" + ids[0], "1 = 1") > 0 && count(repository, "CON_SQL_MAP_" + ids[1], "1 = 1") > 0, 90);

            // the counted statement's executions once its text is mapped, then its runs between two polls
            Scheduler pgScheduler = databaseManager.getDatabaseMonitorByID(pg).getQuartzScheduler();
            // publish() always returns true, so this waits, for up to 300 s, for the counted
            // statement's executions to reach the repository.
            await(() -> publish(pgScheduler, repository, pg) && executions(repository, pg) > 0, 300);
            counting.set(false);
            // Waits for the counted load's thread to end, so that from here on only the 20 runs
            // below execute the statement.
            countedLoad.get(60, TimeUnit.SECONDS);
            // Brings in the runs made before the stop, so the count taken next holds all of them.
            publish(pgScheduler, repository, pg);
            long before = executions(repository, pg);
            // Twenty runs in one session, each committed on its own, expected as exactly 20 more
            // executions after the next poll.
            execute(servers[0][0], load, load, Collections.nCopies(20, counted).toArray(new String[0]));
            publish(pgScheduler, repository, pg);
            await(() -> executions(repository, pg) == before + 20, 120);
            assertEquals(before + 20, executions(repository, pg), "executions of " + counted);

            for (int id : ids) {
                assertTrue(count(repository, "CONSW_" + id, "1 = 1") > 0, "wait samples of " + id);
                assertTrue(count(repository, "CONTT_" + id, "CNT > 0") > 0, "time slice of " + id);
                assertTrue(count(repository, "CONST_EXAMPLE_" + id, "1 = 1") > 0, "SQL examples of " + id);
                assertTrue(count(repository, "CON_SQL_MAP_" + id, "1 = 1") > 0, "digests of " + id);
                assertTrue(count(repository, "CON_METRICS_DETAIL_" + id, "1 = 1") > 0, "metrics of " + id);
            }
            assertTrue(count(repository, "CONPPT_" + pg, "1 = 1") > 0, "PostgreSQL plans");
            assertTrue(count(repository, "CONEV_" + pg, "NAME = 'Timeout: PgSleep'") > 0, "sleep wait of PostgreSQL");
            assertTrue(count(repository, "CONEV_" + pg, "NAME LIKE 'Lock:%'") > 0, "row-lock wait of PostgreSQL");
            assertTrue(count(repository, "CONST_" + pg, "ST LIKE '%pg_sleep%'") > 0, "PostgreSQL SQL text");
            assertTrue(count(repository, "CONST_" + my, "ST LIKE '%SLEEP%'") > 0, "MariaDB SQL text");
            assertEquals("true", repository.queryForObject("SELECT V FROM CONDPRM WHERE ID = ? AND P = 'POSTGRESQL_STAT_STATEMENTS_ENABLED'", String.class, pg));
        } finally {
            // The flags fall first, so every load task leaves its loop after its current
            // statement, which can include the 3 s lock hold.
            loading.set(false);
            counting.set(false);
            loaders.shutdown();
            loaders.awaitTermination(30, TimeUnit.SECONDS);
            // the PostgreSQL monitor goes on for the next test; the load's databases go at the end
            if (ids[1] > 0) {
                databaseManager.stopDatabaseMonitor(ids[1]);
                await(() -> !running(databaseManager, ids[1]), 60);
            }
        }
    }

    private interface Work {
        void run(Statement st) throws Exception;
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Runs the statements in order on one session, with auto-commit, so each one is committed on
     * its own.
     */
    private static void execute(String url, String user, String password, String... sqls) throws Exception {
        try (Connection cn = DriverManager.getConnection(url, user, password); Statement st = cn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    /**
     * Runs the work over and over on a session of its own until loading stops.
     */
    private static Future<?> load(ExecutorService loaders, AtomicBoolean loading, String[] server, Work work) {
        // A failure ends the session. The outer loop then opens a new one while loading goes on,
        // so the load outlives sessions ended by the server.
        return loaders.submit(() -> {
            while (loading.get()) {
                try (Connection cn = DriverManager.getConnection(server[0], server[1], server[2]); Statement st = cn.createStatement()) {
                    // Without auto-commit, an update holds its row lock until the work or the loop
                    // commits.
                    cn.setAutoCommit(false);
                    while (loading.get()) {
                        work.run(st);
                        cn.commit();
                    }
                } catch (Exception e) {
                    // a session ended by the server: a new one
                }
            }
        });
    }

    /**
     * Checks the condition once a second until it holds or the time is up, and returns without
     * failing in either case.
     */
    private static void await(Condition condition, int seconds) throws Exception {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds() && System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
        }
    }

    /**
     * False as soon as one monitor is missing or not running; true for no ids at all.
     */
    private static boolean running(DatabaseManager manager, int... ids) {
        for (int id : ids) {
            DatabaseMonitor monitor = manager.getDatabaseMonitorByID(id);
            if (monitor == null || !monitor.isRunning()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fires the monitor's publish, whose statistics poll inserts the executions since the poll before, and
     * waits for them (the other statements of the load run on); fired again while none come, as a poll
     * within SQLSTATS_MINIMUM_TIME_INTERVAL (30 s) of the one before is skipped.
     */
    private static boolean publish(Scheduler scheduler, JdbcTemplate repository, int id) throws Exception {
        // The outer wait fires the publish again for up to 300 s; each time the inner wait gives
        // new statistics rows 20 s to appear. Returns true even when none came.
        int rows = count(repository, "CONSS_" + id, "1 = 1");
        await(() -> {
            scheduler.triggerJob(new JobKey("publishJob", "monitor-" + id));
            await(() -> count(repository, "CONSS_" + id, "1 = 1") > rows, 20);
            return count(repository, "CONSS_" + id, "1 = 1") > rows;
        }, 300);
        return true;
    }

    /** The executions of the counted statement, by the hash of its sampled text. */
    private static long executions(JdbcTemplate repository, int id) {
        // COALESCE gives 0 before any row of the statement exists. In LIKE the ? are plain
        // characters, the placeholders of the sampled text.
        return repository.queryForObject("SELECT COALESCE(SUM(EXECS), 0) FROM CONSS_" + id + " WHERE H IN (SELECT H FROM CONST_" + id
                + " WHERE ST LIKE ?)", Long.class, "%pg_sleep(?) FROM t WHERE id = ?%");
    }

    /**
     * The table name and the condition go into the SQL as given. A table not yet made makes the
     * query throw.
     */
    private static int count(JdbcTemplate repository, String table, String where) {
        return repository.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE " + where, Integer.class);
    }

    private static int register(String database) throws Exception {
        HttpResponse<String> registered = WEB.rest("POST", "/nova/databases/register", database);
        assertEquals(200, registered.statusCode(), registered.body());
        // The new database's id is the number after "data" in the JSON answer.
        Matcher id = Pattern.compile("\"data\":(\\d+)").matcher(registered.body());
        assertTrue(id.find(), registered.body());
        return Integer.parseInt(id.group(1));
    }

    @Test
    @Order(2)
    void linkedVmAndHostMetricsAndEventsAreCollected() throws Exception {
        Assumptions.assumeTrue(pgDatabaseId > 0, "no PostgreSQL server monitored");
        int databaseId = pgDatabaseId;
        ApplicationContext idc = WEB.getRootContext().getParent();
        IgniteParameterService parameters = idc.getBean("igniteParameterService", IgniteParameterService.class);
        // the shortest the options allow: monitor updates every 10 s, metrics each minute
        parameters.updateRepositoryParameterValue(Parameter.VM_AUTO_LINK_FREQUENCY, new ParameterValue(10));
        parameters.updateRepositoryParameterValue(Parameter.VSPHERE_METRIC_COLLECTION_FREQUENCY, new ParameterValue(1));
        // Port 0 takes any free port; the registration reads the one chosen from the server's
        // address.
        HttpsServer sdk = VSphereSdkStandIn.start(0, Path.of("stubs/vsphere/vsphere-standin.xml"));
        try {
            WEB.get("/vSphereRegistration.iwc?action=1");
            HttpResponse<String> registered = WEB.postForm("/vSphereRegistration.iwc", Map.of("action", "2", "serverName", "localhost",
                    "serverPort", String.valueOf(sdk.getAddress().getPort()), "userName", "administrator@vsphere.local", "password", "Standin-1"));
            assertTrue(registered.body().startsWith("html|99success"), registered.body());
            // The id the registration gave the virtualization server, read from the unregister
            // page.
            Matcher server = Pattern.compile("name=\"serverId\" value=\"(\\d+)\"").matcher(WEB.get("/vSphereUnregister.iwc?action=1").body());
            assertTrue(server.find());
            parameters.updateVsphereServerParameterValue(Integer.valueOf(server.group(1)), Parameter.VSPHERE_EVENTS_CHECK_FREQUENCY, new ParameterValue(1));

            Matcher vm = VM_ID.matcher(WEB.get("/linkToVm.iwc?db_id=" + databaseId).body());
            assertTrue(vm.find());
            HttpResponse<String> linked = WEB.postForm("/linkToVm.iwc",
                    Map.of("action", "8", "db_id", String.valueOf(databaseId), "vm_id", vm.group(1), "vm_name", "db-vm-01"));
            assertEquals("html|99done", linked.body().trim());

            // behind the licence check: the database's monitor (the VM of a running one is monitored) and the virtualization monitor
            DatabaseManager databases = idc.getBean("databaseManager", DatabaseManager.class);
            databases.setLicenseStateService(WEB.licensed());
            idc.getBean("vsphereManager", VsphereManager.class).setLicenseStateService(WEB.licensed());
            await(() -> running(databases, databaseId), 120);
            assertTrue(running(databases, databaseId), "the database's monitor does not run");

            // samples of the VM and of its host in their detail tables, events of the VM (REST of the charts)
            JdbcTemplate repository = new JdbcTemplate(idc.getBean("repositoryDataSource", DataSource.class));
            long vmId = Long.parseLong(vm.group(1));
            Long hostId = repository.queryForObject("select CURRENT_HOST_ID from CONV_VM where ID = ?", Long.class, vmId);
            // ISO times URL-encoded, so the + of an offset is not read as a space. The range
            // reaches from 15 minutes back to 10 ahead.
            String range = "startTime=" + enc(OffsetDateTime.now().minusMinutes(15)) + "&endTime=" + enc(OffsetDateTime.now().plusMinutes(10));
            String events = "";
            long deadline = System.currentTimeMillis() + 180_000;
            // The events start empty, so the loop fetches them at least once; it keeps polling
            // every 5 s for up to 180 s.
            while (!(samples(repository, vmId) > 0 && samples(repository, hostId) > 0 && events.contains("VM db-vm-01 reconfigured"))
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(5_000);
                events = WEB.rest("GET", "/vm/events/databases/" + databaseId + "?" + range, null).body();
            }
            assertTrue(samples(repository, vmId) > 0 && samples(repository, hostId) > 0, "no samples of the VM or its host");
            assertTrue(events.contains("VM db-vm-01 reconfigured"), events);

            // the monitor's MBeans: the entities it collects and its pool of connections to the server
            MBeanServer jmx = idc.getBean("mbeanServer", MBeanServer.class);
            Object vms = jmx.getAttribute(new ObjectName("com.zaltadex.idc:type=VsphereMetricCollection,name=vcenter-standin"), "MonitoredVirtualMachines");
            assertTrue(vms.toString().contains("name=db-vm-01"), vms.toString());
            assertEquals("localhost", jmx.getAttribute(new ObjectName("com.zaltadex.idc:type=VsphereDatasource,name=vcenter-standin"), "host"));

            // the database's VM page (the link shows from the repository's next refresh): the VM and its host, and
            // their layers' charts over the hour of the last sample
            await(() -> WEB.get("/vmDatabaseCharts.iwc?db_id=" + databaseId).body().contains("<td id=\"vmName\">db-vm-01</td>"), 60);
            String page = WEB.get("/vmDatabaseCharts.iwc?db_id=" + databaseId).body();
            assertTrue(page.contains("<td id=\"vmName\">db-vm-01</td>") && page.contains("<td id=\"hostName\">esx01.lab.example</td>"), page);
            // The last sample's time, floored to the hour. A sample at 90,061,000 ms gives hour
            // 90,000,000; hour - hour % 86,400,000 then gives day 86,400,000.
            long hour = repository.queryForObject("select max(D) from CONV_METRIC_DETAIL_" + vmId, Timestamp.class).getTime() / 3_600_000L * 3_600_000L;
            HttpResponse<String> charts = WEB.postForm("/vmDatabaseCharts.iwc", Map.of("action", "3", "cs", "0", "db_id", String.valueOf(databaseId),
                    "res_cat", "0", "time", (hour - hour % 86_400_000L) + "!99day;99" + hour + "!99hour"));
            // The VM's OS layer must come before the host's, and each must carry a CPU Utilization
            // figure in percent.
            Matcher layers = Pattern.compile("layer_small_(vmos|host)\\.png.*?<b>CPU Utilization</b>.*?<td>[\\d.]+ %</td>", Pattern.DOTALL).matcher(charts.body());
            assertTrue(layers.find() && layers.group(1).equals("vmos") && layers.find() && layers.group(1).equals("host"), charts.body());
            // Every image the charts reference must load.
            for (Matcher image = Pattern.compile("src='(pages/images/[^']+)'").matcher(charts.body()); image.find(); ) {
                assertEquals(200, WEB.get("/" + image.group(1)).statusCode(), image.group(1));
            }

            // the database's resources tab: the VM's memory, CPU and disk charts before the database's own
            String tab = WEB.get("/ajxResources.iwc?db_id=" + databaseId).body();
            String[] vmCharts = {"vmMemoryActive", "vmCpuUsagePercent", "vmDiskUsageRate"};
            for (int i = 0; i < vmCharts.length; i++) {
                // Chart slots 0 to 2 hold the VM's memory, CPU and disk metrics, in that order,
                // each tied to the VM's id.
                assertTrue(tab.contains("id=\"chartedMetric" + i + "\" value=\"" + new MetricName(vmCharts[i]).getHash() + "\"")
                        && tab.contains("id=\"chartedMetricEntityId" + i + "\" value=\"" + vmId + "\""), vmCharts[i] + ": " + tab);
            }
            // each charted metric drawn, the database's own after the VM's
            assertTrue(tab.contains("id=\"metricCount\" value=\"" + (tab.split("class=\"chartImage\"").length - 1) + "\"")
                    && tab.contains("id=\"chartedMetric3\""), tab);
        } finally {
            sdk.stop(0);
        }
    }

    /**
     * An explain plan of a sampled PostgreSQL statement (ajxShowExplainPlanDialog.iwc), behind the licence check, comes
     * back from the monitored server as the monitoring user and as a typed user; a wrong password gives a message.
     */
    @Test
    @Order(3)
    void explainPlanOfASampledStatementRunsOnTheServer() throws Exception {
        Assumptions.assumeTrue(pgDatabaseId > 0, "no PostgreSQL server monitored");
        ApplicationContext idc = WEB.getRootContext().getParent();
        WEB.managedRepository().setLicenseService(WEB.licensed());
        String hash = new JdbcTemplate(idc.getBean("repositoryDataSource", DataSource.class)).queryForObject(
                "SELECT MIN(H) FROM CONST_" + pgDatabaseId + " WHERE ST LIKE ?", String.class, "%JOIN t b ON a.v = b.v%");
        // A mutable copy, because the later posts add the typed user and change its password.
        Map<String, String> asked = new HashMap<>(Map.of("db_id", String.valueOf(pgDatabaseId), "sql", hash, "runBy", LOAD, "explainCosts", "1"));
        String plan = WEB.postForm("/ajxShowExplainPlanDialog.iwc", asked).body();
        assertTrue(plan.startsWith("html|99") && plan.contains("Seq Scan on t") && plan.contains("cost="), plan);
        // With the typed user's own credentials, EXPLAIN ANALYZE runs, and its actual times
        // appear.
        asked.putAll(Map.of("asDBA", "1", "epUser", LOAD, "epPass", LOAD, "explainAnalyze", "1"));
        plan = WEB.postForm("/ajxShowExplainPlanDialog.iwc", asked).body();
        assertTrue(plan.startsWith("html|99") && plan.contains("actual time="), plan);
        asked.put("epPass", "wrong");
        plan = WEB.postForm("/ajxShowExplainPlanDialog.iwc", asked).body();
        assertTrue(plan.startsWith("err|99Execution plan error|99Unable to get the execution plan") && plan.contains("password"), plan);
    }

    /** The samples in an entity's detail table (none before its table is made). */
    private static long samples(JdbcTemplate repository, long entityId) {
        try {
            return repository.queryForObject("select count(*) from CONV_METRIC_DETAIL_" + entityId, Long.class);
        } catch (BadSqlGrammarException e) {
            return 0;
        }
    }

    private static String enc(OffsetDateTime time) {
        return URLEncoder.encode(time.toString(), StandardCharsets.UTF_8);
    }

    /**
     * A custom SQL metric of PostgreSQL through customMetrics.iwc: tested on the monitored database (a failing SQL gives
     * its message), refused with a non-numeric threshold, saved, listed, collected by the running monitor behind the
     * licence check and offered in its resources tab, then edited (its page keeps the target) and deleted; then a wait-time
     * metric, whose page sends the target, frequency and timeout the metric holds (repository, 300 s, 30 s): tested, saved
     * and run with them.
     */
    @Test
    @Order(4)
    void customSqlMetricIsTestedSavedCollectedEditedAndDeleted() throws Exception {
        Assumptions.assumeTrue(pgDatabaseId > 0, "no PostgreSQL server monitored");
        int db = pgDatabaseId;
        DatabaseManager databases = WEB.getRootContext().getParent().getBean("databaseManager", DatabaseManager.class);
        await(() -> running(databases, db), 120);
        String create = WEB.get("/customMetrics.iwc?action=create&type=0").body();
        assertTrue(create.contains("New custom metric") && create.contains("<select name=\"queryTargetId\">"), create);
        String sessions = "select count(*) from pg_stat_activity";
        customMetric.putAll(Map.of("type", "0", "databaseType", "PostgreSQL", "enabled", "true", "displayName", "PG sessions", "category", "Sessions",
                "queryTypeId", "1", "metricQueryTypeId", "1", "queryFrequency", "10", "queryTimeout", "20", "queryTargetId", "0"));
        // Put on its own because Map.of takes at most ten pairs.
        customMetric.put("dbIds", String.valueOf(db));
        String answer = customMetrics("test", Map.of("sql", sessions));
        assertTrue(answer.matches("testResults\\|99PGLOAD!99value!99\\d+!99"), answer);
        answer = customMetrics("test", Map.of("sql", "select count(*) from no_such_view"));
        assertTrue(answer.contains("!99error!99The following error occurred executing the metric query: org.postgresql.util.PSQLException: "
                + "ERROR: relation \"no_such_view\" does not exist"), answer);
        // The failing SQL of the last test is still in the form; the save is refused over the
        // threshold.
        answer = customMetrics("save", Map.of("warnMin", "many"));
        assertTrue(answer.contains("[Warning Threshold Minimum] is invalid [value=many]"), answer);
        // A valid threshold and the working SQL replace the refused values.
        assertEquals("success", customMetrics("save", Map.of("warnMin", "50", "sql", sessions)));

        // Only this metric exists yet, so the first Edit link is its own.
        Matcher id = Pattern.compile("metricId=([^\"&]+)\">Edit").matcher(WEB.get("/customMetrics.iwc").body());
        assertTrue(id.find());
        String sqlEdit = WEB.get("/customMetrics.iwc?action=edit&metricId=" + id.group(1)).body();
        Matcher saved = Pattern.compile("name=\"metricName\" value=\"([^\"]+)\">\\s*<input type=\"hidden\" name=\"queryId\" value=\"(\\d+)").matcher(sqlEdit);
        // the edit page shows and sends the target the metric holds, which an edit does not change
        assertTrue(saved.find() && sqlEdit.contains("Run on Monitored database (fixed)<input type=\"hidden\" name=\"queryTargetId\" value=\"0\">")
                && !sqlEdit.contains("<select name=\"queryTargetId\""), sqlEdit);
        JdbcTemplate repository = new JdbcTemplate(WEB.getRootContext().getParent().getBean("repositoryDataSource", DataSource.class));
        Scheduler scheduler = databases.getDatabaseMonitorByID(db).getQuartzScheduler();
        Condition collected = () -> count(repository, "CON_METRICS_DETAIL_" + db, "METRICS_ID IN (SELECT m.ID FROM CON_METRICS_" + db + " m JOIN CON_METRICS_NAMES_"
                + db + " n ON n.ID = m.METRIC_NAME_ID WHERE n.NAME = '" + saved.group(1) + "')") > 0;
        // Each round fires the metric persistor and waits 5 s, for up to 180 s.
        await(() -> {
            scheduler.triggerJob(new JobKey("metricsQueryPersistorJob", "monitor-" + db));
            Thread.sleep(5000);
            return collected.holds();
        }, 180);
        assertTrue(collected.holds(), "not collected");
        assertTrue(WEB.get("/ajxResources.iwc?db_id=" + db).body().contains(new MetricName(saved.group(1), "USER").getHash() + "!99PG sessions"));

        // Sending the saved metricName and queryId makes this save change that metric instead of
        // adding one.
        assertEquals("success", customMetrics("save", Map.of("metricName", saved.group(1), "queryId", saved.group(2), "displayName", "PG sessions now")));
        assertTrue(WEB.get("/customMetrics.iwc").body().contains("<td>PG sessions now</td>"));
        // After the delete the list is empty, so the edit above added no second metric.
        assertEquals("success", customMetrics("delete", Map.of("metricId", id.group(1))));
        assertTrue(WEB.get("/customMetrics.iwc").body().contains("No custom metrics are defined."));

        // a wait-time metric as its page sends it: the target, frequency and timeout it holds, not editable, tested on the
        // repository's wait tables of the database, saved, and run and shown with them
        Map<String, String> fixed = new HashMap<>();
        Pattern hidden = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\">");
        for (Matcher field = hidden.matcher(WEB.get("/customMetrics.iwc?action=create&type=1").body()); field.find();) {
            fixed.put(field.group(1), field.group(2));
        }
        assertEquals("1 300 30", fixed.get("queryTargetId") + " " + fixed.get("queryFrequency") + " " + fixed.get("queryTimeout"), fixed.toString());
        // The SQL metric's values, among them its sql, metricName, queryId and metricId, are
        // dropped so the wait-time metric is saved as a new one.
        customMetric.clear();
        customMetric.putAll(fixed);
        customMetric.putAll(Map.of("databaseType", "PostgreSQL", "enabled", "true", "displayName", "PG sleep waits", "category", "Waits",
                "waitName", "Timeout: PgSleep", "metricQueryTypeId", fixed.get("queryTypeId"), "dbIds", String.valueOf(db)));
        answer = customMetrics("test", Map.of());
        // The repository may hold no sleep waits for the range, so "none" passes as well as a
        // value.
        assertTrue(answer.matches("testResults\\|99PGLOAD!99(value!99\\d+!99|none!99No result was returned\\.!99)"), answer);
        assertEquals("success", customMetrics("save", Map.of()));
        Matcher waitId = Pattern.compile("metricId=([^\"&]+)\">Edit").matcher(WEB.get("/customMetrics.iwc").body());
        assertTrue(waitId.find());
        String edit = WEB.get("/customMetrics.iwc?action=edit&metricId=" + waitId.group(1)).body();
        Matcher waitMetric = Pattern.compile("name=\"metricName\" value=\"([^\"]+)\"").matcher(edit);
        assertTrue(waitMetric.find() && edit.contains("name=\"queryFrequency\" value=\"300\"") && edit.contains("name=\"queryTargetId\" value=\"1\""), edit);
        DatabaseMetricsQuery runs = (DatabaseMetricsQuery) DatabaseMetricsQueryFactory.getMetricsQueryForName(waitMetric.group(1)).get(0);
        assertEquals("300 REPOSITORY", runs.getFrequency() + " " + runs.getQueryTarget());
        assertEquals("success", customMetrics("delete", Map.of("metricId", waitId.group(1))));
    }

    /** The form of the custom metric, posted with the action and the changes (kept for the next posts): the answer. */
    private static String customMetrics(String action, Map<String, String> changes) throws Exception {
        // Changes stay in the form for later posts; only the action is set anew each time.
        customMetric.putAll(changes);
        customMetric.put("action", action);
        return WEB.postForm("/customMetrics.iwc", customMetric).body();
    }
}
