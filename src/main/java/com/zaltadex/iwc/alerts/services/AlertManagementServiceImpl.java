/*
 * Keeps an in-memory cache of alert definitions loaded through the alert DAO, keyed by alert id
 * string, and serves alert views, per-database alert lists and statuses from it. Reads go through
 * getAlertCacheMap, which reloads every alert from storage when the map is empty or a reload has
 * been flagged. Writes go to the DAO first, then re-read that one alert into the map and evict it
 * from the Spring "alertDefinition" cache. When alerts are read through getAlert or getAlerts,
 * rule-assigned alerts have their databases recomputed by evaluating the rule expression, and
 * databases that drop out are marked stale in storage. Execution results update per-database state
 * and can publish an unacknowledge event plus an audit record.
 */
package com.zaltadex.iwc.alerts.services;

import com.zaltadex.idc.core.time.ClockService;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.listener.DatabaseRegistrationListener;
import com.zaltadex.ignite.common.messages.DatabaseConnectionData;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.Alert;
import com.zaltadex.iwc.alerts.AlertLevel;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.AlertUtils;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.ManagedAlert;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateDatabase;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateDatabaseVersion;
import com.zaltadex.iwc.alerts.alertTemplate.ExecutableType;
import com.zaltadex.iwc.alerts.dao.AlertHistoryDao;
import com.zaltadex.iwc.alerts.dao.AlertManagementDao;
import com.zaltadex.iwc.alerts.dao.AlertStateDao;
import com.zaltadex.iwc.alerts.exceptions.InsufficientAlertPrivilegesException;
import com.zaltadex.iwc.alerts.history.AlertHistoryEntry;
import com.zaltadex.iwc.alerts.tasks.DatabaseAlertExecutionResults;
import com.zaltadex.iwc.alerts.tasks.postprocessor.AlertStatusHistory;
import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.rest.internal.customentities.domain.AlertDetailDTO;
import com.zaltadex.iwc.services.alerts.AlertManagementService;
import com.zaltadex.iwc.utils.ArrayUtils;
import com.telletix.dpa.alert.domain.AcknowledgeDetail;
import com.telletix.dpa.alert.domain.AcknowledgeType;
import com.telletix.dpa.alert.messaging.AlertAcknowledgeEvent;
import com.telletix.dpa.alert.notification.utils.AlertNotificationUtils;
import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.domain.AuditEvent;
import com.telletix.dpa.auditing.service.AuditService;
import com.telletix.dpa.core.messaging.MessagePublisher;
import com.telletix.dpa.custom.properties.AggregatedCustomPropertiesInfoProvider;
import com.telletix.dpa.custom.properties.domain.AggregatedCustomProperties;
import com.telletix.dpa.logging.PeriodicLogger;
import com.telletix.dpa.rest.HttpStatus;
import com.telletix.dpa.rules.RuleAssignmentService;
import com.telletix.dpa.rules.RuleEvaluationContextFactory;
import com.telletix.dpa.rules.RuleEvaluationContextFactoryImpl;
import com.telletix.dpa.rules.RuleEvaluationService;
import com.telletix.dpa.rules.RuleManagementService;
import com.telletix.dpa.rules.domain.Rule;
import com.telletix.dpa.rules.domain.RuleAssignableEntityType;
import com.telletix.dpa.rules.domain.RuleDefinitionValidationException;
import com.telletix.dpa.rules.domain.RuleSyntaxValidationException;
import com.telletix.dpa.rules.domain.UsedProperties;
import com.telletix.dpa.rules.requirements.Requirement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.math.NumberUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

/**
 * Dependencies arrive through setters, so each one a method uses must be set before that method
 * runs; the constructor only registers the listener.
 */
public class AlertManagementServiceImpl extends AbstractRepositoryService implements DatabaseRegistrationListener, AlertManagementService {

    protected final Logger logger = LoggerFactory.getLogger(AlertManagementServiceImpl.class);
    /**
     * Shared by all instances; used for warnings that can recur on every cache read, such as
     * invalid rules or rule syntax errors, so each call throttles them by the interval it passes.
     */
    private static final PeriodicLogger PERIODIC_LOGGER = new PeriodicLogger(AlertManagementServiceImpl.class);

    /**
     * Live cache keyed by alert id as a string. The same ManagedAlert objects are changed in place
     * by rule handling and database removal, and ConcurrentHashMap lets single-entry puts and
     * removals happen outside cacheLock.
     */
    private final Map<String, ManagedAlert> alerts = new ConcurrentHashMap<>();
    /**
     * Guards full reloads in getAlertCacheMap and the iteration in databaseUnregistrationPending,
     * so a clear-and-refill cannot interleave with removing a database from the cached alerts.
     */
    private final Object cacheLock = new Object();
    /**
     * Static so that the static refreshAlertCache can flag a reload without an instance; it is
     * cleared once the next reload has filled the map.
     */
    private static boolean reloadCache;

