/*
 * Manages alert email templates: it stores and queries them through the DAOs and turns them into
 * FreeMarker Template objects for subject and body rendering. Stored templates are fetched by
 * numeric ID through two FreeMarker configurations, each caching under the ID as a string.
 * Negative IDs resolve to the built-in system templates, read from the classpath through a third
 * configuration. A read-write lock lets lookups run together but makes cache eviction on update,
 * delete or clearCache exclusive. The default template ID comes from a repository parameter and
 * falls back to the system ID -1 when that parameter does not hold a long.
 */
package com.zaltadex.iwc.mail.message.freemarker;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.ParameterDataTypeMismatchException;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.iwc.alerts.alertTemplate.AlertForEmailTemplate;
import com.zaltadex.iwc.alerts.dao.AlertEmailTemplateDao;
import com.zaltadex.iwc.alerts.dao.AlertForEmailTemplateDao;
import com.zaltadex.iwc.alerts.template.email.AlertEmailTemplate;
import com.zaltadex.iwc.alerts.template.email.EmailTextFormat;
import com.zaltadex.iwc.alerts.template.email.FreeMarkerEmailTemplate;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FreeMarkerTemplateManagerImpl implements FreeMarkerTemplateManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(FreeMarkerTemplateManagerImpl.class);

    /**
     * Sentinel ID for the built-in template; getEmailTemplate and getTemplate treat every negative
     * ID as a system template, not only this one.
     */
    private static final Long DPA_SYSTEM_TEMPLATE_ID = -1L;
    private static final String DPA_SYSTEM_TEMPLATE = "DPA System Template";

    private static final String DPA_SYSTEM_TEMPLATE_SUBJECT_DEFAULT = "subject-default.ftl";
    private static final String DPA_SYSTEM_TEMPLATE_BODY_DEFAULT = "body-default.ftl";

    private static final String DPA_SYSTEM_TEMPLATE_SUBJECT_OVERALLOCATED = "subject-over-allocated.ftl";
    private static final String DPA_SYSTEM_TEMPLATE_BODY_OVERALLOCATED = "body-over-allocated.ftl";

    private static final String DPA_SYSTEM_TEMPLATE_SUBJECT_INTERNAL = "subject-internal.ftl";
    private static final String DPA_SYSTEM_TEMPLATE_BODY_INTERNAL = "body-internal.ftl";

    private final IgniteParameterService parameterService;
    private final AlertEmailTemplateDao alertEmailTemplateDao;
    private final AlertForEmailTemplateDao alertForEmailTemplateDao;
    /**
     * There are three configurations so that each keeps its own template cache. The system one
     * reads classpath files, while subject and body read stored templates through loaders given
     * the DAO and the getSubject or getBody accessor.
     */
    private final Configuration system = FreeMarkerTemplateUtils.createDefaultConfig();
    private final Configuration subject = FreeMarkerTemplateUtils.createDefaultConfig();
    private final Configuration body = FreeMarkerTemplateUtils.createDefaultConfig();
    /**
     * getTemplate holds the read lock around each cache lookup, while removeTemplate and
     * clearCache hold the write lock, so an eviction cannot run during a subject or body lookup.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    public FreeMarkerTemplateManagerImpl(final AlertEmailTemplateDao alertEmailTemplateDao,
                                         final AlertForEmailTemplateDao alertForEmailTemplateDao,
                                         final IgniteParameterService parameterService) {
        this.alertEmailTemplateDao = alertEmailTemplateDao;
        this.parameterService = parameterService;
        this.alertForEmailTemplateDao = alertForEmailTemplateDao;

        // The casts give the method references a concrete Function type so they can be held in var
        // locals and passed to the loaders.
        final var subjectSufix = (Function<AlertEmailTemplate, String>) AlertEmailTemplate::getSubject;
        final var bodySufix = (Function<AlertEmailTemplate, String>) AlertEmailTemplate::getBody;

        final var bodyTemplateLoader = new EmailTemplateLoader(alertEmailTemplateDao, bodySufix);
        final var subjectTemplateLoader = new EmailTemplateLoader(alertEmailTemplateDao, subjectSufix);
        // Lookups such as body-default.ftl are resolved as classpath resources below this base
        // path.
        final var systemTemplateLoader = new ClassTemplateLoader(FreeMarkerTemplateManagerImpl.class, "/resources/templates");

        body.setTemplateLoader(bodyTemplateLoader);
        subject.setTemplateLoader(subjectTemplateLoader);
        system.setTemplateLoader(systemTemplateLoader);

        // Localized lookup is off for stored templates, so FreeMarker asks the loader for the bare
        // ID such as "42" instead of first trying locale-suffixed names such as "42_en_US". The
        // system configuration keeps the FreeMarker default.
        subject.setLocalizedLookup(false);
        body.setLocalizedLookup(false);
    }

    /**
     * Evicts the cached subject and body for one stored template, using the same ID string key as
     * getTemplate. Each eviction failure is only logged, so a failing subject eviction still lets
     * the body be evicted.
     */
    void removeTemplate(final Long templateId) {
        LOGGER.trace("removeTemplate(id = [{}])", templateId);
        lock.writeLock().lock();

        try {
            final var id = templateId.toString();

            try {
                subject.removeTemplateFromCache(id);
            } catch (IOException e) {
                LOGGER.error("Cannot remove cached subject template with ID: {}", templateId, e);
            }
            try {
                body.removeTemplateFromCache(id);
            } catch (IOException e) {
                LOGGER.error("Cannot remove cached body template with ID: {}", templateId, e);
            }

        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public long getSystemTemplateId() {
        LOGGER.trace("getSystemTemplateId()");
        return DPA_SYSTEM_TEMPLATE_ID;
    }

    @Override
    public Template getBodyTemplate(final long templateId) {
        LOGGER.trace("getBodyTemplate(templateId = [{}])", templateId);

        try {
            // An IOException from the stored-template path falls back to the default system body;
            // if that also fails, getSystemTemplate throws IllegalStateException.
            return getTemplate(body, templateId, DPA_SYSTEM_TEMPLATE_BODY_DEFAULT);
        } catch (IOException e) {
            LOGGER.error("Could not load body template with templateId: '{}'. Returning system template instead!", templateId, e);
            return getSystemTemplate(DPA_SYSTEM_TEMPLATE_BODY_DEFAULT);
        }
    }

    @Override
    public Template getSubjectTemplate(final long templateId) {
        LOGGER.trace("getSubjectTemplate(templateId = [{}])", templateId);

        try {
            // Same fallback as the body getter, using the default system subject instead.
            return getTemplate(subject, templateId, DPA_SYSTEM_TEMPLATE_SUBJECT_DEFAULT);
        } catch (IOException e) {
            LOGGER.error("Could not load subject template with id: '{}'. Returning system template instead!", templateId, e);
            return getSystemTemplate(DPA_SYSTEM_TEMPLATE_SUBJECT_DEFAULT);
        }
    }

    @Override
    public boolean isEmailTemplateExists(final long templateId, final String templateName) {
        LOGGER.trace("isEmailTemplateExists(templateId = [{}], templateName = [{}])", templateId, templateName);
        return alertEmailTemplateDao.isEmailTemplateExists(templateId, templateName);
    }

    @Override
    public boolean isEmailTemplateExists(final String templateName) {
        LOGGER.trace("isEmailTemplateExists(templateName = [{}])", templateName);
        return alertEmailTemplateDao.isEmailTemplateExists(templateName);
    }

    @Override
    public boolean isEmailTemplateExists(final long templateId) {
        LOGGER.trace("isEmailTemplateExists(templateId = [{}])", templateId);
        return alertEmailTemplateDao.isEmailTemplateExists(templateId);
    }

    @Override
    public Optional<AlertEmailTemplate> getEmailTemplate(final long templateId) {
        LOGGER.trace("getEmailTemplate(templateId = [{}])", templateId);

        // Any negative ID yields a freshly built system template, while a non-negative ID the DAO
        // does not know gives an empty Optional.
        if (templateId < 0) {
            return Optional.of(getDpaSystemTemplate());
        } else {
            return Optional.ofNullable(alertEmailTemplateDao.getEmailTemplate(templateId));
        }
    }

    @Override
    public Optional<Long> getEmailTemplateId(final @NotNull String templateName) {
        LOGGER.trace("getEmailTemplateId(templateName = [{}])", templateName);

        // The system template is not stored, so its name is matched here and mapped to -1 before
        // the DAO is asked.
        if (DPA_SYSTEM_TEMPLATE.equals(templateName)) {
            return Optional.of(DPA_SYSTEM_TEMPLATE_ID);
        } else {
            return alertEmailTemplateDao.getEmailTemplateId(templateName);
        }
    }

    @Override
    public Optional<Pair<AlertEmailTemplate, List<AlertForEmailTemplate>>> getEmailTemplateWithAlerts(final long templateId) {
        LOGGER.trace("getEmailTemplateWithAlerts(templateId = [{}])", templateId);

        // Alerts are fetched before the template is looked up, passing the current default
        // template ID along with the requested one. If the template is missing, the alerts are
        // discarded and the result is empty.
        final List<AlertForEmailTemplate> alertsForEmailTemplateByEmailTemplateId = alertForEmailTemplateDao.getAlertsForEmailTemplateByEmailTemplateId(
            getDefaultEmailTemplateId(),
            templateId
        );

        return getEmailTemplate(templateId).map(template -> ImmutablePair.of(template, alertsForEmailTemplateByEmailTemplateId));
    }

    @Override
    public List<AlertEmailTemplate> getAllEmailTemplates() {
        LOGGER.trace("getAllEmailTemplates()");

        // The DAO list must be modifiable, because the system template is appended to it and that
        // same list is returned.
        final var allEmailTemplates = alertEmailTemplateDao.getAllEmailTemplates();
        allEmailTemplates.add(getDpaSystemTemplate());
        return allEmailTemplates;
    }

    @Override
    public Map<AlertEmailTemplate, List<AlertForEmailTemplate>> getAllEmailTemplatesWithAlerts() {
        LOGGER.trace("getAllEmailTemplatesWithAlerts()");

        // Alerts are grouped by template ID, so alerts with IDs 7, 7 and -1 give {7: two alerts,
        // -1: one alert}. Each template, the system one included, then picks up its list by ID.
        final Map<Long, List<AlertForEmailTemplate>> alertForEmailTemplates = alertForEmailTemplateDao
            .getAllAlertsForEmailTemplate(getDefaultEmailTemplateId())
            .stream()
            .collect(Collectors.groupingBy(AlertForEmailTemplate::getTemplateId));

        // Templates without alerts map to an empty list rather than being left out.
        return Stream
            .concat(
                alertEmailTemplateDao.getAllEmailTemplates().stream(),
                Stream.of(getDpaSystemTemplate())
            )
            .collect(Collectors.toMap(
                Function.identity(),
                tmp -> alertForEmailTemplates.getOrDefault(tmp.getId(), Collections.emptyList())
            ));
    }

    /**
     * Loads a classpath template through the system configuration. A load failure is logged and
     * rethrown as IllegalStateException, so callers that land here as a fallback get no further
     * fallback.
     */
    private Template getSystemTemplate(final String templateName) {

        try {
            return system.getTemplate(templateName);
        } catch (IOException e) {
            LOGGER.error("Could not get system template!", e);
            throw new IllegalStateException("Could not load system template!");
        }
    }

    @Override
    public AlertEmailTemplate getDpaSystemTemplate() {
        LOGGER.trace("getDpaSystemTemplate()");

        // Built anew on each call, with subject and body strings taken from the toString of the
        // default system templates. A missing classpath file surfaces here as
        // IllegalStateException.
        return AlertEmailTemplate
            .builder()
            .setId(DPA_SYSTEM_TEMPLATE_ID)
            .setName(DPA_SYSTEM_TEMPLATE)
            .setEmailTextFormat(EmailTextFormat.TEXT)
            .setSubject(getSystemTemplate(DPA_SYSTEM_TEMPLATE_SUBJECT_DEFAULT).toString())
            .setBody(getSystemTemplate(DPA_SYSTEM_TEMPLATE_BODY_DEFAULT).toString())
            .build();
    }

    @Override
    public Pair<Template, Template> getInternalSystemEmailTemplate(final boolean overAllocated) {
        LOGGER.trace("getInternalSystemEmailTemplate(overAllocated = [{}])", overAllocated);
        // true picks the over-allocated subject and body files and false the internal ones; both
        // come from the classpath and bypass stored templates.
        return ImmutablePair.of(
            getSystemTemplate(overAllocated ? DPA_SYSTEM_TEMPLATE_SUBJECT_OVERALLOCATED : DPA_SYSTEM_TEMPLATE_SUBJECT_INTERNAL),
            getSystemTemplate(overAllocated ? DPA_SYSTEM_TEMPLATE_BODY_OVERALLOCATED : DPA_SYSTEM_TEMPLATE_BODY_INTERNAL)
        );
    }

    @Override
    public FreeMarkerEmailTemplate getFreeMarkerEmailTemplate(final @Nullable Long templateId) {
        LOGGER.trace("getFreeMarkerEmailTemplate(templateId = [{}])", templateId);

        // A null ID means the configured default. An ID that is not found is replaced by the
        // system template, so the subject and body lookups below use ID -1 and resolve from the
        // classpath.
        final AlertEmailTemplate template = getEmailTemplate(templateId == null ? getDefaultEmailTemplateId() : templateId)
            .orElseGet(() -> {
                    LOGGER.error(
                        "Template with ID '{}' was not found. It might be manually removed from database. Using DPA System Template instead.",
                        templateId
                    );
                    return getDpaSystemTemplate();
                }
            );

        // Subject and body go through getSubjectTemplate and getBodyTemplate, so a stored template
        // whose text cannot be loaded still yields the system subject or body.
        return new FreeMarkerEmailTemplate(
            template.getId(),
            template.getName(),
            template.getDescription(),
            template.getEmailTextFormat(),
            getSubjectTemplate(template.getId()),
            getBodyTemplate(template.getId())
        );
    }

    @Override
    public long getDefaultEmailTemplateId() {
        LOGGER.trace("getDefaultEmailTemplateId()");
        // Stays -1 when the parameter does not hold a long. For a stored value "abc", the
        // parameter is read again as a string only for the trace log, and -1 is returned;
        // exceptions other than the type mismatch propagate.
        long parameterValue = DPA_SYSTEM_TEMPLATE_ID;

        try {
            parameterValue = parameterService
                .getRepositoryParameterValue(Parameter.EMAIL_TEMPLATE_DEFAULT)
                .getLong();
        } catch (ParameterDataTypeMismatchException e) {
            final var parameterValueStr = parameterService
                    .getRepositoryParameterValue(Parameter.EMAIL_TEMPLATE_DEFAULT)
                    .getString();
            LOGGER.trace("Could not parse long from email template id: {}", parameterValueStr);
        }

        return parameterValue;
    }

    @Override
    public String getDefaultEmailTemplateName() {
        LOGGER.trace("getDefaultEmailTemplateName()");
        final Optional<AlertEmailTemplate> emailTemplate = getEmailTemplate(getDefaultEmailTemplateId());

        // A default ID that no longer matches a stored template falls back to the system
        // template's name.
        if (emailTemplate.isEmpty()) {
            return DPA_SYSTEM_TEMPLATE;
        }
        return emailTemplate.get().getName();
    }

    @Override
    public void setDefaultEmailTemplate(final Long templateId) {
        LOGGER.trace("setDefaultEmailTemplate(templateId = [{}])", templateId);
        // Only writes the parameter; the ID is not checked against existing templates here.
        parameterService.updateRepositoryParameterValue(Parameter.EMAIL_TEMPLATE_DEFAULT, new ParameterValue(templateId));
    }

    @Override
    public AlertEmailTemplate updateEmailTemplate(final @NotNull AlertEmailTemplate alertEmailTemplate) {
        LOGGER.trace("updateEmailTemplate(alertEmailTemplate = [{}])", alertEmailTemplate);

        final var updated = alertEmailTemplateDao.updateEmailTemplate(alertEmailTemplate);
        // Evicts the cached subject and body after the DAO write, so the next lookup of this ID
        // loads the new text instead of the cached copy.
        removeTemplate(updated.getId());

        return updated;
    }

    @Override
    public AlertEmailTemplate insertEmailTemplate(final @NotNull AlertEmailTemplate alertEmailTemplate) {
        LOGGER.trace("insertEmailTemplate(alertEmailTemplate = [{}])", alertEmailTemplate);
        return alertEmailTemplateDao.insertEmailTemplate(alertEmailTemplate);
    }

    @Override
    public List<Long> deleteEmailTemplate(final long templateId) {
        LOGGER.trace("deleteEmailTemplate(templateId = [{}])", templateId);
        final var deleted = alertEmailTemplateDao.deleteEmailTemplate(templateId);
        // Evicts after deletion, so a later lookup of this ID goes back to the loader instead of
        // returning the cached template. Returns the list of IDs as the DAO reports it.
        removeTemplate(templateId);
        return deleted;
    }

    @Override
    public boolean isEmailTemplateInUse(final long templateId) {
        LOGGER.trace("isEmailTemplateInUse(templateId = [{}])", templateId);
        return alertEmailTemplateDao.isEmailTemplateInUse(templateId);
    }

    @Override
    public void clearCache() {
        // Clears only the subject and body caches; system templates stay cached in their own
        // configuration.
        lock.writeLock().lock();
        try {
            subject.clearTemplateCache();
            body.clearTemplateCache();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Resolves a template by ID in the given subject or body configuration, with systemTemplate
     * naming the classpath file used for negative IDs.
     */
    private Template getTemplate(final Configuration configuration, final Long templateId, final String systemTemplate) throws IOException {
        LOGGER.trace(
            "getTemplate(configuration = [{}], id = [{}], systemTemplate = [{}])",
            configuration,
            templateId,
            systemTemplate
        );

        if (templateId < 0) {

            // Only negative IDs other than -1 are logged as errors: -5 logs and still returns the
            // system template, while -1 resolves silently.
            if (!DPA_SYSTEM_TEMPLATE_ID.equals(templateId)) {
                LOGGER.error("Template with ID '{}' refer to '{}' was not found. Using DPA System Template instead.", templateId, systemTemplate);
            }
            return getSystemTemplate(systemTemplate);
        }

        lock.readLock().lock();
        try {
            // The cache key is the decimal ID, so 42 becomes "42". On a cache miss FreeMarker
            // calls the configuration's loader, and an IOException from it propagates to the
            // public getters for their fallback.
            return configuration.getTemplate(templateId.toString());
        } finally {
            lock.readLock().unlock();
        }
    }
}
