/*
 * Loads IgniteUserDetails from the RepositoryManagementService for three login paths: a plain
 * username, a pre-authenticated token whose principal is a String, and a SAML principal along with
 * its group attribute. The username and pre-authenticated paths turn every failure into an
 * AuthenticationException so that Spring Security records a failed login. The SAML path logs
 * failures and returns null, so its caller must handle the missing user.
 */
package com.zaltadex.iwc.security;

import com.zaltadex.iwc.repository.exceptions.NoMatchingGroupsFoundException;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.AuthenticationUserDetailsService;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.saml2.provider.service.authentication.DefaultSaml2AuthenticatedPrincipal;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

public class CustomUserDetailsService implements AuthenticationUserDetailsService<PreAuthenticatedAuthenticationToken>, UserDetailsService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomUserDetailsService.class);

    /**
     * Injected by the bean name "repoManager"; every lookup in this class goes through it.
     */
    @Autowired
    @Qualifier("repoManager")
    private RepositoryManagementService repositoryManagementService;

    /**
     * SAML attribute whose values are passed to the repository lookup as group names.
     */
    private static final String IDP_GROUP_ATTRIBUTE = "DPAGroups";

    @Override
    public UserDetails loadUserByUsername(final String username)
            throws UsernameNotFoundException, DataAccessException {
        try {

            final IgniteUserDetails user =
                    repositoryManagementService.getUserDetails(username);
            LOGGER.debug("search for user '{}' was successful: {}", username, user != null);
            // A null result counts as bad credentials; it is not reported as
            // UsernameNotFoundException.
            if (user == null) {
                final String message =
                        "The credentials provided [user=" + username + "] do not match the Repository "
                                + "owner or any administrative, read-only and custom users in the Repository.";
                throw new BadCredentialsException(message);
            }

            return user;

        } catch (final Exception ex) {
            // This catch also receives the BadCredentialsException thrown just above, so that
            // exception is handled like any repository failure.
            LOGGER.trace("Error authenticating {}.", username, ex);
            AuthenticationException aex;

            // UsernameNotFoundException and BadCredentialsException pass through unchanged.
            // Anything else, including a DataAccessException from the repository, is wrapped in a
            // BadCredentialsException that keeps the original as its cause.
            if (ex instanceof UsernameNotFoundException) {
                aex = (UsernameNotFoundException) ex;
            }  else if (ex instanceof BadCredentialsException) {
                aex = (BadCredentialsException) ex;
            } else {
                aex = new BadCredentialsException("Error occurred attempting to authenticate "
                        + username + ": " + ex, ex);
            }

            LOGGER.warn(aex.getMessage());
            throw aex;
        }
    }

    @Override
    public UserDetails loadUserDetails(PreAuthenticatedAuthenticationToken preAuthenticatedAuthenticationToken) {
        // A null token or a non-String principal raises IllegalArgumentException, not an
        // authentication exception.
        if (preAuthenticatedAuthenticationToken == null || !(preAuthenticatedAuthenticationToken.getPrincipal() instanceof String)) {
            throw new IllegalArgumentException("preAuthenticatedAuthenticationToken");
        }
        return loadUserByUsername((String) preAuthenticatedAuthenticationToken.getPrincipal());
    }

    public IgniteUserDetails loadUserBySAML(final DefaultSaml2AuthenticatedPrincipal  defaultSaml2AuthenticatedPrincipal) throws UsernameNotFoundException {
        // Declared outside the try so the catch blocks can log it; it stays null if getName itself
        // throws.
        String username = null;
        try {
            username = defaultSaml2AuthenticatedPrincipal.getName();
            List<String> groupList = new ArrayList<>();

            final List<String> groups = defaultSaml2AuthenticatedPrincipal.getAttribute(IDP_GROUP_ATTRIBUTE);

            // A missing group attribute leaves the list empty, and the repository is still queried
            // with no groups.
            if (groups != null){
                groupList.addAll(groups);
            }

            LOGGER.info("Groups received in SAML response: {}  : for the user - {} ", groupList, username);
            return repositoryManagementService.getUserDetails(username, true, groupList);
        } catch(final RepositoryNotAccessibleException | NoMatchingGroupsFoundException e) {
            // Repository-access and group-matching failures get their own error message. Both
            // cases then fall through to the null return.
            LOGGER.error("Either repository is not accessible / No matching group found in DPA for the user [{}]. Detail error message: {} ", username, e.getMessage(), e);
        } catch (final Exception ex) {
            LOGGER.error("Error occurred while authenticating saml user [{}].", username, ex);
        }
        // Reached only after a caught exception, so a null result means the SAML user could not be
        // loaded.
        return null;
    }
}
