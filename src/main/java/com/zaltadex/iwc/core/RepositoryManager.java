/*
 * Keeps one ManagedRepository in step with the IDC state reported by IDCStateProviderService. It
 * registers as a listener on construction, loads and starts the repository when the state becomes
 * STARTED, and on any other state drops it and clears the SQL text cache. Login paths look users
 * up in that repository, check passwords directly or through the PasswordEncoder, and wrap the
 * result in the inner RepositoryUserDetails or hand out Repository access objects. Most entry
 * points call checkRepositoryAvailable first, so they throw RepositoryNotAccessibleException while
 * no repository is loaded. State changes serialize on the instance monitor, while periodic
 * refreshes serialize on a separate lock and only run after init.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.central.util.FetchUserDetailsEvent;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.listener.IDCListener;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.RepositoryLicenseState;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.InvalidSecurityStateException;
import com.zaltadex.iwc.repository.exceptions.NoMatchingGroupsFoundException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.sqlstatement.SQLTextCache;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.user.User;
import com.telletix.dpa.RepositoryService;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Initializes internal Repository and exposes it as {@link RepositoryService}
 */
public class RepositoryManager implements IDCListener, RepositoryManagementService, RepositoryService, ApplicationEventPublisherAware
{
    private static final Logger                         LOGGER               = LoggerFactory.getLogger(RepositoryManager.class);
    /**
     * Read once when the class loads, from the system property
     * com.zaltadex.iwc.repository.force.refresh; anything other than "true" (ignoring case) yields
     * false, and the value is passed to every scheduled refresh.
     */
    private static final boolean forceRefresh =   Boolean.parseBoolean(System.getProperty("com.zaltadex.iwc.repository.force.refresh", "false"));

    private IDCState                                    idcState;
    private RepositoryFactory                           repositoryFactory;
    private SQLTextCache                                sqlTextCache;
    private PasswordEncoder                             passwordEncoder;
    /**
     * Set only by init, after the first state sync; performRefresh does nothing until it is true.
     */
    boolean                                             initialized;

    /**
     * Next point at which the daily cleanup is due: the value DateTimeUtils.getTimeAtMidnight
     * gives for construction time plus 86,400,000 ms, moved forward one day each time a refresh
     * finds it has passed.
     */
    long                                                timeAtMidnight       = DateTimeUtils.getTimeAtMidnight(System.currentTimeMillis()) + ( 24 * 60 * 60 * 1000);                                                               // 24 hours

    /**
     * The loaded repository, or null while the IDC state is not STARTED or loading failed;
     * checkRepositoryAvailable and isRepositoryAccessible both test this field.
     */
    private ManagedRepository                           managedRepository;

    /**
     * Guards performRefresh only; it is taken with tryLock, so an overlapping refresh is skipped
     * rather than queued.
     */
    private Lock                                        refreshLock          = new ReentrantLock();
    /**
     * Set by Spring through setApplicationEventPublisher and used by loadRepository to announce
     * that the repository is ready.
     */
    private  ApplicationEventPublisher publisher;

    public void setRepositoryFactory(RepositoryFactory repositoryFactory)
    {
        this.repositoryFactory = repositoryFactory;
    }

    public void setSqlTextCache(SQLTextCache sqlTextCache)
    {
        this.sqlTextCache = sqlTextCache;
    }

    public void setPasswordEncoder(PasswordEncoder passwordEncoder)
    {
        this.passwordEncoder = passwordEncoder;
    }

    /**
     * Registers for IDC state notifications as soon as the object exists, and shutdown undoes
     * this; the repository itself is not loaded until init or a STARTED notification.
     */
    public RepositoryManager()
    {
        IDCStateProviderService.addChangedStateListener(this);
    }

    /**
     * Guard used by most public methods: fails with RepositoryNotAccessibleException whenever no
     * repository is loaded.
     */
    private void checkRepositoryAvailable() throws RepositoryNotAccessibleException
    {
        if (managedRepository == null) { throw new RepositoryNotAccessibleException(); }
    }

    /**
     * Looks the name up in the loaded repository and wraps the result with repository-user
     * authorities; an unknown name gives UsernameNotFoundException.
     */
    @Override
    public IgniteUserDetails getUserDetails(String username) throws RepositoryNotAccessibleException, UsernameNotFoundException
    {
        checkRepositoryAvailable();
        RepositoryUser user = managedRepository.getRepositoryUserByName(username);
        if (user != null) { return new RepositoryUserDetails(user); }
        throw new UsernameNotFoundException(username);
    }

