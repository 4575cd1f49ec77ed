package com.zaltadex.iwc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.DatabaseMonitorFactory;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.license.service.LicenseStateService;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.sql.DataSource;

/**
 * The collection area through the wired web application: the monitor context of each database type
 * (spring/idc-monitor*.xml) built by DatabaseMonitorFactory under the running core context, and a
 * local PostgreSQL server and the local MariaDB server (watched by a monitoring user of its own)
 * registered through the internal REST of the registration wizard, whose monitors, behind the licence
 * check, collect while both servers are under load.
 * The PostgreSQL server is at dpa.test.postgresql.{host,port,user,password} (env
 * DPA_TEST_POSTGRESQL_HOST, ...), defaults 127.0.0.1:5432 and dpa_ci, a superuser; its tests are
 * skipped when none answers. The MariaDB monitoring user is dpa.test.mariadb.monitor.{user,password}
 * (env DPA_TEST_MARIADB_MONITOR_USER, ...), default dpa_ci_mon, with SELECT and PROCESS on the server
 * and UPDATE on performance_schema (.ci/run creates it).
 */
class CollectionJobsTest {

    private static final WebAppTestSupport WEB = new WebAppTestSupport("collection");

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

    @BeforeAll
    static void start() throws Exception {
        WEB.start(Map.of(), IDCState.STARTED);
        WEB.login(WEB.getRepositoryUser(), WEB.getRepositoryPassword());
    }

    @AfterAll
    static void stop() throws Exception {
        WEB.stop();
    }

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

