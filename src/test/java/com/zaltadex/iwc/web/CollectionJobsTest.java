package com.zaltadex.iwc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.DatabaseMonitorFactory;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.idc.vsphere.VsphereManager;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.sun.net.httpserver.HttpsServer;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;

import vsphere.VSphereSdkStandIn;

/**
 * The collection area through the wired web application: the monitor context of each database type
 * (spring/idc-monitor*.xml) built by DatabaseMonitorFactory under the running core context, and a
 * local PostgreSQL server registered through the internal REST of the registration wizard, whose
 * monitor starts without a licence until its edition is known: the per-type startup runs against the
 * server and stores the edition it reads.
 * Then, behind the licence check, that database linked to a VM of the virtualization server stand-in
 * (stubs/vsphere), whose monitor collects the VM's and its host's metrics and events.
 * The PostgreSQL server is at dpa.test.postgresql.{host,port,user,password} (env
 * DPA_TEST_POSTGRESQL_HOST, ...), defaults 127.0.0.1:5432 and dpa_ci; its tests are skipped when none
 * answers.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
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

    private static final Pattern VM_ID = Pattern.compile("data-vm-id=\"(\\d+)\" data-vm-name=\"db-vm-01\"");

    /** The PostgreSQL server registered by the first test (0 when none answered). */
    private static int databaseId;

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
    @Order(1)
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
        databaseId = Integer.parseInt(id.group(1));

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
    @Order(2)
    void linkedVmAndHostMetricsAndEventsAreCollected() throws Exception {
        Assumptions.assumeTrue(databaseId > 0, "no PostgreSQL server registered");
        ApplicationContext idc = WEB.getRootContext().getParent();
        IgniteParameterService parameters = idc.getBean("igniteParameterService", IgniteParameterService.class);
        // the shortest the options allow: monitor updates every 10 s, metrics each minute
        parameters.updateRepositoryParameterValue(Parameter.VM_AUTO_LINK_FREQUENCY, new ParameterValue(10));
        parameters.updateRepositoryParameterValue(Parameter.VSPHERE_METRIC_COLLECTION_FREQUENCY, new ParameterValue(1));
        HttpsServer sdk = VSphereSdkStandIn.start(0, Path.of("stubs/vsphere/vsphere-standin.xml"));
        try {
            WEB.get("/vSphereRegistration.iwc?action=1");
            HttpResponse<String> registered = WEB.postForm("/vSphereRegistration.iwc", Map.of("action", "2", "serverName", "localhost",
                    "serverPort", String.valueOf(sdk.getAddress().getPort()), "userName", "administrator@vsphere.local", "password", "Standin-1"));
            assertTrue(registered.body().startsWith("html|99success"), registered.body());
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
            long deadline = System.currentTimeMillis() + 120_000;
            while (!isRunning(databases.getDatabaseMonitorByID(databaseId)) && System.currentTimeMillis() < deadline) {
                Thread.sleep(2_000);
            }
            Assumptions.assumeTrue(isRunning(databases.getDatabaseMonitorByID(databaseId)), "the database's monitor does not run");

            // samples of the VM and of its host in their detail tables, events of the VM (REST of the charts)
            JdbcTemplate repository = new JdbcTemplate(idc.getBean("repositoryDataSource", DataSource.class));
            long vmId = Long.parseLong(vm.group(1));
            Long hostId = repository.queryForObject("select CURRENT_HOST_ID from CONV_VM where ID = ?", Long.class, vmId);
            String range = "startTime=" + enc(OffsetDateTime.now().minusMinutes(15)) + "&endTime=" + enc(OffsetDateTime.now().plusMinutes(10));
            String events = "";
            deadline = System.currentTimeMillis() + 180_000;
            while (!(samples(repository, vmId) > 0 && samples(repository, hostId) > 0 && events.contains("VM db-vm-01 reconfigured"))
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(5_000);
                events = WEB.rest("GET", "/vm/events/databases/" + databaseId + "?" + range, null).body();
            }
            assertTrue(samples(repository, vmId) > 0 && samples(repository, hostId) > 0, "no samples of the VM or its host");
            assertTrue(events.contains("VM db-vm-01 reconfigured"), events);

            // the database's VM page: the VM and its host, and their layers' charts over the hour of the last sample
            String page = WEB.get("/vmDatabaseCharts.iwc?db_id=" + databaseId).body();
            assertTrue(page.contains("<td id=\"vmName\">db-vm-01</td>") && page.contains("<td id=\"hostName\">esx01.lab.example</td>"), page);
            long hour = repository.queryForObject("select max(D) from CONV_METRIC_DETAIL_" + vmId, Timestamp.class).getTime() / 3_600_000L * 3_600_000L;
            HttpResponse<String> charts = WEB.postForm("/vmDatabaseCharts.iwc", Map.of("action", "3", "cs", "0", "db_id", String.valueOf(databaseId),
                    "res_cat", "0", "time", (hour - hour % 86_400_000L) + "!99day;99" + hour + "!99hour"));
            Matcher layers = Pattern.compile("layer_small_(vmos|host)\\.png.*?<b>CPU Utilization</b>.*?<td>[\\d.]+ %</td>", Pattern.DOTALL).matcher(charts.body());
            assertTrue(layers.find() && layers.group(1).equals("vmos") && layers.find() && layers.group(1).equals("host"), charts.body());
        } finally {
            sdk.stop(0);
        }
    }

    private static boolean isRunning(DatabaseMonitor monitor) {
        return monitor != null && monitor.isRunning();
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
}
