/*
 * Serves the repository user-administration screens and their background calls from one
 * handleRequest entry point, which dispatches on the numeric 'action' request parameter. Every
 * request first passes shared gates in order: modifying actions must be POSTed, a logged-in user
 * must exist, the repository's separation-of-duties rule must allow user management, and no
 * license overallocation may exist. The view, edit and add actions fill a model for named views.
 * Delete, save and change-password reply through UserAjaxView as a '|99'-delimited plain-text
 * status, group search replies through UserGroupSearchView, and group-name sync replies as JSON.
 * All persistence and directory lookups go through the injected UserService.
 */
package com.zaltadex.iwc.web.controller.userAdmin;

import com.zaltadex.idc.ldap.LdapGroup;
import com.zaltadex.idc.ldap.LdapUtils;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.ignite.common.properties.SystemPropertiesUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.RepositoryPrivilegeOwner;
import com.zaltadex.iwc.core.RepositoryUser;
import com.zaltadex.iwc.core.RepositoryUserGroup;
import com.zaltadex.iwc.core.users.IgnitePrivilege;
import com.zaltadex.iwc.core.users.IgniteRole;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.UserService;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.user.exceptions.DuplicateUserException;
import com.zaltadex.iwc.user.exceptions.InvalidUserException;
import com.zaltadex.iwc.user.exceptions.PasswordException;
import com.zaltadex.iwc.web.controller.AbstractRepoController;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.naming.SizeLimitExceededException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.ldap.AuthenticationException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

public class UserAdministrationController extends AbstractRepoController {

    /**
     * Values of the 'action' request parameter, compared as strings, so a request sends the digit
     * text; for example action=5 runs the save branch.
     */
    private static final String VIEW_ACTION = "1";
    private static final String EDIT_ACTION = "2";
    private static final String ADD_ACTION = "3";
    private static final String DELETE_ACTION = "4";
    private static final String SAVE_ACTION = "5";
    private static final String CHANGE_PASSWORD_ACTION = "6";
    private static final String SEARCH_GROUPS_ACTION = "7";
    private static final String UPDATE_GROUP_NAMES = "8";

    /**
     * Value of the 'type' parameter that makes the edit branch put addType "2" into the model.
     */
    private static final String SAML_TYPE = "S";

    /**
     * Flag text that marks one privilege column as granted inside a comma-separated permission
     * record of the save request; any other text leaves that privilege off.
     */
    private static final String PERMISSION_ON = "1";

    /**
     * Message key formatted with a verb and its past participle, such as {"delete", "deleted"} or
     * {"modify", "modified"}, for the refusal shown when isLastAdminGroupForLdapUser reports the
     * group.
     */
    private static final String LDAP_GROUP_MODIFY_ERROR_MSG = "user.admin.ldap.groupModifyError";

    /**
     * Injected through setUserService; every action branch calls it, so it must be set before
     * handleRequest runs.
     */
    private UserService userService;

    /**
     * Neither view holds fields, and each render reads only the model, request and response it is
     * given, so one instance of each serves every request.
     */
    private final UserAjaxView userAjaxView = new UserAjaxView();
    private final UserGroupSearchView userGroupSearchView = new UserGroupSearchView();