    private AlertManagementDao alertManagementDao;
    private AlertHistoryDao alertHistoryDao;
    private AlertStateDao alertStateDao;
    private AlertEmailTemplateService alertEmailTemplateService;
    private MessagePublisher<AlertAcknowledgeEvent> alertAcknowledgeEventMessagePublisher;
    private ClockService clockService;
    private AuditService auditService;
    private Cache alertDefinitionCache;
    private RuleManagementService ruleManagementService;
    private RuleEvaluationService ruleEvaluationService;
    private AggregatedCustomPropertiesInfoProvider customPropertiesInfoProvider;
    private RuleAssignmentService ruleAssignmentService;

    /**
     * Field initializers run before this body, so the alerts map and cacheLock already exist if a
     * registration callback arrives right after this call.
     */
    public AlertManagementServiceImpl() {
        IDCStateProviderService.addDatabaseRegistrationListener(this);
    }

    public void setAlertHistoryDao(AlertHistoryDao alertHistoryDao) {
        this.alertHistoryDao = alertHistoryDao;
    }

    public void setAlertManagementDao(AlertManagementDao alertManagementDao) {
        this.alertManagementDao = alertManagementDao;
    }

    public AlertStateDao getAlertStateDao() {
        return alertStateDao;
    }

    public void setAlertStateDao(AlertStateDao alertStateDao) {
        this.alertStateDao = alertStateDao;
    }

    public void setAlertEmailTemplateService(AlertEmailTemplateService alertEmailTemplateService) {
        this.alertEmailTemplateService = alertEmailTemplateService;
    }

    public void setAlertAcknowledgeEventMessagePublisher(MessagePublisher<AlertAcknowledgeEvent> alertAcknowledgeEventMessagePublisher) {
        this.alertAcknowledgeEventMessagePublisher = alertAcknowledgeEventMessagePublisher;
    }

    public void setClockService(ClockService clockService) {
        this.clockService = clockService;
    }

    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    /**
     * The cache is looked up once here; dropAlertCache evicts from it using the integer form of an
     * alert id.
     */
    public void setCacheManager(@NotNull CacheManager cacheManager) {
        this.alertDefinitionCache = cacheManager.getCache("alertDefinition");
    }

    public void setRuleManagementService(RuleManagementService ruleManagementService) {
        this.ruleManagementService = ruleManagementService;
    }

    public void setRuleEvaluationService(RuleEvaluationService ruleEvaluationService) {
        this.ruleEvaluationService = ruleEvaluationService;
    }

    public void setCustomPropertiesInfoProvider(AggregatedCustomPropertiesInfoProvider customPropertiesInfoProvider) {
        this.customPropertiesInfoProvider = customPropertiesInfoProvider;
    }

    public void setRuleAssignmentService(RuleAssignmentService ruleAssignmentService) {
        this.ruleAssignmentService = ruleAssignmentService;
    }

    /**
     * Double-checked loading: the outer check skips the lock on the common path, and the inner
     * check stops threads that waited on the lock from reloading again after another thread has
     * just done so. The live map is returned, so callers' put and remove change the cache
     * directly. With no alerts stored the map stays empty, so every call reloads from the DAO.
     */
    private Map<String, ManagedAlert> getAlertCacheMap(Repository repository) {

        if (shouldLoadCache()) {
            synchronized (cacheLock) {
                if (shouldLoadCache()) {
                    // Loaded before clearing, so an exception from the DAO leaves the previous
                    // entries in place.
                    Map<String, ManagedAlert> alerts = getAlertsFromRepository(repository);
                    this.alerts.clear();
                    this.alerts.putAll(alerts);

                    // Logs only for a flagged refresh, not for the first fill of an empty map.
                    if (reloadCache) {
                        logger.info("Alert cache has been refreshed");
                    }

                    reloadCache = false;
                }
            }
        }

        return alerts;
    }

    private boolean shouldLoadCache() {
        return alerts.isEmpty() || reloadCache;
    }

    @Override
    public void invalidateAlertCache() {
        // Only sets the flag; the reload happens on the next read through getAlertCacheMap.
        reloadCache = true;
    }

    public static void refreshAlertCache() { reloadCache = true; }

    /**
     * Builds one Alert view per cached entry in the map's iteration order; a null or empty map
     * yields an empty array rather than null.
     */
    private Alert[] createAlertViews(Repository repository, Map<String, ManagedAlert> alerts) {
        Alert[] alertViews;
        int i = 0;

        if (alerts == null || alerts.isEmpty()) {
            alertViews = new Alert[0];
        } else {
            alertViews = new Alert[alerts.size()];

            for (ManagedAlert managedAlert : alerts.values()) {
                alertViews[i] = new Alert(managedAlert, repository);
                i++;
            }
        }

        return alertViews;
    }

