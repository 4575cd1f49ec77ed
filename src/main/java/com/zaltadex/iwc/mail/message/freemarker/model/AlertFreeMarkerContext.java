/*
 * Root object handed to alert email templates. It bundles alert data, database instance data,
 * links, optional default DPA content, a license flag and custom properties. ofMultiResult and
 * ofSingleResult derive the alert, database and links through FreeMarkerContextUtils and leave dpa
 * null. of accepts every part directly, and withDpaDefault copies an existing context with only
 * dpa replaced by a new subject and body. Of the six fields, four carry @FreemarkerCategory; the
 * license flag and the custom properties do not.
 */
package com.zaltadex.iwc.mail.message.freemarker.model;

import com.zaltadex.ignite.common.utils.ClassUtils;
import com.zaltadex.iwc.alerts.notification.AlertNotification;
import com.zaltadex.iwc.alerts.notification.AlertTaskNotificationCollection;
import com.zaltadex.iwc.mail.message.freemarker.AlertParameters;
import com.zaltadex.iwc.mail.message.freemarker.annotations.FreemarkerCategory;

import java.util.Collections;
import java.util.Map;

/**
 * Top level context model for the whole freemarker context.
 */
public final class AlertFreeMarkerContext {
    @FreemarkerCategory(displayName = "Alert", description = "Alert information")
    private final AlertFMC alert;

    @FreemarkerCategory(displayName = "Database", description = "Database instance information")
    private final DatabaseInstanceFMC database;

    @FreemarkerCategory(displayName = "Links", description = "Url links")
    private final AlertLinksFMC links;

    /**
     * Holds "true" or "false" from Boolean.toString.
     */
    private final String overAllocatedLicense;

    @FreemarkerCategory(displayName = "DPA alert", description = "Default DPA alert content")
    private final DpaDefaultFMC dpa;

    /**
     * Stored as the reference passed in; unlike AlertFMC's maps, it is not wrapped.
     */
    private final Map<String, String> customProperty;

    /**
     * Delegates with a null dpa. The multi-result and single-result factories use this
     * constructor.
     */
    private AlertFreeMarkerContext(final AlertFMC alert, final DatabaseInstanceFMC database,
            final AlertLinksFMC links, final Map<String, String> templateProperties, boolean overAllocatedLicense) {
        this(alert, database, links, null, templateProperties, overAllocatedLicense);
    }

    private AlertFreeMarkerContext(final AlertFMC alert, final DatabaseInstanceFMC database,
            final AlertLinksFMC links, final DpaDefaultFMC dpa, final Map<String, String> templateProperties, boolean overAllocatedLicense) {
        this.alert = alert;
        this.database = database;
        this.links = links;
        this.customProperty = templateProperties;
        this.overAllocatedLicense = Boolean.toString(overAllocatedLicense);
        this.dpa = dpa;
    }

    /**
     * The boolean comes before the map here, which is the reverse of the constructor's parameter
     * order.
     */
    public static AlertFreeMarkerContext of(final AlertFMC alert, final DatabaseInstanceFMC database,
            AlertLinksFMC links, DpaDefaultFMC dpa, boolean overAllocatedLicense, Map<String, String> templateProperties) {
        return new AlertFreeMarkerContext(alert, database, links, dpa, templateProperties, overAllocatedLicense);
    }

    /**
     * Shares alert, database, links, custom properties and the license flag with the source
     * context by reference. Only dpa is newly built, from subject and body.
     */
    private AlertFreeMarkerContext(final AlertFreeMarkerContext context, final String subject, final String body) {
        this.alert = context.alert;
        this.database = context.database;
        this.links = context.links;
        this.customProperty = context.customProperty;
        this.overAllocatedLicense = context.overAllocatedLicense;
        this.dpa = DpaDefaultFMC.builder().setSubject(subject).setBody(body).build();
    }

    /**
     * Execution parameters are read only when castToOptional returns a non-empty Optional for an
     * AlertTaskNotificationCollection; otherwise an empty map is used. The license flag goes both
     * into the alert transform and into this context.
     */
    public static AlertFreeMarkerContext ofMultiResult(AlertParameters parameters, Map<String, String> templateProperties) {
        Map<String, String> executionParameters =  ClassUtils.castToOptional(
                parameters.getAlertNotificationCollection(), AlertTaskNotificationCollection.class)
                .map(AlertTaskNotificationCollection::getExecutionParameters)
                .orElse(Collections.emptyMap());

        AlertFreeMarkerContext freeMarkerContext = new AlertFreeMarkerContext(
                FreeMarkerContextUtils.databaseMultiResultTransform(parameters.getAlertNotificationCollection(),
                        parameters.getDatabaseAlert(), parameters.getAlertGroup(), executionParameters, parameters.isLicensesOverAllocated()),
                FreeMarkerContextUtils.databaseInstanceTransform(parameters.getDatabaseAlert().getDatabase()),
                FreeMarkerContextUtils.alertLinksTransform(parameters), templateProperties, parameters.isLicensesOverAllocated());
        return freeMarkerContext;
    }

    /**
     * Works like ofMultiResult but transforms the single notification given, and takes the
     * execution parameters from the caller rather than from a collection.
     */
    public static AlertFreeMarkerContext ofSingleResult(AlertParameters parameters, AlertNotification notification,
            Map<String, String> executionParameters, Map<String, String> templateProperties) {
        AlertFreeMarkerContext freeMarkerContext = new AlertFreeMarkerContext(
                FreeMarkerContextUtils.databaseSingleResultTransform(notification,
                        parameters.getDatabaseAlert(), parameters.getAlertGroup(), executionParameters, parameters.isLicensesOverAllocated()),
                FreeMarkerContextUtils.databaseInstanceTransform(parameters.getDatabaseAlert().getDatabase()),
                FreeMarkerContextUtils.alertLinksTransform(parameters), templateProperties, parameters.isLicensesOverAllocated());
        return freeMarkerContext;
    }

    /**
     * Returns a new context and leaves the one passed in unchanged.
     */
    public static AlertFreeMarkerContext withDpaDefault(AlertFreeMarkerContext freeMarkerContext, String subject,
            String body) {
        AlertFreeMarkerContext context = new AlertFreeMarkerContext(freeMarkerContext, subject, body);
        return context;
    }



    public AlertFMC getAlert() {
        return alert;
    }

    public DatabaseInstanceFMC getDatabase() {
        return database;
    }

    public AlertLinksFMC getLinks() {
        return links;
    }

    public DpaDefaultFMC getDpa() {
        return dpa;
    }

    public String getOverAllocatedLicense() {
        return overAllocatedLicense;
    }

    public Map<String, String> getCustomProperty() {
        return customProperty;
    }

    @Override
    public String toString() {
        return "AlertFreeMarkerContext{" +
                "alert=" + alert +
                ", database=" + database +
                ", links=" + links +
                ", overAllocatedLicense=" + overAllocatedLicense +
                ", dpa=" + dpa +
                ", customProperties=" + customProperty +
                '}';
    }


}
