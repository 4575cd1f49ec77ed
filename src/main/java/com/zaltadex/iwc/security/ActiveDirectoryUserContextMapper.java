package com.zaltadex.iwc.security;

import com.zaltadex.idc.ldap.LdapException;
import com.zaltadex.idc.ldap.LdapUtils;
import com.zaltadex.ignite.common.utils.BoundedTimeoutHashMap;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapName;

import org.apache.commons.lang.BitField;
import org.springframework.ldap.support.LdapEncoder;
import org.springframework.ldap.core.support.AbstractContextSource;
import org.springframework.security.core.GrantedAuthority;

/**
 * An {@code UserContextMapper} specific to Active Directory and the IDC schema.
 * 
 */
public class ActiveDirectoryUserContextMapper extends AbstractUserContextMapper {
	/**
	 * Cache from group DN to SID, shared across logins to avoid repeated directory searches.
	 */
	private final TimeoutHashMap<String, String> sidGroupCache;
	private boolean performNestedGroupSearch = true;
	private boolean ignoreEmptyGroupFilterResults;

	/**
	 * Default constructor.
	 */
	public ActiveDirectoryUserContextMapper() {
		// Default cache: entries expire after 86400000 ms (24 h), checked every 1800000 ms (30
		// min), bounded at 100 entries.
		this.sidGroupCache = new BoundedTimeoutHashMap<String, String>(86400000L, 1800000L, 100);
	}

	/**
	 * Constructor for this class that allows the caller to specify a cache that SIDs should be
	 * stored in.
	 * 
	 * @param sidGroupCache
	 *            - The cache to use.
	 */
	public ActiveDirectoryUserContextMapper(TimeoutHashMap<String, String> sidGroupCache) {
		this.sidGroupCache = sidGroupCache;
	}

	/**
	 * Determines if a manual group search based on 'memberOf' should be performed in the event
	 * that no groups were found. Defaults to 'true'.
	 * 
	 * @param performNestedGroupSearch
	 *            - Flag to indicate if the search should be performed.
	 */
	public void setPerformManualGroupSearch(boolean performNestedGroupSearch) {
		this.performNestedGroupSearch = performNestedGroupSearch;
	}

	/**
	 * Flag to indicate if a group filter result consisting only of the '*GSLE*' marker should be
	 * treated as empty, so that the manual group search is performed.
	 *
	 * @param ignoreEmptyGroupFilterResults
	 */
	public void setIgnoreEmptyGroupFilterResults(boolean ignoreEmptyGroupFilterResults) {
		this.ignoreEmptyGroupFilterResults = ignoreEmptyGroupFilterResults;
	}


	@Override
	public List<String> getLdapGroups(Attributes attributes, Collection<? extends GrantedAuthority> authorities) {

		// For Active Directory the groups returned are SIDs, not DNs.
		if (SecurityUtils.isAd()) {
			List<String> groupSids = LdapUtils.getGroupSids(attributes);
			logger.trace("tokenGroupsString: {}", groupSids);

			// Falls back to resolving DNs only when the user attributes carry no group SIDs.
			if (groupSids.isEmpty()) {
				List<String> ldapGroups = super.getLdapGroups(attributes, authorities);
				boolean ldapGroupsIsEmpty = ldapGroups.isEmpty();

				// if the groups filter returns only group is *GSLE*, then ignore or skip
				if (ldapGroups.size() == 1  &&  ldapGroups.get(0).equals("*GSLE*")) {
					if (ignoreEmptyGroupFilterResults) {
						ldapGroupsIsEmpty = true;
					}
					ldapGroups.clear();
				}

				// Nested search runs only when it is enabled and no real groups were found.
				if (performNestedGroupSearch && ldapGroupsIsEmpty) {
					logger.debug("ldapGroups returned an empty list, attempting manual recursive search.");

					// Manually retrieve 'memberOf' and resolve nested groups from it
					logger.debug("context attributes: {}", attributes);
					Attribute memberOfAttr = attributes.get("memberOf");
					if (memberOfAttr != null) {
						LdapName rootDn = getRootDn();
						List<String> groupDns = new ArrayList<String>();
						try {
							NamingEnumeration<?> memberOfAttrs = memberOfAttr.getAll();
							while (memberOfAttrs.hasMoreElements()) {
								Object attr = memberOfAttrs.nextElement();
								groupDns.add(attr.toString());
							}
							// If reading memberOf fails, the nested lookup is skipped and
							// ldapGroups keeps whatever it already held.
							ldapGroups.addAll(ldapDao.getNestedGroups(groupDns, rootDn));
						} catch (NamingException e) {
							logger.warn("Error occurred attempting to retrieve 'memberOf' attributes. {}", e.getMessage());
						}
					}
				}

				groupSids = getGroupSids(ldapGroups);
				logger.trace("groupSids: {}", groupSids);

				// The primary group is not listed among a user's group memberships, so it is added
				// separately.
				String groupRid = LdapUtils.getPrimaryGroup(attributes);
				if (StringUtils.isNotEmpty(groupRid)) {
					groupSids.add(groupRid);
				}
			}
			return groupSids;
		} else {
			return super.getLdapGroups(attributes, authorities);
		}
	}

