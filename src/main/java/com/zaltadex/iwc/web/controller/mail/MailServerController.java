/*
 * Manages the admin screen for the application's outgoing mail settings. A request with no action
 * returns the "mailServer" view filled from the stored settings, with the password masked and the
 * additional properties flattened to key=value lines. Any other action must be a POST: it builds a
 * new MailServerProperties from the request parameters and then either sends a test message
 * (action "1") or saves the settings. MailServerAjaxView then writes a plain-text reply made of a
 * status word, the literal "|99" and an HTML fragment. Requests without user details, or from
 * users who are not admins, are turned away before any settings are read.
 */
package com.zaltadex.iwc.web.controller.mail;

import com.zaltadex.ignite.common.utils.EmailAddressUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.mail.MailServerType;
import com.zaltadex.iwc.mail.MailService;
import com.zaltadex.iwc.mail.properties.MailServerProperties;
import com.zaltadex.iwc.mail.validation.MailServerTestResult;
import com.zaltadex.iwc.web.controller.AbstractRepoController;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsType;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.util.HtmlUtils;

/**
 * Controller for configuring application mail settings.
 */
public class MailServerController extends AbstractRepoController {

    /**
     * Values of the "action" parameter. A missing or empty action is treated as "0", and any other
     * non-empty value that is not "1" goes to the save branch.
     */
    private static final String ACTION_INIT = "0";
    private static final String ACTION_SEND_TEST = "1";

    private MailService mailService;
    private CredentialsInitializer credentialsInitializer;
    /**
     * A single view instance is shared by all requests. It keeps no state of its own and prints
     * only what it finds in the model passed to render.
     */
    private final View mailServerView = new MailServerAjaxView();

    public void setMailService(final MailService mailService) {
        this.mailService = mailService;
    }

    public void setCredentialsInitializer(final CredentialsInitializer credentialsInitializer) {
        this.credentialsInitializer = credentialsInitializer;
    }

