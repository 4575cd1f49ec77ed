/*
 * Manages custom users and the directory's user groups for the administration pages: most public
 * operations first require the caller's Repository to allow user management, then check the names,
 * roles and passwords given, then read or write through the UserDao. Every successful write ends
 * with refreshUsers, so the set of users who may sign in matches what was stored. Directory groups
 * come from the LdapDao; syncUserGroupNames checks the stored group keys against it, renames
 * groups and drops the ones it no longer finds. The DAO, password encoder, directory DAO and
 * parameter service are injected through setters and must all be set before the methods that use
 * them run.
 */
package com.zaltadex.iwc.services;

import com.zaltadex.idc.ldap.LdapDao;
import com.zaltadex.idc.ldap.LdapException;
import com.zaltadex.idc.ldap.LdapGroup;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.core.RepositoryUser;
import com.zaltadex.iwc.core.RepositoryUserGroup;
import com.zaltadex.iwc.core.users.IgniteRole;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.user.dao.UserDao;
import com.zaltadex.iwc.user.exceptions.DuplicateUserException;
import com.zaltadex.iwc.user.exceptions.InvalidUserException;
import com.zaltadex.iwc.user.exceptions.PasswordException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Repository users (custom users, CONUSER) and user groups of the directory (CONUSERGROUP), as the
 * user administration pages and REST resources manage them. Changes are written through the
 * {@link UserDao}; the users that may sign in are then reloaded from the repository.
 */
