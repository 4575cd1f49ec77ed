/*
 * Serves the page for one metric on one monitored entity: it shows the metric's enabled state and
 * its critical and warning thresholds, and lets the user change them. handleRequest resolves, in
 * turn, the user, the repository, the database and the metric instance, and puts the entity labels
 * into the shared model map. It then branches on the action parameter. Save writes settings for
 * this entity and redirects, and restore-defaults resets them and redirects. Save-as-default
 * writes defaults for the entity type and answers through the plain-text inner view. Any other
 * action renders the configure view, with stored and default thresholds encoded in the same
 * direction codes the form submits.
 */
package com.zaltadex.iwc.web.controller.metrics;

import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.service.VSphereInventoryService;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricThreshold;
import com.zaltadex.iwc.metrics.service.MetricDataProviderService;
import com.zaltadex.iwc.metrics.service.MetricPropertiesService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.web.controller.AbstractRepoController;

import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Services arrive through the three setters and are read only inside handleRequest. Request data
 * lives in locals and the model map, never in fields, so the controller keeps no per-request
 * state.
 */
public class HealthMetricsConfigureController extends AbstractRepoController{

    /**
     * Direction codes shared by form parsing and model filling: "2" is a range with both min and
     * max, "1" a lower bound only (value and above), and "0" an upper bound only (value and
     * below).
     */
    private static final String DIR_AND_BELOW = "0";
    private static final String DIR_AND_ABOVE = "1";
    private static final String DIR_TO = "2";
    /**
     * Values of the action request parameter. Any other value, including a missing one, only
     * displays the page.
     */
    private static final String SAVE_ACTION = "1";
    private static final String RESTORE_DEFAULTS_ACTION = "2";
    private static final String SAVE_AS_DEFAULT_ACTION = "3";
    private MetricDataProviderService metricDataProviderService;
    private MetricPropertiesService metricPropertiesService;
    private VSphereInventoryService vSphereInventoryService;
    /**
     * Has no fields and reads only the model it is given, so one instance serves every
     * save-as-default request.
     */
    private final SaveAsDefaultView saveAsDefaultView = new SaveAsDefaultView();

    public HealthMetricsConfigureController() {
        super();
    }

    /**
     * Consulted only to name host and virtual machine entities. A database instance entity never
     * reaches it.
     */
    public void setVsphereInventoryService(VSphereInventoryService vSphereInventoryService) {
        this.vSphereInventoryService = vSphereInventoryService;
    }

    public void setMetricDataProviderService(MetricDataProviderService metricDataProviderService) {
        this.metricDataProviderService = metricDataProviderService;
    }

    public void setMetricPropertiesService(MetricPropertiesService metricPropertiesService) {
        this.metricPropertiesService = metricPropertiesService;
    }

    /**
     * Each step runs only when the earlier one succeeded. A missing user returns the no-user view,
     * a missing repository or db_id returns the error view, and every exception from the later
     * steps is turned into the error view by the catch blocks at the end.
     */
    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

        Integer databaseId = getDatabaseId(request, "db_id");
        String metricHash = request.getParameter("metricHash");
        String entityId = request.getParameter("entityId");
        String redirectUrl = request.getParameter("redirectURL");
        String action = request.getParameter("action");

        logger.debug("Database Id [{}] Metric Hash [{}] Entity ID is [{}] " +
        		"Redirect URL is [{}] Action is [{}]",
                new Object[] {databaseId, metricHash, entityId, redirectUrl, action});

        IgniteUserDetails igniteUserDetails = this.getIgniteUserDetails();

        Map<String, Object> modelMap = getModelMap(request, response);

