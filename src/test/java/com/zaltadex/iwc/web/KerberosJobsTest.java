/*
 * Starts a throwaway KDC and directory, then the web application with directory sign-on and SPNEGO
 * pointed at them, and signs a user in as a browser would. start() fills the static server fields
 * and the temporary folder, and stop() tears them down. The only test needs both servers and the
 * running application. It registers the directory group by its SID, then checks two things: the
 * server first answers with a Negotiate challenge, and a Kerberos token from spnegoToken then
 * leads to the main page with administrator rights.
 */
package com.zaltadex.iwc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.ignite.common.idcstate.IDCState;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.util.FileSystemUtils;

/**
 * Single sign-on with Kerberos (SPNEGO on login.sso) through the wired web application: Debian's
 * KDC (krb5kdc) holds the realm EXAMPLE.COM with a user and the server's principal HTTP/localhost
 * (its keytab), and slapd the directory, with the attributes of Active Directory that the sign-on
 * reads (single sign-on is offered with Active Directory only): userPrincipalName, sAMAccountName,
 * objectSid, userAccountControl. The test plays the browser: Java's Kerberos client signs the user
 * in at the KDC and sends its SPNEGO token. Skipped when krb5kdc or slapd is missing.
 */
class KerberosJobsTest {

    /**
     * Suffix of the slapd database and the application's baseDN; the user and group search bases
     * below are relative to it.
     */
    private static final String BASE_DN = "dc=example,dc=com";
    /**
     * Written into the group entry as its binary objectSid and registered in the application as
     * the group key; the two must name the same SID for the user's group membership to give it the
     * role.
     */
    private static final String DBA_SID = "S-1-5-21-1004336348-1177238915-682003330-1105";

    /**
     * One instance for the class: started last in start() and stopped first in stop().
     */
    private static final WebAppTestSupport WEB = new WebAppTestSupport("kerberos");
    private static File folder;
    /**
     * Both server fields and folder stay null when the assumption in start() aborts, which stop()
     * checks for.
     */
    private static LocalAuthServers.Server kdc;
    private static LocalAuthServers.Server slapd;

