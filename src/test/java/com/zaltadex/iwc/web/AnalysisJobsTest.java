package com.zaltadex.iwc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.idc.trending.service.SummarizerService;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.license.service.LicenseStateService;
import com.zaltadex.iwc.analysis.task.DatabaseAnalysisTask;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.telletix.dpa.core.service.Summarizer;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The analysis area through the wired web application on a new repository, signed in as the
 * repository owner, with no database instance registered: the database and group lists, the
 * dashboards, excluded SQL, find-SQL settings, the answer for an unknown database, and the home,
 * database, current-view, plan, deadlock and chart-tab pages; the details of a deadlock of a SQL Server database
 * (made in the repository) as its mail links them; last, with the local MariaDB server
 * registered (its monitor held by the licence check, so no data is collected), that database's
 * metrics, dates and page; then, behind the licence check, the local PostgreSQL monitored until its
 * first time slice is published and the analysis pages over its data, then, its collected data moved
 * back an hour and that hour summed up, the query analysis's problems and find SQL over that hour.
 * The PostgreSQL server is at dpa.test.postgresql.{host,port,user,password} (env
 * DPA_TEST_POSTGRESQL_HOST, ...), defaults 127.0.0.1:5432 and dpa_ci; that test is skipped when none
 * answers.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AnalysisJobsTest {

    private static final WebAppTestSupport WEB = new WebAppTestSupport("analysis");

    private static File mailProperties;

    private static byte[] savedMailProperties;

    @BeforeAll
    static void startAndSignIn() throws Exception {
        // the tests set the mail server: one of the administrator's own (as ReportsJobsTest), restored at the end
        mailProperties = new File(AnalysisJobsTest.class.getClassLoader().getResource("iwc/properties/mail.properties").toURI());
        savedMailProperties = Files.readAllBytes(mailProperties.toPath());
        WEB.start(Map.of(), IDCState.STARTED);
        WEB.login(WEB.getRepositoryUser(), WEB.getRepositoryPassword());
    }

    @AfterAll
    static void stop() throws Exception {
        WEB.stop();
        Files.write(mailProperties.toPath(), savedMailProperties);
    }

    private static void mailServer(int port) throws Exception {
        Map<String, String> mailServer = new HashMap<>(Map.of("action", "2", "serverType", "3", "host", "127.0.0.1",
                "port", String.valueOf(port), "from", "dpa@example.com", "secureSMTP", "false"));
        mailServer.putAll(Map.of("domain", "", "user", "", "password", "", "replyTo", "", "addlProps", ""));
        assertEquals("success|99", WEB.postForm("/mailServer.iwc", mailServer).body());
    }

    @Test
    void databaseGroupSavedOnItsPageIsListed() throws Exception {
        HttpResponse<String> saved = WEB.postForm("/ajxDatabaseGroup.iwc", Map.of("action", "2", "groupName", " analysis group "));
        assertEquals(200, saved.statusCode(), saved.body());

        HttpResponse<String> groups = WEB.rest("GET", "/databases/groups", null);
        assertEquals(200, groups.statusCode(), groups.body());
        assertTrue(groups.body().contains("\"name\":\"analysis group\""), groups.body());

        HttpResponse<String> databases = WEB.rest("GET", "/databases", null);
        assertEquals(200, databases.statusCode(), databases.body());
        assertTrue(databases.body().contains("\"data\":[]"), databases.body());
    }

    @Test
    void dashboardsAndExcludedSqlAnswerWithoutDatabases() throws Exception {
        for (String chart : new String[] {"top-instances", "upwards-trends", "downwards-trends"}) {
            HttpResponse<String> dashboard = WEB.rest("GET", "/dashboards/" + chart, null);
            assertEquals(200, dashboard.statusCode(), chart + ": " + dashboard.body());
        }
        HttpResponse<String> excluded = WEB.rest("GET", "/databases/excluded-sqls", null);
        assertEquals(200, excluded.statusCode(), excluded.body());
        assertTrue(excluded.body().contains("\"data\":[]"), excluded.body());
    }

    @Test
    void findSqlConfigurationComesFromTheOptions() throws Exception {
        HttpResponse<String> config = WEB.rest("GET", "/find-sql/1/config", null);
        assertEquals(200, config.statusCode(), config.body());
        assertTrue(config.body().contains("\"enabled\":true"), config.body());
    }

    @Test
    void unknownDatabaseIsNotFound() throws Exception {
        HttpResponse<String> dates = WEB.rest("GET", "/databases/999/dates/monitored", null);
        assertEquals(422, dates.statusCode(), dates.body());
        assertTrue(dates.body().contains("\"code\":1058"), dates.body());
    }

    @Test
    void pagesShowTheRepositoryOrTheMissingDatabase() throws Exception {
        HttpResponse<String> home = WEB.get("/main.iwc");
        assertEquals(200, home.statusCode(), home.body());
        assertTrue(home.body().contains("id=\"databases\""), home.body());

        HttpResponse<String> database = WEB.get("/database.iwc?db_id=999");
        assertEquals(200, database.statusCode(), database.body());
        assertTrue(database.body().contains("id=\"error_desc\""), database.body());

        HttpResponse<String> current = WEB.get("/currentDB.iwc?db_id=999");
        assertEquals(200, current.statusCode(), current.body());
        assertTrue(current.body().contains("id=\"error_desc\""), current.body());

        HttpResponse<String> plan = WEB.get("/planText.iwc?db_id=999&planHash=1");
        assertEquals(200, plan.statusCode(), plan.body());
        assertTrue(plan.body().contains("id=\"error_desc\""), plan.body());

        HttpResponse<String> deadlocks = WEB.get("/ajxDeadlocks.iwc?db_id=999");
        assertEquals(200, deadlocks.statusCode(), deadlocks.body());
        assertTrue(deadlocks.body().contains("DatabaseNotFoundException"), deadlocks.body());

        HttpResponse<String> tab = WEB.get("/tabChart.iwc?db_id=999&chart_family=1&chart_type=1");
        assertEquals(200, tab.statusCode(), tab.body());
        assertTrue(tab.body().contains("id=\"error_desc\""), tab.body());
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void registeredDatabaseAnswersWithItsMetricsAndNoData() throws Exception {
        String body = "{\"databaseType\":\"MARIADB\",\"hostname\":\"" + WEB.getRepositoryHost() + "\",\"port\":" + WEB.getRepositoryPort()
                + ",\"monitoringUser\":\""
                + WEB.getRepositoryUser() + "\",\"monitoringPassword\":\"" + WEB.getRepositoryPassword() + "\",\"displayName\":\"ANATEST\"}";
        HttpResponse<String> registered = WEB.rest("POST", "/nova/databases/register", body);
        assertEquals(200, registered.statusCode(), registered.body());
        Matcher id = Pattern.compile("\"data\":(\\d+)").matcher(registered.body());
        assertTrue(id.find(), registered.body());
        String db = id.group(1);

        // The metrics of the MariaDB type come from the default metric properties and queries files.
        HttpResponse<String> categories = WEB.rest("GET", "/databases/" + db + "/metrics/categories?require=metrics", null);
        assertEquals(200, categories.statusCode(), categories.body());
        assertTrue(categories.body().contains("\"name\":\"Questions\""), categories.body());

        String interval = "&startTime=" + OffsetDateTime.now().minusHours(1) + "&endTime=" + OffsetDateTime.now();
        HttpResponse<String> data = WEB.rest("GET", "/databases/" + db + "/metrics/data?metrics=Questions" + interval.replace("+", "%2B"), null);
        assertEquals(200, data.statusCode(), data.body());
        assertTrue(data.body().contains("\"id\":\"Questions\"") && data.body().contains("\"dataPoints\":[]"), data.body());

        HttpResponse<String> dates = WEB.rest("GET", "/databases/" + db + "/dates/monitored", null);
        assertEquals(200, dates.statusCode(), dates.body());
        assertTrue(dates.body().contains("\"data\":[]"), dates.body());

        HttpResponse<String> page = WEB.get("/database.iwc?db_id=" + db);
        assertEquals(200, page.statusCode(), page.body());
        assertFalse(page.body().contains("id=\"error_desc\""), page.body());

        // a time of a day chosen while the session's interval is two days: the page shows it in one hour
        long day = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        WEB.get("/database.iwc?db_id=" + db + "&ts=172800");
        String time = WEB.get("/database.iwc?db_id=" + db + "&day=" + enc("day!99" + day) + "&time=" + enc("01:00!99" + (day + 3_600_000))).body();
        WEB.get("/database.iwc?db_id=" + db + "&ts=3600");
        assertFalse(time.contains("id=\"error_desc\""), time);
    }

    /**
     * The deadlock mail's link: for a MariaDB database, deadlocks are not supported; for a SQL Server one (a registered
     * database made one in the repository, with a deadlock's rows) the deadlock, its XML, an unknown deadlock's answer
     * (shown and as XML), the help of its lock (no help pages ship, so it names the missing one) and its mail, which links it.
     */
    @Test
    @Order(Integer.MAX_VALUE - 2)
    void deadlockDetailsAsTheDeadlockMailLinksThem() throws Exception {
        String db = group("\"data\":(\\d+)", WEB.rest("POST", "/nova/databases/register", "{\"databaseType\":\"MARIADB\",\"hostname\":\""
                + WEB.getRepositoryHost() + "\",\"port\":" + WEB.getRepositoryPort() + ",\"monitoringUser\":\"" + WEB.getRepositoryUser()
                + "\",\"monitoringPassword\":\"" + WEB.getRepositoryPassword() + "\",\"displayName\":\"DLTEST\"}").body());
        String details = "/deadlockDetails.iwc?db_id=" + db + "&dl_id=7";
        assertTrue(WEB.get(details).body().contains("Deadlocks are not supported for this monitored database."));

        String xml = "<deadlock><victim-list><victimProcess id=\"p1\"/></victim-list><process-list><process id=\"p1\" spid=\"51\">"
                + "<inputbuf>update stock set n = n - 1</inputbuf></process><process id=\"p2\" spid=\"52\"/></process-list><resource-list>"
                + "<keylock objectname=\"shop.dbo.stock\" mode=\"X\"><owner-list><owner id=\"p2\" mode=\"X\"/></owner-list>"
                + "<waiter-list><waiter id=\"p1\" mode=\"U\"/></waiter-list></keylock></resource-list></deadlock>";
        JdbcTemplate repository = new JdbcTemplate(WEB.getRootContext().getParent().getBean("repositoryDataSource", DataSource.class));
        repository.update("UPDATE COND SET DB_TYPE = 'SQL Server', F = 'N' WHERE ID = " + db);
        repository.update("INSERT INTO CON_DEADLOCK_" + db + " (ID, D, EVENT_DATE_UTC, SESSION_COUNT, SERVER_UTC_OFFSET, VICTIM_SUM_MS)"
                + " VALUES (7, ?, ?, 2, 0, 3000)", new Timestamp(System.currentTimeMillis()), System.currentTimeMillis());
        repository.update("INSERT INTO CON_DEADLOCK_DETAIL_" + db + " (DEADLOCK_ID, PIECE, DETAIL) VALUES (7, 0, ?)", xml);
        // the web client reads the database's type anew at its next refresh of the repository's databases
        String page = WEB.get(details).body();
        for (long deadline = System.currentTimeMillis() + 180_000; !page.contains("id=\"deadlock\"") && System.currentTimeMillis() < deadline;) {
            Thread.sleep(2_000);
            page = WEB.get(details).body();
        }
        assertTrue(page.contains("<td>51 - victim</td>") && page.contains("update stock set n = n - 1") && page.contains("<td>shop.dbo.stock</td>"), page);
        assertEquals(xml, WEB.get(details + "&action=dxml").body());
        // a deadlock with no rows (the mail's link once it is gone), shown and as XML
        for (String unknown : new String[] {"&dl_id=8", "&dl_id=8&action=dxml"}) {
            String none = WEB.get("/deadlockDetails.iwc?db_id=" + db + unknown).body();
            assertTrue(none.contains("No Deadlock Details were found."), none);
        }
        assertEquals("err|99Unable to read resource: mssql_lock_unknown.htm", WEB.get(details + "&action=info&type=ri&val=KEY").body());

        try (AlertsPagesTest.SmtpReceiver smtp = new AlertsPagesTest.SmtpReceiver()) {
            mailServer(smtp.getPort());
            Map<String, String> mail = Map.of("db_id", db, "dl_id", "7", "action", "edl", "emailTo", "dba@example.com",
                    "emailSubject", "a deadlock", "emailDescription", "", "attachXDLFile", "true");
            // the mail service installs the saved server on its own thread
            String sent = WEB.postForm("/deadlockDetails.iwc", mail).body();
            for (long deadline = System.currentTimeMillis() + 60_000; !sent.equals("success") && System.currentTimeMillis() < deadline;) {
                Thread.sleep(1_000);
                sent = WEB.postForm("/deadlockDetails.iwc", mail).body();
            }
            assertEquals("success", sent);
            String message = smtp.next();
            assertTrue(message.contains("Subject: a deadlock") && message.contains("/deadlockDetails.iwc?db_id=" + db + "&dl_id=7"), message);
        }
    }

    private static String setting(String name, String defaultValue) {
        String value = System.getProperty("dpa.test.postgresql." + name);
        if (value == null) {
            value = System.getenv("DPA_TEST_POSTGRESQL_" + name.toUpperCase());
        }
        return value != null ? value : defaultValue;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String group(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(matcher.find(), regex + " in " + text);
        return matcher.group(1);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void monitoredPostgreSqlDataShowsOnTheAnalysisPages() throws Exception {
        String url = "jdbc:postgresql://" + setting("host", "127.0.0.1") + ":" + setting("port", "5432") + "/postgres?connectTimeout=3";
        String user = setting("user", "dpa_ci");
        String password = setting("password", "dpa_ci");
        try (Connection cn = DriverManager.getConnection(url, user, password)) {
            assertTrue(cn.isValid(3));
        } catch (Exception e) {
            Assumptions.abort("No PostgreSQL reachable at " + url + " as " + user + ": " + e);
        }
        // a session that waits on PostgreSQL, for the monitor to sample: as a user of its own, since
        // the monitor leaves its monitoring user's sessions out
        String loadUser = "dpa_test_ana_" + ProcessHandle.current().pid();
        try (Connection cn = DriverManager.getConnection(url, user, password); Statement st = cn.createStatement()) {
            st.execute("CREATE ROLE " + loadUser + " LOGIN PASSWORD '" + loadUser + "'");
        }
        Thread load = new Thread(() -> {
            try (Connection cn = DriverManager.getConnection(url, loadUser, loadUser); Statement st = cn.createStatement()) {
                while (!Thread.currentThread().isInterrupted()) {
                    st.execute("select pg_sleep(1)");
                }
            } catch (Exception e) {
                // the test ends the load
            }
        });
        load.setDaemon(true);
        load.start();
        try {
            // the chart tabs show the mail server
            mailServer(25);

            HttpResponse<String> registered = WEB.rest("POST", "/nova/databases/register", "{\"databaseType\":\"POSTGRESQL\",\"hostname\":\""
                    + setting("host", "127.0.0.1") + "\",\"port\":" + setting("port", "5432") + ",\"database\":\"postgres\",\"monitoringUser\":\""
                    + user + "\",\"monitoringPassword\":\"" + password + "\",\"displayName\":\"PGANA\"}");
            assertEquals(200, registered.statusCode(), registered.body());
            String db = group("\"data\":(\\d+)", registered.body());

            // behind the licence check: the monitors start and the pages serve the database
            LicenseStateService licensed = WEB.licensed();
            WEB.getRootContext().getParent().getBean("databaseManager", DatabaseManager.class).setLicenseStateService(licensed);
            WEB.managedRepository().setLicenseService(licensed);

            // the day's chart shows once the first whole time slice is published (every ten minutes)
            LocalDate today = LocalDate.now();
            long day = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            String dayChart = "/tabChart.iwc?chart_family=0&chart_type=8&repo_id=1&db_id=" + db + "&day=" + day;
            String chart = "";
            for (long deadline = System.currentTimeMillis() + 22 * 60_000; !chart.contains("id=\"chart\"") && System.currentTimeMillis() < deadline;) {
                Thread.sleep(15_000);
                chart = WEB.get(dayChart).body();
            }
            assertTrue(chart.contains("id=\"chart\""), chart);
            // the trend summary that follows the publish sums up that slice's ten minutes
            JdbcTemplate repository = new JdbcTemplate(WEB.getRootContext().getParent().getBean("repositoryDataSource", DataSource.class));
            String summaries = "SELECT (SELECT COUNT(*) FROM CON_SAMPLE_TEN_MINUTE_" + db + ") * (SELECT COUNT(*) FROM CON_METRICS_TEN_MINUTE_" + db + ")";
            for (long deadline = System.currentTimeMillis() + 120_000; repository.queryForObject(summaries, Integer.class) == 0 && System.currentTimeMillis() < deadline;) {
                Thread.sleep(5_000);
            }
            assertTrue(repository.queryForObject(summaries, Integer.class) > 0, "ten-minute summaries of " + db);
            // the hour of the slice just published
            ZonedDateTime now = ZonedDateTime.now();
            long hour = now.minusMinutes(now.getMinute() % 10 + 1).truncatedTo(ChronoUnit.HOURS).toInstant().toEpochMilli();
            String time = "&repo_id=1&db_id=" + db + "&time=" + hour + "&day=" + day;

            String home = WEB.get("/main.iwc").body();
            assertTrue(home.contains(">PGANA<") && home.contains(">ANATEST<") && home.contains("Monitor Running")
                    && home.contains("class=\"waitTime\""), home);
            String page = WEB.get("/database.iwc?db_id=" + db).body();
            assertTrue(page.contains("id=\"tabs\"") && !page.contains("id=\"error_desc\""), page);
            String dates = WEB.rest("GET", "/databases/" + db + "/dates/monitored", null).body();
            assertTrue(dates.contains("\"date\":\"" + today + "\""), dates);

            // SQL tab, text, description and naming of the top statement of the slice
            String sqlHash = group("sqlHash=(-?\\d+)", WEB.get("/tabChart.iwc?chart_family=0&chart_type=1" + time).body());
            String sqlTab = WEB.get("/tabSQLData.iwc?bc=" + enc("1!99" + sqlHash + "!99x") + time).body();
            assertTrue(sqlTab.contains("id=\"sqlText\"") && !sqlTab.contains("id=\"error_desc\""), sqlTab);
            assertTrue(WEB.postForm("/ajxSqlText.iwc", Map.of("db_id", db, "sqlHash", sqlHash)).body().startsWith("html|99"));
            assertTrue(WEB.postForm("/ajxDescDialog.iwc", Map.of("db_id", db, "dim", "1!99" + sqlHash + "!99x")).body().contains("SQL Text"));
            assertTrue(WEB.postForm("/ajxSqlPropsDialog.iwc", Map.of("db_id", db, "sql", sqlHash, "canRename", "true")).body().startsWith("true|99"));
            assertEquals("pg sleep", WEB.postForm("/ajxUpdateSqlProps.iwc",
                    Map.of("db_id", db, "sql", sqlHash, "name", "pg sleep", "desc", "waits", "enabled", "false")).body());
            String properties = WEB.rest("GET", "/databases/" + db + "/sql-hashes/" + sqlHash + "/properties", null).body();
            assertTrue(properties.contains("\"name\":\"pg sleep\"") && properties.contains("\"renamingSupported\":true"), properties);
            // a rename sends the properties as read: without their renamingSupported the name counts as the program's own
            String renamed = group("\"data\":(\\{[^}]*\\})", properties).replace("\"pg sleep\"", "\"pg sleeper\"").replace("\"nameChanged\":false", "\"nameChanged\":true");
            HttpResponse<String> refused = WEB.rest("PUT", "/databases/" + db + "/sql-hashes/properties", renamed.replace("\"renamingSupported\":true", "\"renamingSupported\":false"));
            assertTrue(refused.statusCode() == 422 && refused.body().contains("\"code\":1037"), refused.body());
            assertEquals(201, WEB.rest("PUT", "/databases/" + db + "/sql-hashes/properties", renamed).statusCode());
            assertTrue(WEB.rest("GET", "/databases/excluded-sqls", null).body().contains("\"hash\":" + sqlHash));
            assertTrue(WEB.postForm("/ajxExcludedSQLsDialog.iwc", Map.of("db_id", db, "includeDropdown", "true")).body().contains("PGANA (1 Excluded SQL)"));
            assertEquals(200, WEB.postForm("/ajxUpdateExcludedSQLs.iwc", Map.of("reincludeSQLs", db + "!99" + sqlHash)).statusCode());
            assertFalse(WEB.rest("GET", "/databases/excluded-sqls", null).body().contains("\"hash\":" + sqlHash));

            // the current view and the live sessions, the blocking tab and page
            String current = WEB.get("/currentDB.iwc?db_id=" + db).body();
            assertTrue(current.contains("id=\"current\""), current);
            String sessions = WEB.get("/realTime.iwc?action=2&db_id=" + db).body();
            assertTrue(sessions.contains("pg_sleep"), sessions);
            String blockers = WEB.get("/tabBlockers.iwc?ts=3600" + time).body();
            assertTrue(blockers.contains("id=\"blockers\"") && !blockers.contains("id=\"error_desc\""), blockers);
            assertTrue(WEB.get("/ajxBlocking.iwc?db_id=" + db).body().contains("id=\"blocking\""));

            // metrics and the thresholds of one
            String range = "&startTime=" + enc(OffsetDateTime.now().minusHours(1).toString()) + "&endTime=" + enc(OffsetDateTime.now().toString());
            String activeSessions = WEB.rest("GET", "/databases/" + db + "/metrics/data?metrics=" + enc("Active Sessions") + range, null).body();
            assertTrue(activeSessions.contains("\"dataPoints\":[{"), activeSessions);
            String resources = WEB.get("/ajxResources.iwc?db_id=" + db + "&startTime=" + (System.currentTimeMillis() - 3_600_000) + "&endTime=" + System.currentTimeMillis()).body();
            String metric = "/healthMetricsConfigure.iwc?db_id=" + db + "&entityId=" + db + "&metricHash=" + group("(-?\\d+)!99Active Sessions", resources);
            assertTrue(WEB.get(metric).body().contains("id=\"metric\">Active Sessions<"));
            Map<String, String> thresholds = new HashMap<>(Map.of("action", "1", "db_id", db, "entityId", db, "enabled", "1", "criticalEnabled", "1",
                    "criticalOneValue", "50", "criticalDir", "1", "redirectURL", metric.substring(1)));
            thresholds.put("metricHash", group("metricHash=(-?\\d+)", metric));
            assertTrue(WEB.postForm("/healthMetricsConfigure.iwc", thresholds).body().contains("name=\"criticalOneValue\" value=\"50\""));

            // a custom event annotates the charts
            long eventTime = System.currentTimeMillis() - 60_000;
            assertEquals("success", WEB.postForm("/eventAnnotations.iwc", Map.of("action", "3", "annoDbId", db, "annoTitle", "release 2",
                    "annoTimeMs", String.valueOf(eventTime), "annoDescription", "deployed")).body());
            assertTrue(WEB.get("/eventAnnotations.iwc?dbId=" + db).body().contains("release 2"));
            String annotation = WEB.postForm("/ajxEventAnnotation.iwc", Map.of("dbId", db, "startTime", String.valueOf(eventTime - 60_000),
                    "endTime", String.valueOf(eventTime + 60_000), "requestType", "CUSTOM", "categoryId", "1")).body();
            assertTrue(annotation.startsWith("success|99") && annotation.contains("release 2"), annotation);

            // the query analysis and find SQL read whole hours, and the program sums up an hour only once it is past (at the
            // next hour's first publish: its hourly trend summary, then the find-SQL summarizer): the published time slices
            // and the raw data of them that those two read are moved back an hour, then summed up and indexed as after that
            // publish (asked again while a run of the program's own holds the database)
            ApplicationContext idc = WEB.getRootContext().getParent();
            ApplicationContext core = idc.getBean("repositoryMonitor", RepositoryMonitor.class).getCoreServiceContext();
            Timestamp unpublished = repository.queryForObject("SELECT MIN(IEDX) FROM CONTT_" + db + " WHERE COALESCE(PUB, 'N') <> 'Y'", Timestamp.class);
            core.getBean("repositoryTransactionTemplate", TransactionTemplate.class).executeWithoutResult(status -> {
                for (String[] raw : new String[][] {{"CONTT_", "IEDX"}, {"CONSW_", "D"}, {"CONSS_", "D"}, {"CONPPT_", "TIMESTAMP"}, {"CON_METRICS_DETAIL_", "D"}}) {
                    repository.update("UPDATE " + raw[0] + db + " SET " + raw[1] + " = " + raw[1] + " - INTERVAL 1 HOUR WHERE " + raw[1] + " < ? ORDER BY " + raw[1],
                            unpublished);
                }
            });
            String hourly = "SELECT MAX(DATEHOUR) FROM CON_SAMPLE_SUM_" + db + " WHERE PERIOD = 'H'";
            for (long deadline = System.currentTimeMillis() + 180_000; repository.queryForObject(hourly, Timestamp.class) == null && System.currentTimeMillis() < deadline;) {
                core.getBean("summarizerService", SummarizerService.class).summarizeHourly(Integer.parseInt(db));
                Thread.sleep(1_000);
            }
            Timestamp summarizedHour = repository.queryForObject(hourly, Timestamp.class);
            assertTrue(summarizedHour != null, "hourly trend summary of " + db);
            idc.getBean("findSqlSummarizer", Summarizer.class).summarize(Integer.parseInt(db));
            // the daily query analysis (databaseAnalysisJob) queues, for a new database once its second
            // hourly summary is there, the task of the day up to the end of the hour summarized last:
            // that task, over this hour
            DatabaseAnalysisTask analysis = idc.getBean("databaseAnalysisTask", DatabaseAnalysisTask.class);
            analysis.setDatabase(idc.getBean("repoManager", RepositoryManagementService.class).getRepositoryForRepoOwner().getDatabaseById(Integer.valueOf(db)));
            analysis.setStartTime(summarizedHour.toLocalDateTime().toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
            analysis.setEndTime(summarizedHour.getTime() + 3_600_000);
            analysis.setAnalysisCutoffTime(System.currentTimeMillis() + 1_800_000);
            analysis.run();
            // its problems, the statement's among them, on the problems tab and in the SQL advice
            String problems = WEB.get("/ajxQueryProblems.iwc?db_id=" + db).body();
            assertTrue(problems.contains("goToQpa('" + sqlHash + "'"), problems);
            // and on the page of that day's problems, which the panel links
            String daySummaries = WEB.get("/analysisSummaries.iwc?db_id=" + db + "&dayTime=" + group("goToAnalysisSummariesForDay\\((\\d+)\\)", problems)).body();
            assertTrue(daySummaries.contains("<td>" + sqlHash + "</td>"), daySummaries);
            String sqlAdvice = WEB.rest("GET", "/databases/" + db + "/problems/sql-advices", null).body();
            assertTrue(sqlAdvice.contains("\"sqlHash\":\"" + sqlHash + "\""), sqlAdvice);
            for (String advice : new String[] {"/ia/index-advices", "/super-tab"}) {
                HttpResponse<String> answer = WEB.rest("GET", "/databases/" + db + advice, null);
                assertEquals(200, answer.statusCode(), advice + ": " + answer.body());
            }
            // find SQL finds the statement in the hour indexed
            DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            String search = "{\"searchText\":\"pg_sleep\",\"findSqlSearchMode\":\"SIMPLE\",\"limit\":50,\"timeRangeFrom\":\""
                    + iso.format(OffsetDateTime.now().minusDays(1)) + "\",\"timeRangeTo\":\"" + iso.format(OffsetDateTime.now())
                    + "\",\"databases\":[],\"dbUsers\":[],\"machines\":[],\"programs\":[]}";
            String found = WEB.rest("POST", "/find-sql/" + db, search).body();
            for (long deadline = System.currentTimeMillis() + 180_000; !found.contains("\"sqlHash\":" + sqlHash) && System.currentTimeMillis() < deadline;) {
                Thread.sleep(5_000);
                found = WEB.rest("POST", "/find-sql/" + db, search).body();
            }
            assertTrue(found.contains("\"sqlHash\":" + sqlHash), found);
        } finally {
            load.interrupt();
            load.join(10_000);
            try (Connection cn = DriverManager.getConnection(url, user, password); Statement st = cn.createStatement()) {
                st.execute("DROP ROLE " + loadUser);
            }
        }
    }
}
