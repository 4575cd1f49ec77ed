/*
 * Reads groups and entry attributes from an LDAP or Active Directory server through a Spring
 * LdapTemplate that is configured by bean setters. Group searches fill a MessageFormat pattern
 * with arguments to make the filter. They then run it through the private executeLdapSearch, which
 * builds SearchControls from the shared scope, size, time and dereference settings and turns
 * Spring LDAP exceptions into LdapException. Nested group resolution follows memberOf links
 * recursively, one lookup per group, and keeps only the configured group types. The template must
 * be set before any query runs, and setting it also logs root DSE data of the first reachable
 * server when debug logging is on.
 */
package com.zaltadex.idc.ldap;

import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.security.SecurityUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.AuthenticationException;
import org.springframework.ldap.CommunicationException;
import org.springframework.ldap.NamingException;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.AuthenticationSource;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.AbstractContextMapper;
import org.springframework.ldap.core.support.AbstractContextSource;
import org.springframework.ldap.core.support.LdapContextSource;

public class LdapDaoImpl implements LdapDao
{
	private final static Logger LOGGER = LoggerFactory.getLogger(LdapDaoImpl.class);

	// Bean config
	
	private LdapTemplate ldapTemplate;

	/** Search base DN for groups */
	private String groupSearchBase;
	
	/** Search filter for groups */
	private String groupQuery;
	
	/** Search filter for primary group recognition */
	private String primaryGroupQuery;
	
	/**
	 * Default size limit for executeLdapSearch when no explicit sizeLimit is given; it is passed
	 * to SearchControls, where 0 means no limit.
	 */
	private int queryLimit;  
	/**
	 * Passed to SearchControls for group and generic searches; getAttributesForDn turns
	 * dereferencing off regardless of this flag.
	 */
	private boolean derefLinkFlag;

	/**
	 * Time limit in milliseconds given to SearchControls and shared by all searches here,
	 * including getAttributesForDn; 0 means wait indefinitely.
	 */
	private int searchTimeLimit;
	/**
	 * True selects subtree scope; false searches only the direct children of the search base.
	 */
	private boolean searchSubtree;
	
	/**
	 * When true, getGroups drops groups whose domain differs from the context's base DN domain,
	 * unless they are universal groups.
	 */
	private boolean limitGroupSearchToBaseDn;
	
	/**
	 * groupType values accepted by nested group resolution; a group whose type is absent is
	 * skipped, and its own memberOf links are not followed.
	 */
	private Set<String> supportedGroupTypes;
	
	
	// Bean config - end
	
	public void setLdapTemplate(LdapTemplate ldapTemplate)
	{
		this.ldapTemplate = ldapTemplate;
		
		// Only dump root DSE info when debug logging is enabled
		if (LOGGER.isDebugEnabled()) {
			dumpRootDse();
		}
	}
	
	public void setGroupSearchBase(String groupSearchBase) {
		this.groupSearchBase = groupSearchBase;
	}

	public void setGroupQuery(String groupQueryFilter) {
		this.groupQuery = groupQueryFilter;
	}

	public void setPrimaryGroupQuery(String primaryGroupQuery) {
		this.primaryGroupQuery = primaryGroupQuery;
	}

	public void setQueryLimit(int queryLimit) {
		this.queryLimit = queryLimit;
	}

	public void setSearchTimeLimit(int searchTimeLimit) {
		this.searchTimeLimit = searchTimeLimit;
	}

	public void setSearchSubtree(boolean searchSubtree) {
		this.searchSubtree = searchSubtree;
	}

	public void setDerefLinkFlag(boolean derefLinkFlag) {
		this.derefLinkFlag = derefLinkFlag;
	}

	public void setLimitGroupSearchToBaseDn(boolean limitGroupSearchToBaseDn) {
		this.limitGroupSearchToBaseDn = limitGroupSearchToBaseDn;
	}
	
	/**
	 * Splits the comma-separated list and trims each entry, so "a, b" yields {"a","b"}; a null or
	 * empty string leaves an empty set, under which getNestedGroups skips every group.
	 */
	public void setSupportedGroupTypes(String supportedGroupTypes) {
		this.supportedGroupTypes = new HashSet<String>();
		if (StringUtils.isNotEmpty(supportedGroupTypes)) {
			String[] groupTypes = supportedGroupTypes.split(",");
			for (String s : groupTypes) {
				this.supportedGroupTypes.add(s.trim());
			}
		}
	}
	
	
	// -- LDAP staff below ---------------------------------------


