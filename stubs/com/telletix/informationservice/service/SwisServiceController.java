/*
 * Stand-in for the maker's information service class of the same name (no registry serves it): the
 * JSON query endpoint. GET Query?query=... or POST Query with {"query": ..., "parameters": {...}}
 * answers {"results": [rows]}; invalid queries get 400, users without full access 403, and 503
 * until the information service is initialized. POST Invoke/{entity}/{verb} with the arguments as a
 * JSON array answers with the verb's result; an unknown verb gets 400, a verb that fails 500.
 * POST Create/System.Subscription with the subscription's properties (EndpointAddress, Query,
 * Description, AuthorizationToken, DataFormat, CredentialType, Binding, Tags as an array) stores it
 * through the change broker and answers its URI, System.Subscription/Id=&lt;id&gt;; DELETE {uri} removes
 * it. A query the change broker cannot read gets 400; users without full access 403, as Query.
 */
package com.telletix.informationservice.service;

import com.telletix.informationservice.InformationService;
import com.telletix.informationservice.changebroker.ChangeBroker;
import com.telletix.informationservice.changebroker.Subscription;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

public class SwisServiceController {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwisServiceController.class);

    private static final String SUBSCRIPTION_URI = "System.Subscription/Id=";

    private InformationService informationService;
    private ChangeBroker changeBroker;

    @Autowired(required = false)
    public void setInformationService(InformationService informationService) {
        this.informationService = informationService;
    }

    @Autowired(required = false)
    public void setChangeBroker(ChangeBroker changeBroker) {
        this.changeBroker = changeBroker;
    }

    @RequestMapping(value = "/Query", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> query(@RequestParam("query") String query, HttpServletRequest request) {
        Map<String, Object> parameters = new HashMap<>();
        request.getParameterMap().forEach((name, values) -> {
            if (!"query".equals(name) && values.length > 0) {
                parameters.put(name, values[0]);
            }
        });
        return run(query, parameters, request);
    }

    @SuppressWarnings("unchecked")
    @RequestMapping(value = "/Query", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> query(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        Object query = body.get("query");
        Object parameters = body.get("parameters");
        return run(query == null ? null : query.toString(),
                parameters instanceof Map ? (Map<String, Object>) parameters : Collections.emptyMap(), request);
    }

    @RequestMapping(value = "/Invoke/{entity}/{verb}", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> invoke(@PathVariable("entity") String entity, @PathVariable("verb") String verb,
                                    @RequestBody List<Object> arguments) {
        if (informationService == null || !informationService.isInitialized()) {
            return error(HttpStatus.SERVICE_UNAVAILABLE, "The information service is not available");
        }
        try {
            return ResponseEntity.ok(informationService.invoke(entity, verb, arguments));
        } catch (IllegalArgumentException e) {
            LOGGER.debug("Invalid invocation of {}.{}: {}", entity, verb, e.getMessage());
            return error(HttpStatus.BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("Verb {}.{} failed", entity, verb, e);
            return error(HttpStatus.INTERNAL_SERVER_ERROR, "Invoke failed: " + e.getMessage());
        }
    }

    @RequestMapping(value = "/Create/System.Subscription", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> createSubscription(@RequestBody Map<String, Object> properties, HttpServletRequest request) {
        ResponseEntity<Map<String, Object>> refused = refuse(request);
        if (refused != null) {
            return refused;
        }
        Subscription subscription = new Subscription();
        subscription.setEndpointAddress(text(properties.get("EndpointAddress")));
        subscription.setQuery(text(properties.get("Query")));
        subscription.setDescription(text(properties.get("Description")));
        subscription.setAuthorizationToken(text(properties.get("AuthorizationToken")));
        subscription.setDataFormat(text(properties.get("DataFormat")));
        subscription.setCredentialType(text(properties.get("CredentialType")));
        subscription.setBinding(text(properties.get("Binding")));
        Object tags = properties.get("Tags");
        try {
            UUID id = changeBroker.subscribe(subscription, tags instanceof List
                    ? ((List<?>) tags).stream().map(String::valueOf).toArray(String[]::new) : new String[0]);
            return ResponseEntity.ok("\"" + SUBSCRIPTION_URI + id + "\"");
        } catch (IllegalArgumentException e) {
            LOGGER.debug("Invalid subscription [{}]: {}", subscription.getQuery(), e.getMessage());
            return error(HttpStatus.BAD_REQUEST, e.getMessage());
        } catch (RuntimeException e) {
            LOGGER.error("Subscription [{}] failed", subscription.getQuery(), e);
            return error(HttpStatus.INTERNAL_SERVER_ERROR, "Create failed: " + e.getMessage());
        }
    }

    @RequestMapping(value = "/" + SUBSCRIPTION_URI + "{id}", method = RequestMethod.DELETE)
    public ResponseEntity<?> deleteSubscription(@PathVariable("id") UUID id, HttpServletRequest request) {
        ResponseEntity<Map<String, Object>> refused = refuse(request);
        if (refused != null) {
            return refused;
        }
        changeBroker.unsubscribe(id);
        return ResponseEntity.ok().build();
    }

    private ResponseEntity<Map<String, Object>> run(String query, Map<String, Object> parameters, HttpServletRequest request) {
        ResponseEntity<Map<String, Object>> refused = refuse(request);
        if (refused != null) {
            return refused;
        }
        try {
            List<Map<String, Object>> results = informationService.query(query, parameters);
            return ResponseEntity.ok(Collections.singletonMap("results", results));
        } catch (IllegalArgumentException e) {
            LOGGER.debug("Invalid query [{}]: {}", query, e.getMessage());
            return error(HttpStatus.BAD_REQUEST, e.getMessage());
        } catch (RuntimeException e) {
            LOGGER.error("Query [{}] failed", query, e);
            return error(HttpStatus.INTERNAL_SERVER_ERROR, "Query failed: " + e.getMessage());
        }
    }

    /**
     * 503 until the information service is initialized, 403 for a user without full access, else null.
     */
    private ResponseEntity<Map<String, Object>> refuse(HttpServletRequest request) {
        if (informationService == null || !informationService.isInitialized()) {
            return error(HttpStatus.SERVICE_UNAVAILABLE, "The information service is not available");
        }
        if (!informationService.hasFullAccess(request.getUserPrincipal())) {
            return error(HttpStatus.FORBIDDEN, "Access denied");
        }
        return null;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    private static ResponseEntity<Map<String, Object>> error(HttpStatus status, String message) {
        return ResponseEntity.status(status).body(Collections.singletonMap("Message", message));
    }
}
