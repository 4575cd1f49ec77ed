/*
 * Drives one web application through a first run, then through its use, then through its stop, as
 * a chain of ordered integration tests that depend on each other's state. The first test's setup
 * creates the signed-in administrator that the REST, JMX and user tests reuse, and the last test
 * undeploys the application. The order values, not the method names, fix the sequence, so a test
 * run on its own meets a state it does not expect. Every HTTP call goes through one support
 * instance, so a login changes the user of every later call.
 */
package com.zaltadex.iwc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;

import java.lang.management.ManagementFactory;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The admin area through the wired web application: a fresh repository on a first run (EULA and
 * initial setup asked for by system.properties) leads to a signed-in administrator, whose session
 * then calls the internal REST API; the external API's token endpoint and bearer check; users made on
 * the user page sign in at once; the stop, as Tomcat undeploys the application, with a monitored
 * database (a local PostgreSQL server at dpa.test.postgresql.{host,port,user,password}, env
 * DPA_TEST_POSTGRESQL_HOST, ..., defaults 127.0.0.1:5432 and dpa_ci; skipped when none answers).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminJobsTest {

    /**
     * Shared by every test in the class, together with its signed-in session.
     */
    private static final WebAppTestSupport WEB = new WebAppTestSupport("admin");

    @BeforeAll
    static void startFirstRun() throws Exception {
        // The second argument is the state the start should reach. Here it is the
        // EULA-confirmation state, and STARTED is only awaited after setup at the end of the first
        // test.
        WEB.start(Map.of("com.zaltadex.in.product.eula.confirmation.required", "true",
                "com.zaltadex.initial.setup.required", "3"), IDCState.IN_PRODUCT_EULA_CONFIRMATION_REQUIRED);
    }

    @AfterAll
    static void stop() throws Exception {
        // JUnit runs this even when tests fail or are skipped.
        WEB.stop();
    }

    @Test
    @Order(1)
    void firstRunLeadsThroughEulaAndInitialSetupToSignedInAdministrator() throws Exception {
        // The client follows redirects, so the final URI shows which page the first request ended
        // on.
        HttpResponse<String> eula = WEB.get("/");
        assertTrue(eula.uri().getPath().endsWith("/inProductEulaConfirmation.iwc"), eula.uri().toString());

        // Accepting the EULA with action 1 leads on to the initial setup page.
        HttpResponse<String> setup = WEB.postForm("/inProductEulaConfirmation.iwc", Map.of("action", "1"));
        assertTrue(setup.uri().getPath().endsWith("/initialSetup.iwc"), setup.uri().toString());
        // The test picks the first time-zone option whose value contains (UTC), so it posts back a
        // value the form itself offers.
        Matcher utc = Pattern.compile("<option value=\"([^\"]*\\(UTC\\)[^\"]*)\"").matcher(setup.body());
        assertTrue(utc.find(), setup.body());

        // the administrator (repository owner) keeps the repository's password
        HttpResponse<String> done = WEB.postForm("/initialSetup.iwc",
                Map.of("action", "1", "password", WEB.getRepositoryPassword(), "tz", utc.group(1)));
        // The setup answers with the plain body COMPLETE|99 rather than a page. The collector then
        // still has to start, so the test waits up to 120000 ms for STARTED.
        assertEquals("COMPLETE|99", done.body());
        WEB.awaitState(IDCState.STARTED, 120_000);

        // A wrong password shows the login page again, with its error element.
        HttpResponse<String> wrong = WEB.login(WEB.getRepositoryUser(), "not the password");
        assertTrue(wrong.body().contains("id=\"loginError\""), wrong.body());

        HttpResponse<String> signedIn = WEB.login(WEB.getRepositoryUser(), WEB.getRepositoryPassword());
        assertTrue(signedIn.uri().getPath().endsWith("/main.iwc"), signedIn.uri().toString());
        // This call reuses the session signed in just above, so it runs as the repository owner.
        HttpResponse<String> userInfo = WEB.rest("GET", "/user-info", null);
        assertEquals(200, userInfo.statusCode(), userInfo.body());
        assertTrue(userInfo.body().contains("\"isRepositoryOwner\":true"), userInfo.body());
    }

    @Test
    @Order(2)
    void administratorAddsCustomUserWithStrictPassword() throws Exception {
        // The five-character password is refused with 400 before any user exists, so the same name
        // can be saved just below.
        HttpResponse<String> weak = WEB.rest("POST", "/users", "{\"name\":\"analyst\",\"password\":\"short\",\"role\":\"READ_ONLY\"}");
        assertEquals(400, weak.statusCode(), weak.body());

        HttpResponse<String> created = WEB.rest("POST", "/users", "{\"name\":\"analyst\",\"password\":\"Analyst2024\",\"role\":\"READ_ONLY\"}");
        assertEquals(201, created.statusCode(), created.body());
        // The new user's id comes back as a number in the data field. The (?s) flag lets .* cross
        // line breaks in the body.
        assertTrue(created.body().matches("(?s).*\"data\":\\d+.*"), created.body());
    }

    @Test
    @Order(3)
    void diagnosticsAndServerInfoAnswer() throws Exception {
        HttpResponse<String> system = WEB.rest("GET", "/diag/system", null);
        assertEquals(200, system.statusCode(), system.body());
        // Only the field's presence is checked, because its values depend on the JVM running the
        // test.
        assertTrue(system.body().contains("\"heapMemoryStatus\""), system.body());

        HttpResponse<String> serverInfo = WEB.rest("GET", "/server-info", null);
        assertEquals(200, serverInfo.statusCode(), serverInfo.body());
    }

    @Test
    @Order(4)
    void certificatesAndRepositorySchemaAnswer() throws Exception {
        // This lists the certificates of the Java default store under a certificates field.
        HttpResponse<String> javaDefault = WEB.rest("GET", "/trustedCertificates/java-default", null);
        assertEquals(200, javaDefault.statusCode(), javaDefault.body());
        assertTrue(javaDefault.body().contains("\"certificates\""), javaDefault.body());

        // a repository just created has the indexes its script makes
        HttpResponse<String> compare = WEB.rest("GET", "/repo-schema-compare/index-compare", null);
        assertEquals(200, compare.statusCode(), compare.body());
        // The data field must be an empty string.
        assertTrue(compare.body().contains("\"data\":\"\""), compare.body());
    }

    @Test
    @Order(5)
    void externalApiWantsAValidToken() throws Exception {
        // The token was never issued, and the JSON body must carry code 1086.
        HttpResponse<String> noToken = WEB.api("GET", "/server-info", "no-such-token", null);
        assertEquals(401, noToken.statusCode(), noToken.body());
        assertTrue(noToken.body().contains("\"code\":1086"), noToken.body());

        // A made-up refresh token is refused at the token endpoint with 401, and the body names
        // 1064.
        HttpResponse<String> forged = WEB.accessToken("not.a.refresh-token");
        assertEquals(401, forged.statusCode(), forged.body());
        assertTrue(forged.body().contains("1064"), forged.body());
    }

    @Test
    @Order(6)
    void usersSavedOnTheUserPageSignInAtOnce() throws Exception {
        // two saves in a row: the second comes within the 30 seconds in which the repository's
        // periodic refresh does nothing
        HttpResponse<String> reader = WEB.postForm("/userAdministration.iwc",
                Map.of("action", "5", "userName", "reader", "ep", "Reader2024", "role", "1"));
        assertTrue(reader.body().contains("success"), reader.body());
        // This user is saved right after the first one, so the sign-ins below show that both saves
        // reach the login without waiting for the refresh.
        HttpResponse<String> manager = WEB.postForm("/userAdministration.iwc",
                Map.of("action", "5", "userName", "usermanager", "ep", "Manager2024", "role", "3"));
        assertTrue(manager.body().contains("success"), manager.body());

        // a user manager lands on the options page of the newer UI
        HttpResponse<String> options = WEB.login("usermanager", "Manager2024");
        // The failure message carries the body too, to show which page was served instead.
        assertTrue(options.uri().getPath().endsWith("/ng/options"), options.uri() + " " + options.body());
        assertTrue(options.body().contains("<h2 id=\"pageTitle\">Options</h2>"), options.body());
        assertTrue(options.body().contains("usermanager"), options.body());

        // The reader lands on the main page, as the administrator did in the first test.
        HttpResponse<String> main = WEB.login("reader", "Reader2024");
        assertTrue(main.uri().getPath().endsWith("/main.iwc"), main.uri() + " " + main.body());
    }

    @Test
    @Order(7)
    void jmxClientSetsTheCleanersLoggerLevelAndRunsTheRepositoryCleaner() throws Exception {
        // The test JVM hosts the application, so its beans are reached through the platform MBean
        // server directly.
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // the web client's, the collector's and its core context's managers
        for (String name : List.of("com.zaltadex.iwc:type=LoggingServiceManager", "com.zaltadex.idc:type=DatabaseManager",
                "com.zaltadex.idc:type=SummarizerService")) {
            assertTrue(server.isRegistered(new ObjectName(name)), name);
        }
        // invoke needs the signature array to pick the operation, here one that takes a logger
        // name and a level name. Setting the package logger com.zaltadex.idc.repo.cleaner must
        // reach the class logger under it, which the next line checks.
        server.invoke(new ObjectName("com.zaltadex.iwc:type=LoggingServiceManager"), "setLoggerLevel",
                new Object[] {"com.zaltadex.idc.repo.cleaner", "trace"}, new String[] {"java.lang.String", "java.lang.String"});
        assertEquals(Level.TRACE, LogManager.getLogger("com.zaltadex.idc.repo.cleaner.impl.MySQLCleanerService").getLevel());

        List<String> cleanerLog = new CopyOnWriteArrayList<>();
        // getContext(false) gives the Log4j context for the caller's class loader, and the capture
        // only works if the cleaner logs into that same context.
        LoggerContext logging = LoggerContext.getContext(false);
        // Each event is stored as its level and formatted message in one string, the form the
        // assertion looks for. The true argument makes Log4j ignore exceptions thrown while
        // appending.
        AbstractAppender capture = new AbstractAppender("cleanerLog", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                cleanerLog.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
            }
        };
        // Log4j delivers events only to a started appender.
        capture.start();
        // The appender is added to the cleaner package's logger config with no level or filter,
        // and updateLoggers makes existing loggers pick up the change.
        logging.getConfiguration().getLoggerConfig("com.zaltadex.idc.repo.cleaner").addAppender(capture, null, null);
        logging.updateLoggers();
        try {
            // the repository is MySQL's (MariaDB): its cleaner, as the nightly job would run it
            server.invoke(new ObjectName("com.zaltadex.idc:type=MySQLCleanerService"), "cleanRepository", null, null);
        } finally {
            // Removing it in finally keeps a failed clean from leaving the appender on the shared
            // configuration.
            logging.getConfiguration().getLoggerConfig("com.zaltadex.idc.repo.cleaner").removeAppender("cleanerLog");
            logging.updateLoggers();
        }
        // The line is expected at TRACE, the level set through JMX above.
        assertTrue(cleanerLog.contains("TRACE Clean repository finished successfully."), cleanerLog.toString());
    }

    @Test
    @Order(8)
    void stopEndsTheMonitorsBeforeTheBrokerAndRecordsItInTheRepository() throws Exception {
        // Each setting comes from a system property, then from an environment variable, then from
        // the default, as resolved by setting.
        String host = setting("host", "127.0.0.1");
        int port = Integer.parseInt(setting("port", "5432"));
        String user = setting("user", "dpa_ci");
        String password = setting("password", "dpa_ci");
        // The connect and validity timeouts are both 3 seconds, so a missing server is found out
        // quickly.
        try (Connection cn = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/postgres?connectTimeout=3", user, password)) {
            assertTrue(cn.isValid(3));
        } catch (Exception e) {
            // An unreachable server aborts the test, so it counts as skipped, not failed.
            Assumptions.abort("No PostgreSQL reachable at " + host + ":" + port + " as " + user + ": " + e);
        }
        // The previous test last signed in as the reader, so the owner signs in again before
        // registering a database.
        WEB.login(WEB.getRepositoryUser(), WEB.getRepositoryPassword());
        // The server is registered as a PostgreSQL database named PGSTOP, the same name the
        // monitor's MBean carries below.
        HttpResponse<String> registered = WEB.rest("POST", "/nova/databases/register", "{\"databaseType\":\"POSTGRESQL\",\"hostname\":\""
                + host + "\",\"port\":" + port + ",\"database\":\"postgres\",\"monitoringUser\":\"" + user
                + "\",\"monitoringPassword\":\"" + password + "\",\"displayName\":\"PGSTOP\"}");
        // The database id is the first number after "data": in the reply.
        Matcher id = Pattern.compile("\"data\":(\\d+)").matcher(registered.body());
        assertTrue(id.find(), registered.body());
        // the collector's next cycle makes the database's monitor, whose context runs its JMS listeners
        DatabaseManager databaseManager = WEB.getRootContext().getParent().getBean("databaseManager", DatabaseManager.class);
        DatabaseMonitor monitor = null;
        // its context's exporter shows it to JMX clients until the context closes
        ObjectName monitorMBean = new ObjectName("com.zaltadex.idc:type=DatabaseMonitor,name=PGSTOP");
        // The test polls once a second for up to 60 seconds until both the monitor object and its
        // MBean exist. Without both, the checks after the undeploy would prove nothing.
        long deadline = System.currentTimeMillis() + 60_000;
        while ((monitor == null || !ManagementFactory.getPlatformMBeanServer().isRegistered(monitorMBean)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(1_000);
            monitor = databaseManager.getDatabaseMonitorByID(Integer.valueOf(id.group(1)));
        }
        assertTrue(monitor != null && ManagementFactory.getPlatformMBeanServer().isRegistered(monitorMBean), registered.body());

        List<String> stopLog = new CopyOnWriteArrayList<>();
        LoggerContext logging = LoggerContext.getContext(false);
        // The logger name is kept with each event so the check below can match Spring JMS and
        // ActiveMQ loggers by prefix.
        AbstractAppender capture = new AbstractAppender("stopLog", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                stopLog.add(event.getLevel() + " " + event.getLoggerName() + " - " + event.getMessage().getFormattedMessage());
            }
        };
        capture.start();
        // This time the appender goes on the root logger, so it hears every logger during the
        // undeploy.
        logging.getConfiguration().getRootLogger().addAppender(capture, null, null);
        logging.updateLoggers();
        try {
            WEB.undeploy();
        } finally {
            // Removed in finally so the appender does not outlive the undeploy, even if that
            // fails.
            logging.getConfiguration().getRootLogger().removeAppender("stopLog");
            logging.updateLoggers();
        }

        // The monitor obtained before the stop must be destroyed, and its MBean unregistered.
        assertTrue(monitor.isDestroyed(), String.valueOf(monitor));
        assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(monitorMBean));
        // No warning or error from Spring JMS or ActiveMQ may appear while the application stops.
        assertFalse(stopLog.stream().anyMatch(line -> line.matches("(ERROR|WARN) org\\.(springframework\\.jms|apache\\.activemq).*")), stopLog.toString());
        // The static state provider must report STOPPED once the undeploy returns.
        assertEquals(IDCState.STOPPED, IDCStateProviderService.getState());
        // the next start does not take the stopped server for another one that runs
        assertEquals("STOPPED", WEB.repositoryParameter("IDC_STATUS"));
    }

    /**
     * The test looks up the system property dpa.test.postgresql.<name>, then the environment
     * variable DPA_TEST_POSTGRESQL_<NAME>, then falls back to the default. For example, name port
     * reads DPA_TEST_POSTGRESQL_PORT and otherwise gives 5432.
     */
    private static String setting(String name, String defaultValue) {
        String value = System.getProperty("dpa.test.postgresql." + name);
        if (value == null) {
            value = System.getenv("DPA_TEST_POSTGRESQL_" + name.toUpperCase());
        }
        return value != null ? value : defaultValue;
    }
}
