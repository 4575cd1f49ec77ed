/*
 * Runs slapd and krb5kdc as child processes of the test, each with configuration and data
 * generated into a folder the caller owns. Each start method has the same steps: write the
 * configuration, prepare the data with the offline tools through run (which fails on a non-zero
 * exit), take a port from freePort, start the daemon with its output in a log file, and return a
 * Server only once awaitPort connects. The Server keeps the process for stop(), and its port for
 * the callers' configuration.
 */
package com.zaltadex.iwc.web;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Debian's OpenLDAP server (slapd) and Kerberos KDC (krb5kdc) run as the tests' own processes, each
 * on a free port with its own configuration and data in a given folder; the system's configuration
 * is not read.
 */
final class LocalAuthServers {

    /**
     * Also read by KerberosJobsTest to check that the binaries can be executed before starting
     * anything.
     */
    static final String SLAPD = "/usr/sbin/slapd";
    static final String KRB5KDC = "/usr/sbin/krb5kdc";

    /** A started server: its process and port. */
    static final class Server {
        final Process process;
        final int port;

        Server(Process process, int port) {
            this.process = process;
            this.port = port;
        }

        /**
         * Waits at most 10 s after destroy(); a process still running then is not reported.
         */
        void stop() throws InterruptedException {
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
        }
    }

    private LocalAuthServers() {
    }

    /**
     * slapd for the suffix, its root DN cn=admin with the password, the core, cosine and
     * inetOrgPerson schemas and the extra schema lines; the LDIF loaded with slapadd first.
     */
    static Server startSlapd(File folder, String suffix, String rootPassword, String schema, String ldif) throws Exception {
        // The mdb database directory has to exist before slapadd and slapd open it; the result of
        // mkdirs is not checked.
        File data = new File(folder, "ldap-data");
        data.mkdirs();
        File extraSchema = new File(folder, "extra.schema");
        // The extra schema is included after core, cosine and inetorgperson, which it comes after
        // in the configuration.
        Files.writeString(extraSchema.toPath(), schema);
        File conf = new File(folder, "slapd.conf");
        Files.writeString(conf.toPath(), String.join("\n",
                "include /etc/ldap/schema/core.schema",
                "include /etc/ldap/schema/cosine.schema",
                "include /etc/ldap/schema/inetorgperson.schema",
                "include " + extraSchema.getPath(),
                "modulepath /usr/lib/ldap",
                "moduleload back_mdb",
                "pidfile " + new File(folder, "slapd.pid").getPath(),
                "database mdb",
                "maxsize 10485760",
                "suffix \"" + suffix + "\"",
                "rootdn \"cn=admin," + suffix + "\"",
                "rootpw " + rootPassword,
                "directory " + data.getPath(), ""));
        File ldifFile = new File(folder, "data.ldif");
        Files.writeString(ldifFile.toPath(), ldif);
        // The LDIF is loaded offline with the same configuration before the daemon starts, so the
        // data is there on its first connection.
        run(Map.of(), "/usr/sbin/slapadd", "-f", conf.getPath(), "-l", ldifFile.getPath());
        int port = freePort();
        // -d keeps it in the foreground
        Process slapd = new ProcessBuilder(SLAPD, "-f", conf.getPath(), "-h", "ldap://127.0.0.1:" + port + "/", "-d", "0")
                .redirectErrorStream(true).redirectOutput(new File(folder, "slapd.log")).start();
        return new Server(slapd, awaitPort(slapd, port, new File(folder, "slapd.log")));
    }

