package com.zaltadex.iwc.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.ignite.common.idcstate.IDCState;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;

/**
 * The alerts area through the wired web application on a new repository, signed in as the
 * repository owner: contacts and their test messages, rules, e-mail templates, alert status,
 * custom entities import/export, and the alert engine's scheduled evaluation.
 */
class AlertsJobsTest {

    private static final WebAppTestSupport WEB = new WebAppTestSupport("alerts");

    private static final Pattern CREATED_ID = Pattern.compile("\"data\":(\\d+)");

    @BeforeAll
    static void startAndSignIn() throws Exception {
        WEB.start(Map.of(), IDCState.STARTED);
        WEB.login(WEB.getRepositoryUser(), WEB.getRepositoryPassword());
    }

    @AfterAll
    static void stop() throws Exception {
        WEB.stop();
    }

    private static int createdId(HttpResponse<String> response) {
        assertTrue(response.statusCode() / 100 == 2, response.body());
        Matcher matcher = CREATED_ID.matcher(response.body());
        assertTrue(matcher.find(), response.body());
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    void contactsAndContactGroupsAreCreatedChangedAndDeleted() throws Exception {
        int mail = createdId(WEB.rest("POST", "/contacts/emails",
                "{\"name\":\"dba team\",\"type\":\"EMAIL\",\"status\":\"ACTIVE\",\"email\":\"dba@example.com\",\"groupMembership\":[]}"));
        int group = createdId(WEB.rest("POST", "/contacts/groups",
                "{\"name\":\"on call\",\"type\":\"GROUP\",\"status\":\"ACTIVE\",\"assignedContacts\":[" + mail + "],\"groupMembership\":[]}"));

        HttpResponse<String> edited = WEB.rest("PUT", "/contacts/emails/" + mail,
                "{\"id\":" + mail + ",\"name\":\"dba team\",\"type\":\"EMAIL\",\"status\":\"ACTIVE\",\"email\":\"dbas@example.com\","
                        + "\"groupMembership\":[{\"id\":" + group + ",\"name\":\"on call\"}]}");
        assertEquals(200, edited.statusCode(), edited.body());

        HttpResponse<String> contacts = WEB.rest("GET", "/contacts", null);
        assertTrue(contacts.body().contains("\"email\":\"dbas@example.com\""), contacts.body());
        assertTrue(contacts.body().contains("\"name\":\"on call\""), contacts.body());

        assertEquals(200, WEB.rest("DELETE", "/contacts", "[" + mail + "]").statusCode());
        assertTrue(!WEB.rest("GET", "/contacts", null).body().contains("dbas@example.com"));
    }

    @Test
    void webhookContactTestReachesTheReceiver() throws Exception {
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/hook", exchange -> {
            received.offer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        try {
            String address = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook";
            HttpResponse<String> test = WEB.rest("POST", "/contacts/webhooks/test-connection",
                    "{\"name\":\"chat room\",\"type\":\"WEBHOOK\",\"serviceName\":\"SLACK\",\"address\":\"" + address + "\",\"groupMembership\":[]}");
            assertEquals(200, test.statusCode(), test.body());
            String message = received.poll(20, TimeUnit.SECONDS);
            assertNotNull(message, "no message at the webhook receiver");
            assertTrue(message.contains("test of the contact [chat room]"), message);
        } finally {
            receiver.stop(0);
        }
    }

    @Test
    void rulesAreValidatedSavedAndEvaluated() throws Exception {
        HttpResponse<String> invalid = WEB.rest("POST", "/rules", "{\"name\":\"broken\",\"ruleExpression\":\"TYPE = \"}");
        assertEquals(400, invalid.statusCode(), invalid.body());
        assertTrue(invalid.body().contains("syntacticErrors\":[\"Expected a value"), invalid.body());

        HttpResponse<String> created = WEB.rest("POST", "/rules",
                "{\"name\":\"production\",\"description\":\"prod instances\",\"ruleExpression\":\"NAME LIKE 'PROD%' AND TYPE IN ('MySQL', 'Oracle')\"}");
        assertTrue(created.statusCode() / 100 == 2, created.body());
        Matcher id = Pattern.compile("\"id\":(\\d+)").matcher(created.body());
        assertTrue(id.find(), created.body());

        HttpResponse<String> evaluation = WEB.rest("GET", "/rules/" + id.group(1) + "/evaluation", null);
        assertEquals(200, evaluation.statusCode(), evaluation.body());
        assertTrue(evaluation.body().contains("\"matchedDbs\":[]"), evaluation.body());
    }

    @Test
    void emailTemplateIsCheckedAgainstTheAlertModelAndSaved() throws Exception {
        HttpResponse<String> system = WEB.rest("GET", "/alerts/templates/systemTemplate", null);
        assertEquals(200, system.statusCode(), system.body());
        assertTrue(system.body().contains("[=dpa.body]"), system.body());

        HttpResponse<String> unknownVariable = WEB.rest("POST", "/alerts/templates",
                "{\"name\":\"bad\",\"emailTextFormat\":\"TEXT\",\"subject\":\"[=alert.noSuchField]\",\"body\":\"[=dpa.body]\"}");
        assertEquals(400, unknownVariable.statusCode(), unknownVariable.body());

        HttpResponse<String> saved = WEB.rest("POST", "/alerts/templates",
                "{\"name\":\"short\",\"emailTextFormat\":\"TEXT\",\"subject\":\"[=alert.alertName] on [=database.name]\",\"body\":\"[=dpa.body]\"}");
        assertTrue(saved.statusCode() / 100 == 2, saved.body());
    }

    @Test
    void importedAlertIsListedWithItsStatusAndExported() throws Exception {
        HttpResponse<String> imported = WEB.rest("POST", "/customEntitiesImport/importConfirmedData",
                "{\"alertDetailDTOList\":[{\"name\":\"Contacts count\",\"active\":true,\"template\":\"100\","
                        + "\"executionInterval\":{\"value\":5,\"units\":\"minutes\"},\"alertLevelDTO\":[],"
                        + "\"alertParameters\":{\"SQL\":\"select count(*) from CON_CONTACT\",\"CONNECTION\":\"REPOSITORY\"}}],"
                        + "\"ruleDTOList\":[{\"name\":\"test instances\",\"ruleExpression\":\"NAME LIKE 'TEST%'\"}]}");
        assertEquals(200, imported.statusCode(), imported.body());

        HttpResponse<String> statuses = WEB.rest("GET", "/alerts/statuses", null);
        assertEquals(200, statuses.statusCode(), statuses.body());
        HttpResponse<String> definitions = WEB.rest("GET", "/customEntitiesExport/summary", null);
        assertTrue(definitions.body().contains("\"alertList\":[\"Contacts count\"]"), definitions.body());
        assertTrue(definitions.body().contains("test instances"), definitions.body());

        HttpResponse<String> exported = WEB.rest("GET", "/customEntitiesExport/alerts", null);
        assertEquals(200, exported.statusCode(), exported.body());
        assertTrue(exported.body().contains("select count(*) from CON_CONTACT"), exported.body());
    }

    @Test
    void alertEngineEvaluatesOnSchedule() throws Exception {
        Scheduler scheduler = WEB.getRootContext().getBean("alertScheduler", Scheduler.class);
        assertNotNull(scheduler.getListenerManager().getJobListener("AlertTaskJobListener"));
        long deadline = System.currentTimeMillis() + 60_000;
        while (scheduler.getMetaData().getNumberOfJobsExecuted() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        assertTrue(scheduler.getMetaData().getNumberOfJobsExecuted() > 0, "the alert job has not run");
    }
}
