/*
 * Opens the admin pages of one web application that starts straight to STARTED and signs in as the
 * repository owner before the first test. The page helper asserts a 200 status and a marker such
 * as a heading, and returns the body for more checks. The tests share the one session, so a test
 * that signs in as another user signs the owner back in afterwards. One test waits for the
 * collector to write log entries. Another sets a repository option that the query tool then
 * reports.
 */
package com.zaltadex.iwc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.ignite.common.idcstate.IDCState;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The admin pages (*.iwc) through the wired web application on a new repository, signed in as
 * the repository owner: each page opens from its own view and its main action works.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminPagesTest {

    private static final WebAppTestSupport WEB = new WebAppTestSupport("adminpages");

    @BeforeAll
    static void startAndSignIn() throws Exception {
        // With no extra properties, no EULA or setup comes before STARTED.
        WEB.start(Map.of(), IDCState.STARTED);
        // Every test below relies on this owner session.
        WEB.login(WEB.getRepositoryUser(), WEB.getRepositoryPassword());
    }

    @AfterAll
    static void stop() throws Exception {
        WEB.stop();
    }

    /**
     * A redirect is followed, so landing on a login or error page fails the marker check rather
     * than the status check.
     */
    private static String page(String path, String heading) throws Exception {
        HttpResponse<String> response = WEB.get(path);
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains(heading), response.body());
        return response.body();
    }

    @Test
    @Order(1)
    void createdUserSignsIn() throws Exception {
        page("/userAdministration.iwc?action=3&addType=0", "<h2>Add user</h2>");
        HttpResponse<String> saved = WEB.postForm("/userAdministration.iwc",
                Map.of("action", "5", "userName", "analyst", "ep", "Analyst2024", "role", "1", "permissions", ""));
        assertEquals("html|99success", saved.body());
        assertTrue(page("/userAdministration.iwc?action=1", "<h2>Users</h2>").contains("<td>analyst</td>"));
        // The current users page lists the owner signed in before the tests.
        assertTrue(page("/currentUsers.iwc", "<h2>Current users</h2>").contains("<td>" + WEB.getRepositoryUser() + "</td>"));

        try {
            // Signing in as the new user replaces the owner in the shared session.
            HttpResponse<String> signedIn = WEB.login("analyst", "Analyst2024");
            assertTrue(signedIn.uri().getPath().endsWith("/main.iwc"), signedIn.uri().toString());
            HttpResponse<String> userInfo = WEB.rest("GET", "/user-info", null);
            // The new user is not the repository owner.
            assertTrue(userInfo.body().contains("\"isRepositoryOwner\":false"), userInfo.body());
            // a read-only user manages no users
            assertTrue(page("/userAdministration.iwc?action=1", "id=\"error_desc\"").contains("InsufficientRepositoryPrivileges"));
        } finally {
            // This runs even when an assertion fails, so later tests still act as the owner.
            WEB.login(WEB.getRepositoryUser(), WEB.getRepositoryPassword());
        }
    }

    @Test
    @Order(2)
    void repositoryLogListsEntriesAndTheirDetails() throws Exception {
        // the collector writes its events to the repository's log as it runs
        String log = page("/log.iwc?type=0", "<h2>Repository log</h2>");
        // The test polls every 2 seconds for up to 120 seconds until an entry with a data-id
        // appears, because a new repository may have none yet.
        for (long deadline = System.currentTimeMillis() + 120_000; !log.contains("data-id=") && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(2000);
            log = page("/log.iwc?type=0", "<h2>Repository log</h2>");
        }
        Matcher entry = Pattern.compile("data-id=\"(\\d+)\"").matcher(log);
        assertTrue(entry.find(), log);
        // The test asks for the details of the first entry found, and a reply starting with
        // html|99 is the success form.
        HttpResponse<String> detail = WEB.postForm("/ajxLogDetail.iwc", Map.of("log_id", entry.group(1), "logTime", "now"));
        assertTrue(detail.body().startsWith("html|99"), detail.body());
        // An unparsable purge date is answered in the body with err|99, not as an HTTP error.
        assertTrue(WEB.postForm("/ajxPurgeLog.iwc", Map.of("date", "not a date")).body().startsWith("err|99"));
        page("/logViewer.iwc", "<h2>Server logs</h2>");
    }

    @Test
    @Order(3)
    void setLoggerChangesALoggerLevel() throws Exception {
        HttpResponse<String> set = WEB.get("/setLogger.iwc?logger=com.zaltadex.iwc.logs&level=DEBUG");
        assertEquals("The logger 'com.zaltadex.iwc.logs' has been set to level DEBUG", set.body());
        // Reading the level back from Log4j shows that the page changed the live configuration.
        assertEquals(Level.DEBUG, LogManager.getLogger("com.zaltadex.iwc.logs").getLevel());
        // A component name sets a group of loggers at once, and an unknown name is reported in the
        // body.
        assertEquals("The loggers for the component 'mail' have been set to level WARN", WEB.get("/setLogger.iwc?component=mail&level=WARN").body());
        assertEquals("There was no logging component of name 'none' found", WEB.get("/setLogger.iwc?component=none&level=WARN").body());
    }

    @Test
    @Order(4)
    void queryToolRunsQueriesOnTheRepositoryWithTheOptionsRowLimit() throws Exception {
        // The option is looked for in the list shown with showHidden=true.
        page("/databaseOptions.iwc?showHidden=true", "data-name=\"QUERY_TOOL_MAX_ROWS\"");
        // The option is set for id -1, the same id the query tool uses for the repository below.
        HttpResponse<String> option = WEB.postForm("/databaseOptions.iwc?f=uo",
                Map.of("id", "-1", "optionType", "database", "optionName", "QUERY_TOOL_MAX_ROWS", "optionValue", "400"));
        assertEquals("success", option.body());

        assertTrue(page("/repositoryQuery.iwc", "<h2>Query tool</h2>").contains("At most 400 rows"));
        // Two statements separated by a semicolon run in one request. The first returns the
        // ARTIFACT column, and the second names a missing table.
        HttpResponse<String> run = WEB.postForm("/repositoryQuery.iwc",
                Map.of("database", "-1", "sub", "1", "queries", "select ARTIFACT from CON_VERSION where ARTIFACT = 'REPOVERSION'; select * from NO_SUCH_TABLE"));
        assertTrue(run.body().contains("<th>ARTIFACT</th>") && run.body().contains("<td>REPOVERSION</td>"), run.body());
        // The failing statement gives an SQL message on the page instead of failing the whole
        // request.
        assertTrue(run.body().contains("class=\"sqlMessage\">"), run.body());
    }

    @Test
    @Order(5)
    void licencePagesShowTheRefusingState() throws Exception {
        // With no licences installed, the manager shows its noLicenses element, and a sync answers
        // error|99.
        assertTrue(page("/licenseManager.iwc", "<h2>Licences</h2>").contains("id=\"noLicenses\""));
        assertTrue(WEB.postForm("/licenseManager.iwc", Map.of("action", "sync")).body().startsWith("error|99"));
        page("/licenseActivation.iwc", "<h2>Activate licences</h2>");
        // An online activation for a made-up product code must show an activation error and no
        // success message.
        HttpResponse<String> online = WEB.postForm("/licenseActivation.iwc", Map.of("at", "1", "action", "1",
                "dpact1Product", "0000-0000", "dpact1AmtType", "all", "contactName", "dba", "contactEmail", "dba@example.com"));
        assertTrue(online.body().contains("class=\"activateError\"") && !online.body().contains("class=\"activateSuccess\""), online.body());
        // The link helper redirects page=licenseManager to the licence manager page.
        assertTrue(WEB.get("/iwcLinks.iwc?page=licenseManager").uri().getPath().endsWith("/licenseManager.iwc"));
    }

    @Test
    @Order(6)
    void securityAndDisplayOptionsPages() throws Exception {
        assertTrue(page("/securityConfiguration.iwc", "<h2>Security</h2>").contains("value=\"AES256\""));
        assertTrue(page("/displayOptions.iwc", "<h2>Display options</h2>").contains("id=\"testChart\""));
        // Action 1 with a font name returns a PNG image rather than a page.
        HttpResponse<String> chart = WEB.get("/displayOptions.iwc?action=1&font=Dialog");
        assertTrue(chart.headers().firstValue("Content-Type").orElse("").startsWith("image/png"));
    }

    @Test
    @Order(7)
    void utilityPages() throws Exception {
        // The literals 5 and 'x' both become ? in the normalized text.
        HttpResponse<String> normalized = WEB.postForm("/mysqlNormalizerUtil.iwc", Map.of("sqlText", "SELECT * FROM t WHERE a = 5 AND b = 'x'"));
        assertTrue(normalized.body().contains("WHERE a = ? AND b = ?"), normalized.body());
        // The escapes are sent as backslash text and must come back converted to the characters
        // AB.
        HttpResponse<String> unicode = WEB.postForm("/unicodeUtil.iwc", Map.of("unicodeText", "\\u0041\\u0042"));
        assertTrue(unicode.body().contains("<pre id=\"convertedUnicodeText\">AB</pre>"), unicode.body());
        // These last two pages only need to open with their marker.
        page("/ajxTest.iwc", "id=\"iwcTest\"");
        page("/accessDenied.iwc", "<h2>Access denied</h2>");
    }
}
