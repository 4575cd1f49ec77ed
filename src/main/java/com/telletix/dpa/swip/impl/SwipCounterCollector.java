/*
 * Builds SWIP counters from alert, contact, internal statistics, database load and, on request,
 * PostgreSQL matching data, and stores them through the DAO. collectData is the only entry point:
 * it empties the counter table and the in-memory set, runs each collector in a fixed order, each
 * adding to the shared counterInfo set, then writes the whole set at once. All five services must
 * be injected through the setters before collectData runs.
 */
package com.telletix.dpa.swip.impl;

import com.zaltadex.idc.core.time.ClockService;
import com.zaltadex.idc.database.service.postgres.PostgreSQLTextMatcherStatisticsCollector;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.services.alerts.AlertTemplateService;
import com.telletix.dpa.contact.management.ContactManagementService;
import com.telletix.dpa.contact.management.domain.Contact;
import com.telletix.dpa.contact.management.domain.ContactType;
import com.telletix.dpa.contact.management.webhook.domain.WebhookContact;
import com.telletix.dpa.contact.management.webhook.domain.WebhookServiceName;
import com.telletix.dpa.statistics.DpaStatisticsService;
import com.telletix.dpa.swip.dao.SwipDao;
import com.telletix.dpa.swip.domain.AlertSwipInfo;

import java.sql.Timestamp;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Helper class for collection additional statistics and counters.
 *
 */
@SuppressWarnings("java:S1192")
public class SwipCounterCollector {

    private static final String CON_SWIP_COUNTER_INFO = "CON_SWIP_COUNTERS";
    /**
     * SwipCounterInfo defines no equals or hashCode, so this set compares by identity and keeps
     * every added counter, even ones with equal categories.
     */
    private final Set<SwipCounterInfo> counterInfo = new HashSet<>();

    // services
    private SwipDao swipDao;
    private ClockService clockService;
    private AlertTemplateService alertTemplateService;
    private ContactManagementService contactManagementService;
    private DpaStatisticsService dpaStatisticsService;

    public void setSwipDao(SwipDao swipDao) {
        this.swipDao = swipDao;
    }

    public void setClockService(ClockService clockService) {
        this.clockService = clockService;
    }

    public void setAlertTemplateService(AlertTemplateService alertTemplateService) {
        this.alertTemplateService = alertTemplateService;
    }

    public void setContactManagementService(ContactManagementService contactManagementService) {
        this.contactManagementService = contactManagementService;
    }

    public void setDpaStatisticsService(DpaStatisticsService dpaStatisticsService) {
        this.dpaStatisticsService = dpaStatisticsService;
    }

    /**
     * Collects SWIP counter data and saves them locally.
     *
     * @param logTextMatcherStatistics Whether DPA currently has PostgreSQL text matching statistics logging enabled.
     */
    @SuppressWarnings("java:S3398")
    void collectData(boolean logTextMatcherStatistics) {
        // The table is emptied before collecting, so it holds only this run's counters; if a
        // collector throws, nothing new is written and the table stays empty.
        swipDao.truncateTable(CON_SWIP_COUNTER_INFO);
        // Clears leftovers from an earlier run that failed before the final clear.
        counterInfo.clear();
        collectAlertCounters();
        collectContactCounters();
        collectDpaStatistics();
        collectDatabaseLoadStatistics();
        if (logTextMatcherStatistics) {
            collectPostgreSQLMatchingEfficiency();
        }
        // Every counter is written in one call, after all collectors have finished.
        swipDao.setSwipCounterInfo(counterInfo);
        counterInfo.clear();
    }

    private void collectAlertCounters() {
        // alert counters cover the last 30 days, starting at a whole hour
        Timestamp obsoleteAlertTimestamp = DateTimeUtils.zdtToTimestamp(clockService.getZonedDateTime().truncatedTo(ChronoUnit.HOURS).minusDays(30));
        // An empty Optional means no alert data, so no alert counters are added.
        Optional<Map<Integer, AlertSwipInfo>> alertsSwipInfo = swipDao.getAlertCounters(obsoleteAlertTimestamp);
        if (alertsSwipInfo.isEmpty()) {
            return;
        }

        // A template ID with no matching template (null) is skipped. Each found template yields
        // three counters sharing the category and template name, differing only in the last
        // category.
        alertsSwipInfo.get().forEach((templateId, alertSwipInfo) -> Optional.ofNullable(alertTemplateService.getTemplateForId(templateId.toString()))
            .ifPresent(template -> {
                counterInfo.add(new SwipCounterInfo(alertSwipInfo.getDefined(), "Alerts", template.getCategory().toString(), template.getName(),
                    "Defined"));
                counterInfo.add(new SwipCounterInfo(alertSwipInfo.getAssignedDbs(), "Alerts", template.getCategory().toString(), template.getName(),
                    "DBs with alert"));
                counterInfo.add(new SwipCounterInfo(alertSwipInfo.getAbnormal(), "Alerts", template.getCategory().toString(), template.getName(),
                    "Abnormal states"));
            }));
    }

