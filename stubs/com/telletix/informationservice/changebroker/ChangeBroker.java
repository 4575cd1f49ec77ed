/*
 * Stand-in for the maker's information service change broker (no registry serves it): matches each
 * reported indication against the subscriptions ("SUBSCRIBE type [WHEN condition]", the condition
 * written as in a query WHERE clause over the indication's and its source instance's properties),
 * stores a pending notification per matching subscription, and delivers pending notifications
 * periodically by POSTing them as JSON to the subscription's endpoint (with its authorization token,
 * if any). Delivered notifications are removed; the outcome is recorded on the subscription.
 * Subscriptions are stored and removed through the IChangeBrokerDAL it is given.
 */
package com.telletix.informationservice.changebroker;

import com.telletix.data.addons.IIndicationReporter;
import com.telletix.data.addons.PropertyBag;
import com.telletix.data.query.FieldMetadata;
import com.telletix.data.query.Tuple;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.query.expressions.QueryExpressionFactory;
import com.telletix.data.swql.PropertyReference;
import com.telletix.data.util.TypeInformation;
import com.telletix.informationservice.SwqlQuery;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ChangeBroker implements IIndicationReporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChangeBroker.class);
    private static final Pattern SUBSCRIPTION_QUERY =
            Pattern.compile("\\s*SUBSCRIBE\\s+(\\S+)(?:\\s+WHEN\\s+(.+))?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final int TIMEOUT_MILLIS = 30000;

    private IChangeBrokerDAL changeBrokerDAL;
    private QueryExpressionFactory queryExpressionFactory = new QueryExpressionFactory();
    private int deliveryIntervalSeconds = 30;
    private int maximumPendingNotifications = 1000;
    private ScheduledExecutorService scheduler;

    public void setChangeBrokerDAL(IChangeBrokerDAL changeBrokerDAL) {
        this.changeBrokerDAL = changeBrokerDAL;
    }

    public void setQueryExpressionFactory(QueryExpressionFactory queryExpressionFactory) {
        this.queryExpressionFactory = queryExpressionFactory;
    }

    public void setDeliveryIntervalSeconds(int deliveryIntervalSeconds) {
        this.deliveryIntervalSeconds = deliveryIntervalSeconds;
    }

    public void setMaximumPendingNotifications(int maximumPendingNotifications) {
        this.maximumPendingNotifications = maximumPendingNotifications;
    }

    /**
     * Starts the periodic delivery.
     */
    public synchronized void start() {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "ChangeBrokerDelivery");
                thread.setDaemon(true);
                return thread;
            });
            scheduler.scheduleWithFixedDelay(this::deliverSafely, deliveryIntervalSeconds, deliveryIntervalSeconds, TimeUnit.SECONDS);
        }
    }

    public synchronized void stop() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    @Override
    public void reportIndication(String indicationType, PropertyBag indicationProperties, PropertyBag sourceInstanceProperties) {
        for (Subscription subscription : changeBrokerDAL.getSubscriptions()) {
            try {
                if (matches(subscription.getQuery(), indicationType, indicationProperties, sourceInstanceProperties)) {
                    PendingNotification notification = new PendingNotification();
                    notification.setSubscriptionId(subscription.getId());
                    notification.setIndicationType(indicationType);
                    notification.setIndicationProperties(toJson(indicationProperties));
                    notification.setSourceInstanceProperties(toJson(sourceInstanceProperties));
                    notification.setCreated(new Date());
                    changeBrokerDAL.insertPendingNotification(notification);
                }
            } catch (RuntimeException | IOException e) {
                LOGGER.warn("Indication {} not queued for subscription {}: {}", indicationType, subscription.getId(), e.getMessage());
            }
        }
    }

    /**
     * Stores the subscription under a new id with its tags and answers the id. Throws
     * IllegalArgumentException for a query that is not "SUBSCRIBE type [WHEN condition]" with a
     * condition as in a query WHERE clause.
     */
    public UUID subscribe(Subscription subscription, String[] tags) {
        Matcher matcher = SUBSCRIPTION_QUERY.matcher(subscription.getQuery() == null ? "" : subscription.getQuery());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a subscription query: " + subscription.getQuery());
        }
        if (matcher.group(2) != null) {
            parseCondition(matcher.group(2));
        }
        subscription.setId(UUID.randomUUID());
        changeBrokerDAL.insertSubscription(subscription);
        changeBrokerDAL.insertSubscriptionTags(subscription.getId(), tags);
        return subscription.getId();
    }

    /**
     * Removes the subscription with its tags and pending notifications.
     */
    public void unsubscribe(UUID id) {
        changeBrokerDAL.deleteSubscription(id.toString());
    }

    private SwqlQuery parseCondition(String condition) {
        return SwqlQuery.parse("SELECT IndicationType FROM Indication WHERE " + condition, null, queryExpressionFactory);
    }

    /**
     * Whether the subscription query selects the indication.
     */
    boolean matches(String query, String indicationType, PropertyBag indicationProperties, PropertyBag sourceInstanceProperties) {
        Matcher matcher = SUBSCRIPTION_QUERY.matcher(query == null ? "" : query);
        if (!matcher.matches() || !matcher.group(1).equalsIgnoreCase(indicationType)) {
            return false;
        }
        if (matcher.group(2) == null) {
            return true;
        }
        SwqlQuery condition = parseCondition(matcher.group(2));
        Map<String, Object> values = new LinkedHashMap<>();
        putAll(values, sourceInstanceProperties);
        putAll(values, indicationProperties);
        values.put("indicationtype", indicationType);
        List<FieldMetadata> fields = new ArrayList<>();
        for (PropertyReference reference : condition.getPropertyReferences()) {
            fields.add(new FieldMetadata(reference.getIdentity(), TypeInformation.ANY));
        }
        Tuple tuple = new Tuple(fields);
        for (int i = 0; i < fields.size(); i++) {
            tuple.set(i, values.get(fields.get(i).getName().toLowerCase(Locale.ROOT)));
        }
        IExpression<Boolean> where = condition.getCondition();
        return Boolean.TRUE.equals(where.evaluate(tuple));
    }

    private static void putAll(Map<String, Object> values, PropertyBag bag) {
        if (bag != null) {
            bag.forEach((key, value) -> values.put(key.toLowerCase(Locale.ROOT), value));
        }
    }

    private void deliverSafely() {
        try {
            deliverPendingNotifications();
        } catch (RuntimeException e) {
            LOGGER.error("Delivery of pending notifications failed", e);
        }
    }

    /**
     * Sends the pending notifications of every subscription that has some.
     */
    public void deliverPendingNotifications() {
        try {
            if (changeBrokerDAL.getCountOfPendingNotifications() > maximumPendingNotifications) {
                changeBrokerDAL.deleteExcessiveNotifications(maximumPendingNotifications);
            }
        } catch (RuntimeException e) {
            LOGGER.warn("Excess pending notifications not deleted: {}", e.getMessage());
        }
        for (Subscription subscription : changeBrokerDAL.getSubscriptionsWithPendingNotifications()) {
            List<PendingNotification> notifications = new ArrayList<>();
            changeBrokerDAL.getPendingNotificationsForSubscription(subscription.getId()).forEach(notifications::add);
            if (notifications.isEmpty()) {
                continue;
            }
            boolean success;
            try {
                post(subscription, notifications);
                success = true;
            } catch (IOException e) {
                LOGGER.warn("Delivery to {} failed: {}", subscription.getEndpointAddress(), e.getMessage());
                success = false;
            }
            if (success) {
                for (PendingNotification notification : notifications) {
                    changeBrokerDAL.deletePendingNotification(notification);
                }
            }
            changeBrokerDAL.updateSubscriptionDelivery(subscription.getId(), success);
        }
    }

    private void post(Subscription subscription, List<PendingNotification> notifications) throws IOException {
        List<Map<String, Object>> body = new ArrayList<>();
        for (PendingNotification notification : notifications) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("SubscriptionId", String.valueOf(notification.getSubscriptionId()));
            item.put("IndicationType", notification.getIndicationType());
            item.put("IndicationProperties", fromJson(notification.getIndicationProperties()));
            item.put("SourceInstanceProperties", fromJson(notification.getSourceInstanceProperties()));
            body.add(item);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(subscription.getEndpointAddress()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (subscription.getAuthorizationToken() != null && !subscription.getAuthorizationToken().isEmpty()) {
                connection.setRequestProperty("Authorization", subscription.getAuthorizationToken());
            }
            try (OutputStream out = connection.getOutputStream()) {
                MAPPER.writeValue(out, body);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + subscription.getEndpointAddress());
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String toJson(PropertyBag bag) throws IOException {
        Map<String, Object> values = new LinkedHashMap<>();
        if (bag != null) {
            bag.forEach((key, value) -> values.put(key, value instanceof TemporalAccessor
                    ? DateTimeFormatter.ISO_OFFSET_DATE_TIME.format((TemporalAccessor) value)
                    : value instanceof Number || value instanceof Boolean || value == null ? value : value.toString()));
        }
        return MAPPER.writeValueAsString(values);
    }

    private static Map<String, Object> fromJson(String json) throws IOException {
        return json == null ? null : MAPPER.readValue(json, new TypeReference<Map<String, Object>>() { });
    }
}
