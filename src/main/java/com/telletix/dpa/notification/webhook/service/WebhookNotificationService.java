/*
 * Posts alert and test notifications as JSON to webhook contacts. Both public methods pass a title
 * and text to post(). post() serializes the service-specific payload and builds the HTTP request.
 * It then submits the sending to the rate limiter chosen by the contact's address and waits for
 * the result. The HttpClient, ObjectMapper and rate limiters are created once per instance and
 * shared by all calls. Failures on this path come back as error results rather than thrown
 * exceptions.
 */
package com.telletix.dpa.notification.webhook.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telletix.dpa.alert.notification.model.AlertNotificationContext;
import com.telletix.dpa.contact.management.webhook.domain.WebhookContact;
import com.telletix.dpa.core.balancer.TaskRateLimiterPatternLoadBalancer;
import com.telletix.dpa.notification.service.AlertNotificationText;
import com.telletix.dpa.notification.service.model.NotificationSendResult;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.BufferOverflowException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notifies webhook contacts by posting a JSON message in the form their service expects. Posts to
 * one service are spaced by the rate limiter that matches the webhook URL (system properties with
 * the prefix {@value #RATE_LIMITER_PROPERTY_PREFIX}, see {@link TaskRateLimiterPatternLoadBalancer}).
 */
public class WebhookNotificationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebhookNotificationService.class);

    static final String RATE_LIMITER_PROPERTY_PREFIX = "dpa.webhook.rateLimiter";

    /**
     * The connect timeout bounds opening the connection; the request timeout bounds waiting for
     * the response to each request.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * With Redirect.NORMAL the client follows redirects except from HTTPS to HTTP.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Built from system properties once, when the service is created, so property changes made
     * later are not seen by this instance.
     */
    private final TaskRateLimiterPatternLoadBalancer<NotificationSendResult> rateLimiters =
            TaskRateLimiterPatternLoadBalancer.fromSystemProperties(RATE_LIMITER_PROPERTY_PREFIX);

    /**
     * Posts a test message to the contact's webhook.
     */
    @NotNull
    public NotificationSendResult testService(@NotNull WebhookContact contact) {
        String title = "DPA test notification";
        String text = "This message was sent from DPA as a test of the contact [" + contact.getName() + "].";
        return post(contact, title, text);
    }

    /**
     * Posts the notification about an alert run to the contact's webhook.
     */
    @NotNull
    public NotificationSendResult sendNotification(@NotNull WebhookContact contact, @NotNull AlertNotificationContext context) {
        return post(contact, AlertNotificationText.getTitle(context), AlertNotificationText.getText(context));
    }

    private NotificationSendResult post(WebhookContact contact, String title, String text) {
        final String body;
        try {
            body = objectMapper.writeValueAsString(toPayload(contact, title, text));
        } catch (JsonProcessingException e) {
            return NotificationSendResult.error(e.getMessage());
        }
        final HttpRequest request;
        try {
            // Both URI.create and the request builder reject an address that is malformed or not
            // http or https with IllegalArgumentException, caught below.
            request = HttpRequest.newBuilder(URI.create(contact.getAddress()))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
        } catch (IllegalArgumentException e) {
            return NotificationSendResult.error("Invalid webhook address [" + contact.getAddress() + "]: " + e.getMessage());
        }
        try {
            // get() blocks the calling thread until the limiter has run the task, so the caller
            // waits through any spacing the limiter imposes.
            Future<NotificationSendResult> result = rateLimiters.getTaskRateLimiter(contact.getAddress()).submitTask(() -> send(request));
            return result.get();
        } catch (BufferOverflowException e) {
            return NotificationSendResult.error("Too many webhook messages are waiting for [" + contact.getAddress() + "].");
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get() cleared, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return NotificationSendResult.error("Sending the webhook was interrupted.");
        } catch (ExecutionException e) {
            // Exceptions thrown inside send(), such as a network failure or an HTTP timeout,
            // arrive wrapped; the cause is logged and its message returned.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            LOGGER.warn("Could not post webhook to [{}]", contact.getAddress(), cause);
            return NotificationSendResult.error(cause.getMessage() != null ? cause.getMessage() : cause.toString());
        } catch (RuntimeException e) {
            // a task cancelled after its timeout
            return NotificationSendResult.error("Sending the webhook timed out: " + e);
        }
    }

    private NotificationSendResult send(HttpRequest request) throws Exception {
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Integer division keeps the hundreds digit: 204 / 100 = 2 counts as success, while 404 /
        // 100 = 4 becomes an error carrying the response body.
        if (response.statusCode() / 100 == 2) {
            LOGGER.debug("Webhook posted to [{}]", request.uri());
            return NotificationSendResult.ok();
        }
        return NotificationSendResult.error("The webhook service answered with HTTP status " + response.statusCode() + ": " + response.body());
    }

    /**
     * Slack takes a text; Microsoft Teams takes a message card with a title.
     */
    private static Map<String, Object> toPayload(WebhookContact contact, String title, String text) {
        // Insertion order is kept, so the JSON fields appear in the order they are put.
        Map<String, Object> payload = new LinkedHashMap<>();
        switch (contact.getServiceName()) {
            case MS_TEAMS:
                payload.put("@type", "MessageCard");
                payload.put("@context", "https://schema.org/extensions");
                payload.put("summary", title);
                payload.put("title", title);
                // Teams reads the text as markdown, where a line break needs two spaces
                payload.put("text", text.replace("\n", "  \n"));
                break;
            case SLACK:
            // Any service other than MS_TEAMS gets the Slack form.
            default:
                // Example: title T and text x give "*T*\nx", the title in asterisks on its own
                // line.
                payload.put("text", "*" + title + "*\n" + text);
                break;
        }
        return payload;
    }
}
