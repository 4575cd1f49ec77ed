/*
 * Drives the registration screens and REST calls of one started web application through a single
 * signed-in session, with tests run in a fixed order because later ones use what earlier ones
 * left. The MariaDB id found in test 2 is unregistered in test 3. MASSREG from test 5 is looked
 * for in test 8. The service user created in test 8 signs in for test 9. Wizard steps go through
 * flowEvent, which posts an event to the form action scraped from the current page. Slow work is
 * awaited by polling pages or the database list once a second until a deadline. setting() supplies
 * server addresses and credentials, and JDBC connections create and drop the database accounts
 * around the wizard test.
 */
package com.zaltadex.iwc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.ignite.common.idcstate.IDCState;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import vsphere.VSphereSdkStandIn;

/**
 * The registration area through the wired web application, signed in as the repository owner:
 * repository creation's input rules, the MariaDB server registered as a monitored database through
 * the registration wizard's internal REST (its repository user as monitoring user) and listed with
 * its monitor held by the licence check, unregistered through the setup wizard's unregistration
 * flow, the setup wizard's pages (a MariaDB server with a new monitoring user, created by the
 * administrator dpa.test.mariadb.admin.{user,password}, env DPA_TEST_MARIADB_ADMIN_USER, ..., default
 * dpa_ci_admin, and a PostgreSQL server with a monitoring role of its own) registering two databases
 * that are grouped, then one unregistered with its monitoring user and the other repointed,
 * registered again by mass registration from the server's CSV file, the registration pages,
 * the central server's unsigned properties call, and the monitoring platform's integration, whose
 * service user queries the registered databases from the information service and subscribes a
 * receiver of its own to the indications of registered databases, and a virtualization
 * server (the stand-in in stubs/) registered on its page with its inventory.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RegistrationJobsTest {

    /**
     * One instance for all ordered tests; start() signs in once and every later call reuses that
     * session.
     */
    private static final WebAppTestSupport WEB = new WebAppTestSupport("registration");

    /**
     * Captures the form action without the /iwc prefix, in the same path form the tests pass to
     * WEB.get and postForm.
     */
    private static final Pattern FLOW_ACTION = Pattern.compile("<form[^>]* action=\"/iwc([^\"]+)\"");
    /**
     * Links on a wizard's status page: refresh while the activity runs, finish once it has ended.
     */
    private static final Pattern WIZARD_REFRESH = Pattern.compile("href=\"/iwc([^\"]+_eventId=refresh)\"");
    private static final Pattern WIZARD_FINISH = Pattern.compile("href=\"/iwc([^\"]+_eventId=finish)\"");

    /**
     * Set by test 2 and read by test 3; it stays 0 if test 2 fails before reading the id.
     */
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

    @Test
    @Order(1)
    void repositoryCreationWantsThePasswordOfItsUser() throws Exception {
        // The body has a repository user but no password field, which must be refused with 400 and
        // that message.
        HttpResponse<String> noPassword = WEB.rest("POST", "/repository/create",
                "{\"databaseType\":\"MYSQL\",\"hostName\":\"127.0.0.1\",\"port\":3306,\"database\":\"x\",\"repositoryUser\":\"u\"}");
        assertEquals(400, noPassword.statusCode(), noPassword.body());
        assertTrue(noPassword.body().contains("The repository user password is required."), noPassword.body());
    }

    @Test
    @Order(2)
    void mariaDbServerIsRegisteredAndListed() throws Exception {
        // The repository's own MariaDB server is registered with the repository credentials as its
        // monitoring user. The same JSON goes to validation and then to registration.
        String database = "{\"databaseType\":\"MARIADB\",\"hostname\":\"127.0.0.1\",\"port\":3306,\"monitoringUser\":\""
                + WEB.getRepositoryUser() + "\",\"monitoringPassword\":\"" + WEB.getRepositoryPassword() + "\",\"displayName\":\"REGTEST\"}";
        HttpResponse<String> validated = WEB.rest("POST", "/nova/databases/register/validate-database", database);
        assertEquals(200, validated.statusCode(), validated.body());

        HttpResponse<String> registered = WEB.rest("POST", "/nova/databases/register", database);
        assertEquals(200, registered.statusCode(), registered.body());
        // The new database's id is the number after "data" in the reply.
        Matcher id = Pattern.compile("\"data\":(\\d+)").matcher(registered.body());
        assertTrue(id.find(), registered.body());
        databaseId = Integer.parseInt(id.group(1));

        HttpResponse<String> listed = WEB.rest("GET", "/databases", null);
        assertEquals(200, listed.statusCode(), listed.body());
        assertTrue(listed.body().contains("\"name\":\"REGTEST\",\"type\":\"MariaDB\""), listed.body());

        // the collector builds the monitor on its next cycle; the licence check keeps it from starting
        String list = listed.body();
        long deadline = System.currentTimeMillis() + 60_000;
        // The first listing is checked before any sleep; after that the list is fetched once a
        // second for up to 60 s.
        while (!list.contains("\"monitoringState\":\"START_NO_LICENSE\"") && System.currentTimeMillis() < deadline) {
            Thread.sleep(1_000);
            list = WEB.rest("GET", "/databases", null).body();
        }
        assertTrue(list.contains("\"monitoringState\":\"START_NO_LICENSE\""), list);

        // with a database monitored, creating a repository wants a signed-in user again (CustomWizardVoter)
        HttpClient anonymous = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // The anonymous client has its own cookie manager, so the CSRF token scraped from the
        // login page belongs to the session that the POST is sent in.
        String login = anonymous.send(HttpRequest.newBuilder(URI.create(WEB.getBaseUrl() + "/login.iwc")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        Matcher csrf = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"").matcher(login);
        assertTrue(csrf.find(), login);
        HttpResponse<String> create = anonymous.send(HttpRequest.newBuilder(URI.create(WEB.getBaseUrl() + "/rest/repository/create"))
                .header("Content-Type", "application/json").header("X-CSRF-TOKEN", csrf.group(1))
                .POST(HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(401, create.statusCode(), create.body());
    }

    @Test
    @Order(3)
    void registeredDatabaseIsUnregisteredThroughTheWizard() throws Exception {
        // wizard.iwc?action=2 leads to the setup wizard's unregistration flow (the database to remove)
        HttpResponse<String> page = WEB.get("/wizard.iwc?action=2");
        // The unregistration flow's first page must list the database registered in test 2.
        assertTrue(page.body().contains("REGTEST"), page.body());
        page = flowEvent(page, "next", Map.of("monitoredDatabaseId", String.valueOf(databaseId)));
        // The administrator page appears only in some cases, so the extra step is sent only when
        // the page asks for adminUser.
        if (page.body().contains("adminUser")) {
            // the monitoring objects stay (unchecked boxes): no administrator needed
            page = flowEvent(page, "next", Map.of("_removeDatabaseObjects", "on", "_removeIgniteUser", "on"));
        }
        page = flowEvent(page, "unregister", Map.of());
        assertEquals(200, page.statusCode(), page.body());

        String list;
        long deadline = System.currentTimeMillis() + 60_000;
        // Unregistration finishes in the background, so the loop sleeps before each check, for up
        // to 60 s, until REGTEST leaves the list.
        do {
            Thread.sleep(1_000);
            list = WEB.rest("GET", "/databases", null).body();
        } while (list.contains("REGTEST") && System.currentTimeMillis() < deadline);
        assertFalse(list.contains("REGTEST"), list);
    }

    /**
     * Posts the first form on the page with the caller's fields plus _eventId_<event>, whose name
     * picks the flow's next step. The caller's map is copied because it may be immutable. The
     * action is read from HTML, so &amp; is turned back into &: /x?a=1&amp;b=2 becomes /x?a=1&b=2.
     */
    private static HttpResponse<String> flowEvent(HttpResponse<String> page, String event, Map<String, String> fields) throws Exception {
        Matcher action = FLOW_ACTION.matcher(page.body());
        assertTrue(action.find(), page.body());
        Map<String, String> form = new HashMap<>(fields);
        form.put("_eventId_" + event, "");
        return WEB.postForm(action.group(1).replace("&amp;", "&"), form);
    }

    @Test
    @Order(4)
    void wizardPagesRegisterTwoDatabasesIntoAGroupThenUnregisterOneAndRepointTheOther() throws Exception {
        String pgHost = setting("postgresql", "host", "127.0.0.1");
        String pgPort = setting("postgresql", "port", "5432");
        // The process id keeps the names apart between runs on the same servers: pid 4242 gives
        // dpareg4242, with roles dpareg4242_pg and dpareg4242_pg2.
        String monitoringUser = "dpareg" + ProcessHandle.current().pid();
        String monitoringPassword = "Mon-" + monitoringUser;
        String[] pgRoles = { monitoringUser + "_pg", monitoringUser + "_pg2" };
        // Both roles are created before the try, so an unreachable PostgreSQL aborts the test
        // before any cleanup is needed; pg_monitor gives them monitoring rights.
        try (Connection cn = postgres(pgHost, pgPort); Statement st = cn.createStatement()) {
            for (String role : pgRoles) {
                st.execute("CREATE ROLE " + role + " LOGIN PASSWORD 'Pg-" + role + "' IN ROLE pg_monitor");
            }
        }
        try {
            // MariaDB: the type chosen on the page; the administrator creates the monitoring user
            // with its own password once its confirmation matches
            HttpResponse<String> page = WEB.get("/wizard.iwc?action=1");
            assertTrue(page.body().contains("<option value=\"mariadb\">MariaDB</option>"), page.body());
            page = flowEvent(page, "next", Map.of("databaseUniqueId", "mariadb"));
            page = flowEvent(page, "next", Map.of("host", setting("mariadb", "host", "127.0.0.1"), "port", setting("mariadb", "port", "3306"),
                    "adminUser", setting("mariadb", "admin.user", "dpa_ci_admin"), "adminPassword", setting("mariadb", "admin.password", "dpa_ci_admin")));
            // A HashMap, so the confirmation can be changed. The first post sends a mismatching
            // confirmation, which must bring the error back on the same page.
            Map<String, String> user = new HashMap<>(Map.of("igniteUser", monitoringUser, "ignitePassword", monitoringPassword,
                    "confirmIgnitePassword", "Other-" + monitoringUser, "newIgniteUser", "true", "_newIgniteUser", "on", "_useRepoPasswordAsIgnitePassword", "on"));
            page = flowEvent(page, "next", user);
            assertTrue(page.body().contains("The password and its confirmation do not match."), page.body());
            user.put("confirmIgnitePassword", monitoringPassword);
            int mariaDbId = registerThroughTheWizard(flowEvent(page, "next", user), "WIZMARIA");
            // Connecting as the new user proves the wizard created it with the chosen password.
            mariaDb(monitoringUser, monitoringPassword).close();

            // PostgreSQL: the connection page as it comes, the superuser as administrator; the
            // existing monitoring role connects (no administrator registers it)
            page = flowEvent(WEB.get("/wizard.iwc?action=1"), "next", Map.of("databaseUniqueId", "postgresql"));
            String pgPassword = "Pg-" + pgRoles[0];
            // Starts from what the page would send untouched, then overrides the connection
            // fields.
            Map<String, String> connection = pageDefaults(page);
            connection.putAll(Map.of("host", pgHost, "port", pgPort, "existingDatabaseName", "postgres", "adminUser", setting("postgresql", "user", "dpa_ci"),
                    "adminPassword", setting("postgresql", "password", "dpa_ci"), "igniteUser", pgRoles[0], "ignitePassword", pgPassword));
            page = flowEvent(page, "next", connection);
            page = flowEvent(page, "next", Map.of("igniteUser", pgRoles[0], "ignitePassword", pgPassword, "confirmIgnitePassword", pgPassword,
                    "_newIgniteUser", "on", "_useRepoPasswordAsIgnitePassword", "on"));
            int pgId = registerThroughTheWizard(page, "WIZPG");

            // both ungrouped databases join one group and are listed in it
            HttpResponse<String> saved = WEB.postForm("/ajxDatabaseGroup.iwc", Map.of("action", "2", "groupName", "WIZGROUP", "dbs", mariaDbId + "!99" + pgId));
            Matcher group = Pattern.compile("\\|99(\\d+)!992!99WIZGROUP!99GRP").matcher(saved.body());
            assertTrue(group.find(), saved.body());
            String members = WEB.get("/ajxDatabaseGroup.iwc?action=1&dbGroup_id=" + group.group(1)).body();
            // Each member's record must start with its id and display name.
            assertTrue(members.contains("|99" + mariaDbId + "!99WIZMARIA!99!99!991") && members.contains("|99" + pgId + "!99WIZPG!99!99!991"), members);

            // the collector builds their monitors on its next cycle (held by the licence check)
            Pattern monitors = Pattern.compile("\"name\":\"WIZ(MARIA|PG)\"[^}]*\"monitoringState\":\"START_NO_LICENSE\"");
            String listed = "";
            long deadline = System.currentTimeMillis() + 60_000;
            while (monitors.matcher(listed).results().count() < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(1_000);
                listed = WEB.rest("GET", "/databases", null).body();
            }
            assertEquals(2, monitors.matcher(listed).results().count(), listed);

            // MariaDB unregistered, its monitoring user removed from the server: a wrong
            // administrator password is a failed connection on the page, then the right one
            page = flowEvent(WEB.get("/wizard.iwc?action=2"), "next", Map.of("monitoredDatabaseId", String.valueOf(mariaDbId)));
            // A HashMap, so only the administrator password changes between the failed post and
            // the accepted one.
            Map<String, String> remove = new HashMap<>(Map.of("removeIgniteUser", "true", "_removeIgniteUser", "on", "_removeDatabaseObjects", "on",
                    "adminUser", setting("mariadb", "admin.user", "dpa_ci_admin"), "adminPassword", "Wrong-" + monitoringPassword));
            page = flowEvent(page, "next", remove);
            assertTrue(page.body().contains("Connection failed: Invalid user and/or password"), page.body());
            remove.put("adminPassword", setting("mariadb", "admin.password", "dpa_ci_admin"));
            page = flowEvent(page, "next", remove);
            // The unregistration runs as a wizard activity; awaitWizardActivity returns its final
            // status page.
            page = awaitWizardActivity(flowEvent(page, "unregister", Map.of()));
            assertTrue(page.body().contains("Completed: Database instance [WIZMARIA] has been unregistered."), page.body());
            // mysql.user has a row per host for the user, so 0 means every account of it was
            // removed.
            assertEquals(0, mariaDbAccounts(monitoringUser));

            // PostgreSQL repointed to the other monitoring role
            page = flowEvent(WEB.get("/wizard.iwc?action=3"), "next", Map.of("monitoredDatabaseId", String.valueOf(pgId)));
            assertTrue(page.body().contains("value=\"" + pgRoles[0] + "\""), page.body());
            page = flowEvent(page, "next", Map.of("host", pgHost, "port", pgPort, "existingDatabaseName", "postgres",
                    "igniteUser", pgRoles[1], "ignitePassword", "Pg-" + pgRoles[1]));
            // The review page must offer the repoint event before it is sent.
            assertTrue(page.body().contains("_eventId_repoint"), page.body());
            page = awaitWizardActivity(flowEvent(page, "repoint", Map.of()));
            assertTrue(page.body().contains("connection information has been updated"), page.body());
            listed = WEB.rest("GET", "/databases", null).body();
            // The listing must now give the second role as WIZPG's monitoring user.
            assertTrue(Pattern.compile("\"name\":\"WIZPG\"[^}]*\"monitoringUserName\":\"" + pgRoles[1] + "\"").matcher(listed).find(), listed);
        } finally {
            // Runs whatever the outcome. IF EXISTS keeps the cleanup from failing on accounts that
            // were never created or were already removed, and the user is dropped for both the
            // localhost and the % host.
            try (Connection cn = postgres(pgHost, pgPort); Statement st = cn.createStatement()) {
                for (String role : pgRoles) {
                    st.execute("DROP ROLE IF EXISTS " + role);
                }
            }
            try (Connection cn = mariaDb(WEB.getRepositoryUser(), WEB.getRepositoryPassword()); Statement st = cn.createStatement()) {
                st.execute("DROP USER IF EXISTS '" + monitoringUser + "'@'localhost', '" + monitoringUser + "'@'%'");
            }
        }
    }

    /**
     * What a browser sends of a page's own inputs as they come: its hidden fields and ticked boxes
     * (postForm adds the CSRF token).
     */
    private static Map<String, String> pageDefaults(HttpResponse<String> page) {
        // Matches input tags that are hidden or ticked. Name and value are searched separately
        // inside the tag, so attribute order does not matter. Tags without a value are skipped, as
        // is _csrf. A repeated name keeps its last value.
        Map<String, String> fields = new HashMap<>();
        Matcher input = Pattern.compile("<input ([^>]*(type=\"hidden\"|checked)[^>]*)>").matcher(page.body());
        while (input.find()) {
            Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(input.group(1));
            Matcher value = Pattern.compile("value=\"([^\"]*)\"").matcher(input.group(1));
            if (name.find() && value.find() && !name.group(1).equals("_csrf")) {
                fields.put(name.group(1), value.group(1));
            }
        }
        return fields;
    }

    /**
     * Registers from the wizard's review page and follows the activity to its end.
     *
     * @return the id of the registered database
     */
    private static int registerThroughTheWizard(HttpResponse<String> review, String displayName) throws Exception {
        // Sends register with the display name, then waits for the activity to end. The id is then
        // looked up in the database list, where the pattern expects "id" to come right before
        // "name".
        HttpResponse<String> page = awaitWizardActivity(flowEvent(review, "register", Map.of("displayName", displayName)));
        assertTrue(page.body().contains("Database instance [" + displayName + "] has been registered for monitoring"), page.body());
        String listed = WEB.rest("GET", "/databases", null).body();
        Matcher id = Pattern.compile("\"id\":(\\d+),\"name\":\"" + displayName + "\"").matcher(listed);
        assertTrue(id.find(), listed);
        return Integer.parseInt(id.group(1));
    }

    /**
     * Refreshes a wizard's status page until its activity ends, then returns the last status page
     * and leaves the wizard.
     */
    private static HttpResponse<String> awaitWizardActivity(HttpResponse<String> page) throws Exception {
        // Stops at the first page without a refresh link or after 60 s. A finish link must then be
        // present, and the page returned is the status page from before finish was followed.
        long deadline = System.currentTimeMillis() + 60_000;
        Matcher refresh;
        while ((refresh = WIZARD_REFRESH.matcher(page.body())).find() && System.currentTimeMillis() < deadline) {
            Thread.sleep(1_000);
            page = WEB.get(refresh.group(1).replace("&amp;", "&"));
        }
        Matcher finish = WIZARD_FINISH.matcher(page.body());
        assertTrue(finish.find(), page.body());
        WEB.get(finish.group(1).replace("&amp;", "&"));
        return page;
    }

    /**
     * The accounts of the user on the MariaDB server.
     */
    private static int mariaDbAccounts(String user) throws Exception {
        // Counts the user's rows across all hosts, read as the repository user.
        try (Connection cn = mariaDb(WEB.getRepositoryUser(), WEB.getRepositoryPassword());
             PreparedStatement st = cn.prepareStatement("SELECT COUNT(*) FROM mysql.user WHERE user = ?")) {
            st.setString(1, user);
            try (ResultSet rs = st.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    private static Connection mariaDb(String user, String password) throws Exception {
        Properties credentials = new Properties();
        credentials.setProperty("user", user);
        credentials.setProperty("password", password);
        // the driver itself, as WebAppTestSupport does
        return new org.mariadb.jdbc.Driver().connect("jdbc:mariadb://" + setting("mariadb", "host", "127.0.0.1") + ":"
                + setting("mariadb", "port", "3306") + "/", credentials);
    }

    /**
     * connectTimeout=3 limits the wait to 3 s. A failure aborts the test as skipped;
     * Assumptions.abort throws, so the return after it is never reached.
     */
    private static Connection postgres(String host, String port) {
        try {
            return DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/postgres?connectTimeout=3",
                    setting("postgresql", "user", "dpa_ci"), setting("postgresql", "password", "dpa_ci"));
        } catch (Exception e) {
            Assumptions.abort("No PostgreSQL reachable at " + host + ":" + port + ": " + e);
            return null;
        }
    }

    /**
     * dpa.test.&lt;server&gt;.&lt;name&gt;, else env DPA_TEST_&lt;SERVER&gt;_&lt;NAME&gt; (dots as underscores).
     */
    private static String setting(String server, String name, String defaultValue) {
        // For example, setting("mariadb", "admin.user", d) reads dpa.test.mariadb.admin.user, then
        // DPA_TEST_MARIADB_ADMIN_USER, then d.
        String value = System.getProperty("dpa.test." + server + "." + name);
        if (value == null) {
            value = System.getenv(("DPA_TEST_" + server + "_" + name).toUpperCase().replace('.', '_'));
        }
        return value != null ? value : defaultValue;
    }

    @Test
    @Order(5)
    void massRegistrationRegistersTheServerFileDatabases() throws Exception {
        // the server's file: registration/massreg.csv beside the class path's idc folder
        File idc = new File(RegistrationJobsTest.class.getResource("/idc/repo.properties").toURI()).getParentFile();
        File file = new File(new File(idc.getParentFile(), "registration"), "massreg.csv");
        file.getParentFile().mkdirs();
        // A header line and one MariaDB row with the repository credentials, whose last column N
        // asks for no new monitoring user.
        Files.writeString(file.toPath(), "Database Type,Display Name,Server,Port,Monitoring User,Monitoring User Password,Create Monitoring User (Y/N)\n"
                + "MariaDB,MASSREG,127.0.0.1,3306," + WEB.getRepositoryUser() + "," + WEB.getRepositoryPassword() + ",N\n");
        try {
            // After action=3 the state must reach PRE_REGISTRATION_FINISHED with MASSREG listed.
            // Only then is action=4 sent, which must lead to REGISTRATION_FINISHED.
            WEB.get("/massRegistration.reg?action=3");
            assertTrue(awaitMassRegistrationState("PRE_REGISTRATION_FINISHED").contains("MASSREG"));
            WEB.get("/massRegistration.reg?action=4");
            String finished = awaitMassRegistrationState("REGISTRATION_FINISHED");
            assertTrue(finished.contains("id=\"registered\""), finished);
        } finally {
            // The file is removed even when the waits fail.
            Files.deleteIfExists(file.toPath());
        }
        HttpResponse<String> listed = WEB.rest("GET", "/databases", null);
        assertTrue(listed.body().contains("\"name\":\"MASSREG\""), listed.body());
        // A final action=6 post must answer "done".
        assertEquals("done", WEB.postForm("/massRegistration.reg", Map.of("action", "6")).body().trim());
    }

    /**
     * Polls the page once a second for up to 60 s until its state span shows the wanted state, and
     * returns that page.
     */
    private static String awaitMassRegistrationState(String state) throws Exception {
        String page = "";
        long deadline = System.currentTimeMillis() + 60_000;
        while (!page.contains("<span id=\"state\">" + state + "</span>") && System.currentTimeMillis() < deadline) {
            Thread.sleep(1_000);
            page = WEB.get("/massRegistration.reg").body();
        }
        assertTrue(page.contains("<span id=\"state\">" + state + "</span>"), page);
        return page;
    }

    @Test
    @Order(6)
    void registrationPagesRender() throws Exception {
        HttpResponse<String> massRegistration = WEB.get("/massRegistration.reg");
        assertEquals(200, massRegistration.statusCode(), massRegistration.body());
        assertTrue(massRegistration.body().contains("uploadForm"), massRegistration.body());
        HttpResponse<String> template = WEB.get("/massRegistration.reg?action=11");
        assertEquals(200, template.statusCode(), template.body());
        // Both virtualization pages must answer 200 with a whole form.
        for (String page : new String[] {"/vSphereRegistration.iwc?action=1", "/vSphereUnregister.iwc?action=1"}) {
            HttpResponse<String> rendered = WEB.get(page);
            assertEquals(200, rendered.statusCode(), page + "\n" + rendered.body());
            assertTrue(rendered.body().contains("</form>"), page + "\n" + rendered.body());
        }
    }

    @Test
    @Order(7)
    void centralServerReadsPropertiesWithoutCredentials() throws Exception {
        // Sent without credentials: the properties call must answer with the public key while the
        // summary call is refused with 401.
        HttpResponse<String> properties = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(WEB.getBaseUrl() + "/ws/rest/properties")).header("Accept", "application/json").build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, properties.statusCode(), properties.body());
        assertTrue(properties.body().contains("\"public.key\""), properties.body());
        HttpResponse<String> summary = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(WEB.getBaseUrl() + "/ws/rest/summary")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(401, summary.statusCode());
    }

    @Test
    @Order(8)
    void platformIntegrationUserQueriesTheInformationService() throws Exception {
        String query = "{\"query\":\"SELECT Name, Type FROM Orion.DPA.DatabaseInstance ORDER BY Name\"}";
        HttpResponse<String> owner = swis("/Query", WEB.getRepositoryUser(), WEB.getRepositoryPassword(), query);
        // The repository owner cannot query the information service before the integration exists.
        assertEquals(403, owner.statusCode(), owner.body());

        // the administrator starts the integration: the platform's service user and the credential to call it with
        HttpResponse<String> account = swis("/Invoke/Orion.DPA.Integration/createServiceUserAccount", WEB.getRepositoryUser(),
                WEB.getRepositoryPassword(), "[\"orionsvc\",\"Orion2024x\",\"Orion\",\"orion.example.com\",\"https://orion.example.com\"]");
        assertEquals(200, account.statusCode(), account.body());
        assertTrue(account.body().contains("\"UserName\":\"DPAServiceUser_"), account.body());
        assertTrue((Boolean) ManagementFactory.getPlatformMBeanServer().getAttribute(
                new ObjectName("com.zaltadex.iwc:type=OrionIntegration"), "OrionIntegrationMode"));

        // The credentials given when the integration was created now open the query, and the
        // result includes MASSREG from test 5.
        HttpResponse<String> databases = swis("/Query", "orionsvc", "Orion2024x", query);
        assertEquals(200, databases.statusCode(), databases.body());
        assertTrue(databases.body().contains("{\"Name\":\"MASSREG\",\"Type\":\"MariaDB\"}"), databases.body());
        // a platform SSO token is only accepted for a finished integration
        assertEquals(403, WEB.get("/main.iwc?token=t&orionUrl=orion.example.com").statusCode());
    }

    private static HttpResponse<String> swis(String path, String user, String password, String json) throws Exception {
        // Basic authentication: user:password encoded in UTF-8, then base64.
        String basic = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(WEB.getBaseUrl() + "/v3/Json" + path))
                .header("Authorization", "Basic " + basic).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    @Order(9)
    void platformSubscriptionIsSentTheRegisteredDatabase() throws Exception {
        // The receiver listens on loopback on a port the system picks. Each request body is queued
        // for the test, and each request gets 204 with no body (length -1).
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
        try {
            // %s takes the subscription query; the endpoint is the receiver's own port.
            String subscription = "{\"EndpointAddress\":\"http://127.0.0.1:" + receiver.getAddress().getPort() + "/\",\"Query\":\"%s\","
                    + "\"DataFormat\":\"Json\",\"CredentialType\":\"None\",\"Binding\":\"Http\",\"Tags\":[\"regtest\"]}";
            // A query ending at WHEN has no condition and must be refused with 400.
            HttpResponse<String> unreadable = swis("/Create/System.Subscription", "orionsvc", "Orion2024x",
                    String.format(subscription, "SUBSCRIBE System.InstanceCreated WHEN"));
            assertEquals(400, unreadable.statusCode(), unreadable.body());
            // A read-only user is created only to show that it may not subscribe (403).
            assertEquals(201, WEB.rest("POST", "/users", "{\"name\":\"regreader\",\"password\":\"Reader2024x\",\"role\":\"READ_ONLY\"}").statusCode());
            String query = String.format(subscription, "SUBSCRIBE System.InstanceCreated WHEN SourceInstanceType = 'Orion.DPA.DatabaseInstance'");
            HttpResponse<String> readOnly = swis("/Create/System.Subscription", "regreader", "Reader2024x", query);
            assertEquals(403, readOnly.statusCode(), readOnly.body());
            HttpResponse<String> created = swis("/Create/System.Subscription", "orionsvc", "Orion2024x", query);
            // Success is 200 with a body starting with the new subscription's id.
            assertTrue(created.statusCode() == 200 && created.body().startsWith("\"System.Subscription/Id="), created.body());

            // Registered with the repository's host and port from WEB, so the new database gets a
            // fresh id that the indication must carry.
            HttpResponse<String> registered = WEB.rest("POST", "/nova/databases/register", "{\"databaseType\":\"MARIADB\",\"hostname\":\"" + WEB.getRepositoryHost()
                    + "\",\"port\":" + WEB.getRepositoryPort() + ",\"monitoringUser\":\"" + WEB.getRepositoryUser() + "\",\"monitoringPassword\":\"" + WEB.getRepositoryPassword()
                    + "\",\"displayName\":\"SUBTEST\"}");
            Matcher id = Pattern.compile("\"data\":(\\d+)").matcher(registered.body());
            assertTrue(id.find(), registered.body());
            // the change broker delivers each 30 s
            String notification = received.poll(180, TimeUnit.SECONDS);
            assertNotNull(notification);
            assertTrue(notification.contains("\"IndicationType\":\"System.InstanceCreated\"")
                    && notification.contains("\"DatabaseInstanceID\":\"" + id.group(1) + "\""), notification);
        } finally {
            // Stops the receiver at once, whatever the test's outcome.
            receiver.stop(0);
        }
    }

    @Test
    @Order(10)
    void virtualizationServerIsRegisteredWithItsInventory() throws Exception {
        HttpsServer sdk = VSphereSdkStandIn.start(0, Path.of("stubs/vsphere/vsphere-standin.xml"));
        try {
            Map<String, String> form = new HashMap<>(Map.of("action", "2", "serverName", "localhost",
                    "serverPort", String.valueOf(sdk.getAddress().getPort()), "userName", "administrator@vsphere.local", "password", "wrong"));
            WEB.get("/vSphereRegistration.iwc?action=1");
            HttpResponse<String> refused = WEB.postForm("/vSphereRegistration.iwc", form);
            // A wrong password must be refused with an error reply before the right one is tried.
            assertTrue(refused.body().startsWith("err|99Invalid username and/or password."), refused.body());

            form.put("password", "Standin-1");
            HttpResponse<String> registered = WEB.postForm("/vSphereRegistration.iwc", form);
            assertTrue(registered.body().startsWith("html|99success"), registered.body());

            // the inventory read from the server is the one the VM list shows from the repository
            String vms = WEB.get("/linkToVm.iwc").body();
            // Each VM, address and cluster cell must appear in the listing.
            for (String entity : new String[] {"<td>db-vm-01</td><td>db-vm-01.lab.example</td>", "<td>192.0.2.22 </td>",
                    "<td>web-vm-01</td>", "<td>Cluster-A</td><td>vcenter-standin</td>"}) {
                assertTrue(vms.contains(entity), entity + "\n" + vms);
            }
        } finally {
            sdk.stop(0);
        }
    }
}
