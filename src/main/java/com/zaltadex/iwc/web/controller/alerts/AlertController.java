/*
 * Serves the alert management screens and their AJAX calls, choosing the operation from the "f"
 * request parameter in handleRequest. Page operations fill a model map and return a view: the
 * alert list, or the create/edit page whose database, parameter and level sections are built here
 * as HTML strings. AJAX operations write plain text straight to the response and return null. In
 * that text "|99" separates records, "!99" separates fields, and the first token is the function
 * code, "success" or "err". extractManagedAlert turns the posted form into a ManagedAlert that
 * save, test and email preview all use. For rule-driven alerts, the rule services choose which
 * databases the alert covers.
 */
package com.zaltadex.iwc.web.controller.alerts;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.security.sql.SQLSecurityStatus;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.SearchHelper;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.alerts.Alert;
import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.alerts.AlertLevel;
import com.zaltadex.iwc.alerts.AlertLinkType;
import com.zaltadex.iwc.alerts.AlertManager;
import com.zaltadex.iwc.alerts.AlertNotificationTrigger;
import com.zaltadex.iwc.alerts.AlertResult;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.AlertTestResult;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.ManagedAlert;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplate;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateDatabase;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateDatabaseVersion;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateExclusions;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateReturnValue;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateStatus;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateSystemParameter;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateUserParameter;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateView;
import com.zaltadex.iwc.alerts.alertTemplate.CategoryType;
import com.zaltadex.iwc.alerts.alertTemplate.ExecutableType;
import com.zaltadex.iwc.alerts.alertTemplate.UserParameterDisplayValue;
import com.zaltadex.iwc.alerts.exceptions.AlertTestException;
import com.zaltadex.iwc.alerts.services.AlertEmailTemplateService;
import com.zaltadex.iwc.alerts.services.AlertGroupService;
import com.zaltadex.iwc.alerts.template.email.AlertEmailTemplate;
import com.zaltadex.iwc.contacts.Contact;
import com.zaltadex.iwc.contacts.ContactGroup;
import com.zaltadex.iwc.contacts.ContactManagementService;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.properties.DatabaseCustomPropertiesService;
import com.zaltadex.iwc.mail.MailService;
import com.zaltadex.iwc.mail.message.freemarker.EmailConstructorService;
import com.zaltadex.iwc.mail.message.freemarker.FreeMarkerMailMessage;
import com.zaltadex.iwc.mail.message.freemarker.model.FreeMarkerContextUtils;
import com.zaltadex.iwc.metrics.domain.AlertableMetric;
import com.zaltadex.iwc.metrics.service.AlertableMetricsProvider;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.search.SQLSearchType;
import com.zaltadex.iwc.search.SearchResult;
import com.zaltadex.iwc.search.SearchResults;
import com.zaltadex.iwc.search.SearchScope;
import com.zaltadex.iwc.services.SearchService;
import com.zaltadex.iwc.services.alerts.AlertManagementService;
import com.zaltadex.iwc.services.alerts.AlertTemplateService;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.utils.NumberUtils;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.zaltadex.iwc.web.controller.AbstractRepoController;
import com.zaltadex.iwc.web.view.SqlSecurityView;
import com.telletix.dpa.rules.RuleAssignmentService;
import com.telletix.dpa.rules.RuleEvaluationContextFactoryImpl;
import com.telletix.dpa.rules.RuleEvaluationService;
import com.telletix.dpa.rules.RuleManagementService;
import com.telletix.dpa.rules.domain.EvaluationResult;
import com.telletix.dpa.rules.domain.Rule;
import com.telletix.dpa.rules.domain.RuleAssignableEntityType;
import com.telletix.dpa.rules.domain.RuleDefinitionValidationException;
import com.telletix.dpa.rules.domain.RuleSyntaxValidationException;
import com.telletix.dpa.rules.domain.RuleValidationException;
import com.telletix.dpa.rules.domain.UsedProperties;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.util.HtmlUtils;

/**
 * Spring MVC controller built on AbstractRepoController. Each request works on the repository
 * returned by getRepository(). All collaborators arrive through setters, and the only per-instance
 * objects are those services and securityView, so no request state is kept between calls.
 */
public class AlertController extends AbstractRepoController {

    /**
     * The FUNCTION_ constants are the values of the "f" request parameter that handleRequest
     * branches on. Several of them also start their own AJAX responses, for example "ada", "agat",
     * "asp" and "asai".
     */
    private static final String FUNCTION_LIST_ALERTS = "l";

    private static final String FUNCTION_CREATE_ALERT_PAGE = "cap";
    private static final String FUNCTION_EDIT_ALERT_PAGE = "eap";
    private static final String FUNCTION_AJAX_SAVE_ALERT_INFO = "asai";
    private static final String FUNCTION_AJAX_GET_ALERT_TEMPLATES = "agat";
    private static final String FUNCTION_AJAX_DELETE_ALERT = "ada";
    private static final String FUNCTION_AJAX_SEARCH_PARAMETERS = "asp";
    private static final String FUNCTION_AJAX_TEST_ALERT = "ata";
    private static final String FUNCTION_AJAX_VALIDATE_DATABASE = "avd";
    private static final String FUNCTION_PREVIEW_EMAIL_TEMPLATE = "pet";
    /**
     * The "emailTemplate" form value that means no custom email template. handleSaveAlert turns it
     * into id 0, and extractManagedAlert leaves the alert's email template id unset for it.
     */
    private static final String DEFAULT_EMAIL_TEMPLATE = "default";

    /**
     * The upper-case keys are names of template user parameters that point to a searchable
     * database dimension. The matching _LABEL strings are the text shown in field labels and in
     * "does not exist" error messages.
     */
    private static final String HASH = "HASH";
    private static final String HASH_LABEL = "SQL Hash";
    private static final String EVENT = "EVENT";
    private static final String EVENT_LABEL = "Wait Event";
    private static final String PROGRAM = "PROGRAM";
    private static final String PROGRAM_LABEL = "Program";
    private static final String DBUSER = "DBUSER";
    private static final String DBUSER_LABEL = "Database User";
    private static final String OSUSER = "OSUSER";
    private static final String OSUSER_LABEL = "OS User";
    private static final String MACHINE = "MACHINE";
    private static final String MACHINE_LABEL = "Machine";
    private static final String DATABASE = "DATABASE";
    private static final String DATABASE_LABEL = "Database";
    private static final String OPERATION = "OPERATION";
    private static final String OPERATION_LABEL = "Operation";

    /**
     * WAIT_INSTRUMENT is one more searchable dimension and follows the same key and label pattern
     * as the entries above.
     */
    private static final String WAIT_INSTRUMENT = "WAIT_INSTRUMENT";
    private static final String WAIT_INSTRUMENT_LABEL =  "Wait Instrument";

    /**
     * Alert parameter that handleTestAlert overrides with the request's "deltaTime" value, and
     * whose template value setupTemplate exposes as "systemParamDelta".
     */
    public static final String SYSTEM_PARAM_DELTA = "TEST_TIME_DELTA";

    /**
     * Maps a parameter name to its label. It also decides two things elsewhere: a parameter named
     * here gets a Search button, and it is never rendered as a textarea, even when its field
     * length is over 50.
     */
    private static final Map<String, String> PARAMETER_TYPE = new HashMap<>();

    /**
     * Maps a parameter name to the DataDimension used for lookups and existence checks. It has the
     * same nine keys as PARAMETER_TYPE, and both maps are only read once the static blocks have
     * run.
     */
    private static final Map<String, DataDimension> DATABASE_DIMENSION = new HashMap<>();

    /**
     * Whole-name match of one or more whitespace characters, ASCII letters, digits, underscore,
     * period, dash or slash. "CPU Load/db-1" passes; "Load%" and the empty string fail because of
     * the class and the "+".
     */
    private static final Pattern SINGLE_BYTE_ALERT_NAME_PATTERN = Pattern.compile("^[\\sA-Za-z0-9_.\\-/]+$");

    /**
     * Whole-name match that accepts any characters except backslash, apostrophe and double quote.
     * It also matches the empty string, because the pattern uses "*".
     */
    private static final Pattern MULTI_BYTE_ALERT_NAME_PATTERN = Pattern.compile("^[^\\\\'\"]*$");

    /**
     * The view returned instead of saving or testing when a custom-template alert lacks an
     * acceptable SQL security status.
     */
    private final View securityView = new SqlSecurityView();

    static {
        // Label lookup table, filled once at class load.
        PARAMETER_TYPE.put(HASH, HASH_LABEL);
        PARAMETER_TYPE.put(EVENT, EVENT_LABEL);
        PARAMETER_TYPE.put(PROGRAM, PROGRAM_LABEL);
        PARAMETER_TYPE.put(DBUSER, DBUSER_LABEL);
        PARAMETER_TYPE.put(OSUSER, OSUSER_LABEL);
        PARAMETER_TYPE.put(MACHINE, MACHINE_LABEL);
        PARAMETER_TYPE.put(DATABASE, DATABASE_LABEL);
        PARAMETER_TYPE.put(OPERATION, OPERATION_LABEL);
        PARAMETER_TYPE.put(WAIT_INSTRUMENT, WAIT_INSTRUMENT_LABEL);
    }

    static {
        // Dimension lookup table, keyed exactly like PARAMETER_TYPE so that one name resolves both
        // a label and a search dimension.
        DATABASE_DIMENSION.put(HASH, DataDimension.SQL);
        DATABASE_DIMENSION.put(EVENT, DataDimension.WAIT);
        DATABASE_DIMENSION.put(PROGRAM, DataDimension.PROGRAM);
        DATABASE_DIMENSION.put(DBUSER, DataDimension.DBUSER);
        DATABASE_DIMENSION.put(OSUSER, DataDimension.OSUSER);
        DATABASE_DIMENSION.put(MACHINE, DataDimension.MACHINE);
        DATABASE_DIMENSION.put(DATABASE, DataDimension.DATABASE);
        DATABASE_DIMENSION.put(OPERATION, DataDimension.OPERATION);
        DATABASE_DIMENSION.put(WAIT_INSTRUMENT, DataDimension.WAIT_INSTRUMENT);
    }

    /**
     * Injected collaborators. None is set in a constructor, so each stays null until its setter
     * runs, and handleRequest uses them without null checks.
     */
    private ContactManagementService contactManagementService;
    private AlertManagementService alertManagementService;
    private AlertManager alertManager;
    private AlertTemplateService alertTemplateService;
    private SearchService searchService;
    private AlertGroupService alertGroupService;
    private AlertableMetricsProvider alertMetricsProvider;
    private MailService mailService;
    private AlertEmailTemplateService alertEmailTemplateService;
    private EmailConstructorService emailConstructorService;
    private DatabaseCustomPropertiesService databaseCustomPropertiesService;

    /**
     * Rule services: management loads a rule by id, evaluation parses and runs a rule expression
     * over database ids, and assignment links a rule to an alert id.
     */
    private RuleManagementService ruleManagementService;
    private RuleEvaluationService ruleEvaluationService;
    private RuleAssignmentService ruleAssignmentService;

    /**
     * Setter injection point. This setter and the others below only store the reference.
     */
    public void setEmailConstructorService(final EmailConstructorService emailConstructorService) {
        this.emailConstructorService = emailConstructorService;
    }

    public void setContactManagementService(final ContactManagementService contactManagementService) {
        this.contactManagementService = contactManagementService;
    }

    public void setAlertGroupService(final AlertGroupService alertGroupService) {
        this.alertGroupService = alertGroupService;
    }

    public void setAlertMetricsProvider(final AlertableMetricsProvider alertMetricService) {
        this.alertMetricsProvider = alertMetricService;
    }

    public void setMailService(final MailService mailService) {
        this.mailService = mailService;
    }

    public void setAlertEmailTemplateService(final AlertEmailTemplateService alertEmailTemplateService) {
        this.alertEmailTemplateService = alertEmailTemplateService;
    }

    public void setDatabaseCustomPropertiesService(DatabaseCustomPropertiesService databaseCustomPropertiesService) {
        this.databaseCustomPropertiesService = databaseCustomPropertiesService;
    }

    public void setRuleManagementService(RuleManagementService ruleManagementService) {
        this.ruleManagementService = ruleManagementService;
    }

    public void setRuleEvaluationService(final RuleEvaluationService ruleEvaluationService) {
        this.ruleEvaluationService = ruleEvaluationService;
    }

    public void setRuleAssignmentService(final RuleAssignmentService ruleAssignmentService) {
        this.ruleAssignmentService = ruleAssignmentService;
    }