    @BeforeAll
    static void start() throws Exception {
        // The assumption aborts the whole class, so it is skipped rather than failed, before
        // anything is created.
        Assumptions.assumeTrue(new File(LocalAuthServers.KRB5KDC).canExecute() && new File(LocalAuthServers.SLAPD).canExecute(),
                "krb5kdc or slapd is missing");
        folder = Files.createTempDirectory("kerberos-jobs").toFile();
        // Map.of rejects null values, and the service principal needs null (a random key with a
        // keytab). The LinkedHashMap also keeps the user before the service.
        Map<String, String> principals = new LinkedHashMap<>();
        principals.put("alice", "alice-pw");
        principals.put("HTTP/localhost", null);
        // Besides starting the KDC, this writes folder/krb5.conf and folder/HTTP_localhost.keytab,
        // both named in the properties below.
        kdc = LocalAuthServers.startKdc(folder, "EXAMPLE.COM", principals);
        // LdapUtils turns the textual SID into its binary form; it is base64-encoded because the
        // LDIF line uses the "::" form, which carries a base64 value.
        String sid = Base64.getEncoder().encodeToString(LdapUtils.convertStringSidToBinary(DBA_SID));
        String userDn = "uid=alice,ou=people," + BASE_DN;
        String groupDn = "cn=dba,ou=groups," + BASE_DN;
        // The extra schema declares the attribute types the sign-on reads, which the stock schemas
        // lack. extensibleObject lets the entries carry them, and the AUXILIARY group class can
        // sit beside groupOfNames. Each "" ends the joined text with a newline, and in the LDIF it
        // adds the blank line that separates entries.
        slapd = LocalAuthServers.startSlapd(folder, BASE_DN, "admin-pw", String.join("\n",
                "attributetype ( 1.2.840.113556.1.4.656 NAME 'userPrincipalName' EQUALITY caseIgnoreMatch SUBSTR caseIgnoreSubstringsMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 SINGLE-VALUE )",
                "attributetype ( 1.2.840.113556.1.4.221 NAME 'sAMAccountName' EQUALITY caseIgnoreMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 SINGLE-VALUE )",
                "attributetype ( 1.2.840.113556.1.4.146 NAME 'objectSid' EQUALITY octetStringMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.40 SINGLE-VALUE )",
                "attributetype ( 1.2.840.113556.1.4.782 NAME 'objectCategory' EQUALITY caseIgnoreMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 SINGLE-VALUE )",
                "attributetype ( 1.2.840.113556.1.4.8 NAME 'userAccountControl' EQUALITY integerMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.27 SINGLE-VALUE )",
                "objectclass ( 1.2.840.113556.1.5.8 NAME 'group' SUP top AUXILIARY )", ""), String.join("\n",
                "dn: " + BASE_DN, "objectClass: dcObject", "objectClass: organization", "o: Example", "dc: example", "",
                "dn: ou=people," + BASE_DN, "objectClass: organizationalUnit", "ou: people", "",
                "dn: ou=groups," + BASE_DN, "objectClass: organizationalUnit", "ou: groups", "",
                "dn: " + userDn, "objectClass: inetOrgPerson", "objectClass: extensibleObject", "uid: alice", "cn: Alice", "sn: A",
                "sAMAccountName: alice", "userPrincipalName: alice@EXAMPLE.COM", "distinguishedName: " + userDn, "userAccountControl: 512", "",
                "dn: " + groupDn, "objectClass: groupOfNames", "objectClass: group", "objectClass: extensibleObject", "cn: dba",
                "member: " + userDn, "objectCategory: Group", "distinguishedName: " + groupDn, "objectSid:: " + sid, ""));

        // Properties handed to WEB.start; the Kerberos configuration points at the file startKdc
        // wrote, which names the KDC's port.
        Map<String, String> properties = new HashMap<>();
        properties.put("java.security.krb5.conf", new File(folder, "krb5.conf").getPath());
        properties.put("com.zaltadex.iwc.repository.force.refresh", "true");
        properties.put("com.zaltadex.security.ldap.enabled", "true");
        properties.put("com.zaltadex.security.ldap.isAD", "true");
        // The port slapd was started on, known only after startSlapd returns.
        properties.put("com.zaltadex.security.ldap.serverURL1", "ldap://127.0.0.1:" + slapd.port);
        properties.put("com.zaltadex.security.ldap.baseDN", BASE_DN);
        properties.put("com.zaltadex.security.ldap.user", "cn=admin," + BASE_DN);
        properties.put("com.zaltadex.security.ldap.password", "admin-pw");
        properties.put("com.zaltadex.security.ldap.userSearchBase", "ou=people");
        properties.put("com.zaltadex.security.ldap.groupSearchBase", "ou=groups");
        properties.put("com.zaltadex.security.sso.enabled", "true");
        // Must be the principal whose key is in the keytab below: HTTP/localhost in the realm
        // given to startKdc.
        properties.put("com.zaltadex.security.sso.servicePrincipal", "HTTP/localhost@EXAMPLE.COM");
        // Path built by startKdc's naming rule (/ becomes _) and passed as a file URI.
        properties.put("com.zaltadex.security.sso.keyTabLocation", new File(folder, "HTTP_localhost.keytab").toURI().toString());
        // Started only after both servers listen and their files exist, since the configuration
        // names them.
        WEB.start(properties, IDCState.STARTED);
    }

    @AfterAll
    static void stop() throws Exception {
        // The finally block stops the servers and deletes the folder even when WEB.stop throws;
        // each null check covers a start() that aborted before that field was set.
        try {
            WEB.stop();
        } finally {
            if (slapd != null) {
                slapd.stop();
            }
            if (kdc != null) {
                kdc.stop();
            }
            if (folder != null) {
                FileSystemUtils.deleteRecursively(folder);
            }
        }
    }