    @Override
    public ModelAndView handleRequest(final HttpServletRequest req, final HttpServletResponse resp) throws Exception {
        // This check runs before the parameters are read or the model is built, so a request
        // without user details gets the no-user view and nothing else.
        if (getIgniteUserDetails() == null) {
            return getNoUserModelAndView();
        }

        final String action = req.getParameter("action");
        final String serverTypeId = req.getParameter("serverType");

        final Map<String, Object> modelMap = getModelMap(req, resp);
        try {
            // The admin check sits inside the outer try, so an exception thrown from it ends in
            // the fallback "mailServer" view.
            if (!userIsAdmin()) {
                return nonAdminErrorResponse(modelMap);
            }

            // When no action is specified, perform initialization (show configuration)
            final String effectiveAction;
            if (StringUtils.isEmpty(action)) {
                effectiveAction = ACTION_INIT;
            } else {
                effectiveAction = action;
            }

            if (ACTION_INIT.equals(effectiveAction)) {
                // Build model from configuration
                final MailServerProperties mailServerProperties = mailService.getCurrentMailServerProperties();
                // Don't show password
                if (StringUtils.isNotEmpty(mailServerProperties.getPassword())) {
                    // The model gets the placeholder "<use-current>" instead of the stored
                    // password. When a POST sends the placeholder back unchanged, the stored
                    // password is used again (see the POST branch below).
                    mailServerProperties.setPassword("<use-current>");
                }
                modelMap.put("mailServerProps", mailServerProperties);
                final MailServerType currentServerType = mailServerProperties.getServerType();
                final String currentServerTypeId;
                // Server type ids sent to the page are USER_DEFINED to "3", EMBEDDED to "2", and
                // anything else to "1". The POST branch parses the same ids back, so both mappings
                // must change together.
                if (currentServerType == MailServerType.USER_DEFINED) {
                    currentServerTypeId = "3";
                } else if (currentServerType == MailServerType.EMBEDDED) {
                    currentServerTypeId = "2";
                } else {
                    currentServerTypeId = "1";
                }
                modelMap.put("serverTypeId", currentServerTypeId);
                final StringBuilder additionalPropsBuilder = new StringBuilder();
                // Each entry becomes one "key=value" line, so {a=1, b=2} gives "a=1\nb=2\n". This
                // layout differs from the "||" and "|" format that the POST branch parses.
                for (final Map.Entry<String, String> addlPropsEntry : mailServerProperties.getAdditionalProperties().entrySet()) {
                    additionalPropsBuilder.append(addlPropsEntry.getKey()).append('=').append(addlPropsEntry.getValue())
                            .append('\n');
                }
                modelMap.put("additionalProperties", additionalPropsBuilder.toString());
                // Tells the page whether mail credentials come from CyberArk. When they do, the
                // page can ask for a query instead of a user and password.
                modelMap.put("cyberArkEnabled", credentialsInitializer.isCyberArkEnabled(CredentialsType.MAIL));
                return new ModelAndView("mailServer", "model", modelMap);
            } else {
                // Both testing and saving act on server settings, so both require POST. Any other
                // method gets the methodNotAllowed response.
                if (!isPost(req)) {
                    return methodNotAllowed(resp, modelMap);
                }
                final MailServerType serverType;
                // Anything other than "2" or "3", including a missing parameter, falls back to
                // ZALTADEX.
                if ("2".equals(serverTypeId)) {
                    serverType = MailServerType.EMBEDDED;
                } else if ("3".equals(serverTypeId)) {
                    serverType = MailServerType.USER_DEFINED;
                } else { // Assume Zaltadex-provided server when unrecognized type is provided
                    serverType = MailServerType.ZALTADEX;
                }
                // Build new MailServerProperties object from the request parameters
                final MailServerProperties mailServerProperties = new MailServerProperties(serverType);
                mailServerProperties.setFrom(req.getParameter("from"));
                mailServerProperties.setReplyTo(req.getParameter("replyTo"));
                // Only the exact string "true" turns on secure SMTP. A missing parameter or any
                // other value gives false.
                mailServerProperties.setSecureSMTP("true".equals(req.getParameter("secureSMTP")));
                mailServerProperties.setDomain(req.getParameter("domain"));
                mailServerProperties.setHost(req.getParameter("host"));
                mailServerProperties.setPort(req.getParameter("port"));
                // The CyberArk query replaces user and password only when CyberArk is enabled for
                // MAIL credentials and the server type is USER_DEFINED. In every other case the
                // user and password are taken from the request.
                if (credentialsInitializer.isCyberArkEnabled(CredentialsType.MAIL) && serverType == MailServerType.USER_DEFINED) {
                    mailServerProperties.setCyberArkQuery(req.getParameter("cyberArkQuery"));
                } else {
                    mailServerProperties.setUser(req.getParameter("user"));
                    // If the submitted password is the placeholder shown by the init view, the
                    // currently stored password is read again and reused, so the user does not
                    // have to retype it.
                    mailServerProperties.setPassword("<use-current>".equals(req.getParameter("password")) ?
                            mailService.getCurrentMailServerProperties().getPassword() :
                            req.getParameter("password"));
                }
                final String addlPropsStr = req.getParameter("addlProps");
                if (StringUtils.hasText(addlPropsStr)) {
                    // Pairs are separated by "||", and each key is separated from its value by a
                    // single "|". For example, "a|1||b|2" adds a=1 and b=2. A pair with no "|" is
                    // skipped, and "k|v|x" keeps only k=v.
                    final String[] allProps = addlPropsStr.split("\\|\\|");
                    for (int i = 0; i < allProps.length; ++i) {
                        final String prop = allProps[i];
                        if (StringUtils.hasText(prop)) {
                            final String[] keyValue = prop.split("\\|");
                            if (keyValue.length > 1) {
                                mailServerProperties.addAdditionalProperty(keyValue[0], keyValue[1]);
                            }
                        }
                    }
                }
                // Any failure while testing or saving is stored under "err" instead of being
                // thrown, so the AJAX view still answers, with an "err|99" reply.
                try {
                    if (ACTION_SEND_TEST.equals(effectiveAction)) {
                        final String testRecipient = req.getParameter("recipient");
                        // The test result goes into the model for the view to render. Saving adds
                        // no test result, which makes the view reply with a bare success.
                        modelMap.put("serverTestResult", mailService.testMailServer(mailServerProperties, testRecipient));
                    } else {
                        mailService.saveMailServer(mailServerProperties);
                    }
                } catch (Exception e) {
                    modelMap.put("err", e.toString());
                }

                return new ModelAndView(mailServerView, modelMap);
            }
        } catch (Exception e) {
            // Any other exception falls back to the full "mailServer" view, using whatever the
            // model holds at that point.
            e.printStackTrace();
            return new ModelAndView("mailServer", modelMap);
        }
    }

