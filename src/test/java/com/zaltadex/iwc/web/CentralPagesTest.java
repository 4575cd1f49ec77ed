/*
 * Drives the central pages of the running web application over HTTP with one signed-in session,
 * and the three tests must run in their set order because each builds on the one before. The first
 * sees the starting list of servers, the second adds a branch server and registers a database, and
 * the third searches for that database. The central server list on disk is deleted before start
 * and after stop, so no earlier run's servers show up.
 */
package com.zaltadex.iwc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.iwc.core.ManagedRepository;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.util.FileSystemUtils;

/**
 * The central server pages (*.cen) through the wired web application, signed in as the repository
 * owner: the list of servers managed centrally starts with this server, a server added there makes
 * this server the central one, whose summaries and database search list this server's database.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CentralPagesTest {

    /**
     * Shared by all tests. The session from the sign-in in startAndSignIn carries across the
     * ordered tests.
     */
    private static final WebAppTestSupport WEB = new WebAppTestSupport("centralpages");

    /**
     * Set in startAndSignIn and deleted again in stop.
     */
    private static File centralDirectory;

    @BeforeAll
    static void startAndSignIn() throws Exception {
        // the servers' list of an earlier run (iwc/central beside the class path's idc/)
        URL idc = CentralPagesTest.class.getClassLoader().getResource("idc/repo.properties");
        // Two getParentFile calls climb from idc/repo.properties to the class path root; for
        // example, .../classes/idc/repo.properties gives .../classes/iwc/central.
        centralDirectory = new File(new File(idc.toURI()).getParentFile().getParentFile(), "iwc/central");
        // Deleted before start, so the first test's list holds only this server.
        FileSystemUtils.deleteRecursively(centralDirectory);
        // The login below needs the application to have started first.
        WEB.start(Map.of(), IDCState.STARTED);
        WEB.login(WEB.getRepositoryUser(), WEB.getRepositoryPassword());
    }

    @AfterAll
    static void stop() throws Exception {
        // The finally block deletes the directory even when stopping throws.
        try {
            WEB.stop();
        } finally {
            FileSystemUtils.deleteRecursively(centralDirectory);
        }
    }

    /**
     * The body is the failure message of both asserts, so a failing page shows its whole content.
     */
    private static String page(String path, String heading) throws Exception {
        HttpResponse<String> response = WEB.get(path);
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains(heading), response.body());
        return response.body();
    }

    @Test
    @Order(1)
    void manageListStartsWithThisServer() throws Exception {
        page("/centralManage.cen", "<h2>Manage servers</h2>");
        String manage = page("/centralManage.cen", "<h2>Manage servers</h2>");
        assertTrue(manage.contains("<td>Central DPA server"), manage);
        // Either message is accepted, since whether this server is central already is not fixed at
        // this point.
        assertTrue(manage.contains("This server is not a central server yet") || manage.contains("This server is the central server."), manage);
    }

    @Test
    @Order(2)
    void addedServerShowsInTheCentralSummaries() throws Exception {
        // An empty id saves a new server. Port 1 is closed, so this server shows among the
        // inactive results checked below.
        HttpResponse<String> saved = WEB.postForm("/updateServer.cen", Map.of("action", "save", "id", "",
                "displayName", "Branch server", "server", "127.0.0.1", "port", "1", "notes", "closed port", "enabled", "true"));
        assertTrue(saved.body().contains("\"result\":\"success\""), saved.body());
        // Once a server is saved, the page names this server as the central one.
        String manage = page("/centralManage.cen", "This server is the central server.");
        assertTrue(manage.contains("<td>Branch server</td>") && manage.contains("<td>closed port</td>"), manage);

        // Registers the repository's own MariaDB as ORDERS1, which the search test looks for by
        // name.
        HttpResponse<String> registered = WEB.rest("POST", "/nova/databases/register", "{\"databaseType\":\"MARIADB\",\"hostname\":\"" + WEB.getRepositoryHost() + "\","
                + "\"port\":" + WEB.getRepositoryPort() + ",\"monitoringUser\":\"" + WEB.getRepositoryUser() + "\",\"monitoringPassword\":\""
                + WEB.getRepositoryPassword() + "\",\"displayName\":\"ORDERS1\"}");
        assertEquals(200, registered.statusCode(), registered.body());
        // behind the licence check, the summary counts the database among the licensed ones
        Object repoManager = WEB.getRootContext().getBean("repoManager");
        // The private field is read by reflection so its licence service can be swapped; this
        // lookup depends on the field name managedRepository.
        Field managedRepository = repoManager.getClass().getDeclaredField("managedRepository");
        managedRepository.setAccessible(true);
        ((ManagedRepository) managedRepository.get(repoManager)).setLicenseService(WEB.licensed());

        page("/central.cen", "<h2>Central</h2>");
        // the summaries the main page loads: this server's (alert status among it) counts its database;
        // the closed port answers with an error, which an administrator sees
        String content = page("/central.cen?action=results&pollId=1&updateCache=false&retryCount=0", "id=\"activeResults\"");
        // Fetches up to 19 more times, 500 ms apart (about 9.5 s), with a rising retryCount. The
        // loop does not fail when it ends; the asserts below fail if results are still pending.
        for (int retry = 1; content.contains("data-pending=\"0\"") == false && retry < 20; retry++) {
            Thread.sleep(500);
            content = page("/central.cen?action=results&pollId=1&updateCache=false&retryCount=" + retry, "id=\"activeResults\"");
        }
        // Matches this server's link followed by a count cell of 1, which is the registered
        // database.
        assertTrue(content.matches("(?s).*<a [^>]*>Central DPA server</a> \\([^)]*\\)</td>\\s*<td>1</td>.*"), content);
        assertTrue(content.contains("id=\"inactiveResults\"") && content.contains("Branch server (127.0.0.1:1)"), content);
    }

    @Test
    @Order(3)
    void searchAnswersWithItsPage() throws Exception {
        // The term orders finds ORDERS1 despite the difference in case. An empty dbType puts no
        // limit on type.
        HttpResponse<String> search = WEB.postForm("/search.cen", Map.of("action", "search", "term", "orders", "dbType", ""));
        assertEquals(200, search.statusCode(), search.body());
        assertTrue(search.body().contains("<span id=\"searchTerm\">orders</span>") && search.body().contains("id=\"searchResults\""), search.body());
        // this server's database found by name
        assertTrue(search.body().contains(">ORDERS1</a>") && search.body().contains("<td>Central DPA server</td>"), search.body());
        // A term with markup characters is answered with an error message instead of results.
        HttpResponse<String> invalid = WEB.postForm("/search.cen", Map.of("action", "search", "term", "<b>", "dbType", ""));
        assertTrue(invalid.body().contains("invalid characters"), invalid.body());
    }
}
