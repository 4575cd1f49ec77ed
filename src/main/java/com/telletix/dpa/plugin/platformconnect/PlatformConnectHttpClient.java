package com.telletix.dpa.plugin.platformconnect;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telletix.dpa.plugin.platformconnect.exceptions.UAMSAccessException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exchanges JSON with the Platform Connect services and the local UAMS client. A service that
 * cannot be reached raises {@link UAMSAccessException}.
 */
public class PlatformConnectHttpClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlatformConnectHttpClient.class);

    /**
     * Used both for connecting and for each request's timeout.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final ObjectMapper objectMapper = new ObjectMapper();

    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    /**
     * The answer of a service: the HTTP status and the JSON body (null when the body is empty).
     */
    public static final class Response {
        private final int status;
        private final JsonNode body;

        Response(int status, JsonNode body) {
            this.status = status;
            this.body = body;
        }

        public boolean isSuccessful() {
            // Any 2xx is success, for example 201 / 100 = 2. This client keeps the default
            // redirect policy, so a 3xx is returned and counts as failure.
            return status / 100 == 2;
        }

        public int getStatus() {
            return status;
        }

        @Nullable
        public JsonNode getBody() {
            return body;
        }
    }

    @NotNull
    public ObjectMapper getObjectMapper() {
        // Callers read bodies with the same mapper that writes the requests.
        return objectMapper;
    }

    /**
     * Sends a request; the body, when given, is written as JSON.
     *
     * @param method      HTTP method
     * @param url         the whole URL
     * @param bearerToken token sent as the Authorization header, or null
     * @param body        object written as the JSON body, or null
     */
    @NotNull
    public Response send(@NotNull String method, @NotNull String url, @Nullable String bearerToken, @Nullable Object body) {
        try {
            // A malformed URL throws IllegalArgumentException, which is caught below and raised as
            // UAMSAccessException.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(TIMEOUT)
                    .header("Accept", "application/json");
            if (bearerToken != null) {
                request.header("Authorization", "Bearer " + bearerToken);
            }
            // Without a body, the request carries no body and no Content-Type header, whatever the
            // method.
            if (body != null) {
                request.header("Content-Type", "application/json")
                        .method(method, HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body), StandardCharsets.UTF_8));
            } else {
                request.method(method, HttpRequest.BodyPublishers.noBody());
            }
            LOGGER.debug("{} {}", method, url);
            HttpResponse<String> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            String responseBody = response.body();
            // An empty or blank answer, for example with 204, gives a null body instead of a parse
            // error. Other non-JSON bodies throw an IOException, reported as unreachable.
            JsonNode json = responseBody == null || responseBody.isBlank() ? null : objectMapper.readTree(responseBody);
            // A non-2xx status is returned, not thrown; the caller checks isSuccessful.
            return new Response(response.statusCode(), json);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before raising the exception.
            Thread.currentThread().interrupt();
            throw new UAMSAccessException("Request to " + url + " was interrupted.", e);
        } catch (IOException | IllegalArgumentException e) {
            // This also catches a failure to write the body as JSON, since JsonProcessingException
            // is an IOException.
            throw new UAMSAccessException("Could not reach " + url + ": " + e.getMessage(), e);
        }
    }
}
