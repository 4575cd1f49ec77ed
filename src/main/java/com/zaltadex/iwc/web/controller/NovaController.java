/*
 * Serves each page of the single-page Nova UI from one handler. It resolves the signed-in user and
 * the repository, turns the request path after /ng/ into a page key, and applies access rules
 * before rendering the shared nova/novaApplication view. A failure to get the repository, a
 * license overallocation or a missing repository renders the error view instead. A refused page is
 * redirected to the options page through a relative URL built by getRedirectView. getPageTitle
 * then maps the page key to the title placed in the model.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.user.IgniteUserDetails;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/**
 * The common entry point for the Nova UI pages.
 */
public class NovaController extends AbstractRepoController {

    /**
     * Page keys, as taken from the path after /ng/, that a user who is not repository
     * administrator may not open. Each key is matched as an exact string, so every subpage must be
     * listed on its own, as the trustedCertificates and diagnostics subpages are.
     */
    private static final List<String> ADMIN_ONLY_PAGES = List.of(
            "options/refreshToken",
            "options/platformConnect",
            "options/platformConnectManage",
            "options/platformConnectPerpetual",
            "options/trustedCertificates",
            "options/trustedCertificates/dpa-trust-store",
            "options/trustedCertificates/java-trust-store",
            "options/trustedCertificates/db-certificates",
            "options/unlinkDb",
            "options/reviewRepoSchema",
            "options/contactManagement",
            "options/contactManagement/contacts",
            "options/contactManagement/contactGroups",
            "options/customProperties",
            "options/customProperties/assignment",
            "options/diagnostics",
            "options/diagnostics/system",
            "options/diagnostics/timing",
            "options/diagnostics/stats",
            "options/repository",
            "options/repository/info",
            "options/repository/table-info",
            "registerDbWizard");