public class UserServiceImpl extends AbstractRepositoryService implements UserService {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserServiceImpl.class);

    /** Id of the repository owner, who is not a row of CONUSER. */
    private static final String REPOSITORY_OWNER_ID = "-1";
    /**
     * Applied only while the restriction parameter is on, and also quoted in the error message, so
     * the two always agree.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;

    private UserDao userDao;
    private PasswordEncoder passwordEncoder;
    private LdapDao ldapDao;
    private IgniteParameterService parameterService;

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public void setPasswordEncoder(PasswordEncoder passwordEncoder) {
        this.passwordEncoder = passwordEncoder;
    }

    public void setLdapDao(LdapDao ldapDao) {
        this.ldapDao = ldapDao;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    @Override
    public List<RepositoryUser> getRepositoryUsers(Repository repo) throws InsufficientRepositoryPrivilegesException {
        checkCanManageUsers(repo, "Get the repository users");
        // A fresh list, so callers can add or remove entries without touching the one the DAO
        // returned.
        return new ArrayList<>(userDao.getRepositoryUsers());
    }

    @Override
    public void saveRepositoryUser(RepositoryUser ru, Repository repo)
            throws InvalidUserException, DuplicateUserException, InsufficientRepositoryPrivilegesException, PasswordException {
        // The rights check runs before any validation, so a caller without rights learns nothing
        // about whether the data was valid.
        checkCanManageUsers(repo, "Save the repository user " + ru.getName());
        validateName(ru.getName());
        if (ru.getRole() == null) {
            throw new InvalidUserException("role", "A role is required.");
        }
        // An empty id marks a new user: a password is then required and must pass the rules before
        // the insert.
        if (StringUtils.isEmpty(ru.getId())) {
            validatePassword(ru.getPassword());
            userDao.insertRepositoryUser(ru);
            LOGGER.info("Repository user [{}] added by [{}]", ru.getName(), repo.getUserName());
        } else {
            // The owner id is made up by getRepositoryUser(Repository) and has no CONUSER row to
            // update.
            if (REPOSITORY_OWNER_ID.equals(ru.getId())) {
                throw new InvalidUserException("id", "The repository owner is not a custom user.");
            }
            RepositoryUser stored = userDao.getRepositoryUserByID(ru.getId());
            if (stored == null) {
                throw new InvalidUserException("id", "User with ID '" + ru.getId() + "' not found.");
            }
            // a password that changes must follow the rules; the stored one stays as it is
            if (StringUtils.isEmpty(ru.getPassword())) {
                // A blank password keeps the stored value, so the update writes it back unchanged.
                // A password equal to the stored one is not checked again, so a form that posts
                // the stored value back still saves after the rules have been tightened.
                ru.setPassword(stored.getPassword());
            } else if (!ru.getPassword().equals(stored.getPassword())) {
                validatePassword(ru.getPassword());
            }
            userDao.updateRepositoryUser(ru);
            LOGGER.info("Repository user [{}] updated by [{}]", ru.getName(), repo.getUserName());
        }
        // Runs only after the insert or update succeeded, so a thrown exception leaves the
        // in-memory users as they were.
        refreshUsers();
    }

    @Override
    public void deleteRepositoryUser(String userId, String userName, Repository repo)
            throws InsufficientRepositoryPrivilegesException, InvalidUserException {
        checkCanManageUsers(repo, "Delete the repository user " + userName);
        if (StringUtils.isEmpty(userId) || REPOSITORY_OWNER_ID.equals(userId)) {
            throw new InvalidUserException("id", "The user cannot be deleted.");
        }
        // Comparing against the signed-in user's id keeps an administrator from removing the
        // account he is using.
        if (userId.equals(repo.getUserId())) {
            throw new InvalidUserException("id", "You cannot delete your own user.");
        }
        userDao.deleteRepositoryUser(userId);
        LOGGER.info("Repository user [{}] deleted by [{}]", userName, repo.getUserName());
        refreshUsers();
    }

    @Override
    public RepositoryUser getRepositoryUser(String userId, Repository repo) throws InsufficientRepositoryPrivilegesException {
        checkCanManageUsers(repo, "Get the repository user");
        // An empty id gives null without asking the DAO.
        if (StringUtils.isEmpty(userId)) {
            return null;
        }
        return userDao.getRepositoryUserByID(userId);
    }

    @Override
    public RepositoryUser getRepositoryUser(Repository repo) {
        String userId = repo.getUserId();
        if (StringUtils.isEmpty(userId)) {
            return null;
        }
        if (REPOSITORY_OWNER_ID.equals(userId)) {
            // The owner is built here with a null password and the ADMINISTRATOR role, since no
            // stored row exists for it.
            return new RepositoryUser(REPOSITORY_OWNER_ID, repo.getUserName(), null, IgniteRole.ADMINISTRATOR);
        }
        return userDao.getRepositoryUserByID(userId);
    }

    @Override
    public boolean isExistingUser(String userName, Repository repo) throws InsufficientRepositoryPrivilegesException, InvalidUserException {
        checkCanManageUsers(repo, "Look up the repository user " + userName);
        // A blank name throws InvalidUserException even though this only looks the user up.
        validateName(userName);
        return userDao.isExistingUser(userName);
    }

    /**
     * Changes the password of a user who knows the current one; {@code pwdConfirm} is checked
     * against the stored password.
     */
    @Override
    public void changePassword(RepositoryUser ru, String password, String pwdConfirm)
            throws PasswordException, InsufficientRepositoryPrivilegesException, InvalidUserException {
        // There is no rights check: users change their own password and prove who they are with
        // the current one instead.
        if (ru == null || StringUtils.isEmpty(ru.getId()) || REPOSITORY_OWNER_ID.equals(ru.getId())) {
            throw new InvalidUserException("id", "Password changes are supported for custom users only.");
        }
        RepositoryUser stored = userDao.getRepositoryUserByID(ru.getId());
        if (stored == null) {
            throw new InvalidUserException("id", "User with ID '" + ru.getId() + "' not found.");
        }
        // The current password is checked before the new one is validated, so a wrong current
        // password is reported first.
        if (!matchesStoredPassword(pwdConfirm, stored.getPassword())) {
            throw new PasswordException("The current password is not correct.");
        }
        validatePassword(password);
        // The caller's object is changed as well as the stored row.
        ru.setPassword(password);
        userDao.changePassword(ru);
        LOGGER.info("Repository user [{}] changed the password", ru.getName());
        refreshUsers();
    }

    @Override
    public void setPassword(RepositoryUser user, String pwd, Repository repo) throws PasswordException, InvalidUserException {
        // This is the administrator's path: no current password is asked for, only the rights
        // check and the password rules.
        checkCanManageUsers(repo, "Set the password of the repository user " + user.getName());
        if (StringUtils.isEmpty(user.getId()) || REPOSITORY_OWNER_ID.equals(user.getId())) {
            throw new InvalidUserException("id", "Password changes are supported for custom users only.");
        }
        validatePassword(pwd);
        user.setPassword(pwd);
        userDao.changePassword(user);
        LOGGER.info("Password of the repository user [{}] set by [{}]", user.getName(), repo.getUserName());
        refreshUsers();
    }

    @Override
    public List<RepositoryUserGroup> getRepositoryUserGroups(Repository repo) throws InsufficientRepositoryPrivilegesException {
        checkCanManageUsers(repo, "Get the repository user groups");
        return new ArrayList<>(userDao.getRepositoryUserGroups());
    }

    @Override
    public Map<String, RepositoryUserGroup> getRepositoryUserGroupsMap(Repository repo) throws InsufficientRepositoryPrivilegesException {
        Map<String, RepositoryUserGroup> groups = new LinkedHashMap<>();
        for (RepositoryUserGroup group : getRepositoryUserGroups(repo)) {
            // Keys are lower-cased so lookups ignore case. The LinkedHashMap keeps the DAO's
            // order, and of two keys that differ only in case the later group wins.
            groups.put(group.getGroupKey().toLowerCase(Locale.ROOT), group);
        }
        return groups;
    }

    @Override
    public RepositoryUserGroup getRepositoryUserGroup(String groupId, Repository repo) throws InsufficientRepositoryPrivilegesException {
        checkCanManageUsers(repo, "Get the repository user group");
        if (StringUtils.isEmpty(groupId)) {
            return null;
        }
        return userDao.getRepositoryUserGroupById(groupId);
    }

    @Override
    public void saveRepositoryUserGroup(RepositoryUserGroup ug, Repository repo)
            throws InvalidUserException, DuplicateUserException, InsufficientRepositoryPrivilegesException {
        checkCanManageUsers(repo, "Save the repository user group " + ug.getName());
        if (StringUtils.isEmpty(ug.getGroupKey())) {
            throw new InvalidUserException("groupKey", "A group is required.");
        }
        validateName(ug.getName());
        if (ug.getRole() == null) {
            throw new InvalidUserException("role", "A role is required.");
        }
        // An empty id inserts; any other id is passed to the update as it stands.
        if (StringUtils.isEmpty(ug.getId())) {
            userDao.insertRepositoryUserGroup(ug);
        } else {
            userDao.updateRepositoryUserGroup(ug);
        }
        LOGGER.info("Repository user group [{}] saved by [{}]", ug.getName(), repo.getUserName());
        refreshUsers();
    }

    @Override
    public void deleteRepositoryUserGroup(String groupId, Repository repo) throws InsufficientRepositoryPrivilegesException {
        checkCanManageUsers(repo, "Delete the repository user group " + groupId);
        userDao.deleteRepositoryUserGroup(groupId);
        LOGGER.info("Repository user group [{}] deleted by [{}]", groupId, repo.getUserName());
        refreshUsers();
    }

    @Override
    public List<LdapGroup> getGroupsFromLdap() throws LdapException {
        return ldapDao.getGroups();
    }

    /**
     * The directory's groups whose name contains the filter, ignoring case; all when it is empty.
     */
    @Override
    public List<LdapGroup> getGroupsFromLdap(String filter) throws LdapException {
        List<LdapGroup> groups = ldapDao.getGroups();
        if (StringUtils.isEmpty(filter)) {
            return groups;
        }
        String lowerFilter = filter.toLowerCase(Locale.ROOT);
        // Locale.ROOT keeps lower-casing independent of the default locale. With a filter, groups
        // that have no name are dropped; without one they are all returned.
        return groups.stream()
                .filter(group -> group.getGroupName() != null && group.getGroupName().toLowerCase(Locale.ROOT).contains(lowerFilter))
                .collect(Collectors.toList());
    }

    /**
     * As {@link #getGroupsFromLdap(String)}, sorted and cut to {@link #getLdapGroupSearchCount()}.
     */
    @Override
    public List<LdapGroup> getLimitedGroupsFromLdap(String filter, Repository repo) throws LdapException {
        checkCanManageUsers(repo, "Search the groups of the directory");
        // The copy is needed because sorting changes the list, and with an empty filter
        // getGroupsFromLdap returns the DAO's own list.
        List<LdapGroup> groups = new ArrayList<>(getGroupsFromLdap(filter));
        // A null comparator sorts by natural order, so LdapGroup must be Comparable or the sort
        // throws ClassCastException.
        groups.sort(null);
        int limit = getLdapGroupSearchCount();
        // A limit of zero or less means no cap. With a limit of 50 and 120 groups, the first 50
        // after sorting are returned, copied out of the subList view.
        if (limit > 0 && groups.size() > limit) {
            return new ArrayList<>(groups.subList(0, limit));
        }
        return groups;
    }

    @Override
    public int getLdapGroupSearchCount() {
        return SecurityUtils.getQueryLimit();
    }

    /**
     * True when the directory user holds the administrator role only through this group: removing
     * or changing it would take his administration rights away.
     */
    @Override
    public boolean isLastAdminGroupForLdapUser(String newUserGroup, IgniteUserDetails userDetails, Repository repository) {
        // In each of these cases the answer is false, so the check never blocks a change.
        if (userDetails == null || !userDetails.isLdapUser() || userDetails.getGroups() == null || StringUtils.isEmpty(newUserGroup)) {
            return false;
        }
        List<String> memberOf = userDetails.getGroups().stream()
                .map(group -> group.toLowerCase(Locale.ROOT))
                .collect(Collectors.toList());
        boolean groupIsUsersAdminGroup = false;
        int adminGroups = 0;
        // The DAO is read directly, so no rights check applies. Membership is matched on the
        // lower-cased group key, while newUserGroup is compared with the group id.
        for (RepositoryUserGroup group : userDao.getRepositoryUserGroups()) {
            if (group.getRole() == IgniteRole.ADMINISTRATOR && memberOf.contains(group.getGroupKey().toLowerCase(Locale.ROOT))) {
                adminGroups++;
                if (newUserGroup.equals(group.getId())) {
                    groupIsUsersAdminGroup = true;
                }
            }
        }
        // For a user in admin groups with ids 7 and 9, the count is 2 and the result is false. For
        // a user in group 7 alone, with newUserGroup "7", the result is true.
        return groupIsUsersAdminGroup && adminGroups == 1;
    }

    /**
     * Reads the names of the user groups (keys: group SIDs) again from the directory: renamed
     * groups are updated, groups gone from the directory are deleted.
     *
     * @return counts under "UPDATED" and "DELETED"
     */
    @Override
    public HashMap<String, Integer> syncUserGroupNames(Repository repo) throws Exception {
        checkCanManageUsers(repo, "Synchronize the group names with the directory");
        int updated = 0;
        int deleted = 0;
        for (RepositoryUserGroup group : userDao.getRepositoryUserGroups()) {
            // Groups not marked as existing on the server are neither renamed nor deleted.
            if (!group.existsOnServer()) {
                continue;
            }
            String distinguishedName = ldapDao.getGroupBySid(group.getGroupKey());
            // The SID lookup gives the distinguished name, or null when the directory no longer
            // has the group; a null deletes the stored group.
            if (distinguishedName == null) {
                userDao.deleteRepositoryUserGroup(group.getId());
                deleted++;
            } else {
                // The display name is taken from the distinguished name through LdapGroup. A null
                // name leaves the stored name unchanged.
                String name = new LdapGroup(distinguishedName, group.getGroupKey(), null).getGroupName();
                if (name != null && !name.equals(group.getName())) {
                    group.setName(name);
                    userDao.updateRepositoryUserGroup(group);
                    updated++;
                }
            }
        }
        // The reload is skipped when nothing changed.
        if (updated + deleted > 0) {
            refreshUsers();
        }
        HashMap<String, Integer> results = new HashMap<>();
        results.put("UPDATED", updated);
        results.put("DELETED", deleted);
        return results;
    }

    @Override
    public List<String> getAllGroupKeys(Boolean existsOnServer) {
        return userDao.getAllGroupKeys(existsOnServer);
    }

    private void checkCanManageUsers(Repository repo, String operation) {
        // setPassword calls this without declaring the exception, so it is unchecked. Each guarded
        // method calls this before any DAO work.
        if (!repo.canManageUsers()) {
            throw new InsufficientRepositoryPrivilegesException(repo, operation);
        }
    }

    private void validateName(String name) throws InvalidUserException {
        // A name of spaces only is rejected; a valid name is stored without trimming.
        if (StringUtils.isEmpty(name) || name.trim().isEmpty()) {
            throw new InvalidUserException("name", "A user name is required.");
        }
    }

    /**
     * Custom users' passwords: not empty, and while RESTRICT_CUSTOMUSER_PASSWORD is on at least
     * eight characters with an upper-case letter, a lower-case letter and a digit.
     */
    private void validatePassword(String password) throws PasswordException {
        if (StringUtils.isEmpty(password)) {
            throw new PasswordException("A password is required.");
        }
        // The parameter is read on each call. With it on, "abcdefg1" fails for lack of an
        // upper-case letter, and "Abcdefg1" passes at exactly eight characters.
        if (parameterService.getRepositoryParameterValue(Parameter.RESTRICT_CUSTOMUSER_PASSWORD).getBoolean()
                && (password.length() < MIN_PASSWORD_LENGTH
                    || password.chars().noneMatch(Character::isUpperCase)
                    || password.chars().noneMatch(Character::isLowerCase)
                    || password.chars().noneMatch(Character::isDigit))) {
            throw new PasswordException("The password must have at least " + MIN_PASSWORD_LENGTH
                    + " characters, with an upper-case letter, a lower-case letter and a digit.");
        }
    }

    private boolean matchesStoredPassword(String password, String storedPassword) {
        // A null on either side never matches.
        if (password == null || storedPassword == null) {
            return false;
        }
        // Plain equality is tried first, so a stored value that is the password itself also
        // matches.
        if (password.equals(storedPassword)) {
            return true;
        }
        try {
            return passwordEncoder.matches(password, storedPassword);
        } catch (RuntimeException e) {
            // An encoder error, for instance on a stored value it cannot parse, counts as a wrong
            // password rather than failing the call.
            return false;
        }
    }

    /**
     * The users who may sign in are those the repository holds in memory: reloaded at once, not
     * with the repository's periodic refresh, which skips a call within 30 seconds of the last.
     */
    private void refreshUsers() {
        refreshRepositoryUsers();
    }
}
