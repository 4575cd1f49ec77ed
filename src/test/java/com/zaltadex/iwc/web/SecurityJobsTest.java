/*
 * Starts a directory server when its binary is present and an identity provider, points the
 * application at both through start properties, and runs three ordered sign-in tests. Tests 1 and
 * 2 need the directory and are skipped without it: in the first, the repository owner registers
 * the dba group, and that registration is what admits alice in the second, while bob's only group
 * stays unregistered. Test 3 registers an identity-provider group and walks a separate
 * cookie-keeping client through the full redirect and form-post exchange. Teardown stops the
 * application and both servers, then removes the temporary folder.
 */
package com.zaltadex.iwc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.ignite.common.idcstate.IDCState;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.util.FileSystemUtils;

import standin.saml.IdentityProviderStandIn;

/**
 * Sign-in through the directory and single sign-on, through the wired web application: a local
 * OpenLDAP server (Debian's slapd, run here on a free port with its own configuration and data in a
 * temporary folder; those tests are skipped when /usr/sbin/slapd is missing) holds users and
 * groups; the SAML identity provider stand-in signs its users in with their groups.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SecurityJobsTest {

    /**
     * Root of the directory tree; the user and group entries and the application's search bases
     * all sit beneath it.
     */
    private static final String BASE_DN = "dc=example,dc=com";
    /**
     * The group that test 1 registers, with alice as its only member.
     */
    private static final String DBA_GROUP = "cn=dba,ou=groups," + BASE_DN;

    /**
     * One application instance for all tests; each test signs in and off on its own.
     */
    private static final WebAppTestSupport WEB = new WebAppTestSupport("security");
    /**
     * Temporary folder for the identity provider's files, its metadata file and the directory
     * server's data, deleted in teardown.
     */
    private static File folder;
    /**
     * Stays null when the directory binary cannot be executed, and assumeDirectory() then skips
     * the directory tests.
     */
    private static LocalAuthServers.Server slapd;
    private static IdentityProviderStandIn idp;

    @BeforeAll
    static void start() throws Exception {
        folder = Files.createTempDirectory("security-jobs").toFile();
        // Every setting is collected here and handed to WEB.start, so both servers must already be
        // running and their addresses known before the application starts.
        Map<String, String> properties = new HashMap<>();
        // groups registered below count at once, not at the next periodic refresh of the users
        properties.put("com.zaltadex.iwc.repository.force.refresh", "true");

        idp = new IdentityProviderStandIn(0, folder);
        // These are the groups the identity provider reports for carol; test 3 registers the
        // second one.
        idp.putUser("carol", "carol-pw", List.of("Everyone", "DPA Administrators"));
        File metadata = new File(folder, "idp-metadata.xml");
        idp.writeMetadata(metadata);
        properties.put("com.zaltadex.security.saml.enabled", "true");
        properties.put("com.zaltadex.saml.sso.idp.metaData", metadata.getPath());

        // Without an executable binary the directory properties are left out, so directory sign-in
        // stays off and slapd stays null.
        if (new File(LocalAuthServers.SLAPD).canExecute()) {
            int port = startSlapd();
            properties.put("com.zaltadex.security.ldap.enabled", "true");
            properties.put("com.zaltadex.security.ldap.isAD", "false");
            properties.put("com.zaltadex.security.ldap.serverURL1", "ldap://127.0.0.1:" + port);
            properties.put("com.zaltadex.security.ldap.baseDN", BASE_DN);
            properties.put("com.zaltadex.security.ldap.user", "cn=admin," + BASE_DN);
            properties.put("com.zaltadex.security.ldap.password", "admin-pw");
            properties.put("com.zaltadex.security.ldap.userSearchBase", "ou=people");
            properties.put("com.zaltadex.security.ldap.groupSearchBase", "ou=groups");
            // Groups are looked up as groupOfNames entries by cn within ou=groups, which matches
            // the two group entries loaded into the directory.
            properties.put("com.zaltadex.security.ldap.groupQuery", "(&(objectClass=groupOfNames)(cn={0}))");
        }
        WEB.start(properties, IDCState.STARTED);
    }

    /**
     * slapd with two users and two groups; its port.
     */
    private static int startSlapd() throws Exception {
        // The directory data is one text of entries separated by blank lines: alice belongs to dba
        // and bob to analysts, each with the plain userPassword that the tests sign in with.
        slapd = LocalAuthServers.startSlapd(folder, BASE_DN, "admin-pw", "", String.join("\n",
                "dn: " + BASE_DN, "objectClass: dcObject", "objectClass: organization", "o: Example", "dc: example", "",
                "dn: ou=people," + BASE_DN, "objectClass: organizationalUnit", "ou: people", "",
                "dn: ou=groups," + BASE_DN, "objectClass: organizationalUnit", "ou: groups", "",
                "dn: uid=alice,ou=people," + BASE_DN, "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A", "userPassword: alice-pw", "",
                "dn: uid=bob,ou=people," + BASE_DN, "objectClass: inetOrgPerson", "uid: bob", "cn: Bob", "sn: B", "userPassword: bob-pw", "",
                "dn: " + DBA_GROUP, "objectClass: groupOfNames", "cn: dba", "member: uid=alice,ou=people," + BASE_DN, "",
                "dn: cn=analysts,ou=groups," + BASE_DN, "objectClass: groupOfNames", "cn: analysts", "member: uid=bob,ou=people," + BASE_DN, ""));
        return slapd.port;
    }

    @AfterAll
    static void stop() throws Exception {
        // Each later step runs in finally, so a failing application stop still shuts both servers
        // and removes the folder.
        try {
            WEB.stop();
        } finally {
            if (idp != null) {
                idp.close();
            }
            if (slapd != null) {
                slapd.stop();
            }
            FileSystemUtils.deleteRecursively(folder);
        }
    }

    private static void assumeDirectory() {
        // This is an assumption, not an assertion, so JUnit reports the test as skipped rather
        // than failed when the directory is absent.
        Assumptions.assumeTrue(slapd != null, LocalAuthServers.SLAPD + " is missing");
    }

    @Test
    @Order(1)
    void administratorFindsDirectoryGroupsAndRegistersOne() throws Exception {
        assumeDirectory();
        WEB.login(WEB.getRepositoryUser(), WEB.getRepositoryPassword());

        // the wizard's check of the search bases, on a directory that is not Active Directory
        int port = URI.create(System.getProperty("com.zaltadex.security.ldap.serverURL1")).getPort();
        // The port is read back from a system property, so this relies on WEB.start publishing its
        // start properties there; the trailing %s takes each call's search-base fields, and
        // everything else in the request stays the same.
        String wizard = "{\"serviceType\":\"LDAP\",\"domain\":\"127.0.0.1\",\"port\":" + port + ",\"username\":\"cn=admin," + BASE_DN
                + "\",\"password\":\"admin-pw\",\"baseDN\":\"" + BASE_DN + "\",\"baseDNDefault\":\"" + BASE_DN + "\",%s}";
        HttpResponse<String> bases = WEB.rest("POST", "/ldap-wizard/validate/base-dn",
                String.format(wizard, "\"userSearchBase\":\"ou=people\",\"groupSearchBase\":\"ou=groups\""));
        assertEquals(200, bases.statusCode(), bases.body());
        // A reply holding 1055 marks a search base as not found: the valid bases must not produce
        // it, and ou=nobody must.
        assertTrue(!bases.body().contains("1055"), bases.body());
        HttpResponse<String> noBase = WEB.rest("POST", "/ldap-wizard/validate/base-dn", String.format(wizard, "\"userSearchBase\":\"ou=nobody\""));
        assertTrue(noBase.body().contains("1055"), noBase.body());

        // Both groups loaded into the directory must appear in the group listing.
        HttpResponse<String> groups = WEB.postForm("/userAdministration.iwc", Map.of("action", "7", "search", ""));
        assertEquals(200, groups.statusCode(), groups.body());
        assertTrue(groups.body().contains(DBA_GROUP) && groups.body().contains("cn=analysts"), groups.body());

        // Registers DBA_GROUP with its DN as both key and display name; without this step, alice
        // would have no registered group in test 2.
        HttpResponse<String> saved = WEB.postForm("/userAdministration.iwc",
                Map.of("action", "5", "groupKey", DBA_GROUP, "disName", DBA_GROUP, "role", "0"));
        assertEquals(200, saved.statusCode(), saved.body());
        assertTrue(saved.body().endsWith("success"), saved.body());
        assertTrue(WEB.get("/userAdministration.iwc?action=1").body().contains(DBA_GROUP + "</td>"), "the page lists the group");
        // Signing off leaves the next test's login to start with no owner session.
        WEB.get("/logoff.iwc");
    }

    @Test
    @Order(2)
    void directoryUserSignsInWithItsGroupsPrivileges() throws Exception {
        assumeDirectory();
        // bob's only group, analysts, is never registered, so the login page refuses him.
        HttpResponse<String> outsider = WEB.login("bob", "bob-pw");
        assertTrue(outsider.body().contains("None of your groups is registered"), outsider.body());

        // alice's dba group was registered in test 1, and after the redirects her login lands on
        // main.iwc.
        HttpResponse<String> signedIn = WEB.login("alice", "alice-pw");
        assertTrue(signedIn.uri().getPath().endsWith("/main.iwc"), signedIn.uri() + " " + signedIn.body());
        HttpResponse<String> permissions = WEB.rest("GET", "/databases/permissions?include=isAdmin", null);
        assertEquals(200, permissions.statusCode(), permissions.body());
        // The pattern accepts the key as either isAdmin or admin, and (?s) lets .* span line
        // breaks in the reply.
        assertTrue(permissions.body().matches("(?s).*\"(is)?[aA]dmin\":true.*"), permissions.body());
        HttpResponse<String> userInfo = WEB.rest("GET", "/user-info", null);
        assertTrue(userInfo.body().contains("\"isLdapUser\":true") || userInfo.body().contains("\"ldapUser\":true"), userInfo.body());
        WEB.get("/logoff.iwc");
    }

    @Test
    @Order(3)
    void userSignsInThroughTheSamlIdentityProvider() throws Exception {
        // This test does not call assumeDirectory(), so it runs whether or not the directory
        // server is present.
        WEB.login(WEB.getRepositoryUser(), WEB.getRepositoryPassword());
        // Registers carol's second group by its plain name, with isSamlGroup set to true.
        HttpResponse<String> saved = WEB.postForm("/userAdministration.iwc", Map.of("action", "5", "groupKey", "DPA Administrators",
                "disName", "DPA Administrators", "isSamlGroup", "true", "role", "0"));
        assertTrue(saved.body().endsWith("success"), saved.body());
        WEB.get("/logoff.iwc");

        // a browser of its own, as one that comes to the login page
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        // The first request carries no session, and the login page must offer the single sign-on
        // link, whose href is captured.
        HttpResponse<String> login = browser.send(HttpRequest.newBuilder(URI.create(WEB.getBaseUrl() + "/login.iwc")).build(),
                HttpResponse.BodyHandlers.ofString());
        Matcher link = Pattern.compile("id=\"samlLogin\" href=\"([^\"]+)\"").matcher(login.body());
        assertTrue(link.find(), login.body());
        // The application's service-provider metadata must name an assertion consumer endpoint,
        // where the identity provider's answer is posted.
        HttpResponse<String> metadata = browser.send(HttpRequest.newBuilder(URI.create(WEB.getBaseUrl() + "/saml2/service-provider-metadata/saml2login")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertTrue(metadata.body().contains("AssertionConsumerService"), metadata.body());

        // the link leads to the identity provider's sign-in form, whose answer the browser posts back
        HttpResponse<String> idpForm = browser.send(HttpRequest.newBuilder(login.uri().resolve(link.group(1))).build(),
                HttpResponse.BodyHandlers.ofString());
        // Redirects were followed, so the final URI shows the link led to the identity provider's
        // sign-in address.
        assertTrue(idpForm.uri().toString().startsWith(idp.getSingleSignOnUrl()), idpForm.uri().toString());
        // The hidden fields carry the sign-in request along; carol's credentials are added before
        // the form is posted back.
        Map<String, String> fields = hiddenFields(idpForm.body());
        fields.put("username", "carol");
        fields.put("password", "carol-pw");
        HttpResponse<String> answer = post(browser, URI.create(idp.getSingleSignOnUrl()), fields);
        assertEquals(200, answer.statusCode(), answer.body());
        // The identity provider answers with a form aimed back at the application, and its action
        // attribute is where the hidden fields go next.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(answer.body());
        assertTrue(action.find(), answer.body());
        // &amp; in the HTML attribute is turned back into & before use as a URI, and the redirects
        // after this post must end on main.iwc.
        HttpResponse<String> signedIn = post(browser, URI.create(action.group(1).replace("&amp;", "&")), hiddenFields(answer.body()));
        assertTrue(signedIn.uri().getPath().endsWith("/main.iwc"), signedIn.uri() + " " + signedIn.body());

        // This is sent with this client's cookies, not WEB's session, so admin rights here come
        // from the identity-provider sign-in alone.
        HttpResponse<String> permissions = browser.send(HttpRequest.newBuilder(URI.create(WEB.getBaseUrl() + "/rest/databases/permissions?include=isAdmin"))
                .header("Accept", "application/json").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, permissions.statusCode(), permissions.body());
        assertTrue(permissions.body().matches("(?s).*\"(is)?[aA]dmin\":true.*"), permissions.body());
    }

    private static Map<String, String> hiddenFields(String html) {
        Map<String, String> fields = new LinkedHashMap<>();
        // Matches only inputs written with type, name and value in that order and in double
        // quotes; a repeated name keeps its last value at its first position in the LinkedHashMap.
        Matcher input = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(html);
        while (input.find()) {
            // &amp; is undone last, so a literal &amp;lt; becomes &lt; and is not turned into <.
            fields.put(input.group(1), input.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        return fields;
    }

    private static HttpResponse<String> post(HttpClient client, URI uri, Map<String, String> fields) throws Exception {
        // Form-encodes each key and value in UTF-8 and joins the pairs with &; for example, {"a
        // b":"x&y"} gives a+b=x%26y.
        String body = fields.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return client.send(HttpRequest.newBuilder(uri).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
