/*
 * Turns an LDAP login context into an IgniteUserDetails for Spring Security. mapUserFromContext
 * reads and strips the '_LC_' password attribute, logs what is left, collects groups through the
 * overridable getLdapGroups, reads the limited-groups flag and asks the subclass for account flags
 * through getDetailInfo. All of these go to the RepositoryManagementService, whose result is then
 * run through the account status checker, with repository failures turned into Spring
 * authentication exceptions. The repository service must be injected before any mapping call.
 */
package com.zaltadex.iwc.security;

import com.zaltadex.idc.ldap.LdapDao;
import com.zaltadex.idc.ldap.LdapUtils;
import com.zaltadex.iwc.repository.exceptions.NoMatchingGroupsFoundException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.user.IgniteUserDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.LdapUserDetailsMapper;

abstract public class AbstractUserContextMapper extends LdapUserDetailsMapper {
	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	protected ContextSource contextSource;
	protected LdapDao ldapDao;

	protected String isEnabledAttr;
	protected String isAccountNonLockedAttr;
	protected String isCredentialsNonExpiredAttr;
	protected String isAccountNonExpiredAttr;

	private RepositoryManagementService repositoryManagementService;
	/**
	 * Throws a Spring account status exception when the built details are disabled, locked,
	 * expired or have expired credentials, which ends the login.
	 */
	private AccountStatusUserDetailsChecker userStatusChecker = new AccountStatusUserDetailsChecker();

	public void setRepositoryManagementService(RepositoryManagementService repositoryManagementService) {
		this.repositoryManagementService = repositoryManagementService;
	}

	public void setContextSource(ContextSource contextSource) {
		this.contextSource = contextSource;
	}

	public void setLdapDao(LdapDao ldapDao) {
		this.ldapDao = ldapDao;
	}

	@Override
	public UserDetails mapUserFromContext(DirContextOperations ctx, String username, Collection<? extends GrantedAuthority> authorities) {
		Attributes attributes = ctx.getAttributes();
		// read to get password then remove
		Attribute attr = null;
		String password = null;
		try {
			attr = attributes.get("_LC_");
			password = LdapUtils.getStringFromAttribute(attr);
		} catch (NamingException e) {
			// password attribute may not exist
			if (attr != null) {
				// The debug line is written only when the attribute was found but its value could
				// not be read.
				logger.debug("Unable to retrieve password from context for user {}", username);
			}
		} finally {
			// Both spellings are removed in finally, whatever happened above, so the password is
			// gone before the attribute dump below.
			attributes.remove("_LC_");
			attributes.remove("_LC_".toLowerCase());
		}

		logAllAttributes(username, attributes);

		List<String> ldapGroups = getLdapGroups(attributes, authorities);
		if (logger.isDebugEnabled()) {
			logger.debug("Found user groups: {}", SecurityUtils.getDnListAsString(ldapGroups));
		}

		// Only the text 'true', in any case, gives true; any other value gives false.
		boolean limitedGroups = Boolean.parseBoolean(LdapUtils.getStringFromAttributeNoException(attributes.get("*LIMITED_GRPS*")));
		String basicAuthUrl = null;
		if (limitedGroups) {
			// With limited groups the DN of the user's own entry is passed on as basicAuthUrl;
			// otherwise it stays null.
			basicAuthUrl = ctx.getNameInNamespace();
		}

		if (limitedGroups) {
			logger.debug("User '{}' is logging in with limited groups", username);
		}

		DetailInfo detailInfo = getDetailInfo(attributes);
		logger.debug("isEnabled={}, isAccountNonLocked={}, isCredentialsNonExpired={}, isAccountNonExpired={}",
				detailInfo.isEnabled, detailInfo.isAccountNonLocked, detailInfo.isCredentialsNonExpired, detailInfo.isAccountNonExpired);

		try {
			IgniteUserDetails details = repositoryManagementService.getUserDetails(username, password,
					ldapGroups, limitedGroups, basicAuthUrl,
					detailInfo.isEnabled, detailInfo.isAccountNonLocked, detailInfo.isCredentialsNonExpired, detailInfo.isAccountNonExpired);
			userStatusChecker.check(details);

			return details;
		} catch (NoMatchingGroupsFoundException e) {
			// Reported to Spring Security as bad credentials, keeping the repository exception as
			// the cause.
			throw new BadCredentialsException("User has no matching groups", e);

		} catch (RepositoryNotAccessibleException e) {
			throw new IgniteAccountStatusException(e.getMessage(), e);
		}
	}

	/**
	 * Default grouping: one entry per granted authority string, in collection order; null
	 * authorities give an empty list. Subclasses may override this to read groups from the
	 * attributes instead.
	 */
	public List<String> getLdapGroups(Attributes attributes, Collection<? extends GrantedAuthority> authorities) {
		List<String> ldapGroups = new ArrayList<String>();
		if (authorities != null) {
			for (GrantedAuthority auth : authorities) {
				ldapGroups.add(auth.getAuthority());
			}
		}
		return ldapGroups;
	}

	/**
	 * Subclasses set the four account flags from the directory attributes; the result feeds both
	 * the debug log and the repository call.
	 */
	abstract public DetailInfo getDetailInfo(Attributes attributes);

	/**
	 * Plain holder whose package-visible fields start false until a getDetailInfo implementation
	 * fills them in.
	 */
	protected class DetailInfo {
		boolean isEnabled;
		boolean isAccountNonLocked;
		boolean isCredentialsNonExpired;
		boolean isAccountNonExpired;
	}

	/**
	 * Builds one comma-separated 'id=value' line and logs it only at debug level; attributes whose
	 * value cannot be read are left out.
	 */
	private void logAllAttributes(String username, Attributes attributes) {
		if (logger.isDebugEnabled()) {
			NamingEnumeration<? extends Attribute> attrEnum = attributes.getAll();
			Attribute attr = null;
			boolean first = true;
			StringBuilder bldr = new StringBuilder();
			while (attrEnum.hasMoreElements()) {
				try {
					attr = attrEnum.nextElement();
					String val = LdapUtils.getStringFromAttribute(attr);
					if (!first) {
						bldr.append(", ");
					}
					bldr.append(attr.getID()).append("=").append(val);
				} catch (NamingException e) {
				}
				first = false;
			}
			logger.debug("Attributes for user '{}': {}", username, bldr.toString());
		}
	}

}
