package com.zaltadex.iwc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.ignite.common.idcstate.IDCState;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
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
 * flow, registered again by mass registration from the server's CSV file, the registration pages,
 * the central server's unsigned properties call, and a virtualization server (the stand-in in stubs/)
 * registered on its page with its inventory.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RegistrationJobsTest {

    private static final WebAppTestSupport WEB = new WebAppTestSupport("registration");

    private static final Pattern FLOW_ACTION = Pattern.compile("<form[^>]* action=\"/iwc([^\"]+)\"");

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
        HttpResponse<String> noPassword = WEB.rest("POST", "/repository/create",
                "{\"databaseType\":\"MYSQL\",\"hostName\":\"127.0.0.1\",\"port\":3306,\"database\":\"x\",\"repositoryUser\":\"u\"}");
        assertEquals(400, noPassword.statusCode(), noPassword.body());
        assertTrue(noPassword.body().contains("The repository user password is required."), noPassword.body());
    }

    @Test
    @Order(2)
    void mariaDbServerIsRegisteredAndListed() throws Exception {
        String database = "{\"databaseType\":\"MARIADB\",\"hostname\":\"127.0.0.1\",\"port\":3306,\"monitoringUser\":\""
                + WEB.getRepositoryUser() + "\",\"monitoringPassword\":\"" + WEB.getRepositoryPassword() + "\",\"displayName\":\"REGTEST\"}";
        HttpResponse<String> validated = WEB.rest("POST", "/nova/databases/register/validate-database", database);
        assertEquals(200, validated.statusCode(), validated.body());

        HttpResponse<String> registered = WEB.rest("POST", "/nova/databases/register", database);
        assertEquals(200, registered.statusCode(), registered.body());
        Matcher id = Pattern.compile("\"data\":(\\d+)").matcher(registered.body());
        assertTrue(id.find(), registered.body());
        databaseId = Integer.parseInt(id.group(1));

        HttpResponse<String> listed = WEB.rest("GET", "/databases", null);
        assertEquals(200, listed.statusCode(), listed.body());
        assertTrue(listed.body().contains("\"name\":\"REGTEST\",\"type\":\"MariaDB\""), listed.body());

        // the collector builds the monitor on its next cycle; the licence check keeps it from starting
        String list = listed.body();
        long deadline = System.currentTimeMillis() + 60_000;
        while (!list.contains("\"monitoringState\":\"START_NO_LICENSE\"") && System.currentTimeMillis() < deadline) {
            Thread.sleep(1_000);
            list = WEB.rest("GET", "/databases", null).body();
        }
        assertTrue(list.contains("\"monitoringState\":\"START_NO_LICENSE\""), list);
    }

    @Test
    @Order(3)
    void registeredDatabaseIsUnregisteredThroughTheWizard() throws Exception {
        // wizard.iwc?action=2 leads to the setup wizard's unregistration flow (the database to remove)
        HttpResponse<String> page = WEB.get("/wizard.iwc?action=2");
        assertTrue(page.body().contains("REGTEST"), page.body());
        page = flowEvent(page, "next", Map.of("monitoredDatabaseId", String.valueOf(databaseId)));
        if (page.body().contains("adminUser")) {
            // the monitoring objects stay (unchecked boxes): no administrator needed
            page = flowEvent(page, "next", Map.of("_removeDatabaseObjects", "on", "_removeIgniteUser", "on"));
        }
        page = flowEvent(page, "unregister", Map.of());
        assertEquals(200, page.statusCode(), page.body());

        String list;
        long deadline = System.currentTimeMillis() + 60_000;
        do {
            Thread.sleep(1_000);
            list = WEB.rest("GET", "/databases", null).body();
        } while (list.contains("REGTEST") && System.currentTimeMillis() < deadline);
        assertFalse(list.contains("REGTEST"), list);
    }

    private static HttpResponse<String> flowEvent(HttpResponse<String> page, String event, Map<String, String> fields) throws Exception {
        Matcher action = FLOW_ACTION.matcher(page.body());
        assertTrue(action.find(), page.body());
        Map<String, String> form = new HashMap<>(fields);
        form.put("_eventId_" + event, "");
        return WEB.postForm(action.group(1).replace("&amp;", "&"), form);
    }

    @Test
    @Order(4)
    void massRegistrationRegistersTheServerFileDatabases() throws Exception {
        // the server's file: registration/massreg.csv beside the class path's idc folder
        File idc = new File(RegistrationJobsTest.class.getResource("/idc/repo.properties").toURI()).getParentFile();
        File file = new File(new File(idc.getParentFile(), "registration"), "massreg.csv");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "Database Type,Display Name,Server,Port,Monitoring User,Monitoring User Password,Create Monitoring User (Y/N)\n"
                + "MariaDB,MASSREG,127.0.0.1,3306," + WEB.getRepositoryUser() + "," + WEB.getRepositoryPassword() + ",N\n");
        try {
            WEB.get("/massRegistration.reg?action=3");
            assertTrue(awaitMassRegistrationState("PRE_REGISTRATION_FINISHED").contains("MASSREG"));
            WEB.get("/massRegistration.reg?action=4");
            String finished = awaitMassRegistrationState("REGISTRATION_FINISHED");
            assertTrue(finished.contains("id=\"registered\""), finished);
        } finally {
            Files.deleteIfExists(file.toPath());
        }
        HttpResponse<String> listed = WEB.rest("GET", "/databases", null);
        assertTrue(listed.body().contains("\"name\":\"MASSREG\""), listed.body());
        assertEquals("done", WEB.postForm("/massRegistration.reg", Map.of("action", "6")).body().trim());
    }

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
    @Order(5)
    void registrationPagesRender() throws Exception {
        HttpResponse<String> massRegistration = WEB.get("/massRegistration.reg");
        assertEquals(200, massRegistration.statusCode(), massRegistration.body());
        assertTrue(massRegistration.body().contains("uploadForm"), massRegistration.body());
        HttpResponse<String> template = WEB.get("/massRegistration.reg?action=11");
        assertEquals(200, template.statusCode(), template.body());
        for (String page : new String[] {"/vSphereRegistration.iwc?action=1", "/vSphereUnregister.iwc?action=1"}) {
            HttpResponse<String> rendered = WEB.get(page);
            assertEquals(200, rendered.statusCode(), page + "\n" + rendered.body());
            assertTrue(rendered.body().contains("</form>"), page + "\n" + rendered.body());
        }
    }

    @Test
    @Order(6)
    void centralServerReadsPropertiesWithoutCredentials() throws Exception {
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
    @Order(7)
    void virtualizationServerIsRegisteredWithItsInventory() throws Exception {
        HttpsServer sdk = VSphereSdkStandIn.start(0, Path.of("stubs/vsphere/vsphere-standin.xml"));
        try {
            Map<String, String> form = new HashMap<>(Map.of("action", "2", "serverName", "localhost",
                    "serverPort", String.valueOf(sdk.getAddress().getPort()), "userName", "administrator@vsphere.local", "password", "wrong"));
            WEB.get("/vSphereRegistration.iwc?action=1");
            HttpResponse<String> refused = WEB.postForm("/vSphereRegistration.iwc", form);
            assertTrue(refused.body().startsWith("err|99Invalid username and/or password."), refused.body());

            form.put("password", "Standin-1");
            HttpResponse<String> registered = WEB.postForm("/vSphereRegistration.iwc", form);
            assertTrue(registered.body().startsWith("html|99success"), registered.body());

            // the inventory read from the server is the one the VM list shows from the repository
            String vms = WEB.get("/linkToVm.iwc").body();
            for (String entity : new String[] {"<td>db-vm-01</td><td>db-vm-01.lab.example</td>", "<td>192.0.2.22 </td>",
                    "<td>web-vm-01</td>", "<td>Cluster-A</td><td>vcenter-standin</td>"}) {
                assertTrue(vms.contains(entity), entity + "\n" + vms);
            }
        } finally {
            sdk.stop(0);
        }
    }
}
