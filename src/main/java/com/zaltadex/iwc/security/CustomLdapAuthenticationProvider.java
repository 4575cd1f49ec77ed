/*
 * Wraps Spring Security's LDAP authentication so that it runs only when LDAP is enabled and the
 * current thread's AuthenticationProperties do not ask to skip it. Each attempt is timed. While
 * loading authorities it stores the login password on the user's directory context under
 * LDAP_CREDENTIALS_KEY. For Active Directory users whose attributes carry group SIDs, it returns
 * no authorities instead of running the group search.
 */
package com.zaltadex.iwc.security;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.ldap.LdapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.directory.Attributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.NamingException;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.authentication.LdapAuthenticator;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;

/**
 * Custom version of the LdapAuthenticationProvider.
 */
public class CustomLdapAuthenticationProvider extends LdapAuthenticationProvider {
	private static final Logger LOGGER = LoggerFactory.getLogger(CustomLdapAuthenticationProvider.class);

	/**
	 * Ldap Credentials key used for caching it in the Context.
	 */
	public static final String LDAP_CREDENTIALS_KEY = "_LC_";

	public CustomLdapAuthenticationProvider(LdapAuthenticator authenticator) {
		super(authenticator);
	}

	public CustomLdapAuthenticationProvider(LdapAuthenticator authenticator, LdapAuthoritiesPopulator authoritiesPopulator) {
		super(authenticator, authoritiesPopulator);
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// With LDAP disabled the provider declines every authentication type, so it is never asked
		// to authenticate.
		final boolean determineBySuperClass = SecurityUtils.isLdapEnabled(); /** Supports only when ldap is enabled */
		if (!determineBySuperClass) {
			return false;
		}
		return super.supports(authentication);
	}

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		final long startTime = TimingService.getStartTime();
		try {
			boolean attemptLdapAuthentication = attemptLdapAuthentication();
			if (!attemptLdapAuthentication) {
				LOGGER.trace("Not attempting LDAP authentication as requested by client.");
				// A null result tells Spring's provider manager this provider could not decide, so
				// the next provider is tried instead of the login failing.
				return null;
			}

			try {
				return super.authenticate(authentication);
			} catch (NamingException ex) {
				LOGGER.info("Error occurred attempting to authenticate: {}", ex.toString());
				throw new AuthenticationServiceException(ex.getMessage(), ex);
			}
		} finally {
			// Timing is recorded in finally, so skipped, successful and failed attempts are all
			// measured.
			TimingService.end(TimingEvent.LDAP_AUTH, startTime);
		}
	}

	/**
	 * @return -
	 * true if attempt to authenticate
	 */
	private boolean attemptLdapAuthentication() {
		boolean attemptLdapAuthentication = true;
		// No properties on the thread means the attempt goes ahead; only an explicit skip flag
		// stops it.
		final AuthenticationProperties authenticationProperties = AuthenticationPropertiesThreadLocal.get();
		if (null != authenticationProperties) {
			if (authenticationProperties.getSkipLdapAuthentication()) {
				attemptLdapAuthentication = false;
			}
		}
		return attemptLdapAuthentication;
	}

	@Override
	protected Collection<? extends GrantedAuthority> loadUserAuthorities(DirContextOperations userData, String username, String password) {
		// Put the ldap credentials used to login into the Context.
		userData.addAttributeValue(LDAP_CREDENTIALS_KEY, password);
		// The added value is written back only when the context is in update mode; otherwise it
		// exists only on this in-memory context.
		if (userData.isUpdateMode()) {
			userData.update();
		}

		/* For AD, when the user attributes carry group SIDs they are stored on the attributes
		 * and the group search is skipped. */
		if (SecurityUtils.isAd()) {
			final Attributes userAttrs = userData.getAttributes();
			final List<?> groupSids = LdapUtils.getGroupSids(userAttrs);

			// A null or empty SID list falls through to the normal authorities populator.
			if (groupSids != null && !groupSids.isEmpty()) {
				userAttrs.put("*GRP_SIDS*", groupSids);

				// Returns an empty list rather than null.
				return new ArrayList<>();
			}
		}
		// Non-AD directories, and AD users without SIDs, get their authorities from the configured
		// populator.
		return getAuthoritiesPopulator().getGrantedAuthorities(userData, username);
	}
}
