/*
 * Drives the wizard that registers a vSphere server (vCenter Server or ESX host) and serves as the
 * base for the connection update controller. handleRequest checks the license, the logged-in user
 * and repository-administrator rights, then routes on the "action" parameter: "1" renders the
 * form, "2" submits over POST, and "100" returns the current progress text. Submit runs
 * registrationService.registerService on the taskExecutor inside a RegistrationServiceThread
 * limited by timeout; the service writes progress into a RegistrationStatus stored per session id
 * in statusMap, which a concurrent status request reads through doCheckStatus, and the entry is
 * removed when submit ends. processRegistrationException turns vSphere exceptions into "err" and
 * "error_desc" codes rendered by registrationAjaxView.
 */
package com.zaltadex.iwc.web.controller.vsphere;

import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.idc.vsphere.exceptions.InvalidVSphereLoginException;
import com.zaltadex.idc.vsphere.exceptions.VSphereConnectionException;
import com.zaltadex.idc.vsphere.exceptions.VSphereDataAccessException;
import com.zaltadex.idc.vsphere.exceptions.VSphereRegistrationException;
import com.zaltadex.idc.vsphere.registration.VSphereRegistrationService;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.domain.VSphereServerType;
import com.zaltadex.ignite.vsphere.exceptions.VSphereRuntimeException;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.LoginThrottle;
import com.zaltadex.iwc.security.WebUtils;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.utils.RedirectionUtils;
import com.zaltadex.iwc.web.controller.AbstractRepoController;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskExecutor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.HtmlUtils;