    @Override
    public Alert getAlert(Repository repository, String alertId) {
        if (repository == null) {
            throw new IllegalArgumentException("Repository is null");
        }

        if (StringUtils.isEmpty(alertId)) {
            throw new IllegalArgumentException("AlertID not provided");
        }

        // Checks storage, not the cache: an unknown id throws a NOT_FOUND DpaException, and a
        // non-numeric id makes parseLong throw NumberFormatException.
        checkAlertExists(Long.parseLong(alertId));

        ManagedAlert alert = getAlertCacheMap(repository).get(alertId);
        if (alert != null) {
            Rule mappedRule = null;
            // The assignment is looked up whether or not the alert is enabled, unlike
            // getAlertToRuleMap, which only maps enabled alerts.
            Integer ruleId = ruleAssignmentService.getRuleIdForEntity(Integer.parseInt(alert.getId()), RuleAssignableEntityType.ALERT);
            if (ruleId != null) {
                try {
                    mappedRule = ruleManagementService.getRule(ruleId);
                } catch (RuleDefinitionValidationException ex) {
                    // Joins the failure messages as "[first, second]" for the warning.
                    String formatedReqs = ex.getMissingRequirements().stream().map(Requirement::getFailureMessage)
                        .collect(Collectors.joining(", ", "[", "]"));
                    PERIODIC_LOGGER.atWarn()
                        .atInterval(3600000L)
                        .withArguments(ruleId, formatedReqs)
                        .log("Rule with ID: {} is not valid. Missing requirements: {}");
                }
            }
            // A rule that failed validation leaves mappedRule null, so the alert is treated as
            // having no rule and its ruleId is cleared.
            if (mappedRule != null) {
                alert.setRuleId(mappedRule.getId());
                // A single-entry map runs the same rule evaluation and stale marking that
                // getAlerts applies to every rule-assigned alert.
                handleRuleBased(Map.of(alert, mappedRule), repository);
            } else {
                alert.setRuleId(null);
            }
            return new Alert(alert, repository);
        }
        return null;
    }

    @Override
    public boolean isAlertDatabaseValid(Repository repository, String alertId, Integer databaseId) {
        boolean isValid = false;
        boolean minVersionValid = true;
        boolean maxVersionValied = true;

        MonitoredDatabase monitoredDatabase = repository.getDatabaseById(databaseId);
        Alert alert = getAlert(repository, alertId);

        AlertTemplateDatabase validateDatabase = null;
        List<AlertTemplateDatabase> alertTemplateDatabases = alert.getTemplate().getAlertTemplateDatabases();
        for (AlertTemplateDatabase alertTemplateDatabase : alertTemplateDatabases) {
            DatabaseType type = alertTemplateDatabase.getType();
            // UNKNOWN acts as a wildcard and the first fitting entry wins, so an UNKNOWN entry
            // listed before an exact type match supplies the version bounds.
            if (type == DatabaseType.UNKNOWN || monitoredDatabase.getDatabaseType() == type) {
                validateDatabase = alertTemplateDatabase;
                isValid = true;
                break;
            }
        }

        if (!isValid) {
            return false;
        }

        DatabaseVersion databaseVersion = monitoredDatabase.getDatabaseVersion();

        if (databaseVersion != null) {
            AlertTemplateDatabaseVersion minimumVersion = validateDatabase.getMinimumVersion();
            AlertTemplateDatabaseVersion maximumVersion = validateDatabase.getMaximumVersion();

            if (minimumVersion != null) {
                // The minimum is passed as a {major, minor, revision} array, the same shape used
                // for the maximum below.
                minVersionValid = databaseVersion.equalsOrGreater(new int[]{minimumVersion.getMajor(), minimumVersion.getMinor(), minimumVersion.getRevision()});
            }

            if (maximumVersion != null) {
                // The maximum version is compared as major, minor and revision in that order.
                maxVersionValied = databaseVersion.equalsOrLess(new int[]{maximumVersion.getMajor(), maximumVersion.getMinor(), maximumVersion.getRevision()});
            }
        }

        return minVersionValid && maxVersionValied;
    }

    @Override
    public Long getEmailTemplateIdForAlert(long alertId) {
        logger.trace("getEmailTemplateIdForAlert(alertId = [{}])", alertId);
        return alertManagementDao.getEmailTemplateIdForAlert(alertId);
    }

    @Override
    public void assignEmailTemplateToAlert(long templateId, long alertId, Repository repository) {
        logger.trace("assignEmailTemplateToAlert(templateId = [{}], alertId = [{}])", templateId, alertId);
        checkAlertExists(alertId);
        checkTemplateExists(templateId);
        alertManagementDao.assignEmailTemplateToAlert(templateId, alertId);
        updateAlertInCache(repository, String.valueOf(alertId));
    }