    /**
     * Resolves the id to a repository user, then repeats the lookup by that user's name, so the
     * result is built exactly as getUserDetails(String) builds it.
     */
    @Override
    public IgniteUserDetails getUserDetailsByUserId(String userId) throws RepositoryNotAccessibleException, UsernameNotFoundException
    {
        checkRepositoryAvailable();
        RepositoryUser user = managedRepository.getRepositoryUserById(userId);
        return getUserDetails(user.getName());
    }

    /**
     * Builds details for an externally authenticated user with the ROLE_LDAP authority; the user
     * is accepted only if at least one supplied group exists in the repository. Example: groups
     * ["sales","dba"] with only "dba" known gives details carrying both groups, while null or
     * empty groups always end in NoMatchingGroupsFoundException.
     */
    @Override
    public IgniteUserDetails getUserDetails(String username, String password, List<String> groups, boolean limitedGroups, String dn, boolean enabled, boolean accountNonLocked, boolean credentialsNonExpired, boolean accountNonExpired) throws RepositoryNotAccessibleException, NoMatchingGroupsFoundException
    {
        checkRepositoryAvailable();

        // A null password becomes the empty string, so the details constructor always has a value
        // to encode.
        if (password == null)
        {
            password = "";
        }

        boolean found = false;
        if (groups != null)
        {
            // Stops at the first group the repository knows; the remaining groups are not checked
            // but are still passed on unchanged.
            for (String group : groups)
            {
                if (managedRepository.hasUserGroup(group))
                {
                    found = true;
                    break;
                }
            }
        }
        if (found)
        {
            return new RepositoryUserDetails(username, password, groups, limitedGroups, dn, enabled, accountNonLocked, credentialsNonExpired, accountNonExpired);
        }
        else
        {
            throw new NoMatchingGroupsFoundException(username);
        }
    }

    /**
     * No group check is enforced here: the groups the repository knows are computed only for the
     * log line, and the details receive the full list from the SAML response, to which the details
     * constructor appends ROLE_IGNITE.
     */
    @Override
    public IgniteUserDetails getUserDetails(String username, boolean  samlGroup, List<String> groupsMember) throws RepositoryNotAccessibleException, NoMatchingGroupsFoundException {
        checkRepositoryAvailable();

        final List<String> filteredUserGroups = groupsMember.stream().filter(e -> managedRepository.hasUserGroup(e)).collect(Collectors.toList());
        LOGGER.info("Groups received in SAML response: {} : for the user - {} ",groupsMember, username );
        LOGGER.info("User Name: {} -> Assigned Repository Groups: {}",username, filteredUserGroups );
        IgniteUserDetails userDetails = new RepositoryUserDetails(username, groupsMember, samlGroup);
        return userDetails;
    }

    /**
     * Builds repository access for the repository user stored under the id "-1".
     */
    @Override
    public Repository getRepositoryForRepoOwner() {
        final RepositoryUser repositoryUser = managedRepository.getRepositoryUserById("-1");
        return managedRepository.createUserAccess(repositoryUser);
    }

    /**
     * Delegates the SAML group registration check to the loaded repository.
     */
    @Override
    public boolean isSamlUserGroupRegisteredInDpa(IgniteUserDetails userDetails) {
        return managedRepository.isSamlUserGroupRegisteredInDpa(userDetails);
    }

    /**
     * Authenticates with the repository first; only if that yields no user is the stored password
     * compared through the PasswordEncoder. Returns a user-specific Repository or throws
     * InvalidRepositoryCredentialsException.
     */
    public Repository getRepository(String username, String password) throws RepositoryNotAccessibleException, InvalidRepositoryCredentialsException
    {
        checkRepositoryAvailable();
        RepositoryUser user = managedRepository.authenticateRepositoryUser(username, password);

        // fall back to matching the encoded password
        if (user == null)
        {
            user = managedRepository.getRepositoryUserByName(username);
            // A user found by name whose stored password fails the encoder check is discarded, so
            // an unknown name and a wrong password end in the same exception.
            if (user != null && !passwordEncoder.matches(password, user.getPassword()))
            {
                user = null;
            }
        }

        if (user != null) { return managedRepository.createUserAccess(user); }

        throw new InvalidRepositoryCredentialsException(username);
    }

