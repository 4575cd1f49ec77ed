package com.zaltadex.iwc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.jupiter.api.Test;

/**
 * Starts the web application in an embedded Tomcat 9 with the real web.xml and Spring contexts,
 * with an empty repo.properties on the system class path (a fresh install): the first request
 * goes through LoginFilter to the setup wizard, whose menu leads to repository creation.
 */
class WebAppStartTest {

    @Test
    void firstRequestWithoutRepositoryLeadsToSetupWizard() throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(0);
        tomcat.getConnector();
        Context context = tomcat.addWebapp("/iwc", new File("src/main/webapp").getAbsolutePath());
        context.setParentClassLoader(getClass().getClassLoader());
        ((StandardJarScanner) context.getJarScanner()).setScanManifest(false);
        tomcat.start();
        try {
            assertTrue(context.getState().isAvailable(), "web application started");
            long deadline = System.currentTimeMillis() + 60_000;
            while (IDCStateProviderService.getState() != IDCState.NO_REPOSITORY && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            assertEquals(IDCState.NO_REPOSITORY, IDCStateProviderService.getState());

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
            String host = Objects.requireNonNullElse(System.getenv("DPA_TEST_MARIADB_HOST"), "127.0.0.1");
            String port = Objects.requireNonNullElse(System.getenv("DPA_TEST_MARIADB_PORT"), "3306");
            String user = Objects.requireNonNullElse(System.getenv("DPA_TEST_MARIADB_USER"), "dpa_ci");
            String password = Objects.requireNonNullElse(System.getenv("DPA_TEST_MARIADB_PASSWORD"), "dpa_ci");
            Matcher action = Pattern.compile("action=\"([^\"]+)\" method=\"post\"").matcher(create.body());
            Matcher csrf = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"").matcher(create.body());
            assertTrue(action.find() && csrf.find(), create.body());
            String form = "_csrf=" + csrf.group(1) + "&_eventId_create=Create&databaseType=MySQL&host=" + host + "&port=" + port
                    + "&adminUser=" + user + "&adminPassword=" + password + "&newDatabaseName=dpa_wizard&igniteUser=dpa_wizard&ignitePassword=Dpa_wizard1";
            HttpResponse<String> progress = client.send(HttpRequest.newBuilder(URI.create(base + action.group(1).replace("&amp;", "&")))
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                    HttpResponse.BodyHandlers.ofString());
            for (int i = 0; i < 60 && !progress.body().contains("Finish"); i++) {
                Thread.sleep(500);
                progress = client.send(HttpRequest.newBuilder(URI.create(progress.uri() + "&_eventId=refresh")).build(),
                        HttpResponse.BodyHandlers.ofString());
            }
            assertTrue(progress.body().contains("The database server is not of the chosen type MySQL"), progress.body());
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