    /**
     * Entry point for every alert request. It first checks the user, user-manager-only
     * repositories and licence overallocation, then fills the shared model entries, rejects
     * non-POST calls to mutating functions, and dispatches on "f". Page branches return a view.
     * AJAX branches write their own body and return null, so no view is rendered.
     */
    @Override
    public ModelAndView handleRequest(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        // Without a logged-in user, nothing else is looked up and the no-user view is returned.
        IgniteUserDetails user = getIgniteUserDetails();
        if (user == null) {
            return getNoUserModelAndView();
        }

        Repository repository = getRepository();
        // "f" selects the operation; the branches below compare it against the FUNCTION_
        // constants.
        String function = request.getParameter("f");

        // The model map from the base class also receives the repository, so every view rendered
        // below can read it as "repo".
        Map<String, Object> model = getModelMap(request, response);
        model.put("repo", repository);

        //Can't access alert screens.
        if (repository.isUserManagerOnly()) {
            // User-manager-only repositories get a generic error page, before any alert data is
            // loaded.
            model.put("error_title", getMessage("main.error.title"));
            model.put("error_desc", "You do not have permission to view alerts.");
            return new ModelAndView("error", model);
        }

        // Licence overallocation blocks every alert function, AJAX ones included, with the error
        // view.
        if (getLicenseStateService().getLicenseOverallocationExists()) {
            setOverallocationMessage(getMessage("main.error.title"), model);
            return new ModelAndView("error", model);
        }

        // Permission flags and the mail server display text are shared by every view rendered
        // later in this method.
        model.put("canViewAlerts", repository.userCanViewAlerts());
        model.put("canManageAlerts", repository.userCanManageAlerts());
        model.put("smtpInfo", this.mailService.getMailServerDisplay());

        // Save, delete, test and preview change or execute something, so a non-POST request for
        // them gets methodNotAllowed. All other functions accept any HTTP method.
        if (StringUtils.isNotEmpty(function) && !isPost(request)) {
            switch (function) {
                case FUNCTION_AJAX_SAVE_ALERT_INFO:
                case FUNCTION_AJAX_DELETE_ALERT:
                case FUNCTION_AJAX_TEST_ALERT:
                case FUNCTION_PREVIEW_EMAIL_TEMPLATE:
                    return methodNotAllowed(response, model);
                default:
                    break;
            }
        }

        // List page. Wait, resource and DBA templates are loaded only in PERFORMANCE product mode;
        // custom templates are always loaded.
        if (function.equals(FUNCTION_LIST_ALERTS)) {
            if (getProductMode(request, repository) == IgniteProduct.PERFORMANCE) {
                model.put("waitTemplates", this.alertTemplateService.getAllTemplatesForCategory(CategoryType.WAIT));
                model.put("resourceTemplates", this.alertTemplateService.getAllTemplatesForCategory(CategoryType.RESOURCE));
                model.put("dbaTemplates", this.alertTemplateService.getAllTemplatesForCategory(CategoryType.DBA));
            }

            model.put("alertEmailTemplates", this.alertTemplateService.getAllTemplatesForCategory(CategoryType.CUSTOM));

            // Alerts are fetched for the current repository only. When none exist the "alerts" key
            // is left out of the model.
            Alert[] alerts = this.alertManagementService.getAlerts(repository);

            if (alerts.length > 0) {
                // Disabled alerts sort before enabled ones: the comparator returns 1 when only
                // alert1 is enabled. Arrays.sort on objects is stable, so [E1, D1, E2, D2] becomes
                // [D1, D2, E1, E2], and each group keeps the service's order.
                Arrays.sort(alerts, (alert1, alert2) -> {
                    boolean l1Enabled = alert1.isEnabled();
                    if (l1Enabled == alert2.isEnabled()) {
                        return 0;
                    }
                    return l1Enabled ? 1 : -1;
                });
                model.put("alerts", alerts);
            }

            // The model is wrapped under the single key "model" here, unlike the error views,
            // which take the map directly.
            return new ModelAndView("alertManagement", "model", model);
        } else if (function.equals(FUNCTION_CREATE_ALERT_PAGE) || function.equals(FUNCTION_EDIT_ALERT_PAGE)) {

            // Custom-template alerts, detected through alertId or templateId, show a configuration
            // hint when SQL authentication is disabled. The page is still rendered.
            if (isCustomAlert(request, repository)) {
                SQLSecurityStatus status = getSqlSecurityStatus(request, model);
                if (status == SQLSecurityStatus.AUTHENTICATION_DISABLED) {
                    model.put("sqlSecurityDisabled", "1");
                    String sqlSecurityMessage = getMessage("sqlauth.msg.config", new Object[]{getMessage("sqlauth.msg.filePath")});
                    model.put("sqlSecurityMessage", sqlSecurityMessage);
                }
            }
            if (function.equals(FUNCTION_CREATE_ALERT_PAGE)) {
                // Creating an alert needs manage permission and a repository that is not in demo
                // mode; otherwise an error page names the user.
                if (!repository.userCanManageAlerts() || repository.isDemoMode()) {
                    String message = "The user \"" + user.getUsername() + "\" does not have sufficient privileges to create alerts.";
                    logger.info(message);
                    model.put("error_title", getMessage("database.error.title"));
                    model.put("error_desc", message);
                    return new ModelAndView("error", model);
                }

                // The new alert is built from the template given by "templateId".
                String templateId = request.getParameter("templateId");
                AlertTemplate template = this.alertTemplateService.getTemplateForId(templateId);

                setupTemplate(template, model);
                // Templates without an execution interval default to 10, which the page shows as
                // the initial frequency.
                Integer defaultExecutionInterval = template.getExecutionInterval() != null ? template.getExecutionInterval() : 10;
                model.put("alertName", template.getName());
                model.put("alertEnabled", "true");
                model.put("alertFrequency", defaultExecutionInterval);
                model.put("isAlertDataCollection", template.isSupportDataCollection() ? "true" : "false");

                // The create page offers every repository database, selects none, and always
                // allows edits.
                generateDatabaseHTML(repository, null, template, model, repository.getDatabases(), true);
                generateParameterHTML(template, model, null, true);
                // Level controls are editable only for templates that do not support data
                // collection, and the create page passes no existing levels.
                generateLevelHTML(repository, null, template, model, null, !template.isSupportDataCollection());
                // Only a repository administrator can preload a rule, through a "ruleId" request
                // parameter. Otherwise no rule is shown.
                addRuleToModel(repository, model, getRuleIdForAdministrator(repository, request).orElse(null));
                return new ModelAndView("alertEdit", "model", model);
            } else { //EDIT ALERT PAGE
                // Edit page. An unknown alertId still renders alertEdit, but only with the shared
                // model entries.
                String id = request.getParameter("alertId");
                Alert alert = this.alertManagementService.getAlert(repository, id);
                if (alert != null) {
                    model.put("alert", alert);
                    model.put("alertId", alert.getId());
                    model.put("alertName", alert.getName());
                    model.put("alertComment", alert.getAlertComment());
                    model.put("alertEnabled", alert.isEnabled() ? "true" : "false");
                    model.put("isAlertDataCollection", alert.getTemplate().isSupportDataCollection() ? "true" : "false");
                    // Alert ids are numeric strings here; parseInt throws NumberFormatException
                    // for anything else.
                    final int intAlertId = Integer.parseInt(alert.getId());

                    // Rule precedence: an administrator's request "ruleId" wins; otherwise the
                    // rule assigned to this alert is used. orElseGet queries the assignment
                    // service only when no request rule exists. hasRule is true only when a rule
                    // loaded and its details reached the model.
                    boolean hasRule = addRuleToModel(repository, model, getRuleIdForAdministrator(repository, request).orElseGet(() -> ruleAssignmentService.getRuleIdForEntity(intAlertId, RuleAssignableEntityType.ALERT)));

                    model.put("alertComment", alert.getAlertComment());
                    model.put("alertEnabled", alert.isEnabled() ? "true" : "false");

                    //set intervals
                    if ((alert.getFrequency() % (24 * 60)) == 0) {
                        // Frequency is stored in minutes and shown in the largest unit that
                        // divides it evenly. 2880 becomes "2" days, 120 becomes "2" hours and 90
                        // stays "90" minutes; 0 lands in this days branch as "0".
                        model.put("alertFrequency", Integer.toString(alert.getFrequency() / (24 * 60)));
                        model.put("alertIntervalType", "days");
                    } else {
                        if ((alert.getFrequency() % 60) == 0) {
                            model.put("alertFrequency", Integer.toString(alert.getFrequency() / 60));
                            model.put("alertIntervalType", "hours");
                        } else {
                            model.put("alertFrequency", Integer.toString(alert.getFrequency()));
                            model.put("alertIntervalType", "minutes");
                        }
                    }

                    // The template is looked up again by the alert's template id, because
                    // setupTemplate and the HTML builders need the full AlertTemplate.
                    AlertTemplate template = this.alertTemplateService.getTemplateForId(alert.getTemplate().getTemplateId());
                    setupTemplate(template, model);

                    // returnTo is passed to the page only when present and non-empty.
                    String returnTo = request.getParameter("returnTo");
                    if (returnTo != null && !returnTo.isEmpty()) {
                        model.put("returnTo", returnTo);
                    }

                    // Databases the alert reaches through alert groups are encoded as id "!99"
                    // name, joined by "|99". For example, databases 3 "prod" and 7 "test" give
                    // "3!99prod|997!99test".
                    List<MonitoredDatabase> dbsFromAlertGroups = this.alertGroupService.getDatabasesInAlertGroupsForAlert(repository, alert.getId());
                    StringBuilder alertGroupDbStr = new StringBuilder();
                    String delimiter = "";
                    for (MonitoredDatabase db : dbsFromAlertGroups) {
                        alertGroupDbStr.append(delimiter).append(db.getId()).append("!99").append(db.getName());
                        delimiter = "|99";
                    }
                    model.put("dbsFromGroups", alertGroupDbStr.toString());
                    // Every repository database is offered, whether linked explicitly or through
                    // groups.
                    MonitoredDatabase[] dbs = repository.getDatabases();

                    // Retrieve the current user's privileges and if they are a member of a rule
                    boolean allowEdits = (repository.getIsRepositoryAdministrator() || !hasRule)
                            && alert.getUserCanManageAlert()
                            && !repository.isDemoMode();
                    // Edits need all three conditions: the user is an administrator or the alert
                    // is not rule-managed, the user may manage this alert, and the repository is
                    // not in demo mode. A non-administrator viewing a rule-managed alert therefore
                    // gets a read-only page.
                    generateDatabaseHTML(repository, alert, template, model, dbs, allowEdits);
                    generateParameterHTML(template, model, alert.getUserParameters(), allowEdits);
                    generateLevelHTML(repository, alert, template, model, alert.getLevels(), allowEdits);
                }

                return new ModelAndView("alertEdit", "model", model);
            }
        } else if (function.equals(FUNCTION_AJAX_SAVE_ALERT_INFO)) {
            // Saving a custom-template alert requires SQL security to be AUTHENTICATED or
            // AUTHENTICATION_DISABLED; any other status renders securityView instead.
            if (isCustomAlert(request, repository)) {
                SQLSecurityStatus status = getSqlSecurityStatus(request, model);
                if ((status != SQLSecurityStatus.AUTHENTICATED) && (status != SQLSecurityStatus.AUTHENTICATION_DISABLED)) {
                    return new ModelAndView(this.securityView, model);
                }
            }

            // Validation, persistence, rule assignment and the response text are all handled in
            // handleSaveAlert.
            return handleSaveAlert(request, response, repository);
        } else if (function.equals(FUNCTION_AJAX_DELETE_ALERT)) {
            // Delete answers "ada|99true" on success. Any RuntimeException from the service is
            // reported as "err|99" followed by its message.
            try {
                String id = request.getParameter("alertId");
                this.alertManagementService.deleteAlert(repository, id);

                PrintWriter out = getUtf8PrintWriter(response);
                out.write("ada"); //function
                out.write("|99");
                out.write("true");
            } catch (RuntimeException e) {
                PrintWriter out = getUtf8PrintWriter(response);
                out.write("err"); //failure
                out.write("|99");
                out.write(e.getMessage());
                out.flush();
            }

            // Returning null tells Spring the response is already written.
            return null;
        } else if (function.equals(FUNCTION_AJAX_GET_ALERT_TEMPLATES)) {
            // "acat" is converted to a CategoryType by its key, and the matching templates are
            // listed.
            String acat = request.getParameter("acat"); //alert category
            CategoryType category = CategoryType.getEnumByKey(acat);
            List<AlertTemplate> templates = this.alertTemplateService.getAllTemplatesForCategory(category);
            PrintWriter out = getUtf8PrintWriter(response);
            out.write("agat"); //function
            // Each template adds "|99name!99id!99description" after "agat". A null list produces
            // just "agat".
            if (templates != null) {
                for (AlertTemplate template : templates) {
                    out.write("|99");
                    out.write(template.getName());
                    out.write("!99");
                    out.write(template.getTemplateId());
                    out.write("!99");
                    out.write(template.getDescription());
                }
            }

            return null;
        } else if (function.equals(FUNCTION_AJAX_SEARCH_PARAMETERS)) {
            // Parameter search. "type" is one of the PARAMETER_TYPE keys, and the database comes
            // from the "databaseId" parameter.
            MonitoredDatabase database = repository.getDatabaseById(getDatabaseId(request, "databaseId"));
            String type = request.getParameter("type");
            String paramSearch = request.getParameter("paramSearch");
            // "searchByWait" equal to "1" is passed to the SQL search as its alert flag; it is
            // used only for HASH searches.
            boolean isAlert = "1".equals(request.getParameter("searchByWait"));
            SearchResults results;
            // SQL hashes use the dedicated SQL search with the numeric "sqlSearchType". Every
            // other type is mapped through DATABASE_DIMENSION to a generic lookup search.
            if (type.equals(HASH)) {
                SQLSearchType searchType = SQLSearchType.fromInt(Integer.parseInt(request.getParameter("sqlSearchType")));
                results = this.searchService.searchForSQL(database, paramSearch, searchType, SearchScope.LOOKUP, isAlert);
            } else {
                results = this.searchService.search(database, DATABASE_DIMENSION.get(type), paramSearch, SearchScope.LOOKUP);
            }

            List<SearchResult> searchResults = results.getSearchResults();
            PrintWriter out = getUtf8PrintWriter(response);
            // Response format: "asp!99<legend>" then "|99<key>!99<label>" per result. An empty
            // result set gives "asp|99null".
            out.write("asp"); //function
            if (!searchResults.isEmpty()) {
                SearchHelper searchHelper = new SearchHelper(searchResults);
                out.write("!99");
                out.write(searchHelper.getLegend());

                // For HASH the key is the result id and the label is its SQL text; for other types
                // the name serves as both key and label.
                for (SearchResult sr : searchResults) {
                    out.write("|99");
                    if (type.equals(HASH)) {
                        out.write(sr.getId());
                    } else {
                        out.write(sr.getName());
                    }

                    out.write("!99");
                    out.write(sr.getName());  //We need to write the SQL regardless of alert or results if this is an hash.
                    // A hash label gets " - " and the formatted wait time only when waitTime is
                    // not negative, so -1 means no wait value.
                    if (type.equals(HASH) && sr.getWaitTime() > -1) {
                        out.write(" - " + searchHelper.getFormattedWait(sr.getWaitTime()));
                    }
                }
            } else {
                out.write("|99");
                out.write("null");
            }
            return null;
        } else if (function.equals(FUNCTION_AJAX_TEST_ALERT)) {

            if (isCustomAlert(request, repository)) {
                SQLSecurityStatus status = getSqlSecurityStatus(request, model);
                if ((status != SQLSecurityStatus.AUTHENTICATED) && (status != SQLSecurityStatus.AUTHENTICATION_DISABLED)) {
                    return new ModelAndView(this.securityView, model);
                }
            }

            return handleTestAlert(request, response, repository);
        } else if (function.equals(FUNCTION_AJAX_VALIDATE_DATABASE)) {
            // Checks whether the user may see performance data on one database, and echoes back
            // the client's element id so the page knows which field to update.
            Integer dbId = tryParseInt(request.getParameter("databaseId"));
            String elemId = request.getParameter("type");

            MonitoredDatabase database = repository.getDatabaseById(dbId);
            boolean userCanViewPD = database.getUserCanViewPerformanceData();
            // Both echoed values are HTML-escaped before being written, because the client inserts
            // them into the page.
            elemId = HtmlUtils.htmlEscape(elemId);
            String dbIdStr = HtmlUtils.htmlEscape(dbId.toString());

            // Response: "success|99<type>|99<true or false>|99<database id>".
            PrintWriter out = getUtf8PrintWriter(response);
            out.write("success");
            out.write("|99");
            out.write(elemId);
            out.write("|99");
            out.write(Boolean.toString(userCanViewPD));
            out.write("|99");
            out.write(dbIdStr);
            out.flush();
            return null;
        } else if (function.equals(FUNCTION_PREVIEW_EMAIL_TEMPLATE)) {
            // Preview renders a full view rather than writing raw text.
            return handlePreviewEmailTemplate(request, response, repository, model);
        }

        // An unrecognised function writes nothing and renders no view.
        return null;
    }

