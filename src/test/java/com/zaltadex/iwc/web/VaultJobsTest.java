package com.zaltadex.iwc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.ignite.common.idcstate.IDCState;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.vault.CredentialProviderStandIn;

/**
 * The web application with the credential vault on (system property
 * com.telletix.dpa.credentials.provider.type=CYBERARK_REMOTE): the repository's and the monitored
 * databases' credentials come from the vault stand-in named in idc/cyberark.properties; the
 * repository's by repo.cyberarkQuery, a monitored PostgreSQL server's by the query registered with it
 * (no password given). The PostgreSQL server is the one of CollectionJobsTest (dpa.test.postgresql.*,
 * env DPA_TEST_POSTGRESQL_*); the test is skipped when none answers.
 */
class VaultJobsTest {

    private static final WebAppTestSupport WEB = new WebAppTestSupport("vault");
    private static CredentialProviderStandIn vault;
    private static File settings;

    @BeforeAll
    static void start() throws Exception {
        // The vault accounts are in place before WEB.start, because startup reads the repository's
        // credentials through repo.cyberarkQuery; without the "repo" account, STARTED is never
        // reached.
        vault = new CredentialProviderStandIn(0);
        vault.putAccount("DPA", "Repository", "repo", WEB.getRepositoryUser(), WEB.getRepositoryPassword());
        // The "pgtest" account holds the same user and password as the probe below, so a probe
        // that succeeds means the vault hands out working credentials.
        vault.putAccount("DPA", "Monitored", "pgtest", setting("user", "dpa_ci"), setting("password", "dpa_ci"));
        settings = new File(new File(VaultJobsTest.class.getClassLoader().getResource("idc/repo.properties").toURI()).getParentFile(),
                "cyberark.properties");
        // The vault's base URI is only known once it runs, so the file is written here, beside
        // idc/repo.properties on the class path.
        Files.write(settings.toPath(), ("cyberark.baseUri=" + vault.getBaseUri() + "\n").getBytes(StandardCharsets.ISO_8859_1));
        // This has to be set before WEB.start, which appends these lines to idc/repo.properties
        // right after creating the repository.
        WEB.setRepositoryPropertiesAdded(Map.of("repo.cyberarkQuery", "AppID=DPA;Safe=Repository;Object=repo"));
        WEB.start(Map.of("com.telletix.dpa.credentials.provider.type", "CYBERARK_REMOTE"), IDCState.STARTED);
        WEB.login(WEB.getRepositoryUser(), WEB.getRepositoryPassword());
    }

    @AfterAll
    static void stop() throws Exception {
        // The vault is closed and cyberark.properties removed even when stopping the web
        // application throws.
        try {
            WEB.stop();
        } finally {
            vault.close();
            Files.deleteIfExists(settings.toPath());
        }
    }

    /**
     * A system property wins over the environment, which wins over the default. For example,
     * DPA_TEST_POSTGRESQL_HOST is read only when dpa.test.postgresql.host is unset.
     */
    private static String setting(String name, String defaultValue) {
        String value = System.getProperty("dpa.test.postgresql." + name);
        if (value == null) {
            value = System.getenv("DPA_TEST_POSTGRESQL_" + name.toUpperCase());
        }
        return value != null ? value : defaultValue;
    }

    @Test
    void monitoredDatabaseCredentialsComeFromTheVault() throws Exception {
        String host = setting("host", "127.0.0.1");
        int port = Integer.parseInt(setting("port", "5432"));
        // The connect timeout keeps a missing server to a few seconds. Any failure aborts the
        // test, so it is skipped rather than failed.
        try (Connection cn = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/postgres?connectTimeout=3",
                setting("user", "dpa_ci"), setting("password", "dpa_ci"))) {
            assertTrue(cn.isValid(3));
        } catch (Exception e) {
            Assumptions.abort("No PostgreSQL reachable at " + host + ":" + port + ": " + e);
        }
        // Host and port are joined in first. String.format then fills the two %s slots: the vault
        // object name and the display name.
        String registration = "{\"databaseType\":\"POSTGRESQL\",\"hostname\":\"" + host + "\",\"port\":" + port
                + ",\"database\":\"postgres\",\"credentialsRequest\":\"AppID=DPA;Safe=Monitored;Object=%s\",\"displayName\":\"%s\"}";

        // an account the vault does not hold: refused with the vault's own message
        HttpResponse<String> unknown = WEB.rest("POST", "/nova/databases/register", String.format(registration, "nosuch", "PGNONE"));
        assertTrue(unknown.statusCode() >= 400, unknown.body());
        // The account name in the body shows that the refusal came from the vault lookup.
        assertTrue(unknown.body().contains("nosuch"), unknown.body());

        HttpResponse<String> registered = WEB.rest("POST", "/nova/databases/register", String.format(registration, "pgtest", "PGVAULT"));
        assertEquals(200, registered.statusCode(), registered.body());
        Matcher id = Pattern.compile("\"data\":(\\d+)").matcher(registered.body());
        assertTrue(id.find(), registered.body());

        // the monitor's startup connects with the vault's credentials and stores the edition it reads
        Pattern edition = Pattern.compile("\"edition\":\"[^\"]+\"");
        String info = "";
        long deadline = System.currentTimeMillis() + 120_000;
        // The info string starts empty, so at least one request is made. The loop polls every 2 s
        // for up to 120 s until the monitor has stored an edition.
        while (!edition.matcher(info).find() && System.currentTimeMillis() < deadline) {
            Thread.sleep(2_000);
            info = WEB.rest("GET", "/databases/" + id.group(1) + "?include=edition,monitoringState", null).body();
        }
        assertTrue(edition.matcher(info).find(), info);
    }
}