    /**
     * Builds access for whoever is authenticated in the current security context; the checks run
     * in order of availability, authentication, presence of details, then type, each failing with
     * its own exception.
     */
    @Override
    public final Repository getRepository() throws RepositoryNotAccessibleException, RepositoryAccessException
    {
        /* Check if we're ready to handle requests */
        checkRepositoryAvailable();

        /* Don't create a Repository unless we have the required security bits in place */
        if (!SecurityUtils.isAuthenticated())
            throw new InvalidSecurityStateException("No authentication information available on security context or current user is not authenticated.");

        /* Ensure we have our UserDetails within the security context */
        IgniteUserDetails userDetails = SecurityUtils.getIgniteUserDetails();
        if (userDetails == null)
            throw new InvalidSecurityStateException("Details for authenticated user do not exist.");

        /* Only RepositoryUserDetails have access to a Repository */
        if (!(userDetails instanceof RepositoryUserDetails))
            throw new InvalidSecurityStateException("Invalid IgniteUserDetails [" + userDetails.getClass().getName() + "]");

        /* Fetch the relevant repository */
        return managedRepository.createAuthenticatedAccess((RepositoryUserDetails) userDetails);
    }

    /**
     * Checks credentials for a repository user and returns a User made from the repository lookup
     * key, the id, the login name and the stored password. Being synchronized on the instance, it
     * also waits for any state change in progress.
     */
    @Override
    public final synchronized User getUserForRepository(String username, String password) throws RepositoryNotAccessibleException, InvalidRepositoryCredentialsException
    {
        checkRepositoryAvailable();
        final RepositoryUser user = managedRepository.getRepositoryUserByName(username);

        if (user != null)
        {
            // A case-insensitive comparison comes first, so a stored value of "Secret" accepts
            // "SECRET"; only when that fails is the encoder asked whether the raw password matches
            // the stored encoded form.
            boolean match = password.equalsIgnoreCase(user.getPassword());

            // fall back to the password encoder
            if (!match)
            {
                match = passwordEncoder.matches(password, user.getPassword());
            }

            if (match)
            {
                final String name = managedRepository.getRepositoryUserLookupKey(user);
                // the encoded password from the repository is passed in place of the login password
                return new User(name, user.getId(), username, user.getPassword());
            }
        }

        throw new InvalidRepositoryCredentialsException(username);
    }

    /**
     * Performs the first state sync on the calling thread and only then marks the manager
     * initialized, which enables scheduled refreshes.
     */
    public final void init()
    {
        syncState();
        initialized = true;
    }

    /**
     * Reads the current IDC state and applies it under the instance monitor, the same lock the
     * state-change thread takes, so the two never apply states at the same time.
     */
    void syncState()
    {
        synchronized (this)
        {
            IDCState state = IDCStateProviderService.getState();
            handleState(state);
        }
    }