    /**
     * Fills the model with the rule's id, name and display expression, then previews which
     * databases the rule would select. It first extracts the properties the expression uses,
     * builds an evaluation context from aggregated custom properties and database properties, and
     * then evaluates the expression over every repository database. A syntax error at either step
     * sets ruleHasSyntacticErrors and returns early, leaving the database and semantic-error
     * entries unset.
     */
    private void addRuleInformationToModel(
            final Repository repository,
            final Map<String, Object> model,
            final Rule rule
    ) throws RepositoryNotAccessibleException, RepositoryAccessException {
        final Optional<String> errorKey = Optional.empty();
        model.put("ruleId", rule.getId());
        model.put("ruleName", rule.getName());
        // Apostrophes are unescaped only for display; parsing and evaluation below use the stored
        // expression unchanged.
        model.put("ruleExpression", StringUtils.unescapeApostrophe(rule.getRuleExpression()));

        final UsedProperties usedProperties;

        // The properties used by the expression decide which custom and database properties are
        // loaded into the evaluation context.
        try {
            usedProperties = ruleEvaluationService.getUsedProperties(rule.getRuleExpression());
        } catch (RuleSyntaxValidationException e) {
            model.put("ruleHasSyntacticErrors", true);
            return;
        }

        final RuleEvaluationContextFactoryImpl contextImpl = new RuleEvaluationContextFactoryImpl(
                repository,
                databaseCustomPropertiesService.getAggregatedProperties(usedProperties.getCustomProps(), repository),
                usedProperties.getDbProps()
        );

        // Candidate ids are every database in getRepository(), not only those the alert currently
        // uses.
        final List<Integer> databaseIds = Arrays
                .stream(getRepository().getDatabases())
                .map(MonitoredDatabase::getId)
                .collect(Collectors.toList());
        final EvaluationResult result;

        try {
            result = ruleEvaluationService.eval(rule.getRuleExpression(), databaseIds, contextImpl);
        } catch (RuleSyntaxValidationException e) {
            model.put("ruleHasSyntacticErrors", true);
            return;
        }

        // Matching ids are joined with commas for the page; for example, ids 3 and 7 give "3,7".
        model.put("ruleSelectedDatabaseIds", result
                .getMatchingDbIds()
                .stream()
                .map(String::valueOf)
                .collect(Collectors.joining(","))
        );

        // True when evaluation reported at least one semantic error.
        model.put("ruleHasSemanticErrors", result
                .getSemanticErrors()
                .stream()
                .findAny()
                .isPresent()
        );
    }

    /**
     * True only when a template can be resolved and its category is CUSTOM. A missing id, an
     * unknown alert or an unknown template all give false.
     */
    private boolean isCustomAlert(HttpServletRequest request, Repository repository) {
        String templateId = getTemplateId(request, repository);
        if (templateId != null) {
            AlertTemplateView template = this.alertTemplateService.getTemplateForId(templateId);
            if (template != null) {
                return template.getCategory() == CategoryType.CUSTOM;
            }
        }
        return false;
    }

    /**
     * Resolves the template id from an existing alert when "alertId" is sent, otherwise from
     * "templateId".
     */
    private String getTemplateId(HttpServletRequest request, Repository repository) {
        String alertId = request.getParameter("alertId");
        // When "alertId" is present it takes priority: an unknown alert yields null even if
        // "templateId" was also sent.
        if (alertId != null) {
            Alert alert = this.alertManagementService.getAlert(repository, alertId);
            if (alert != null) {
                return alert.getTemplate().getTemplateId();
            } else {
                return null;
            }
        } else {
            return request.getParameter("templateId");
        }
    }

    /**
     * Renders an email preview for one database of the alert being edited. The alert is built in
     * test mode, so the name-uniqueness check is skipped. The database alert's last-run time is
     * stamped with now, and the FreeMarker subject and body are produced from a context built from
     * the request parameters and that database's custom property values. Recipients are resolved
     * from the severity's contact fields.
     */
    private ModelAndView handlePreviewEmailTemplate(HttpServletRequest request, HttpServletResponse response, Repository repository, Map<String, Object> model) throws IOException, TemplateException {
        // A null result means extractManagedAlert has already written an "err" response, so
        // nothing more is written.
        ManagedAlert alert = extractManagedAlert(request, response, repository, true);
        if (alert == null) {
            return null;
        }
        // The "database" parameter chooses which of the alert's database alerts the preview uses.
        DatabaseAlert databaseAlert = alert.getDatabaseAlert(getDatabaseId(request, "database"));

        // The same instant feeds both the last-run value and the displayed execution time, so the
        // two always agree.
        ZonedDateTime now = ZonedDateTime.now();
        long lastRunInMillis = DateTimeUtils.zdtToMillis(now);
        databaseAlert.setLastRun(lastRunInMillis);

        final List propertiesValues = databaseCustomPropertiesService.getPropertiesValues(databaseAlert.getDatabaseId().intValue());

        // The final false argument is passed through to previewFreemarkerMailMessage unchanged.
        FreeMarkerMailMessage message = this
                .emailConstructorService
                .previewFreemarkerMailMessage(
                        databaseAlert,
                        FreeMarkerContextUtils.getPreviewContextFromParameters(request.getParameterMap(), databaseAlert, propertiesValues),
                        false
                );

        // Alert, database and template names shown in the preview come straight from the request,
        // not from stored data.
        model.put("alertName", request.getParameter("alertName"));
        model.put("databaseName", request.getParameter("databaseName"));
        model.put("emailTemplateName", request.getParameter("emailTemplateName"));
        model.put("emailTemplateSubject", message.getSubject());
        model.put("emailTemplateBody", message.getText());
        // Shows day, full month name, year, 24-hour time and zone, using the server's default
        // locale for the month name.
        model.put("executionTime", now.format(DateTimeFormatter.ofPattern("dd MMMM yyyy HH:mm:ss z")));

        String contactStr = "";
        String contactId = "";

        // The severity selects the pair of form fields holding the recipient's display text and
        // id; for example, "HIGH" reads highContact and highContactId. Any other value leaves both
        // strings empty.
        switch (request.getParameter("severity")) {
            case "HIGH":
                contactStr = request.getParameter("highContact");
                contactId = request.getParameter("highContactId");
                break;
            case "MEDIUM":
                contactStr = request.getParameter("mediumContact");
                contactId = request.getParameter("mediumContactId");
                break;
            case "LOW":
                contactStr = request.getParameter("lowContact");
                contactId = request.getParameter("lowContactId");
                break;
            case "INFO":
                contactStr = request.getParameter("infoContact");
                contactId = request.getParameter("infoContactId");
                break;
            case "NORMAL":
                contactStr = request.getParameter("normalContact");
                contactId = request.getParameter("normalContactId");
                break;
            case "BROKEN":
                contactStr = request.getParameter("brokenContact");
                contactId = request.getParameter("brokenContactId");
                break;
        }

        String[] email = null;
        // Email addresses are looked up only when a recipient was chosen; otherwise the model
        // holds null for "email".
        if (!StringUtils.isEmpty(contactStr)) {
            email = this.contactManagementService.getContactEmails(new String[]{contactId}, true);
        }

        model.put("email", email);
        model.put("contact", contactStr);

        return new ModelAndView("emailTemplatePreview", model);
    }

    /**
     * Runs the alert once through AlertManager and returns the results as text. Format:
     * "success|99<warning>|99" then one row per database, or per parameter result, joined by
     * "|99". Each row has fields separated by "!99": full database name, shortened name, status,
     * value, description. AlertTestException becomes "err|99<message>"; other exceptions are not
     * caught here.
     */
    private ModelAndView handleTestAlert(HttpServletRequest request, HttpServletResponse response, Repository repository) throws IOException {
        String responseMessage = "";

        // Maximum length of the shortened database name shown in the results table; the full name
        // is sent separately for the tooltip.
        final int AVG_ALERT_ELIPSIS_LENGTH = 25;

        // Test mode skips the duplicate-name check, so an alert can be tested under a name that
        // already exists.
        ManagedAlert alert = extractManagedAlert(request, response, repository, true);
        String timeInterval = request.getParameter("deltaTime");

        if (alert == null) {
            return null;
        }

        // A non-empty "deltaTime" replaces the test time window for database alerts that define
        // TEST_TIME_DELTA.
        if (StringUtils.isNotEmpty(timeInterval)) {
            setDeltaTimeToAlert(timeInterval, alert);
        }
        try {
            AlertTestResult[] results = this.alertManager.testAlert(alert);
            // success turns false when any database returns BROKEN, except when that database is
            // unlicensed. Units are appended only while success is still true, so rows after the
            // first broken one show values without units.
            boolean success = true;
            StringBuilder strBldrSuccTail = new StringBuilder();
            strBldrSuccTail.append("success");
            strBldrSuccTail.append("|99");

            StringBuilder strBldrResTable = new StringBuilder();
            // Database rows are joined by "|99" in the check after the branches, so no trailing
            // separator is written.
            for (int i = 0; i < results.length; i++) {
                DatabaseAlert dbAlert = results[i].getDatabaseAlert();
                // An alert with several results per database writes one row per parameter result,
                // each repeating the database name.
                if (dbAlert.getAlertReturnsMultipleResults()) {
                    AlertResult[] paramResults = dbAlert.getParameterResults();
                    if (paramResults != null) {
                        for (int y = 0; y < paramResults.length; y++) {
                            // Database names are HTML-escaped because the client inserts both name
                            // fields into markup.
                            strBldrResTable.append(StringEscapeUtils.escapeHtml(dbAlert.getDatabaseName()));
                            strBldrResTable.append("!99"); //this is stored behind scences, but pulled for a tool tip and must be escaped as well.

                            strBldrResTable.append(StringEscapeUtils.escapeHtml(StringUtils.ellipsis(dbAlert.getDatabaseName(), AVG_ALERT_ELIPSIS_LENGTH)));
                            strBldrResTable.append("!99");

                            strBldrResTable.append(paramResults[y].getStatus()); //we control this one.
                            strBldrResTable.append("!99");
                            strBldrResTable.append(StringEscapeUtils.escapeHtml(paramResults[y].getParameterName()));
                            // For numeric results the parameter name and the value share one
                            // field, separated by "<br>", with units after the value.
                            if (dbAlert.getResultType() == AlertResultType.NUMBER) {
                                strBldrResTable.append("<br>");
                                strBldrResTable.append(StringEscapeUtils.escapeHtml(paramResults[y].getValue()));
                                if (success) {
                                    String escapedUnits = StringEscapeUtils.escapeHtml(dbAlert.getReturnUnits());
                                    if (escapedUnits != null && !escapedUnits.isEmpty()) {
                                        strBldrResTable.append(' ');
                                        strBldrResTable.append(escapedUnits);
                                    }
                                }
                            }
                            // The description field is last in the row; newlines become "<br>"
                            // only after escaping, so the inserted tags survive.
                            strBldrResTable.append("!99");
                            if (paramResults[y].getDescription() != null) {
                                strBldrResTable.append(StringEscapeUtils.escapeHtml(paramResults[y].getDescription()).replaceAll("\n", "<br>"));
                            }
                            // A separator is added only between parameter rows of the same
                            // database; the outer loop separates databases.
                            if (y + 1 < paramResults.length) {
                                strBldrResTable.append("|99");
                            }
                        }
                    } else {
                        // A multi-result alert that produced no parameter results writes a single
                        // row, with an empty value field.
                        if (dbAlert.getStatus() == AlertStatus.BROKEN) {
                            if (!results[i].getDatabaseNotLicensed()) {
                                success = false;
                            }
                        }
                        strBldrResTable.append(StringEscapeUtils.escapeHtml(dbAlert.getDatabaseName()));
                        strBldrResTable.append("!99"); //this is stored behind scences, but pulled for a tool tip

                        strBldrResTable.append(StringEscapeUtils.escapeHtml(StringUtils.ellipsis(dbAlert.getDatabaseName(), AVG_ALERT_ELIPSIS_LENGTH)));
                        strBldrResTable.append("!99");
                        // The status is shown only when the connection worked, the database is
                        // licensed and a status exists; otherwise "NOT RUN" is shown.
                        if (!results[i].getConnectionFailed() && !results[i].getDatabaseNotLicensed() && dbAlert.getStatus() != null) {
                            strBldrResTable.append(dbAlert.getStatus()); //we control this one.
                        } else {
                            strBldrResTable.append("NOT RUN");
                        }
                        strBldrResTable.append("!99");
                        strBldrResTable.append("!99"); //no value to send.
                        // The last field shows the connection error message when the connection
                        // failed, and the result description otherwise.
                        if (results[i].getConnectionFailed()) {
                            if (results[i].getConnectionError() != null) {
                                strBldrResTable.append(StringEscapeUtils.escapeHtml(results[i].getConnectionError().getMessage()));
                            }
                        } else {
                            if (dbAlert.getResultDescription() != null) {
                                strBldrResTable.append(StringEscapeUtils.escapeHtml(dbAlert.getResultDescription()));
                            }
                        }
                    }
                } else { //No Parameter
                    // Single-result alert: one row per database, with the value field filled in.
                    if (dbAlert.getStatus() == AlertStatus.BROKEN) {
                        if (!results[i].getDatabaseNotLicensed()) {
                            success = false;
                        }
                    }
                    strBldrResTable.append(StringEscapeUtils.escapeHtml(dbAlert.getDatabaseName()));
                    strBldrResTable.append("!99"); //this is stored behind scences, but pulled for a tool tip

                    strBldrResTable.append(StringEscapeUtils.escapeHtml(StringUtils.ellipsis(dbAlert.getDatabaseName(), AVG_ALERT_ELIPSIS_LENGTH)));
                    strBldrResTable.append("!99");
                    // The status text comes from getCurrentStatusAsString here, and the licence
                    // check does not look at a null status.
                    if (!results[i].getConnectionFailed() && !results[i].getDatabaseNotLicensed()) {
                        strBldrResTable.append(dbAlert.getCurrentStatusAsString()); //we control this one.
                    } else {
                        strBldrResTable.append("NOT RUN");
                    }
                    strBldrResTable.append("!99");
                    // A null result value leaves the value field empty; units may still follow
                    // when success is true.
                    if (dbAlert.getResultValue() != null) {
                        strBldrResTable.append(StringEscapeUtils.escapeHtml(dbAlert.getResultValue()));
                    }
                    if (success) {
                        String escapedUnits = StringEscapeUtils.escapeHtml(dbAlert.getReturnUnits());
                        if (escapedUnits != null && !escapedUnits.isEmpty()) {
                            strBldrResTable.append(' ');
                            strBldrResTable.append(escapedUnits);
                        }
                    }
                    strBldrResTable.append("!99");
                    if (results[i].getConnectionFailed()) {
                        if (results[i].getConnectionError() != null) {
                            strBldrResTable.append(StringEscapeUtils.escapeHtml(results[i].getConnectionError().getMessage()));
                        }
                    } else {
                        if (dbAlert.getResultDescription() != null) {
                            // Newlines in the escaped description become "<br>" in this branch.
                            strBldrResTable.append(StringEscapeUtils.escapeHtml(dbAlert.getResultDescription()).replaceAll("\n", "<br>"));
                        }
                    }
                }
                if (i + 1 < results.length) {
                    strBldrResTable.append("|99");
                }
            }
            // The warning goes between the two "|99" markers, so a clean run gives
            // "success|99|99<rows>" with an empty message.
            if (!success) {
                strBldrSuccTail.append("The alert executed but errors were detected. Check the results for a BROKEN status for more information.");
            }
            strBldrSuccTail.append("|99");
            // Example: database "prod" with status HIGH, value 95, units "%" and description "ok"
            // gives "success|99|99prod!99prod!99HIGH!9995 %!99ok".
            responseMessage = strBldrSuccTail.toString() + strBldrResTable;
        } catch (AlertTestException e) {
            responseMessage = "err" + "|99" + e.getMessage();
        }

        PrintWriter out = getUtf8PrintWriter(response);
        out.write(responseMessage);
        out.flush();
        return null;
    }