public class VSphereRegistrationController extends
        AbstractRepoController {

    /**
     * Request parameter names read by this class and by the update subclass.
     */
    protected static final String SERVER_NAME = "serverName";
    protected static final String SERVER_PORT = "serverPort";
    protected static final String USER_NAME = "userName";
    protected static final String PASSWORD = "password";
    protected static final String CYBERARK_QUERY = "cyberArkQuery";

    /**
     * A named logger shared with subclasses, so all wizard tracing goes to one category.
     */
    protected final Logger wizardLogger = LoggerFactory.getLogger("com.zaltadex.idc.wizard.VSphereRegistrationLog");
    protected static final String MODEL = "model";

    /**
     * 5 * 60 * 1000 = 300000 ms; it limits the background registration and sets the expiry of
     * statusMap entries.
     */
    protected long timeout = 5 * 60 * 1000; // 5 minutes

    // Status entries expire after the registration timeout.
    private TimeoutHashMap<String, RegistrationStatus> statusMap = new TimeoutHashMap<>(timeout);

    /**
     * Values of the "action" request parameter that handleRequest dispatches on.
     */
    protected final static String VIEW_ACTION = "1";
    protected final static String SUBMIT_REGISTRATION_ACTION = "2";
    protected final static String REGISTRATION_STATUS_ACTION = "100";

    /**
     * The {0} placeholder is filled with "vCenter Server" or "ESX Host" by MessageFormat.format in
     * doSubmitAction.
     */
    protected final static String SUCCESS_MESSAGE1 = "Registration of the {0} has completed.\n\n";
    protected final static String SUCCESS_MESSAGE2 = "A ''vm'' icon will appear next to the database instances that are running on VMs.";
    protected final static String TIMEOUT_MESSAGE = "Registration is taking too long." +
            " The process will continue and when it is complete, " +
            "a ''vm'' icon will appear next to the database instances that are running on VMs.";
    protected final static String MISC_INFO = "INFO";

    /**
     * One view instance renders every AJAX reply from this controller and its subclass.
     */
    protected final RegistrationAjaxView registrationAjaxView =
            new RegistrationAjaxView();

    protected VSphereRegistrationService registrationService;
    protected RepositoryMonitor repositoryMonitor;

    protected TaskExecutor taskExecutor;
    protected CredentialsInitializer credentialsInitializer;

    public VSphereRegistrationController() {
    }

    public void setRegistrationService(
            VSphereRegistrationService registrationService) {
        this.registrationService = registrationService;
    }

    public void setTaskExecutor(TaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    public void setRegistrationTimeout(long timeout) {
        // Does nothing when the value is unchanged; otherwise it builds a map with the new expiry
        // and copies the current entries over so registrations already in progress keep their
        // status.
        if (this.timeout != timeout) {
            this.timeout = timeout;
            TimeoutHashMap<String, RegistrationStatus> newMap = new TimeoutHashMap<>(timeout);
            newMap.putAll(statusMap);
            statusMap = newMap;
        }
    }

    public void setRepositoryMonitor(RepositoryMonitor repositoryMonitor) {
        this.repositoryMonitor = repositoryMonitor;
    }

    public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer) {
        this.credentialsInitializer = credentialsInitializer;
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request,
                                      HttpServletResponse response) throws Exception {

        // The license check comes before any model building, so unlicensed installations are
        // always redirected.
        if (!licenseInformationService.isVirtualizationSupported()) {
            // Redirect to the main page
            return new ModelAndView(new RedirectView("main.iwc"));
        }

        Map<String, Object> modelMap = getModelMap(
                request, response);

        try {
            String action = request.getParameter("action");

            // A plain page load with no action defaults to the form view; an AJAX call with no
            // action gets the invalidAction reply.
            if (StringUtils.isEmpty(action) && !WebUtils.isAjaxRequest(request)) {
                action = VIEW_ACTION;
            }

            if (wizardLogger.isTraceEnabled()) {
                wizardLogger.trace("Action: {}", action);

                // Log all form field names & values
                for (Enumeration<String> paramNames = request.getParameterNames(); paramNames
                        .hasMoreElements(); ) {
                    String paramName = paramNames.nextElement();
                    // The password parameter is masked so trace logging never records it.
                    String paramValue = PASSWORD.equals(paramName) ? "****" : request.getParameter(paramName);
                    wizardLogger.trace("Parameters: {} | {}", paramName, paramValue);
                }
            }

            List<?> registeredServers = registrationService.getServerInfo();
            // The count is computed before the user check and is 0 when the service returns null.
            modelMap.put("registeredServers", registeredServers == null ? 0 : registeredServers.size());

            final IgniteUserDetails user = getIgniteUserDetails();

            if (user != null) {
                Repository repo = getRepository();

                if (repo != null && repo.getIsRepositoryAdministrator()) {
                    modelMap.put("user", user.getUsername());
                    modelMap.put("repo", repo);

                    // A user-manager-only repository is refused even for an administrator, and
                    // gets the full error page rather than an AJAX reply.
                    if (repo.isUserManagerOnly()) {
                        modelMap.put("error_title", getMessage("main.error.title"));
                        modelMap.put("error_desc", "You do not have permission to register VMware.");
                        return new ModelAndView("error", modelMap);
                    } else if (VIEW_ACTION.equals(action)) {
                        modelMap.put("cyberArkEnabled", credentialsInitializer.isCyberArkEnabled(CredentialsType.VSPHERE));
                        return doViewAction(request, modelMap);
                    } else if (SUBMIT_REGISTRATION_ACTION
                            .equals(action) && isPost(request)) {
                        ModelAndView mav = doSubmitAction(request, modelMap);
                        // Databases are refreshed after every POST submit, whether the
                        // registration succeeded, failed or timed out.
                        repo.refreshDatabases();

                        return mav;
                    } else if (REGISTRATION_STATUS_ACTION.equals(action)) {
                        return doCheckStatus(request, modelMap);
                    } else {
                        modelMap.put("err", "invalidAction");
                        return new ModelAndView(registrationAjaxView, modelMap);
                    }
                } else {
                    // Redirect to the main page
                    return new ModelAndView(new RedirectView("/iwc/main.iwc", false));
                }
            } else {
                modelMap.put("err", "nouser");
                // Return error message back to caller
                return new ModelAndView(registrationAjaxView, modelMap);
            }
        } catch (Exception e) {
            // Any exception raised during dispatch reaches the client as its message under "err".
            modelMap.put("err", e.getMessage());
            return new ModelAndView(registrationAjaxView, modelMap);
        }
    }

    protected ModelAndView doCheckStatus(HttpServletRequest request, Map<String, Object> modelMap) {
        // If no submit is running for this session, a new empty entry is created and stored, so
        // the poll returns that entry's initial status.
        RegistrationStatus status = getRegistrationStatus(request);
        modelMap.put("msg", status.getStatus());
        return new ModelAndView(registrationAjaxView, modelMap);
    }

    protected ModelAndView doSubmitAction(HttpServletRequest request,
                                          Map<String, Object> modelMap) {

        final String serverName = request.getParameter(SERVER_NAME);
        final String serverPort = request.getParameter(SERVER_PORT);
        final String userName = request.getParameter(USER_NAME);
        final char[] password = request.getParameter(PASSWORD) != null ? request.getParameter(PASSWORD).toCharArray() : null;
        final String cyberArkQuery = request.getParameter(CYBERARK_QUERY);

        wizardLogger.trace("vSphere registration serverName: [{}] userName: [{}]", serverName, userName);

        Set<Integer> ignoreVSphereRegistrationExceptionTypes = new HashSet<>();
        // Only the exact string "true" adds the ignored type; any other value leaves the set
        // empty.
        if ("true".equals(request.getParameter("ignoreVCenterContainsHostError"))) {
            // vCenter-contains-host error type
            ignoreVSphereRegistrationExceptionTypes.add(VSphereRegistrationException.VCENTER_CONTAINS_REGISTERED_HOST);
        }
        wizardLogger.trace("Ignoring VSphereRegistrationException types: {}",
                ignoreVSphereRegistrationExceptionTypes);

        final Set<Integer> fViseRegEx = ignoreVSphereRegistrationExceptionTypes;

        // The same status object is captured by the background task, so registerService's progress
        // updates are what doCheckStatus reports.
        RegistrationStatus status = getRegistrationStatus(request);
        status.setStatus("Starting registration");
        try {
            VSphereServer server;
            RegistrationServiceThread<VSphereServer> registerServiceThread = new RegistrationServiceThread<VSphereServer>(timeout) {
                @Override
                public VSphereServer executeMethod() {
                    return registrationService.registerService(
                            serverName, serverPort, userName, password, cyberArkQuery, fViseRegEx, status);
                }
            };

            taskExecutor.execute(registerServiceThread);

            registerServiceThread.waitForCompletion();

            // Read before the timeout check; it is null when the task timed out, failed or
            // returned nothing.
            server = registerServiceThread.getReturnObject();

            // On timeout the client gets TIMEOUT_MESSAGE with error_desc "timeout", and the
            // finally block still removes the status entry.
            if (registerServiceThread.exceededWaitTime()) {
                modelMap.put("err", TIMEOUT_MESSAGE);
                modelMap.put("error_desc", "timeout");
            } else {
                if (registerServiceThread.getError() != null) {
                    // Rethrowing on this thread lets the catch blocks below classify the task's
                    // failure.
                    throw registerServiceThread.getError();
                } else if (server == null) {
                    String exception = "Unknown error occurred registering serverName: [" + serverName +
                            "] userName: [" + userName + "].";
                    throw new VSphereRegistrationException(exception, VSphereRegistrationException.UNKNOWN_ERROR);
                }

                String type;
                // Any server type other than VCENTER is labelled "ESX Host".
                if (server.getServerType() == VSphereServerType.VCENTER) {
                    type = "vCenter Server";
                } else {
                    type = "ESX Host";
                }

                // Example: a vCenter gives "Registration of the vCenter Server has completed."
                // followed by a blank line and SUCCESS_MESSAGE2.
                String message = MessageFormat.format(SUCCESS_MESSAGE1, type) + SUCCESS_MESSAGE2;

                // The monitor is optional; when one is set, it is told the repository now has
                // vSphere servers.
                if (repositoryMonitor != null) {
                    repositoryMonitor.setContainsVSphereServers(true);
                }

                modelMap.put("msg", message);
                status.setStatus("Registration complete");

            }
        } catch (VSphereRuntimeException e) {
            if (e instanceof InvalidVSphereLoginException) {
                // A rejected vSphere login is reported to LoginThrottle under the submitted user
                // name.
                LoginThrottle.onFailure(request, userName);
            }

            status.setStatus("Registration error");
            processRegistrationException(modelMap, "Error occurred registering service.", e);
        } catch (Throwable e) {
            status.setStatus("Registration error");
            String exception = "Unable to register vsphere for serverName: [" + serverName +
                    "] userName: [" + userName + "]: " + e;

            // Escaping and replacing CR/LF keep the logged entry on one line; the model receives
            // the unescaped text.
            wizardLogger.error("{}", StringEscapeUtils.escapeJava(exception).replaceAll("[\\r\\n]", " "), e);
            modelMap.put("err", exception);
        } finally {
            // Runs on every path, so a later status poll creates a fresh entry.
            removeFromStatusMap(request);
        }

        return new ModelAndView(registrationAjaxView, modelMap);
    }

    protected RegistrationStatus getRegistrationStatus(HttpServletRequest request) {
        // Get the sid so that we can keep track of status updates on this specific request.
        String sessionId = request.getSession().getId();
        RegistrationStatus status = statusMap.get(sessionId);
        if (status == null) {
            status = new RegistrationStatus();
            statusMap.put(sessionId, status);
        }
        return status;
    }

    protected void removeFromStatusMap(HttpServletRequest request) {
        String sessionId = request.getSession().getId();
        statusMap.remove(sessionId);
    }

    /**
     * Maps exception types to the client's codes: InvalidVSphereLoginException gives "login";
     * VSphereConnectionException gives "host" plus a "stacktrace" entry; a
     * VSphereRegistrationException caused by a CredentialsException gives "cyberArkQuery", and
     * other registration errors give "registration" or "vcenterContainsHost"; anything else sets
     * only "err" to its message.
     */
    protected void processRegistrationException(Map<String, Object> modelMap, final String errorMsg, VSphereRuntimeException e) {

        String errMsg = e.getMessage();

        if (e instanceof InvalidVSphereLoginException) {
            modelMap.put("err", "Invalid username and/or password.");
            modelMap.put("error_desc", "login");
        } else if (e instanceof VSphereConnectionException) {
            modelMap.put("err", "Could not connect to server. See full error message.");
            modelMap.put("error_desc", "host");

            // The stacktrace text is the exception message and a blank line, when a message
            // exists, followed by the printed stack trace.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            if (!StringUtils.isEmpty(errMsg)) {
                pw.write(errMsg + "\n\n");
            }
            e.printStackTrace(pw);
            modelMap.put("stacktrace", sw.toString());
        } else if (e instanceof VSphereRegistrationException) {
            if (e.getCause() instanceof CredentialsException) {
                modelMap.put("err", "Invalid CyberArk query.");
                modelMap.put("error_desc", "cyberArkQuery");
            } else {
                int errorType = ((VSphereRegistrationException) e).getErrorType();
                // Some expected error types are only logged when tracing
                boolean logAsException = wizardLogger.isTraceEnabled() ||
                        (errorType != VSphereRegistrationException.ALREADY_REGISTERED &&
                                errorType != VSphereRegistrationException.ALREADY_REGISTERED_AND_DISABLED &&
                                errorType != VSphereRegistrationException.HOST_ALREADY_REGISTERED_VIA_VCENTER &&
                                errorType != VSphereRegistrationException.VCENTER_CONTAINS_REGISTERED_HOST &&
                                errorType != VSphereRegistrationException.POSSIBLE_PERMISSION_PROBLEM);
                if (logAsException) {
                    // Logged at info level with the stack trace, using the caller's errorMsg as
                    // the text.
                    wizardLogger.info(errorMsg, e);
                }
                modelMap.put("err",
                        e.getMessage());
                switch (((VSphereRegistrationException) e).getErrorType()) {
                    // This is the type that doSubmitAction skips when the request carries
                    // ignoreVCenterContainsHostError=true.
                    case VSphereRegistrationException.VCENTER_CONTAINS_REGISTERED_HOST:
                        modelMap.put("error_desc",
                                "vcenterContainsHost");
                        break;
                    default:
                        modelMap.put("error_desc",
                                "registration");
                }
            }
        } else if (e instanceof VSphereDataAccessException) {
            modelMap.put("err", errMsg);
        } else {
            modelMap.put("err", errMsg);
        }
    }

    protected ModelAndView doViewAction(HttpServletRequest request,
                                        Map<String, Object> model) {

        String tmpAddress = request.getParameter("returnAddress");
        String returnAddress;
        // A supplied address is used only when RedirectionUtils.isLinkInternal accepts it, and it
        // is then HTML-escaped; otherwise "main.iwc" is used.
        if (!StringUtils.isEmpty(tmpAddress) && RedirectionUtils.isLinkInternal(tmpAddress)) {
            returnAddress = HtmlUtils.htmlEscape(tmpAddress);
        } else {
            returnAddress = "main.iwc";
        }

        model.put("returnAddress", returnAddress);
        // The model is wrapped under the MODEL key; the update subclass unwraps it to add its own
        // entries.
        return new ModelAndView("vsphere/vSphereRegistration", MODEL, model);
    }

}