    public UserAdministrationController() {
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /**
     * Each branch returns its own ModelAndView. An empty or unknown action ends in the 'error'
     * view with 'Invalid action.'
     */
    @Override
    @SuppressWarnings("unchecked")
    public ModelAndView handleRequest(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        String action = request.getParameter("action");
        logger.debug("Action is [{}]", action);

        ModelAndView modelAndView;
        // Base model from the superclass; every branch adds to this one map, including the error
        // pages and the plain-text replies.
        Map modelMap = getModelMap(request, response);

        // Ensure modifying methods are POSTed
        if (StringUtils.isNotEmpty(action) && !isPost(request)) {
            // Only actions 4 to 8 are refused for non-POST requests, while view, edit and add may
            // arrive by GET. This check runs before the session lookup, so a GET of a modifying
            // action gets methodNotAllowed even without a logged-in user.
            switch (action) {
                case DELETE_ACTION:
                case SAVE_ACTION:
                case CHANGE_PASSWORD_ACTION:
                case SEARCH_GROUPS_ACTION:
                case UPDATE_GROUP_NAMES:
                    return methodNotAllowed(response, modelMap);
            }
        }

        IgniteUserDetails user = getIgniteUserDetails();

        if (user == null) {
            // Delete, change-password and group-search reply through UserAjaxView with err
            // 'nouser', which renders as the bare text 'err', even for group search, which
            // otherwise uses its own view. Every other action, save and group-name sync included,
            // returns the no-user view.
            if (!(DELETE_ACTION.equals(action) || CHANGE_PASSWORD_ACTION.equals(action) || SEARCH_GROUPS_ACTION.equals(action))) {
                return getNoUserModelAndView();
            } else {
                logger.info("No user session go to page login");
                modelMap.put("err", "nouser");
                modelAndView = new ModelAndView(userAjaxView, modelMap);
                return modelAndView;
            }
        } else {
            // From here on user is non-null, which the delete and save branches rely on when they
            // call user.isLdapUser() and user.getId().
            modelMap.put("user", user.getUsername());
        }

        // repo stays in the model for every later view, and the two checks below run for all
        // actions, read-only view included.
        Repository repo = getRepository();
        modelMap.put("repo", repo);

        // Refuses every action when the repository reports its account as an administrator that is
        // not allowed to manage users.
        if ( (!repo.canManageUsers()) && (repo.getIsRepositoryAdministrator())) {
            modelMap.put("error_title", getMessage("main.error.title"));
            modelMap.put("error_desc", "You do not have permissions to manage users because strict separation of duties is in place while User Manager account exists.");
            return new ModelAndView("error", modelMap);
        }

        // License overallocation blocks all actions, the read-only list included, before any
        // branch runs.
        if (getLicenseStateService().getLicenseOverallocationExists()) {
            setOverallocationMessage(getMessage("main.error.title"), modelMap);
            return new ModelAndView("error", modelMap);
        }
        if (VIEW_ACTION.equals(action)) {
            try {
                // Users and groups arrive as two lists and are merged into one list of User rows,
                // users first and then groups.
                List<RepositoryUser> repoUsers = userService.getRepositoryUsers(repo);
                List<RepositoryUserGroup> repoUserGroups = userService.getRepositoryUserGroups(repo);

                // combine lists into one list
                List<User> combinedUserList = new ArrayList<>(repoUsers.size() + repoUserGroups.size());
                for (RepositoryUser ru : repoUsers) {
                    User u = new User(ru);
                    combinedUserList.add(u);
                }

                for (RepositoryUserGroup rug : repoUserGroups) {
                    // Makes one service call per group, so N groups cost N extra calls. The result
                    // is stored on the row next to the delete-refusal tooltip set below.
                    boolean lastLdapGroup = userService.isLastAdminGroupForLdapUser(rug.getId(), user, repo);
                    User u = new User(rug, lastLdapGroup);
                    combinedUserList.add(u);
                }
                // The sync flag is true only when at least one group exists and isAd() is true;
                // with no groups it is false whatever the server type.
                modelMap.put("displaySyncGroups", !repoUserGroups.isEmpty() && SecurityUtils.isAd());

                // set additional values
                String serverTypeString = SecurityUtils.getServerTypeString();
                // The server-type text fills the tooltip placeholder, and isAd() picks between the
                // two button labels.
                modelMap.put("syncToolTipMsg", getMessage("user.admin.ldap.tip.syncGroups", new String[]{serverTypeString}) );

                if (SecurityUtils.isAd()) {
                    modelMap.put("syncBtnText", "Sync AD Groups");
                } else {
                    modelMap.put("syncBtnText", "Sync LDAP Groups");
                }

                modelMap.put("toolTipMsg", getMessage(LDAP_GROUP_MODIFY_ERROR_MSG, new String[]{"delete", "deleted"}));

                modelMap.put("repoUsers", combinedUserList);

                modelMap.put("isLdapEnabled", SecurityUtils.isLdapEnabled());
                // SAML support is read from a system property on each request, defaulting to false
                // when the property is unset.
                modelMap.put("isSamlEnabled", SystemPropertiesUtils.getBooleanProperty("com.zaltadex.security.saml.enabled", false));
                if (SecurityUtils.isLdapEnabled()) {
                    modelMap.put("isAd", SecurityUtils.isAd());
                }
                return new ModelAndView("userAdministrationView", "model", modelMap);
            } catch (Exception e) {
                // Every double quote in the message becomes a backslash followed by a quote, and
                // the cause text below gets the same treatment.
                String errorMessage = ("Unable to get the Repository users: " + e).replaceAll("\"", "\\\\\"");
                String causedBy = "";
                // causedBy stays empty when the exception has no cause, so error_desc2 is then the
                // empty string.
                if (e.getCause() != null) {
                    causedBy = getMessage("err.caused.by", new String[]{e.getCause().toString()}).replaceAll("\"", "\\\\\"");
                }
                logger.error("{} {}", errorMessage, causedBy, e);
                modelMap.put("error_title", getMessage("database.error.title"));
                modelMap.put("error_desc", errorMessage.trim());
                modelMap.put("error_desc2", causedBy.trim());
                return new ModelAndView("error", modelMap);
            }
        } else if (EDIT_ACTION.equals(action)) {
            try {
                String selectedUserId = request.getParameter("userId");
                String selectedUserType = request.getParameter("type");

                // A missing type parameter makes equals throw NullPointerException, which the
                // catch below turns into the database error page.
                if (selectedUserType.equals(SAML_TYPE)) {
                    modelMap.put("addType", "2");
                }

                logger.debug("Editing user id: [{}] with user type [{}]", selectedUserId, selectedUserType);

                User selectedUser;
                UserDatabasePrivilege[] repoUserDatabasePrivileges;

                // Only UserType.CUSTOM loads an individual repository user; any other result of
                // getEnumByKey treats userId as a group id.
                if (UserType.getEnumByKey(selectedUserType) == UserType.CUSTOM) {
                    RepositoryUser selectedRepoUser = userService.getRepositoryUser(selectedUserId, repo);
                    selectedUser = new User(selectedRepoUser);
                    repoUserDatabasePrivileges = getUserDbPrivileges(selectedRepoUser, repo);
                } else {
                    RepositoryUserGroup selectedRepoUserGroup = userService.getRepositoryUserGroup(selectedUserId, repo);
                    // Same per-group flag as in the list view, here computed only for the group
                    // being edited.
                    boolean lastLdapGroup = userService.isLastAdminGroupForLdapUser(selectedRepoUserGroup.getId(), user, repo);
                    selectedUser = new User(selectedRepoUserGroup, lastLdapGroup);
                    repoUserDatabasePrivileges = getUserDbPrivileges(selectedRepoUserGroup, repo);
                }
                modelMap.put("toolTipMsg", getMessage(LDAP_GROUP_MODIFY_ERROR_MSG, new String[]{"modify", "modified"}));
                modelMap.put("userDbPrivileges", repoUserDatabasePrivileges);
                modelMap.put("repoUser", selectedUser);
                // The edit branch sets action "2" for the shared userAdministration page, and the
                // add branch sets "3" for the same page.
                modelMap.put("action", "2");
                modelMap.put("isAd", SecurityUtils.isAd());
                // The search limit is passed to the page; the search itself runs in the
                // group-search action.
                modelMap.put("maxGroupSearchCount", userService.getLdapGroupSearchCount());
                if (SecurityUtils.isLdapEnabled()) {
                    modelMap.put("ldapDomainName", SecurityUtils.getLdapBaseDnAsDomainName());
                }
                modelMap.put("isSamlEnabled", SystemPropertiesUtils.getBooleanProperty("com.zaltadex.security.saml.enabled", false));
                modelAndView = new ModelAndView("userAdministration", "model", modelMap);
                return modelAndView;
            } catch (Exception e) {
                String errorMessage = ("Unable to get the Repository user: " + e).replaceAll("\"", "\\\\\"");
                String causedBy = "";
                if (e.getCause() != null) {
                    causedBy = getMessage("err.caused.by", new String[]{e.getCause().toString()}).replaceAll("\"", "\\\\\"");
                }
                logger.error("{} {}", errorMessage, causedBy, e);
                modelMap.put("error_title", getMessage("database.error.title"));
                modelMap.put("error_desc", errorMessage.trim());
                modelMap.put("error_desc2", causedBy.trim());
                return new ModelAndView("error", modelMap);
            }
        } else if (ADD_ACTION.equals(action)) {
            // addType is taken from the request and passed to the page unchanged.
            String addType = request.getParameter("addType");

            modelMap.put("action", "3");
            modelMap.put("addType", addType);
            // An empty RepositoryUser lets the grid list every database available for user
            // management, with whatever privileges a new RepositoryUser starts with.
            modelMap.put("userDbPrivileges", getUserDbPrivileges(new RepositoryUser(), repo));
            modelMap.put("isLdapEnabled", SecurityUtils.isLdapEnabled());
            if (SecurityUtils.isLdapEnabled()) {
                modelMap.put("ldapDomainName", SecurityUtils.getLdapBaseDnAsDomainName());
            }
            modelMap.put("isAd", SecurityUtils.isAd());
            modelMap.put("isSamlEnabled", SystemPropertiesUtils.getBooleanProperty("com.zaltadex.security.saml.enabled", false));
            modelMap.put("maxGroupSearchCount", userService.getLdapGroupSearchCount());

            modelAndView = new ModelAndView("userAdministration", "model", modelMap);
            return modelAndView;
        } else if (DELETE_ACTION.equals(action) && isPost(request)) {
            String userId = request.getParameter("userId");
            String userName = request.getParameter("userName");
            String userType = request.getParameter("type");

            logger.debug("Deleting user id: [{}] user name: [{}] with user type [{}]", userId, userName, userType);

            // The last-admin-group check runs on userId before the self-delete check, whatever the
            // type is. Either refusal puts a message in err and skips the delete, and UserAjaxView
            // renders it as 'err|99' plus the message.
            if (user.isLdapUser() && userService.isLastAdminGroupForLdapUser(userId, user, repo)) {
                String errMsg = getMessage(LDAP_GROUP_MODIFY_ERROR_MSG, new String[]{"delete", "deleted"});
                logger.debug(errMsg);
                modelMap.put("err", errMsg);
            } else if (user.getId() != null && Objects.equals(user.getId().toString(), userId)) {
                String errMsg = "You cannot delete the account you are logged in with.";
                logger.debug(errMsg);
                modelMap.put("err", errMsg);
            } else {
                try {
                    if (UserType.getEnumByKey(userType) == UserType.CUSTOM) {
                        userService.deleteRepositoryUser(userId, userName, repo);
                    } else {
                        userService.deleteRepositoryUserGroup(userId, repo);
                    }
                } catch (Exception e) {
                    // userName is HTML-escaped before it goes into the message that returns to the
                    // page through err.
                    String errorMsg = "Unable to delete [" + StringUtils.escapeHTML(userName) + "]: " + e;
                    // remove any newlines or carriage returns from user-provided entry
                    logger.error("{}", StringEscapeUtils.escapeJava(errorMsg).replaceAll("[\\r\\n]", " "), e);
                    modelMap.put("err", errorMsg);
                }

            }
            return new ModelAndView(userAjaxView, modelMap);
        } else if (SAVE_ACTION.equals(action) && isPost(request)) {
            String userId = request.getParameter("userId");
            String groupKey = request.getParameter("groupKey");
            String userName = request.getParameter("userName");
            String groupName = request.getParameter("disName");
            String isSamlGroup = request.getParameter("isSamlGroup");
            // A non-blank disName makes this a group save; otherwise an individual user is saved,
            // whatever groupKey or isSamlGroup hold.
            boolean isLdapGroup = StringUtils.hasText(groupName);
            String userPassword = request.getParameter("ep");
            String roleValue = request.getParameter("role");
            String dbPrivilegeString = request.getParameter("permissions");

            logger.debug("Saving user id: [{}] user name: [{}] role: [{}]", userId, userName, roleValue);
            logger.debug("  \t\t  permissions: [{}]", dbPrivilegeString);

            // Stays -1 when role is missing or not an integer, and IgniteRole.fromId then decides
            // what -1 maps to.
            int rv = -1;

            try {
                rv = Integer.parseInt(roleValue);
            } catch (Exception e) {
                //ok
            }

            IgniteRole role = IgniteRole.fromId(rv);

            try {
                RepositoryPrivilegeOwner repositoryUser;
                // A non-blank userId updates an existing record, and a blank one creates a new
                // user or group with the parsed role.
                if (StringUtils.hasText(userId)) {
                    if (isLdapGroup) {
                        repositoryUser = userService.getRepositoryUserGroup(userId, repo);
                        repositoryUser.setName(groupName);
                        ((RepositoryUserGroup) repositoryUser).setGroupKey(groupKey);
                        ((RepositoryUserGroup) repositoryUser).setExistsOnServer(true);
                    } else {
                        repositoryUser = userService.getRepositoryUser(userId, repo);
                        repositoryUser.setName(userName);
                    }
                    // Only a role change is refused, for the last admin group of an LDAP user or
                    // for the logged-in account, and the refusal returns before anything is saved.
                    // Renames, group-key changes and privilege edits with the same role go
                    // through.
                    if (repositoryUser.getRole() != role) {
                        if (isLdapGroup && userService.isLastAdminGroupForLdapUser(repositoryUser.getId(), user, repo)) {
                            String errMsg = getMessage(LDAP_GROUP_MODIFY_ERROR_MSG, new String[]{"modify", "modified"});
                            logger.debug(errMsg);
                            modelMap.put("err", errMsg);
                            return new ModelAndView(userAjaxView, modelMap);
                        } else if (user.getId() != null && Objects.equals(user.getId().toString(), userId)) {
                            String errMsg = "You cannot change the privileges of the account you are logged in with.";
                            logger.debug(errMsg);
                            modelMap.put("err", errMsg);
                            return new ModelAndView(userAjaxView, modelMap);
                        }
                    }
                    // The role is set even when unchanged, after the refusals above have had their
                    // chance to return.
                    repositoryUser.setRole(role);
                } else {
                    if (isLdapGroup) {
                        // The last argument is true only when isSamlGroup is absent from the
                        // request; any value, even an empty one, makes it false.
                        repositoryUser = new RepositoryUserGroup(groupKey, groupName, role, isSamlGroup == null);
                    } else {
                        repositoryUser = new RepositoryUser(userName, userPassword, role);
                    }
                }

                // Privileges are replaced, not merged, and only when permissions is non-blank; a
                // blank value leaves an edited record's privileges as they were.
                if (StringUtils.hasText(dbPrivilegeString)) {
                    repositoryUser.clearAllPrivileges();

                    // Records are separated by '!99', and each holds six comma fields: database
                    // id, then flags for view data, manage reports, manage monitoring, view alerts
                    // and manage alerts. For example '12,1,0,1,0,0' grants VIEW_DB_PERF_DATA and
                    // MANAGE_DB_MONITORING on database 12.
                    String[] permissions = dbPrivilegeString.split("!99");
                    for (String permission : permissions) {
                        String[] dbPrivilegeValues = permission.split(",");
                        // split drops trailing empty strings, so a record such as '12,1,0,0,0,'
                        // yields five fields and fails this length test.
                        if (dbPrivilegeValues.length == 6) {
                            String databaseId = dbPrivilegeValues[0];
                            if (PERMISSION_ON.equals(dbPrivilegeValues[1])) {
                                repositoryUser.addPrivilege(databaseId, IgnitePrivilege.VIEW_DB_PERF_DATA);
                                logger.trace("Adding View privilege for db id: [{}]", databaseId);
                            }
                            if (PERMISSION_ON.equals(dbPrivilegeValues[2])) {
                                repositoryUser.addPrivilege(databaseId, IgnitePrivilege.MANAGE_REPORTS);
                                logger.trace("Adding MANAGE REPORTS privilege for db id: [{}]", databaseId);
                            }
                            if (PERMISSION_ON.equals(dbPrivilegeValues[3])) {
                                repositoryUser.addPrivilege(databaseId, IgnitePrivilege.MANAGE_DB_MONITORING);
                                logger.trace("Adding MANAGE DB MONITORING privilege for db id: [{}]", databaseId);
                            }
                            if (PERMISSION_ON.equals(dbPrivilegeValues[4])) {
                                repositoryUser.addPrivilege(databaseId, IgnitePrivilege.VIEW_ALERTS);
                                logger.trace("Adding VIEW ALERTS privilege for db id: [{}]", databaseId);
                            }
                            if (PERMISSION_ON.equals(dbPrivilegeValues[5])) {
                                repositoryUser.addPrivilege(databaseId, IgnitePrivilege.MANAGE_ALERTS);
                                logger.trace("Adding MANAGE ALERTS privilege for db id: [{}]", databaseId);
                            }
                        } else {
                            // A record with any other field count is only logged at trace level
                            // and grants nothing for its database.
                            logger.trace("Invalid permission definition: {}", String.join(", ", dbPrivilegeValues));
                        }
                    }
                }

                // The cast follows the same isLdapGroup test that chose how repositoryUser was
                // built, so each save receives the matching type.
                if (isLdapGroup) {
                    userService.saveRepositoryUserGroup((RepositoryUserGroup) repositoryUser, repo);
                } else {
                    userService.saveRepositoryUser((RepositoryUser) repositoryUser, repo);
                }

            } catch (InvalidUserException e) {
                // The specific service exceptions report their own message text, while the final
                // catch appends the whole exception and also logs the stack trace.
                String errorMsg = "Unable to save the Repository user '" + StringUtils.escapeHTML(userName) + "': " + e.getMessage();
                // remove any newlines or carriage returns from user-provided entry
                logger.error("{}", StringEscapeUtils.escapeJava(errorMsg).replaceAll("[\\r\\n]", " "));
                modelMap.put("err", errorMsg);
            } catch (DuplicateUserException e) {
                // A duplicate name reports only the escaped userName, not the exception's message.
                String errorMsg = "Unable to save '" + StringUtils.escapeHTML(userName) + "'.  " + StringUtils.escapeHTML(userName) + " already exists. ";
                // remove any newlines or carriage returns from user-provided entry
                logger.error("{}", StringEscapeUtils.escapeJava(errorMsg).replaceAll("[\\r\\n]", " "));
                modelMap.put("err", errorMsg);
            } catch (PasswordException e) {
                String errorMsg = "Unable to save the Repository user '" + StringUtils.escapeHTML(userName) + "': " + e.getMessage();
                // remove any newlines or carriage returns from user-provided entry
                logger.error("{}", StringEscapeUtils.escapeJava(errorMsg).replaceAll("[\\r\\n]", " "));
                modelMap.put("err", errorMsg);
            } catch (Exception e) {
                String errorMsg = "Unable to save the Repository user '" + StringUtils.escapeHTML(userName) + "': " + e;
                // remove any newlines or carriage returns from user-provided entry
                logger.error("{}", StringEscapeUtils.escapeJava(errorMsg).replaceAll("[\\r\\n]", " "), e);
                modelMap.put("err", errorMsg);
            }

            return new ModelAndView(userAjaxView, modelMap);
        } else if (CHANGE_PASSWORD_ACTION.equals(action) && isPost(request)) {
            String userId = request.getParameter("userId");
            String userName = request.getParameter("userName");
            String userPwd = request.getParameter("ep");

            logger.debug("Change user password [id={}, name={}]", userId, userName);

            try {
                // With a userId, the posted password is set on that user. Without one, the change
                // applies to the repository's own account, and acctUser.getPassword() is passed as
                // the third argument.
                if (userId != null) {
                    RepositoryUser existing = userService.getRepositoryUser(userId, repo);
                    userService.setPassword(existing, userPwd, repo);
                } else {
                    RepositoryUser acctUser = userService.getRepositoryUser(repo);
                    if (acctUser == null) {
                        // A repository account with no matching RepositoryUser cannot change its
                        // password here; the exception reaches the generic catch, and its text
                        // becomes the err reply.
                        throw new UnsupportedOperationException("Password changes not supported for user [" + StringUtils.escapeHTML(repo.getUserName()) + "]");
                    }
                    userService.changePassword(acctUser, userPwd, acctUser.getPassword());
                }
            } catch (PasswordException e) {
                String msg = "Unable to change the password for the user '" + StringUtils.escapeHTML(userName) + "': " + e.getMessage();
                // remove any newlines or carriage returns from user-provided entry
                logger.error("{}", StringEscapeUtils.escapeJava(msg).replaceAll("[\\r\\n]", " "));
                modelMap.put("err", msg);
            } catch (Exception e) {
                String msg = "Unable to change the password for the user '" + StringUtils.escapeHTML(userName) + "': " + e;
                // remove any newlines or carriage returns from user-provided entry
                logger.error("{}", StringEscapeUtils.escapeJava(msg).replaceAll("[\\r\\n]", " "), e);
                modelMap.put("err", msg);
            }

            return new ModelAndView(userAjaxView, modelMap);
        } else if (SEARCH_GROUPS_ACTION.equals(action) && isPost(request)) {
            String searchString = request.getParameter("search");
            // userId here holds the id of the group being edited, if any, so that group's own
            // directory entry is not marked in use.
            String repositoryId = request.getParameter("userId");
            List<LdapUserGroup> ldapGroups = new ArrayList<>();
            try {
                List<LdapGroup> groups = userService.getLimitedGroupsFromLdap(searchString, repo);

                // check if group already exists
                Map<String, RepositoryUserGroup> existingGroups = userService.getRepositoryUserGroupsMap(repo);
                for (LdapGroup ldapGroup : groups) {
                    boolean alreadyInUse = false;
                    // if this group key exists in repository groups
                    RepositoryUserGroup found = existingGroups.get(ldapGroup.getGroupKey());
                    // For example, when editing group 7, a key owned by group 7 leaves
                    // alreadyInUse false and a key owned by group 9 sets it true; a key owned by
                    // no repository group is never in use.
                    if (found != null) {
                        // if we are not editing the selected group, it is definitely already in use
                        if (!found.getId().equals(repositoryId)) {
                            alreadyInUse = true;
                        }
                    }

                    ldapGroups.add(new LdapUserGroup(ldapGroup, alreadyInUse));
                }
            } catch (Exception e) {
                // The root cause is the default explanation. A size-limit error anywhere in the
                // chain replaces it with advice to narrow the search, and an authentication error
                // puts a readable LDAP message, then two line breaks, before it.
                String causedBy = ExceptionUtils.getRootException(e).toString();
                if (ExceptionUtils.exceptionExistsInStack(SizeLimitExceededException.class, e)) {
                    causedBy = "Result size limit exceeded, try refining your search.";
                } else {
                    // need further processing to see if it was an authentication issue
                    AuthenticationException authEx = (AuthenticationException) ExceptionUtils.findExceptionInStack(AuthenticationException.class, e);
                    if (authEx != null) {
                        causedBy = LdapUtils.getMessageFromException(authEx, true) + "<br/><br/>" + causedBy;
                    }
                }

                String errorMsg = "Unable to get groups from " + SecurityUtils.getServerTypeString()
                        + " for search string '" + StringUtils.escapeHTML(searchString) + "'. " + causedBy;
                // remove any newlines or carriage returns from user-provided entry
                logger.error("{}", StringEscapeUtils.escapeJava(errorMsg).replaceAll("[\\r\\n]", " "));
                modelMap.put("err", errorMsg);
            }
            // groups is always set, and is empty after a failure, but UserGroupSearchView reads it
            // only when err is blank.
            modelMap.put("groups", ldapGroups);
            modelAndView = new ModelAndView(userGroupSearchView, modelMap);
            return modelAndView;
        } else if (UPDATE_GROUP_NAMES.equals(action) && isPost(request)) {
            StringBuilder sb = new StringBuilder();
            try {
                // Counts are read under 'UPDATED' and 'DELETED'. A missing key makes the
                // comparison with 0 unbox null and throw, which lands in the catch below.
                Map<String, Integer> results = userService.syncUserGroupNames(repo);
                Integer updatedGroups = results.get("UPDATED");
                Integer removedGroups = results.get("DELETED");
                String serverTypeString = SecurityUtils.getServerTypeString();
                // Zero for both gives the in-sync sentence; otherwise each non-zero count gets its
                // own line with an icon tag in front.
                if (updatedGroups == 0 && removedGroups == 0) {
                    sb.append("All ").append(serverTypeString).append(" Groups in DPA are in sync with Active Directory.");
                } else {
                    sb.append(serverTypeString).append(" groups in DPA have been updated to match Active Directory.<br/><br/>");

                    // The doubled single quotes are MessageFormat's escape for a literal quote, so
                    // the tag comes out as align='top'.
                    MessageFormat image = new MessageFormat("<img align=''top'' border=''0'' src=''/iwc/pages/images/{0}''>&nbsp;&nbsp;");
                    if (updatedGroups > 0) {
                        sb.append(image.format(new Object[]{"domain_group_16.png"}));
                        MessageFormat smsg = new MessageFormat("<B>{0} group{1} updated.</B><br/><br/>");
                        // Plural by count: 1 gives '1 group updated.' and 3 gives '3 groups
                        // updated.'; MessageFormat also formats the number by locale, so 1234
                        // prints with grouping.
                        sb.append(smsg.format(updatedGroups > 1 ? new Object[]{updatedGroups, "s"} : new Object[]{updatedGroups, ""

                        }));
                    }

                    if (removedGroups > 0) {
                        sb.append(image.format(new Object[]{"domain_group_16-gray.png"}));
                        MessageFormat fmsg = new MessageFormat(
                                "<B>{0} group{1} marked as deleted</B> (since {2} no longer exists in {3}).  You can either delete "
                                        + "{4} group from DPA or update {5} to match {6} existing {3} group{1}.<br/><br>"
                        );

                        // Placeholders 0 to 6 take the count, plural suffix, subject pronoun,
                        // server type, determiner, object pronoun and article. For one group the
                        // text reads 'delete the group ... update it to match an existing ...
                        // group'.
                        sb.append(fmsg.format(removedGroups > 1 ? new Object[]{removedGroups, "s", "they", serverTypeString, "each", "them", ""

                        } : new Object[]{removedGroups, "", "it", serverTypeString, "the", "it", "an"

                        }));
                    }
                }
            } catch (Exception e) {
                // status is 'success' on every path, so a failure shows only in the MESSAGE text.
                sb.append("An error occurred synchronizing groups with ").append("server: ").append(e);
                logger.debug("An error occurred synchronizing groups with server", e);
            }
            Map<String, Object> responeMap = new HashMap<>();
            responeMap.put("status", "success");
            responeMap.put("MESSAGE", sb);
            modelAndView = new ModelAndView(new MappingJackson2JsonView(), responeMap);
            return modelAndView;
        } else {
            // Reached for an empty or unknown action. A modifying action sent without POST has
            // already been stopped earlier.
            logger.error("Invalid action: {} using HTTP {}", action, request.getMethod());
            modelMap.put("error_title", getMessage("main.error.title"));
            modelMap.put("error_desc", "Invalid action.");
            return new ModelAndView("error", modelMap);
        }
    }

    /**
     * Builds one UserDatabasePrivilege per database returned by
     * repo.getDatabasesForUserManagement(), in that order, paired with the owner's privileges for
     * that database. Privileges are looked up by the database id's toString(), so the owner's map
     * must be keyed by that text. A database with no entry gets a null array, not an empty one.
     */
    private UserDatabasePrivilege[] getUserDbPrivileges(RepositoryPrivilegeOwner repositoryUser, Repository repo) {
        // create an array of privileges by user
        Map<String, List<IgnitePrivilege>> userPrivileges = repositoryUser.getPrivileges();
        MonitoredDatabase[] monitoredDbs = repo.getDatabasesForUserManagement();
        UserDatabasePrivilege[] privileges = new UserDatabasePrivilege[monitoredDbs.length];
        for (int i = 0; i < monitoredDbs.length; i++) {

            List<IgnitePrivilege> dbPrivileges = userPrivileges.get(monitoredDbs[i].getId().toString());
            IgnitePrivilege[] privArray = null;
            if (dbPrivileges != null) {
                privArray = dbPrivileges.toArray(new IgnitePrivilege[0]);
            }
            privileges[i] = new UserDatabasePrivilege(monitoredDbs[i], privArray);
        }
        return privileges;
    }

    /**
     * Writes the plain-text reply: 'err' alone for a missing session, 'err|99' plus the message
     * for a failure, otherwise 'html|99success', with '|99' separating the status from its
     * payload.
     */
    private final class UserAjaxView implements View {

        @Override
        public String getContentType() {
            return "text/plain";
        }

        @Override
        public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter writer = response.getWriter();
            String err = (String) model.get("err");
            // A blank err counts as success, so branches signal failure only by putting non-blank
            // text in err.
            if (StringUtils.hasText(err)) {
                if (err.equals("nouser")) {
                    writer.print("err");
                } else {
                    writer.print("err|99" + err);
                }
            } else {
                writer.print("html|99success");
            }
        }
    }