    /**
     * The two halves share nothing but the server: the registration uses WEB's own session, the
     * sign-on a fresh client.
     */
    @Test
    void userSignsInWithItsKerberosTicket() throws Exception {
        // the directory group, registered by its SID as Active Directory's groups are
        WEB.login(WEB.getRepositoryUser(), WEB.getRepositoryPassword());
        // The group key is DBA_SID, so the group found in the directory for the signed-in user
        // maps to this registration; the reply body must end with "success".
        HttpResponse<String> saved = WEB.postForm("/userAdministration.iwc", Map.of("action", "5", "groupKey", DBA_SID, "disName", "dba", "role", "0"));
        assertTrue(saved.body().endsWith("success"), saved.body());

        // The cookie manager keeps the session cookie set on sign-on for the permissions call.
        // Following redirects makes signedIn.uri() the page where the sign-on ended.
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
        URI sso = URI.create(WEB.getBaseUrl() + "/login.sso");
        // No Authorization header, so the server must answer 401 with the bare Negotiate scheme.
        HttpResponse<String> challenge = browser.send(HttpRequest.newBuilder(sso).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(401, challenge.statusCode(), challenge.body());
        assertEquals("Negotiate", challenge.headers().firstValue("WWW-Authenticate").orElse(null));

        // Host-based service name service@host; GSS maps it to HTTP/localhost in the realm that
        // krb5.conf's domain_realm gives to localhost.
        String token = Base64.getEncoder().encodeToString(spnegoToken("alice", "alice-pw", "HTTP@localhost"));
        HttpResponse<String> signedIn = browser.send(HttpRequest.newBuilder(sso).header("Authorization", "Negotiate " + token).build(),
                HttpResponse.BodyHandlers.ofString());
        // uri() is the last URI after the redirects; ending on /main.iwc means the sign-on was
        // accepted.
        assertTrue(signedIn.uri().getPath().endsWith("/main.iwc"), signedIn.uri() + " " + signedIn.body());
        HttpResponse<String> permissions = browser.send(HttpRequest.newBuilder(URI.create(WEB.getBaseUrl() + "/rest/databases/permissions?include=isAdmin"))
                .header("Accept", "application/json").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, permissions.statusCode(), permissions.body());
        // (?s) lets .* span line breaks; the key may be isAdmin or admin/Admin, and its value must
        // be true.
        assertTrue(permissions.body().matches("(?s).*\"(is)?[aA]dmin\":true.*"), permissions.body());
    }

    /**
     * The user signs in at the KDC with its password; the first SPNEGO token for the service.
     */
    private static byte[] spnegoToken(String user, String password, String service) throws Exception {
        // An in-code JAAS configuration: the same single Kerberos login module is returned for any
        // name, so "browser" needs no file. refreshKrb5Config makes the module reread the
        // configuration that points at the test KDC.
        Configuration krb5 = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("refreshKrb5Config", "true")) };
            }
        };
        // The handler answers the module's name and password prompts; any other callback is left
        // unanswered.
        LoginContext login = new LoginContext("browser", new Subject(), callbacks -> {
            for (javax.security.auth.callback.Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(user);
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(password.toCharArray());
                }
            }
        }, krb5);
        // Gets the user's ticket-granting ticket from the KDC into the subject; a wrong password
        // makes login() throw.
        login.login();
        // doAs makes the subject's Kerberos credentials visible to GSS. initSecContext with empty
        // input returns the first SPNEGO token, and the context is not continued past it.
        return Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<byte[]>) () -> {
            GSSManager manager = GSSManager.getInstance();
            GSSContext context = manager.createContext(manager.createName(service, GSSName.NT_HOSTBASED_SERVICE),
                    new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
            return context.initSecContext(new byte[0], 0, 0);
        });
    }
}