    /**
     * Picks the reply in a fixed order. A non-empty "err" entry wins. Otherwise a test result
     * gives "success" or "failure". Otherwise the reply is the bare save success.
     */
    private class MailServerAjaxView implements View {
        @Override
        public String getContentType() {
            return "text/plain";
        }

        @Override
        public void render(final Map<String, ?> model, final HttpServletRequest req, final HttpServletResponse resp) throws Exception {
            resp.setContentType("text/plain");
            resp.setCharacterEncoding("UTF-8");
            final PrintWriter writer = resp.getWriter();
            final String err = (String) model.get("err");
            if (StringUtils.hasText(err)) {
                writer.print("err|99" + err);
            } else {
                final MailServerTestResult serverTestResult = (MailServerTestResult) model.get("serverTestResult");
                if (serverTestResult != null) {
                    // A successful test means the message was handed to the server. The text asks
                    // the user to confirm it arrived, and escapes the recipient because it came
                    // from the request.
                    if (serverTestResult.testSucceeded()) {
                        // Advise to check email destination if email doesn't appear valid
                        final String recipient = serverTestResult.getRecipient();
                        final StringBuilder mailTestSuccess = new StringBuilder();
                        mailTestSuccess.append("An email message has been sent to '").append(escapeHtml(recipient)).append("' " +
                                "using the specified mail server.<br/><br/>");
                        // A recipient address that fails validation only adds a warning; the reply
                        // stays "success".
                        validateEmail(recipient, mailTestSuccess);
                        mailTestSuccess.append("Ensure that the message is received before saving this configuration.<br/><br/>");
                        mailTestSuccess.append("If the message is not received, please view the DPA Web Client log file for errors.");
                        writer.print("success|99" + mailTestSuccess);
                    } else {
                        final StringBuilder mailTestError = new StringBuilder();
                        final Map<MailServerType, Throwable> testErrors = serverTestResult.getTestErrors();
                        mailTestError.append("The mail server test failed due to the following error(s):<br/><br/>");
                        final Set<Map.Entry<MailServerType, Throwable>> errorsSet = testErrors.entrySet();
                        for (final Map.Entry<MailServerType, Throwable> errorEntry : errorsSet) {
                            final Throwable t = errorEntry.getValue();
                            // When errors were recorded for more than one server type, each one is
                            // labelled with its type and shown in full. A single error is
                            // shortened to the root cause of its chain.
                            if (testErrors.size() > 1) {
                                // Include server type before the error
                                mailTestError.append(errorEntry.getKey()).append(": ").append(escapeHtml(String.valueOf(t)));
                            } else {
                                mailTestError.append(escapeHtml(getRootCause(t)));
                            }
                            mailTestError.append("<br/><br/>");
                        }
                        writer.print("failure|99" + mailTestError);
                    }
                } else {
                    // There is no error and no test result here, so the save branch finished
                    // normally.
                    writer.print("success|99"); // Success for saving
                }
            }
            writer.flush();
        }

        /**
         * Any exception thrown by the validator is caught here and turned into warning text, so a
         * doubtful address never changes the overall status.
         */
        private void validateEmail(final String recipient, final StringBuilder mailTestSuccess) {
            try {
                EmailAddressUtils.validateEmail(recipient);
            } catch (Exception e) {
                mailTestSuccess.append("Warning: '").append(escapeHtml(recipient)).append("' may be an invalid email address.").append
                        ("<br>").append("Message: ").append(escapeHtml(e.getMessage())).append("<br><br>");
            }
        }

        /**
         * A null input stays null, and StringBuilder.append then writes the text "null".
         */
        private String escapeHtml(final String text) {
            return text == null ? null : HtmlUtils.htmlEscape(text);
        }
    }

    /**
     * Follows getCause down to the last throwable in the chain and returns its toString, then its
     * message, then "unknown cause". A null argument also gives "unknown cause". For example, a
     * wrapper whose cause is a ConnectException yields the ConnectException's toString.
     */
    private String getRootCause(final Throwable t) {
        // Find the root cause
        final String exceptionName;
        if (t != null) {
            Throwable current = t;
            while (current.getCause() != null) {
                current = current.getCause();
            }
            if (current.toString() != null) {
                exceptionName = current.toString();
            } else if (current.getMessage() != null) {
                exceptionName = current.getMessage();
            } else {
                exceptionName = "unknown cause";
            }
        } else {
            exceptionName = "unknown cause";
        }
        return exceptionName;
    }

}