    /**
     * Writes timeInterval, unvalidated, as a user-defined parameter, but only into database alerts
     * whose alert parameters contain TEST_TIME_DELTA; the others are left unchanged.
     */
    private void setDeltaTimeToAlert(String timeInterval, final ManagedAlert alert) {
        for (DatabaseAlert databaseAlert : alert.getDatabaseAlerts()) {
            if (databaseAlert.getAlertParameters().containsKey(SYSTEM_PARAM_DELTA)) {
                databaseAlert.getUserDefinedParameters().put(SYSTEM_PARAM_DELTA, timeInterval);
            }
        }
    }

    /**
     * Saves a posted alert. Steps in order: build it with the duplicate-name check; check the
     * name's characters; check the frequency against the template's limits; save it with its email
     * template; then bring the rule assignment in line. It answers "asai|99<id>" on success. Every
     * RuntimeException raised along the way, including the limit errors thrown here and number
     * parsing failures, becomes "err|99<message>".
     */
    private ModelAndView handleSaveAlert(HttpServletRequest request, HttpServletResponse response, Repository repository) throws IOException {
        PrintWriter out;
        try {
            // A null alert means a duplicate name or a missing parameter value, and the error text
            // is already written.
            ManagedAlert alert = extractManagedAlert(request, response, repository, false);
            if (alert == null) {
                return null;
            }

            Matcher m;
            // The server's character setting chooses between the strict ASCII pattern and the
            // looser multi-byte pattern.
            if (ServerInfoUtils.isUsingDoubleByteCharacters()) {
                m = MULTI_BYTE_ALERT_NAME_PATTERN.matcher(alert.getName());
            } else {
                m = SINGLE_BYTE_ALERT_NAME_PATTERN.matcher(alert.getName());
            }

            if (!m.matches()) {
                // Only the name check sets HTTP 400; the other "err" responses keep the default
                // status.
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                out = getUtf8PrintWriter(response);
                out.write("err");
                out.write("|99");
                out.write("The Alert Name is invalid." + "<br/><br/>");
                if (ServerInfoUtils.isUsingDoubleByteCharacters()) {
                    out.write("Valid characters do not include backslash('\\'), apostrophe(' ' ') or quotation mark(' \" ').");
                } else {
                    out.write("Valid characters are alphanumeric, spaces, underscore('_'), period('.'), forward slash('/') and single dash('-').");
                }
                out.flush();
                return null;
            }

            // Validate the execution interval against the template limits on the back end.
            AlertTemplate alertTemplate = this.alertTemplateService.getTemplateForId(alert.getTemplate().getTemplateId());
            // Limits are in minutes and both are inclusive. For example, with minimum 5 a
            // frequency of 5 passes and 3 throws. A null limit is not checked.
            Integer frequency = alert.getFrequency();
            Integer minInterval = alertTemplate.getMinExecutionInterval();
            Integer maxInterval = alertTemplate.getMaxExecutionInterval();

            if (minInterval != null && frequency < minInterval) {
                throw new RuntimeException("Execution interval can't be less than " + minInterval + " " + getFrequencyUnit(alert));
            }

            if (maxInterval != null && frequency > maxInterval) {
                throw new RuntimeException("Execution interval can't be greater than " + maxInterval + " " + getFrequencyUnit(alert));
            }

            // "default" maps to id 0. Any other value must parse as a long; a missing or
            // non-numeric value throws NumberFormatException, which the catch below reports as
            // "err".
            long emailTemplateId = 0;
            if (!DEFAULT_EMAIL_TEMPLATE.equals(request.getParameter("emailTemplate"))) {
                emailTemplateId = Long.parseLong(request.getParameter("emailTemplate"));
            }
            // The service returns the alert id, for both new and existing alerts. It is used for
            // the rule assignment and echoed in the response.
            String alertId = this.alertManagementService.saveAlert(repository, alert, emailTemplateId);

            // perform rule assignment
            final Integer parsedAlertId = NumberUtils.tryParseInt(alertId);

            // A posted rule is reassigned to this alert. Without one, any earlier assignment is
            // removed, so the alert goes back to its explicit databases.
            if (alert.getRuleId().isPresent()) {
                this.ruleAssignmentService.reassignRule(alert.getRuleId().get(), parsedAlertId, RuleAssignableEntityType.ALERT);
            } else if (ruleAssignmentService.getRuleIdForEntity(parsedAlertId, RuleAssignableEntityType.ALERT) != null) {
                ruleAssignmentService.unassignRule(parsedAlertId, RuleAssignableEntityType.ALERT);
            }

            out = getUtf8PrintWriter(response);
            out.write("asai");
            out.write("|99");
            out.write(alertId);
            out.flush();
            return null;
        } catch (RuntimeException e) {
            // The message is omitted when the exception has none, leaving just "err|99".
            out = getUtf8PrintWriter(response);
            out.write("err"); //failure
            out.write("|99");
            if (e.getMessage() != null) {
                out.write(e.getMessage());
            }
            out.flush();
            return null;
        }
    }

    // Unit of the alert's interval, used in the interval validation messages.
    private String getFrequencyUnit(ManagedAlert alert) {
        // Example: 2880 gives "days", 120 gives "hours" and 45 gives "minutes". Zero is divisible
        // by both, so it gives "days".
        if (alert != null && (alert.getFrequency() % (24 * 60)) == 0) {
            return "days";
        }
        if (alert != null && (alert.getFrequency() % 60) == 0) {
            return "hours";
        }
        return "minutes";
    }

    /**
     * Builds a ManagedAlert from the posted form: id, name, template, email template, enabled
     * flag, frequency, comment, notification trigger, databases or rule, user parameters, and
     * levels chosen by the template's result type. It returns null after writing an "err" response
     * when the name is taken (only if test is false) or when a single-database parameter value
     * cannot be found. Callers must stop without writing anything else in that case.
     */
    private ManagedAlert extractManagedAlert(HttpServletRequest request, HttpServletResponse response, Repository repository, boolean test) throws IOException {
        ManagedAlert alert = new ManagedAlert();
        String id = request.getParameter("alertId");
        String alertName = request.getParameter("alertName");
        // The name check passes the alert id as well, so the service can tell the alert's own name
        // apart from another alert's.
        if (!test && this.alertManagementService.doesAlertNameExist(alertName, id)) {
            // The name is escaped before being echoed, because the client shows the message as
            // HTML.
            alertName = HtmlUtils.htmlEscape(alertName);
            PrintWriter out = getUtf8PrintWriter(response);
            out.write("err"); //failure
            out.write("|99");
            out.write("An Alert with the name ");
            out.write(alertName);
            out.write(" already exists. Enter a different name for the alert.");
            out.flush();
            return null;
        }
        alert.setId(id);
        alert.setName(alertName);

        String templateId = request.getParameter("templateId");

        // The template comes from "templateId" even when editing; its parameter list and result
        // type drive the rest of this method.
        AlertTemplate template = this.alertTemplateService.getTemplateForId(templateId);
        alert.setTemplate(template);

        String emailTemplateId = request.getParameter("emailTemplate");

        // An empty or "default" value leaves the email template unset. Any other value goes
        // through Long.valueOf, which throws NumberFormatException for non-numeric text.
        if (!(StringUtils.isEmpty(emailTemplateId) || DEFAULT_EMAIL_TEMPLATE.equals(emailTemplateId))) {
            alert.setEmailTemplateId(Long.valueOf(emailTemplateId));
        }

        // Only "true", in any case, enables the alert; a missing parameter disables it.
        alert.setEnabled(Boolean.parseBoolean(request.getParameter("alertActive")));
        // "alertInterval" is read only for schedulable templates; otherwise the frequency keeps
        // ManagedAlert's own default.
        boolean isSchedulable = "true".equals(request.getParameter("isSchedulable"));
        if (isSchedulable) {
            alert.setFrequency(Integer.parseInt(request.getParameter("alertInterval")));
        }
        alert.setAlertComment(request.getParameter("alertDescription"));

        String alertTrigger = request.getParameter("notificationTrigger");

        // A trigger the enum cannot parse is dropped, and the alert falls back to the repository
        // default.
        if (StringUtils.hasText(alertTrigger)) {
            // Try and convert the trigger to per Alert default.
            try {
                AlertNotificationTrigger trigger = AlertNotificationTrigger.fromString(alertTrigger);
                alert.setNotificationTrigger(trigger);
            } catch (Exception e) {
                // Unrecognized trigger; the alert keeps no notification trigger of its own.
            }
        }

        // A single-database alert is the only kind whose parameter values are checked against real
        // data below.
        boolean isSingleDatabaseAlerts = true;
        MonitoredDatabase database = null;
        // Without a "ruleId" parameter the databases are listed explicitly. One "database" value
        // gives a single-database alert; two or more give a multi-database alert with no database
        // kept for checks. For example, ["5"] keeps database 5, and ["5", "8"] keeps none.
        if (!request.getParameterMap().containsKey("ruleId")) {
            String[] databaseIds = request.getParameterMap().get("database");
            if (databaseIds.length > 1) {
                isSingleDatabaseAlerts = false;
            }
            // Blank ids are skipped, so a single blank value leaves database null and the alert
            // with no database alerts.
            for (String dbId : databaseIds) {
                if (StringUtils.hasText(dbId)) {
                    MonitoredDatabase db = repository.getDatabaseById(tryParseInt(dbId));
                    if (isSingleDatabaseAlerts) {
                        database = db;
                    }
                    alert.addDatabaseAlert(new DatabaseAlert(alert, db));
                }
            }
        } else {
            // Dynamic alerts are those managed by rules.
            // A dynamic alert cannot be a "single database alert"
            isSingleDatabaseAlerts = false;

            // A "ruleId" key marks a dynamic alert. A blank value sets no rule. A non-numeric
            // value sets null. A numeric id is kept only if ruleManagementService.getRule accepts
            // it without a RuleDefinitionValidationException.
            final String ruleIdParam = request.getParameter("ruleId");

            if (ruleIdParam == null || ruleIdParam.isBlank()) {
                // Technically, we already know that `request.getParameterMap()` contains the key, but the param might be malformed
            } else {
                Integer ruleId = NumberUtils.tryParseInt(ruleIdParam);
                if (ruleId == null) {
                    alert.setRuleId(null);
                } else {
                    try {
                        ruleManagementService.getRule(ruleId);
                        alert.setRuleId(ruleId);
                    } catch (RuleDefinitionValidationException e) {
                        alert.setRuleId(null);
                    }
                }
            }
        }

        // Every template user parameter is copied from the request, and a missing value is stored
        // as null.
        for (AlertTemplateUserParameter parameter : getUserParameters(template)) {
            String name = parameter.getName();
            String value = request.getParameter(name);

            // Only check that the parameter value exists for single database alerts.
            if (isSingleDatabaseAlerts && (value != null && !value.isEmpty())) {
                // Existence is checked only for searchable names, a known database and a non-empty
                // value in a single-database alert. The LOOKUP scope is tried first; SQL hashes
                // get a second try in DETAILED_DATA.
                if (database != null && DATABASE_DIMENSION.containsKey(name)) {
                    DataDimension dimension = DATABASE_DIMENSION.get(name);
                    boolean existing = this.searchService.isExistingParameter(database, dimension, value, SearchScope.LOOKUP);
                    if (!existing) {
                        existing = dimension == DataDimension.SQL && this.searchService.isExistingParameter(database, dimension, value, SearchScope.DETAILED_DATA);
                    }

                    // A value that cannot be found writes an error naming the parameter's label
                    // twice, and stops the build.
                    if (!existing) {
                        PrintWriter out = getUtf8PrintWriter(response);
                        out.write("err"); //failure
                        out.write("|99");
                        out.write("The value for the ");
                        out.write(PARAMETER_TYPE.get(name));
                        out.write(" does not exist. Enter a new value for ");
                        out.write(PARAMETER_TYPE.get(name));
                        out.flush();
                        return null;
                    }
                }
            }
            alert.addUserParameter(name, value);
        }

        // Levels depend on the template's result type. NUMBER and STATUS get six levels, BOOLEAN
        // gets three, ALARMLEVEL gets four, and any other type sets no levels.
        AlertResultType resultType = template.getAlertTemplateReturnValue().getType();
        switch (resultType) {
            case NUMBER:
            case STATUS:
                AlertLevel[] levels = new AlertLevel[6];
                // Each numbered level reads "<status>Min", "<status>Max" and "<status>Contact",
                // using the status string lowercased with Locale.US.
                levels[0] = getNumberLevel(request, AlertStatus.INFO);
                levels[1] = getNumberLevel(request, AlertStatus.LOW);
                levels[2] = getNumberLevel(request, AlertStatus.MEDIUM);
                levels[3] = getNumberLevel(request, AlertStatus.HIGH);
                levels[4] = getNormalLevel(request);
                levels[5] = getBrokenLevel(request);
                alert.setLevels(levels);
                break;
            case BOOLEAN:
                // A boolean alert has one firing level valued "TRUE", whose status comes from
                // "alertStatus" (HIGH when that is missing) and whose contact comes from
                // "booleanContact". NORMAL and BROKEN levels follow it.
                levels = new AlertLevel[3];
                levels[0] = new AlertLevel();
                String alertStatus = request.getParameter("alertStatus");
                if (alertStatus != null) {
                    levels[0].setStatus(AlertStatus.fromString(alertStatus));
                } else {
                    levels[0].setStatus(AlertStatus.HIGH);
                }
                levels[0].setContactId(request.getParameter("booleanContact"));
                levels[0].setLevelValue("TRUE");

                levels[1] = getNormalLevel(request);
                levels[2] = getBrokenLevel(request);
                alert.setLevels(levels);
                break;
            case ALARMLEVEL:
                // ALARMLEVEL alerts have MEDIUM and HIGH thresholds plus NORMAL and BROKEN
                // contacts, matching the four rows generateLevelHTML draws.
                levels = new AlertLevel[4];
                levels[0] = getNumberLevel(request, AlertStatus.MEDIUM);
                levels[1] = getNumberLevel(request, AlertStatus.HIGH);
                levels[2] = getNormalLevel(request);
                levels[3] = getBrokenLevel(request);
                alert.setLevels(levels);
                break;
            default:
        }

        return alert;
    }

