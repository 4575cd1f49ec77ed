package com.zaltadex.iwc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.ignite.common.idcstate.IDCState;

import java.net.http.HttpResponse;
import java.time.OffsetDateTime;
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
 * The analysis area through the wired web application on a new repository, signed in as the
 * repository owner, with no database instance registered: the database and group lists, the
 * dashboards, excluded SQL, find-SQL settings, the answer for an unknown database, and the home,
 * database, current-view, plan, deadlock and chart-tab pages; last, with the local MariaDB server
 * registered (its monitor held by the licence check, so no data is collected), that database's
 * metrics, dates and page.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AnalysisJobsTest {

    private static final WebAppTestSupport WEB = new WebAppTestSupport("analysis");

    @BeforeAll
    static void startAndSignIn() throws Exception {
        WEB.start(Map.of(), IDCState.STARTED);
        WEB.login(WEB.getRepositoryUser(), WEB.getRepositoryPassword());
    }

    @AfterAll
    static void stop() throws Exception {
        WEB.stop();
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
    @Order(Integer.MAX_VALUE)
    void registeredDatabaseAnswersWithItsMetricsAndNoData() throws Exception {
        String body = "{\"databaseType\":\"MARIADB\",\"hostname\":\"127.0.0.1\",\"port\":3306,\"monitoringUser\":\""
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
    }
}