    @Override
    public void resetAssignedEmailTemplateToDefault(long alertId, Repository repository) {
        logger.trace("resetAssignedEmailTemplateToDefault(alertId = [{}])", alertId);
        checkAlertExists(alertId);
        alertManagementDao.resetAssignedEmailTemplateToDefault(alertId);
        updateAlertInCache(repository, String.valueOf(alertId));
    }

    /**
     * The DAO filters by id, and processAlerts fills levels, parameters and database alerts for
     * that id only. Returns null when storage has no such alert.
     */
    private ManagedAlert getAlertFromRepository(Repository repository, String alertId) {
        logger.debug("Retrieving alert [id={}] from Repository [{}]", alertId, repository.getName());
        Map<String, ManagedAlert> alertMap = alertManagementDao.getAlerts(alertId);
        processAlerts(repository, alertMap, alertId);
        return alertMap.get(alertId);
    }

    private Map<String, ManagedAlert> getAlertsFromRepository(Repository repository) {
        logger.debug("Loading all alerts from Repository");
        // A null id asks the DAO, and then processAlerts, for every alert.
        Map<String, ManagedAlert> alertMap = alertManagementDao.getAlerts(null);
        processAlerts(repository, alertMap, null);
        return alertMap;
    }

    @Override
    public Alert[] getAlerts(Repository repository) {
        Map<String, ManagedAlert> cache = getAlertCacheMap(repository);
        Map<ManagedAlert, Rule> alertToRuleMap = getAlertToRuleMap(cache.values());
        if (!alertToRuleMap.isEmpty()) {
            handleRuleBased(alertToRuleMap, repository);
        }
        // Alerts left out of the rule map are disabled, unassigned, or assigned to a rule not
        // returned by getRules; their ruleId is cleared so views show no rule.
        cache.values().stream().filter(Predicate.not(alertToRuleMap::containsKey)).forEach(a -> a.setRuleId(null));
        return createAlertViews(repository, cache);
    }

    /**
     * One evaluation context is built for all rules, and alertDbIdMapping memoizes results per
     * rule id, so alerts sharing a rule evaluate its expression once. Each alert's matching and
     * stale database ids are updated in place on the cached object. The stale map has one key per
     * alert, even with an empty list, so it is empty only when the input map is.
     */
    private void handleRuleBased(Map<ManagedAlert, Rule> alertToRuleMap, Repository repository) {
        RuleEvaluationContextFactory ruleEvaluationContextFactory = getRuleEvaluationContextFactory(alertToRuleMap.values(), repository);
        Map<Integer, Set<Integer>> alertDbIdMapping = new HashMap<>();

        // Only databases of the given repository are kept as matches, while rule evaluation covers
        // every database of the repository owner.
        Map<Integer, MonitoredDatabase> databases = Arrays.stream(repository.getDatabases()).collect(Collectors.toMap(MonitoredDatabase::getId, Function.identity()));

        final Map<String, List<Integer>> staleMap = alertToRuleMap.entrySet().stream().collect(Collectors.toMap(k -> k.getKey().getId(), v -> {
            final ManagedAlert matchedAlert = v.getKey();
            final Set<Integer> databaseIds = alertDbIdMapping.computeIfAbsent(v.getValue().getId(), k -> getMatchingDbIdsAndLogErrors(ruleEvaluationContextFactory, v.getValue().getRuleExpression()));
            // A database id counts as matching only if this repository holds it and the alert's
            // template accepts that database.
            final Set<Integer> newMatchingDbIds = databaseIds.stream().filter(databases::containsKey).filter(d -> matchedAlert.getTemplate().isDatabaseValidForTemplate(databases.get(d))).collect(Collectors.toSet());
            // Stale ids are computed from the unfiltered rule result, not from newMatchingDbIds.
            final List<Integer> staleDbIds = matchedAlert.getRelativeComplementOfRuleBasedDbIds(databaseIds);
            matchedAlert.updateMatchingRuleBasedMapping(newMatchingDbIds, repository);
            matchedAlert.updateStaleRuleBasedMapping(staleDbIds);
            return staleDbIds;
        }));

        if (!staleMap.isEmpty()) {
            alertManagementDao.markAsStale(staleMap);
        }
    }

    /**
     * Returns alerts paired with their assigned rule objects. Example: assignments {5 -> 2} and a
     * rule with id 2 give alert 5 mapped to that rule if it is enabled; if alert 5 is disabled, or
     * rule 2 is absent from getRules, it is left out. An empty assignment map skips fetching
     * rules.
     */
    private Map<ManagedAlert, Rule> getAlertToRuleMap(Collection<ManagedAlert> alerts) {
        Map<Integer, Integer> mapping = ruleAssignmentService.getAlertAssignments();
        if (mapping.isEmpty()) {
            return Map.of();
        }
        Map<Integer, Rule> ruleIdToRuleMapping = ruleManagementService.getRules().stream().collect(Collectors.toMap(Rule::getId, Function.identity()));
        return alerts.stream().filter(ManagedAlert::isEnabled)
            .filter(a -> mapping.containsKey(a.getIntegerId()) && ruleIdToRuleMapping.containsKey(mapping.get(a.getIntegerId())))
            .collect(Collectors.toMap(a -> a, a -> ruleIdToRuleMapping.get(mapping.get(a.getIntegerId()))));
    }

