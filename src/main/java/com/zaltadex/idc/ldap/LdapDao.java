package com.zaltadex.idc.ldap;

import java.util.List;
import java.util.Map;

import javax.naming.ldap.LdapName;

/**
 * Directory lookups for groups, SIDs and entry attributes; failures surface as LdapException
 * except in getNestedGroups.
 */
public interface LdapDao {
	/**
	 * Gets all group objects from the root of the directory
	 * @return List of LdapGroups
	 * @throws LdapException
	 */
	public List<LdapGroup> getGroups() throws LdapException;
	
	/**
	 * Gets all group objects matching the specified filter
	 * @return List of LdapGroups
	 * @throws LdapException
	 */
	public List<LdapGroup> getGroups(String filter) throws LdapException;
	
	/**
	 * Gets all group objects matching the specified filter
	 * @param filter - value put into the group query filter
	 * @param limit - maximum number of groups returned, 0 or less for no limit
	 * @return List of LdapGroups
	 * @throws LdapException
	 */
	public List<LdapGroup> getGroups(String filter, int limit) throws LdapException;
	
	/**
	 * Declares no checked exception, unlike the other lookups.
	 */
	public List<String> getNestedGroups(List<String> list, LdapName baseNodeDN);

	public String getGroupBySid(String sid) throws LdapException;
	
	/**
	 * General method to execute an LDAP search and return the query results.
	 * @param searchFilter
	 * @param params
	 * @param attrRetrieve
	 * @return List of objects containing Ldap search query results.
	 * @throws LdapException
	 */
	public List<?> executeLdapSearch(String searchFilter, String[] params, String[] attrRetrieve) throws LdapException;
	
	/**
	 * Returns a map keyed by String for the given SIDs.
	 */
	public Map<String, String> getGroupSidMap(List<String> groupSids) throws LdapException;

	/**
	 * The DN is passed as a String; attrRetrieve names the attributes to fetch.
	 */
	public Map<String, Object> getAttributesForDn(String distinguishedName, String[] attrRetrieve) throws LdapException;
}
