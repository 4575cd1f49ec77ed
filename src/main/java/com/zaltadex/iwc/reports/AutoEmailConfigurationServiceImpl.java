/*
 * Sets up the repository's auto-email reporting. When the repository is ready, a background daemon
 * thread creates a contact, the Auto-Email Reports group and a schedule that mails the group at
 * two weekly times, and stores the group and schedule ids in repository parameters. When a
 * database is registered, another daemon thread reads the stored group id and adds Top SQL and Top
 * Waits reports for that database to the group. New contact details are applied to the stored
 * schedule, reusing a contact of the same name or creating one. The contact name and email sit in
 * fields that the initialization thread reads, and if they are empty when it runs, the group and
 * schedule are created without a contact. The initialization, database and contact-update paths
 * all first obtain the repository through getRepository's timed retry loop, and most failures are
 * logged rather than thrown.
 */
package com.zaltadex.iwc.reports;

import com.zaltadex.ignite.common.bootstrap.RepositoryReadyListener;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.contacts.Contact;
import com.zaltadex.iwc.contacts.ContactManagementService;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataParameterSelectionMode;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.reports.schedule.Schedule;
import com.zaltadex.iwc.reports.schedule.ScheduleItem;
import com.zaltadex.iwc.reports.schedule.ScheduleTime;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.AutoEmailConfigurationService;
import com.zaltadex.iwc.services.ReportSchedulerService;
import com.zaltadex.iwc.services.ReportService;
import com.zaltadex.iwc.services.RepositoryManagementService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Auto-Email Configuration Service for creating the following
 * resources that will be used for emailing reports on specific intervals:
 *
 *      Contact (the owner of the repository)
 *
 *      Report Group (to hold the reports to email)
 *
 *      Report Schedule (the schedule and email details)
 *
 */