    /**
     * Create counters from defined contact information - by their type and for webhooks, their service.
     */
    private void collectContactCounters() {
        // Groups are counted separately from contacts, as one counter with no database.
        counterInfo.add(new SwipCounterInfo(contactManagementService.getContactGroups().size(), "Contacts", "Group"));
        List<Contact> contacts = contactManagementService.getContacts();
        Map<ContactType, List<Contact>> contactsByType = contacts.stream().collect(Collectors.groupingBy(Contact::getType));
        // Missing types default to an empty list, so Email and SNMP counters are always written,
        // with value 0 when there are none.
        counterInfo.add(new SwipCounterInfo(contactsByType.getOrDefault(ContactType.EMAIL, List.of()).size(), "Contacts", "Email"));
        counterInfo.add(new SwipCounterInfo(contactsByType.getOrDefault(ContactType.SNMP, List.of()).size(), "Contacts", "SNMP"));
        List<Contact> webhooks = contactsByType.getOrDefault(ContactType.WEBHOOK, List.of());
        // Each WEBHOOK contact is cast to WebhookContact and counted per service. Only services
        // that occur get a counter, so none are written when there are no webhooks.
        Map<WebhookServiceName, Long> webhookCountsByService = webhooks.stream().map(c -> (WebhookContact) c)
            .collect(Collectors.groupingBy(WebhookContact::getServiceName, Collectors.counting()));
        webhookCountsByService.forEach((service, count) ->
            counterInfo.add(new SwipCounterInfo(count, "Contacts", "Webhook", service.toString().toLowerCase(Locale.ROOT))));
    }

    private void collectPostgreSQLMatchingEfficiency() {
        String databaseType = "PostgreSQL";
        String counterName = "Matching effectiveness";
        PostgreSQLTextMatcherStatisticsCollector statisticsCollector = PostgreSQLTextMatcherStatisticsCollector.getInstance();
        // Buckets with no queries are dropped. Each remaining bucket gives a total and a matched
        // counter.
        statisticsCollector.getAggregatedEffectivenessStatistics().stream().filter(matchingStats -> matchingStats.getTotal() > 0).forEach(stats -> {
            int bucketUpperLimit = stats.getBucketUpperLimit();
            // A bucket limit of Integer.MAX_VALUE is labelled "above 10KB"; any other limit is
            // used as is, e.g. 1024 gives "Query size 1024".
            String queryType = "Query size " + (bucketUpperLimit == Integer.MAX_VALUE ? "above 10KB" : bucketUpperLimit);
            counterInfo.add(new SwipCounterInfo(stats.getTotal(), databaseType, counterName, queryType, "Total queries"));
            counterInfo.add(new SwipCounterInfo(stats.getMatched(), databaseType, counterName, queryType, "Matched queries"));
        });
    }

    /**
     * Create counters based on collected DPA Internal statistics.
     */
    private void collectDpaStatistics() {
        dpaStatisticsService.getAllDpaStatistics().forEach(stats ->
            counterInfo.add(new SwipCounterInfo(stats.getDatabaseId(), stats.getCounterValue(), stats.getCategories().toArray(new String[0])))
        );
    }

    private void collectDatabaseLoadStatistics() {
        String category = "Statistics";
        String timePeriod = "Weekly";
        long totalWait = 0L, totalExecs = 0L;

        // sum the statistics for all databases
        for (var db : swipDao.getMonitoredDatabases()) {
            // Databases with no weekly statistics (null) add nothing. Two databases with waits 100
            // and 50 give a total wait of 150.
            var statistics = swipDao.getDatabaseWeeklyStatistics(db.getId());
            if (statistics != null) {
                totalWait += statistics.getWait();
                totalExecs += statistics.getExecs();
            }
        }

        // Both totals are written even with no monitored databases, then with value 0.
        counterInfo.add(new SwipCounterInfo(totalWait, category, timePeriod, "Total wait"));
        counterInfo.add(new SwipCounterInfo(totalExecs, category, timePeriod, "Query executions"));
    }

}
