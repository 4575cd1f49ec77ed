package com.zaltadex.iwc.security;

import com.zaltadex.idc.ldap.DpaLdapName;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.services.UserService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.directory.SearchControls;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.support.AbstractContextMapper;
import org.springframework.ldap.support.LdapEncoder;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.ldap.SpringSecurityLdapTemplate;
import org.springframework.security.ldap.userdetails.DefaultLdapAuthoritiesPopulator;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;
import org.springframework.util.Assert;

/**
 * Custom LDAP Authorities Populator which is responsible for reading
 * user's authorities/roles details from LDAP directory server.
 */
public class CustomLdapAuthoritiesPopulator implements LdapAuthoritiesPopulator {
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultLdapAuthoritiesPopulator.class);

	private GrantedAuthority defaultRole;
	private final SpringSecurityLdapTemplate ldapTemplate;
	private final SearchControls searchControls = new SearchControls();

	private String groupSearchBase;
	private String groupSearchFilter = "(member={0})";
	private String igniteGroupQuery;
	private boolean filteredGroupQuery;

	private String rolePrefix = "ROLE_";
	private boolean convertToUpperCase = true;

	private UserService userService;

	/**
	 * Creates a populator which searches for groups under the given search base.
	 */
	public CustomLdapAuthoritiesPopulator(ContextSource contextSource, String groupSearchBase) {
		Assert.notNull(contextSource, "contextSource must not be null");
		ldapTemplate = new SpringSecurityLdapTemplate(contextSource);
		ldapTemplate.setSearchControls(searchControls);
		this.groupSearchBase = groupSearchBase;

		// A null base disables group search entirely. An empty base searches from the context
		// source base.
		if (groupSearchBase == null) {
			LOGGER.info("groupSearchBase is null. No group search will be performed.");
		} else if (groupSearchBase.isEmpty()) {
			LOGGER.info("groupSearchBase is empty. Searches will be performed from the context source base");
		}
	}

	/**
	 * A hook for subclasses. A null return adds no roles.
	 */
	protected Set<GrantedAuthority> getAdditionalRoles(DirContextOperations user, String username) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Collection<GrantedAuthority> getGrantedAuthorities(DirContextOperations userData, String username) {
		final String userDn = userData.getNameInNamespace();
		LOGGER.debug("Getting authorities for user {}", userDn);

		final Set<GrantedAuthority> roles = getGroupMembershipRoles(userDn, username);
		// After this step the set is never empty. A user with no group roles gets the "*GSLE*"
		// authority.
		if (roles.isEmpty()) {
			roles.add(new SimpleGrantedAuthority("*GSLE*"));
		}

		// Flags the AD user entry whenever the group search was narrowed by a {GQ} clause.
		if (SecurityUtils.isAd() && !roles.isEmpty() && filteredGroupQuery) {
			userData.setAttributeValue("*LIMITED_GRPS*", Boolean.TRUE.toString());
		}

		// Search for additional roles to add
		Set<GrantedAuthority> extraRoles = getAdditionalRoles(userData, username);

		if (extraRoles != null) {
			roles.addAll(extraRoles);
		}

		if (defaultRole != null) {
			roles.add(defaultRole);
		}

		final List<GrantedAuthority> result = new ArrayList<>(roles.size());
		result.addAll(roles);

		return result;
	}

	/**
	 * Obtains the authorities for the user whose directory entry is identified
	 * by the supplied distinguished name.
	 *
	 * @param userDn   the user's distinguished name. For use in searching for groups.
	 * @param username the user's username. For default use in group searches.
	 * @return the set of roles obtained from a search for groups
	 */
	public Set<GrantedAuthority> getGroupMembershipRoles(String userDn, String username) {
		// A null base short-circuits the search. The caller then adds the "*GSLE*" authority.
		if (getGroupSearchBase() == null) {
			return new HashSet<>();
		}

		Set<GrantedAuthority> ldapRoles = new HashSet<>();
		String filter = groupSearchFilter;

		if (filteredGroupQuery) {
			// The filter contains a limiting {GQ} expression, so parse it and construct the actual search string

			final StringBuilder sb = new StringBuilder();

			if (StringUtils.isNotEmpty(igniteGroupQuery)) {
				final List<String> igniteGroupDns = userService.getAllGroupKeys(Boolean.TRUE);
				// No stored groups means no search at all. The empty result becomes "*GSLE*" in
				// getGrantedAuthorities.
				if (igniteGroupDns.isEmpty()) {
					LOGGER.debug("Ignite does not contain any LDAP groups, returning empty authorities list.");
					return ldapRoles;
				}

				for (String igniteLdapGroupDn : igniteGroupDns) {
					// {0} takes the stored group DN. A clause is appended only if the placeholder
					// was present. For example, with the query "(cn={1})" nothing is appended
					// here, and on non-AD servers the group "cn=a,ou=g" adds "(cn=a)" below.
					final String groupQuerySide1 = igniteGroupQuery.replace("{0}",
						quoteForMessageFormat(LdapEncoder.filterEncode(igniteLdapGroupDn)));
					if (!groupQuerySide1.equals(igniteGroupQuery)) {
						sb.append(groupQuerySide1);
					}

					if (!SecurityUtils.isAd()) {
						try {
							final DpaLdapName igniteGroupLdapName = new DpaLdapName(igniteLdapGroupDn);
							final List<Rdn> rdns = igniteGroupLdapName.getRdns();
							if (rdns == null || rdns.isEmpty()) {
								continue;
							}

							// Only a group whose RDN at the end of the list has type cn
							// contributes a {1} clause. A DN that fails to parse is skipped.
							final Rdn firstRdn = rdns.get(rdns.size() - 1);
							if (!"cn".equalsIgnoreCase(firstRdn.getType())) {
								continue;
							}

							final String groupQuerySide2 = igniteGroupQuery.replace("{1}",
								quoteForMessageFormat(LdapEncoder.filterEncode(firstRdn.getValue().toString())));
							if (!groupQuerySide2.equals(igniteGroupQuery)) {
								sb.append(groupQuerySide2);
							}
						} catch (Exception e) {
							// Do nothing.
						}
					}
				}
			}

			// The concatenated clauses replace {GQ}. For example, "(&(member={0})(|{GQ}))" with
			// "(cn=a)(cn=b)" becomes "(&(member={0})(|(cn=a)(cn=b)))".
			filter = filter.replace("{GQ}", sb.toString());
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Searching for roles for user '{}', DN = '{}'," + " with filter {} in search base '{}'", username, userDn,
				filter, getGroupSearchBase());
		}

		// {0} is the user DN and {1} the username. Both are filter-encoded first, so their special
		// characters cannot change the filter's structure. MessageFormat still treats apostrophes
		// and braces in the template as syntax.
		String[] params = {userDn, username};
		String[] encodedParams = new String[params.length];

		for (int i = 0; i < params.length; i++) {
			encodedParams[i] = LdapEncoder.filterEncode(params[i].toString());
		}

		filter = MessageFormat.format(filter, (Object[]) encodedParams);
		LOGGER.debug("Using filter: {}", filter);

		AbstractContextMapper<String> roleMapper = new AbstractContextMapper<String>() {
			/**
			 * Maps the context to its name in namespace.
			 * 
			 * @param ctx  -
			 * context operation
			 * @return -
			 * name of name space
			 */
			protected String doMapFromContext(DirContextOperations ctx) {
				return ctx.getNameInNamespace();
			}
		};

		// Each matching entry's full DN becomes the role name.
		List<String> userRoles = ldapTemplate.search(getGroupSearchBase(), filter, roleMapper);
		LOGGER.debug("Roles from search: {}", userRoles);

		for (String role : userRoles) {
			if (convertToUpperCase) {
				// For example, "cn=admins,ou=groups" becomes "ROLE_CN=ADMINS,OU=GROUPS".
				role = role.toUpperCase();
			}

			ldapRoles.add(new SimpleGrantedAuthority(rolePrefix + role));
		}

		return ldapRoles;
	}

	protected ContextSource getContextSource() {
		return ldapTemplate.getContextSource();
	}

	private static String quoteForMessageFormat(String value) {
		return value.replace("'", "''").replace("{", "'{'").replace("}", "'}'");
	}

	protected String getGroupSearchBase() {
		return groupSearchBase;
	}

	/**
	 * If true, roles returned from a groupSearch are uppercased invariant.
	 *
	 * @param convertToUpperCase -
	 * convert to upper case when true
	 */
	@Deprecated
	public void setConvertToUpperCase(boolean convertToUpperCase) {
		this.convertToUpperCase = convertToUpperCase;
	}

	/**
	 * The default role which will be assigned to all users.
	 *
	 * @param defaultRole -
	 * role to be used as default
	 */
	@Deprecated
	public void setDefaultRole(String defaultRole) {
		Assert.notNull(defaultRole, "The defaultRole property cannot be set to null");
		this.defaultRole = new SimpleGrantedAuthority(defaultRole);
	}

	/**
	 * Sets the group search filter; a {GQ} expression in it enables the filtered group query.
	 *
	 * @param groupSearchFilter -
	 * group search filter to be used
	 */
	public void setGroupSearchFilter(String groupSearchFilter) {
		Assert.notNull(groupSearchFilter, "groupSearchFilter must not be null");
		this.groupSearchFilter = groupSearchFilter;
		// The filtered mode is fixed when the filter is set. Setting the group query alone does
		// not enable it.
		filteredGroupQuery = groupSearchFilter.contains("{GQ}");
	}

	/**
	 * Sets the ignite group query.
	 *
	 * @param igniteGroupQuery -
	 * group query to be used
	 */
	public void setGroupSearchFilterIgniteGroupQuery(String igniteGroupQuery) {
		// A query equal to "(entrydn={0})", ignoring case, is replaced by the cn-based form, so
		// groups are then matched by their cn value instead of their DN.
		if ("(entrydn={0})".equalsIgnoreCase(igniteGroupQuery)) {
			igniteGroupQuery = "(cn={1})";
		}
		this.igniteGroupQuery = igniteGroupQuery;
	}

	/**
	 * The role prefix that will be prepended to each role name.
	 *
	 * @param rolePrefix -
	 * role prefix
	 */
	@Deprecated
	public void setRolePrefix(String rolePrefix) {
		Assert.notNull(rolePrefix, "rolePrefix must not be null");
		this.rolePrefix = rolePrefix;
	}

	/**
	 * Sets the user service.
	 *
	 * @param userService -
	 * user service
	 */
	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	/**
	 * The search scope to use when looking for a user's groups. Defaults to
	 * <tt>ONELEVEL_SCOPE</tt>.
	 *
	 * @param searchSubtree -
	 * If true searches subtree otherwise performs a single level search.
	 */
	public void setSearchSubtree(boolean searchSubtree) {
		// The scope is written into the shared SearchControls that the template uses for every
		// group search.
		int scope = searchSubtree ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE;
		searchControls.setSearchScope(scope);
	}

	/**
	 * The time limit for searches. Defaults to 0, meaning no limit.
	 *
	 * @param searchTimeLimit -
	 * the time limit for searches
	 */
	public void setSearchTimeLimit(int searchTimeLimit) {
		searchControls.setTimeLimit(searchTimeLimit);
	}

	public void setIgnorePartialResultException(boolean ignore) {
		ldapTemplate.setIgnorePartialResultException(ignore);
	}
}
