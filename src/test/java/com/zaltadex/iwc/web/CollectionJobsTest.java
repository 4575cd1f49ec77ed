package com.zaltadex.iwc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.DatabaseMonitorFactory;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.context.ApplicationContext;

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
}
