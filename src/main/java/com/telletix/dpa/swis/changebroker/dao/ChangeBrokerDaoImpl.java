/*
 * Stores and reads the rows behind change-broker subscriptions, their tags and their pending
 * notifications, using three tables through a Spring JdbcTemplate. Each method builds or picks one
 * SQL string, logs it at debug level and runs it with bound parameters, mapping result rows back
 * to Subscription or PendingNotification beans. Delivery results feed back into the subscription
 * row, where a success resets the failure counter and a failure increments it. Deleting a
 * subscription removes its notifications and tags before the subscription row. The keyGeneratorDao
 * must be set before pending notifications are inserted, because their IDs come from it.
 */
package com.telletix.dpa.swis.changebroker.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateUtil;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.telletix.dpa.core.utils.SpringJdbcUtils;
import com.telletix.dpa.swis.changebroker.CustomBeanPropertyMapper;
import com.telletix.informationservice.changebroker.PendingNotification;
import com.telletix.informationservice.changebroker.Subscription;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class ChangeBrokerDaoImpl extends AbstractRepositoryDao implements
        ChangeBrokerDao {

    /**
     * The eleven placeholders are bound by position, so the order of the column list must match
     * the params array built in insertSubscription.
     */
    private static final String SQL_INSERT_SUBSCRIPTION =
            "INSERT INTO CON_ORION_SUBSCRIPTIONS (ID, ENDPOINT_ADDRESS, "
                    + "QUERY, LAST_SUCCESSFUL_DELIVERY, "
                    + "FAILED_DELIVERY_ATTEMPTS, FIRST_CURRENT_FAILURE, "
                    + "DESCRIPTION, AUTHORIZATION_TOKEN, DATA_FORMAT, CREDENTIAL_TYPE, BINDING) "
                    + "VALUES (?,?,?,?,?,?,?,?,?,?,?)";

    private static final String SQL_INSERT_SUSCRIPTION_TAG = "INSERT INTO CON_ORION_SUBSCRIPTION_TAGS "
            + "(SUBSCRIPTION_ID, TAG) VALUES (?,?)";

    /**
     * Camel-case aliases such as endpointAddress and failedDeliveryAttempts match the Subscription
     * property names used by the getters in insertSubscription, so the bean mapper can fill those
     * properties; ID, QUERY, DESCRIPTION and BINDING are left unaliased.
     */
    private static final String SQL_SELECT_SUBSCRIPTION =
            "SELECT ID, ENDPOINT_ADDRESS as endpointAddress, QUERY, LAST_SUCCESSFUL_DELIVERY as "
                    + "lastSuccessfulDelivery,"
                    + " FAILED_DELIVERY_ATTEMPTS as failedDeliveryAttempts, "
                    + "FIRST_CURRENT_FAILURE as firstCurrentFailure, DESCRIPTION, AUTHORIZATION_TOKEN as authorizationToken, CREDENTIAL_TYPE as " +
                    "credentialType,DATA_FORMAT as dataFormat, BINDING FROM "
                    + "CON_ORION_SUBSCRIPTIONS";


    /**
     * EXISTS returns each subscription at most once, however many pending notification rows point
     * to it.
     */
    private static final String SQL_SELECT_SUSCRIPTION_WITH_PENDING_NOTIFICATION =
            "SELECT ID, ENDPOINT_ADDRESS as endpointAddress, QUERY, LAST_SUCCESSFUL_DELIVERY as "
                    + "lastSuccessfulDelivery,"
                    + " FAILED_DELIVERY_ATTEMPTS as failedDeliveryAttempts, "
                    + "FIRST_CURRENT_FAILURE as firstCurrentFailure, DESCRIPTION, AUTHORIZATION_TOKEN as authorizationToken, CREDENTIAL_TYPE as " +
                    "credentialType,DATA_FORMAT as dataFormat, BINDING FROM "
                    + "CON_ORION_SUBSCRIPTIONS subscription"
                    + " WHERE EXISTS (SELECT * FROM CON_ORION_PENDING_NOTIFS WHERE SUBSCRIPTION_ID = subscription.ID)";

    /**
     * The single parameter is a LIKE pattern, so a caller passing "alert%" matches every tag that
     * starts with alert.
     */
    private static final String SQL_SELECT_SUBSCRIPTION_BY_TAG =
            "SELECT ID, ENDPOINT_ADDRESS as endpointAddress, QUERY, LAST_SUCCESSFUL_DELIVERY as "
                    + "lastSuccessfulDelivery,"
                    + " FAILED_DELIVERY_ATTEMPTS as failedDeliveryAttempts, "
                    + "FIRST_CURRENT_FAILURE as firstCurrentFailure, DESCRIPTION, AUTHORIZATION_TOKEN as " +
                    "authorizationToken, CREDENTIAL_TYPE as credentialType,DATA_FORMAT as dataFormat, BINDING FROM "
                    + "CON_ORION_SUBSCRIPTIONS sub, CON_ORION_SUBSCRIPTION_TAGS subtag"
                    + " WHERE subtag.SUBSCRIPTION_ID = sub.ID AND subtag.TAG LIKE ?";




    /**
     * Rows come back ordered by their generated ID rather than by CREATED.
     */
    private static final String SQL_SELECT_PENDING_NOTIFICATION_BY_SUBSCRIPTION_ID =
            "SELECT ID, SUBSCRIPTION_ID as subscriptionId, INDICATION_TYPE as indicationType, "
                    + "INDICATION_PROPERTIES as indicationProperties, SOURCE_INSTANCE_PROPERTIES as "
                    + "sourceInstanceProperties, CREATED FROM "
                    + "CON_ORION_PENDING_NOTIFS WHERE SUBSCRIPTION_ID = ? ORDER BY ID";

    private static final String SQL_INSERT_PENDING_NOTIFICATION =
            "INSERT INTO CON_ORION_PENDING_NOTIFS (ID, SUBSCRIPTION_ID, INDICATION_TYPE, "
                    + "INDICATION_PROPERTIES, SOURCE_INSTANCE_PROPERTIES, CREATED) "
                    + "VALUES(?,?,?,?,?,?)";

    /**
     * SQL run on a successful delivery to an alert endpoint.
     * Query resets the number of failed attempts and empties start of current failure interval.
     * requires following parameters:
     * <p/>
     * 1) current time
     * 2) Subscription ID
     */
    private static final String SQL_UPDATE_SUBSCRIPTION_SUCCEED = "UPDATE CON_ORION_SUBSCRIPTIONS SET "
            + "LAST_SUCCESSFUL_DELIVERY = ?, FAILED_DELIVERY_ATTEMPTS = 0, FIRST_CURRENT_FAILURE = "
            + "NULL WHERE ID = ?";

    /**
     * SQL run on an unsuccessful delivery to an alert endpoint.
     * Query increments number of failed attemts and sets startof failure time interval if not
     * already set.
     * <p/>
     * requires following parameters:
     * <p/>
     * 1) current time
     * 2) Subscription ID
     */
    private static final String SQL_UPDATE_SUBSCRIPTION_FAILED = "UPDATE CON_ORION_SUBSCRIPTIONS SET "
            + "FAILED_DELIVERY_ATTEMPTS = FAILED_DELIVERY_ATTEMPTS + 1, "
            + "FIRST_CURRENT_FAILURE = CASE WHEN FIRST_CURRENT_FAILURE IS NULL THEN ? ELSE FIRST_CURRENT_FAILURE END "
            + "WHERE ID = ?";


    /**
     * Counts notifications across every subscription, not for one.
     */
    private static final String SQL_COUNT_PENDING_NOTIFICATION = "SELECT COUNT(*) "
            + "AS count FROM "
            + "CON_ORION_PENDING_NOTIFS";


    // number of ids placed in one IN clause
    private static final int BATCH_SIZE = 100;
    private static final String SQL_DELETE_PENDING_NOTIFICATION = "DELETE FROM CON_ORION_PENDING_NOTIFS "
            + "WHERE ID = ?";

    private static final String SQL_DELETE_PENDING_NOTIFICATION_BY_SUBSCRIPTION_ID =
            "DELETE FROM CON_ORION_PENDING_NOTIFS WHERE SUBSCRIPTION_ID = ?";

    /**
     * Only rows created strictly before the bound cutoff are removed; rows exactly at the cutoff
     * stay.
     */
    private static final String SQL_DELETE_PENDING_NOTIFICATION_BY_SUBSCRIPTION_ID_CREATED =
            "DELETE FROM CON_ORION_PENDING_NOTIFS WHERE SUBSCRIPTION_ID = ? AND CREATED < ?";

    private static final String SQL_DELETE_SUBSCRIPTION_TAG =
            "DELETE FROM CON_ORION_SUBSCRIPTION_TAGS WHERE SUBSCRIPTION_ID = ?";

    private static final String SQL_DELETE_SUBSCRIPTION =
            "DELETE FROM CON_ORION_SUBSCRIPTIONS WHERE ID = ?";

    /**
     * Sorted newest first, so a top-N filter over this query picks the N most recently created
     * notifications.
     */
    private static final String SQL_SELECT_PENDING_NOTIFICATION_ID_FOR_DELETE = "SELECT ID "
            + "FROM CON_ORION_PENDING_NOTIFS ORDER BY CREATED desc";


    /**
     * The placeholder is not bound as a parameter; deleteExcessiveNotifications replaces it with
     * the text of a whole subquery.
     */
    private static final String SQL_DELETE_PENDING_NOTIFICATION_BY_ID_IN = "DELETE CON_ORION_PENDING_NOTIFS "
            + "WHERE ID IN ( ? )";

    /**
     * Each dialect variant wraps the same newest-first ID list in its own row limit, using ROWNUM
     * here, TOP in the next one and LIMIT in the last one, with the row count bound as the single
     * parameter.
     */
    private static final String SQL_DELETE_OLD_PENDING_NOTIFICATION_ORACLE = "DELETE CON_ORION_PENDING_NOTIFS "
            + "WHERE ID IN (SELECT * FROM "
            + "(SELECT ID FROM CON_ORION_PENDING_NOTIFS ORDER BY CREATED desc) WHERE ROWNUM <= ? )";

    private static final String SQL_DELETE_OLD_PENDING_NOTIFICATION_MSSQL = "DELETE CON_ORION_PENDING_NOTIFS "
            + "WHERE ID IN (SELECT TOP ? ID FROM "
            + "CON_ORION_PENDING_NOTIFS ORDER BY CREATED desc)";

    private static final String SQL_DELETE_OLD_PENDING_NOTIFICATION_MYSQL = "DELETE CON_ORION_PENDING_NOTIFS "
            + "WHERE ID IN (SELECT * FROM "
            + "(SELECT ID FROM CON_ORION_PENDING_NOTIFS ORDER BY CREATED desc) limit ? )";

    /**
     * Required by insertPendingNotification to generate the ID; if the setter has not been called,
     * that call fails with a NullPointerException.
     */
    private KeyGeneratorDao keyGeneratorDao;

    @Override
    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    @Override
    public Iterable<Subscription> getSubscriptions() {
        String sql = SQL_SELECT_SUBSCRIPTION;

        logger.debug(" ChangeBrokerDAOImpl : getSubscriptions() {}", sql);

        return getJdbcTemplate().query(sql, new CustomBeanPropertyMapper(Subscription.class));
    }

    @Override
    public Iterable<Subscription> getSubscriptionsForQuery(String query) {

        logger.debug(" ChangeBrokerDAOImpl : getSubscriptionsForQuery() {}", query);

        // The argument is run as the complete SQL text, so it must select columns labelled like
        // those in SQL_SELECT_SUBSCRIPTION for the mapper to fill the beans.
        return getJdbcTemplate().query(query, new CustomBeanPropertyMapper(Subscription.class));
    }

    @Override
    public Iterable<Subscription> getSubscriptionsWithPendingNotifications() {
        String sql = SQL_SELECT_SUSCRIPTION_WITH_PENDING_NOTIFICATION;

        logger.debug(" ChangeBrokerDAOImpl : getSubscriptionsWithPendingNotifications() {}", sql);

        return getJdbcTemplate().query(sql, new CustomBeanPropertyMapper(Subscription.class));
    }



    /**
     * Appends one IN group of size placeholders, joined to any earlier group with OR; for example
     * size 3 on an empty builder writes " ID IN (?,?,?)", and a second call then adds " OR  ID IN
     * (...)".
     */
    private void createConditionForInClause(StringBuilder builder, int size) {
        if (builder.length() > 0) {
            builder.append(" OR ");
        }

        builder.append(" ID IN (");

        builder.append("?");
        for (int i = 1; i < size; i++) {
            builder.append(",?");
        }

        builder.append(")");
    }


    @Override
    public Iterable<Subscription> getSubscriptionById(List<String> idList) {
        // Splits the IDs into full groups of BATCH_SIZE plus a remainder; for 250 IDs divisor is 2
        // and the remainder is 50, giving groups of 100, 100 and 50.
        int divisor = idList.size() / BATCH_SIZE;

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < divisor; i++) {
            createConditionForInClause(builder, BATCH_SIZE);
        }
        // Adds the partial group only when there is a remainder; for exactly 100 IDs the single
        // full group already covers them and this branch is skipped.
        if (idList.size() % BATCH_SIZE > 0 || builder.length() == 0) {
            createConditionForInClause(builder, (idList.size() % BATCH_SIZE));
        }
        // The placeholders total idList.size() and appear in list order, which is what lets the
        // whole list be bound positionally as one array below.
        String sql =
                new StringBuilder(SQL_SELECT_SUBSCRIPTION).append(" WHERE").append(builder).toString();


        logger.debug(" ChangeBrokerDAOImpl : getSubscriptionById() {}", sql);

        return getJdbcTemplate().query(sql, idList.toArray(),
                new CustomBeanPropertyMapper(Subscription.class));
    }

    @Override
    public Iterable<Subscription> getSubscriptionsByDescription(String descriptionPattern, boolean includeGlobPatterns) {
        String sql = "SELECT ID, ENDPOINT_ADDRESS as endpointAddress, QUERY, LAST_SUCCESSFUL_DELIVERY as "
                + "lastSuccessfulDelivery,"
                + " FAILED_DELIVERY_ATTEMPTS as failedDeliveryAttempts, "
                + "FIRST_CURRENT_FAILURE as firstCurrentFailure, DESCRIPTION, AUTHORIZATION_TOKEN as authorizationToken, CREDENTIAL_TYPE as " +
                "credentialType,DATA_FORMAT as dataFormat, BINDING FROM "
                + "CON_ORION_SUBSCRIPTIONS WHERE description LIKE ?";

        logger.debug(" ChangeBrokerDAOImpl : getSubscriptionsByDescription() {}", sql);

        //if includeGlobPatterns is true, the pattern is used as given, otherwise it is wrapped in %
        String likePattern = includeGlobPatterns ? descriptionPattern : "%" + descriptionPattern + "%";

        // With includeGlobPatterns false, "disk" becomes "%disk%" and matches any description
        // containing disk; with true the caller's own % and _ wildcards are used as given.
        return getJdbcTemplate().query(sql, new Object[]{likePattern},
                new CustomBeanPropertyMapper(Subscription.class));
    }

    @Override
    public Iterable<Subscription> getSubscriptionsByTag(String tagPattern) {
        String sql =
                SQL_SELECT_SUBSCRIPTION_BY_TAG;

        logger.debug("ChangeBrokerDAOImpl : getSubscriptionsByTag() {}", sql);

        // The pattern is passed unchanged, so the caller decides on wildcards.
        return getJdbcTemplate().query(sql, new Object[]{tagPattern},
                new CustomBeanPropertyMapper(Subscription.class));
    }

    @Override
    public Iterable<PendingNotification> getPendingNotificationsForSubscription(String id) {
        String sql = SQL_SELECT_PENDING_NOTIFICATION_BY_SUBSCRIPTION_ID;

        logger.debug(" ChangeBrokerDAOImpl : getPendingNotificationsForSubscription() {}", sql);

        // The subscription ID is bound as given and matched against SUBSCRIPTION_ID.
        return getJdbcTemplate().query(sql, new Object[]{id},
                new CustomBeanPropertyMapper(PendingNotification.class));
    }

    @Override
    public void insertSubscription(Subscription subscription) {
        String sql = SQL_INSERT_SUBSCRIPTION;

        logger.debug("ChangeBrokerDAOImpl : insertSubscription() {}", sql);

        // The ID and the data format, credential type and binding values are stored as their
        // toString() text, so each of these four must be non-null or a NullPointerException is
        // thrown before any SQL runs.
        Object[] params =
                new Object[]{subscription.getId().toString(), subscription.getEndpointAddress(),
                        subscription.getQuery(), subscription.getLastSuccessfulDelivery(),
                        subscription.getFailedDeliveryAttempts(), subscription.getFirstCurrentFailure(),
                        subscription.getDescription(), subscription.getAuthorizationToken(),subscription.getDataFormat().toString(),subscription.getCredentialType().toString(),subscription.getBinding().toString()};

        getJdbcTemplate().update(sql, params);
    }

    @Override
    public void insertSubscriptionTags(String id, String[] tags) {
        // An empty array returns without logging or touching the database.
        if (tags.length == 0) {
            return;
        }
        String sql = SQL_INSERT_SUSCRIPTION_TAG;

        logger.debug(" ChangeBrokerDAOImpl : insertSubscriptionTags() {}", sql);

        for (String tag : tags) {
            // One INSERT is executed per tag, so a repeated tag in the array is inserted once for
            // each occurrence.
            getJdbcTemplate().update(sql, new Object[]{id, tag});
        }
    }

    @Override
    public void insertPendingNotification(PendingNotification pendingNotification) {
        // The generated key is written back onto the caller's object before the insert, so the
        // caller can later pass the same object to deletePendingNotification, which deletes by
        // that ID.
        pendingNotification.setId((int) keyGeneratorDao.generateKey("CON_ORION_PENDING_NOTIFS",
                "ID"));

        String sql = SQL_INSERT_PENDING_NOTIFICATION;

        logger.debug(" ChangeBrokerDAOImpl : insertPendingNotification {}", sql);

        Object[] params =
                new Object[]{pendingNotification.getId(),
                        pendingNotification.getSubscriptionId().toString(),
                        pendingNotification.getIndicationType(),
                        pendingNotification.getIndicationProperties(),
                        pendingNotification.getSourceInstanceProperties(),
                        pendingNotification.getCreated()};

        getJdbcTemplate().update(sql, params);
    }

    /**
     * Update the subscription when a delivery to the subscribed alert endpoint fails.
     *
     * @param id Subscription ID
     */
    @Override
    public void updateSubscriptionDeliveryFailed(String id) {
        String sql = SQL_UPDATE_SUBSCRIPTION_FAILED;

        // The time comes from the application clock; the SQL only stores it when
        // FIRST_CURRENT_FAILURE is NULL, so failures at 10:00 and 10:05 leave it at 10:00 with two
        // failed attempts until a success resets both.
        Timestamp firstCurrentFailure = new Timestamp(System.currentTimeMillis());

        logger.debug(" ChangeBrokerDAOImpl : updateSubscriptionDeliveryFailed() {}", sql);

        getJdbcTemplate().update(sql, new Object[]{firstCurrentFailure, id});
    }


    /**
     * Update the subscription when a delivery to the subscribed alert endpoint succeeds.
     *
     * @param id Subscription ID
     */
    @Override
    public void updateSubscriptionDeliverySucceed(String id) {
        String sql = SQL_UPDATE_SUBSCRIPTION_SUCCEED;

        // Also taken from the application clock; the success SQL sets FAILED_DELIVERY_ATTEMPTS to
        // 0 and FIRST_CURRENT_FAILURE to NULL in the same statement.
        Timestamp lastSuccessfulDelivery = new Timestamp(System.currentTimeMillis());
        logger.debug(" ChangeBrokerDAOImpl : updateSubscriptionDeliverySucceed() {}", sql);

        getJdbcTemplate().update(sql, new Object[]{lastSuccessfulDelivery, id});
    }

    @Override
    public int deleteSubscription(String id) {
        // Rows that refer to the subscription ID are removed before the subscription row itself,
        // and only the number of deleted notifications is returned, not tag or subscription
        // counts.
        int count = deletePendingNotificationsForSubscription(id);
        deleteSubscriptionTag(id);
        deleteSubscriptionById(id);
        return count;
    }

    @Override
    public void deletePendingNotification(PendingNotification pendingNotification) {
        String sql = SQL_DELETE_PENDING_NOTIFICATION;

        logger.debug("ChangeBrokerDAOImpl : deletePendingNotification() {}", sql);

        // Deletes by the notification's ID alone, so that ID must have been set, as
        // insertPendingNotification does.
        getJdbcTemplate().update(sql, new Object[]{pendingNotification.getId()});
    }

    @Override
    public void deleteSubscriptionTag(String subscriptionId) {
        String sql = SQL_DELETE_SUBSCRIPTION_TAG;

        logger.debug("ChangeBrokerDAOImpl : deleteSubscriptionTag() {}", sql);

        getJdbcTemplate().update(sql, new Object[]{subscriptionId});
    }

    @Override
    public void deleteSubscriptionById(String id) {
        String sql = SQL_DELETE_SUBSCRIPTION;

        logger.debug("ChangeBrokerDAOImpl : deleteSubscriptionById() {}", sql);

        getJdbcTemplate().update(sql, new Object[]{id});
    }

    @Override
    public int deletePendingNotifications(String subscriptionId, int minutesToKeep) {
        String sql = SQL_DELETE_PENDING_NOTIFICATION_BY_SUBSCRIPTION_ID_CREATED;
        // The cutoff is now minus minutesToKeep; with 60 at 12:00 it is 11:00, and a negative
        // value moves the cutoff into the future.
        Date purgeDate = DateUtil.addMinutes(new Date(), -minutesToKeep);

        Object[] params = new Object[]{subscriptionId, purgeDate};
        // Returns the number of notifications deleted for this subscription.
        return getJdbcTemplate().update(sql, params);
    }

    @Override
    public int deletePendingNotificationsForSubscription(String subscriptionId) {
        String sql = SQL_DELETE_PENDING_NOTIFICATION_BY_SUBSCRIPTION_ID;

        logger.debug("ChangeBrokerDAOImpl : deletePendingNotificationsForSubscription() {}", sql);

        // Returns the number of deleted rows, which deleteSubscription passes on to its caller.
        return getJdbcTemplate().update(sql, new Object[]{subscriptionId.toString()});
    }

    @Override
    public void deleteExcessiveNotifications(int limit) {
        // The database type from the SQL translator picks the dialect-specific statement, so each
        // branch binds the limit as a single parameter except the default one.
        DatabaseType dbType = getSqlTranslator().getDatabaseType();
        String sql;
        switch (dbType) {
            case ORACLE:
                sql = SQL_DELETE_OLD_PENDING_NOTIFICATION_ORACLE;

                logger.debug("ChangeBrokerDAOImpl : deleteExcessiveNotifications() {}", sql);

                getJdbcTemplate().update(sql, new Object[]{limit});
                break;
            case MYSQL:
                sql = SQL_DELETE_OLD_PENDING_NOTIFICATION_MYSQL;

                logger.debug("ChangeBrokerDAOImpl : deleteExcessiveNotifications() {}", sql);
                getJdbcTemplate().update(sql, new Object[]{limit});
                break;
            case SQLSERVER:
            case AZURESQLMI:
            case AZURESQLDB:
                sql = SQL_DELETE_OLD_PENDING_NOTIFICATION_MSSQL;

                logger.debug("ChangeBrokerDAOImpl : deleteExcessiveNotifications() {}", sql);
                getJdbcTemplate().update(sql, new Object[]{limit});
                break;
            default:
                // For any other database the translator wraps the newest-first ID query in its own
                // top-N form, and that text replaces the "?" in the IN clause, so the limit is
                // written into the SQL instead of being bound.
                sql =
                        SQL_DELETE_PENDING_NOTIFICATION_BY_ID_IN.replaceAll("\\?",
                                getSqlTranslator().createTopNFilterQuery(SQL_SELECT_PENDING_NOTIFICATION_ID_FOR_DELETE, limit));

                logger.debug("ChangeBrokerDAOImpl : deleteExcessiveNotifications() {}", sql);
                // No parameters are passed, because the default branch's SQL already holds the
                // limit as literal text.
                getJdbcTemplate().update(sql);
                break;
        }
    }


    @Override
    public int getCountOfPendingNotifications() {
        String sql = SQL_COUNT_PENDING_NOTIFICATION;

        logger.debug("ChangeBrokerDAOImpl : getCountOfPendingNotifications() {}", sql);

        // Returns the total row count of the pending notification table for all subscriptions.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql);
    }

}
