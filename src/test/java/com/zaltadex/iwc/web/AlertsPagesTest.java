/*
 * Drives the alerts pages of one running web application through HTTP form posts and REST calls
 * and checks the HTML or text fragments that come back. Setup creates an in-process SMTP receiver
 * first, because the mail server form posted right after sign-in points at its port. The
 * application, its signed-in session and the receiver are static, so every test shares one
 * repository and one mail queue. Each test names its alerts, contacts and templates differently so
 * that list assertions do not pick up another test's rows. Teardown writes the saved
 * mail.properties back and deletes every top-level entry added to the configuration folder.
 */
package com.zaltadex.iwc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.ignite.common.idcstate.IDCState;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.springframework.util.FileSystemUtils;

/**
 * The alerts pages (*.iwc) through the wired web application on a new repository, signed in as the
 * repository owner: alerts, alert groups, blackouts, e-mail templates and their preview, contacts,
 * the mail server settings with a test mail to a local SMTP receiver, and notification dismissal.
 * The mail server is set first (through its page): before that the product has only its embedded
 * sender, whose settings are hidden values this build does not decode.
 */
class AlertsPagesTest {

    /**
     * One application and one session for the whole class, started in startAndSignIn and stopped
     * in stop.
     */
    private static final WebAppTestSupport WEB = new WebAppTestSupport("alertpages");

    /**
     * Takes the first "id" number in a JSON body. For {"id":42,"rule":{"id":7}} it yields "42",
     * because find() stops at the first match.
     */
    private static final Pattern ID = Pattern.compile("\"id\":(\\d+)");

    /**
     * Shared by every test. A test that triggers a mail must take it with next(), or a later
     * test's next() reads the leftover message.
     */
    private static SmtpReceiver smtp;
    private static File iwcConfig;
    /**
     * Top-level entries of the configuration folder before the application starts; anything not in
     * this set is deleted in stop.
     */
    private static Set<Path> iwcConfigFiles;
    /**
     * Original bytes of mail.properties, written back in stop.
     */
    private static byte[] mailProperties;

