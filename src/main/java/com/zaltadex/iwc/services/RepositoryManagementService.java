package com.zaltadex.iwc.services;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.NoMatchingGroupsFoundException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.user.User;

import java.util.List;

/**
 * Service for things related to repository management (vs. anywhere else in the database).
 */
public interface RepositoryManagementService {

    /**
     * <p>
     * Method returns user details for the user name passed in the
     * parameters list.
     * </p>
     *
     * @param username The username to aquire details for.
     *
     * @return User details for the user attempting to login.
     *
     * @throws RepositoryNotAccessibleException Thrown if there is an issue accessing the repository.
     * @throws InvalidRepositoryCredentialsException Thrown if there is an issue with the credentials of the user
     */
    IgniteUserDetails getUserDetails(String username) throws RepositoryNotAccessibleException, InvalidRepositoryCredentialsException;

    /**
     * Method returns user details for the given user ID
     *
     * @param userId The user ID to aquire details for.
     *
     * @return User details for the user attempting to login.
     */
    IgniteUserDetails getUserDetailsByUserId(String userId) throws RepositoryNotAccessibleException, InvalidRepositoryCredentialsException;

    /**
     * <p>
     * Returns a User Details object based on the parameters provided.
     * </p>
     *
     * @param username user's name
     * @param password user's password
     * @param groups user's groups
     * @param limitedGroups whether the user's group list is limited
     * @param dn user's distinguished name
     * @param isEnabled whether the user is enabled
     * @param accountNonLocked whether the user account is not locked
     * @param credentialsNonExpired whether the user credentials are not expired.
     * @param accountNonExpired whether the user account is not expired
     *
     * @return a user details object based on the parameters provided.
     * @throws RepositoryNotAccessibleException if there is issue to do with repository
     * @throws NoMatchingGroupsFoundException if no matching groups found
     */
    IgniteUserDetails getUserDetails(String username, String password, List<String> groups, boolean limitedGroups, String dn, boolean isEnabled, boolean accountNonLocked,
            boolean credentialsNonExpired, boolean accountNonExpired) throws RepositoryNotAccessibleException, NoMatchingGroupsFoundException;

    /**
     * <p>
     * Returns a User Details object based on the parameters provided.
     * </p>
     *
     * @param username user's name
     * @param samlGroup whether the user's groups come from SAML
     * @param groups user's groups
     *
     * @return a user details object based on the parameters provided.
     * @throws RepositoryNotAccessibleException if there is issue to do with repository
     * @throws NoMatchingGroupsFoundException if no matching groups found
     */
    IgniteUserDetails getUserDetails(String username, boolean samlGroup, List<String> groups) throws RepositoryNotAccessibleException, NoMatchingGroupsFoundException;

    /**
     * Get information about the current repository access (e.g. name, ID, node URL).
     */
    Repository getRepository() throws RepositoryNotAccessibleException, RepositoryAccessException;

    /**
     * Resolves the user for repository login from a username and password. Failures surface as the
     * declared repository exceptions.
     */
    User getUserForRepository(String username, String password) throws RepositoryNotAccessibleException, InvalidRepositoryCredentialsException;

    /**
     * Returns repository name
     */
    String getRepositoryName();

    /**
     * Returns repository DB type
     */
    DatabaseType getRepositoryDatabaseType();

    /**
     * Returns <code>true</code> if the database is linked to a VM.
     */
    boolean isDatabaseLinkedToVM(Integer databaseId);

    /**
     * <p>
     * Performs a quick validation check on the repository to ensure that it exists,
     * is accessible by DPA, and actually contains the required tables.
     *
     * This method will be repeatedly called throughout the life of the application so 
     * it must be fast.
     * <p>
     *
     * @return a flag determining if repository is accessible
     
     */
    boolean isRepositoryAccessible();

    /**
     * <p>
     * Does the application currently have the installed with demo data?
     * </p>
     *
     * @return Does the application currently have the installed with demo data?
     * @throws RepositoryNotAccessibleException if the repository cannot be accessed
     */
    boolean isDemoMode() throws RepositoryNotAccessibleException;

    /**
     * <p>
     * Returns a current repository designated to record the repository owner properties.
     * NOTE: similar to {@link #getRepository()} but does not throw the exception if the
     * repository is not accessible.
     * </p>
     *
     * @return current repository
     */
    Repository getRepositoryForRepoOwner();

    /**
     * <p>
     * Returns true if SAML user's group is registered in DPA.
     * </p>
     * @param userDetails SAML user's details
     * @return true if SAML user's group is registered in DPA
     */
    boolean isSamlUserGroupRegisteredInDpa(IgniteUserDetails userDetails);
}
