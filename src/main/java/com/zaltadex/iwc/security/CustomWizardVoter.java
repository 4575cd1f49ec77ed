/*
 * Votes on web requests so that, during setup, an authenticated user can reach the repository
 * registration URL before any database monitors exist. Three conditions must hold: the repository
 * monitor reports one of the listed states, the database manager has no monitors, and the request
 * URL starts with the configured prefix. When they do, the voter appends a config attribute
 * carrying the configured role and lets RoleVoter decide. In every other case it abstains.
 * databaseManager and repoMonitor are used on every vote, so both must be set before the first
 * request.
 */
package com.zaltadex.iwc.security;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.ignite.common.idcstate.IDCState;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.vote.RoleVoter;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.FilterInvocation;

/**
 * Grants temporary access to the register repository wizard.  During early setup,
 * the managed repository list will be empty so this voter will allow "authenticated" users
 * to be temporary authorized to see the repository wizard.
 */
public class CustomWizardVoter extends RoleVoter {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomWizardVoter.class);
    private DatabaseManager databaseManager;
    private RepositoryMonitor repoMonitor;
    /**
     * Prefix matched against the request URL with startsWith; when null, the voter always
     * abstains.
     */
    private String registerRepoUrl;
    /**
     * Role added as an extra attribute. RoleVoter considers it only if it starts with the voter's
     * role prefix; otherwise the result rests on the other attributes alone.
     */
    private String role;

    public void setDatabaseManager(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    public void setRepositoryMonitor(RepositoryMonitor repoMonitor) {
        this.repoMonitor = repoMonitor;
    }

    public void setRegisterRepoUrl(String registerRepoUrl) {
        this.registerRepoUrl = registerRepoUrl;
    }

    public void setRole(String role) {
       this.role = role;
    }

    /**
     * For authenticated requests to the register repository URL while no database monitors exist,
     * adds the configured role and defers to the parent's logic. Otherwise abstains.
     */
    @Override
    public int vote(Authentication authentication, Object object, Collection<ConfigAttribute> attribs) {
        int authResult = ACCESS_ABSTAIN;
        // The repository state is checked first, so the database manager is only asked about
        // monitors when the state qualifies.
        if (isValidRepoState() && !databaseManager.containsDatabaseMonitors()) {
            if (object instanceof FilterInvocation && registerRepoUrl != null) {
                String values = ((FilterInvocation) object).getRequestUrl();
                if (values != null && values.startsWith(registerRepoUrl) && authentication.isAuthenticated()) {
                    // The attributes are copied so that adding the role leaves the caller's
                    // collection unchanged.
                    attribs = new ArrayList<>(attribs);
                    attribs.add(new CustomConfigAttribute(role));
                    // RoleVoter grants access if any supported attribute matches an authority of
                    // the user, denies it if supported attributes exist but none match, and
                    // abstains if no attribute is supported.
                    authResult = super.vote(authentication, object, attribs);
                }
            }
        }

        // These trace lines query the state and the monitors again, so the logged values can
        // differ from those used for the decision.
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("repo state      : {}", repoMonitor.getState());
            LOGGER.trace("monitors        : {}", databaseManager.containsDatabaseMonitors());
            LOGGER.trace("object          : {}", object);
            LOGGER.trace("attributes      : {}", attribs);
            LOGGER.trace("authResult      : {}", authResult);
            LOGGER.trace("granted access  : {}", authResult == ACCESS_GRANTED);
        }
        return authResult;
    }

    /**
     * Any state not named here makes the voter abstain, whatever the URL or the monitors.
     */
    private boolean isValidRepoState() {
        IDCState state = repoMonitor.getState();
        return state == IDCState.NO_REPOSITORY ||
                state == IDCState.IDC_CHECK_COMPLETE ||
                state == IDCState.NOT_STARTED ||
                state == IDCState.STOPPED ||
                state == IDCState.STARTED ||
                state == IDCState.REPO_MIGRATION_REQUIRED ||
                state == IDCState.IDC_EARLIER_VERSION_THAN_REPO ||
                state == IDCState.REPO_MIGRATION_IN_PROGRESS ||
                state == IDCState.REPO_MIGRATION_COMPLETED ||
                state ==  IDCState.REPO_MIGRATION_FAILED;
    }


    /**
     * Minimal ConfigAttribute holding the role name; toString returns that name so the trace
     * output shows the role.
     */
    private static class CustomConfigAttribute implements ConfigAttribute {
        private static final long serialVersionUID = -2944609860627159533L;
        private String role;

        CustomConfigAttribute(String role) {
            this.role = role;
        }

        @Override
        public String getAttribute() {
            return role;
        }

        @Override
        public String toString() {
            return getAttribute();
        }
    }
}