    /**
     * Uses the same error replies as UserAjaxView. On success it writes 'html' followed by one
     * '|99' record per group, with the record's fields separated by '!99'.
     */
    private final class UserGroupSearchView implements View {

        @Override
        public String getContentType() {
            return "text/plain";
        }

        @Override
        public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter writer = response.getWriter();
            String err = (String) model.get("err");
            if (StringUtils.hasText(err)) {
                if (err.equals("nouser")) {
                    writer.print("err");
                } else {
                    writer.print("err|99" + err);
                }
            } else { // success
                // The unchecked cast relies on the group-search branch always putting a List of
                // LdapUserGroup under 'groups'.
                List<LdapUserGroup> groups = (List<LdapUserGroup>) model.get("groups");
                StringBuilder ret = new StringBuilder();
                ret.append("html");
                if (!groups.isEmpty()) {
                    for (LdapUserGroup group : groups) {
                        LdapGroup ldapGroup = group.getLdapGroup();
                        String groupName = (ldapGroup.getGroupName() == null) ? "" : ldapGroup.getGroupName();
                        // getDomain() can return null
                        String domain = (ldapGroup.getDomain() == null) ? "" : ldapGroup.getDomain();

                        ret.append("|99");
                        // For example, a group Admins in domain corp that another repository group
                        // already owns shows as 'Admins (corp) *** In Use ***'. A null name and
                        // domain give ' ()'.
                        ret.append(groupName).append(" (").append(domain).append(')').append(group.isAlreadyInUse() ? " *** In Use ***" : "");
                        // The display text is followed by the decoded distinguished name and the
                        // group key, and each of these three fields ends with '!99'.
                        ret.append("!99").append(ldapGroup.getDecodedDistinguishedName());
                        ret.append("!99").append(ldapGroup.getGroupKey());
                        ret.append("!99");
                    }
                } else {
                    // An empty result is sent as 'html|99none'.
                    ret.append("|99").append("none");
                }
                writer.print(ret);
            }
        }

    }

}