    private AlertLevel getBrokenLevel(HttpServletRequest request) {
        return getLevelByType(request, AlertStatus.BROKEN);
    }

    private AlertLevel getNormalLevel(HttpServletRequest request) {
        return getLevelByType(request, AlertStatus.NORMAL);
    }

    /**
     * Builds a contact-only level. The contact comes from the status string lowercased plus
     * "Contact"; for example, a status whose string is BROKEN reads "brokenContact". A missing
     * field leaves the contact null.
     */
    private AlertLevel getLevelByType(HttpServletRequest request, AlertStatus alertStatus) {
        AlertLevel brokenLevel = new AlertLevel();
        brokenLevel.setStatus(alertStatus);
        String contactId = request.getParameter(alertStatus.toString().toLowerCase(Locale.US) + "Contact");
        brokenLevel.setContactId(contactId);
        return brokenLevel;
    }

    /**
     * Builds a threshold level for one status. Min and max are set only when their fields are
     * present. An empty or non-numeric value throws NumberFormatException, which handleSaveAlert
     * reports as "err" and handleTestAlert does not catch.
     */
    private AlertLevel getNumberLevel(HttpServletRequest request, AlertStatus status) {
        String alertType = status.toString().toLowerCase(Locale.US);
        String min = request.getParameter(alertType + "Min");
        String max = request.getParameter(alertType + "Max");
        String contactId = request.getParameter(alertType + "Contact");

        AlertLevel alertLevel = new AlertLevel();
        alertLevel.setStatus(status);
        alertLevel.setContactId(contactId);
        if (min != null) {
            alertLevel.setLevelMin(Double.parseDouble(min));
        }
        if (max != null) {
            alertLevel.setLevelMax(Double.parseDouble(max));
        }
        return alertLevel;
    }

    /**
     * Puts the template, the multi-database flag and the frequency rules into the model. With a
     * null template only "template" and "dbmulti" ("false") are set.
     */
    private void setupTemplate(AlertTemplate template, Map<String, Object> model) {
        model.put("template", template);
        if (template != null && template.isMultipleDatabasesAllowed()) {
            model.put("dbmulti", "true");
        } else {
            model.put("dbmulti", "false");
        }

        if (template != null) {
            AlertTemplateView templateView = this.alertTemplateService.getTemplateForId(template.getTemplateId());

            // The "CALC" system parameter decides the frequency rules. "AVERAGE" forces a minimum
            // of 10 in steps of 10; any other value allows a minimum of 1 with no step entry.
            String freqCalc = templateView.getSystemParameters().get("CALC");

            if ("AVERAGE".equals(freqCalc)) {
                model.put("minimumFrequency", "10");
                model.put("frequencyMultiple", "10");
            } else {
                model.put("minimumFrequency", "1");
            }

            // Only NONEXEC templates are unschedulable, and handleSaveAlert's "isSchedulable" form
            // value follows this flag.
            model.put("isSchedulable", template.getExecutableType() != ExecutableType.NONEXEC);

            // The first TEST_TIME_DELTA system parameter supplies "systemParamDelta"; a template
            // without one leaves it unset.
            for (AlertTemplateSystemParameter atsp : templateView.getAlertTemplateSystemParameters()) {
                if ("TEST_TIME_DELTA".equals(atsp.getName())) {
                    model.put("systemParamDelta", atsp.getValue());
                    break;
                }
            }
        }
    }