    /**
     * Evaluates against every database id of the owner repository. A syntax error logs each
     * reported error, throttled, and returns an empty set, which handleRuleBased treats as a rule
     * matching no database.
     */
    private Set<Integer> getMatchingDbIdsAndLogErrors(RuleEvaluationContextFactory ruleEvaluationContextFactory, String ruleExpression) {
        List<Integer> allDbs = Arrays.stream(getRepositoryManager().getRepositoryForRepoOwner().getDatabases()).map(MonitoredDatabase::getId).collect(Collectors.toList());
        try {
            return ruleEvaluationService.eval(ruleExpression, allDbs, ruleEvaluationContextFactory).getMatchingDbIds();
        } catch (RuleSyntaxValidationException e) {
            e.getErrors().forEach(err -> PERIODIC_LOGGER.atWarn()
                .atInterval(3600000L)
                .log(err));
            return Collections.emptySet();
        }
    }

    /**
     * Collects the union of database and custom properties used by all given rules, so one context
     * serves each evaluation. Custom property values come from the given repository, while the
     * context itself is built on the owner repository.
     */
    private RuleEvaluationContextFactory getRuleEvaluationContextFactory(Collection<Rule> rules, Repository repository) {
        Set<String> databaseProperties = new HashSet<>();
        Set<String> customProperties = new HashSet<>();
        rules.forEach(r -> {
            try {
                UsedProperties usedProperties = ruleEvaluationService.getUsedProperties(r.getRuleExpression());
                databaseProperties.addAll(usedProperties.getDbProps());
                customProperties.addAll(usedProperties.getCustomProps());
            } catch (RuleSyntaxValidationException ignored) {
                // Rules with invalid syntax contribute no properties.
            }
        });
        AggregatedCustomProperties customProps = customPropertiesInfoProvider.getAggregatedProperties(customProperties, repository);
        return new RuleEvaluationContextFactoryImpl(getRepositoryManager().getRepositoryForRepoOwner(), customProps, databaseProperties);
    }

    @Override
    public List<DatabaseAlert> getAlertsForDatabase(Repository repository, Integer databaseId) {
        final Alert[] alerts = getAlerts(repository);
        final ArrayList<DatabaseAlert> databaseAlerts = new ArrayList<>();

        for (Alert alert : alerts) {
            for (DatabaseAlert databaseAlert : alert.getDatabaseAlerts()) {
                final MonitoredDatabase alertDatabase = databaseAlert.getDatabase();

                if (!repository.userCanViewAlertsForDatabase(alertDatabase)) {
                    continue;
                }

                if (databaseId != null && !alertDatabase.getId().equals(databaseId)) {
                    continue;
                }

                // Enabled alerts whose per-database status is still INACTIVE are reported as
                // NOTRUN, while disabled ones keep INACTIVE.
                if (databaseAlert.getStatus() == AlertStatus.INACTIVE &&
                        databaseAlert.isAlertEnabled()) {
                    databaseAlert.setStatus(AlertStatus.NOTRUN);
                }
                databaseAlert.setDisplayAlertName(AlertUtils.validateAlertNameLength(databaseAlert.getAlertName()));
                databaseAlerts.add(databaseAlert);
            }
        }

        return databaseAlerts;
    }

    @Override
    public Alert[] getSchedulableAlerts(Repository repository) {
        // Partitions alerts by executable type with getNonSchedulableAlerts, so together they
        // return every alert; each call runs getAlerts and its rule evaluation again.
        return Arrays.stream(getAlerts(repository)).filter(alert -> alert.getTemplate().getExecutableType() != ExecutableType.NONEXEC).toArray(Alert[]::new);
    }

    @Override
    public Alert[] getNonSchedulableAlerts(Repository repository) {
        return Arrays.stream(getAlerts(repository)).filter(alert -> alert.getTemplate().getExecutableType() == ExecutableType.NONEXEC).toArray(Alert[]::new);
    }

    @Override
    public boolean doesAlertNameExist(String alertId, String alertName) {
        return alertManagementDao.doesAlertNameExist(alertId, alertName);
    }

    @Override
    public int isAlertIdPresent(String id) {
        return alertManagementDao.isAlertIdPresent(id);
    }