    @BeforeAll
    static void startAndSignIn() throws Exception {
        // the test class path's iwc/ folder is the web client's configuration folder (mail.properties)
        iwcConfig = new File(AlertsPagesTest.class.getClassLoader().getResource("iwc/properties/mail.properties").toURI())
                .getParentFile().getParentFile();
        // Taken before WEB.start, so files the application creates count as added. Files.list is
        // not recursive, so a file added inside an existing subfolder stays.
        iwcConfigFiles = files(iwcConfig);
        mailProperties = Files.readAllBytes(iwcConfig.toPath().resolve("properties/mail.properties"));
        // Must exist before the mailServer(...) call below, which reads its port.
        smtp = new SmtpReceiver();
        WEB.start(Map.of(), IDCState.STARTED);
        WEB.login(WEB.getRepositoryUser(), WEB.getRepositoryPassword());
        // The exact body is asserted, so any other answer fails setup and with it every test in
        // the class.
        assertEquals("success|99", WEB.postForm("/mailServer.iwc", mailServer("2")).body());
        // the mail service installs the saved server on its own thread; until then pages that show it fail
        for (int i = 0; i < 100 && !WEB.get("/contactManagement.iwc?f=l").body().contains("Company Mail Server"); i++) {
            // At most 100 rounds of 100 ms, about ten seconds plus request time; the loop then
            // ends without an assertion, and later tests fail on their own checks.
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // The finally block closes the receiver and restores the configuration even when WEB.stop
        // throws.
        try {
            WEB.stop();
        } finally {
            // smtp and iwcConfig stay null when setup failed before assigning them.
            if (smtp != null) {
                smtp.close();
            }
            if (iwcConfig != null) {
                Files.write(iwcConfig.toPath().resolve("properties/mail.properties"), mailProperties);
                for (Path added : files(iwcConfig)) {
                    // Deleted recursively, so a whole added folder goes too.
                    if (!iwcConfigFiles.contains(added)) {
                        FileSystemUtils.deleteRecursively(added);
                    }
                }
            }
        }
    }

    private static Set<Path> files(File directory) throws Exception {
        // try-with-resources closes the directory stream that Files.list keeps open.
        try (Stream<Path> paths = Files.list(directory.toPath())) {
            return paths.collect(Collectors.toSet());
        }
    }

    /** A user-defined mail server at the local receiver. */
    private static Map<String, String> mailServer(String action) {
        // Two maps are merged because Map.of takes at most ten pairs. The HashMap stays mutable,
        // so a test can add "recipient".
        Map<String, String> fields = new HashMap<>(Map.of("action", action, "serverType", "3", "host", "127.0.0.1",
                "port", String.valueOf(smtp.getPort()), "from", "dpa@example.com", "secureSMTP", "false"));
        // Blank user and password: the receiver built without a user accepts MAIL without AUTH.
        fields.putAll(Map.of("domain", "", "user", "", "password", "", "replyTo", "", "addlProps", ""));
        return fields;
    }

    private static HttpResponse<String> page(String path) throws Exception {
        HttpResponse<String> response = WEB.get(path);
        // The body is the failure message, so a failed page shows its HTML or error text.
        assertEquals(200, response.statusCode(), response.body());
        return response;
    }

    /** Saves a "Database Monitor Errors" alert (boolean levels) through the editor; returns its id. */
    private static String saveAlert(String alertId, String name, Map<String, String> more) throws Exception {
        // The first map holds exactly ten pairs, the Map.of limit, so further fields are added
        // separately.
        Map<String, String> fields = new HashMap<>(Map.of("f", "asai", "templateId", "12", "alertName", name,
                "alertActive", "true", "isSchedulable", "true", "alertInterval", "10", "alertDescription", "monitor errors",
                "alertStatus", "HIGH", "normalContact", "-1", "brokenContact", "-1"));
        fields.put("notificationTrigger", "");
        // A null alertId creates a new alert; passing an id re-saves that alert, and the same id
        // comes back.
        if (alertId != null) {
            fields.put("alertId", alertId);
        }
        // The blank database field is sent only when the caller gives no ruleId.
        if (!more.containsKey("ruleId")) {
            fields.put("database", "");
        }
        // Applied last, so caller values override the defaults above.
        fields.putAll(more);
        HttpResponse<String> saved = WEB.postForm("/alertManagementView.iwc", fields);
        assertTrue(saved.body().startsWith("asai|99"), saved.body());
        // The id follows the prefix: a body of "asai|9917" returns "17".
        return saved.body().substring("asai|99".length());
    }

    private static String created(HttpResponse<String> response) {
        // Accepts any 2xx status: 201 / 100 is 2.
        assertTrue(response.statusCode() / 100 == 2, response.body());
        Matcher matcher = ID.matcher(response.body());
        assertTrue(matcher.find(), response.body());
        return matcher.group(1);
    }

    @Test
    void mailServerSettingsAreShownAndTheTestMailArrives() throws Exception {
        String settings = page("/mailServer.iwc").body();
        // The saved server type shows as the checked radio, and the receiver's port as a field
        // value.
        assertTrue(settings.contains("value=\"3\" checked"), settings);
        assertTrue(settings.contains("value=\"" + smtp.getPort() + "\""), settings);

        // The same server fields plus a recipient. The answer names the recipient, and the
        // receiver's transcript holds the envelope and headers.
        Map<String, String> test = mailServer("1");
        test.put("recipient", "dba@example.com");
        String answer = WEB.postForm("/mailServer.iwc", test).body();
        assertTrue(answer.startsWith("success|99An email message has been sent to 'dba@example.com'"), answer);
        // Waits up to 30 seconds for the message.
        String mail = smtp.next();
        assertTrue(mail.contains("RCPT TO:<dba@example.com>"), mail);
        assertTrue(mail.contains("Subject: DPA Mail Server Test"), mail);
    }

    @Test
    void alertsPageShowsItsTabs() throws Exception {
        String main = page("/alertMain.iwc").body();
        assertTrue(main.contains("src=\"/iwc/alertManagementView.iwc?f=l\""), main);
        assertTrue(main.contains("/iwc/alertMain.iwc?tab=3"), main);
        // The tab=3 frame loads the blackout tab.
        assertTrue(page("/alertMain.iwc?tab=3").body().contains("src=\"/iwc/alertBlackoutTab.iwc\""));
    }

    @Test
    void alertIsCreatedEditedAndAssignedToRuleAndEmailTemplate() throws Exception {
        // Rule and template are created over REST, and their ids are read by created().
        String rule = created(WEB.rest("POST", "/rules", "{\"name\":\"production\",\"ruleExpression\":\"NAME LIKE 'PROD%'\"}"));
        String template = created(WEB.rest("POST", "/alerts/templates",
                "{\"name\":\"on call\",\"emailTextFormat\":\"TEXT\",\"subject\":\"[=alert.alertName]\",\"body\":\"[=dpa.body]\"}"));
        String editor = page("/alertManagementView.iwc?f=cap&templateId=12").body();
        assertTrue(editor.contains("Database Monitor Errors") && editor.contains("id=\"booleanContact\""), editor);

        // Created with the default template, then re-saved under the same id with the new template
        // and the rule. With a ruleId present, saveAlert leaves out the blank database field.
        String id = saveAlert(null, "Monitor errors", Map.of("emailTemplate", "default"));
        assertEquals(id, saveAlert(id, "Monitor errors of production", Map.of("emailTemplate", template, "ruleId", rule)));

        String edit = page("/alertManagementView.iwc?f=eap&alertId=" + id).body();
        assertTrue(edit.contains("value=\"Monitor errors of production\""), edit);
        assertTrue(edit.contains("id=\"ruleName\">production<"), edit);
        assertTrue(edit.contains("<option value=\"" + template + "\" selected>on call</option>"), edit);
        String list = page("/alertManagementView.iwc?f=l").body();
        // The list marks the alert as assigned through the rule.
        assertTrue(list.contains(">Monitor errors of production</a>") && list.contains("assigned by rule"), list);
    }

    @Test
    void alertGroupIsSavedWithItsAlert() throws Exception {
        String alert = saveAlert(null, "Grouped alert", Map.of("emailTemplate", "default"));
        // alertIds carries one id; dbIds is empty, so the group holds only that alert.
        String saved = WEB.postForm("/alertGroup.iwc", Map.of("action", "5", "name", "core", "desc", "core alerts",
                "dbType", "", "alertIds", alert, "dbIds", "")).body();
        assertEquals("html|99core", saved);

        String groups = page("/alertGroupTab.iwc").body();
        // The group's id is read from its link in the list.
        Matcher group = Pattern.compile("alertGroupId=(\\d+)\">core</a>").matcher(groups);
        assertTrue(group.find(), groups);
        String edit = page("/alertGroup.iwc?action=2&alertGroupId=" + group.group(1)).body();
        assertTrue(edit.contains("id=\"selectedAlerts\" multiple size=\"10\"><option value=\"" + alert + "\">Grouped alert</option>"), edit);
    }

    @Test
    void alertBlackoutIsScheduled() throws Exception {
        String alert = saveAlert(null, "Nightly alert", Map.of("emailTemplate", "default"));
        assertTrue(page("/alertBlackoutTab.iwc?action=1&alertType=A&alertId=" + alert).body().contains("Nightly alert"));
        String saved = WEB.postForm("/ajxAlertBlackoutTab.iwc", Map.of("action", "3", "alertType", "A", "alertId", alert,
                "stopDay", "1", "stopHour", "1", "stopMinute", "0", "startDay", "1", "startHour", "3", "startMinute", "30",
                "selectedIds", "-1")).body();
        assertEquals("success|99Schedule saved.", saved);

        String list = page("/alertBlackoutTab.iwc").body();
        // (?s) lets . cross line breaks. (?:(?!</tr>).)* never passes a row end, so the name and
        // both times must sit in the same row, whose data-id is captured.
        Matcher schedule = Pattern.compile("(?s)<tr data-id=\"(\\d+)\">(?:(?!</tr>).)*Nightly alert(?:(?!</tr>).)*"
                + "<td>Monday at 01:00</td><td>Monday at 03:30</td>").matcher(list);
        assertTrue(schedule.find(), list);
        String details = page("/alertBlackoutTab.iwc?action=6&viewScheduleId=" + schedule.group(1)).body();
        assertTrue(details.contains("id=\"scheduleStop\">Monday at 01:00<"), details);
    }

    @Test
    void emailTemplateIsMadeDefaultAndPreviewed() throws Exception {
        String template = created(WEB.rest("POST", "/alerts/templates",
                "{\"name\":\"short\",\"emailTextFormat\":\"TEXT\",\"subject\":\"[=alert.alertName] on [=database.name]\",\"body\":\"[=dpa.body]\"}"));
        assertTrue(page("/alertEmailTemplatesTab.iwc").body().contains("<tr data-id=\"" + template + "\">"));
        // After this post, the list names the template as the default.
        assertEquals("{\"result\":\"success\"}",
                WEB.postForm("/alertEmailTemplatesTab.iwc", Map.of("action", "4", "alertEmailTemplateId", template)).body());
        assertTrue(page("/alertEmailTemplatesTab.iwc").body().contains("id=\"defaultTemplate\">short<"));

        // the preview renders the alert for one of its databases: this server, registered as a monitored MariaDB
        HttpResponse<String> registered = WEB.rest("POST", "/nova/databases/register", "{\"databaseType\":\"MARIADB\",\"hostname\":\"127.0.0.1\","
                + "\"port\":3306,\"monitoringUser\":\"" + WEB.getRepositoryUser() + "\",\"monitoringPassword\":\""
                + WEB.getRepositoryPassword() + "\",\"displayName\":\"PROD1\"}");
        // On a non-2xx answer the rest of the test is skipped and reported as aborted, not failed.
        Assumptions.assumeTrue(registered.statusCode() / 100 == 2, "no database registration: " + registered.body());
        // The first "data" number is the new database's id; orElseThrow fails the test when there
        // is none.
        String database = Pattern.compile("\"data\":(\\d+)").matcher(registered.body()).results().findFirst().orElseThrow().group(1);
        // Ten pairs again, the Map.of limit; the remaining fields are added below.
        Map<String, String> preview = new HashMap<>(Map.of("f", "pet", "templateId", "12", "alertName", "Monitor errors",
                "alertActive", "true", "isSchedulable", "true", "alertInterval", "10", "emailTemplate", template,
                "database", database, "databaseName", "PROD1", "severity", "HIGH"));
        preview.putAll(Map.of("emailTemplateName", "short", "alertStatus", "HIGH", "normalContact", "-1", "brokenContact", "-1"));
        HttpResponse<String> shown = WEB.postForm("/emailTemplatePreviewTab.iwc", preview);
        assertEquals(200, shown.statusCode(), shown.body());
        // The subject "[=alert.alertName] on [=database.name]" renders with "Monitor errors" and
        // "PROD1" as "Monitor errors on PROD1".
        assertTrue(shown.body().contains("id=\"previewSubject\">Monitor errors on PROD1<"), shown.body());
    }

    @Test
    void contactAndGroupAreCreatedAndTheContactTestMailArrives() throws Exception {
        String contact = WEB.postForm("/contactManagement.iwc", Map.of("f", "cc", "name", "oncall", "email", "oncall@example.com",
                "active", "true")).body();
        // The answer is "cc|99" followed by the new contact's id.
        assertTrue(contact.matches("cc\\|99\\d+"), contact);
        String group = WEB.postForm("/contactManagement.iwc", Map.of("f", "cg", "name", "night shift", "description", "nights",
                "contact", contact.substring(5))).body();
        assertTrue(group.matches("cg\\|99\\d+"), group);

        String list = page("/contactManagement.iwc?f=l").body();
        assertTrue(list.contains("<td>oncall@example.com</td>"), list);
        assertTrue(list.contains("<td>night shift</td><td>nights</td>"), list);

        assertEquals("success", WEB.postForm("/contactManagement.iwc", Map.of("f", "st", "name", "oncall", "email", "oncall@example.com")).body());
        // The contact test mail goes to the receiver set up in startAndSignIn.
        String mail = smtp.next();
        assertTrue(mail.contains("Your test of the contact oncall (oncall@example.com) was successful."), mail);
    }

    @Test
    void notificationIsShownAtThePageTopAndDismissed() throws Exception {
        // the notification job is on the collector's scheduler from the start
        Scheduler scheduler = WEB.getRootContext().getBean("quartzScheduler", Scheduler.class);
        // The trigger is looked up by name in group "iwc" of the application context's scheduler.
        assertNotNull(scheduler.getTrigger(TriggerKey.triggerKey("notificationCheckTrigger", "iwc")));
        // the administrator sets the SQL search index's size limit below its size: its handler raises the notification
        assertEquals("success", WEB.postForm("/databaseOptions.iwc?f=uo", Map.of("id", "-1", "optionType", "database",
                "optionName", "FIND_SQL_INDEX_SIZE_LIMIT", "optionValue", "0")).body());

        String shown = page("/alertMain.iwc").body();
        // Captures the relative dismiss link of the notification banner.
        Matcher dismiss = Pattern.compile("<div id=\"sysNotification\" [^>]*>The SQL search index has reached its size limit[^<]*"
                + "<a href=\"(dismissNotification\\.iwc\\?type=[\\w.]+)\">Dismiss</a>").matcher(shown);
        assertTrue(dismiss.find(), shown);
        // Prefixed with "/" because WEB.get takes a path. The response URI ending in /main.iwc
        // shows the request ended on the home page.
        HttpResponse<String> back = WEB.get("/" + dismiss.group(1));
        assertTrue(back.uri().getPath().endsWith("/main.iwc"), back.uri().toString());
        // After dismissal, the banner text is gone from the page.
        assertTrue(!page("/alertMain.iwc").body().contains("The SQL search index"));
    }

    /**
     * An SMTP server on a free local port that accepts every message and keeps its transcript; given a user,
     * it takes mail only after that user's AUTH PLAIN with its password (the transcript's "AUTH user").
     */
    static final class SmtpReceiver implements AutoCloseable {

        /**
         * Port 0 takes a free port. The backlog is five, and it binds to loopback only.
         */
        private final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        /**
         * Holds one transcript per DATA section, across connections, in arrival order.
         */
        private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        /**
         * A single thread, so connections are served one at a time.
         */
        private final Thread thread = new Thread(this::serve, "smtp-receiver");
        private final String user;
        private final String password;

        SmtpReceiver() throws Exception {
            this(null, null);
        }

        SmtpReceiver(String user, String password) throws Exception {
            this.user = user;
            this.password = password;
            // A daemon thread does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        int getPort() {
            return server.getLocalPort();
        }

        /** The next message's envelope and content. */
        String next() throws InterruptedException {
            // poll returns null after 30 seconds, and the assertion then fails the test.
            String message = messages.poll(30, TimeUnit.SECONDS);
            assertNotNull(message, "no mail at the SMTP receiver");
            return message;
        }

        private void serve() {
            // close() makes accept throw; the exception is caught, and the closed check ends the
            // loop.
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    // A client that stalls for 30 seconds raises a timeout, and the receiver moves
                    // on to the next connection.
                    socket.setSoTimeout(30_000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    OutputStream out = socket.getOutputStream();
                    reply(out, "220 localhost");
                    StringBuilder message = new StringBuilder();
                    String line;
                    boolean data = false;
                    // Without a configured user, MAIL is accepted at once.
                    boolean signedIn = user == null;
                    while ((line = in.readLine()) != null) {
                        if (data) {
                            // A lone "." ends DATA. The builder is reset, so the next message on
                            // the same connection starts with its own envelope lines.
                            if (line.equals(".")) {
                                data = false;
                                messages.add(message.toString());
                                message.setLength(0);
                                reply(out, "250 OK");
                            } else {
                                message.append(line).append('\n');
                            }
                            continue;
                        }
                        // Upper-cased only for matching; the transcript keeps the line as sent.
                        String command = line.toUpperCase();
                        if (command.startsWith("EHLO") || command.startsWith("HELO")) {
                            // AUTH PLAIN is advertised in the multi-line reply only when a user is
                            // set.
                            reply(out, user == null ? "250 localhost" : "250-localhost\r\n250 AUTH PLAIN");
                        } else if (user != null && command.startsWith("AUTH PLAIN ")) {
                            // authorization identity (JavaMail sends the user's), user, password
                            String[] plain = new String(Base64.getDecoder().decode(line.substring(11)), StandardCharsets.UTF_8).split("\0", -1);
                            signedIn = plain.length == 3 && plain[1].equals(user) && plain[2].equals(password);
                            // A successful sign-in puts "AUTH user" at the head of the next
                            // message's transcript.
                            message.append(signedIn ? "AUTH " + user + "\n" : "");
                            reply(out, signedIn ? "235 Authentication successful" : "535 Authentication credentials invalid");
                        } else if (!signedIn && command.startsWith("MAIL")) {
                            reply(out, "530 Authentication required");
                        } else if (command.startsWith("MAIL") || command.startsWith("RCPT")) {
                            message.append(line).append('\n');
                            reply(out, "250 OK");
                        } else if (command.equals("DATA")) {
                            data = true;
                            reply(out, "354 End data with <CR><LF>.<CR><LF>");
                        } else if (command.equals("QUIT")) {
                            reply(out, "221 Bye");
                            break;
                        } else {
                            // Any other command, such as RSET or NOOP, gets 250.
                            reply(out, "250 OK");
                        }
                    }
                } catch (Exception e) {
                    // a closed receiver or a dropped connection: wait for the next one
                }
            }
        }

        private static void reply(OutputStream out, String line) throws Exception {
            // SMTP replies end in CRLF; every reply here is ASCII.
            out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }

        @Override
        public void close() throws Exception {
            // Closing the socket ends the serve loop.
            server.close();
        }
    }
}
