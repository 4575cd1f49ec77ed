/*
 * Lists every live login session for a user-manager page. The repository's manage-users permission
 * is checked first, and callers without it get the error view. If the caller has a user session,
 * the code walks the session registry and builds one ActiveUserDetail row per session of each
 * IgniteUserDetails principal. Each row carries that principal's total session count and a
 * formatter that all rows share. The sessionRegistry must be injected through its setter before
 * any request that has a user session arrives.
 */
package com.zaltadex.iwc.web.controller.userAdmin;

import com.zaltadex.iwc.security.CustomSessionInformation;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.web.controller.AbstractRepoController;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.web.servlet.ModelAndView;

public class CurrentUsersController extends AbstractRepoController {

    /**
     * Injected registry that holds the principals and sessions being listed; it is read on every
     * request made with a user session.
     */
    private SessionRegistry sessionRegistry;
    
    public void setSessionRegistry(SessionRegistry sessionRegistry) {
        this.sessionRegistry = sessionRegistry;
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

        Map<String, Object> modelMap = getModelMap(request, response);
        // The permission check comes before any registry access, so a caller without the
        // permission never sees session data.
        if (!getRepository().canManageUsers()) {
            modelMap.put("error_title", "Error");
            modelMap.put("error_desc", "You must have user manager permission to access this page.");
            return new ModelAndView("error", modelMap);
        }

        List<ActiveUserDetail> activeUsers = new ArrayList<ActiveUserDetail>();
        // Without a user session the view still renders, but with an empty activeUsers list rather
        // than an error.
        if(getUserSession(request) != null) {
            // DateFormat is not thread-safe, so a new formatter is made for each request and
            // shared only by this request's rows.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
            for (Object principal : sessionRegistry.getAllPrincipals()) {
                // Principals of any other type are skipped and produce no rows.
                if (principal instanceof IgniteUserDetails) {
                    IgniteUserDetails userDetails = (IgniteUserDetails) principal;
                    // Passing true to Spring's SessionRegistry includes expired sessions, so they
                    // appear as rows and are counted in the size.
                    List<SessionInformation> activeSessions = sessionRegistry.getAllSessions(principal, true);
                    for (SessionInformation sessionInfo : activeSessions) {
                        // Each session gets its own row that repeats the principal's total; a user
                        // with 3 sessions yields three rows, each with activeSessions 3.
                        activeUsers.add(new ActiveUserDetail(df, userDetails, sessionInfo, activeSessions.size()));
                    }
                }
            }
            
        }
        modelMap.put("activeUsers", activeUsers);
        return new ModelAndView("currentUsers", modelMap);
    }

    /**
     * A view-facing row for one session of one principal, exposing user details, session data and
     * formatted values through getters.
     */
    public static class ActiveUserDetail {

        private final IgniteUserDetails userDetails;
        private final SessionInformation sessionInfo;
        private final int activeSessions;
        private final DateFormat df;
        
        ActiveUserDetail(DateFormat df, IgniteUserDetails userDetails, SessionInformation sessionInfo, int activeSessions) {
            this.userDetails = userDetails;
            this.sessionInfo = sessionInfo;
            this.activeSessions = activeSessions;
            this.df = df;
        }

        public IgniteUserDetails getUserDetails() {
            return userDetails;
        }

        public SessionInformation getSessionInfo() {
            return sessionInfo;
        }

        public int getActiveSessions() {
            return activeSessions;
        }

        /**
         * Host and address exist only when the registry stores CustomSessionInformation; for plain
         * SessionInformation both getters return "unknown".
         */
        public String getRemoteHost() {
            if(sessionInfo instanceof CustomSessionInformation) {
                return ((CustomSessionInformation)sessionInfo).getHost();
            }
            return "unknown";
        }

        public String getRemoteAddress() {
            if(sessionInfo instanceof CustomSessionInformation) {
                return ((CustomSessionInformation)sessionInfo).getAddress();
            }
            return "unknown";
        }
        
        /**
         * Formats the session's last-request time with the per-request formatter passed in, in
         * medium date and time style.
         */
        public String getLastRequestFormatted(){
            return df.format(sessionInfo.getLastRequest());            
        }

    }

}