	/**
	 * This method returns object SID strings associated with the specified list of groups when connecting to Active Directory. It does so using a
	 * cache of DN to SIDs to help improve performance.
	 * 
	 * @param ldapGroups
	 *            - The list of groups to get object SIDs for.
	 * @return A new list of object SID strings.
	 */
	private List<String> getGroupSids(List<String> ldapGroups) {
		// Cached DNs contribute their SID directly; only uncached DNs go into a single OR filter,
		// so one search covers all of them.
		List<String> groups = new ArrayList<String>();
		StringBuilder searchFilter = new StringBuilder();
		boolean requiresSearch = false;

		// Check our cache before we search
		searchFilter.append("(&(objectCategory=Group)(objectClass=group)(|");
		for (Iterator<String> iter = ldapGroups.iterator(); iter.hasNext();) {
			String dn = iter.next();
			String cachedSid = sidGroupCache.get(dn);

			if (StringUtils.isNotEmpty(cachedSid)) {
				groups.add(cachedSid);
				logger.trace("Found SID {} for group {} in cache.", cachedSid, dn);

			} else {
				requiresSearch = true;
				// DNs are filter-encoded so characters such as parentheses cannot break the
				// filter.
				searchFilter.append("(").append("distinguishedName=").append(LdapEncoder.filterEncode(dn)).append(")");
			}
		}
		searchFilter.append("))");

		// When every DN was cached the filter is left unused and no search is made.
		if (requiresSearch) {
			logger.trace("Searching for groups using search filter: {}", searchFilter);

			List<?> searchResult = null;
			try {
				// The DN is returned alongside the SID so that results can be cached by DN
				searchResult = ldapDao.executeLdapSearch(searchFilter.toString(), null, new String[] { "distinguishedName", "objectSid" });
			} catch (LdapException e) {
				// A failed search is logged, and only the SIDs from the cache are returned.
				if (logger.isDebugEnabled()) {
					logger.debug("Problem occurred executing group SID search '{}'", searchFilter, e);
				} else {
					logger.info("Problem occurred executing group SID search '{}' {}", searchFilter, e.toString());
				}
			}

			if (searchResult != null && !searchResult.isEmpty()) {
				for (Object searchResultObj : searchResult) {
					logger.trace("objectSidAttribute: {}  (type={})", searchResultObj,
							searchResultObj.getClass().getSimpleName());
					if (searchResultObj instanceof Attributes) {

						Attributes attributes = (Attributes) searchResultObj;
						String dn = LdapUtils.getStringFromAttributeNoException(attributes.get("distinguishedName"));
						String sid = LdapUtils.getObjectSid(attributes);

						// Entries missing either a DN or a SID are neither returned nor cached.
						if (StringUtils.isNotEmpty(sid) && StringUtils.isNotEmpty(dn)) {
							groups.add(sid);
							sidGroupCache.put(dn, sid);
							logger.debug("Adding SID to cache. DN={}, SID={}", dn, sid);
						}
					}
				}
			}
		}
		return groups;
	}


	/**
	 * Nested group search is rooted at the context source's base name, which needs an
	 * AbstractContextSource.
	 */
	private LdapName getRootDn() {
		if (contextSource == null) {
			throw new RuntimeException("ContextSource cannot be null");
		}
		if (!(contextSource instanceof AbstractContextSource)) {
			throw new RuntimeException("Unsupported ContextSource: " + contextSource.getClass().getSimpleName());
		}
		return ((AbstractContextSource) contextSource).getBaseLdapName();
	}

	@Override
	public AbstractUserContextMapper.DetailInfo getDetailInfo(Attributes attributes) {
		// All flags start true; account expiry is never derived from userAccountControl.
		DetailInfo detailInfo = new DetailInfo();
		detailInfo.isEnabled = true;
		detailInfo.isAccountNonLocked = true;
		detailInfo.isCredentialsNonExpired = true;
		detailInfo.isAccountNonExpired = true;
		try {
			// userAccountControl flags: 0x2 disabled, 0x10 locked out, 0x800000 password expired
			int val = Integer.parseInt(LdapUtils.getStringFromAttribute(attributes.get("userAccountControl")));
			BitField bits = new BitField(val);
			detailInfo.isEnabled = !bits.isSet(0x2);
			detailInfo.isAccountNonLocked = !bits.isSet(0x10);
			detailInfo.isCredentialsNonExpired = !bits.isSet(0x800000);
			detailInfo.isAccountNonExpired = true;
		} catch (Exception e) {
			// deny access because we couldn't read userAccountControl, for ANY reason
			detailInfo.isEnabled = false;

			String username = LdapUtils.getUserName(attributes);
			logger.info("Unable to retrieve userAccountControl information for user {}. Denying access", username, e);
		}

		return detailInfo;
	}
}
