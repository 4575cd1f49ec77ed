/*
 * Drives the alerts features of a running web application over HTTP through one WebAppTestSupport
 * that is started once, with the repository owner signed in before any test runs. Because all
 * tests share it, data one test creates stays visible to the others. Replies are checked by status
 * code and by substrings or regular expressions on the raw JSON or form bodies, and createdId
 * pulls a new record's id out of a creation reply. The PostgreSQL test swaps in licensed services,
 * snapshots configuration files and starts local receivers before acting, and its finally block
 * undoes each of these whatever assertion failed.
 */
package com.zaltadex.iwc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.license.service.LicenseStateService;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.dao.AlertManagementDao;
import com.zaltadex.iwc.core.ManagedRepository;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.Snmp;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.springframework.util.FileSystemUtils;

/**
 * The alerts area through the wired web application on a new repository, signed in as the
 * repository owner: contacts and their test messages, rules, e-mail templates, alert status,
 * custom entities import/export, the alert engine's scheduled evaluation, and behind the licence
 * check a custom SQL alert on the local PostgreSQL server (dpa.test.postgresql.*, as in
 * CollectionJobsTest), whose monitor runs, run by the alert job and delivered to local SMTP (the
 * mail server saved with a user and password that the receiver requires), SNMP and webhook receivers, and
 * shown in the status list, acknowledged there; then,
 * its server refusing the monitoring user, the availability alert's test reports the failed connection.
 */
class AlertsJobsTest {

    /**
     * Static, so a single application serves every test; startAndSignIn starts it and stop shuts
     * it down.
     */
    private static final WebAppTestSupport WEB = new WebAppTestSupport("alerts");

    /**
     * Captures the number after "data": in a creation reply, e.g. {"data":42} gives 42; createdId
     * uses only the first match.
     */
    private static final Pattern CREATED_ID = Pattern.compile("\"data\":(\\d+)");

    @BeforeAll
    static void startAndSignIn() throws Exception {
        WEB.start(Map.of(), IDCState.STARTED);
        // Signs in once, before any test, with the repository's own user and password.
        WEB.login(WEB.getRepositoryUser(), WEB.getRepositoryPassword());
    }

    @AfterAll
    static void stop() throws Exception {
        WEB.stop();
    }

