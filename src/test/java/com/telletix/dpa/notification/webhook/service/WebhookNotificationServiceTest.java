/*
 * Posts test notifications from WebhookNotificationService to a JDK HttpServer on the loopback
 * interface and checks either the posted body or the reported failure. Before each test
 * startReceiver starts a fresh server whose /hook handler records the content type and body as one
 * string and answers with the status held in answer; stopReceiver shuts it down afterwards.
 * contact builds a webhook contact whose URL points at that server's port.
 */
package com.telletix.dpa.notification.webhook.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.webhook.domain.WebhookContact;
import com.telletix.dpa.contact.management.webhook.domain.WebhookServiceName;
import com.telletix.dpa.notification.service.model.NotificationSendResult;
import com.telletix.dpa.notification.service.model.NotificationSendResultType;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WebhookNotificationServiceTest {

    /**
     * Each entry is the Content-Type header, one space, then the UTF-8 body; the first test strips
     * that prefix before parsing JSON.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private HttpServer server;
    /**
     * Volatile because the test thread writes it while the server's handler thread reads it; a
     * test must set it before triggering the post.
     */
    private volatile int answer = 200;

    @BeforeEach
    void startReceiver() throws Exception {
        // Port 0 picks a free port; a backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/hook", exchange -> {
            received.add(exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopReceiver() {
        server.stop(0);
    }

    /**
     * Reads the bound port at call time, so it only works after startReceiver has run; only the
     * service name varies between contacts.
     */
    private WebhookContact contact(WebhookServiceName service) {
        return new WebhookContact(null, "On call", ContactStatus.ACTIVE, null, service,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/hook");
    }

    @Test
    void testMessageIsPostedInTheFormOfTheService() throws Exception {
        NotificationSendResult result = new WebhookNotificationService().testService(contact(WebhookServiceName.MS_TEAMS));

        assertEquals(NotificationSendResultType.OK, result.getSendResultType());
        // Null if nothing arrives within five seconds, which makes the next line throw and fail
        // the test.
        String request = received.poll(5, TimeUnit.SECONDS);
        assertTrue(request.startsWith("application/json "));
        JsonNode body = new ObjectMapper().readTree(request.substring("application/json ".length()));
        assertEquals("MessageCard", body.get("@type").asText());
        assertEquals("DPA test notification", body.get("title").asText());
        // The contact's name "On call" appears in brackets in the message text.
        assertTrue(body.get("text").asText().contains("[On call]"));
    }

    @Test
    void refusedPostIsReportedWithTheStatus() {
        // Set before testService so the handler answers this request with 404.
        answer = 404;
        NotificationSendResult result = new WebhookNotificationService().testService(contact(WebhookServiceName.SLACK));

        assertEquals(NotificationSendResultType.ERROR, result.getSendResultType());
        // The error message must carry the numeric status the server returned.
        assertTrue(result.getSendResultMessage().contains("404"));
    }
}