    /**
     * The only page keys a user-manager-only user may open. The list includes "options", the
     * target used on refusal, so such a user is not redirected again on arriving there.
     */
    private static final List<String> USER_MANAGER_ACCESSIBLE_PAGES = List.of(
            "options",
            "ldapWizard",
            "samlWizard",
            "customEntities",
            "importCustomEntities");


    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) {

        IgniteUserDetails user = getIgniteUserDetails();

        // With no signed-in user nothing else is looked up, and the no-user view is returned at
        // once.
        if (user == null) {
            return getNoUserModelAndView();
        }

        Repository repo;
        Map<String, Object> model = getModelMap(request, response);
        model.put("user", user.getUsername());
        // db_id is copied unparsed and is null when the request has no such parameter.
        model.put("db_id", request.getParameter("db_id"));

        // The license check sits in the same try as getRepository, so an exception from either one
        // becomes the error page. Every catch below returns, which is what lets repo be read after
        // the try.
        try {
            repo = getRepository();
            if (getLicenseStateService().getLicenseOverallocationExists()) {
                setOverallocationMessage(getMessage("main.error.title"), model);
                return new ModelAndView("error", model);
            }
        } catch (IgniteSecurityException e) {
            // This catch comes before the general one, so a permission failure shows the
            // permission message rather than the generic repository message.
            String error = getMessage("err.permission");
            logger.error(error);
            model.put("error_title", getMessage("database.error.title"));
            model.put("error_desc", error);

            return new ModelAndView("error", model);
        } catch (Exception e) {
            String error = getMessage("err.repo", new String[]{e.toString()});
            String error2 = "";

            // error2 stays empty when there is no cause, so error_desc2 is then an empty string
            // rather than absent.
            if (e.getCause() != null) {
                error2 = getMessage("err.caused.by", new String[]{e.getCause().toString()});
            }

            logger.error("{} {}", error, error2);

            model.put("error_title", getMessage("database.error.title"));
            model.put("error_desc", error.trim());
            model.put("error_desc2", error2.trim());

            return new ModelAndView("error", model);
        }

        // handle a corner case
        if (repo == null) {

            String error = getMessage("err.repo.null");
            logger.error(error);
            model.put("error_title", getMessage("database.error.title"));
            model.put("error_desc", error);

            return new ModelAndView("error");
        }

        // HACK to get the name of the page within Nova
        // path is /ng/[page]
        String path = request.getRequestURI();
        // Takes everything after the last "/ng/". For example, /app/ng/options/diagnostics/system
        // yields the key options/diagnostics/system, which the lists and switches below match
        // exactly.
        String page = path.substring(path.lastIndexOf("/ng/") + 4);

        // Two separate refusals share one redirect: a user-manager-only user is held to the
        // user-manager list, and a non-administrator is kept off the admin-only list. For example,
        // a non-admin asking for options/unlinkDb is sent to options.
        if ((repo.isUserManagerOnly() && !USER_MANAGER_ACCESSIBLE_PAGES.contains(page)) ||
                (!repo.getIsRepositoryAdministrator() && ADMIN_ONLY_PAGES.contains(page))) {
            return new ModelAndView(getRedirectView(path, "options"));
        }

        // Extra access checks for particular pages
        switch (page) {
            // A non-administrator outside demo mode gets the alertMain view rendered in place, not
            // a redirect.
            case "emailTemplate":
                if (!repo.getIsRepositoryAdministrator() && !repo.isDemoMode()) {
                    return new ModelAndView("alertMain");
                }
                break;

            // Although ldapWizard is on the user-manager list, the user must still be able to
            // manage users.
            case "ldapWizard":
                if (!repo.canManageUsers()) {
                    return new ModelAndView(getRedirectView(path, "options"));
                }
                break;

            // Both the rules list and the rule builder need alert-management rights unless the
            // repository is in demo mode.
            case "rules":
            case "rules/ruleBuilder":
                if (!repo.userCanManageAlerts() && !repo.isDemoMode()) {
                    return new ModelAndView(getRedirectView(path, "options"));
                }
                break;
        }
        String pageTitle = getPageTitle(page);
        model.put("pageTitle", pageTitle);

        return new ModelAndView("nova/novaApplication", "model", model);
    }

    /**
     * Builds a redirect relative to the current URL by adding one "../" for each segment after
     * /ng/ beyond the first. For /app/ng/options/diagnostics/system the extra part has 3 segments,
     * and IntStream.range(1, 3) yields two. The result ../../options then resolves to
     * /app/ng/options. A single-segment page such as alerts gets no prefix.
     */
    private RedirectView getRedirectView(String path, String redirect) {
        String extraPath = path.substring(path.indexOf("/ng/") + 4); // find the ng and get next part
        int depth = extraPath.split("/").length;
        String relativePath = IntStream.range(1, depth) // as extra depth number of "back" paths add to url and then add page name
                .mapToObj(i -> "../")
                .collect(Collectors.joining());
        return new RedirectView(relativePath + redirect);
    }

    /**
     * Several subpages share their parent's title. The default returns the key itself, so an
     * unlisted key such as foo/bar is shown as foo/bar.
     */
    private String getPageTitle(final String page) {
        return switch (page) {
            case "alerts" -> "Alerts";
            case "alerts/details" -> "Alert Details";
            case "alerts/assignDatabases" -> "Alert - assign databases";
            case "rules" -> "Rules";
            case "rules/ruleBuilder" -> "Manage rule";
            case "emailTemplate" -> "Email Template";
            case "options" -> "Options";
            case "options/refreshToken" -> "Refresh Token Management";
            case "options/platformConnect" -> "Platform Connect";
            case "options/platformConnectManage" -> "Manage Service";
            case "options/platformConnectPerpetual" -> "Platform Connect Perpetual";
            case "options/contactManagement", "options/contactManagement/contacts", "options/contactManagement/contactGroups" ->
                    "Contact management";
            case "options/customProperties", "options/customProperties/assignment" -> "Custom properties";
            case "options/trustedCertificates", "options/trustedCertificates/dpa-trust-store",
                    "options/trustedCertificates/java-trust-store", "options/trustedCertificates/db-certificates" ->
                    "Trusted Certificate Management";
            case "options/unlinkDb" -> "Unlink DB Instance from VM";
            case "options/reviewRepoSchema" -> "Review DPA Repository Schema";
            case "options/diagnostics", "options/diagnostics/system", "options/diagnostics/timing", "options/diagnostics/stats" ->
                    "Diagnostics";
            case "options/repository", "options/repository/info", "options/repository/table-info" -> "Repository Information";
            case "qpa" -> "Query Detail";
            case "registerDbWizard" -> "Register Instance Wizard";
            case "ldapWizard" -> "AD/LDAP Wizard";
            case "samlWizard" -> "SAML Wizard";
            case "customEntities" -> "Export Custom Entities";
            case "importCustomEntities" -> "Import Custom Entities";
            case "tuningAdvice" -> "Tuning Advice";
            case "indexAnalyze" -> "Index Analyze";
            case "metrics" -> "Resources";
            case "findSql" -> "Find SQL";
            case "agStatus", "agStatus/summary" -> "AG Summary";
            case "agStatus/detail" -> "AG Detail";
            case "indexAnalysis" -> "Table Tuning Advisor";
            default -> page;
        };
    }
}
