package com.zaltadex.idc.ldap;

import java.util.List;
import java.util.Map;

import javax.naming.ldap.LdapName;

/**
 * Lookups of groups and attributes in a directory. Search failures are reported as LdapException.
 */
public interface LdapDao {
	/**
	 * Gets all group objects from the root of the directory
	 * @return List of LdapGroups
	 * @throws LdapException
	 */
	public List<LdapGroup> getGroups() throws LdapException;
	
	/**
	 * Gets all group objects from the specified baseNodeDN
	 * @return List of LdapGroups
	 * @throws LdapException
	 */
	public List<LdapGroup> getGroups(String baseNodeDN) throws LdapException;
	
	/**
	 * Gets all group objects from the specified baseNodeDN
	 * @param baseNodeDN - base node to search
	 * @param depth - depth of search required
	 * @return List of LdapGroups
	 * @throws LdapException
	 */
	public List<LdapGroup> getGroups(String baseNodeDN, int depth) throws LdapException;
	
	/**
	 * This method declares no checked exception, unlike the other lookups.
	 */
	public List<String> getNestedGroups(List<String> list, LdapName baseNodeDN);

	public String getGroupBySid(String sid) throws LdapException;
	
	/**
	 * General method to execute an LDAP search and return the query results.
	 * @param baseDn
	 * @param attributeNames
	 * @param attrRetrieve
	 * @return List of objects containing Ldap search query results.
	 * @throws LdapException
	 */
	public List<?> executeLdapSearch(String baseDn, String[] attributeNames, String[] attrRetrieve) throws LdapException;
	
	public Map<String, String> getGroupSidMap(List<String> distinguishedNames) throws LdapException;

	/**
	 * Returns only the attributes named in attrRetrieve for the given entry.
	 */
	public Map<String, Object> getAttributesForDn(String distinguishedName, String[] attrRetrieve) throws LdapException;
}
