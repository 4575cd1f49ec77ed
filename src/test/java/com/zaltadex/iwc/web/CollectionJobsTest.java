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
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.Map;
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
 * local PostgreSQL server registered through the internal REST of the registration wizard, whose
 * monitor starts without a licence until its edition is known: the per-type startup runs against the
 * server and stores the edition it reads.
 * The PostgreSQL server is at dpa.test.postgresql.{host,port,user,password} (env
 * DPA_TEST_POSTGRESQL_HOST, ...), defaults 127.0.0.1:5432 and dpa_ci; its test is skipped when none
 * answers.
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

    @Test
    void registeredPostgreSqlMonitorStartsUntilItsEditionIsKnown() throws Exception {
        String host = setting("host", "127.0.0.1");
        int port = Integer.parseInt(setting("port", "5432"));
        String user = setting("user", "dpa_ci");
        String password = setting("password", "dpa_ci");
        try (Connection cn = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/postgres?connectTimeout=3", user, password)) {
            assertTrue(cn.isValid(3));
        } catch (Exception e) {
            Assumptions.abort("No PostgreSQL reachable at " + host + ":" + port + " as " + user + ": " + e);
        }
        String database = "{\"databaseType\":\"POSTGRESQL\",\"hostname\":\"" + host + "\",\"port\":" + port
                + ",\"database\":\"postgres\",\"monitoringUser\":\"" + user + "\",\"monitoringPassword\":\"" + password
                + "\",\"displayName\":\"PGTEST\"}";
        HttpResponse<String> registered = WEB.rest("POST", "/nova/databases/register", database);
        assertEquals(200, registered.statusCode(), registered.body());
        Matcher id = Pattern.compile("\"data\":(\\d+)").matcher(registered.body());
        assertTrue(id.find(), registered.body());
        int databaseId = Integer.parseInt(id.group(1));

        // the edition is stored by the monitor's startup service once the monitor has started
        Pattern edition = Pattern.compile("\"edition\":\"[^\"]+\"");
        String info = "";
        long deadline = System.currentTimeMillis() + 120_000;
        while (!edition.matcher(info).find() && System.currentTimeMillis() < deadline) {
            Thread.sleep(2_000);
            info = WEB.rest("GET", "/databases/" + databaseId + "?include=edition,monitoringState", null).body();
        }
        assertTrue(edition.matcher(info).find(), info);
    }

    @Test
    void monitorsBehindTheLicenceCheckCollect() throws Exception {
        String host = setting("host", "127.0.0.1");
        int port = Integer.parseInt(setting("port", "5432"));
        String user = setting("user", "dpa_ci");
        String password = setting("password", "dpa_ci");
        String load = "dpa_test_load_" + ProcessHandle.current().pid();
        try (Connection cn = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/postgres?connectTimeout=3", user, password);
                Statement st = cn.createStatement()) {
            st.execute("CREATE DATABASE " + load);
        }
        try (Connection cn = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/postgres?connectTimeout=3", user, password);
                Statement st = cn.createStatement()) {
            st.execute("CREATE ROLE " + load + " LOGIN PASSWORD '" + load + "'");
            st.execute("ALTER DATABASE " + load + " OWNER TO " + load);
        }
        String pgUrl = "jdbc:postgresql://" + host + ":" + port + "/" + load;
        String myUrl = "jdbc:mariadb://127.0.0.1:3306/";
        try (Connection cn = DriverManager.getConnection(myUrl, "dpa_ci", "dpa_ci"); Statement st = cn.createStatement()) {
            st.execute("CREATE DATABASE " + load);
        }
        for (String url : new String[] {pgUrl, myUrl + load}) {
            if (url.startsWith("jdbc:postgresql")) {
                try (Connection cn = DriverManager.getConnection(url, user, password); Statement st = cn.createStatement()) {
                    st.execute("CREATE EXTENSION IF NOT EXISTS pg_stat_statements");
                }
            }
            try (Connection cn = url.startsWith("jdbc:postgresql") ? DriverManager.getConnection(url, load, load) : DriverManager.getConnection(url, "dpa_ci", "dpa_ci");
                    Statement st = cn.createStatement()) {
                st.execute("CREATE TABLE t (id INT PRIMARY KEY, v INT)");
                for (int i = 1; i <= 2000; i += 100) {
                    StringBuilder sb = new StringBuilder("INSERT INTO t VALUES ");
                    for (int j = i; j < i + 100; j++) {
                        sb.append(j > i ? "," : "").append("(").append(j).append(",").append(j % 7).append(")");
                    }
                    st.execute(sb.toString());
                }
            }
        }
        ApplicationContext idc = WEB.getRootContext().getParent();
        DatabaseManager databaseManager = idc.getBean("databaseManager", DatabaseManager.class);
        LicenseStateService licensed = WEB.licensed();
        databaseManager.setLicenseStateService(licensed);

        int pg = register("{\"databaseType\":\"POSTGRESQL\",\"hostname\":\"" + host + "\",\"port\":" + port
                + ",\"database\":\"" + load + "\",\"monitoringUser\":\"" + user + "\",\"monitoringPassword\":\"" + password
                + "\",\"displayName\":\"PGLOAD\"}");
        int my = register("{\"databaseType\":\"MARIADB\",\"hostname\":\"127.0.0.1\",\"port\":3306,\"monitoringUser\":\"dpa19_mon\",\"monitoringPassword\":\"dpa19_mon\",\"displayName\":\"MYLOAD\"}");

        AtomicBoolean running = new AtomicBoolean(true);
        ExecutorService loaders = Executors.newFixedThreadPool(8);
        for (String url : new String[] {pgUrl, myUrl + load}) {
            boolean postgres = url.startsWith("jdbc:postgresql");
            String u = postgres ? load : "dpa_ci";
            String sleep = postgres ? "SELECT pg_sleep(2)" : "SELECT SLEEP(2)";
            loaders.submit(() -> loop(running, url, u, st -> st.execute(sleep)));
            loaders.submit(() -> loop(running, url, u, st -> st.execute("SELECT a.v, COUNT(*), SUM(b.id) FROM t a JOIN t b ON a.v = b.v GROUP BY a.v")));
            loaders.submit(() -> loop(running, url, u, st -> {
                st.getConnection().setAutoCommit(false);
                st.execute("UPDATE t SET v = v + 1 WHERE id = 1");
                Thread.sleep(3000);
                st.getConnection().commit();
            }));
            loaders.submit(() -> loop(running, url, u, st -> {
                st.getConnection().setAutoCommit(false);
                st.execute("UPDATE t SET v = v - 1 WHERE id = 1");
                st.getConnection().commit();
            }));
        }
        long minutes = Long.getLong("dpa.test.collection.minutes", 2);
        long deadline = System.currentTimeMillis() + minutes * 60_000;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(30_000);
            System.out.println("COLLECTION pg=" + state(databaseManager, pg) + " my=" + state(databaseManager, my));
        }
        for (int id : new int[] {pg, my}) {
            Scheduler scheduler = databaseManager.getDatabaseMonitorByID(id).getQuartzScheduler();
            System.out.println("JOBS " + id + " " + scheduler.getJobKeys(org.quartz.impl.matchers.GroupMatcher.anyJobGroup()));
            scheduler.triggerJob(new JobKey("publishJob", "monitor-" + id));
        }
        Thread.sleep(20_000);
        for (int id : new int[] {pg, my}) {
            Scheduler scheduler = databaseManager.getDatabaseMonitorByID(id).getQuartzScheduler();
            for (JobKey key : scheduler.getJobKeys(org.quartz.impl.matchers.GroupMatcher.jobGroupEquals("monitor-" + id))) {
                if (!key.getName().matches("publishJob|statsPollStartJob|DatabaseMonitorClearFlagsJob.*")) {
                    System.out.println("TRIGGER " + key);
                    scheduler.triggerJob(key);
                }
            }
        }
        Thread.sleep(Long.getLong("dpa.test.collection.after", 45) * 1000);
        running.set(false);
        loaders.shutdown();
        loaders.awaitTermination(30, TimeUnit.SECONDS);
        JdbcTemplate repo = new JdbcTemplate(idc.getBean("repositoryDataSource", DataSource.class));
        for (int id : new int[] {pg, my}) {
            Map<String, Integer> counts = new TreeMap<>();
            for (String table : repo.queryForList("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME LIKE ?", String.class, "%\\_" + id)) {
                counts.put(table, repo.queryForObject("SELECT COUNT(*) FROM " + table, Integer.class));
            }
            System.out.println("COLLECTED " + id + " " + counts);
        }
        for (int id : new int[] {pg, my}) {
            databaseManager.stopDatabaseMonitor(id);
        }
        long stopDeadline = System.currentTimeMillis() + 60_000;
        while ((databaseManager.getDatabaseMonitorByID(pg).isRunning() || databaseManager.getDatabaseMonitorByID(my).isRunning()) && System.currentTimeMillis() < stopDeadline) {
            Thread.sleep(1000);
        }
        databaseManager.setLicenseStateService(idc.getBean("licenseStateManager", LicenseStateService.class));
        try (Connection cn = DriverManager.getConnection(myUrl, "dpa_ci", "dpa_ci"); Statement st = cn.createStatement()) {
            st.execute("DROP DATABASE " + load);
        }
        try (Connection cn = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/postgres", user, password); Statement st = cn.createStatement()) {
            st.execute("DROP DATABASE " + load + " WITH (FORCE)");
            st.execute("DROP ROLE " + load);
        }
    }

    private interface Work {
        void run(Statement st) throws Exception;
    }

    private static void loop(AtomicBoolean running, String url, String user, Work work) {
        String password = user;
        while (running.get()) {
            try (Connection cn = DriverManager.getConnection(url, user, password); Statement st = cn.createStatement()) {
                while (running.get()) {
                    work.run(st);
                }
            } catch (Exception e) {
                System.out.println("LOAD " + e);
            }
        }
    }

    private static String state(DatabaseManager manager, int id) {
        DatabaseMonitor monitor = manager.getDatabaseMonitorByID(id);
        return monitor == null ? "none" : monitor.isRunning() + "/" + monitor.isErrored();
    }

    private static int register(String json) throws Exception {
        HttpResponse<String> registered = WEB.rest("POST", "/nova/databases/register", json);
        assertEquals(200, registered.statusCode(), registered.body());
        Matcher id = Pattern.compile("\"data\":(\\d+)").matcher(registered.body());
        assertTrue(id.find(), registered.body());
        return Integer.parseInt(id.group(1));
    }
}
