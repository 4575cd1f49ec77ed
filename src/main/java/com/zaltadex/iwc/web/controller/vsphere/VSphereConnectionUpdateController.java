/*
 * Serves the page and AJAX calls that let a repository administrator edit an already registered
 * VMware connection, reusing the registration controller's dispatch, per-session status map and
 * error mapping. handleRequest checks the license and the user, then routes on the "action"
 * parameter: view renders the edit form, "3" returns the stored host, port and credential details
 * as one "|99"-delimited string, submit (POST only) applies the edited values, and status polls
 * progress. Submit first runs a server lookup on a background RegistrationServiceThread limited by
 * the inherited timeout, then reloads the server and calls updateService. When the form sends back
 * the "<use-current>" placeholder that action "3" produced, the stored password is reused.
 * Failures end up under "err" in the model and are rendered by registrationAjaxView.
 */
package com.zaltadex.iwc.web.controller.vsphere;

import com.zaltadex.idc.vsphere.exceptions.InvalidVSphereLoginException;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.exceptions.VSphereRuntimeException;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.LoginThrottle;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.security.WebUtils;
import com.zaltadex.iwc.utils.RedirectionUtils;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsRequestService;
import com.telletix.dpa.credentials.service.CredentialsService;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.HtmlUtils;

public class VSphereConnectionUpdateController extends VSphereRegistrationController {

    /**
     * Extends the inherited action codes "1" (view), "2" (submit) and "100" (status) with a fourth
     * code used only by this controller.
     */
    private static final String GET_VSPHERE_INFO_ACTION = "3";
    private static final String UPDATE_SUCCESS_MESSAGE = "VMware connection has been successfully updated.";
    private static final String TIMEOUT_UPDATE_MESSAGE =
            "Updating the connection is taking too long. Check back later to see if the updates have been processed.";

    private CredentialsInitializer credentialsInitializer;
    private CredentialsRequestService credentialsRequestService;
    private CredentialsService credentialsService;