public class AutoEmailConfigurationServiceImpl implements RepositoryReadyListener, AutoEmailConfigurationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AutoEmailConfigurationServiceImpl.class);
    /**
     * Time limits passed to getRepository: 10 minutes for repository initialization and contact
     * updates, and 5 minutes for per-database report creation; getRepository converts minutes to
     * milliseconds, so 10 becomes 600,000.
     */
    private static final int REPOSITORY_GETTER_TIMEOUT_IN_MINUTES = 10;
    private static final int DATABASE_GETTER_TIMEOUT_IN_MINUTES = 5;
    private RepositoryManagementService repoManagementService;
    private ReportSchedulerService reportSchedulerService;
    private ReportService reportService;
    private IgniteParameterService parameterService;
    private ContactManagementService contactService;
    /**
     * Contact details set by repositoryBeingCreated or newContactInfoAvailable;
     * initializeAutoEmail reads them on its background thread through the no-argument
     * createContact.
     */
    private String contactName;
    private String contactEmail;

    /**
     * Setter injection for the collaborating services; the listener methods call these services
     * without null checks.
     */
    public void setRepositoryManagementService(RepositoryManagementService repoManagementService) {
        this.repoManagementService = repoManagementService;
    }

    public void setReportSchedulerService(ReportSchedulerService reportSchedulerService) {
        this.reportSchedulerService = reportSchedulerService;
    }

    public void setReportService(ReportService reportService) {
        this.reportService = reportService;
    }

    public void setIgniteParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public void setContactManagementService(ContactManagementService contactService) {
        this.contactService = contactService;
    }

    @Override
    public void repositoryBeingCreated(String contactName, String contactEmail) {
        // This only stores the details; nothing is created until onRepositoryReady starts
        // initialization, which reads these fields.
        this.contactName = contactName;
        this.contactEmail = contactEmail;
        LOGGER.debug("Received signal for Repository creation");
    }


    /*
     * (non-Javadoc)
     *
     * @see com.zaltadex.ignite.common.bootstrap.RepositoryReadyListener#onRepositoryReady()
     */
    @Override
    public void onRepositoryReady()
    {
        // initializeAutoEmail sets AUTOEMAIL_INITIALIZED to true once it has obtained a
        // repository, so later ready signals return here without starting another thread.
        boolean alreadyInitialized = parameterService.getRepositoryParameterValue(Parameter.AUTOEMAIL_INITIALIZED).getBoolean();

        // don't perform Auto-Email initialization for a repository that has already been initialized
        if (alreadyInitialized == true)
            return;

        try {
            LOGGER.info("Initializing AutoEmailInitializationThread");
            // The work runs on a daemon thread so this listener returns at once and the thread
            // does not keep the JVM alive; initializeAutoEmail catches its own exceptions, so the
            // catch below only covers creating and starting the thread.
            Runnable autoEmailThread = () -> {
                initializeAutoEmail();
            };
            // Run this in the background and get out
            Thread autoEmailBootThread = new Thread(autoEmailThread, "AutoEmailInitializationThread");
            autoEmailBootThread.setDaemon(true);
            autoEmailBootThread.start();
        } catch (Exception e) {
            LOGGER.warn("Error initializing AutoEmailInitializationThread", e);
        }
    }

   @Override
   public void newContactInfoAvailable(String contactName, String contactEmail) {
       // Unlike the other listener paths, this one runs on the caller's thread, so the repository
       // lookup below can block for up to ten minutes.
       this.contactName = contactName;
       this.contactEmail = contactEmail;

       // get repository object
       Repository repo = getRepository(REPOSITORY_GETTER_TIMEOUT_IN_MINUTES);

       // get schedule object
       ParameterValue schedIdParam = parameterService.getRepositoryParameterValue(Parameter.AUTOEMAIL_SCHEDULE_ID);
       // The schedule id comes from the AUTOEMAIL_SCHEDULE_ID parameter that createReportSchedule
       // stored after saving the schedule.
       Schedule reportSchedule = reportSchedulerService.getReportSchedule(repo, schedIdParam.getString());

       // find the contact ID
       Contact contact = contactService.getContactByName(contactName);
       // Contacts are matched by name only; an existing email contact under that name is given
       // the new email. It is read again by id so that its groups are kept when it is saved.
       String contactId = null;
       // If no contact has this name, a new one is created; createContact returns null when the
       // save fails.
       if (contact == null)
           contactId = createContact(contactName, contactEmail);
       else {
           contactId = contact.getId();
           Contact emailContact = contactService.getContactById(contactId);
           // Only an email contact, neither SNMP nor webhook, whose stored address differs is
           // updated and saved, so an unchanged address causes no write.
           if (emailContact != null && !emailContact.isSnmpContact() && !emailContact.isWebhookContact()
                   && !contactEmail.equals(emailContact.getEmail())) {
               emailContact.setEmail(contactEmail);
               contactService.saveContact(emailContact);
           }
       }

       // update the schedule object with the contact
       reportSchedule.setContacts(new String[] {contactId} );
       // setContacts above replaces any earlier contacts with this single id, so the saved
       // schedule holds only this contact.
       reportSchedulerService.saveReportSchedule(reportSchedule);
   }

    @Override
    public void databaseRegistered(final Integer databaseId,
                                   final String databaseName) {
        
        LOGGER.debug("Received signal for database registration [id={}, name={}]", databaseId, databaseName);

        // Without an id the database cannot be looked up in the repository, so no reports are
        // created.
        if (databaseId == null) {
            LOGGER.warn("Could not create auto email reports - no database ID provided");
            return;
        }

        try {
            LOGGER.info("Initializing AutoEmailReportCreationThread for database instance [{}]", databaseName);
            Runnable autoEmailReportCreateThread = () -> {
                configureAutoReportsForDatabase(databaseId, databaseName);
            };
            // Each registration gets its own daemon thread named after the database id, for
            // example AutoEmailReportCreationThread-7 for id 7, so several registrations can run
            // at the same time.
            Thread emailReportCreatorBootThread = new Thread(autoEmailReportCreateThread, "AutoEmailReportCreationThread-"+databaseId);
            emailReportCreatorBootThread.setDaemon(true);
            emailReportCreatorBootThread.start();
        } catch (Exception e) {
            LOGGER.warn("Error initializing AutoEmailReportCreationThread for database instance [{}]", databaseName, e);
        }
    }

    private void initializeAutoEmail() {
        try {
            LOGGER.info("Initializing Auto-Email Reports for Repository");
            Repository repo = getRepository(REPOSITORY_GETTER_TIMEOUT_IN_MINUTES);

            // A null repository means getRepository timed out and logged it; nothing is created
            // and AUTOEMAIL_INITIALIZED stays unset, so the next ready signal starts
            // initialization again.
            if (repo != null) {
                String contactId = null;
                // If we weren't able to set up contact info, don't create the contact
                if ((StringUtils.isEmpty(contactName)) || StringUtils.isEmpty(contactEmail)) {
                    // Without both a name and an email, AUTOEMAIL_HAS_CONTACT is set to false but
                    // the group and schedule are still created, with contactId left null so
                    // createReportSchedule adds no contact.
                    parameterService.updateRepositoryParameterValue(Parameter.AUTOEMAIL_HAS_CONTACT,
                            ParameterValue.FALSE_VALUE);

                    // create report group
                    String reportGroupId = createReportGroup(repo);
                    if (reportGroupId != null)
                        // create report schedule
                        createReportSchedule(repo, reportGroupId, contactId);
                } else {
                    // create contact
                    contactId = createContact();
                    // If the contact save fails it returns null, and neither the group nor the
                    // schedule is created; in both branches a failed group save also skips the
                    // schedule.
                    if (contactId != null) {
                        // create report group
                        String reportGroupId = createReportGroup(repo);
                        if (reportGroupId != null)
                            // create report schedule
                            createReportSchedule(repo, reportGroupId, contactId);
                    }
                }

                // This is set whenever a repository was obtained, whether or not the contact,
                // group or schedule was created, so later onRepositoryReady calls do not retry.
                parameterService.updateRepositoryParameterValue(Parameter.AUTOEMAIL_INITIALIZED, ParameterValue.TRUE_VALUE);
            }
        } catch (Exception e) {
            LOGGER.warn("Error initializing Auto-Email Reports", e);
        }
    }


    private void configureAutoReportsForDatabase(Integer databaseId, String databaseName) {
        try {
            LOGGER.info("Initializing Auto-Email Reports for database instance [{}]", databaseName);
            Repository repo = getRepository(DATABASE_GETTER_TIMEOUT_IN_MINUTES);

            if (repo != null) {
                // retrieve the database object by id
                try {
                    // The database list is refreshed before the lookup by id so that a database
                    // registered after the repository loaded its list can be found.
                    repo.refreshDatabases();
                    MonitoredDatabase db = repo.getDatabaseById(databaseId);

                    // retrieve the auto-email report group id from CONPRM.
                    String autoEmailReportsGroupId = getAutoEmailReportGroupId();
                    // A null group id comes from a parameter that is non-positive or could not be
                    // read; in that case only a warning is logged.
                    if (autoEmailReportsGroupId != null) {
                        createDatabaseReports(db, autoEmailReportsGroupId);
                    } else {
                        LOGGER.warn("Could not create auto-email reports for database instance [{}]: "
                                        + "{} parameter does not exist in CONPRM table",
                                databaseName, Parameter.AUTOEMAIL_REPORTGROUP_ID);
                    }
                } catch (Exception e) {
                    // This catch covers the refresh, the lookup and report creation, while the
                    // outer catch covers getRepository.
                    LOGGER.warn("Could not retrieve database instance [name={}, id={}]: {}", databaseName,
                            databaseId, e);
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Error creating Auto-Email Reports for database instance [{}]", databaseName, e);
        }
    }

    /**
     * The deadline is fixed once at the start, for example now plus 300,000 ms for a 5-minute
     * limit.
     */
    private Repository getRepository(long timeLimitInMinutes) {
        // Keep retrying until the repository is available or the time limit has passed
        long expirationTime = System.currentTimeMillis() + (60 * 1000 * timeLimitInMinutes);
        boolean finished = false;
        Exception lastException = null;
        while (!finished) {
            // After a failure the service is called again on the next pass; the first call that
            // does not throw returns its result, which may itself be null.
            if (System.currentTimeMillis() < expirationTime) {
                try {
                    return repoManagementService.getRepositoryForRepoOwner();
                } catch (Exception e) {
                    lastException = e;
                }
            } else {
                finished = true;
            }
        }
        // This is reached only after the deadline passes; the last exception, if there was one, is
        // logged both as a message argument and as the stack trace.
        if (lastException != null) {
            LOGGER.warn("Retrieval of Repository for Auto-Email Report initialization timed out [lastError={}]",
                    lastException, lastException);
        } else {
            LOGGER.warn("Retrieval of Repository for Auto-Email Report initialization timed out");
        }
        return null;
    }


    private String createContact() {
        // Uses the details stored by repositoryBeingCreated or newContactInfoAvailable.
        return createContact(contactName, contactEmail);
    }

    private String createContact(String contactName, String contactEmail) {
        String contactId = null;
        try {
            LOGGER.info("Creating Auto-Email contact");
            Contact contact = new Contact();
            contact.setName(contactName);
            contact.setEmail(contactEmail);
            // The value returned by saveContact becomes the contact id; any exception is logged
            // and null is returned, which callers treat as no contact.
            contactId = contactService.saveContact(contact);
        } catch (Exception e) {
            LOGGER.warn("Error creating contact for Auto-Email Reports [name={}, email={}]", contactName, contactEmail, e);
        }
        return contactId;
    }

    private String getAutoEmailReportGroupId() {
        String reportGroupId = null;
        try {
            ParameterValue pv = parameterService.getRepositoryParameterValue(Parameter.AUTOEMAIL_REPORTGROUP_ID);
            // Only a positive integer counts as a group id: a stored 12 returns the string form
            // from getValue, while 0 or a negative value returns null.
            if (pv.getInteger() > 0)
                reportGroupId = pv.getValue();
        } catch (Exception e) {
            LOGGER.warn("Unable to retrieve Auto-Email Report Group ID from CONPRM [paramName={}]", Parameter.AUTOEMAIL_REPORTGROUP_ID, e);
        }
        return reportGroupId;
    }

    private Integer getMaximumNumberOfAutoEmailReportsInGroup() {
        Integer maxReports = null;
        try {
            ParameterValue pv = parameterService.getRepositoryParameterValue(Parameter.AUTOEMAIL_MAX_REPORTS_IN_GROUP);
            // Returns null only if reading the parameter throws; createDatabaseReports then
            // creates no reports.
            maxReports = pv.getInteger();
        } catch (Exception e) {
            LOGGER.warn("Unable to retrieve Auto-Email Report Group ID from CONPRM [paramName={}]", Parameter.AUTOEMAIL_MAX_REPORTS_IN_GROUP, e);
        }
        return maxReports;
    }

    private String createReportGroup(Repository repo) {
        String reportGroupId = null;
        try {
            LOGGER.info("Creating Auto-Email Report Group");
            ReportGroup rptGroup = new ReportGroup(repo);
            rptGroup.setName(ReportGroup.AUTO_EMAIL_REPORT_NAME);
            rptGroup.setDescription(ReportGroup.AUTO_EMAIL_DEFAULT_DESC);
            // The id returned by saving the group is stored as an integer parameter, which
            // getAutoEmailReportGroupId reads for each registered database; if storing the
            // parameter fails, the id is still returned and the schedule is still created.
            reportGroupId = reportService.saveReportGroup(repo, rptGroup);

            ParameterValue rgid = ParameterValue.createIntValue(reportGroupId);
            parameterService.updateRepositoryParameterValue(Parameter.AUTOEMAIL_REPORTGROUP_ID, rgid);
        } catch (Exception e) {
            LOGGER.warn("Error creating Auto-Email Report Group", e);
        }
        return reportGroupId;
    }

    private void createReportSchedule(Repository repo, String reportGroupId, String contactId) {
        try {
            LOGGER.info("Creating Auto-Email Report Schedule");

            Schedule schedule = new Schedule();
            schedule.setName("Auto-Email Report Schedule");
            schedule.setSubject("Database Performance Analyzer Reports");
            // An empty or null contact id leaves the schedule without contacts, as in the
            // no-contact initialization path.
            if (!StringUtils.isEmpty(contactId))
                schedule.setContacts(new String[] {contactId} );

            // Two weekly entries with day values 3 and 5, both at 10:00 AM, so the schedule fires
            // twice each week.
            ScheduleTime weeklySchedule1 = new ScheduleTime();
            weeklySchedule1.setType("W");
            weeklySchedule1.setDay(3);
            weeklySchedule1.setTime("10", "00", "AM");
            ScheduleTime weeklySchedule2 = new ScheduleTime();
            weeklySchedule2.setType("W");
            weeklySchedule2.setDay(5);
            weeklySchedule2.setTime("10", "00", "AM");


            schedule.setTimes(new ScheduleTime[] {weeklySchedule1, weeklySchedule2});

            ScheduleItem reportGroup = new ScheduleItem();
            // The single item refers to the group by id, so reports that createDatabaseReports
            // adds to the group later are covered without changing the schedule.
            reportGroup.setType("G");
            reportGroup.setItemId(reportGroupId);

            schedule.setItems(new ScheduleItem[] {reportGroup});

            reportSchedulerService.saveReportSchedule(schedule);
            // The id is read after saveReportSchedule; newContactInfoAvailable later loads the
            // schedule through this parameter.
            parameterService.updateRepositoryParameterValue(Parameter.AUTOEMAIL_SCHEDULE_ID, ParameterValue.createStringValue(schedule.getId()));
        } catch (Exception e) {
            LOGGER.warn("Error creating Auto-Email Report Schedule", e);
        }
    }

    private void createDatabaseReports(MonitoredDatabase db, String reportGroupId) {
        Repository repo = db.getRepository();
        ReportGroup emailRptGroup = null;
        try {
            // A failed lookup or a missing group ends here with only a log entry, and no reports
            // are created.
            emailRptGroup = reportService.getReportGroup(repo, reportGroupId);
        } catch (Exception e) {
            LOGGER.warn("Error retrieving Auto-Email Report Group [id={}]", reportGroupId, e);
        }
        if (emailRptGroup == null)
            return;

        Integer maxReports = getMaximumNumberOfAutoEmailReportsInGroup();
        if (maxReports != null) {
            // The limit is checked before any report is added; for example, with a maximum of 10,
            // a group that already holds 10 reports gets none for this database.
            if (emailRptGroup.getNumberOfReports() >= maxReports.intValue()) {
                LOGGER.info("Could not create Auto-Email Reports for database instance [{}]: Report Group [{}] contains maximum number of reports allowed [{}]",
                        db.getName(), emailRptGroup.getName(), maxReports);
                return;
            }
        } else {
            LOGGER.warn("Could not create Auto-Email Reports for database instance [{}]: "
                            + "{} parameter could not be retrieved from CONPRM table",
                    db.getName(), Parameter.AUTOEMAIL_MAX_REPORTS_IN_GROUP);
            return;
        }

        try {
            // create Top SQL report
            WaitTimeReport rpt1 = new CustomWaitTimeReport(repo, db, TrendChart.TOP_SQL);
            TrendChartProperties rpt1ChartProps = rpt1.getTrendChartProperties();
            rpt1ChartProps.setShowAllOthers(false);
            rpt1ChartProps.setParameterSelectionMode(TrendDataParameterSelectionMode.TOP_PARAMETERS);
            rpt1ChartProps.getTemporalProperties().setDataDuration(TrendDataDuration.DETAILED_RANGE);
            rpt1.setName(buildReportName(db, " - Top SQL"));
            // Each report is saved first so that it has an id, and the group then receives the
            // saved form fetched by that id; addReport throws IllegalArgumentException if that
            // report's repository GUID differs from the group's.
            reportService.saveReport(repo, rpt1);
            // Indexes 0 and then 1 place this database's Top SQL and Top Waits reports at the
            // front of the group, ahead of reports added for earlier databases.
            emailRptGroup.addReport(0, reportService.getSavedReport(repo, rpt1.getId()));

            // create Top Waits report
            WaitTimeReport rpt2 = new CustomWaitTimeReport(repo, db, TrendChart.TOP_WAITS);
            TrendChartProperties rpt2ChartProps = rpt2.getTrendChartProperties();
            // Top Waits differs from Top SQL only in showing all others; both use top parameters
            // over the detailed range.
            rpt2ChartProps.setShowAllOthers(true);
            rpt2ChartProps.setParameterSelectionMode(TrendDataParameterSelectionMode.TOP_PARAMETERS);
            rpt2ChartProps.getTemporalProperties().setDataDuration(TrendDataDuration.DETAILED_RANGE);
            rpt2.setName(buildReportName(db, " - Top Waits"));
            reportService.saveReport(repo, rpt2);
            emailRptGroup.addReport(1, reportService.getSavedReport(repo, rpt2.getId()));

            // save the Report Group
            reportService.saveReportGroup(repo, emailRptGroup);
        } catch (Exception e) {
            // If a later step fails after a report was saved, the exception is logged and the
            // group is not saved, so that report stays saved outside the group.
            LOGGER.warn("Error creating Auto-Email Reports for database instance [{}]", db.getName(), e);
        }
    }


    private String buildReportName(MonitoredDatabase db, String suffix) {
        String dbName = db.getName();
        // Names are capped at 50 characters including the suffix: " - Top SQL" has 10 characters,
        // so a 45-character database name is cut to 40 and the result is 50 long, while " - Top
        // Waits" has 12 and leaves 38.
        int maxLength = 50 - suffix.length();
        if (dbName.length() > maxLength)
            dbName = dbName.substring(0, maxLength);
        return dbName + suffix;
    }

}
