package com.zaltadex.iwc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.time.Duration;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

/**
 * Starts the web application in an embedded Tomcat 9 with the real web.xml and Spring contexts,
 * with an empty repo.properties on the system class path (a fresh install): the first request
 * goes through LoginFilter to the setup wizard, whose menu leads to repository creation; the REST
 * creation makes the repository before anyone signs in, and its owner then signs in.
 */
class WebAppStartTest {

    @Test
    void firstRequestWithoutRepositoryLeadsToSetupWizard() throws Exception {
        String host = Objects.requireNonNullElse(System.getenv("DPA_TEST_MARIADB_HOST"), "127.0.0.1");
        String port = Objects.requireNonNullElse(System.getenv("DPA_TEST_MARIADB_PORT"), "3306");
        String user = Objects.requireNonNullElse(System.getenv("DPA_TEST_MARIADB_USER"), "dpa_ci");
        String password = Objects.requireNonNullElse(System.getenv("DPA_TEST_MARIADB_PASSWORD"), "dpa_ci");
        // The pid in the name keeps test JVMs sharing one MariaDB server from dropping each
        // other's database.
        String database = "dpa_test_start_" + ProcessHandle.current().pid();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(0);
        // In embedded Tomcat 9, getConnector creates the default connector. Port 0 makes it bind a
        // free port, read back later with getLocalPort.
        tomcat.getConnector();
        Context context = tomcat.addWebapp("/iwc", new File("src/main/webapp").getAbsolutePath());
        // Classes and idc/repo.properties resolve from the test class path.
        context.setParentClassLoader(getClass().getClassLoader());
        ((StandardJarScanner) context.getJarScanner()).setScanManifest(false);
        tomcat.start();
        try {
            assertTrue(context.getState().isAvailable(), "web application started");
            long deadline = System.currentTimeMillis() + 60_000;
            // The collector runs in this JVM, so its state is read directly. The loop polls every
            // 200 ms for up to 60 s.
            while (IDCStateProviderService.getState() != IDCState.NO_REPOSITORY && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            assertEquals(IDCState.NO_REPOSITORY, IDCStateProviderService.getState());

            // The cookie manager keeps the session, which the CSRF token belongs to. Following
            // redirects lets the response URI show where LoginFilter led.
            HttpClient client = HttpClient.newBuilder()
                    .cookieHandler(new CookieManager())
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();
            String base = "http://localhost:" + tomcat.getConnector().getLocalPort();

            HttpResponse<String> menu = client.send(HttpRequest.newBuilder(URI.create(base + "/iwc/")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, menu.statusCode());
            assertTrue(menu.uri().toString().contains("/iwc/idcwizard.idc"), menu.uri().toString());
            Matcher link = Pattern.compile("id=\"create\" href=\"([^\"]+)\"").matcher(menu.body());
            assertTrue(link.find(), menu.body());

            HttpResponse<String> create = client.send(
                    HttpRequest.newBuilder(URI.create(base + link.group(1).replace("&amp;", "&"))).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, create.statusCode());
            assertTrue(create.body().contains("name=\"_eventId_create\""), create.body());

            // the wizard's own check refuses a MariaDB server for a MySQL repository, with its message
            Matcher action = Pattern.compile("action=\"([^\"]+)\" method=\"post\"").matcher(create.body());
            Matcher csrf = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"").matcher(create.body());
            assertTrue(action.find() && csrf.find(), create.body());
            // The form asks for MySQL on a MariaDB server, so the wizard is expected to refuse it.
            String form = "_csrf=" + csrf.group(1) + "&_eventId_create=Create&databaseType=MySQL&host=" + host + "&port=" + port
                    + "&adminUser=" + user + "&adminPassword=" + password + "&newDatabaseName=dpa_wizard&igniteUser=dpa_wizard&ignitePassword=Dpa_wizard1";
            HttpResponse<String> progress = client.send(HttpRequest.newBuilder(URI.create(base + action.group(1).replace("&amp;", "&")))
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                    HttpResponse.BodyHandlers.ofString());
            // The loop refreshes up to 60 times, 500 ms apart (about 30 s), until the page shows
            // "Finish". The flow URL already has a query, hence the &.
            for (int i = 0; i < 60 && !progress.body().contains("Finish"); i++) {
                Thread.sleep(500);
                progress = client.send(HttpRequest.newBuilder(URI.create(progress.uri() + "&_eventId=refresh")).build(),
                        HttpResponse.BodyHandlers.ofString());
            }
            assertTrue(progress.body().contains("The database server is not of the chosen type MySQL"), progress.body());

            // the REST creation does it before anyone can sign in, with the page's CSRF token; then the repository owner signs in
            String json = "{\"databaseType\":\"MYSQL\",\"hostName\":\"" + host + "\",\"port\":" + port + ",\"database\":\"" + database
                    + "\",\"repositoryUser\":\"" + user + "\",\"repositoryPassword\":\"" + password + "\",\"contactEmail\":\"dba@example.com\"}";
            // The REST creation fills a database that already exists, so it is made here first.
            jdbc(host, port, user, password, "CREATE DATABASE " + database);
            // The CSRF token from the wizard page is valid because the same session is still used.
            HttpResponse<String> created = client.send(HttpRequest.newBuilder(URI.create(base + "/iwc/rest/repository/create"))
                    .header("Content-Type", "application/json").header("X-CSRF-TOKEN", csrf.group(1))
                    .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, created.statusCode(), created.body());
            assertTrue(created.body().contains("\"result\":\"SUCCESS\""), created.body());
            deadline = System.currentTimeMillis() + 120_000;
            while (IDCStateProviderService.getState() != IDCState.STARTED && System.currentTimeMillis() < deadline) {
                Thread.sleep(250);
            }
            assertEquals(IDCState.STARTED, IDCStateProviderService.getState());
            // The same request, once a repository exists, must be refused.
            HttpResponse<String> again = client.send(HttpRequest.newBuilder(URI.create(base + "/iwc/rest/repository/create"))
                    .header("Content-Type", "application/json").header("X-CSRF-TOKEN", csrf.group(1))
                    .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
            assertTrue(again.body().contains("A repository has already been created"), again.body());

            // The login page gives a fresh CSRF token for the sign-in form.
            HttpResponse<String> login = client.send(HttpRequest.newBuilder(URI.create(base + "/iwc/login.iwc")).build(), HttpResponse.BodyHandlers.ofString());
            Matcher loginCsrf = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"").matcher(login.body());
            assertTrue(loginCsrf.find(), login.body());
            HttpResponse<String> main = client.send(HttpRequest.newBuilder(URI.create(base + "/iwc/login.iwc"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("user=" + user + "&password=" + password + "&_csrf=" + loginCsrf.group(1))).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Landing on main.iwc after the redirect means the sign-in succeeded.
            assertTrue(main.uri().toString().endsWith("/iwc/main.iwc"), main.uri() + " " + main.body());
        } finally {
            // Tomcat is stopped before the database is dropped. The inner finally resets
            // repo.properties and the licence store even when the drop fails.
            tomcat.stop();
            tomcat.destroy();
            try {
                jdbc(host, port, user, password, "DROP DATABASE IF EXISTS " + database);
            } finally {
                // a fresh installation again for the next test JVM
                URL repoProperties = getClass().getClassLoader().getResource("idc/repo.properties");
                // An empty repo.properties is what a fresh install looks like. The licensing
                // folder sits two levels above repo.properties, beside idc/.
                Files.write(Paths.get(repoProperties.toURI()), new byte[0]);
                FileSystemUtils.deleteRecursively(new File(new File(repoProperties.toURI()).getParentFile().getParentFile(), "licensing"));
            }
        }
    }

    /**
     * This uses the driver object directly, since the web application deregisters the JDBC drivers
     * when it stops, and the cleanup below runs after that.
     */
    private static void jdbc(String host, String port, String user, String password, String sql) throws Exception {
        Properties credentials = new Properties();
        credentials.setProperty("user", user);
        credentials.setProperty("password", password);
        try (Connection cn = new org.mariadb.jdbc.Driver().connect("jdbc:mysql://" + host + ":" + port + "/", credentials);
             Statement st = cn.createStatement()) {
            st.execute(sql);
        }
    }
}
