/*
 * Handles the alert email template page for a repository: listing templates with the names of the
 * alerts that use them, redirecting to the editor, deleting a template and marking one as default.
 * Requests pass three gates in order: a missing user gets the no-user view, a license
 * over-allocation gets the error view, and only repository administrators or demo-mode
 * repositories go further. The action parameter then picks the branch. Delete and set-default
 * answer with JSON success or failure, and every unmatched case shows the list.
 */
package com.zaltadex.iwc.web.controller.alerts;

import com.zaltadex.iwc.alerts.alertTemplate.AlertForEmailTemplate;
import com.zaltadex.iwc.alerts.services.AlertEmailTemplateService;
import com.zaltadex.iwc.alerts.template.email.AlertEmailTemplate;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.web.controller.AbstractRepoController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

public class AlertEmailTemplatesController extends AbstractRepoController {

    private static final String EMAIL_TEMPLATE_VIEW = "redirect:ng/emailTemplate";
    /**
     * Action codes compared with the action request parameter; any other code, or none, shows the
     * template list.
     */
    private static final String EDIT_TEMPLATE = "1";
    private static final String DELETE_TEMPLATE = "3";
    private static final String SET_DEFAULT = "4";

    private AlertEmailTemplateService alertEmailTemplateService;

    public void setAlertEmailTemplateService(AlertEmailTemplateService alertEmailTemplateService) {
        this.alertEmailTemplateService = alertEmailTemplateService;
    }


    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (getIgniteUserDetails() == null) {
            return getNoUserModelAndView();
        }

        // The model map is built before the license check so that the over-allocation message can
        // be placed on it for the error view.
        Map<String, Object> modelMap = getModelMap(request, response);

        // If there is an over-allocation condition, display the over allocation message.
        if (getLicenseStateService().getLicenseOverallocationExists()) {
            setOverallocationMessage(getMessage("main.error.title"), modelMap);
            return new ModelAndView("error", modelMap);
        }

        final Repository repository = getRepository();

        // Demo-mode repositories pass this gate without administrator rights.
        if (repository != null && (repository.getIsRepositoryAdministrator() || repository.isDemoMode())) {
            final String action = request.getParameter("action");
            logger.debug("Action is [{}]", action);

            final String alertEmailTemplateId = request.getParameter("alertEmailTemplateId");

            if (EDIT_TEMPLATE.equals(action)) {
                //Go to ng email template editor
                Map<String, String> params = new HashMap<>();
                params.put("action",  "1");
                params.put("alertEmailTemplateId", alertEmailTemplateId);
                // The redirect: prefix makes Spring issue a redirect, and simple model values such
                // as action and alertEmailTemplateId are appended to it as query parameters.
                return new ModelAndView(EMAIL_TEMPLATE_VIEW, params);
            } else if (repository.isDemoMode()) {
                modelMap.put("demoMode", true);
                return getAlertEmailTemplatesView(repository, modelMap);
            } else if (DELETE_TEMPLATE.equals(action) && isPost(request)) {
                // delete template
                try {
                    // A missing or non-numeric id makes Long.parseLong throw, which lands in the
                    // catch and returns the failure JSON, just as a service failure does.
                    alertEmailTemplateService.deleteEmailTemplate(Long.parseLong(alertEmailTemplateId));
                    return new ModelAndView(new MappingJackson2JsonView(), Map.of("result", "success"));
                } catch (Exception e) {
                    return new ModelAndView(new MappingJackson2JsonView(), Map.of("result", "failure", "reason", "Failed to delete email template."));
                }
            } else if (SET_DEFAULT.equals(action) && isPost(request)) {
                // set default template
                try {
                    // As with delete, when isPost rejects the request this branch is skipped and
                    // the list is shown instead.
                    alertEmailTemplateService.setDefaultEmailTemplate(Long.parseLong(alertEmailTemplateId));
                    return new ModelAndView(new MappingJackson2JsonView(), Map.of("result", "success"));
                } catch (Exception e) {
                    return new ModelAndView(new MappingJackson2JsonView(), Map.of("result", "failure", "reason", "Failed to set email template as default."));
                }
            } else {
                // default option - list of email templates
                return getAlertEmailTemplatesView(repository, modelMap);
            }
        } else {
            final String errorMessage = "Administrator privileges are required to manage alert email templates.";
            return getErrorView(modelMap, errorMessage);
        }
    }

    /**
     * Fills the model with the repository, the default template name and a map from each template
     * to the names of its alerts; any exception along the way is logged and turned into the error
     * view.
     */
    private ModelAndView getAlertEmailTemplatesView(Repository repository, Map<String, Object> modelMap) {
        try {
            modelMap.put("repo", repository);
            modelMap.put("defaultTemplateName", alertEmailTemplateService.getDefaultEmailTemplateName());

            // Each template's alert objects are replaced by their names, so a template T used by
            // alerts A and B maps to T with A's name and B's name; the keys come from a map, so
            // toMap meets no duplicates.
            Map<AlertEmailTemplate, List<String>> emailTemplateAlertsMap = alertEmailTemplateService.getAllEmailTemplatesWithAlerts().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().stream().map(AlertForEmailTemplate::getName).collect(Collectors.toList())));
            modelMap.put("emailTemplates", emailTemplateAlertsMap);

            return new ModelAndView("alertEmailTemplates", modelMap);
        } catch (Exception e) {
            final String errorMessage = "Unable to get alert templates";
            logger.error(errorMessage, e);
            return getErrorView(modelMap, errorMessage);
        }
    }

    /**
     * Shared error page: the title comes from the database.error.title message and the description
     * is the caller's text.
     */
    private ModelAndView getErrorView(Map<String, Object> modelMap, final String errorMessage) {
        modelMap.put("error_title", getMessage("database.error.title"));
        modelMap.put("error_desc", errorMessage);
        return new ModelAndView("error", modelMap);
    }
}