    /**
     * Fails the test unless the status is 2xx and the body holds a data id; e.g. status 201 gives
     * 201 / 100 == 2.
     */
    private static int createdId(HttpResponse<String> response) {
        assertTrue(response.statusCode() / 100 == 2, response.body());
        Matcher matcher = CREATED_ID.matcher(response.body());
        assertTrue(matcher.find(), response.body());
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    void contactsAndContactGroupsAreCreatedChangedAndDeleted() throws Exception {
        // The email contact comes first because the group lists it by id among its assigned
        // contacts.
        int mail = createdId(WEB.rest("POST", "/contacts/emails",
                "{\"name\":\"dba team\",\"type\":\"EMAIL\",\"status\":\"ACTIVE\",\"email\":\"dba@example.com\",\"groupMembership\":[]}"));
        int group = createdId(WEB.rest("POST", "/contacts/groups",
                "{\"name\":\"on call\",\"type\":\"GROUP\",\"status\":\"ACTIVE\",\"assignedContacts\":[" + mail + "],\"groupMembership\":[]}"));

        // The PUT changes the address and adds the new group to the contact's membership; the body
        // repeats the id from the path.
        HttpResponse<String> edited = WEB.rest("PUT", "/contacts/emails/" + mail,
                "{\"id\":" + mail + ",\"name\":\"dba team\",\"type\":\"EMAIL\",\"status\":\"ACTIVE\",\"email\":\"dbas@example.com\","
                        + "\"groupMembership\":[{\"id\":" + group + ",\"name\":\"on call\"}]}");
        assertEquals(200, edited.statusCode(), edited.body());

        HttpResponse<String> contacts = WEB.rest("GET", "/contacts", null);
        assertTrue(contacts.body().contains("\"email\":\"dbas@example.com\""), contacts.body());
        assertTrue(contacts.body().contains("\"name\":\"on call\""), contacts.body());

        // DELETE takes a JSON array of ids in its body; only the email contact is in it, so the
        // group remains.
        assertEquals(200, WEB.rest("DELETE", "/contacts", "[" + mail + "]").statusCode());
        // The check looks for the edited address, the only one this contact still had.
        assertTrue(!WEB.rest("GET", "/contacts", null).body().contains("dbas@example.com"));
    }

    @Test
    void webhookContactTestReachesTheReceiver() throws Exception {
        // Room for one message; offer drops a second one instead of blocking the receiver's
        // thread.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system choose a free port, read back through getAddress when the
        // contact's address is built.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/hook", exchange -> {
            received.offer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        try {
            String address = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook";
            HttpResponse<String> test = WEB.rest("POST", "/contacts/webhooks/test-connection",
                    "{\"name\":\"chat room\",\"type\":\"WEBHOOK\",\"serviceName\":\"SLACK\",\"address\":\"" + address + "\",\"groupMembership\":[]}");
            assertEquals(200, test.statusCode(), test.body());
            // Waits up to 20 seconds, because the message may reach the receiver after the REST
            // call has returned.
            String message = received.poll(20, TimeUnit.SECONDS);
            assertNotNull(message, "no message at the webhook receiver");
            assertTrue(message.contains("test of the contact [chat room]"), message);
        } finally {
            // stop(0) closes the receiver at once, even if an assertion failed.
            receiver.stop(0);
        }
    }

    @Test
    void rulesAreValidatedSavedAndEvaluated() throws Exception {
        // An expression that ends at the operator is incomplete, so the rule is refused with 400
        // and a list of syntax errors.
        HttpResponse<String> invalid = WEB.rest("POST", "/rules", "{\"name\":\"broken\",\"ruleExpression\":\"TYPE = \"}");
        assertEquals(400, invalid.statusCode(), invalid.body());
        assertTrue(invalid.body().contains("syntacticErrors\":[\"Expected a value"), invalid.body());

        HttpResponse<String> created = WEB.rest("POST", "/rules",
                "{\"name\":\"production\",\"description\":\"prod instances\",\"ruleExpression\":\"NAME LIKE 'PROD%' AND TYPE IN ('MySQL', 'Oracle')\"}");
        assertTrue(created.statusCode() / 100 == 2, created.body());
        // A created rule reports its id in an id field instead of data, so createdId's pattern
        // does not apply here.
        Matcher id = Pattern.compile("\"id\":(\\d+)").matcher(created.body());
        assertTrue(id.find(), created.body());

        HttpResponse<String> evaluation = WEB.rest("GET", "/rules/" + id.group(1) + "/evaluation", null);
        assertEquals(200, evaluation.statusCode(), evaluation.body());
        // The rule needs a name starting with PROD, which no database registered by these tests
        // has, so matchedDbs is empty.
        assertTrue(evaluation.body().contains("\"matchedDbs\":[]"), evaluation.body());
    }

    @Test
    void emailTemplateIsCheckedAgainstTheAlertModelAndSaved() throws Exception {
        HttpResponse<String> system = WEB.rest("GET", "/alerts/templates/systemTemplate", null);
        assertEquals(200, system.statusCode(), system.body());
        // The system template's body is the [=dpa.body] placeholder that the templates below
        // reuse.
        assertTrue(system.body().contains("[=dpa.body]"), system.body());

        // alert.noSuchField is not part of the alert model, so validation refuses the template
        // with 400.
        HttpResponse<String> unknownVariable = WEB.rest("POST", "/alerts/templates",
                "{\"name\":\"bad\",\"emailTextFormat\":\"TEXT\",\"subject\":\"[=alert.noSuchField]\",\"body\":\"[=dpa.body]\"}");
        assertEquals(400, unknownVariable.statusCode(), unknownVariable.body());

        HttpResponse<String> saved = WEB.rest("POST", "/alerts/templates",
                "{\"name\":\"short\",\"emailTextFormat\":\"TEXT\",\"subject\":\"[=alert.alertName] on [=database.name]\",\"body\":\"[=dpa.body]\"}");
        assertTrue(saved.statusCode() / 100 == 2, saved.body());
    }

    @Test
    void importedAlertIsListedWithItsStatusAndExported() throws Exception {
        // One request imports both an alert running a SQL count on the repository connection every
        // 5 minutes and a rule.
        HttpResponse<String> imported = WEB.rest("POST", "/customEntitiesImport/importConfirmedData",
                "{\"alertDetailDTOList\":[{\"name\":\"Contacts count\",\"active\":true,\"template\":\"100\","
                        + "\"executionInterval\":{\"value\":5,\"units\":\"minutes\"},\"alertLevelDTO\":[],"
                        + "\"alertParameters\":{\"SQL\":\"select count(*) from CON_CONTACT\",\"CONNECTION\":\"REPOSITORY\"}}],"
                        + "\"ruleDTOList\":[{\"name\":\"test instances\",\"ruleExpression\":\"NAME LIKE 'TEST%'\"}]}");
        assertEquals(200, imported.statusCode(), imported.body());

        HttpResponse<String> statuses = WEB.rest("GET", "/alerts/statuses", null);
        assertEquals(200, statuses.statusCode(), statuses.body());
        HttpResponse<String> definitions = WEB.rest("GET", "/customEntitiesExport/summary", null);
        // The pattern requires the alert's name inside alertList's brackets, with no closing
        // bracket before it, not merely anywhere in the summary.
        assertTrue(definitions.body().matches(".*\"alertList\":\\[[^]]*\"Contacts count\".*"), definitions.body());
        assertTrue(definitions.body().contains("test instances"), definitions.body());
        // overriding the rule with an invalid expression leaves it as it was
        Matcher rule = Pattern.compile("\"id\":(\\d+),\"name\":\"test instances\"").matcher(WEB.rest("GET", "/rules", null).body());
        assertTrue(rule.find());
        // The import still answers 200, although its expression is the one refused with 400 in
        // rulesAreValidatedSavedAndEvaluated.
        assertEquals(200, WEB.rest("POST", "/customEntitiesImport/importConfirmedData", "{\"ruleDTOList\":[{\"id\":\"" + rule.group(1)
                + "\",\"name\":\"test instances\",\"ruleExpression\":\"TYPE = \",\"allowOverride\":true}]}").statusCode());
        assertTrue(WEB.rest("GET", "/customEntitiesExport/summary", null).body().contains("test instances"));

        HttpResponse<String> exported = WEB.rest("GET", "/customEntitiesExport/alerts", null);
        assertEquals(200, exported.statusCode(), exported.body());
        assertTrue(exported.body().contains("select count(*) from CON_CONTACT"), exported.body());
    }

    @Test
    void alertEngineEvaluatesOnSchedule() throws Exception {
        // The alert scheduler is a bean of the web application's root context; the listener lookup
        // shows that the alert engine is attached to it.
        Scheduler scheduler = WEB.getRootContext().getBean("alertScheduler", Scheduler.class);
        assertNotNull(scheduler.getListenerManager().getJobListener("AlertTaskJobListener"));
        // Polls every 500 ms for up to 60 seconds until the scheduler has run at least one job, so
        // the test doesn't depend on the exact trigger time.
        long deadline = System.currentTimeMillis() + 60_000;
        while (scheduler.getMetaData().getNumberOfJobsExecuted() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        assertTrue(scheduler.getMetaData().getNumberOfJobsExecuted() > 0, "the alert job has not run");
    }

    /**
     * Reads dpa.test.postgresql.<name> from the system properties, then DPA_TEST_POSTGRESQL_<NAME>
     * from the environment, then the default; e.g. host with neither set gives the default
     * address.
     */
    private static String postgresSetting(String name, String defaultValue) {
        String value = System.getProperty("dpa.test.postgresql." + name);
        if (value == null) {
            value = System.getenv("DPA_TEST_POSTGRESQL_" + name.toUpperCase());
        }
        return value != null ? value : defaultValue;
    }

    /**
     * A snapshot of the directory's direct entries; try-with-resources closes the stream, which
     * holds the directory open.
     */
    private static Set<Path> files(File directory) throws Exception {
        try (Stream<Path> paths = Files.list(directory.toPath())) {
            return paths.collect(Collectors.toSet());
        }
    }

    @Test
    void customSqlAlertOfALicensedDatabaseReachesHighAndIsDelivered() throws Exception {
        String host = postgresSetting("host", "127.0.0.1");
        int port = Integer.parseInt(postgresSetting("port", "5432"));
        String user = postgresSetting("user", "dpa_ci");
        String password = postgresSetting("password", "dpa_ci");
        // Points at the server's postgres database; the same URL serves setup, the password change
        // and cleanup.
        String server = "jdbc:postgresql://" + host + ":" + port + "/postgres";
        // a monitoring user of the test's own: the monitor counts its sessions per user against its limit
        String monitor = "dpa_test_alert_" + ProcessHandle.current().pid();
        // connectTimeout=3 lets an unreachable server fail fast; the role name carries this
        // process's id, and pg_monitor membership lets it read the server's statistics.
        try (Connection cn = DriverManager.getConnection(server + "?connectTimeout=3", user, password); Statement st = cn.createStatement()) {
            st.execute("CREATE ROLE " + monitor + " LOGIN PASSWORD '" + monitor + "' IN ROLE pg_monitor");
        } catch (Exception e) {
            // Aborting marks the test as skipped rather than failed when no server, or no right to
            // create roles, is at hand.
            Assumptions.abort("No PostgreSQL reachable at " + host + ":" + port + " as " + user + ": " + e);
        }
        // behind the licence check: the collector starts the database's monitor, and the web client's view of
        // the repository has it licensed (the alert job runs licensed databases only)
        DatabaseManager databaseManager = WEB.getRootContext().getParent().getBean("databaseManager", DatabaseManager.class);
        // The original licence service is kept so that the finally block can put it back on both
        // objects.
        LicenseStateService licenseStateManager = WEB.getRootContext().getParent().getBean("licenseStateManager", LicenseStateService.class);
        ManagedRepository managedRepository = WEB.managedRepository();
        databaseManager.setLicenseStateService(WEB.licensed());
        managedRepository.setLicenseService(WEB.licensed());
        // Stays 0 until registration succeeds, so cleanup stops a monitor only when a database
        // exists.
        int database = 0;

        // the mail server page writes the test class path's iwc/properties/mail.properties: restored after
        File iwcConfig = new File(getClass().getClassLoader().getResource("iwc/properties/mail.properties").toURI())
                .getParentFile().getParentFile();
        // Entries present before the test; anything new in the directory afterwards is deleted in
        // the finally block.
        Set<Path> iwcConfigFiles = files(iwcConfig);
        // The original bytes of mail.properties, written back whatever happens.
        byte[] mailProperties = Files.readAllBytes(iwcConfig.toPath().resolve("properties/mail.properties"));
        // Room for five posts; offer drops any beyond that instead of blocking the handler.
        BlockingQueue<String> hooks = new ArrayBlockingQueue<>(5);
        HttpServer webhook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webhook.createContext("/hook", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            hooks.offer(body);
        });
        webhook.start();
        BlockingQueue<CommandResponderEvent<?>> traps = new ArrayBlockingQueue<>(5);
        // Port 0 binds a free local UDP port, read back with getListenAddress when the SNMP
        // contact is created.
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        // The SMTP receiver accepts only the user and password given to it; it and the SNMP
        // session both close when the block ends.
        try (AlertsPagesTest.SmtpReceiver smtp = new AlertsPagesTest.SmtpReceiver("mailer", "mailer-pw"); Snmp snmp = new Snmp(transport)) {
            // Every SNMP event the session receives is queued for the assertions below.
            snmp.addCommandResponder(traps::offer);
            snmp.listen();
            // Map.of takes at most ten pairs, so the form is built from two maps.
            Map<String, String> mailServer = new HashMap<>(Map.of("action", "2", "serverType", "3", "host", "127.0.0.1",
                    "port", String.valueOf(smtp.getPort()), "from", "dpa@example.com", "secureSMTP", "false"));
            mailServer.putAll(Map.of("domain", "", "user", "mailer", "password", "mailer-pw", "replyTo", "", "addlProps", ""));
            assertEquals("success|99", WEB.postForm("/mailServer.iwc", mailServer).body());
            // The saved password must be stored in mail.properties in its ENC( form.
            assertTrue(Files.readString(iwcConfig.toPath().resolve("properties/mail.properties")).contains("mail.password=ENC("));

            // Registers the server as PGALERT with the test's own role; the returned id is used by
            // the alert, the monitoring state queries and cleanup.
            database = createdId(WEB.rest("POST", "/nova/databases/register", "{\"databaseType\":\"POSTGRESQL\",\"hostname\":\"" + host
                    + "\",\"port\":" + port + ",\"database\":\"postgres\",\"monitoringUser\":\"" + monitor
                    + "\",\"monitoringPassword\":\"" + monitor + "\",\"displayName\":\"PGALERT\"}"));
            int mail = createdId(WEB.rest("POST", "/contacts/emails",
                    "{\"name\":\"pg dba\",\"type\":\"EMAIL\",\"status\":\"ACTIVE\",\"email\":\"pgdba@example.com\",\"groupMembership\":[]}"));
            // The SNMP contact points at the local listener's port, with the community public.
            int trap = createdId(WEB.rest("POST", "/contacts/snmp", "{\"name\":\"noc\",\"type\":\"SNMP\",\"status\":\"ACTIVE\",\"host\":\"127.0.0.1\","
                    + "\"port\":" + transport.getListenAddress().getPort() + ",\"communityString\":\"public\",\"groupMembership\":[]}"));
            int hook = createdId(WEB.rest("POST", "/contacts/webhooks", "{\"name\":\"pg room\",\"type\":\"WEBHOOK\",\"status\":\"ACTIVE\","
                    + "\"serviceName\":\"SLACK\",\"address\":\"http://127.0.0.1:" + webhook.getAddress().getPort() + "/hook\",\"groupMembership\":[]}"));
            // One group holds all three contacts, so the alert's high contact reaches email, SNMP
            // and the webhook in one delivery.
            int group = createdId(WEB.rest("POST", "/contacts/groups", "{\"name\":\"pg on call\",\"type\":\"GROUP\",\"status\":\"ACTIVE\","
                    + "\"assignedContacts\":[" + mail + "," + trap + "," + hook + "],\"groupMembership\":[]}"));

            // The SQL adds 100 to the session count, so the value is at least 100, e.g. 3 sessions
            // give 103, above highMin 50, and the alert goes HIGH.
            Map<String, String> alert = new HashMap<>(Map.of("f", "asai", "templateId", "100", "alertName", "PG connections",
                    "alertActive", "true", "isSchedulable", "true", "alertInterval", "1", "emailTemplate", "default",
                    "database", String.valueOf(database), "SQL", "select count(*) + 100 from pg_stat_activity", "CONNECTION", "MONITORED"));
            alert.putAll(Map.of("highMin", "50", "highContact", String.valueOf(group), "normalContact", "-1", "brokenContact", "-1",
                    "notificationTrigger", ""));
            HttpResponse<String> saved = WEB.postForm("/alertManagementView.iwc", alert);
            assertTrue(saved.body().startsWith("asai|99"), saved.body());
            // The reply is asai|99 followed by the new alert's id, which is taken after that
            // prefix.
            String alertId = saved.body().substring("asai|99".length());

            // once the web client sees the database's monitor running (the alert's default run behaviour)
            String state = "";
            // Polls once a second for up to 150 seconds until the database's monitoring state
            // reads RUNNING.
            for (long deadline = System.currentTimeMillis() + 150_000; !state.contains("\"monitoringState\":\"RUNNING\"")
                    && System.currentTimeMillis() < deadline; Thread.sleep(1000)) {
                state = WEB.rest("GET", "/databases/" + database + "?include=monitoringState", null).body();
            }
            assertTrue(state.contains("\"monitoringState\":\"RUNNING\""), state);

            // the status list, read (and cached) before the run, follows it; an acknowledgement shows at once
            assertEquals(200, WEB.rest("GET", "/alerts/statuses", null).statusCode());
            // the alert job's run: it schedules the due alert's task, whose result the post-processor stores and delivers
            Scheduler scheduler = WEB.getRootContext().getBean("alertScheduler", Scheduler.class);
            // triggerJob runs alertJob now instead of waiting for its schedule.
            scheduler.triggerJob(JobKey.jobKey("alertJob", "alerts"));

            String message = smtp.next();
            // AUTH with the configured user confirms that the saved credentials were used, and
            // RCPT TO confirms the group's email contact.
            assertTrue(message.contains("AUTH mailer") && message.contains("RCPT TO:<pgdba@example.com>") && message.contains("PG connections"), message);
            // Waits up to 30 seconds each for the trap and for the webhook post.
            CommandResponderEvent<?> event = traps.poll(30, TimeUnit.SECONDS);
            assertNotNull(event, "no trap at the SNMP receiver");
            assertTrue(event.getPDU().toString().contains("PG connections"), event.getPDU().toString());
            String posted = hooks.poll(30, TimeUnit.SECONDS);
            assertNotNull(posted, "no message at the webhook receiver");
            // The webhook text holds a literal backslash and n before HIGH, as written in its JSON
            // body.
            assertTrue(posted.contains("PG connections") && posted.contains("\\nHIGH, value "), posted);
            AlertManagementDao dao = WEB.getRootContext().getParent().getBean("alertManagementDao", AlertManagementDao.class);
            // The DAO's status history confirms HIGH for this alert on this database, apart from
            // the cached list.
            assertTrue(dao.getAlertStatusHistory(alertId, database).getHasBeenAtStatus(null, AlertStatus.HIGH));
            // Marks this alert's row in the list as HIGH; it is reused after the acknowledgement.
            String listed = "\"alertId\":" + alertId + ",\"status\":\"HIGH\"";
            assertTrue(WEB.rest("GET", "/alerts/statuses", null).body().contains(listed));
            // The acknowledgement keeps the HIGH status and adds the note, both checked on the
            // next read of the list.
            assertEquals(200, WEB.rest("PUT", "/alerts/" + alertId + "/databases/" + database + "/acknowledge",
                    "{\"acknowledgeType\":\"ACKNOWLEDGE\",\"note\":\"on it\"}").statusCode());
            String acknowledged = WEB.rest("GET", "/alerts/statuses", null).body();
            assertTrue(acknowledged.contains(listed) && acknowledged.contains("\"note\":\"on it\""), acknowledged);
            // an alert saved on the alert page is in the (cached) list at once, a deleted one leaves it at once, the last one too
            alert.put("alertName", "PG connections again");
            // The same form is saved again with only the name changed, and the id in its reply
            // must show in the list at once.
            String again = WEB.postForm("/alertManagementView.iwc", alert).body().substring("asai|99".length());
            assertTrue(WEB.rest("GET", "/alerts/statuses", null).body().contains("\"alertId\":" + again + ","));
            // so is an alert group that assigns it to the database
            assertEquals("html|99PG group", WEB.postForm("/alertGroup.iwc", Map.of("action", "5", "name", "PG group", "dbType", "PostgreSQL",
                    "desc", "", "alertIds", again, "dbIds", String.valueOf(database))).body().trim());
            assertTrue(WEB.rest("GET", "/alerts/statuses", null).body().contains("\"name\":\"PG group\""));
            // Deletes the second alert and then the first, checking the list after each, so
            // removing the last remaining alert is covered too.
            for (String deleted : new String[] {again, alertId}) {
                assertEquals("ada|99true", WEB.postForm("/alertManagementView.iwc", Map.of("f", "ada", "alertId", deleted)).body());
                assertFalse(WEB.rest("GET", "/alerts/statuses", null).body().contains("\"alertId\":" + deleted + ","));
            }

            // the server now refuses the monitoring user: the stopped monitor can't start again, and "Database Instance
            // Availability" tested from its editor takes its failed-connection branch
            try (Connection cn = DriverManager.getConnection(server, user, password); Statement st = cn.createStatement()) {
                // A new password makes the server refuse the monitor's saved credentials while the
                // role remains for cleanup to drop.
                st.execute("ALTER ROLE " + monitor + " PASSWORD 'changed-" + monitor + "'");
            }
            // The monitor is stopped so it has to reconnect, which now fails; the loop waits up to
            // 150 seconds for RUNNING to disappear.
            databaseManager.stopDatabaseMonitor(database);
            for (long deadline = System.currentTimeMillis() + 150_000; state.contains("\"monitoringState\":\"RUNNING\"")
                    && System.currentTimeMillis() < deadline; Thread.sleep(1000)) {
                state = WEB.rest("GET", "/databases/" + database + "?include=monitoringState", null).body();
            }
            // The form is reused with f, templateId, alertName and alertStatus replaced, while the
            // database and the other fields stay.
            alert.putAll(Map.of("f", "ata", "templateId", "10", "alertName", "PG down", "alertStatus", "HIGH"));
            String tested = WEB.postForm("/alertManagementView.iwc", alert).body();
            assertTrue(tested.startsWith("success|99|99PGALERT") && tested.contains("monitored database [PGALERT] could not be established"), tested);
        } finally {
            webhook.stop(0);
            // database is still 0 if registration never happened, and then there is no monitor to
            // stop.
            if (database > 0) {
                databaseManager.stopDatabaseMonitor(database);
            }
            // Puts the original licence service back on both objects, so later tests see the real
            // licence state.
            databaseManager.setLicenseStateService(licenseStateManager);
            managedRepository.setLicenseService(licenseStateManager);
            Files.write(iwcConfig.toPath().resolve("properties/mail.properties"), mailProperties);
            // Deletes any entry that appeared in the config directory and was absent from the
            // snapshot.
            for (Path added : files(iwcConfig)) {
                if (!iwcConfigFiles.contains(added)) {
                    FileSystemUtils.deleteRecursively(added);
                }
            }
            // Signs in as the setup user again to drop the role created at the start.
            try (Connection cn = DriverManager.getConnection(server, user, password); Statement st = cn.createStatement()) {
                st.execute("DROP ROLE " + monitor);
            }
        }
    }
}
