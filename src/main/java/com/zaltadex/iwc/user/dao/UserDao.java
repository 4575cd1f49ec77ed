package com.zaltadex.iwc.user.dao;

import com.zaltadex.iwc.core.RepositoryUser;
import com.zaltadex.iwc.core.RepositoryUserGroup;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.user.exceptions.DuplicateUserException;
import com.zaltadex.iwc.user.exceptions.InvalidUserException;

import java.util.Collection;
import java.util.List;

/**
 * Data access for repository users and user groups. Insert and update methods report name clashes
 * and invalid data through checked exceptions.
 */
public interface UserDao extends RepositoryAccessingDao {

    void insertRepositoryUser(RepositoryUser user) throws DuplicateUserException, InvalidUserException;
    
    RepositoryUser getRepositoryUserByID(String userKey); 
    
    RepositoryUser getRepositoryUserByName(String user);

    RepositoryUserGroup getRepositoryUserGroupByGroupKey(String groupKey);

    RepositoryUserGroup getRepositoryUserGroupById(String groupKey);
    
    Collection<RepositoryUser> getRepositoryUsers();
    
    /**
     * Applies updates to a batch of users and can raise the same checked exceptions as a
     * single-user update.
     */
    void updateRepositoryUsers(RepositoryUser[] user) throws InvalidUserException, DuplicateUserException;

    void updateRepositoryUser(RepositoryUser user) throws InvalidUserException, DuplicateUserException;
    
    void deleteRepositoryUser(String userKey);
    
    boolean isExistingUser(String user) throws InvalidUserException;

    /**
     * Checks for a user with the given user name other than the user with the given id.
     */
    boolean isExistingUser(String userName, String userId) throws InvalidUserException;

    void changePassword(RepositoryUser user);

	Collection<RepositoryUserGroup> getRepositoryUserGroups();

	void updateRepositoryUserGroup(RepositoryUserGroup userGroup) throws InvalidUserException, DuplicateUserException;
    void insertRepositoryUserGroup(RepositoryUserGroup userGroup) throws DuplicateUserException, InvalidUserException;
    void deleteRepositoryUserGroup(String userGroupKey);
    boolean isExistingUserGroup(String groupName);

    /**
     * The flag keeps only the group keys whose group does, or does not, exist on the server; null
     * returns every group key.
     */
    List<String> getAllGroupKeys(Boolean existsOnServer);

}