    /**
     * Checks storage rather than the cache, and maps absence to a NOT_FOUND DpaException whose
     * message carries the id.
     */
    private void checkAlertExists(long alertId) {
        if (!alertManagementDao.doesAlertIdExist(alertId)) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.NOT_FOUND, "Can't find an alert with ID: " + alertId + ".");
        }
    }

    /**
     * A template id passes if it names an existing email template or equals the id of the system
     * template.
     */
    private void checkTemplateExists(long templateId) {
        if (!alertEmailTemplateService.isExistingEmailTemplate(templateId) &&
                templateId != alertEmailTemplateService.getDpaSystemTemplate().getId()) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.NOT_FOUND, "Can't find a template with ID: " + templateId + ".");
        }
    }

    /**
     * Re-reads the alert from storage and overwrites its cache entry. If the map is empty,
     * getAlertCacheMap first loads everything, and this put then replaces the entry. When storage
     * has no such alert, neither cache is touched.
     */
    private void updateAlertInCache(Repository repository, String id) {
        logger.debug("Updating the cache for alert [{}]", id);
        ManagedAlert alert = getAlertFromRepository(repository, id);
        if (alert != null) {
            getAlertCacheMap(repository).put(alert.getId(), alert);
            dropAlertCache(id);
        }
    }

    private void deleteAlertInCache(Repository repository, String alertID) {
        logger.debug("Removing alert [{}] from cache", alertID);
        // The map key is the string id, matching how entries are stored from ManagedAlert.getId.
        getAlertCacheMap(repository).remove(String.valueOf(alertID));
        dropAlertCache(alertID);
    }

    /**
     * Evicts by Integer key, so entries in the alertDefinition cache must be keyed by the integer
     * alert id. A non-numeric id is only logged, leaving any such entry in place.
     */
    public void dropAlertCache(@NotNull String id) {
        logger.trace("dropAlertCache(alertId = [{}])", id);
        try {
            alertDefinitionCache.evict(Integer.parseInt(id));
        } catch (NumberFormatException ex) {
            logger.error("Could not parse alert ID value. This should not happen, please report the case. Alert cache could be invalid.");
        }
    }

    /**
     * A null alertId loads levels and parameters for every alert; otherwise only for that id.
     * Alerts missing from either map keep the levels and parameters they already had, and database
     * alerts are attached last for the same filter.
     */
    private void processAlerts(Repository repository, Map<String, ManagedAlert> alertMap, String alertId) {
        if (alertMap == null || alertMap.isEmpty()) {
            return;
        }

        Map<String, List<AlertLevel>> levelsMap = alertManagementDao.getAlertLevels(alertId);
        Map<String, Map<String, String>> userParametersMap = alertManagementDao.getAlertParameters(alertId);

        for (ManagedAlert managedAlert : alertMap.values()) {
            List<AlertLevel> levels = levelsMap.get(managedAlert.getId());
            if (levels != null && !levels.isEmpty()) {
                AlertLevel[] levelsArray = new AlertLevel[levels.size()];
                levels.toArray(levelsArray);
                managedAlert.setLevels(levelsArray);
            }

            Map<String, String> userParameters = userParametersMap.get(managedAlert.getId());
            if (userParameters != null && !userParameters.isEmpty()) {
                for (Map.Entry<String, String> entity : userParameters.entrySet()) {
                    managedAlert.addUserParameter(entity.getKey(), entity.getValue());
                }
            }
        }

        alertManagementDao.addDatabaseAlertsToAlerts(repository, alertMap, alertId);
    }

    /**
     * Permission is judged through an Alert view. The manage-permission check runs before the
     * demo-mode check, so in demo mode a user lacking permission gets the database list message.
     * Example: "The alert [CPU] cannot be saved without 'Manage Alert' permissions on the
     * following databases: db1,db2".
     */
    private void validateManageAlertPermissions(Repository repository, ManagedAlert alert, String saveOrDeteted) {
        Alert alertView = new Alert(alert, repository);
        final String nonManageablePermissionsMessage = "The alert [%s] cannot be %s";

        if (!alertView.getUserCanManageAlert()) {
            String permissionsAndDatabasesMessageString = saveOrDeteted + " without 'Manage Alert' permissions on the following databases: " + ArrayUtils.delimit(alertView.getNonManagableDatabaseNames(), ",");

            throw new InsufficientAlertPrivilegesException(
                    String.format(nonManageablePermissionsMessage, alert.getName(), permissionsAndDatabasesMessageString),
                    alertView.getId(),
                    alertView.getName(),
                    alertView.getNonManagableDatabaseNames());
        } else if (repository.isDemoMode()) {
            throw new InsufficientAlertPrivilegesException(
                    String.format(nonManageablePermissionsMessage, alert.getName(), saveOrDeteted + " in demo mode."),
                    alertView.getId(),
                    alertView.getName(),
                    alertView.getNonManagableDatabaseNames());
        }
    }

    @Override
    public String importAlert(Repository repository, ManagedAlert alert, AlertDetailDTO dto) {
        if (repository == null) {
            throw new IllegalArgumentException("Repository can not be null");
        }

        if (alert == null) {
            throw new IllegalArgumentException("Alert can not be null");
        }

        if (alert.getName() == null) {
            throw new IllegalArgumentException("The alert must have a name");
        }

        // Frequency is only enforced for executable templates; NONEXEC alerts may have a frequency
        // below 1.
        boolean isExecutableTemplate = alert.getTemplate().getExecutableType() != ExecutableType.NONEXEC;
        if (isExecutableTemplate && alert.getFrequency() < 1) {
            throw new IllegalArgumentException("The alert frequency must be greater or equal than 1 minute.");
        }

        Map<String, String> params = alert.getUserParameters();
        // Example: GRACE_PERIOD "0" is rejected and "5" accepted; a non-numeric value makes
        // parseInt throw NumberFormatException instead.
        if (params.containsKey("GRACE_PERIOD") && Integer.parseInt(params.get("GRACE_PERIOD")) < 1) {
            throw new IllegalArgumentException("The alert grace period must be greater or equal than 1 minute.");
        }

        // If for some reason the alert does not have a template defined
        if (alert.getTemplate() == null) {
            throw new IllegalArgumentException("The alert must be associated with an alert template.");
        }

        // Runs after all field checks, so a malformed alert fails on its data before permissions
        // are evaluated.
        validateManageAlertPermissions(repository, alert, "saved");

        String alertId = alertManagementDao.importAlert(alert, dto);
        updateAlertInCache(repository, alertId);
        return alertId;
    }

    @Override
    public String saveAlert(Repository repository, ManagedAlert alert) {
        if (repository == null) {
            throw new IllegalArgumentException("Repository can not be null");
        }

        if (alert == null) {
            throw new IllegalArgumentException("Alert can not be null");
        }

        if (alert.getName() == null) {
            throw new IllegalArgumentException("The alert must have a name");
        }

        boolean isExecutableTemplate = alert.getTemplate().getExecutableType() != ExecutableType.NONEXEC;
        if (isExecutableTemplate && alert.getFrequency() < 1) {
            throw new IllegalArgumentException("The alert frequency must be greater or equal than 1 minute.");
        }

        final Map<String, String> params = alert.getUserParameters();
        if (params.containsKey("GRACE_PERIOD")
            && Integer.parseInt(params.get("GRACE_PERIOD")) < 1) {
            throw new IllegalArgumentException("The alert grace period must be greater or equal than 1 minute.");
        }

        // If for some reason the alert does not have a template defined
        if (alert.getTemplate() == null) {
            throw new IllegalArgumentException("The alert must be associated with an alert template.");
        }

        validateManageAlertPermissions(repository, alert, "saved");

        String alertId = alertManagementDao.saveAlert(alert);
        updateAlertInCache(repository, alertId);
        return alertId;
    }

    @Override
    public String saveAlert(Repository repository, ManagedAlert alert, long templateId) {
        String alertId = saveAlert(repository, alert);

        if (templateId != 0) {
            assignEmailTemplateToAlert(templateId, Long.parseLong(alertId), repository);
        }
        else {
            resetAssignedEmailTemplateToDefault(Long.parseLong(alertId), repository);
        }

        updateAlertInCache(repository, alertId);
        return alertId;
    }

    @Override
    public void deleteAlert(Repository repository, String alertId) {
        if (repository == null) {
            throw new IllegalArgumentException("Repository can not be null");
        }

        if (alertId == null) {
            throw new IllegalArgumentException("Alert can not be null");
        }

        if (!StringUtils.isLong(alertId)) {
            throw new IllegalArgumentException("Alert id [" + alertId + "] is not a number.");
        }

        // NumberUtils.toInt returns 0 instead of throwing when the text does not fit an int.
        int alertIdInt = NumberUtils.toInt(alertId);
        // Only repository administrators may delete an alert that has a rule assigned.
        if (!repository.getIsRepositoryAdministrator() && ruleAssignmentService.getRuleIdForEntity(alertIdInt, RuleAssignableEntityType.ALERT) != null) {
            throw new IllegalArgumentException("Insufficient rights to delete alert with assigned rule.");
        }

        logger.debug("Deleting alert [id={}]", alertId);
        // The cache is tried first and storage second, so an alert absent from the cache can still
        // be deleted.
        ManagedAlert alert = getAlertCacheMap(repository).get(alertId);
        if (alert == null) {
            alert = getAlertFromRepository(repository, alertId);
        }

        if (alert == null) {
            logger.warn("Alert [id={}] could not be deleted as it was not found in Repository", alertId);
            return;
        }

        // Permissions are checked on the resolved alert before any storage change is made.
        validateManageAlertPermissions(repository, alert, "deleted");

        alertManagementDao.deleteAlert(alert);

        alertStateDao.deleteAlertStates(alertIdInt);

        // The assignment is looked up again here; for non-administrators it is null, since an
        // assigned rule would have stopped them above.
        if (ruleAssignmentService.getRuleIdForEntity(alertIdInt, RuleAssignableEntityType.ALERT) != null) {
            ruleAssignmentService.unassignRule(alertIdInt, RuleAssignableEntityType.ALERT);
        }

        deleteAlertInCache(repository, alert.getId());

        logger.info("Alert [{}] has been deleted", alert.getName());
    }

    @Override
    public AlertStatusHistory getAlertStatusHistory(DatabaseAlert databasAlert) {
        return alertManagementDao.getAlertStatusHistory(databasAlert.getAlertId(),
                databasAlert.getDatabaseId());
    }

    @Override
    public void updateDatabaseAlert(DatabaseAlertExecutionResults results, AlertStatusHistory alertStatusHistory) {
        DatabaseAlert databasAlert = results.getDatabasAlert();
        // The decision depends on the alert's acknowledge type and on the result status mapped to
        // its new form.
        boolean autoOC = AlertNotificationUtils.autoUnacknowledge(results.getDatabasAlert().getAcknowledgeType(), results.getStatus().mapToNewStatus());
        alertManagementDao.updateDatabaseAlert(results, alertStatusHistory, autoOC);
        if (autoOC) {
            int alertId = Integer.parseInt(results.getDatabasAlert().getAlertId());
            int databaseId = results.getDatabasAlert().getDatabaseId();
            AlertAcknowledgeEvent alertAcknowledgeEvent = new AlertAcknowledgeEvent(alertId,
                    databaseId,
                    results.getStatus().mapToNewStatus(),
                    new AcknowledgeDetail(clockService.getZonedDateTime(),
                            null,
                            AcknowledgeType.UNACKNOWLEDGED,
                            ""));
            alertAcknowledgeEventMessagePublisher.publish(alertAcknowledgeEvent);
            auditService.auditEvent(AuditEvent.automationEventBuilder(AuditActivityType.ALERT_UNACKNOWLEDGED)
                    .setEntityId(databaseId)
                    .setDescription("Alert ID: " + alertId)
                    .build());
        }
        databasAlert.updateState(results);
    }

    @Override
    public void saveAlertHistory(Repository repository, AlertHistoryEntry historyEntry) {
        if (repository == null) {
            throw new IllegalArgumentException("Repository can not be null");
        }

        if (historyEntry == null) {
            throw new IllegalArgumentException("AlertHistoryEntry can not be null");
        }

        String alertId = historyEntry.getAlertId();
        ManagedAlert alert = getAlertCacheMap(repository).get(alertId);

        if (alert != null) {
            alertHistoryDao.saveAlertHistory(historyEntry);
        } else {
            logger.warn("Attempting to save history for alert that does not exist [alertId={}]", alertId);
        }
    }

    @Override
    public void databaseRepointed(Integer databaseId, DatabaseConnectionData oldConnectionData, DatabaseConnectionData newConnectionData) {
    }

    @Override
    public void databaseRegistered(Integer databaseId) {
    }

    @Override
    public void databaseUnregistered(Integer databaseId) {
    }

    @Override
    public void databaseUnregistrationPending(Integer databaseId) {
        try {
            logger.info("Database unregistration pending notification recieved [databaseId={}] - Removing database from alert", databaseId);
            synchronized (cacheLock) {
                for (ManagedAlert alert : alerts.values()) {
                    if (alert.removeDatabaseAlert(databaseId)) {
                        logger.info("Database [id={}] was removed from alert [{}] due to unregistration of this database",
                                databaseId, alert.getName());
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error removing unregistered database [id={}] from alerts", databaseId, e);
        }
    }

    @Override
    public AlertStatus getAlertStatus(Repository repository, int alertId, int databaseId) {
        logger.trace("getAlertStatus(alertId = {}, databaseId = {})", alertId, databaseId);
        return Optional.ofNullable(this.getAlert(repository, Integer.toString(alertId)))
                .map(alert -> Optional.ofNullable(alert.getDatabaseAlert(databaseId))
                        .map(databaseAlert -> Optional.ofNullable(databaseAlert.getStatus())
                                         .orElse(AlertStatus.NOTRUN))
                        .orElseThrow(() -> badRequestExceptionSupplier("Can't find database with id " + databaseId + " for specified alert with id " + alertId + ".")))
                .orElseThrow(() -> badRequestExceptionSupplier("Can't find alert with id " + alertId + "."));
    }

    /**
     * Builds the exception without throwing it, so it can serve as an orElseThrow supplier.
     */
    private DpaException badRequestExceptionSupplier(final String message) {
        return new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, message);
    }
}
