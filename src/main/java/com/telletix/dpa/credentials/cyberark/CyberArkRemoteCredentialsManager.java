/*
 * Fetches a username and password from the CyberArk web service with one HTTP GET per query.
 * getCredentials checks the query and base URI, builds the URL with buildUrl, sends it through the
 * current executor, and parses the JSON body with parse. A status other than 200 becomes an
 * exception carrying CyberArk's error code; otherwise the credentials come from "Content" and
 * "UserName". The executor can be swapped at runtime, and the previous one is closed.
 */
package com.telletix.dpa.credentials.cyberark;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsImpl;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches credentials from the CyberArk credential provider web service. A query names the account
 * by its parameters, e.g. "AppID=dpa;Safe=databases;Object=repository" (pairs separated by ';' or
 * '&'); the answer carries the user name and the password ("UserName", "Content"), or an error
 * ("ErrorCode", "ErrorMsg").
 */
public class CyberArkRemoteCredentialsManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CyberArkRemoteCredentialsManager.class);

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final String baseUri;
    /**
     * Volatile so that request threads see an executor installed by replaceHttpExecutor without
     * taking a lock.
     */
    private volatile CyberArkDefaultHttpExecutor httpExecutor;

    public CyberArkRemoteCredentialsManager(CyberArkDefaultHttpExecutor httpExecutor, String baseUri) {
        this.httpExecutor = httpExecutor;
        this.baseUri = baseUri;
    }

    /**
     * Swaps the executor, e.g. after the trust store changed; the previous one is closed.
     */
    public void replaceHttpExecutor(CyberArkDefaultHttpExecutor newHttpExecutor) {
        // The old executor is captured before the swap. The same instance passed in again is not
        // closed, which would otherwise close the executor still in use.
        CyberArkDefaultHttpExecutor oldHttpExecutor = this.httpExecutor;
        this.httpExecutor = newHttpExecutor;
        if (oldHttpExecutor != null && oldHttpExecutor != newHttpExecutor) {
            oldHttpExecutor.close();
        }
    }

    /**
     * @throws CyberArkCredentialsException when CyberArk cannot be reached, refuses the query
     * (with its error code) or answers without a password
     */
    public Credentials getCredentials(String query) {
        LOGGER.trace("getCredentials(query=[{}])", query);
        if (query == null || query.trim().isEmpty()) {
            // The cast selects the message-and-cause constructor, because a bare null would also
            // match the one taking an error code.
            throw new CyberArkCredentialsException("The CyberArk query is empty.", (Throwable) null);
        }
        if (baseUri == null || baseUri.trim().isEmpty()) {
            throw new CyberArkCredentialsException("The CyberArk base URI is not configured.", (Throwable) null);
        }

        CyberArkHttpResponse response = httpExecutor.doGet(buildUrl(query));
        // The body is parsed before the status is checked so that error answers still yield
        // ErrorCode and ErrorMsg. An empty body gives an empty object, so both reads return null.
        JsonNode body = parse(response);

        if (response.getStatusCode() != 200) {
            String errorCode = text(body, "ErrorCode");
            String errorMessage = text(body, "ErrorMsg");
            LOGGER.warn("CyberArk refused query [{}]: HTTP {} {} {}", query, response.getStatusCode(), errorCode, errorMessage);
            // With no JSON error fields, for example a 404 with an empty body, the message is
            // "CyberArk answered with HTTP status 404." and the error code is "404".
            throw new CyberArkCredentialsException(errorMessage != null ? errorMessage
                : "CyberArk answered with HTTP status " + response.getStatusCode() + ".",
                errorCode != null ? errorCode : String.valueOf(response.getStatusCode()));
        }

        // A missing or JSON-null "Content" fails, but an empty string is accepted as a password.
        String password = text(body, "Content");
        if (password == null) {
            throw new CyberArkCredentialsException("CyberArk answer holds no password.", (Throwable) null);
        }
        // UserName may be null when the answer lacks it.
        return new CredentialsImpl(text(body, "UserName"), password.toCharArray());
    }

    /**
     * Adds the query pairs, URL-encoded, to the base URI.
     */
    String buildUrl(String query) {
        StringJoiner parameters = new StringJoiner("&");
        // "AppID=dpa; Safe=db;;Object" splits into three non-empty pairs, and the empty piece is
        // skipped. A pair without '=' gets an empty value ("Object="), and "a=b=c" splits at the
        // first '=' into a and "b%3Dc".
        for (String pair : query.trim().split("[;&]")) {
            if (pair.trim().isEmpty()) {
                continue;
            }
            int separator = pair.indexOf('=');
            String name = separator >= 0 ? pair.substring(0, separator) : pair;
            String value = separator >= 0 ? pair.substring(separator + 1) : "";
            parameters.add(URLEncoder.encode(name.trim(), StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(value.trim(), StandardCharsets.UTF_8));
        }
        String base = baseUri.trim();
        // A base URI that already holds '?' gets the parameters after '&', so "…/Accounts" becomes
        // "…/Accounts?AppID=dpa&Safe=db".
        return base + (base.contains("?") ? "&" : "?") + parameters;
    }

    private static JsonNode parse(CyberArkHttpResponse response) {
        String body = response.getBody();
        if (body == null || body.trim().isEmpty()) {
            return OBJECT_MAPPER.createObjectNode();
        }
        try {
            return OBJECT_MAPPER.readTree(body);
        }
        catch (IOException e) {
            // Jackson reports malformed input as an IOException, which is wrapped here with the
            // HTTP status.
            throw new CyberArkCredentialsException("CyberArk answer (HTTP " + response.getStatusCode() + ") is not valid JSON.", e);
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        // asText gives the text form of non-string values, so a number 5 reads as "5".
        return value != null && !value.isNull() ? value.asText() : null;
    }
}