	@Override
	public List<LdapGroup> getGroups() throws LdapException
	{	
		// '*' is kept as is by encodeFilterValue, so this asks for every group the groupQuery
		// pattern matches.
		return getGroups("*");
	}

	@Override
	public List<LdapGroup> getGroups(String filter) throws LdapException
	{	
		// -1 disables the final trim; the search itself is still capped by queryLimit.
		return getGroups(filter, -1);
	}

	
	@Override
	public List<LdapGroup> getGroups(String filter, int limit)
			throws LdapException
	{	
		// An empty or null filter returns an immutable empty list without contacting the server.
		if (StringUtils.isEmpty(filter))
			return Collections.emptyList();
		
		String searchBase = (groupSearchBase == null ? "" : groupSearchBase);
		// The escaped user text fills argument {0} of the groupQuery pattern; for example the
		// pattern (cn={0}) with the filter a(b* gives (cn=a\28b*). MessageFormat treats single
		// quotes and braces in the pattern as syntax.
		String finalSearchFilter = new MessageFormat(groupQuery).format(new Object[] { encodeFilterValue(filter) });

		String[] attrs = null;
		// For Active Directory only the attributes that LdapGroupContextMapper reads are
		// requested; for other servers the mapper builds each group from the entry name alone.
		if (SecurityUtils.isAd()) {
			attrs = new String[] { "distinguishedName", "objectSid", "groupType" };
		} else {
			attrs = new String[0];  // Get all
		}
			
		// The search itself is bounded by queryLimit; the limit trims the kept groups below.
		List<LdapGroup> ldapGroups = searchForLdapGroups(attrs, searchBase, finalSearchFilter, new LdapGroupContextMapper(), null);
		
		// Sort the groups
		Collections.sort(ldapGroups);
		List<LdapGroup> groupsInBaseDn = new ArrayList<LdapGroup>(ldapGroups.size());
		
		if (limitGroupSearchToBaseDn)
		{
			// The base DN comes from the context source's base path, and its domain is compared,
			// ignoring case, with each group's domain.
			DpaLdapName serverBaseDn = getLdapBaseDn();
			String serverBaseDnDomain = LdapUtils.getDomainFromDistinguishedName(serverBaseDn);
			
			for (LdapGroup group : ldapGroups)
			{
				String groupDomain = LdapUtils.getDomainFromDistinguishedName(group.getDistinguishedName());
				// Universal groups are kept whatever their domain; any other group is kept only
				// when its domain matches the base DN's domain.
				if (group.isUniversalGroup() || groupDomain.equalsIgnoreCase(serverBaseDnDomain))
					groupsInBaseDn.add(group);
				LOGGER.debug("groupDn: {}, serverBaseDn:{}, isUniversal={}, ", groupDomain, serverBaseDnDomain, group.isUniversalGroup());
			}
			
			// The unfiltered list is emptied and replaced, so later steps see only the kept
			// groups.
			ldapGroups.clear();
			ldapGroups = groupsInBaseDn;
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("GroupList after baseDn ({}) filter applied...", serverBaseDn);
				for (LdapGroup group : groupsInBaseDn)
					LOGGER.debug("--{}", group);
			}
		}
		
		// Trims after sorting, so with limit 10 and 25 groups the first 10 in sort order remain;
		// subList returns a view backed by the sorted list.
		if (limit > 0 && ldapGroups.size() > limit)
			ldapGroups = ldapGroups.subList(0, limit);