    /**
     * Overrides the inherited setter and assigns only the field declared in this class; every
     * method here reads that field.
     */
    @Override
    public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer) {
        this.credentialsInitializer = credentialsInitializer;
    }

    public void setCredentialsService(CredentialsService credentialsService) {
        this.credentialsService = credentialsService;
    }

    public void setCredentialsRequestService(CredentialsRequestService credentialsRequestService) {
        this.credentialsRequestService = credentialsRequestService;
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

        if (!licenseInformationService.isVirtualizationSupported()) {
            // Redirect to the main page
            return new ModelAndView(new RedirectView("main.iwc"));
        }

        Map<String, Object> modelMap = getModelMap(request, response);

        try {
            String action = request.getParameter("action");

            // A plain page load with no action defaults to view, while an AJAX call with no action
            // falls through to the invalidAction reply.
            if (StringUtils.isEmpty(action) && !WebUtils.isAjaxRequest(request)) {
                action = VIEW_ACTION;
            }

            if (wizardLogger.isTraceEnabled()) {
                wizardLogger.trace("Action: {}", action);

                // Log all form field names & values
                for (Enumeration<String> paramNames = request.getParameterNames(); paramNames.hasMoreElements(); ) {
                    String paramName = paramNames.nextElement();
                    // The password parameter is masked so trace logging never records it.
                    String paramValue = PASSWORD.equals(paramName) ? "****" : request.getParameter(paramName);
                    wizardLogger.trace("Parameters: {} | {}", paramName, paramValue);
                }
            }

            // Unlike the base controller, this checks SecurityUtils.isAuthenticated rather than
            // loading user details, and it neither adds user and repo to the model nor rejects
            // user-manager-only repositories.
            if (SecurityUtils.isAuthenticated()) {
                Repository repo = getRepository();

                if (repo != null && repo.getIsRepositoryAdministrator()) {
                    if (VIEW_ACTION.equals(action)) {
                        modelMap.put("cyberArkEnabled", credentialsInitializer.isCyberArkEnabled(CredentialsType.VSPHERE));
                        return doViewAction(request, modelMap);
                    } else if (SUBMIT_REGISTRATION_ACTION.equals(action)
                            && isPost(request)) {
                        // No repo.refreshDatabases call follows here, unlike the registration flow
                        // in the base class.
                        return doSubmitAction(request, modelMap);
                    } else if (GET_VSPHERE_INFO_ACTION.equals(action)) {
                        return doGetVsphereInfo(request, modelMap);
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
            // Any exception raised during dispatch reaches the client as its message under "err"
            // rather than as an error page.
            modelMap.put("err", e.getMessage());
            return new ModelAndView(registrationAjaxView, modelMap);
        }
    }

    @Override
    protected ModelAndView doViewAction(HttpServletRequest request, Map<String, Object> model) {

        // The base method puts the default returnAddress "main.iwc" into the model and wraps that
        // model under the MODEL key.
        ModelAndView modelAndView = super.doViewAction(request, model);
        Map map = modelAndView.getModel();
        // Unwrapping the MODEL entry returns the same map the caller passed in, so entries such as
        // cyberArkEnabled are kept and the returnAddress below overwrites the base default.
        if (map.containsKey(MODEL)) {
            map = (Map) map.get(MODEL);
        }

        String tmpAddress = request.getParameter("returnAddress");
        String returnAddress;
        // A supplied address is used only when RedirectionUtils.isLinkInternal accepts it, and it
        // is then HTML-escaped; an empty or rejected value falls back to "ng/options".
        if (!StringUtils.isEmpty(tmpAddress) && RedirectionUtils.isLinkInternal(tmpAddress)) {
            returnAddress = HtmlUtils.htmlEscape(tmpAddress);
        } else {
            returnAddress = "ng/options";
        }

        map.put("returnAddress", returnAddress);
        map.put("serverInfo", registrationService.getServerInfo());
        return new ModelAndView("vsphere/vSphereConnectionUpdate", MODEL, map);
    }

    @Override
    protected ModelAndView doSubmitAction(HttpServletRequest request,
                                          Map<String, Object> modelMap) {

        // Stays null if the serverId parameter fails to parse, so the error message built below
        // then shows "serverId: [null]".
        Integer serverId = null;
        boolean isCyberArkEnabled = credentialsInitializer.isCyberArkEnabled(CredentialsType.VSPHERE);

        String serverName = request.getParameter(SERVER_NAME);
        String serverPort = request.getParameter(SERVER_PORT);
        String userName = request.getParameter(USER_NAME);
        char[] password = request.getParameter(PASSWORD) != null ? request.getParameter(PASSWORD).toCharArray() : null;
        String cyberArkQuery = request.getParameter(CYBERARK_QUERY);
        // False only when the password parameter is exactly "<use-current>", the placeholder sent
        // by doGetVsphereInfo; a missing password counts as new, so a null password is passed on.
        final boolean hasNewPassword = !(password != null && "<use-current>".equals(String.valueOf(password)));

        // The status entry is keyed by session id, so a status poll from the same session can read
        // "Starting update" while this request runs.
        RegistrationStatus status = getRegistrationStatus(request);
        status.setStatus("Starting update");
        try {
            // A missing or non-numeric serverId throws NumberFormatException, which the Throwable
            // branch below turns into an "err" message.
            serverId =  Integer.valueOf(request.getParameter("serverId"));
            wizardLogger.trace("vSphere registration update serverId: [{}] serverName: [{}] userName: [{}]", serverId, serverName, userName);

            final Integer fServerId = serverId;
            VSphereServer server;

            // The background task only calls getServer and returns null; the server actually used
            // comes from a second getServer call on this thread once the task has finished within
            // the timeout.
            RegistrationServiceThread<Object> registerServiceThread = new RegistrationServiceThread<Object>(timeout) {
                @Override
                public Object executeMethod() {
                    registrationService.getServer(fServerId);
                    return null;
                }
            };

            taskExecutor.execute(registerServiceThread);

            registerServiceThread.waitForCompletion();


            if (registerServiceThread.exceededWaitTime()) {
                modelMap.put("err", TIMEOUT_UPDATE_MESSAGE);
                modelMap.put("error_desc", "timeout");
            } else {
                if (registerServiceThread.getError() != null) {
                    // Rethrowing on this thread lets the catch blocks below classify the task's
                    // failure.
                    throw registerServiceThread.getError();
                }

                server = registrationService.getServer(serverId);

                if (server != null) {
                    server.setHost(serverName);
                    server.setPort(serverPort);

                    char[] serverPassword = null;

                    //This will determine whether credentials are stored locally or in a secure store
                    if (!isCyberArkEnabled) {
                        // For "<use-current>", the stored password is read back from
                        // credentialsService using the server's id.
                        serverPassword = hasNewPassword ? password : credentialsService.getCredentials(server.getId()).getPassword();
                    }

                    // "msg" is set only when updateService returns true; a false result leaves
                    // neither "msg" nor "err" in the model.
                    if (registrationService.updateService(server, userName, serverPassword, cyberArkQuery, status)) {
                        modelMap.put("msg", UPDATE_SUCCESS_MESSAGE);
                    }
                } else {
                    modelMap.put("err", "Unable to retrieve existing server for id " + serverId);
                }
            }
        } catch (VSphereRuntimeException e) {
            if (e instanceof InvalidVSphereLoginException) {
                // A rejected vSphere login is reported to LoginThrottle under the submitted user
                // name.
                LoginThrottle.onFailure(request, userName);
            }

            status.setStatus("Registration update error");
            processRegistrationException(modelMap, "Error occurred updating VMware Connection.", e);
        } catch (Throwable e) {
            // The message names the CyberArk query or the user name, whichever credential mode is
            // active, and never includes the password.
            String exception = "Unable to update VMware connection for serverId: [" + serverId +
                    "] serverName: [" + serverName + "] ";
            if (isCyberArkEnabled) {
                exception += "cyberArkQuery: [" + cyberArkQuery + "]: " + e;
            } else {
                exception += "userName: [" + userName + "]: " + e;
            }

            // Escaping and replacing CR/LF keep the logged entry on one line; the model receives
            // the unescaped text.
            wizardLogger.error("{}", StringEscapeUtils.escapeJava(exception).replaceAll("[\\r\\n]", " "), e);
            modelMap.put("err", exception);
        } finally {
            // Runs on every path, so a later status poll creates a fresh entry instead of seeing
            // this update's last status.
            removeFromStatusMap(request);
        }

        return new ModelAndView(registrationAjaxView, modelMap);
    }

    protected ModelAndView doGetVsphereInfo(HttpServletRequest request, Map<String, Object> modelMap) {
        Integer serverId = null;

        try {
            serverId = Integer.valueOf(request.getParameter("serverId"));
            VSphereServer server = registrationService.getServer(serverId);

            if (server != null) {
                String serverPort = server.getPort() == null ? "" : server.getPort();
                // Example: host "vc1" with no port gives "vc1|99|99" so far, and with local
                // credentials for user "admin" the result becomes
                // "vc1|99|99admin|99<use-current>".
                String result = server.getHost() + "|99" + serverPort + "|99";

                if (credentialsInitializer.isCyberArkEnabled(CredentialsType.VSPHERE)) {
                    try {
                        // If CyberArk has nothing stored, the CredentialsException is swallowed
                        // and the client still gets host and port followed by the trailing "|99".
                        result += credentialsRequestService.getCredentialsRequest(serverId);
                    } catch (CredentialsException e) {
                        //If there is nothing stored, we will still get server and port information
                    }
                } else {
                    // The stored password is never sent; the "<use-current>" placeholder goes out
                    // instead and is recognised by doSubmitAction.
                    result += credentialsService.getCredentials(serverId).getUsername() + "|99<use-current>";
                }

                modelMap.put("msg", result);
            } else {
                modelMap.put("err", "Unable to retrieve existing server for id " + serverId);
            }

        } catch (Exception ex) {
            // A missing or non-numeric serverId or a failed lookup all produce this generic
            // message, with serverId null when parsing failed.
            String exception = "An error occurred while retrieving existing server for id " + serverId;

            modelMap.put("err", exception);
            wizardLogger.error(exception, ex);
        }

        return new ModelAndView(registrationAjaxView, modelMap);
    }
}