    /**
     * krb5kdc for the realm with the principals (name to password, or null for a random key whose
     * keytab is written to folder/NAME.keytab with / as _); folder/krb5.conf names it for clients
     * (set it as java.security.krb5.conf).
     */
    static Server startKdc(File folder, String realm, Map<String, String> principals) throws Exception {
        // Chosen first because both krb5.conf and kdc.conf embed it.
        int port = freePort();
        File krb5 = new File(folder, "krb5.conf");
        // DNS lookups and hostname canonicalization are off, so localhost stays as written and the
        // service name matches HTTP/localhost. udp_preference_limit = 1 sends every message larger
        // than 1 byte over TCP.
        Files.writeString(krb5.toPath(), String.join("\n",
                "[libdefaults]", " default_realm = " + realm, " dns_lookup_kdc = false", " dns_lookup_realm = false",
                " rdns = false", " dns_canonicalize_hostname = false", " udp_preference_limit = 1",
                "[realms]", " " + realm + " = {", "  kdc = 127.0.0.1:" + port, " }",
                "[domain_realm]", " localhost = " + realm, ""));
        File kdcConf = new File(folder, "kdc.conf");
        // The KDC listens on the same port for UDP and TCP. Its database, stash and ACL file sit
        // in the folder, and only the two AES encryption types are allowed.
        Files.writeString(kdcConf.toPath(), String.join("\n",
                "[kdcdefaults]", " kdc_ports = " + port, " kdc_tcp_ports = " + port,
                "[realms]", " " + realm + " = {",
                "  database_name = " + new File(folder, "principal").getPath(),
                "  key_stash_file = " + new File(folder, "stash").getPath(),
                "  acl_file = " + new File(folder, "kadm5.acl").getPath(),
                "  supported_enctypes = aes256-cts-hmac-sha1-96:normal aes128-cts-hmac-sha1-96:normal", " }",
                "[logging]", " kdc = FILE:" + new File(folder, "kdc.log").getPath(), ""));
        // These variables make kdb5_util, kadmin.local and krb5kdc read the generated files
        // instead of the system's configuration.
        Map<String, String> env = Map.of("KRB5_CONFIG", krb5.getPath(), "KRB5_KDC_PROFILE", kdcConf.getPath());
        // -s writes a stash file so krb5kdc starts without asking for the master password, which
        // is made from the port.
        run(env, "/usr/sbin/kdb5_util", "create", "-s", "-r", realm, "-P", "master-" + port);
        for (Map.Entry<String, String> principal : principals.entrySet()) {
            // A password gives a normal principal. A null value gives a random key exported to a
            // keytab, for example HTTP/localhost to folder/HTTP_localhost.keytab.
            if (principal.getValue() != null) {
                run(env, "/usr/sbin/kadmin.local", "-q", "addprinc -pw " + principal.getValue() + " " + principal.getKey());
            } else {
                run(env, "/usr/sbin/kadmin.local", "-q", "addprinc -randkey " + principal.getKey());
                run(env, "/usr/sbin/kadmin.local", "-q", "ktadd -k " + new File(folder, principal.getKey().replace('/', '_') + ".keytab").getPath()
                        + " " + principal.getKey());
            }
        }
        // -n keeps krb5kdc in the foreground so the Process stays the daemon; stdout and stderr go
        // to kdc.out.
        ProcessBuilder builder = new ProcessBuilder(KRB5KDC, "-n", "-P", new File(folder, "kdc.pid").getPath())
                .redirectErrorStream(true).redirectOutput(new File(folder, "kdc.out"));
        builder.environment().putAll(env);
        Process kdc = builder.start();
        return new Server(kdc, awaitPort(kdc, port, new File(folder, "kdc.out")));
    }

    /**
     * stderr is merged and read to the end before waitFor, so a child that fills its pipe cannot
     * block. A non-zero exit throws with the command line and everything it printed.
     */
    private static void run(Map<String, String> env, String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(List.of(command)).redirectErrorStream(true);
        builder.environment().putAll(env);
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
        }
    }

    /**
     * Binding port 0 lets the system pick a free port, which is read and released before the
     * daemon binds it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Tries to connect every 100 ms for up to 10 s, and returns as soon as a connection succeeds.
     * The loop also ends as soon as the process exits. On either failure the process is destroyed
     * and the exception carries the log file's contents.
     */
    private static int awaitPort(Process process, int port, File log) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline && process.isAlive()) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return port;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        process.destroy();
        throw new IllegalStateException("not listening on " + port + ": " + Files.readString(log.toPath()));
    }
}
