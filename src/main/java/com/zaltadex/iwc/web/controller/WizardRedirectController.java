/*
 * Sends a logged-in repository administrator into the IDC wizard by redirecting to idcwizard.idc.
 * The redirect carries a guid obtained for the user's credentials, the incoming action and
 * database type, and the amazonRDS and returnAddress values when present, each URL-encoded. A
 * request with action 1 goes to massRegistration.reg instead, but only when the credentials
 * initializer's check is enabled for DATABASE credentials and the database type is not one the old
 * wizard handles. Users who are not administrators go to main.iwc, and requests without user
 * details go to login.iwc.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class WizardRedirectController extends AbstractRepoController {

    private CredentialsInitializer credentialsInitializer;

    public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer) {
        this.credentialsInitializer = credentialsInitializer;
    }


    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        final IgniteUserDetails igniteUserDetails = SecurityUtils.getIgniteUserDetails();
        final boolean allowed = getRepository().getIsRepositoryAdministrator();
        if (igniteUserDetails != null && allowed) {
            final String action = request.getParameter("action");
            final String databaseType = request.getParameter("databaseType");

            // All three conditions must hold; any other action, or a supported type such as MYSQL,
            // continues to the wizard redirect below.
            if ("1".equals(action)
                    && credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE)
                    && !doesDbTypeSupportOldWizard(DatabaseType.fromString(databaseType))){
                return new ModelAndView(new RedirectView("massRegistration.reg"));
            }

            String returnAddress = request.getParameter("returnAddress");
            String amazonRDS = request.getParameter("amazonRDS");
            logger.debug("Going to wizard pages, action is {}", action);
            // The username and password go to the state provider, and only the guid it returns is
            // placed in the URL.
            String guid = IDCStateProviderService.addCurrentUser(new String[]{
                    igniteUserDetails.getUsername(), igniteUserDetails.getPassword()});
            StringBuilder sb = new StringBuilder();
            // The context path is added by hand because the RedirectView below is built with
            // contextRelative false, which uses the URL exactly as given.
            sb.append(request.getContextPath())
                    .append("/idcwizard.idc")
                    .append("?guid=")
                    .append(guid)
                    .append("&action=")
                    .append(encodeQueryValue(action))
                    .append("&_flowId=base-menu-flow")
                    .append("&databaseType=").append(encodeQueryValue(databaseType));

            // Optional values are appended only when present, whereas action and databaseType are
            // always sent.
            if (!StringUtils.isEmpty(amazonRDS)) {
                sb.append("&amazonRDS=");
                sb.append(encodeQueryValue(amazonRDS));
            }
            if (!StringUtils.isEmpty(returnAddress)) {
                sb.append("&returnAddress=");
                sb.append(encodeQueryValue(returnAddress));
            }

            return new ModelAndView(new RedirectView(sb.toString(), false));
        } else {
            if (igniteUserDetails != null) {
                logger.info("The user is not an admin for the repo go to page main.iwc");
                return new ModelAndView(new RedirectView("main.iwc"));
            } else {
                logger.info("The user has no repos go to page login.iwc");
                return new ModelAndView(new RedirectView("login.iwc"));
            }
        }

    }

    /**
     * String.valueOf turns a null value into the text null, so a missing action or databaseType is
     * still sent; a value of a b&c is encoded as a+b%26c.
     */
    private static String encodeQueryValue(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Returns true only for AZURESQLDB, DB2 and MYSQL; any other type, including null, returns
     * false.
     */
    private boolean doesDbTypeSupportOldWizard(DatabaseType databaseType) {
        if (databaseType == DatabaseType.AZURESQLDB
                || databaseType == DatabaseType.DB2
                || databaseType == DatabaseType.MYSQL) {
            return true;
        }
        return false;
    }

}