        DatabaseMonitor monitor = idc.getBean("databaseMonitorFactory", DatabaseMonitorFactory.class).createDatabaseMonitor(properties);
        try {
            assertNotNull(monitor);
            assertEquals(type.getString(), monitor.getDatabaseType());
            // the services chosen by type registered themselves for the monitor's start
            assertTrue(properties.getServices().size() >= 6, properties.getServices().toString());
        } finally {
            monitor.destroy();
        }
    }

    /**
     * The program's own start of the monitors of a PostgreSQL and a MariaDB server, with its
     * DatabaseManager answering "licensed" for them, while each server runs sleeps, aggregates and
     * row-lock waits: the quick poll samples reach the repository at the next publish, with the
     * texts, examples and digests of the statements, the PostgreSQL plans and settings and the
     * metrics; the publish job's trend summary then builds each database's find-SQL index.
     * The jobs of long schedules are fired through their monitor's scheduler.
     */
    @Test
    void monitorsBehindTheLicenceCheckCollectFromServersUnderLoad() throws Exception {
        String host = setting("host", "127.0.0.1");
        int port = Integer.parseInt(setting("port", "5432"));
        String user = setting("user", "dpa_ci");
        String password = setting("password", "dpa_ci");
        String monitorUser = monitorSetting("user", "dpa_ci_mon");
        String monitorPassword = monitorSetting("password", "dpa_ci_mon");
        String pgServer = "jdbc:postgresql://" + host + ":" + port + "/";
        String myServer = "jdbc:mariadb://127.0.0.1:3306/";
        try (Connection pgCn = DriverManager.getConnection(pgServer + "postgres?connectTimeout=3", user, password);
                Connection myCn = DriverManager.getConnection(myServer + "?connectTimeout=3000", monitorUser, monitorPassword)) {
            assertTrue(pgCn.isValid(3) && myCn.isValid(3));
        } catch (Exception e) {
            Assumptions.abort("No PostgreSQL at " + host + ":" + port + " as " + user + " or no MariaDB monitoring user " + monitorUser + ": " + e);
        }
        // a database and a user of the test on each server (the monitors leave their own users' sessions
        // out), and a monitoring user for PostgreSQL
        String load = "dpa_test_load_" + ProcessHandle.current().pid();
        String pgMonitor = load + "_mon";
        execute(pgServer + "postgres", user, password, "CREATE ROLE " + load + " LOGIN PASSWORD '" + load + "'",
                "CREATE ROLE " + pgMonitor + " LOGIN PASSWORD '" + pgMonitor + "' IN ROLE pg_monitor",
                "CREATE DATABASE " + load + " OWNER " + load);
        execute(pgServer + load, user, password, "CREATE EXTENSION IF NOT EXISTS pg_stat_statements");
        execute(myServer, WEB.getRepositoryUser(), WEB.getRepositoryPassword(), "CREATE DATABASE " + load);
        String[][] servers = {{pgServer + load, load, load, "SELECT pg_sleep(2)"},
                {myServer + load, WEB.getRepositoryUser(), WEB.getRepositoryPassword(), "SELECT SLEEP(2)"}};
        for (String[] server : servers) {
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
        ExecutorService loaders = Executors.newFixedThreadPool(8);
        int[] ids = new int[2];
        try {
            for (String[] server : servers) {
                load(loaders, loading, server, st -> st.execute(server[3]));
                load(loaders, loading, server, st -> st.execute("SELECT a.v, COUNT(*), SUM(b.id) FROM t a JOIN t b ON a.v = b.v GROUP BY a.v"));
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
            ids[0] = register("{\"databaseType\":\"POSTGRESQL\",\"hostname\":\"" + host + "\",\"port\":" + port + ",\"database\":\"" + load
                    + "\",\"monitoringUser\":\"" + pgMonitor + "\",\"monitoringPassword\":\"" + pgMonitor + "\",\"displayName\":\"PGLOAD\"}");
            ids[1] = register("{\"databaseType\":\"MARIADB\",\"hostname\":\"127.0.0.1\",\"port\":3306,\"monitoringUser\":\"" + monitorUser
                    + "\",\"monitoringPassword\":\"" + monitorPassword + "\",\"displayName\":\"MYLOAD\"}");
            int pg = ids[0];
            int my = ids[1];
            // the edition the registration read, mapped by resources/license/databaseEditions.xml
            String info = WEB.rest("GET", "/databases/" + pg + "?include=edition,monitoringState", null).body();
            assertTrue(info.contains("\"edition\":\"PostgreSQL\""), info);
            await(() -> running(databaseManager, ids), 120);
            Thread.sleep(15_000);

            JdbcTemplate repository = new JdbcTemplate(idc.getBean("repositoryDataSource", DataSource.class));
            for (int id : ids) {
                Scheduler scheduler = databaseManager.getDatabaseMonitorByID(id).getQuartzScheduler();
                scheduler.triggerJob(new JobKey("publishJob", "monitor-" + id));
                await(() -> count(repository, "CONSW_" + id, "1 = 1") > 0, 60);
                for (JobKey job : scheduler.getJobKeys(org.quartz.impl.matchers.GroupMatcher.jobGroupEquals("monitor-" + id))) {
                    if (job.getName().matches("textPollJob|planPollJob|postgresqlSettingsPollJob|.*ExamplePollJob|.*DigestPollJob|metricsQueryPersistorJob")) {
                        scheduler.triggerJob(job);
                    }
                }
            }
            await(() -> count(repository, "CONPPT_" + ids[0], "1 = 1") > 0 && count(repository, "CON_METRICS_DETAIL_" + ids[1], "1 = 1") > 0, 90);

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
            loading.set(false);
            loaders.shutdown();
            loaders.awaitTermination(30, TimeUnit.SECONDS);
            for (int id : ids) {
                if (id > 0) {
                    databaseManager.stopDatabaseMonitor(id);
                    await(() -> !running(databaseManager, id), 60);
                }
            }
            databaseManager.setLicenseStateService(idc.getBean("licenseStateManager", LicenseStateService.class));
            execute(myServer, WEB.getRepositoryUser(), WEB.getRepositoryPassword(), "DROP DATABASE " + load);
            execute(pgServer + "postgres", user, password, "DROP DATABASE " + load + " WITH (FORCE)", "DROP ROLE " + load, "DROP ROLE " + pgMonitor);
        }
    }

    private interface Work {
        void run(Statement st) throws Exception;
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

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
    private static void load(ExecutorService loaders, AtomicBoolean loading, String[] server, Work work) {
        loaders.submit(() -> {
            while (loading.get()) {
                try (Connection cn = DriverManager.getConnection(server[0], server[1], server[2]); Statement st = cn.createStatement()) {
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

    private static void await(Condition condition, int seconds) throws Exception {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds() && System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
        }
    }

    private static boolean running(DatabaseManager manager, int... ids) {
        for (int id : ids) {
            DatabaseMonitor monitor = manager.getDatabaseMonitorByID(id);
            if (monitor == null || !monitor.isRunning()) {
                return false;
            }
        }
        return true;
    }

    private static int count(JdbcTemplate repository, String table, String where) {
        return repository.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE " + where, Integer.class);
    }

    private static int register(String database) throws Exception {
        HttpResponse<String> registered = WEB.rest("POST", "/nova/databases/register", database);
        assertEquals(200, registered.statusCode(), registered.body());
        Matcher id = Pattern.compile("\"data\":(\\d+)").matcher(registered.body());
        assertTrue(id.find(), registered.body());
        return Integer.parseInt(id.group(1));
    }
}