        if(igniteUserDetails != null) {
            modelMap.put("user", igniteUserDetails.getUsername());

            try {

                Repository repository = this.getRepository();
                if (repository != null) {
                    modelMap.put("repo", repository);
                    modelMap.put("metricHash", metricHash);

                    modelMap.put("redirectURL", redirectUrl);

                    if (databaseId != null) {
                        modelMap.put("db_id", databaseId.toString());
                        MonitoredDatabase database = repository.getDatabaseById(databaseId);
                        modelMap.put("database", database);

                        // entityId and metricHash go through Long.valueOf, so a missing or
                        // non-numeric value throws NumberFormatException, which the generic
                        // handler turns into the error view. The returned instance supplies the
                        // entity id, entity type and metric name used by every branch below.
                        MetricInstance metricProps = metricDataProviderService
                                .getMetricPropertiesByHash(database,
                                        Long.valueOf(entityId), Long.valueOf(metricHash));
                        MetricName metricName = metricProps.getMetricName();

                        // The defaults describe a database instance. Only the two vSphere types
                        // replace them, and entityDisplayType stays null for every other type.
                        // Example: a VSPHERE_VM metric on a database whose getVirtualMachineName
                        // returns null gets its name from the inventory lookup by entityId
                        // instead.
                        String entityDisplayType = null;
                        String entityType = "database instance";
                        String entityName = database.getName();
                        switch (metricProps.getMonitoredEntityType()) {
                            case VSPHERE_HOST:
                                entityDisplayType = "Host";
                                entityType = "host";
                                entityName = vSphereInventoryService.
                                        getEntityName(Long.valueOf(entityId), VSphereEntityType.HOST);
                                break;
                            case VSPHERE_VM:
                                entityDisplayType = "VM";
                                entityType = "virtual machine";
                                entityName = database.getVirtualMachineName();
                                if (entityName == null) {
                                    entityName = vSphereInventoryService.
                                            getEntityName(Long.valueOf(entityId), VSphereEntityType.VIRTUAL_MACHINE);
                                }
                                break;
                            default:
                                break;
                        }
                        modelMap.put("entityType", entityType);
                        modelMap.put("entityName", entityName);
                        modelMap.put("entityDisplayType", entityDisplayType);

                        // Save the enabled state and the thresholds of the metric.
                        if (SAVE_ACTION.equals(action) || SAVE_AS_DEFAULT_ACTION.equals(action)) {
                            // Both writing actions accept only POST. Any other method gets the
                            // methodNotAllowed response before anything is written.
                            if (!isPost(request)) {
                                return methodNotAllowed(response, modelMap);
                            }
                            // Only plain save ends in a redirect, so only it needs the redirect
                            // check. Save-as-default answers through saveAsDefaultView instead.
                            if (SAVE_ACTION.equals(action) && !isLocalRedirect(request, redirectUrl)) {
                                throw new IllegalArgumentException("The redirect URL is not valid.");
                            }
                            // The enabled flag is read for both actions but applied here only for
                            // plain save; save-as-default uses it further down for the type
                            // default. Any value other than "1", a missing parameter included,
                            // disables the metric.
                            String enabled = request.getParameter("enabled");
                            if (SAVE_ACTION.equals(action)) {
                                if ("1".equals(enabled)) {
                                    metricPropertiesService.setMetricEnabled(metricProps.getEntityId(),
                                        metricProps.getMonitoredEntityType(), metricName);
                                } else {
                                    metricPropertiesService.setMetricDisabled(metricProps.getEntityId(),
                                        metricProps.getMonitoredEntityType(), metricName, null, false);
                                }
                            }

                            // When critical is not enabled, or its direction is unrecognised, both
                            // bounds stay null. Example: criticalDir "1" with criticalOneValue
                            // "90" gives criticalMin 90 and criticalMax null, while criticalDir
                            // "0" with "20" gives only criticalMax 20. A missing or non-numeric
                            // value makes Long.valueOf throw, and that is rethrown as
                            // IllegalArgumentException.
                            String criticalEnabled = request.getParameter("criticalEnabled");
                            Long criticalMin = null;
                            Long criticalMax = null;
                            if ("1".equals(criticalEnabled)) {
                                String criticalOneValue = request.getParameter("criticalOneValue");
                                String criticalTwoValue = request.getParameter("criticalTwoValue");
                                String criticalDir = request.getParameter("criticalDir");
                                // In range mode the first value becomes the minimum and the second
                                // the maximum.
                                if (DIR_TO.equals(criticalDir)) {
                                    try {
                                        criticalMin = Long.valueOf(criticalOneValue);
                                        criticalMax = Long.valueOf(criticalTwoValue);
                                    } catch (Exception e) {
                                        throw new IllegalArgumentException(
                                                "The critical threshold min and the max values need to be numeric.");
                                    }
                                } else if (DIR_AND_ABOVE.equals(criticalDir)) {
                                    try {
                                        criticalMin = Long.valueOf(criticalOneValue);
                                    } catch (Exception e) {
                                        throw new IllegalArgumentException(
                                                "The critical threshold value needs to be numeric.");
                                    }
                                } else if (DIR_AND_BELOW.equals(criticalDir)) {
                                    try {
                                        criticalMax = Long.valueOf(criticalOneValue);
                                    } catch (Exception e) {
                                        throw new IllegalArgumentException(
                                                "The critical threshold value needs to be numeric.");
                                    }
                                }
                            }
                            // Same scheme as the critical block, using the warning parameters and
                            // the same direction codes.
                            String warningEnabled = request.getParameter("warningEnabled");
                            Long warningMin = null;
                            Long warningMax = null;
                            if ("1".equals(warningEnabled)) {
                                String warningOneValue = request.getParameter("warningOneValue");
                                String warningTwoValue = request.getParameter("warningTwoValue");
                                String warningDir = request.getParameter("warningDir");
                                if (DIR_TO.equals(warningDir)) {
                                    try {
                                        warningMin = Long.valueOf(warningOneValue);
                                        warningMax = Long.valueOf(warningTwoValue);
                                    } catch (Exception e) {
                                        throw new IllegalArgumentException(
                                                "The warning threshold min and the max values need to be numeric.");
                                    }
                                } else if (DIR_AND_ABOVE.equals(warningDir)) {
                                    try {
                                        warningMin = Long.valueOf(warningOneValue);
                                    } catch (Exception e) {
                                        throw new IllegalArgumentException(
                                                "The warning threshold value needs to be numeric.");
                                    }
                                } else if (DIR_AND_BELOW.equals(warningDir)) {
                                    try {
                                        warningMax = Long.valueOf(warningOneValue);
                                    } catch (Exception e) {
                                        throw new IllegalArgumentException(
                                                "The warning threshold value needs to be numeric.");
                                    }
                                }
                            }
                            // Parse failures above happen before the try below. For
                            // save-as-default they therefore reach the generic handler and the
                            // error view rather than the plain-text response.
                            if (SAVE_AS_DEFAULT_ACTION.equals(action)) {
                                try {
                                    // Writes the defaults for this entity type and metric name:
                                    // first the enabled-by-default state, then the default
                                    // thresholds, then restoreDefaults on this entity. The last is
                                    // the same call the restore action makes.
                                    if ("1".equals(enabled)) {
                                        metricPropertiesService.clearMetricDisabledByDefault(metricProps.getMonitoredEntityType(),
                                                metricName);
                                    } else {
                                        metricPropertiesService.setMetricDisabledByDefault(metricProps.getMonitoredEntityType(),
                                                metricName);
                                    }
                                    metricPropertiesService.setDefaultMetricThresholds(metricProps.getMonitoredEntityType(),
                                            metricName, criticalMin, criticalMax, warningMin, warningMax);

                                    metricPropertiesService.restoreDefaults(metricProps.getEntityId(),
                                            metricProps.getMonitoredEntityType(), metricName);
                                } catch(Exception e) {
                                    String err = "Unable to save thresholds or enabled status as default: " + e;
                                    // Each double quote in the message becomes a backslash
                                    // followed by a quote; for example, Bad "x" becomes Bad \"x\".
                                    err = err.replaceAll("\"", "\\\\\"");
                                    String supError = "";
                                    if (e.getCause() != null) {
                                        supError = getMessage("err.caused.by",
                                            new String[] {e.getCause().toString()});
                                        supError = supError.replaceAll("\"", "\\\\\"");
                                    }
                                    logger.error("{} {}", new Object[] {err, supError, e});
                                    // Putting the text under "err" makes saveAsDefaultView answer
                                    // with its error form. When no exception occurs, "err" is
                                    // never set and the view answers done.
                                    modelMap.put("err", err + " " + supError);
                                }

                                // Returned on both success and failure. Errors here are reported
                                // in the plain-text body, not through the error view.
                                return new ModelAndView(saveAsDefaultView, modelMap);
                            } else {
                                // Null bounds, from a disabled severity or an unrecognised
                                // direction, are passed on as they are.
                                metricPropertiesService.setMetricThresholds(metricProps.getEntityId(),
                                    metricProps.getMonitoredEntityType(), metricName,
                                    criticalMin, criticalMax, warningMin, warningMax);
                                // redirectUrl has already passed isLocalRedirect above, and a null
                                // value passes that check.
                                return new ModelAndView(new RedirectView(redirectUrl));
                            }
                        } else if (RESTORE_DEFAULTS_ACTION.equals(action)) {
                            // Same POST and redirect checks as plain save, followed by a single
                            // restoreDefaults call for this entity and metric.
                            if (!isPost(request)) {
                                return methodNotAllowed(response, modelMap);
                            }
                            if (!isLocalRedirect(request, redirectUrl)) {
                                throw new IllegalArgumentException("The redirect URL is not valid.");
                            }
                            metricPropertiesService.restoreDefaults(metricProps.getEntityId(),
                                metricProps.getMonitoredEntityType(), metricName);
                            return new ModelAndView(new RedirectView(redirectUrl));
                        }

                        // Get the metric data for display. Any changes should have been saved above.
                        modelMap.put("metricsProps", metricProps);
                        // Reverses the parsing above, turning stored bounds back into a direction
                        // code and values so the form shows the current state. Example: a critical
                        // threshold with min null and max 20 gives criticalOneValue 20 and
                        // criticalDir "0". With both bounds null, criticalEnabled is reset to
                        // FALSE. Entries that are neither critical nor warning are skipped. A
                        // later entry of the same severity overwrites the keys an earlier one set,
                        // and a severity with no entry leaves its keys absent.
                        MetricThreshold thresholds[] = metricProps.getMetricsThresholds();
                        for (int i = 0; i < thresholds.length; i++) {
                            MetricThreshold threshold = thresholds[i];
                            if (threshold.isCritical()) {
                                Long minThreshold = threshold.getMinValue();
                                Long maxThreshold = threshold.getMaxValue();
                                modelMap.put("criticalEnabled", Boolean.TRUE);
                                if ((minThreshold != null) && (maxThreshold != null)) {
                                    modelMap.put("criticalOneValue", minThreshold);
                                    modelMap.put("criticalTwoValue", maxThreshold);
                                    modelMap.put("criticalDir", DIR_TO);
                                } else if ((minThreshold != null) && (maxThreshold == null)) {
                                    modelMap.put("criticalOneValue", minThreshold);
                                    modelMap.put("criticalDir", DIR_AND_ABOVE);
                                } else if ((minThreshold == null) && (maxThreshold != null)) {
                                    modelMap.put("criticalOneValue", maxThreshold);
                                    modelMap.put("criticalDir", DIR_AND_BELOW);
                                } else {
                                    modelMap.put("criticalEnabled", Boolean.FALSE);
                                }
                            } else if (threshold.isWarning()) {
                                Long minThreshold = threshold.getMinValue();
                                Long maxThreshold = threshold.getMaxValue();
                                modelMap.put("warningEnabled", Boolean.TRUE);
                                if ((minThreshold != null) && (maxThreshold != null)) {
                                    modelMap.put("warningOneValue", minThreshold);
                                    modelMap.put("warningTwoValue", maxThreshold);
                                    modelMap.put("warningDir", DIR_TO);
                                } else if ((minThreshold != null) && (maxThreshold == null)) {
                                    modelMap.put("warningOneValue", minThreshold);
                                    modelMap.put("warningDir", DIR_AND_ABOVE);
                                } else if ((minThreshold == null) && (maxThreshold != null)) {
                                    modelMap.put("warningOneValue", maxThreshold);
                                    modelMap.put("warningDir", DIR_AND_BELOW);
                                } else {
                                    modelMap.put("warningEnabled", Boolean.FALSE);
                                }
                            }
                        }

                        // Defaults are fetched by the metric name's hash rather than the request's
                        // metricHash. They are then encoded exactly like the stored values, under
                        // the same keys with a "default" prefix, so the view receives both sets.
                        MetricInstance defaultProps = metricDataProviderService.getDefaultMetricPropertiesByHash(
                                database, metricName.getHash());

                        modelMap.put("defaultMetricsProps", defaultProps);
                        thresholds = defaultProps.getMetricsThresholds();
                        for (int i = 0; i < thresholds.length; i++) {
                            MetricThreshold threshold = thresholds[i];
                            if (threshold.isCritical()) {
                                Long minThreshold = threshold.getMinValue();
                                Long maxThreshold = threshold.getMaxValue();
                                modelMap.put("defaultCriticalEnabled", Boolean.TRUE);
                                if ((minThreshold != null) && (maxThreshold != null)) {
                                    modelMap.put("defaultCriticalOneValue", minThreshold);
                                    modelMap.put("defaultCriticalTwoValue", maxThreshold);
                                    modelMap.put("defaultCriticalDir", DIR_TO);
                                } else if ((minThreshold != null) && (maxThreshold == null)) {
                                    modelMap.put("defaultCriticalOneValue", minThreshold);
                                    modelMap.put("defaultCriticalDir", DIR_AND_ABOVE);
                                } else if ((minThreshold == null) && (maxThreshold != null)) {
                                    modelMap.put("defaultCriticalOneValue", maxThreshold);
                                    modelMap.put("defaultCriticalDir", DIR_AND_BELOW);
                                } else {
                                    modelMap.put("defaultCriticalEnabled", Boolean.FALSE);
                                }
                            } else if (threshold.isWarning()) {
                                Long minThreshold = threshold.getMinValue();
                                Long maxThreshold = threshold.getMaxValue();
                                modelMap.put("defaultWarningEnabled", Boolean.TRUE);
                                if ((minThreshold != null) && (maxThreshold != null)) {
                                    modelMap.put("defaultWarningOneValue", minThreshold);
                                    modelMap.put("defaultWarningTwoValue", maxThreshold);
                                    modelMap.put("defaultWarningDir", DIR_TO);
                                } else if ((minThreshold != null) && (maxThreshold == null)) {
                                    modelMap.put("defaultWarningOneValue", minThreshold);
                                    modelMap.put("defaultWarningDir", DIR_AND_ABOVE);
                                } else if ((minThreshold == null) && (maxThreshold != null)) {
                                    modelMap.put("defaultWarningOneValue", maxThreshold);
                                    modelMap.put("defaultWarningDir", DIR_AND_BELOW);
                                } else {
                                    modelMap.put("defaultWarningEnabled", Boolean.FALSE);
                                }
                            }
                        }
                        // The healthMetricsConfigure view receives the whole map under the single
                        // key "model".
                        return new ModelAndView("healthMetricsConfigure", "model", modelMap);
                    } else {
                        // Reached when db_id is absent, in which case no metric lookup happens at
                        // all.
                        String message = "Database Id does not exist.";
                        logger.error(message);
                        modelMap.put("error_title", getMessage("main.error.title"));
                        modelMap.put("error_desc", message);
                        return new ModelAndView("error");
                    }
                } else {
                    // The repository lookup returned null, so the localised repository-missing
                    // text becomes the error description.
                    String message = getMessage("err.repo.null");
                    logger.error(message);
                    modelMap.put("error_title", getMessage("main.error.title"));
                    modelMap.put("error_desc", message);
                    return new ModelAndView("error");
                }
            } catch (RepositoryAccessException rae) {
                /*
                 * Send exception message to client so as to be displayed in response
                 */
                String message = rae.getMessage();
                // Repository failures show their own message. For the invalid-credentials subtype,
                // error_desc is overwritten with that message followed by a help text.
                logger.error(message);
                modelMap.put("error_title", getMessage("main.error.title"));
                modelMap.put("error_desc", message);

                // Additionally send a help message in case this was because of incorrect username or password
                if(rae instanceof InvalidRepositoryCredentialsException) {
                    String helpMsg = getMessage("error.xi.wrong.credentials.help");
                    modelMap.put("error_desc", message + " "  + helpMsg);
                }
                return new ModelAndView("error", modelMap);

            } catch (IgniteSecurityException e){
                // Permission failures get a fixed message instead of the exception text.
                String message = "You do not have permission to change resource settings.";
                logger.error(message);

                modelMap.put("error_title", getMessage("main.error.title"));
                modelMap.put("error_desc", message.trim());
                return new ModelAndView("error", modelMap);
            } catch (Exception e) {

                // Catches everything else, including the IllegalArgumentException from the
                // threshold and redirect checks and the NumberFormatException from id parsing.
                // error_desc holds the exception's toString, and error_desc2 holds the localised
                // cause text, or is empty when there is no cause.
                String message = "Resource Settings Error: " + e.toString();
                String supError = "";
                if (e.getCause() != null){
                    supError = getMessage("err.caused.by", new String[] {e.getCause().toString()});
                }
                logger.error("{} {}", new Object[] {message, supError, e});
                modelMap.put("error_title", getMessage("main.error.title"));
                modelMap.put("error_desc", message.trim());
                modelMap.put("error_desc2", supError.trim());
                return new ModelAndView("error", modelMap);
            }
        }else {
            // No authenticated user details, so nothing from the request is read beyond the
            // parameters logged above.
            return getNoUserModelAndView();
        }

    }

    /**
     * Decides whether a redirect target stays on this server. Relative targets are accepted, and
     * absolute ones only when they use http or https with this request's server name.
     */
    private static boolean isLocalRedirect(HttpServletRequest request, String url) {
        // A missing redirect counts as local.
        if (url == null) {
            return true;
        }
        // Whitespace and control characters are removed and backslashes turned into forward
        // slashes before any test. A value like /\host is therefore judged as //host.
        String s = url.replaceAll("[\\s\\p{Cntrl}]", "").replace('\\', '/');
        int colon = s.indexOf(':');
        int boundary = -1;
        // boundary is the first '/', '?' or '#'. A colon after it belongs to a path, query or
        // fragment, not a scheme. Example: "/list?t=a:b" has boundary 0 and colon 9, so it is
        // treated as relative.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                boundary = i;
                break;
            }
        }
        if (colon < 0 || (boundary >= 0 && boundary < colon)) {
            // With no scheme the path is relative and accepted, except that anything starting with
            // "//" names a host and is rejected.
            return !s.startsWith("//");
        }
        try {
            URI uri = new URI(s);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && host != null && host.equalsIgnoreCase(request.getServerName());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Answers a save-as-default request with a short plain-text body instead of a page. The
     * outcome depends only on whether the model holds text under "err".
     */
    private final class SaveAsDefaultView implements View {

        public SaveAsDefaultView() {
        }

        @Override
        public String getContentType() {
            return "text/plain";
        }

        @Override
        public void render(Map<String,?> model, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

            response.setContentType(getContentType());
            // The encoding is set before getWriter, because the servlet API ignores it once the
            // writer has been obtained.
            response.setCharacterEncoding("UTF-8");
            PrintWriter writer = response.getWriter();

            // StringUtils.hasText treats null, empty and whitespace-only values as no error, and
            // those cases write "html|99done". Otherwise the body is "err|99" followed directly by
            // the message.
            String error = (String) model.get("err");
            if (StringUtils.hasText(error)) {
                writer.print("err|99" + error);
            } else {
                writer.print("html|99" + "done");
            }

            // Flushed so the short body is written out before render returns.
            writer.flush();
        }
    }

}