    /**
     * Fills the model with the database selection data: ids valid for the template, explicitly
     * selected ids, the offered databases and the edit flag. It also builds a small HTML table
     * listing the alert groups the alert belongs to. Nothing is written when the template is null.
     */
    private void generateDatabaseHTML(Repository repository, Alert alert, AlertTemplate template, Map<String, Object> model, MonitoredDatabase[] databases, boolean allowEdits) {
        if (template == null) {
            return;
        }

        // Template database entries either allow every type or name one type with its own
        // exclusions and version range; isDatabaseValidForAlert uses both.
        boolean allDatabaseTypesAllowed = false;
        List<AlertTemplateDatabase> templateDatabases = template.getAlertTemplateDatabases();
        HashMap<DatabaseType, AlertTemplateDatabase> dbTypes = new HashMap<>();

        if (templateDatabases != null) {
            for (AlertTemplateDatabase atd : templateDatabases) {
                if (atd.isAllDatabaseTypes()) {
                    allDatabaseTypesAllowed = true;
                } else {
                    dbTypes.put(atd.getType(), atd);
                }
            }
        }

        List<Integer> selectedDatabaseIds = new ArrayList<>();
        List<String> selectedDatabaseNames = new ArrayList<>();

        if (alert != null) {
            for (DatabaseAlert alertDb : alert.getDatabaseAlerts()) {
                // Only explicitly linked databases count as selected; databases reached through
                // alert groups are listed separately in "dbsFromGroups".
                if (alertDb.getLinkType() == AlertLinkType.EXPLICIT) {
                    selectedDatabaseIds.add(alertDb.getDatabaseId());
                    selectedDatabaseNames.add(alertDb.getDatabaseName());
                }
            }

            // An existing alert is checked against its own template; the create page checks
            // against the template it was given. Both join the valid ids with commas.
            model.put("databasesValidForAlert", Arrays
                    .stream(repository.getDatabases())
                    .filter(db -> alert.getTemplate().isDatabaseValidForTemplate(db))
                    .map(MonitoredDatabase::getId)
                    .map(String::valueOf)
                    .collect(Collectors.joining(",")));
        } else {
            model.put("databasesValidForAlert", Arrays
                    .stream(repository.getDatabases())
                    .filter(template::isDatabaseValidForTemplate)
                    .map(MonitoredDatabase::getId)
                    .map(String::valueOf)
                    .collect(Collectors.joining(",")));
        }

        model.put("selectedDatabaseIds", selectedDatabaseIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        model.put("allowEdits", allowEdits);
        // Only id and name of each offered database reach the page.
        model.put("availableDatabases", Arrays.stream(databases)
                .map(db -> new DatabaseIdNameMapping(db.getId(), db.getName()))
                .toArray());

        StringBuilder html = new StringBuilder();
        html.append("<table class=\"scheduleTable\">");

        if (alert != null) {
            List<AlertGroup> alertGroups = this.alertGroupService.getAlertGroupsByAlertId(repository, alert.getId());
            model.put("userCanViewAllAlertDatabases", alert.getUserCanViewAllAlertDatabases());

            if (alertGroups != null && !alertGroups.isEmpty()) {
                // The group cell spans three columns when the user can see every alert database,
                // and two otherwise.
                String alertGroupSpan = "3";
                if (!alert.getUserCanViewAllAlertDatabases()) {
                    alertGroupSpan = "2";
                }
                html.append("<tr><td style='width: 400px;' colspan='").append(alertGroupSpan).append("'><b>Member of Alert Group(s):</b>&nbsp;&nbsp;");

                String separator = "";
                StringBuilder alertGroupLabels = new StringBuilder();
                for (AlertGroup alertGroup : alertGroups) {
                    String alertGroupName = HtmlUtils.htmlEscape(alertGroup.getName());
                    // Administrators get the group name as a link to the alert group page; other
                    // users see plain text.
                    if (repository.getIsRepositoryAdministrator()) {
                        alertGroupLabels.append(separator).append("<a href='alertGroup.iwc?action=2&alertGroupId=").append(alertGroup.getId()).append("'>")
                                .append(alertGroupName)
                                .append("</a>");
                    } else {
                        alertGroupLabels.append(separator).append(alertGroupName);
                    }

                    List<MonitoredDatabase> groupDbs = this.alertGroupService.getDatabasesByAlertGroupId(repository, alertGroup.getId());
                    StringBuilder dbListString = new StringBuilder();
                    String dbSeparator = "";
                    for (MonitoredDatabase groupDb : groupDbs) {
                        // The tooltip lists only the group databases the user may view alerts on
                        // and that fit the template, joined by "!99".
                        if (isDatabaseValidForAlert(dbTypes, groupDb, allDatabaseTypesAllowed)) {
                            dbListString.append(dbSeparator).append(groupDb.getName());
                            dbSeparator = "!99";
                        }
                    }

                    // Names are escaped for JavaScript first and then for HTML, because they sit
                    // inside a JavaScript string in a single-quoted onclick attribute.
                    String alertGroupNameJs = HtmlUtils.htmlEscape(StringEscapeUtils.escapeJavaScript(alertGroup.getName()));
                    alertGroupLabels.append("<a href='#' id='lookup-group-dbs' class='magnifier-icon' onclick='showGroupDBs(\"")
                            .append(HtmlUtils.htmlEscape(StringEscapeUtils.escapeJavaScript(alert.getName()))).append("\", \"")
                            .append(alertGroupNameJs).append("\", \"")
                            .append(HtmlUtils.htmlEscape(StringEscapeUtils.escapeJavaScript(dbListString.toString()))).append("\");' onmouseout='return nd();' "
                                    + "onmouseover='return showToolTip(\"View Database Instances for ")
                            .append(alertGroupNameJs).append("\")'></a>");

                    separator = "&nbsp;&nbsp;";
                }
                html.append(alertGroupLabels).append("</td>");

                html.append("</tr>");
            }
        } else {
            // The create page has no alert to limit database visibility, so every database counts
            // as viewable.
            model.put("userCanViewAllAlertDatabases", true);
        }

        html.append("</table>");
        model.put("databaseHtml", html.toString());
    }

    /**
     * Builds the form fields for the template's user parameters, preferring stored values over
     * template defaults. Parameters with a datatype become text boxes or textareas; the rest
     * become selects when they have display values. Four hidden inputs carry name, label, required
     * flag and numeric flag lists joined by "!99", in the same order. With no parameters nothing
     * is put under "parameterHtml".
     */
    private void generateParameterHTML(AlertTemplate template, Map<String, Object> model, Map<String, String> parameterValues, boolean allowEdits) {
        // A null map stands for a new alert, so only template defaults are used.
        if (parameterValues == null) {
            parameterValues = Collections.emptyMap();
        }

        List<AlertTemplateUserParameter> parameters = getUserParameters(template);
        if (parameters == null || parameters.isEmpty()) {
            return;
        }

        StringBuilder html = new StringBuilder();
        StringBuilder javaScriptParamList = new StringBuilder();
        StringBuilder javaScriptParamListLabel = new StringBuilder();
        StringBuilder javaScriptParamListRequired = new StringBuilder();
        StringBuilder javaScriptParamListNumeric = new StringBuilder();
        html.append("<table class=\"scheduleTable\">");
        boolean firstParam = true;
        for (AlertTemplateUserParameter parameter : parameters) {
            // The separator goes before every entry except the first, which keeps the four hidden
            // lists aligned entry for entry.
            if (!firstParam) { //separate the entries of the parameter lists.
                javaScriptParamList.append("!99");
                javaScriptParamListLabel.append("!99");
                javaScriptParamListRequired.append("!99");
                javaScriptParamListNumeric.append("!99");
            } else {
                firstParam = false;
            }
            String name = parameter.getName();

            String label = getAlertParameterLabel(parameter, name);
            int maxLength = parameter.getFieldLength();
            String desc = parameter.getDescription();
            // A null datatype means a select list. A parameter with neither a datatype nor display
            // values gets no field, but still enters the hidden lists.
            if (parameter.getDatatype() != null) {
                String minVal = parameter.getMinValue();
                String minValueTag = "";
                if (!StringUtils.isEmpty(minVal)) {
                    minValueTag = "minValue=" + minVal;
                }

                // Long, non-searchable fields become textareas. Lengths 51 to 500 get 40px, 501 to
                // 3999 get 100px, and 4000 or more get 200px with the limit capped at 4000. For
                // example, length 1000 gives 100px and a limit of 1000.
                if (maxLength > 50 && !PARAMETER_TYPE.containsKey(name)) {
                    int heightMulti = 40;
                    if (maxLength > 500) {
                        if (maxLength >= 4000) {
                            maxLength = 4000; //should never go higher than 4000
                            heightMulti = 200;
                        } else {
                            heightMulti = 100;
                        }
                    }

                    html.append("<tr>");
                    html.append("<td colspan=2>");
                    if (parameter.isRequired()) {
                        html.append("<span style=\"font-size:18px;color:red;\">*</span>");
                    }
                    html.append(label);
                    if (desc != null && !desc.isEmpty()) {
                        html.append("<span style=\"font-style: italic;\">");
                        html.append(" - ");
                        html.append(desc);
                        html.append("</span>");
                    }
                    html.append("</td></tr>");
                    html.append("<tr>");
                    html.append("<td colspan=2>");
                    // The parameter name is both the form field name and its id, which
                    // extractManagedAlert reads back with request.getParameter(name).
                    html.append("<textarea style=\"width:100%;resize:vertical;height:").append(heightMulti).append("px\" name=\"").append(name).append("\" id=\"").append(name).append("\" ");
                    // limitChars enforces the length on the client, on both key-up and change.
                    html.append(" onkeyup=\"limitChars(this,").append(maxLength).append(");\" onchange=\"limitChars(this,").append(maxLength).append(");\"");
                    if (!allowEdits) {
                        html.append(" disabled ");
                    }
                    html.append(" class='styled-text'>");
                    // The stored value wins over the template default, and either one is
                    // HTML-escaped before insertion.
                    String value = parameterValues.get(name);
                    if (value == null) {
                        value = parameter.getDefaultValue();
                    }
                    if (value != null) {
                        html.append(StringUtils.escapeHTML(value));
                    }
                    html.append("</textarea></td></tr>");
                    html.append("<tr><td colspan=2>&nbsp;</td></tr>");
                } else { //less than 50 chars simple textbox
                    html.append("<tr>");
                    html.append("<td style=\"width: 120px;\">");
                    if (parameter.isRequired()) {
                        html.append("<span style=\"font-size:18px;color:red;\">*</span>");
                    }
                    html.append(label);
                    html.append("</td><td>");

                    // minValueTag is written as a bare attribute such as minValue=0, or as nothing
                    // when the template gives no minimum.
                    html.append("<input type=\"text\" class=\"styled-text\" ").append(minValueTag).append(" style=\"vertical-align:middle;\" name=\"").append(name).append("\" id=\"").append(name).append("\" ");
                    String value = parameterValues.get(name);
                    if (value == null) {
                        value = parameter.getDefaultValue();
                    }
                    html.append("value=\"");
                    if (value != null) {
                        html.append(StringUtils.escapeHTML(value));
                    }
                    html.append("\" ");
                    if (!allowEdits) {
                        html.append(" disabled ");
                    }
                    html.append("maxlength=\"").append(maxLength).append("\"/>");

                    // Searchable parameters get a Search button only when editing is allowed. Its
                    // id is the lowercased name plus "Button", for example "hashButton", and it
                    // calls setupSearchParameter with the original name.
                    if (allowEdits) {
                        if (PARAMETER_TYPE.containsKey(name)) {
                            html.append("&nbsp;");
                            html.append("<input type=\"button\" ");
                            html.append("id=\"").append(name.toLowerCase(Locale.US)).append("Button").append("\" ");
                            html.append("name=\"").append(name.toLowerCase(Locale.US)).append("Button").append("\" ");
                            html.append("onclick=\"setupSearchParameter('").append(name).append("')\" ");
                            html.append("value=\"Search\"");
                            html.append("class=\"btn btn-primary btn-small\" style=\"margin-left:10px;\" ");
                            html.append("/>");
                        }
                    }
                    if (desc != null && !desc.isEmpty()) {
                        html.append("<span style=\"font-style: italic;\">&nbsp;&nbsp;&nbsp;&nbsp;");
                        html.append(desc);
                        html.append("</span>");
                    } else {
                        html.append("&nbsp;");
                    }
                    html.append("</td></tr>");
                    html.append("<tr><td colspan=2>&nbsp;</td></tr>");
                }
            } else { //it's a selectbox
                List<String> extraHtml = new ArrayList<>();
                if (parameter.getUserParameterDisplayValueList() != null) { //it's a select box
                    html.append("<tr>");
                    html.append("<td style=\"width: 100px;\">");
                    html.append(label);
                    html.append("</td><td>");

                    // Every select calls onSelectionChange; a template-defined onChange handler is
                    // appended as well, but only when editing is allowed.
                    html.append("<select name=\"").append(name).append("\" id=\"").append(name).append('"')
                            .append("onChange=\"onSelectionChange('").append(name).append("');\"");
                    if (!allowEdits) {
                        html.append(" disabled");
                    } else {
                        if (StringUtils.hasText(parameter.onChange())) {
                            html.append(" onChange=\"javascript:").append(parameter.onChange()).append("()\"");
                        }
                    }
                    html.append("class=\"styled-text ");
                    // COMPARISON_PERCENT gets the extra "tiny" style class.
                    html.append(name.equals("COMPARISON_PERCENT") ? "tiny\"" : "\"");
                    html.append('>');
                    // The stored value for this parameter decides which option is marked selected.
                    Object value = parameterValues.get(name);
                    List<UserParameterDisplayValue> parmDispValLst = parameter.getUserParameterDisplayValueList();
                    // A first display value of "#METRIC#", "#METRIC_CATEGORY_LIST#" or
                    // "#METRIC_CATEGORY#" replaces the template's list with live data from
                    // alertMetricsProvider.
                    if (!parmDispValLst.isEmpty() && parmDispValLst.get(0).getName().equals("#METRIC#")) { //TODO Move to dynamic identifier for this condition.
                        // Metric options are narrowed to the category of the stored METRIC
                        // identifier, when there is one.
                        String filteredCategory = null;
                        String identifier = parameterValues.get("METRIC");
                        if (StringUtils.hasText(identifier)) {
                            filteredCategory = this.alertMetricsProvider.getMetricCategoryFromIdentifier(identifier);
                        }
                        html.append("<option value=\"\">-- Select a resource metric --</option>");
                        List<AlertableMetric> metrics = this.alertMetricsProvider.getAlertableMetricList(identifier);
                        for (AlertableMetric metric : metrics) {
                            if (filteredCategory != null && !metric.getCategory().equals(filteredCategory)) {
                                continue;
                            }
                            html.append("<option value=\"");
                            html.append(metric.getMetricIdentifier());
                            html.append('"');
                            if (value != null && metric.getMetricIdentifier().equals(value)) {
                                html.append(" selected");
                            }

                            html.append('>');
                            html.append(metric.getDisplayName());
                            html.append("</option>");
                        }
                        html.append("</select>");
                        // A hidden "allMetrics" select holds every metric with its category as the
                        // title, so the page can filter metrics again when the category changes.
                        // It is closed by the common "</select>" after this branch.
                        html.append("<select id=\"allMetrics\" name=\"allMetrics\" style=\"display:none\">");
                        for (AlertableMetric metric : metrics) {
                            html.append("<option value=\"");
                            html.append(metric.getMetricIdentifier());
                            html.append('"');
                            html.append(" title=\"").append(metric.getCategory()).append('"');
                            html.append('>');
                            html.append(metric.getDisplayName());
                            html.append("</option>");
                        }
                    } else if (!parmDispValLst.isEmpty() && parmDispValLst.get(0).getName().equals("#METRIC_CATEGORY_LIST#")) { //TODO Move to dynamic identifier for this condition.
                        String filteredCategory = null;
                        String identifier = parameterValues.get("METRIC");
                        if (StringUtils.hasText(identifier)) {
                            filteredCategory = this.alertMetricsProvider.getMetricCategoryFromIdentifier(identifier);
                        }
                        // "_ALL_CATEGORIES" comes first. A category is marked selected only when
                        // this parameter has a stored value and the category matches the stored
                        // METRIC's category.
                        html.append("<option value=\"_ALL_CATEGORIES\">All Categories</option>");
                        Collection<String> categories = this.alertMetricsProvider.getMetricCategories();
                        for (String category : categories) {
                            html.append("<option value=\"");
                            html.append(category);
                            html.append('"');
                            if (value != null && category.equals(filteredCategory)) {
                                html.append(" selected");
                            }

                            html.append('>');
                            html.append(category);
                            html.append("</option>");
                        }
                    } else if (!parmDispValLst.isEmpty() && parmDispValLst.get(0).getName().equals("#METRIC_CATEGORY#")) { //TODO MOVE TO dynamic identifier for #metrics#
                        html.append("<option value=\"\">-- Select a resource category --</option>");
                        Collection<String> categories = this.alertMetricsProvider.getMetricCategories();
                        for (String category : categories) {
                            html.append("<option value=\"");
                            html.append(category);
                            html.append('"');
                            if (value != null && category.equals(value)) {
                                html.append(" selected");
                            }

                            html.append('>');
                            html.append(category);
                            html.append("</option>");
                        }
                    } else {
                        // Static options: a stored value selects the option with the same value;
                        // with no stored value, every option flagged as default is marked.
                        for (UserParameterDisplayValue pdv : parmDispValLst) {
                            html.append("<option value=\"");
                            html.append(pdv.getValue());
                            html.append('"');
                            if (value == null) {
                                if (pdv.isDefault()) {
                                    html.append(" selected");
                                }
                            } else {
                                if (pdv.getValue().equals(value)) {
                                    html.append(" selected");
                                }
                            }
                            html.append('>');
                            html.append(pdv.getName());
                            html.append("</option>");
                        }
                    }
                    html.append("</select>");

                    if (desc != null && !desc.isEmpty()) {
                        html.append("<span style=\"font-style: italic;\">&nbsp;&nbsp;&nbsp;&nbsp;");
                        html.append(desc);
                        html.append("</span>");
                    } else {
                        html.append("&nbsp;");
                    }
                    html.append("</td></tr>");
                    for (String str : extraHtml) {
                        html.append(str);
                    }

                    html.append("<tr><td colspan=2>&nbsp;</td></tr>");
                }
            }
            // All four hidden lists get an entry even for parameters that produced no visible
            // field.
            javaScriptParamList.append(parameter.getName());
            // Here the label falls back to "User Parameter" rather than the name, for use in
            // client-side messages.
            javaScriptParamListLabel.append(getAlertParameterLabel(parameter, "User Parameter"));
            javaScriptParamListRequired.append(parameter.isRequired() ? "1" : "0");
            javaScriptParamListNumeric.append(parameter.isNumeric() ? "1" : "0");
        }
        html.append("</table>");
        html.append("<input type=\"hidden\" id=\"paramList\" name=\"paramList\" value=\"").append(javaScriptParamList).append("\"/>");
        html.append("<input type=\"hidden\" id=\"paramListLabel\" name=\"paramListLabel\" value=\"").append(javaScriptParamListLabel).append("\"/>");
        html.append("<input type=\"hidden\" id=\"paramListRequired\" name=\"paramListRequired\" value=\"").append(javaScriptParamListRequired).append("\"/>");
        html.append("<input type=\"hidden\" id=\"paramListNumeric\" name=\"paramListNumeric\" value=\"").append(javaScriptParamListNumeric).append("\"/>");
        model.put("parameterHtml", html.toString());
    }

    /**
     * Label order: the template's own label, then the PARAMETER_TYPE label, then defaultLabel. For
     * example, HASH without a template label gives "SQL Hash", and an unknown name gives
     * defaultLabel.
     */
    private String getAlertParameterLabel(AlertTemplateUserParameter parameter, String defaultLabel) {
        if (parameter == null) {
            return defaultLabel;
        }

        if (StringUtils.isNotEmpty(parameter.getLabel())) {
            return parameter.getLabel();
        }
        return PARAMETER_TYPE.getOrDefault(parameter.getName(), defaultLabel);
    }

    /**
     * Returns the template's list as it is, possibly null; generateParameterHTML checks for null,
     * while extractManagedAlert iterates over it directly.
     */
    private List<AlertTemplateUserParameter> getUserParameters(AlertTemplate template) {
        return template.getAlertTemplateUserParameters();
    }

    /**
     * Builds the levels-and-recipients table for the template's result type, adds the notification
     * policy row, and puts the HTML plus the email template data into the model. Stored levels,
     * when present, provide thresholds and contacts; a null array leaves every field empty.
     */
    private void generateLevelHTML(Repository repo, Alert alert, AlertTemplate template,
                                   Map<String, Object> model, AlertLevel[] alertLevels, boolean allowEdits) {


        // The return value's type picks the layout, and its units appear in the NUMBER column
        // headers.
        AlertTemplateReturnValue returnValue = template.getAlertTemplateReturnValue();
        AlertResultType returnType = returnValue.getType();
        // The NUMBER and STATUS branches use indices 0 through 5 of this array.
        AlertStatus[] allAlertStatus = AlertStatus.getAllStatus();

        // The BROKEN and NORMAL contacts are found once here and reused by the NUMBER and BOOLEAN
        // layouts.
        AlertLevel brokenLevel = null;
        // Identify Broken Level Level
        if (alertLevels != null) {
            for (AlertLevel level : alertLevels) {
                if (level.getStatus().toString().equals(AlertStatus.BROKEN.toString())) {
                    brokenLevel = level;
                    break;
                }
            }
        }
        String brokenContactId = null;
        if (brokenLevel != null) {
            brokenContactId = brokenLevel.getContactId();
        }

        // Optional.stream turns a null array into an empty stream, so the NORMAL contact becomes
        // null without a separate check.
        String normalContactId = Optional.ofNullable(alertLevels).stream()
                .flatMap(Arrays::stream)
                .filter(level -> AlertStatus.NORMAL == level.getStatus())
                .findFirst()
                .map(AlertLevel::getContactId)
                .orElse(null);

        StringBuilder html = new StringBuilder();

        // The numeric code of the result type is sent as a hidden field.
        html.append("<input type=\"hidden\" id=\"alertReturnType\" name=\"alertReturnType\" value=\"").append(returnType.toInt()).append("\"/>");
        html.append("<table class=\"scheduleTable\">");

        switch (returnType) {
            case NUMBER:
                html.append("<tr><td colspan=\"4\">Configure Alert Levels and <span id='reps-label'>Recipients</span></td></tr>");
                html.append("<tr><td>&nbsp;</td><td>Min");
                if (returnValue.getUnits() != null) {
                    html.append(" (");
                    html.append(returnValue.getUnits());
                    html.append(')');
                }
                html.append("</td>");
                html.append("<td>Max");
                if (returnValue.getUnits() != null) {
                    html.append(" (");
                    html.append(returnValue.getUnits());
                    html.append(')');
                }
                html.append("</td>");
                html.append("<td>Notification Group or Contact").append("</td></tr>");

                // NUMBER layout: threshold rows for statuses at indices 5 down to 2, each with
                // min, max and contact. NORMAL and BROKEN rows follow with a contact only.
                for (int i = 5; i > 1; i--) {
                    AlertLevel level = null;
                    if (alertLevels != null) {
                        for (AlertLevel l : alertLevels) {
                            if (allAlertStatus[i].toString().equals(l.getStatus().toString())) {
                                level = l;
                                break;
                            }
                        }
                    }
                    html.append(generateNumberLevelRow(allAlertStatus[i].toString(), level, allowEdits));
                }
                html.append("<tr><td class=\"NORMAL\">");
                html.append(AlertStatus.NORMAL);
                html.append("</td><td>&nbsp;</td><td>&nbsp;</td>");
                html.append("<td>").append(generateContactSelectBox(AlertStatus.NORMAL.toString(), normalContactId, allowEdits)).append("</td>");
                html.append("</tr>");

                html.append("<tr><td class=\"BROKEN\">");
                html.append(AlertStatus.BROKEN);
                html.append("</td><td>&nbsp;</td><td>&nbsp;</td>");
                html.append("<td>").append(generateContactSelectBox(AlertStatus.BROKEN.toString(), brokenContactId, allowEdits)).append("</td>");
                html.append("</tr>");
                html.append("<tr><td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td><td>");

                StringBuilder allContactList = new StringBuilder();

                // The six "<status>Contact" select ids, joined by "!99", tell the page's
                // add-contact actions which selects to refresh.
                for (int i = 0; i < 6; i++) {
                    allContactList.append(allAlertStatus[i]);
                    allContactList.append("Contact");
                    if (i + 1 < 6) {
                        allContactList.append("!99");
                    }
                }

                // The same list serves adding a contact and adding a group.
                html.append("<input type=\"hidden\" id=\"addContactTo\" value=\"").append(allContactList).append("\"/>");
                html.append("<input type=\"hidden\" id=\"addContactGroupTo\" value=\"").append(allContactList).append("\"/>");
                html.append(getLevelHtmlAddContactButtons(repo, allowEdits));
                html.append("</td></tr>");
                break;
            case STATUS:
                html.append("<tr><td colspan=\"2\">Configure Alert Levels and Recipients").append("</td></tr>");
                html.append("<tr><td>&nbsp;</td><td>Notification Group or Contact").append("</td></tr>");

                StringBuilder statusContactList = new StringBuilder();
                // STATUS layout: the template's own statuses with their descriptions when it lists
                // any; otherwise all six statuses from index 5 down to 0, with no description.
                List<AlertTemplateStatus> statusValues = template.getAlertTemplateStatuses();
                if (statusValues == null || statusValues.isEmpty()) {
                    for (int i = 5; i >= 0; i--) {
                        String contactId = null;
                        if (alertLevels != null) {
                            for (AlertLevel l : alertLevels) {
                                if (allAlertStatus[i].toString().equals(l.getStatus().toString())) {
                                    contactId = l.getContactId();
                                    break;
                                }
                            }
                        }
                        html.append(generateStatusLevelRow(allAlertStatus[i].toString(), contactId, allowEdits));
                        statusContactList.append(allAlertStatus[i]);
                        statusContactList.append("Contact");
                        if (i > 0) {
                            statusContactList.append("!99");
                        }
                    }
                } else {
                    for (int i = 0; i < statusValues.size(); i++) {
                        AlertTemplateStatus atv = statusValues.get(i);
                        AlertStatus status = atv.getAlertStatus();
                        String contactId = null;
                        if (alertLevels != null) {
                            for (AlertLevel l : alertLevels) {
                                if (status.toString().equals(l.getStatus().toString())) {
                                    contactId = l.getContactId();
                                    break;
                                }
                            }
                        }
                        // The description follows the status name after a space in the row label.
                        html.append(generateStatusLevelRow(status.toString(), atv.getDescription(), contactId, allowEdits));
                        statusContactList.append(status);
                        statusContactList.append("Contact");
                        if (i + 1 < statusValues.size()) {
                            statusContactList.append("!99");
                        }
                    }
                }

                html.append("<tr><td>&nbsp;</td><td>");
                html.append("<input type=\"hidden\" id=\"addContactTo\" value=\"").append(statusContactList).append("\"/>");
                html.append("<input type=\"hidden\" id=\"addContactGroupTo\" value=\"").append(statusContactList).append("\"/>");
                html.append(getLevelHtmlAddContactButtons(repo, allowEdits));
                html.append("</td></tr>");
                break;
            case BOOLEAN:
                // BOOLEAN layout: one selectable firing status plus NORMAL and BROKEN contacts.
                html.append(
                        levelHtmlForBooleanReturnType(repo, template, alertLevels, allowEdits, normalContactId, brokenContactId)
                );
                break;
            case ALARMLEVEL:
                html.append("<tr><td colspan=\"2\">Configure Alert Levels and <span id='reps-label'>Recipients</span></td></tr>");
                html.append("<tr><td>&nbsp;</td><td>Notification Group or Contact").append("</td></tr>");

                // ALARMLEVEL layout: HIGH is shown as CRITICAL and MEDIUM as WARNING, pairing the
                // two arrays by index. NORMAL and BROKEN have no alarm level and keep their own
                // names.
                AlertStatus[] statuses = new AlertStatus[]{
                        AlertStatus.HIGH,
                        AlertStatus.MEDIUM,
                        AlertStatus.NORMAL,
                        AlertStatus.BROKEN
                };

                AlarmLevel[] alarmLevels = new AlarmLevel[]{
                        AlarmLevel.CRITICAL,
                        AlarmLevel.WARNING,
                        null,
                        null
                };

                StringBuilder alarmStatusContactList = new StringBuilder();
                for (int i = 0; i < statuses.length; i++) {
                    AlertStatus status = statuses[i];

                    String contactId = null;
                    if (alertLevels != null) {
                        for (AlertLevel l : alertLevels) {
                            if (status.toString().equals(l.getStatus().toString())) {
                                contactId = l.getContactId();
                                break;
                            }
                        }
                    }
                    html.append(generateAlarmLevelLevelRow(status, alarmLevels[i], contactId, allowEdits));
                    alarmStatusContactList.append(status);
                    alarmStatusContactList.append("Contact");
                    if (i + 1 < statuses.length) {
                        alarmStatusContactList.append("!99");
                    }
                }

                html.append("<tr><td>&nbsp;</td><td>");
                html.append("<input type=\"hidden\" id=\"addContactTo\" value=\"").append(alarmStatusContactList).append("\"/>");
                html.append("<input type=\"hidden\" id=\"addContactGroupTo\" value=\"").append(alarmStatusContactList).append("\"/>");
                html.append(getLevelHtmlAddContactButtons(repo, allowEdits));
                html.append("</td></tr>");
                break;
            default:
        }

        // ==== [notification policy]
        generateNotificationPolicyHTML(html, repo, template, alert, allowEdits);
        html.append("</table>");

        // The model keys are consumed by the alertEdit page.
        model.put("levelHtml", html.toString());
        model.put("defaultTemplateName", this.alertEmailTemplateService.getDefaultEmailTemplateName());

        // The assigned email template is looked up only for a saved alert with a non-empty numeric
        // id.
        if (alert != null) {
            if (!StringUtils.isEmpty(alert.getId())) {
                model.put("assignedTemplate", this.alertManagementService.getEmailTemplateIdForAlert(Long.parseLong(alert.getId())));
            }
        }


        // Email templates are offered sorted by name.
        model.put(
                "emailTemplates",
                this.alertEmailTemplateService.getAllEmailTemplates()
                        .stream()
                        .sorted(Comparator.comparing(AlertEmailTemplate::getName))
                        .collect(Collectors.toList())
        );
    }

    /**
     * Picks the boolean alert's firing status and contact, and renders them with NORMAL and BROKEN
     * contact rows. The firing level is the last stored level that is neither BROKEN nor NORMAL.
     * Without one, the template's default status is used unless it is UNKNOWN, then INFO for
     * NONEXEC templates, else none.
     */
    private String levelHtmlForBooleanReturnType(
            Repository repo,
            AlertTemplate template,
            AlertLevel[] alertLevels,
            boolean allowEdits,
            String normalContactId,
            String brokenContactId
    ) {
        StringBuilder html = new StringBuilder();

        AlertLevel actualLevel = null;
        if (alertLevels != null) {
            for (AlertLevel l : alertLevels) {
                if (!AlertStatus.BROKEN.equals(l.getStatus()) && !AlertStatus.NORMAL.equals(l.getStatus())) {
                    actualLevel = l;
                }
            }
        }

        // With no status chosen, getBooleanAlertStatusLevelRow colours the row with the last
        // status in the list and marks no option.
        AlertStatus levelName = null;
        String levelContact = null;
        if (actualLevel != null) {
            levelName = actualLevel.getStatus();
            levelContact = actualLevel.getContactId();
        } else if (template != null && !AlertStatus.UNKNOWN.equals(template.getDefaultStatus())) {
            levelName = template.getDefaultStatus();
        } else if (template != null && template.getExecutableType() == ExecutableType.NONEXEC) {
            levelName = AlertStatus.INFO;
        }

        // NONEXEC templates offer only INFO; every other template offers INFO, LOW, MEDIUM and
        // HIGH.
        AlertStatus[] statuses = getAlertStatusesForBooleanType(template);

        html.append("<tr><td colspan=\"2\">Configure Alert Levels and <span id='reps-label'>Recipients</span></td></tr>");
        html.append(getBooleanAlertStatusLevelRow(allowEdits, statuses, levelName));
        // The firing level's select id is "booleanContact", matching the "booleanContact"
        // parameter read by extractManagedAlert.
        html.append("<td>").append(generateContactSelectBox("boolean", levelContact, allowEdits)).append("</td></tr>");
        html.append("<tr><td class=\"NORMAL\">");
        html.append(AlertStatus.NORMAL);
        html.append("</td><td>").append(generateContactSelectBox(AlertStatus.NORMAL.toString(), normalContactId, allowEdits)).append("</td>");
        html.append("<tr><td class=\"BROKEN\">");
        html.append(AlertStatus.BROKEN);
        html.append("</td><td>").append(generateContactSelectBox(AlertStatus.BROKEN.toString(), brokenContactId, allowEdits)).append("</td>");
        html.append("</tr>");
        html.append("<tr><td>&nbsp;</td><td>");
        // The add-contact targets are written only when editing is allowed.
        if (allowEdits) {
            html.append("<input type=\"hidden\" id=\"addContactTo\" value=\"booleanContact!99BROKENContact!99NORMALContact\"/>");
            html.append("<input type=\"hidden\" id=\"addContactGroupTo\" value=\"booleanContact!99BROKENContact!99NORMALContact\"/>");
        } else {
            html.append("&nbsp;");
        }
        html.append(getLevelHtmlAddContactButtons(repo, allowEdits));
        html.append("</td></tr>");
        return html.toString();
    }

    /**
     * The Add Contact and Add Contact Group buttons appear only for administrators who may edit;
     * everyone else gets a non-breaking space.
     */
    private String getLevelHtmlAddContactButtons(Repository repo, boolean allowEdits) {
        StringBuilder html = new StringBuilder();
        if (allowEdits && repo.getIsRepositoryAdministrator()) {
            html.append("<a href=\"#\" class=\"btn btn-mini btn-primary\" onclick=\"javascript:createContact();return false;\" style=\"margin-top:10px;\">" + "Add Contact" + "</a>");
            html.append("<a href=\"#\" class=\"btn btn-mini btn-primary\" onclick=\"javascript:createGroup();return false;\" style=\"margin-left:10px;margin-top:10px;\">" + "Add Contact Group" + "</a>");
        } else {
            html.append("&nbsp;");
        }
        return html.toString();
    }

    /**
     * The order INFO, LOW, MEDIUM, HIGH matters, because the status row lists options in reverse.
     */
    private AlertStatus[] getAlertStatusesForBooleanType(AlertTemplate template) {
        AlertStatus[] statuses;
        if (template != null && template.getExecutableType() == ExecutableType.NONEXEC) {
            statuses = new AlertStatus[1];
            statuses[0] = AlertStatus.INFO;
        } else {
            statuses = new AlertStatus[4];
            statuses[0] = AlertStatus.INFO;
            statuses[1] = AlertStatus.LOW;
            statuses[2] = AlertStatus.MEDIUM;
            statuses[3] = AlertStatus.HIGH;
        }
        return statuses;
    }

    /**
     * Writes the opening of the boolean status row: a cell whose CSS class names the chosen
     * status, and a select listing alertStatuses from last to first. Without a selection the class
     * uses the last status; for example, HIGH when four statuses are offered. The caller appends
     * the contact cell and closes the row.
     */
    private String getBooleanAlertStatusLevelRow(boolean allowEdit, AlertStatus[] alertStatuses, AlertStatus levelSelected) {

        StringBuilder html = new StringBuilder();
        int firstIndex = alertStatuses.length - 1;

        String selectedTypeForLabel = levelSelected != null ?
                levelSelected.toString().toUpperCase() :
                alertStatuses[firstIndex].toString().toUpperCase();

        String disabled = allowEdit ? "" : "disabled";

        html.append("<tr><td id=\"booleanClass\" class=\"").append(selectedTypeForLabel).append("\">");
        html.append("<select id=\"alertStatus\" onchange=\"booleanClass()\" class=\"styled-text very-small\"").append(disabled).append('>');
        for (int i = alertStatuses.length - 1; i >= 0; i--) {
            html.append("<option value=\"").append(alertStatuses[i]).append('"');
            if (levelSelected != null && alertStatuses[i].toString().equals(levelSelected.toString())) {
                html.append(" selected");
            }
            html.append('>').append(alertStatuses[i]).append("</option>");
        }
        html.append("</td>");
        return html.toString();
    }

    /**
     * Appends the notification trigger select. An existing alert shows its own trigger. A new
     * alert uses the template's DEFAULT_NOTIFICATION_TRIGGER system parameter, and a parse failure
     * means no trigger. The select is disabled when editing is not allowed or the template is
     * NONEXEC.
     */
    private void generateNotificationPolicyHTML(StringBuilder html, Repository repo, AlertTemplate template, Alert alert, boolean allowEdits) {
        boolean nonExecutableAlert = (template.getExecutableType() == ExecutableType.NONEXEC);
        AlertNotificationTrigger alertTrigger = null;

        if (alert != null) {
            alertTrigger = alert.getNotificationTrigger();
        } else {
            try {
                String alertTriggerSysParm = template.getSystemParameters().get("DEFAULT_NOTIFICATION_TRIGGER");
                if (StringUtils.hasText(alertTriggerSysParm)) {
                    alertTrigger = AlertNotificationTrigger.fromString(alertTriggerSysParm);
                }
            } catch (Exception e) {
                // Alert doesn't have default.
                alertTrigger = null;
            }
        }

        // The repository default is named in the empty option, so users can see what "no trigger"
        // will do.
        AlertNotificationTrigger repoTrigger = repo.getDefaultAlertNotificationTrigger();

        html.append("<tr><td></td></tr><tr><td colspan=\"4\">" + "Notification Policy" + "&nbsp;&nbsp;&nbsp;&nbsp;");
        html.append("<select id=\"notificationTrigger\" class=\"styled-text\" style=\"width:auto;\"");
        if (!allowEdits || nonExecutableAlert) {
            html.append(" disabled='disabled'");
        }
        html.append('>');

        // The empty option is selected when the alert has no trigger of its own.
        html.append("<option value=\"\"");
        if (alertTrigger == null) {
            html.append(" selected");
        }

        // For NONEXEC templates the empty option has no text.
        if (nonExecutableAlert) {
            html.append('>');
        } else {
            html.append(">Use Repository Default (Currently '").append(repoTrigger.getLongDisplayText()).append("')</option>");
        }

        // Every trigger is listed, and the one identical to the alert's trigger is selected.
        for (AlertNotificationTrigger trigger : AlertNotificationTrigger.values()) {
            html.append("<option value=\"").append(trigger).append('"');
            if (alertTrigger == trigger) {
                html.append(" selected");
            }
            html.append('>').append(trigger.getLongDisplayText());
            html.append("</option>");
        }
        html.append("</td></tr>");
    }

    /**
     * Builds one threshold row: the status label, min and max text inputs with ids "<status
     * lowercased>Min" and "<status lowercased>Max", and a contact select. Missing levels or bounds
     * leave the inputs empty.
     */
    private String generateNumberLevelRow(String type, AlertLevel l, boolean allowEdits) {
        // The pattern prints at most four decimals without grouping. 12.5 prints "12.5", 3.0
        // prints "3", and 0.123456 rounds to "0.1235".
        DecimalFormat df = new DecimalFormat("###.####");
        StringBuilder html = new StringBuilder();
        html.append("<tr><td class=\"").append(type.toUpperCase()).append("\">");
        html.append(type);
        html.append("</td>");

        html.append("<td><input type=\"text\" id=\"").append(type.toLowerCase(Locale.US)).append("Min\" value=\"");
        if (l != null && l.getLevelMin() != null) {
            html.append(df.format(l.getLevelMin().doubleValue()));
        }
        html.append("\" class=\"styled-text\" style=\"width:100px;\" maxlength=\"20\"");
        html.append("/></td>");

        html.append("<td><input type=\"text\" id=\"").append(type.toLowerCase(Locale.US)).append("Max\" value=\"");
        if (l != null && l.getLevelMax() != null) {
            html.append(df.format(l.getLevelMax().doubleValue()));
        }
        html.append("\" class=\"styled-text\" style=\"width:100px;\" maxlength=\"20\"");
        html.append("/></td>");

        String contact = null;
        if (l != null) {
            contact = l.getContactId();
        }
        // The contact select id is built from the status string as given, not lowercased.
        html.append("<td>").append(generateContactSelectBox(type, contact, allowEdits)).append("</td>");

        html.append("</tr>");
        return html.toString();
    }

    /**
     * Status row without a description.
     */
    private String generateStatusLevelRow(String type, String statusId, boolean allowEdits) {
        return generateStatusLevelRow(type, null, statusId, allowEdits);
    }

    /**
     * The row's CSS class is the upper-cased status, and the contact select id is "<type>Contact".
     */
    private String generateStatusLevelRow(String type, String description, String statusId, boolean allowEdits) {
        return "<tr><td class=\"" + type.toUpperCase() + "\">" + type + (description == null ? "" : " " + description) + "</td><td>" + generateContactSelectBox(type, statusId, allowEdits) + "</td></tr>";
    }

    /**
     * With an alarm level the label shows the level and the CSS class joins status and level, for
     * example HIGH-CRITICAL. Otherwise the plain status is used. The contact select is always
     * keyed by the status.
     */
    private String generateAlarmLevelLevelRow(AlertStatus type, AlarmLevel level, String statusId, boolean allowEdits) {
        StringBuilder html = new StringBuilder();
        if (level != null) {
            html.append("<tr><td class=\"").append(type.toString().toUpperCase()).append('-').append(level.toString().toUpperCase()).append("\">");
            html.append(level.toString().toUpperCase());
        } else {
            html.append("<tr><td class=\"").append(type.toString().toUpperCase()).append("\">");
            html.append(type);
        }
        html.append("</td><td>").append(generateContactSelectBox(type.toString(), statusId, allowEdits)).append("</td>");
        html.append("</td></tr>");
        return html.toString();
    }

    /**
     * Builds a recipient select with id "<type>Contact": a "-1" placeholder, every contact group
     * prefixed "(GROUP)", then every contact. The option whose id equals selectedContactId is
     * selected. Groups and contacts are fetched again on each call, so the NUMBER layout fetches
     * them six times.
     */
    private String generateContactSelectBox(String type, String selectedContactId, boolean allowEdits) {
        ContactGroup[] contactGroups = this.contactManagementService.getContactGroups();
        Contact[] contacts = this.contactManagementService.getContacts();

        StringBuilder html = new StringBuilder();
        html.append("<select id=\"").append(type).append("Contact\" class=\"styled-text\" style=\"width:300px;\" ");
        if (!allowEdits) {
            html.append(" disabled");
        }
        html.append('>');

        html.append("<option value=\"-1\">-- Select a recipient --</option>");
        for (ContactGroup thisGroup : contactGroups) {
            html.append("<option value=\"").append(thisGroup.getId()).append('"');
            // Group and contact ids share one select, so selection relies on ids not colliding
            // between the two kinds.
            if (thisGroup.getId().equals(selectedContactId)) {
                html.append(" selected");
            }
            html.append(">(GROUP)").append(StringEscapeUtils.escapeHtml(thisGroup.getName()));
            html.append("</option>");
        }
        for (Contact thisContact : contacts) {
            html.append("<option value=\"").append(thisContact.getId()).append('"');
            if (thisContact.getId().equals(selectedContactId)) {
                html.append(" selected");
            }
            html.append('>').append(StringEscapeUtils.escapeHtml(thisContact.getName()));
            html.append("</option>");
        }
        html.append("</select>");
        return html.toString();
    }


    /**
     * Decides whether a group database belongs in the tooltip list. The user must be able to view
     * alerts on it, and its type must be listed by the template unless all types are allowed. A
     * listed type must not hit one of its exclusions and must fall within its version range. When
     * all types are allowed, exclusions still apply but the version check is skipped.
     */
    private boolean isDatabaseValidForAlert(HashMap<DatabaseType, AlertTemplateDatabase> dbTypes, MonitoredDatabase db, boolean isAllowAllTypes) {
        boolean isValid = true;
        if (!db.getUserCanViewAlerts()) {
            return false;
        }

        // A null entry means the template does not name this database type.
        AlertTemplateDatabase atd = dbTypes.get(db.getDatabaseType());

        if (atd == null && !isAllowAllTypes) {
            return false;
        }

        if (atd != null) {
            boolean hasExlusion = false;
            // Exclusions add up: any match rejects the database. ORACLE_NON_PDB rejects non-PDB
            // databases, SQL_SERVER_NON_AG rejects databases outside an availability group
            // cluster, and AMAZON_RDS rejects Amazon databases. Unknown names are logged and
            // ignored.
            for (AlertTemplateExclusions exclusions : atd.getExclusions()) {
                switch (exclusions.getExclusionName()) {
                    case ORACLE_NON_PDB:
                        hasExlusion = hasExclusionForDB(db, hasExlusion, !db.isOraclePDBDatabase());
                        break;
                    case SQL_SERVER_NON_AG:
                        hasExlusion = hasExclusionForDB(db, hasExlusion, !db.isAgCluster());
                        break;
                    case AMAZON_RDS:
                        hasExlusion = hasExclusionForDB(db, hasExlusion, db.isAmazon());
                        break;
                    default:
                        logger.info("The unrecognized alert exclusion name of [{}] was encountered.", exclusions.getRealName());
                }
            }
            if (hasExlusion) {
                return false;
            }
        }

        // When all types are allowed, no version range applies.
        if (isAllowAllTypes) {
            return true;
        }

        // A database with no known version passes. Otherwise the minimum is tested first and the
        // maximum is combined with it, so failing either bound rejects the database.
        DatabaseVersion version = db.getDatabaseVersion();
        if (version != null) {
            AlertTemplateDatabaseVersion templateVersionMin = atd.getMinimumVersion();
            AlertTemplateDatabaseVersion templateVersionMax = atd.getMaximumVersion();
            if (templateVersionMin != null) {
                isValid = (version.equalsOrGreater(new int[]{templateVersionMin.getMajor(), templateVersionMin.getMinor(), templateVersionMin.getRevision()}));
            }
            if (templateVersionMax != null) {
                isValid = isValid && version.equalsOrLess(new int[]{templateVersionMax.getMajor(), templateVersionMax.getMinor(), templateVersionMax.getRevision()});
            }
        }

        return isValid;
    }

    /**
     * Combines one exclusion test with the running result: true once any test matched, false
     * otherwise. For example (false, true) gives true and (true, false) stays true. The db
     * argument is not read.
     */
    private boolean hasExclusionForDB(MonitoredDatabase db, boolean hasExlusion, boolean excludeForDb) {
        if (excludeForDb) {
            hasExlusion = true;
        } else if (!hasExlusion) {
            hasExlusion = false;
        }
        return hasExlusion;
    }


    /**
     * Setter injection for the alert services, the search service and the alert manager used
     * throughout this controller.
     */
    public void setAlertManagementService(AlertManagementService alertManagementService) {
        this.alertManagementService = alertManagementService;
    }

    public void setAlertTemplateService(AlertTemplateService alertTemplateService) {
        this.alertTemplateService = alertTemplateService;
    }

    public void setSearchService(SearchService searchService) {
        this.searchService = searchService;
    }

    public void setAlertManager(AlertManager alertManager) {
        this.alertManager = alertManager;
    }


    /**
     * Only a repository administrator's non-empty "ruleId" is honoured. Parsing uses
     * Integer.parseInt, so a non-numeric value throws NumberFormatException.
     */
    private Optional<Integer> getRuleIdForAdministrator(
            final Repository repository,
            final HttpServletRequest request
    ) {
        if (repository.getIsRepositoryAdministrator() && request.getParameterMap().containsKey("ruleId") && !request.getParameter("ruleId").isEmpty()) {
            return Optional.of(Integer.parseInt(request.getParameter("ruleId")));
        } else {
            return Optional.empty();
        }
    }

    /**
     * @param ruleId is allowed to be `null`.
     * @return `true` if a rule was successfully added.
     */
    private boolean addRuleToModel(final Repository repository, final Map<String, Object> model, final Integer ruleId) throws RepositoryAccessException, RepositoryNotAccessibleException {
        // A null id adds nothing to the model and returns false.
        if (ruleId != null) {
            try {
                final Rule rule = ruleManagementService.getRule(ruleId);

                // A rule id the service cannot find adds nothing and returns false.
                if (rule == null) {
                    return false;
                }

                addRuleInformationToModel(repository, model, rule);

                return true;
            } catch (RuleValidationException e) {
                // A RuleValidationException from loading or adding the rule is only logged, and
                // the page renders without rule data.
                logger.error(e.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }
}
