package com.zaltadex.iwc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.ignite.common.idcstate.IDCState;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The admin area through the wired web application: a fresh repository on a first run (EULA and
 * initial setup asked for by system.properties) leads to a signed-in administrator, whose session
 * then calls the internal REST API; the external API's token endpoint and bearer check.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminJobsTest {

    private static final WebAppTestSupport WEB = new WebAppTestSupport("admin");

    @BeforeAll
    static void startFirstRun() throws Exception {
        WEB.start(Map.of("com.zaltadex.in.product.eula.confirmation.required", "true",
                "com.zaltadex.initial.setup.required", "3"), IDCState.IN_PRODUCT_EULA_CONFIRMATION_REQUIRED);
    }

    @AfterAll
    static void stop() throws Exception {
        WEB.stop();
    }

    @Test
    @Order(1)
    void firstRunLeadsThroughEulaAndInitialSetupToSignedInAdministrator() throws Exception {
        HttpResponse<String> eula = WEB.get("/");
        assertTrue(eula.uri().getPath().endsWith("/inProductEulaConfirmation.iwc"), eula.uri().toString());

        HttpResponse<String> setup = WEB.postForm("/inProductEulaConfirmation.iwc", Map.of("action", "1"));
        assertTrue(setup.uri().getPath().endsWith("/initialSetup.iwc"), setup.uri().toString());
        Matcher utc = Pattern.compile("<option value=\"([^\"]*\\(UTC\\)[^\"]*)\"").matcher(setup.body());
        assertTrue(utc.find(), setup.body());

        // the administrator (repository owner) keeps the repository's password
        HttpResponse<String> done = WEB.postForm("/initialSetup.iwc",
                Map.of("action", "1", "password", WEB.getRepositoryPassword(), "tz", utc.group(1)));
        assertEquals("COMPLETE|99", done.body());
        WEB.awaitState(IDCState.STARTED, 120_000);

        HttpResponse<String> wrong = WEB.login(WEB.getRepositoryUser(), "not the password");
        assertTrue(wrong.body().contains("id=\"loginError\""), wrong.body());

        HttpResponse<String> signedIn = WEB.login(WEB.getRepositoryUser(), WEB.getRepositoryPassword());
        assertTrue(signedIn.uri().getPath().endsWith("/main.iwc"), signedIn.uri().toString());
        HttpResponse<String> userInfo = WEB.rest("GET", "/user-info", null);
        assertEquals(200, userInfo.statusCode(), userInfo.body());
        assertTrue(userInfo.body().contains("\"isRepositoryOwner\":true"), userInfo.body());
    }

    @Test
    @Order(2)
    void administratorAddsCustomUserWithStrictPassword() throws Exception {
        HttpResponse<String> weak = WEB.rest("POST", "/users", "{\"name\":\"analyst\",\"password\":\"short\",\"role\":\"READ_ONLY\"}");
        assertEquals(400, weak.statusCode(), weak.body());

        HttpResponse<String> created = WEB.rest("POST", "/users", "{\"name\":\"analyst\",\"password\":\"Analyst2024\",\"role\":\"READ_ONLY\"}");
        assertEquals(201, created.statusCode(), created.body());
        assertTrue(created.body().matches("(?s).*\"data\":\\d+.*"), created.body());
    }

    @Test
    @Order(3)
    void diagnosticsAndServerInfoAnswer() throws Exception {
        HttpResponse<String> system = WEB.rest("GET", "/diag/system", null);
        assertEquals(200, system.statusCode(), system.body());
        assertTrue(system.body().contains("\"heapMemoryStatus\""), system.body());

        HttpResponse<String> serverInfo = WEB.rest("GET", "/server-info", null);
        assertEquals(200, serverInfo.statusCode(), serverInfo.body());
    }

    @Test
    @Order(4)
    void certificatesAndRepositorySchemaAnswer() throws Exception {
        HttpResponse<String> javaDefault = WEB.rest("GET", "/trustedCertificates/java-default", null);
        assertEquals(200, javaDefault.statusCode(), javaDefault.body());
        assertTrue(javaDefault.body().contains("\"certificates\""), javaDefault.body());

        // a repository just created has the indexes its script makes
        HttpResponse<String> compare = WEB.rest("GET", "/repo-schema-compare/index-compare", null);
        assertEquals(200, compare.statusCode(), compare.body());
        assertTrue(compare.body().contains("\"data\":\"\""), compare.body());
    }

    @Test
    @Order(5)
    void externalApiWantsAValidToken() throws Exception {
        HttpResponse<String> noToken = WEB.api("GET", "/server-info", "no-such-token", null);
        assertEquals(401, noToken.statusCode(), noToken.body());
        assertTrue(noToken.body().contains("\"code\":1086"), noToken.body());

        HttpResponse<String> forged = WEB.accessToken("not.a.refresh-token");
        assertEquals(401, forged.statusCode(), forged.body());
        assertTrue(forged.body().contains("1064"), forged.body());
    }
}