		return ldapGroups;
	}


	/**
	 * Escapes the special characters of an LDAP filter value (RFC 4515),
	 * keeping '*' so that wildcard patterns still match.
	 */
	private static String encodeFilterValue(String value)
	{
		// Each of the four listed characters becomes a backslash plus two hex digits, so a)b
		// becomes a\29b; every other character, '*' included, is copied unchanged.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


	@Override
	public List<String> getNestedGroups(List<String> memberOf, LdapName rootDn)
	{
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("getNestedGroups for memberOf groups {}, starting at rootDn {}", SecurityUtils.getDnListAsString(memberOf), rootDn);
		}
		// Both sets are shared by all starting groups, so a group already collected or rejected is
		// not looked up again.
		Set<String> nestedGroupSet = new HashSet<String>();
		Set<String> ignoreSet = new HashSet<String>();

		for (String memberOfGroup : memberOf) 
		{
			// Each starting DN seeds a depth-first walk; a failure in one walk is logged inside it
			// and does not stop the others.
			getNestedGroups(memberOfGroup, nestedGroupSet, ignoreSet, rootDn);
		}
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Nested group search returned: {}", SecurityUtils.getDnListAsString(nestedGroupSet));
		}
		
		// Copying the set removes duplicates, and the order of the returned list is not defined.
		return new ArrayList<String>( nestedGroupSet );
	}


	/**
	 * Holds the three attributes read for one group during nested resolution; memberOf lists the
	 * DNs of the groups it belongs to.
	 */
	static class GroupInfo
	{
		String groupType;
		String distinguishedName;
		List<String> memberOf;
		
		@Override
		public String toString() {
			return "(distinguishedName=[" + distinguishedName +
					"]), " + "(groupType=" + groupType + "), " + "(memberOf=" + memberOf + ")";
		}
	}
	
	
	/**
	 * Maps a lookup result to GroupInfo; a missing memberOf attribute yields an empty list rather
	 * than null.
	 */
	static class AdGroupInfoMapper implements AttributesMapper
	{
		public Object mapFromAttributes(Attributes attrs)
				throws javax.naming.NamingException
		{
			GroupInfo gi = new GroupInfo();
			gi.groupType = LdapUtils.getStringFromAttribute(attrs.get("groupType"));
			gi.distinguishedName = LdapUtils.getStringFromAttribute(attrs.get("distinguishedName"));
			List<String> memberOf = new ArrayList<String>();
			Attribute memberOfAttribute = attrs.get("memberOf");
			if (memberOfAttribute != null) {
				NamingEnumeration<?> enm = memberOfAttribute.getAll();
				while (enm.hasMoreElements()) {
					memberOf.add(enm.nextElement().toString());
				}
			}
			gi.memberOf = memberOf;
			return gi;
		}
	}

	
	/**
	 * One depth-first step of nested resolution: the group is added to nestedGroupSet before its
	 * parents are visited, so a cyclic memberOf chain stops when a visited DN comes round again.
	 */
	private void getNestedGroups(String groupDn, Set<String> nestedGroupSet, Set<String> disabledOrUnsuportedGroupSet, LdapName rootDn)
	{
		LOGGER.debug("Searching ({}) for nested groups", groupDn);
		try {
			DpaLdapName groupLdapName = new DpaLdapName(groupDn);
			// The DN is parsed and passed through removeFirst with rootDn before it is used as the
			// lookup name; the check below still uses the original string.
			groupLdapName.removeFirst(rootDn);
			
			if(nestedGroupSet.contains(groupDn) || disabledOrUnsuportedGroupSet.contains(groupDn)){
				// we already have it in our known list, so we don't need to traverse anymore 
				return;
			}
			
			
			AdGroupInfoMapper mapper = new AdGroupInfoMapper();
			String[] attributes = {"groupType", "distinguishedName", "memberOf"};
			
			// A single lookup by name fetches groupType, distinguishedName and memberOf; a missing
			// entry or a server error throws and is handled by the catch below.
			GroupInfo groupInfo = (GroupInfo) ldapTemplate.lookup(groupLdapName, attributes, mapper);
			
			LOGGER.debug("Found Group: {}", groupInfo);
			
			// Rejected groups are remembered, so a second path to them returns at once.
			if (!supportedGroupTypes.contains(groupInfo.groupType))
			{
				LOGGER.debug("Ignoring group '{}' due to unsupported groupType. Supported types: {}", groupInfo.distinguishedName, supportedGroupTypes);
				disabledOrUnsuportedGroupSet.add(groupInfo.distinguishedName);
				return;
			}
			
			nestedGroupSet.add(groupInfo.distinguishedName);
			
			if (groupInfo.memberOf != null && !groupInfo.memberOf.isEmpty())
			{
				for (int i=0; i < groupInfo.memberOf.size(); i++) 
				{
					// Recursion depth grows with the length of the memberOf chain.
					getNestedGroups(groupInfo.memberOf.get(i).toString(), nestedGroupSet, disabledOrUnsuportedGroupSet, rootDn);
				}
			}
		} catch (Exception e) {
			// Any failure, parsing or lookup, ends only this branch; the other groups continue,
			// and the result simply lacks this group and whatever is reached only through it.
			LOGGER.error("Error occurred getting nested groups", e);
		}
	}
	
	
	// =========================================================

	@Override
	public String getGroupBySid(String groupSid) throws LdapException
	{
		// Returns null when no primary group query is configured or no SID is given.
		if (StringUtils.isEmpty(primaryGroupQuery) || StringUtils.isEmpty(groupSid))
			return null;
				
		String searchFilter = new MessageFormat(primaryGroupQuery).format(new Object[] { groupSid });

		String searchBase = (groupSearchBase == null ? "" : groupSearchBase);
		List<LdapGroup> ldapGroups = searchForLdapGroups(new String[] { "distinguishedName" }, searchBase, searchFilter, new LdapGroupContextMapper(), null);
		
		// Only distinguishedName was requested; if several groups match, the first result the
		// server returned wins, and null means no match.
		Iterator<LdapGroup> iterator = ldapGroups.iterator();
		if (iterator.hasNext()) {
			LdapGroup group = iterator.next();
			return group.getDecodedDistinguishedName();
		}
		return null;
	}

	/**
	 * Generic search under groupSearchBase that returns each entry's Attributes; an empty filter
	 * yields null rather than an empty list.
	 */
	@Override
	public List<?> executeLdapSearch(String searchFilter, String[] params, final String[] attrs) throws LdapException
	{
		if (StringUtils.isEmpty(searchFilter))
			return null;
				
		// With no params, MessageFormat still parses the filter, leaving any {n} placeholder as
		// literal text and treating single quotes as syntax.
		if (params == null)
			params = new String[0];
		
		String finalSearchFilter = new MessageFormat(searchFilter).format(params);

		String searchBase = (groupSearchBase == null ? "" : groupSearchBase);
		List<?> list = executeLdapSearch(attrs, searchBase, finalSearchFilter, new AbstractContextMapper() {
			@Override
			protected Object doMapFromContext(DirContextOperations ctx) {
				Attributes backing = ctx.getAttributes();
				/* Need to restore dn & distinguishedName, which gets stripped */   
				for (String attr : attrs) {
					Object o = backing.get(attr);
					// The attribute is added only when it was requested and is absent, under the
					// exact name the caller used; attrs must be non-null, since it is iterated for
					// every entry.
					if (o == null && ("dn".equalsIgnoreCase(attr) || "distinguishedName".equalsIgnoreCase(attr))) {
						backing.put(new BasicAttribute(attr, ctx.getNameInNamespace()));
					}
				}
				return backing;
			}
		}, null);
		
		return list;
	}
	
	/**
	 * Runs the search with a new LdapGroupContextMapper and checks each result; a single entry the
	 * mapper could not build (null) fails the whole search with LdapException.
	 */
	@SuppressWarnings("unchecked")
	private List<LdapGroup> searchForLdapGroups(String[] attrs, String searchBase, String filter, ContextMapper contextMapper, Integer sizeLimit) throws LdapException
	{
		List<?> list = executeLdapSearch(attrs, searchBase, filter, new LdapGroupContextMapper(), sizeLimit);
		if (list != null && !list.isEmpty()) {
			for (Object o : list) {
				LdapGroup lg = (LdapGroup) o;
				if (lg == null) {
					LOGGER.warn("Unable to map search results to LdapGroup: searchFilter={}, attrs={}", filter, Arrays.asList(attrs));
					throw new LdapException("Unable to map search results to LdapGroup", null);
				}
			}
		}
		return (List<LdapGroup>) list;
	}


	/**
	 * A null sizeLimit falls back to queryLimit, and searchSubtree chooses between subtree and
	 * one-level scope.
	 */
	private List<?> executeLdapSearch(String[] attrs, String searchBase, String searchFilter, ContextMapper contextMapper, Integer sizeLimit) throws LdapException
	{		
		int searchScope = searchSubtree ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE;
		int limit = sizeLimit == null ? queryLimit : sizeLimit;
				
		// returningObjFlag is false, so entries carry attributes but no bound Java objects, and
		// attrs selects which attributes are returned.
		SearchControls sc = new SearchControls(
				searchScope,
				limit,
				searchTimeLimit,
				attrs,
				false,
				derefLinkFlag
				);

		// CommunicationException and AuthenticationException are caught before NamingException,
		// their Spring LDAP superclass, because Java does not compile a subclass catch placed
		// after its superclass.
		try {
			@SuppressWarnings("unchecked")
			List<?> results = (List<?>) ldapTemplate.search(searchBase, searchFilter, sc, contextMapper);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Search filter: {}", searchFilter);
				LOGGER.debug("Search results...");
				for (Object result : results)
					LOGGER.debug("  {}", result);
			}
			return results;
		} catch (CommunicationException e) {
			String rootCause = ExceptionUtils.getRootException(e).toString();
			String serverType = SecurityUtils.getServerTypeString();
			throw new LdapException("Unable to communicate with the " + serverType + " server: " + rootCause, e);
		} catch (AuthenticationException authEx) {

			// The message names the principal of the configured authentication source, or "null"
			// when there is none, and falls back to a generic hint when LdapUtils gives no
			// message.
			String logonName = null;	
			AuthenticationSource as = getAuthenticationSource();
			if (as != null) {
				logonName = as.getPrincipal();
			}

			String errorMessage = LdapUtils.getMessageFromException(authEx, true);
			if (errorMessage == null)
				errorMessage = "Check that the user name and password are valid";
			String msg = "Error occurred authenticating manager user '" + logonName + "':<br/><br/>" + errorMessage;
			throw new LdapException(msg, authEx);
		} catch (NamingException e) {
			String rootCause = ExceptionUtils.getRootException(e).toString();
			throw new LdapException("Error occurred searching for groups. (" + rootCause + ") " + e.getMostSpecificCause(), e);
		}
	}


	/**
	 * Returns the emptied list, or a new empty list if clear() throws, so callers must use the
	 * returned reference.
	 */
	public static <T> ArrayList<T> clearArrayList( ArrayList<T> list )
	{
		try {
			list.clear();
		} catch (Exception e) {
			list = new ArrayList<T>();
		}
		return list;
	}


	/**
	 * Maps each found group SID to its distinguished name using a single OR search; null or empty
	 * input returns an empty map without a query.
	 */
	@Override
	public Map<String, String> getGroupSidMap(List<String> groupSids) throws LdapException
	{		
		Map<String, String> sidGroupMap = new HashMap<String, String>();
		
		if (groupSids == null || groupSids.isEmpty())
			return sidGroupMap;
		
		// Two SIDs S1 and S2 give
		// (&(objectCategory=Group)(objectClass=group)(|(objectSid=S1)(objectSid=S2))), which then
		// passes through MessageFormat in executeLdapSearch with no arguments.
		StringBuilder buf = new StringBuilder();
		buf.append("(&(objectCategory=Group)(objectClass=group)(|");
		for (String groupSid : groupSids)
		{
			buf.append("(objectSid=").append(groupSid).append(")");
		}
		buf.append("))");
		
		LOGGER.debug("Searching for groups using search filter: {}", buf);
		
		String[] attrs = new String[] { "distinguishedName", "objectSid" };
		List<?> results = executeLdapSearch(buf.toString(), null, attrs);
		if (results != null && !results.isEmpty())
		{
			for (Object o : results)
			{
				LOGGER.debug("objectSidAttribute: {}  (type={})", o, o.getClass().getSimpleName());
				// The public executeLdapSearch maps entries to Attributes; the SID string from
				// LdapUtils is the key, so a repeated SID keeps the last DN.
				if (o instanceof Attributes)
				{
					Attributes attributes = (Attributes) o;
					String objectSid = LdapUtils.getObjectSid(attributes);
					
					String dn = LdapUtils.getStringFromAttributeNoException(attributes.get("distinguishedName"));
					sidGroupMap.put(objectSid, dn);
				}
			} 
		}
		return sidGroupMap;
	}


	/**
	 * Reads the given attributes of one user entry with an object-scope search at the entry
	 * itself; an empty dn yields an empty map, and any failure is wrapped in LdapException naming
	 * the dn.
	 */
	@Override
	public Map<String, Object> getAttributesForDn(String dn, final String[] attributes) throws LdapException
	{
		Map<String, Object> attributesMap = new HashMap<String, Object>();

		try {
			ContextSource contextSource = ldapTemplate.getContextSource();
			if (StringUtils.isNotEmpty(dn))
			{
				// Maps the requested attributes of the user entry
				AttributesMapper attributesMapper = new AttributesMapper() {
					// A new map for each call, since the mapper is created inside the method; with
					// object scope at most one entry fills it.
					private Map<String, Object> results = new HashMap<String, Object>();

					@Override
					public Object mapFromAttributes(Attributes attrs) throws javax.naming.NamingException {
						for(String s : attributes) {
							Attribute a = attrs.get(s);
							// A requested attribute the server did not return is stored with a
							// null value, except dn and distinguishedName, which are filled from
							// the dn argument.
							if (a == null) { // Attribute not returned
								if ("dn".equalsIgnoreCase(s) || "distinguishedName".equalsIgnoreCase(s)) {
									a = new BasicAttribute(s, dn);
								}
								else {
									results.put(s, a);
									continue;
								}
							}
							// tokenGroups and objectSid are converted by LdapUtils into SID
							// strings instead of raw values.
							if ("tokenGroups".equalsIgnoreCase(s)) {
								List<String> sids = LdapUtils.getGroupSids(attrs);
								results.put(s, sids);
							}else if ("objectSid".equalsIgnoreCase(s)) {
								String objectSid = LdapUtils.getObjectSid(attrs);
								results.put(s, objectSid);
							}else {								
								List<Object> attrValues = new ArrayList<Object>();
								NamingEnumeration<?> enAttr = a.getAll();
								while(enAttr.hasMoreElements()) {
									attrValues.add(enAttr.nextElement());
								}
								// One value is stored as itself, several as a list and none as
								// null; for example three memberOf values become a List of three.
								if (attrValues.isEmpty())
									results.put(s, null);
								else if (attrValues.size() == 1)
									results.put(s, attrValues.get(0));
								else
									results.put(s, attrValues);
							}
						}
						return results;
					}
				};
				// The entry must also match this person/user filter; otherwise the search returns
				// nothing and the map stays empty.
				String searchFilter = "(&(objectCategory=Person)(objectClass=user))";
				
				// Search with the dn relative to the context's base
				String relativeDn = LdapUtils.getRelativeName(dn, getLdapBaseDn());
				
				if (LOGGER.isDebugEnabled()) {
					StringBuilder buf = new StringBuilder();
					buf.append("Doing tokenGroup search for user '").append(dn).append("' -- ");
					buf.append("dn='").append(relativeDn).append("'");
					if (contextSource instanceof LdapContextSource) {
						LdapContextSource ldapContextSource = (LdapContextSource) contextSource;
						buf.append(", base='").append(ldapContextSource.getBaseLdapPathAsString()).append("'");
					}
					buf.append(", filter='").append(searchFilter).append("' ");
					LOGGER.debug(buf.toString());
				}
				
				SearchControls controls = new SearchControls();
				controls.setDerefLinkFlag(false);
				controls.setReturningAttributes(attributes);				
				// Object scope limits the search to the entry named by relativeDn, so the filter
				// tests only that entry.
				controls.setSearchScope(SearchControls.OBJECT_SCOPE);
				controls.setTimeLimit(this.searchTimeLimit);
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> userDnAttrs = (List<Map<String, Object>>) ldapTemplate.search(relativeDn, searchFilter, controls, attributesMapper);
				if (userDnAttrs != null && !userDnAttrs.isEmpty()) {
					// Only the first result is copied into the returned map.
					attributesMap.putAll(userDnAttrs.get(0));
					LOGGER.debug("Retrieved tokenGroups for user {} in user search - {}", dn, attributesMap);
				} else {
					LOGGER.debug("Unable to retrieve tokenGroups for user {}", dn);
				}
			}			
			return attributesMap;
		} catch (Exception e) {
			throw new LdapException("Error occurred retrieving attributes for " + dn, e);
		}
	}

	
	/**
	 * Logs LDAP connection info (root DSE attributes) of the first reachable server.
	 */
	private void dumpRootDse()
	{
		// Nothing is logged unless LDAP is enabled and a template with a context source is
		// present.
		if (!SecurityUtils.isLdapEnabled())
			return;
		
        if (this.ldapTemplate == null) {
        	LOGGER.info("Unable to retrieve DSE information, ldapTemplate is null");
        	return;
        }
        
    	ContextSource contextSource = getContextSource();
    	if (contextSource == null) {
        	LOGGER.info("Unable to retrieve DSE information, contextSource is null");
    		return;
    	}
    		
        // Only AbstractContextSource exposes the URLs and credentials needed to open a direct
        // connection; for any other source only its type is logged.
        if (contextSource instanceof AbstractContextSource) {    
        	AbstractContextSource acs = (AbstractContextSource) contextSource; 
        	String[] providerUrls = acs.getUrls();
        	AuthenticationSource as = acs.getAuthenticationSource();	
			String authUser = as.getPrincipal(); 
			String authPass = as.getCredentials(); 
			
			// URLs are tried in order, and the loop returns after the first one whose root DSE is
			// read; a failure logs the error and moves on to the next URL.
			for (String url : providerUrls) {
				DirContext dctx = null;
				try {    		
					LOGGER.info("Connecting to {}", url);
					Hashtable<String,String> ht = new Hashtable<String, String>(11);
					ht.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory"); 
					ht.put(Context.PROVIDER_URL,url); 
					ht.put(Context.SECURITY_AUTHENTICATION, "simple"); 
					ht.put(Context.SECURITY_PRINCIPAL, authUser); 
					ht.put(Context.SECURITY_CREDENTIALS, authPass);   
	             	
					// A URL containing ldaps: uses SSL as the security protocol.
					if (url.toLowerCase().contains("ldaps:")) {
						ht.put(Context.SECURITY_PROTOCOL, "ssl");
					} else {
						ht.put(Context.SECURITY_PROTOCOL, "simple");
					}
					// Create initial context 
					dctx = new InitialDirContext(ht);  
						
					// Get root DSE attributes
					dctx = new InitialDirContext(ht); 
					
					String[] attrNames = null;
					// For Active Directory attrNames stays null, which in JNDI requests all root
					// DSE attributes; other servers get operational (+) and user (*) attributes
					// plus the listed ones.
					if (!SecurityUtils.isAd()) {
						attrNames = new String[] { "+", "*", "namingContexts", "supportedControl", "vendorName", "vendorVersion", "supportedLDAPVersion"};
					}
					
					// The empty name addresses the root DSE.
					Attributes attrs = dctx.getAttributes("", attrNames);
					
					NamingEnumeration<?> enm = attrs.getAll();
					LOGGER.info("Listing all attributes...");
					for (;enm.hasMoreElements();) {
						Attribute attr = (Attribute) enm.nextElement();
						LOGGER.info(attr.toString());							
					}
					
					// For Active Directory the server's defaultNamingContext is compared, trimmed
					// and ignoring case, with the configured base DN; a mismatch only logs a
					// warning.
					if (SecurityUtils.isAd()) {
						Attribute attr = attrs.get("defaultNamingContext");
						Object defaultNamingContext = (attr == null ? null : attr.get());
						if (attr != null && !defaultNamingContext.toString().trim().equalsIgnoreCase(SecurityUtils.getLdapBaseDn().trim())) {
							LOGGER.warn("Warning: baseDn specified in properties ({}) does not match default naming context ({}). This may cause problems.", SecurityUtils.getLdapBaseDn(), defaultNamingContext);
						}
					}
					return;
				} catch (Exception e) {
					Throwable rootException = ExceptionUtils.getRootException(e); 
					String msg = "Error occurred trying to retrieve DSE info for " + url + " - " + e.toString() + " - " + rootException.getMessage();
					LOGGER.error(StringUtils.replaceNonDisplayableChars(msg, " "));
					// For authentication failures the JNDI exception is wrapped in Spring's type,
					// so LdapUtils can extract a readable reason.
					if (e instanceof javax.naming.AuthenticationException) {
						String errorMessage = LdapUtils.getMessageFromException(new AuthenticationException((javax.naming.AuthenticationException)e), true);
						if (StringUtils.isNotEmpty(errorMessage))
							LOGGER.error("Reason: {}", errorMessage);
					}
				} finally {
					// The context is closed whether reading succeeded or failed, and errors on
					// close are ignored.
					try {
						if (dctx != null)
							dctx.close();
					} catch (javax.naming.NamingException e) {
					}
				}
			}
        }
        else {
    		LOGGER.info("Unable to retrieve DSE information, unknown contextSource {}", contextSource.getClass().getSimpleName());
        }
	}
	
	private ContextSource getContextSource()
	{
		return ldapTemplate.getContextSource();
	}
	
	/**
	 * Returns null when the context source is missing or of another type, which makes
	 * getAuthenticationSource and getLdapBaseDn return null too.
	 */
	private AbstractContextSource getAbstractContextSource()
	{
		ContextSource contextSource = getContextSource();
		if (contextSource == null || !(contextSource instanceof AbstractContextSource))
			return null;
		return (AbstractContextSource) contextSource;
	}
	
	private AuthenticationSource getAuthenticationSource()
	{
		AbstractContextSource abstractContextSource = getAbstractContextSource();
		if (abstractContextSource != null) {
			return abstractContextSource.getAuthenticationSource();
		}
		return null;
	}
	
	/**
	 * Copies the context source's base path into a DpaLdapName; yields null when there is no
	 * AbstractContextSource or the path cannot be parsed.
	 */
	private DpaLdapName getLdapBaseDn()
	{
		DpaLdapName baseLdapPath = null;		
		AbstractContextSource abstractContextSource = getAbstractContextSource();
		if (abstractContextSource != null)
		{
			try {
				baseLdapPath = new DpaLdapName(abstractContextSource.getBaseLdapPath().toString());
			} catch (InvalidNameException e) {
				LOGGER.warn("Unable to get retrieve ldap baseDn. {}", e.getMessage());
			}
		}
		return baseLdapPath;
	}


	
    /**
     * Builds an LdapGroup from each search result, or returns null when no name is available or
     * reading attributes fails; searchForLdapGroups rejects the whole search on such a null.
     */
    static class LdapGroupContextMapper extends AbstractContextMapper
    {
    	private final static Logger LOGGER = LoggerFactory.getLogger(LdapGroupContextMapper.class);
    	       
        @Override
        protected Object doMapFromContext(DirContextOperations ctx)
        {
        	String dn = null;
        	try {
	        	Attributes attrs = ctx.getAttributes();
	        	
	        	LOGGER.debug("Mapping attributes: {}", attrs);
	        	
	        	// Active Directory entries take the DN from distinguishedName, falling back to the
	        	// entry's full name, and take the SID from objectSid only when it was requested
	        	// and has a value.
	        	if (SecurityUtils.isAd()) {
		        	dn = LdapUtils.getStringFromAttribute(attrs.get("distinguishedName"));
		        	if (dn == null)
		        		dn = ctx.getNameInNamespace();
		        	if (dn != null) {
		        		String groupType = LdapUtils.getStringFromAttribute(attrs.get("groupType"));
		        		Attribute objectSidAttr = attrs.get("objectSid");
		        		String objectSid = dn; // Default to using dn for sid if sid is not available (if "objectSid" not in attribute list, then its null)
		        		if (objectSidAttr != null && objectSidAttr.get() != null) {  
		        			objectSid = LdapUtils.getObjectSid(attrs);
		        		}
	        			return new LdapGroup(dn, objectSid, groupType);
		        	}
		        	return null;
	        	} else {
		        	// Other servers supply only the entry's full name, which serves as both DN and
		        	// SID, with no group type.
		        	if (StringUtils.isNotEmpty(ctx.getNameInNamespace())) {
			        	dn = ctx.getNameInNamespace();
			        	return new LdapGroup(dn, dn, null);
		        	}
		        	return null;
	        	}
        	} catch (javax.naming.NamingException e) {
        		LOGGER.error("Unable to create LdapGroup. dn={}", dn, e);
        		return null;
        	}
        }
    }
}