    /**
     * Applies a state only when it differs from the last one seen. STARTED loads the repository if
     * none is loaded; every other state clears the SQL text cache and drops the repository, so
     * later calls fail their availability checks. Both callers hold the instance monitor while
     * calling it.
     */
    private void handleState(IDCState state)
    {
        if (this.idcState == state) { return; }

        // Captured before the field changes, so the error log below can report both the old and
        // the new state.
        String oldState = this.idcState == null ? "null" : this.idcState.toString();

        this.idcState = state;
        try
        {
            if (this.idcState == IDCState.STARTED)
            {
                if (managedRepository == null)
                {
                    initializeRepository();
                }
            }
            else
            {
                sqlTextCache.clearCache();
                managedRepository = null;
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Erroring processing IDC state change [oldState={}, newState={}]", oldState, this.idcState.toString(), e);
        }
    }

    /**
     * Called by IDCStateProviderService. The handling runs on a new thread named
     * IWCStateChangeProcessor, which takes the instance monitor itself, so the notifier returns
     * without waiting for the repository to load; the outer synchronized block covers only
     * starting that thread.
     */
    @Override
    public void idcStateChanged(IDCState oldState, IDCState newState)
    {
        LOGGER.info("Received notification of IDC state change [old={}, new={}]", oldState.toString(), newState.toString());

        synchronized (this)
        {
            runInThread(() -> { synchronized (this) { handleState(newState); } }, "IWCStateChangeProcessor");
        }
    }

    /**
     * Overridable hook, for example to run the work on the calling thread in a test; by default
     * each call starts a fresh thread.
     */
    @VisibleForTesting
    protected void runInThread(Runnable runnable, String threadName)
    {
        Thread theThread = new Thread(runnable, threadName);
        theThread.start();
    }

    /**
     * Unregisters the state listener, and a failure is only logged; the loaded repository is left
     * as it is.
     */
    public void shutdown()
    {
        try
        {            
            IDCStateProviderService.removeChangedStateListener(this);
        }
        catch (Exception e)
        {
            LOGGER.warn("Error removing instance as IDCListener", e);
        }
    }

    /**
     * Loads the repository described by the current IDC repository properties.
     */
    private void initializeRepository()
    {
        RepositoryProperties repositoryProperties = fetchRepositoryProperties();
        if (repositoryProperties != null)
        {
            LOGGER.info("Initializing repository {}", repositoryProperties.getDisplayName());
            loadRepository(repositoryProperties);
        }
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.publisher = applicationEventPublisher;
    }
    /**
     * The repository is created, given its connection properties and started before it is stored
     * in managedRepository, so availability checks pass only after startup. The
     * FetchUserDetailsEvent follows, so its listeners find the repository available. A failure
     * before the assignment leaves the field unchanged; any failure is logged and returns false.
     */
    private boolean loadRepository(RepositoryProperties repositoryProperties)
    {
        try
        {
            ManagedRepository repo = repositoryFactory.createManagedRepository(repositoryProperties);
            repo.setConnectionProperties(repositoryProperties.getConnectionProperties());
            LOGGER.info("Repository {} loaded in Ignite Web Client", repositoryProperties.getDisplayName());
            repo.startup();
            this.managedRepository = repo;
            // publish event to trigger fetching user details
            publisher.publishEvent(new FetchUserDetailsEvent(this));
            LOGGER.info("Managed Repo Initialized and triggered the event");
            return true;
        }
        catch (Exception e)
        {
            LOGGER.error("Error loading Repository", e);
            return false;
        }
    }
    
    /**
     * Builds fresh properties from IDCStateProviderService on each call; nothing is cached.
     */
    private RepositoryProperties fetchRepositoryProperties()
    {
        return new RepositoryProperties(IDCStateProviderService.getRepositoryProperties());
    }

    /**
     * Returns null rather than throwing while no repository is loaded.
     */
    @Override
    public String getRepositoryName()
    {
        return managedRepository != null ? managedRepository.getName() : null;
    }

    /**
     * Falls back to the configured properties when no repository is loaded, so the type is known
     * even before startup.
     */
    @Override
    public DatabaseType getRepositoryDatabaseType()
    {
        if (managedRepository != null) { return managedRepository.getDatabaseType(); }

        final RepositoryProperties repositoryProperties = fetchRepositoryProperties();
        return repositoryProperties.getDatabaseType();
    }

    /**
     * Uses the same fallback as getRepositoryDatabaseType, for the connection properties.
     */
    public ConnectionProperties getRepositoryConnectionProperties()
    {
        if (managedRepository != null) { return managedRepository.getConnectionProperties(); }

        final RepositoryProperties repositoryProperties = fetchRepositoryProperties();
        return repositoryProperties.getConnectionProperties();
    }

    /**
     * Package-level access for collaborators in this package; it throws rather than returning
     * null.
     */
    ManagedRepository getManagedRepository() throws RepositoryNotAccessibleException
    {
        checkRepositoryAvailable();
        return managedRepository;
    }

    @Override
    public final boolean isRepositoryAccessible()
    {
        return managedRepository != null;
    }

    @Override
    public boolean isDemoMode() throws RepositoryNotAccessibleException
    {
        checkRepositoryAvailable();
        return managedRepository.isDemoMode();
    }

    /**
     * Entry point for periodic refresh; whether a full refresh is forced comes from the system
     * property read at class load.
     */
    public void refreshRepositories()
    {
        performRefresh(forceRefresh);
    }
    
    /**
     * Does nothing until init has run and a repository is loaded. Refreshes never overlap: if
     * another refresh holds the lock, this call logs a warning and returns. The first refresh
     * after timeAtMidnight also cleans up the repository, purges the SQL text cache and
     * recalculates the repository size.
     */
    protected void performRefresh(boolean force)
    {
        if ((initialized) && (managedRepository != null))
        {
            boolean locked = refreshLock.tryLock();
            if (locked)
            {
                try
                {
                    boolean isMidnight = false;
                    long now = System.currentTimeMillis();
                    // Example: with timeAtMidnight at T, a refresh at T plus 5 minutes sets
                    // isMidnight and moves the mark to T plus one day, so later refreshes that day
                    // skip the cleanup. The mark advances one day per refresh, so after a gap of
                    // several days the following refreshes keep running the cleanup until the mark
                    // passes the current time.
                    if (timeAtMidnight < now)
                    {
                        isMidnight = true;
                        timeAtMidnight = DateTimeUtils.addDays(timeAtMidnight, 1);
                    }
                    LOGGER.debug("Refreshing Repository");
                    long fetchTime = System.currentTimeMillis();

                    // Any Throwable from the refresh or the cleanup is logged and absorbed here;
                    // if the refresh itself throws, the cleanup steps below are skipped for this
                    // cycle.
                    try
                    {
                        managedRepository.refresh(force);
                        if (LOGGER.isDebugEnabled())
                        {
                            long differenceTime = System.currentTimeMillis() - fetchTime;
                            LOGGER.debug("Time to refresh Repository: {} ms", differenceTime);
                        }

                        // Cleanup runs only after the refresh call above has returned normally.
                        if (isMidnight)
                        {
                            managedRepository.cleanUp();
                            sqlTextCache.purgeCache(false);
                            managedRepository.updateRepositorySize();
                        }
                    }
                    catch (Throwable t) //NOPMD - suppressed AvoidCatchingThrowable
                    {
                        LOGGER.warn("Error refreshing Repository", t);
                    }
                }
                catch (Exception e)
                {
                    LOGGER.warn("Error refreshing repositories", e);
                }
                finally
                {
                    // Released in finally, so an exception in the refresh bookkeeping cannot lock
                    // out later refreshes.
                    refreshLock.unlock();
                }
            }
            else
            {
                LOGGER.warn("Repository [{}] has not finished last refresh. Ignoring for this cycle", managedRepository.getName());
            }
        }
    }

    /**
     * Reloads database information in the loaded repository.
     */
    public void refreshDatabases() throws RepositoryNotAccessibleException
    {
        checkRepositoryAvailable();
        managedRepository.refreshDatabases();
    }

    /**
     * Answers false rather than throwing. An unavailable repository (reported by
     * getManagedRepository as an exception), an unknown database id or any other failure all yield
     * false; the result is true only when the database has a virtual machine id.
     */
    @Override
    public boolean isDatabaseLinkedToVM(Integer databaseId)
    {
        try
        {
            ManagedRepository repo = getManagedRepository();
            if (repo == null)
            {
                return false;
            }

            ManagedDatabase db = repo.getManagedDatabase(databaseId);
            if (db == null)
            {
                return false;
            }
                    
            return db.getVirtualMachineId() != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Maps the repository's retry count to a license state through RepositoryLicenseState.fromId.
     */
    public RepositoryLicenseState getLicenseState()
    {
            return RepositoryLicenseState.fromId(managedRepository.getRetryCount());            
    }

    /**
     * As an inner class, each instance is bound to the RepositoryManager that made it and uses
     * that manager's PasswordEncoder, and equals and hashCode include that manager. The three
     * constructors give three kinds of user: repository users (id set, roles from the user type),
     * LDAP users (ROLE_LDAP with groups and DN) and SAML users (groups as authorities plus
     * ROLE_IGNITE). The password is kept only in encoded form.
     */
    class RepositoryUserDetails implements IgniteUserDetails
    {
        private static final long                          serialVersionUID        = -5500309129484034885L;
        private String                    username;
        private String                    encryptedPassword;
        private boolean                     isAccountNonExpired;
        private boolean                     isAccountNonLocked;
        private boolean                    isCredentialsNonExpired;
        private boolean                     isEnabled;
        private boolean                     samlUser;
        /**
         * Set only by the repository-user constructor; isRepositoryUser tests it.
         */
        private Long                        id;
        private List<String>                groups;
        private boolean                     hasLimitedGroups;
        private String                      userDn;
        private Collection<? extends GrantedAuthority>      authorities;

        RepositoryUserDetails(RepositoryUser user)
        {
            id = Long.valueOf(user.getId());
            username = user.getName();
            // repository users are always enabled and non-locked
            isEnabled = true;
            isAccountNonLocked = true;
            isCredentialsNonExpired = true;
            encryptPassword(user.getPassword());

            // Orion service users get ROLE_ORION when no expiry is set, and ROLE_ORION_TEMP with
            // an expiry check otherwise; all other repository users get ROLE_IGNITE.
            String[] authority;
            if (user instanceof RepositoryOrionServiceUser)
            {
                Date expTime= ((RepositoryOrionServiceUser) user).getAcccountExpirationTime();
                if (expTime == null)
                {
                    authority = new String[]
                    {
                        "ROLE_ORION"
                    };
                    isAccountNonExpired = true;
                }
                else
                {
                    authority = new String[]
                    {
                        "ROLE_ORION_TEMP"
                    };
                    // Evaluated once at construction: an expiry in the future gives true, and the
                    // flag does not change afterwards even once that time passes.
                    isAccountNonExpired = expTime.after(new Date());
                }
                
                
            }
            else
            {
                authority = new String[]
                {
                    "ROLE_IGNITE"
                };
                isAccountNonExpired = true;
            }
            authorities = Collections.unmodifiableList(AuthorityUtils.createAuthorityList(authority));
        }

        /**
         * All account flags come from the caller, id stays null so isRepositoryUser is false, and
         * the only authority is ROLE_LDAP, which isLdapUser looks for.
         */
        RepositoryUserDetails(String username, String password, List<String> groups, boolean hasLimitedGroups, String userDn, boolean isEnabled, boolean isAccountNonLocked, boolean isCredentialsNonExpired, boolean accountNonExpired)
        {
            this.username = username;
            this.groups = groups;
            this.hasLimitedGroups = hasLimitedGroups;
            this.userDn = userDn;
            this.isEnabled = isEnabled;
            this.isAccountNonLocked = isAccountNonLocked;
            this.isCredentialsNonExpired = isCredentialsNonExpired;
            this.isAccountNonExpired = accountNonExpired;
            this.authorities = Collections.unmodifiableList(AuthorityUtils.createAuthorityList("ROLE_LDAP"));
            encryptPassword(password);
        }

        RepositoryUserDetails(String username,List<String> groupsMemebr, boolean samlGroup){
            this.username = username;
            // SAML users are always enabled, non-locked and non-expired
            this.isEnabled = true;
            this.isAccountNonLocked = true;
            this.isCredentialsNonExpired = true;
            this.isAccountNonExpired = true;
            this.samlUser = samlGroup;
            String password = ""; //no password for Saml User
            // add the base role ROLE_IGNITE to the groups received in the SAML response
            if(groupsMemebr != null) {
                // The list passed in is changed in place, so the caller's list also gains
                // ROLE_IGNITE and the stored groups are that same list; when it is null, the
                // authorities and the encoded password stay null.
                groupsMemebr.add("ROLE_IGNITE");
                groups = groupsMemebr;
                this.authorities = Collections.unmodifiableList(AuthorityUtils.createAuthorityList(groupsMemebr.toArray(size -> new String[size])));
                encryptPassword(password);
            }
        }

        /**
         * Uses the outer manager's PasswordEncoder; the raw value is not kept.
         */
        private void encryptPassword(String password)
        {
            encryptedPassword = passwordEncoder.encode(password);
        }

        /**
         * True only for details built from a repository user, since only that constructor sets id.
         */
        public boolean isRepositoryUser()
        {
            return id != null;
        }

        @Override
        public Collection<? extends GrantedAuthority> getAuthorities()
        {
            return authorities;
        }

        @Override
        public String getPassword()
        {
            return encryptedPassword;
        }

        @Override
        public String getUsername()
        {
            return username;
        }

        @Override
        public Long getId()
        {
            return id;
        }

        @Override
        public List<String> getGroups()
        {
            // Null groups become an empty list; otherwise callers get a read-only view and cannot
            // change the groups through it.
            if (groups == null)
                return Collections.emptyList();
            return Collections.unmodifiableList(groups);
        }

        @Override
        public boolean isLimitedGroups()
        {
            return hasLimitedGroups;
        }

        @Override
        public String getUserDn()
        {
            return userDn;
        }

        @Override
        public boolean isAccountNonExpired()
        {
            return isAccountNonExpired;
        }

        @Override
        public boolean isAccountNonLocked()
        {
            return isAccountNonLocked;
        }

        @Override
        public boolean isCredentialsNonExpired()
        {
            return isCredentialsNonExpired;
        }

        @Override
        public boolean isEnabled()
        {
            return isEnabled;
        }

        @Override
        public boolean isLdapUser()
        {
            // Null authorities give false; otherwise the result is true as soon as an authority
            // named ROLE_LDAP is found.
            boolean isLdap = false;
            if (authorities != null)
            {
                for (GrantedAuthority authority : authorities)
                {
                    isLdap = "ROLE_LDAP".equals(authority.getAuthority());

                    if (isLdap)
                    {
                        break;
                    }
                }
            }
            return isLdap;
        }

        @Override
        public boolean isSamlUser() {
            return samlUser;
        }

        public String getName()
        {
            return getUsername();
        }

        @Override
        public int hashCode()
        {
            // Covers the same fields as equals, plus the owning manager; the encoded password and
            // samlUser are in neither. Booleans contribute 1231 or 1237, the values
            // Boolean.hashCode uses.
            final int prime = 31;
            int result = 1;
            result = prime * result + getRepositoryManager().hashCode();
            result = prime * result + (authorities == null ? 0 : authorities.hashCode());
            result = prime * result + (hasLimitedGroups ? 1231 : 1237);
            result = prime * result + (id == null ? 0 : id.hashCode());
            result = prime * result + (isAccountNonExpired ? 1231 : 1237);
            result = prime * result + (isAccountNonLocked ? 1231 : 1237);
            result = prime * result + (isCredentialsNonExpired ? 1231 : 1237);
            result = prime * result + (isEnabled ? 1231 : 1237);
            result = prime * result + (groups == null ? 0 : groups.hashCode());
            result = prime * result + (userDn == null ? 0 : userDn.hashCode());
            result = prime * result + (username == null ? 0 : username.hashCode());

            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Requires the exact same class and the same owning manager, then compares the
            // remaining fields with null-safe checks; two details that differ only in encoded
            // password or samlUser are equal.
            if (this == obj) { return true; }

            if (obj == null) { return false; }

            if (getClass() != obj.getClass()) { return false; }

            RepositoryUserDetails other = (RepositoryUserDetails) obj;

            if (!getRepositoryManager().equals(other.getRepositoryManager())) { return false; }

            if (authorities == null)
            {
                if (other.authorities != null) { return false; }
            }
            else if (!authorities.equals(other.authorities)) { return false; }

            if (hasLimitedGroups != other.hasLimitedGroups) { return false; }

            if (id == null)
            {
                if (other.id != null) { return false; }
            }
            else if (!id.equals(other.id)) { return false; }

            if (isAccountNonExpired != other.isAccountNonExpired) { return false; }

            if (isAccountNonLocked != other.isAccountNonLocked) { return false; }

            if (isCredentialsNonExpired != other.isCredentialsNonExpired) { return false; }

            if (isEnabled != other.isEnabled) { return false; }

            if (groups == null)
            {
                if (other.groups != null) { return false; }
            }
            else if (!groups.equals(other.groups)) { return false; }

            if (userDn == null)
            {
                if (other.userDn != null) { return false; }
            }
            else if (!userDn.equals(other.userDn)) { return false; }

            if (username == null)
            {
                if (other.username != null) { return false; }
            }
            else if (!username.equals(other.username)) { return false; }

            return true;
        }

        /**
         * Gives equals access to the other instance's owning manager, which RepositoryManager.this
         * cannot reach.
         */
        private RepositoryManager getRepositoryManager()
        {
            return RepositoryManager.this;
        }

        @Override
        public String toString()
        {
            // Leaves out the password and the groups.
            return "username=" + username + ", id=" + id + ", userDn=" + userDn + ", isLdapUser=" + isLdapUser() + ", isAccountNonExpired=" + isAccountNonExpired + ", isAccountNonLocked=" + isAccountNonLocked + ", isCredentialsNonExpired="
                    + isCredentialsNonExpired + ", isEnabled=" + isEnabled + ", isLimitedGroups=" + hasLimitedGroups;
        }
    }

    @Override
    public void writeRepositoryInfoLogs()
    {
        // Delegates to the loaded repository's info logging.
        managedRepository.writeAllRepositoryInfoLogs();
    }
}
