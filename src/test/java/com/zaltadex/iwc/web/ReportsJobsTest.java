/*
 * Drives the web application's report and mailing-schedule pages over HTTP as a fixed sequence,
 * where each test builds on state that earlier steps leave in static fields. Setup takes a
 * snapshot of the configuration folder on the test class path, starts the SMTP receiver and the
 * application, signs in, saves the mail server, and registers a monitored database and an e-mail
 * contact. Test 2 stores the new report's id, which schedule() and tests 3 to 5 need, so the tests
 * cannot run alone or out of order. Teardown stops the application and puts the configuration
 * folder back as it was at setup.
 */
package com.zaltadex.iwc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.idc.repo.datasource.RepositoryDataSource;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;

import java.io.File;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.util.FileSystemUtils;

/**
 * The reports area through the wired web application on a new repository that monitors its own
 * MariaDB server, signed in as the repository owner, with a user-defined mail server at a local
 * SMTP receiver: the reports page and editor, a report saved and listed, the report run into its
 * chart, a mailing schedule saved and listed, and a schedule mailed by the scheduler at its time; with
 * the repository's server out of reach, the reports page shows the repository connection failure.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReportsJobsTest {

    /**
     * One application instance serves every test, and the sign-in made in setup stays in effect
     * throughout, since no test signs in again.
     */
    private static final WebAppTestSupport WEB = new WebAppTestSupport("reports");

    /**
     * Takes the first run of digits after "data": in a JSON reply; for {"data":42,...} group 1 is
     * "42".
     */
    private static final Pattern CREATED_ID = Pattern.compile("\"data\":(\\d+)");

    private static AlertsPagesTest.SmtpReceiver smtp;
    /**
     * The iwc folder on disk; it stays null if setup failed before finding it, and teardown checks
     * for that.
     */
    private static File iwcConfig;
    /**
     * The top-level entries of that folder at setup; anything else found at that level in teardown
     * is deleted.
     */
    private static Set<Path> iwcConfigFiles;
    /**
     * The bytes of mail.properties before the mail server was saved, written back in teardown.
     */
    private static byte[] mailProperties;

    /**
     * Id of the database registered in setup, passed to the report pages and to the saved report.
     */
    private static int databaseId;

    /**
     * Set by test 2 from the save reply; tests 3 to 5 and schedule() read it, so they cannot pass
     * unless test 2 ran first.
     */
    private static String reportId;

    /**
     * Id of the e-mail contact made in setup, kept as text because it goes straight into the
     * schedule form.
     */
    private static String contactId;

    @BeforeAll
    static void startAndSignIn() throws Exception {
        // the test class path's iwc/ folder is the web client's configuration folder (mail.properties, charts)
        iwcConfig = new File(ReportsJobsTest.class.getClassLoader().getResource("iwc/properties/mail.properties").toURI())
                .getParentFile().getParentFile();
        // The snapshot comes before the application starts, so that anything it writes into the
        // folder can be told apart in teardown; the resource must lie in a folder on disk for the
        // URI to convert to a File.
        iwcConfigFiles = files(iwcConfig);
        mailProperties = Files.readAllBytes(iwcConfig.toPath().resolve("properties/mail.properties"));
        smtp = new AlertsPagesTest.SmtpReceiver();
        WEB.start(Map.of(), IDCState.STARTED);
        WEB.login(WEB.getRepositoryUser(), WEB.getRepositoryPassword());
        // Map.of takes at most ten pairs, so the eleven form fields are split over two maps and
        // merged into a mutable HashMap.
        Map<String, String> mailServer = new HashMap<>(Map.of("action", "2", "serverType", "3", "host", "127.0.0.1",
                "port", String.valueOf(smtp.getPort()), "from", "dpa@example.com", "secureSMTP", "false"));
        mailServer.putAll(Map.of("domain", "", "user", "", "password", "", "replyTo", "", "addlProps", ""));
        assertEquals("success|99", WEB.postForm("/mailServer.iwc", mailServer).body());
        // the mail service installs the saved server on its own thread
        for (int i = 0; i < 100 && !WEB.get("/reportScheduler.iwc").body().contains("127.0.0.1"); i++) {
            // At most 100 waits of 100 ms, about ten seconds; the loop ends quietly if the host
            // never appears, and later tests then show the failure.
            Thread.sleep(100);
        }

        // created() fails unless the reply is 2xx with a "data" number, and returns that number as
        // text, parsed here to an int.
        databaseId = Integer.parseInt(created(WEB.rest("POST", "/nova/databases/register",
                "{\"databaseType\":\"MARIADB\",\"hostname\":\"127.0.0.1\",\"port\":3306,\"monitoringUser\":\"" + WEB.getRepositoryUser()
                        + "\",\"monitoringPassword\":\"" + WEB.getRepositoryPassword() + "\",\"displayName\":\"RPTTEST\"}")));
        contactId = created(WEB.rest("POST", "/contacts/emails",
                "{\"name\":\"report readers\",\"type\":\"EMAIL\",\"status\":\"ACTIVE\",\"email\":\"readers@example.com\",\"groupMembership\":[]}"));
    }

    @AfterAll
    static void stop() throws Exception {
        // Teardown frees the SMTP port and restores the folder in finally, even when stopping the
        // application throws.
        try {
            WEB.stop();
        } finally {
            if (smtp != null) {
                smtp.close();
            }
            if (iwcConfig != null) {
                Files.write(iwcConfig.toPath().resolve("properties/mail.properties"), mailProperties);
                // Only entries of the folder itself are compared: a new top-level folder is
                // removed with its contents, while a new file inside an existing subfolder is not
                // matched.
                for (Path added : files(iwcConfig)) {
                    if (!iwcConfigFiles.contains(added)) {
                        FileSystemUtils.deleteRecursively(added);
                    }
                }
            }
        }
    }

    /**
     * Lists the immediate entries only, not recursively; try-with-resources closes the stream,
     * because Files.list keeps a directory handle open until then.
     */
    private static Set<Path> files(File directory) throws Exception {
        try (Stream<Path> paths = Files.list(directory.toPath())) {
            return paths.collect(Collectors.toSet());
        }
    }

    /**
     * Status codes 200 to 299 pass, since statusCode() / 100 == 2; failed assertions carry the
     * reply body as their message.
     */
    private static String created(HttpResponse<String> response) {
        assertTrue(response.statusCode() / 100 == 2, response.body());
        Matcher matcher = CREATED_ID.matcher(response.body());
        assertTrue(matcher.find(), response.body());
        return matcher.group(1);
    }

    /** A weekly schedule of the saved report for the given contact, as the schedule page posts it. */
    private static Map<String, String> schedule(String name, String time) {
        // The time argument becomes the schedule's time field; "W!2!9!30!AM" is what test 4 posts
        // and sees back as Weekly - Monday at 9:30 AM.
        return Map.of("f", "fss", "name", name, "subject", name + " subject", "emailText", "the waits",
                "embed", "embed", "active", "1", "include", "1", "time", time, "report", "R!" + reportId + "!0", "contact", contactId);
    }

    @Test
    @Order(1)
    void reportsPageOffersTheReportTypesOfTheDatabase() throws Exception {
        HttpResponse<String> page = WEB.get("/reports.iwc?db_id=" + databaseId);
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains(">RPTTEST</option>"), page.body());
        assertTrue(page.body().contains(">Top Waits</option>"), page.body());

        // type=0 is the same type value that test 2 saves its report with.
        HttpResponse<String> editor = WEB.get("/reportAdvanced.iwc?db_id=" + databaseId + "&type=0");
        assertEquals(200, editor.statusCode(), editor.body());
        assertTrue(editor.body().contains("Trend data not yet available"), editor.body());
    }

    @Test
    @Order(2)
    void reportIsSavedAndListed() throws Exception {
        // A successful save replies with nothing but the new report's id in digits, so any other
        // body fails the match below.
        HttpResponse<String> saved = WEB.postForm("/saveReport.iwc", Map.of("db_id", String.valueOf(databaseId), "type", "0",
                "rptName", "waits of the week", "rptDesc", "top waits", "ts", "6", "topN", "10"));
        assertTrue(saved.body().matches("\\d+"), saved.body());
        reportId = saved.body();

        HttpResponse<String> list = WEB.get("/reports.iwc");
        assertTrue(list.body().contains(">waits of the week</a>"), list.body());
        // A second save under the same name must be refused, with a reply that starts with the
        // error text instead of an id.
        assertTrue(WEB.postForm("/saveReport.iwc", Map.of("db_id", String.valueOf(databaseId), "type", "0", "rptName", "waits of the week",
                "ts", "6")).body().startsWith("err|99A report already exists with that name."));
    }

    @Test
    @Order(3)
    void savedReportRunsOnTheRepositoryData() throws Exception {
        HttpResponse<String> run = WEB.get("/reportDisplay.iwc?rptId=" + reportId);
        assertEquals(200, run.statusCode(), run.body());
        assertTrue(run.body().contains("<h2>waits of the week</h2>"), run.body());
        // nothing collected yet for the database: the chart says why it has no data
        assertTrue(run.body().contains("<p id=\"reportMessage\">There is no data for this time frame.</p>"), run.body());
    }

    @Test
    @Order(4)
    void mailingScheduleIsSavedAndListed() throws Exception {
        // Day 2 is Calendar.MONDAY, and the edit page checked below shows the posted time as
        // Monday at 9:30 AM.
        assertEquals("success|99success", WEB.postForm("/reportScheduler.iwc", schedule("monday mail", "W!2!9!30!AM")).body());

        HttpResponse<String> list = WEB.get("/reportScheduler.iwc");
        assertEquals(200, list.statusCode(), list.body());
        assertTrue(list.body().contains(">monday mail</a>"), list.body());
        // The save reply carries no id, so the row's data-id is taken from the table row whose
        // first cell links to the schedule's name.
        Matcher id = Pattern.compile("<tr data-id=\"(\\d+)\">\\s*<td><a [^>]*>monday mail</a>").matcher(list.body());
        assertTrue(id.find(), list.body());
        HttpResponse<String> edit = WEB.get("/reportScheduler.iwc?f=vfe&id=" + id.group(1));
        assertTrue(edit.body().contains("Weekly - Monday at 9:30 AM"), edit.body());
        // The selected report option's value is R!<id>, without the trailing !0 that the form
        // posted.
        assertTrue(edit.body().contains("value=\"R!" + reportId + "\" selected>waits of the week"), edit.body());
    }

    @Test
    @Order(5)
    void scheduleIsMailedAtItsTime() throws Exception {
        // Aims at the next minute so that the scheduler fires this schedule within about a minute.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 1);
        // Uses Calendar's day numbers (Sunday is 1) and a 12-hour clock where hour 0 is written
        // 12; for example, 00:07 on a Wednesday gives W!4!12!07!AM.
        String time = "W!" + at.get(Calendar.DAY_OF_WEEK) + "!" + (at.get(Calendar.HOUR) == 0 ? 12 : at.get(Calendar.HOUR)) + "!"
                + String.format("%02d", at.get(Calendar.MINUTE)) + "!" + (at.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
        assertEquals("success|99success", WEB.postForm("/reportScheduler.iwc", schedule("next minute", time)).body());

        // the scheduler queues each minute's fire time and mails the schedules due then within seconds
        at.set(Calendar.SECOND, 5);
        // Sleeps until five seconds into the target minute, for example from 10:15:40 to 10:16:05,
        // about 25 s; Math.max keeps the sleep at zero if that moment has already passed.
        Thread.sleep(Math.max(0, at.getTimeInMillis() - System.currentTimeMillis()));
        // Mail from other schedules, such as the Monday one, may arrive first, so messages are
        // read until the one whose subject is this schedule's.
        String mail = smtp.next();
        while (!mail.contains("Subject: next minute subject")) {
            mail = smtp.next();
        }
        // The recipient is checked in the SMTP dialogue itself, which shows the mail went to the
        // contact made in setup.
        assertTrue(mail.contains("RCPT TO:<readers@example.com>"), mail);
    }

    @Test
    @Order(6)
    void automaticMailReportsAreSetUpOnceTheRepositoryIsReady() throws Exception {
        // Reads the flag straight from the parameter service bean in the application's root
        // context instead of through a page.
        IgniteParameterService parameters = WEB.getRootContext().getBean("igniteParameterService", IgniteParameterService.class);
        // Waits up to about ten seconds for the flag, and the assertion after the loop reports it
        // if the flag never turns true.
        for (int i = 0; i < 100 && !parameters.getRepositoryParameterValue(Parameter.AUTOEMAIL_INITIALIZED).getBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(parameters.getRepositoryParameterValue(Parameter.AUTOEMAIL_INITIALIZED).getBoolean());
        assertTrue(WEB.get("/reportScheduler.iwc").body().contains("Auto-Email Report Schedule"));
    }

    @Test
    @Order(7)
    void repositoryServerOutOfReachShowsTheRepositoryConnectionFailure() throws Exception {
        // the repository pool's new connections go to a port where nothing listens, as with its server stopped
        ComboPooledDataSource pool = WEB.getRootContext().getBean("repositoryDataSource", RepositoryDataSource.class).getTargetDataSource();
        // The original URL is kept for restoring, and only its ":<repository port>/" part is
        // replaced.
        String url = pool.getJdbcUrl();
        // Binding port 0 takes a free port, and the socket closes at the end of this block, so
        // nothing listens there when the pool next connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            pool.setJdbcUrl(url.replace(":" + WEB.getRepositoryPort() + "/", ":" + socket.getLocalPort() + "/"));
        }
        try {
            String page = WEB.get("/reports.iwc").body();
            assertTrue(page.contains("RepositoryConnectionException: A connection to the Repository could not be established"), page);
        } finally {
            // Restoring in finally lets later requests and teardown reach the repository even when
            // the assertion above fails.
            pool.setJdbcUrl(url);
        }
        // A fresh request with the URL restored must load the page again, without an error
        // description.
        HttpResponse<String> back = WEB.get("/reports.iwc");
        assertTrue(back.statusCode() == 200 && !back.body().contains("error_desc"), back.body());
    }
}
