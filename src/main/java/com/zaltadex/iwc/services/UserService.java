/*
 * Declares the user and user-group operations for a repository: listing, reading, saving and
 * deleting users and groups, setting and changing passwords, and reading groups from LDAP. Most
 * methods that take a Repository declare InsufficientRepositoryPrivilegesException, so callers
 * must handle a privilege refusal. It extends RepositoryAccessingService, so implementations must
 * also meet that contract.
 */
package com.zaltadex.iwc.services;

import com.zaltadex.idc.ldap.LdapException;
import com.zaltadex.idc.ldap.LdapGroup;
import com.zaltadex.iwc.core.RepositoryUser;
import com.zaltadex.iwc.core.RepositoryUserGroup;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.user.exceptions.DuplicateUserException;
import com.zaltadex.iwc.user.exceptions.InvalidUserException;
import com.zaltadex.iwc.user.exceptions.PasswordException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface UserService extends RepositoryAccessingService {
	List<RepositoryUser> getRepositoryUsers(Repository repo) throws InsufficientRepositoryPrivilegesException;

	/**
	 * Saving can fail in four declared ways (invalid user, duplicate, missing privileges, password
	 * problem), so callers can handle each case separately.
	 */
	void saveRepositoryUser(RepositoryUser ru, Repository repo) throws InvalidUserException, DuplicateUserException, InsufficientRepositoryPrivilegesException, PasswordException;

	/**
	 * Deletes the user with the given ID; the user name is used only in the messages.
	 */
	void deleteRepositoryUser(String userId, String userName, Repository repo) throws InsufficientRepositoryPrivilegesException, InvalidUserException;

	RepositoryUser getRepositoryUser(String userId, Repository repo) throws InsufficientRepositoryPrivilegesException;

	/**
	 * This overload takes no user ID and, unlike the two-argument form, declares no checked
	 * exception.
	 */
	RepositoryUser getRepositoryUser(Repository repo);

	boolean isExistingUser(String userName, Repository repo) throws InsufficientRepositoryPrivilegesException, InvalidUserException;

	/**
	 * The password is passed twice, as a value and its confirmation, and no Repository is passed,
	 * unlike setPassword.
	 */
	void changePassword(RepositoryUser ru, String password, String pwdConfirm) throws PasswordException, InsufficientRepositoryPrivilegesException, InvalidUserException;

	void setPassword(RepositoryUser user, String pwd, Repository repo) throws PasswordException, InvalidUserException;

	List<RepositoryUserGroup> getRepositoryUserGroups(Repository repo) throws InsufficientRepositoryPrivilegesException;

	/**
	 * Map form of the group listing, keyed by String.
	 */
	Map<String, RepositoryUserGroup> getRepositoryUserGroupsMap(Repository repo) throws InsufficientRepositoryPrivilegesException;

	RepositoryUserGroup getRepositoryUserGroup(String groupId, Repository repo) throws InsufficientRepositoryPrivilegesException;

	void saveRepositoryUserGroup(RepositoryUserGroup ug, Repository repo) throws InvalidUserException, DuplicateUserException, InsufficientRepositoryPrivilegesException;

	void deleteRepositoryUserGroup(String groupId, Repository repo) throws InsufficientRepositoryPrivilegesException;

	List<LdapGroup> getGroupsFromLdap() throws LdapException;

	/**
	 * Overload that narrows the LDAP search with a filter string.
	 */
	List<LdapGroup> getGroupsFromLdap(String filter) throws LdapException;

	/**
	 * Takes a Repository as well as the filter; unlike the other LDAP reads it is scoped to a
	 * repository.
	 */
	List<LdapGroup> getLimitedGroupsFromLdap(String filter, Repository repo) throws LdapException;

	int getLdapGroupSearchCount();

	boolean isLastAdminGroupForLdapUser(String newUserGroup, IgniteUserDetails userDetails, Repository repository);

	/**
	 * Declares plain Exception, so callers must catch broadly; the result maps String keys to
	 * Integer values.
	 */
	HashMap<String, Integer> syncUserGroupNames(Repository repo) throws Exception;
	
	/**
	 * Takes a boxed Boolean, so a caller may pass null; how null is treated is left to the
	 * implementation.
	 */
	List<String> getAllGroupKeys(Boolean existsOnServer);
}
