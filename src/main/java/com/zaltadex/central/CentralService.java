package com.zaltadex.central;

import com.zaltadex.central.persist.CentralDAO;
import com.zaltadex.central.util.CentralUtils;
import com.zaltadex.central.util.FetchUserDetailsEvent;
import com.zaltadex.central.util.JobTrackerTracker;
import com.zaltadex.central.util.RetryableTask;
import com.zaltadex.central.util.VersionCompareResults;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.parameters.service.ParameterService;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.JobTracker;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.core.RepositoryManager;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.utils.ExceptionUtils;
import com.zaltadex.iwc.webservice.auth.CentralKeyStore;
import com.zaltadex.iwc.webservice.client.ClientFactory;
import com.zaltadex.iwc.webservice.client.MyJAXRSClientFactoryBean;
import com.zaltadex.iwc.webservice.model.CentralError;
import com.zaltadex.iwc.webservice.model.CentralRepositoryService;
import com.zaltadex.iwc.webservice.model.DatabaseSummaries;
import com.zaltadex.iwc.webservice.model.DatabaseSummary;
import com.zaltadex.iwc.webservice.model.NameValuePairs;
import com.zaltadex.iwc.webservice.model.RepositorySummary;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * This class provides services for interaction with Zaltadex Remote Central
 * module.
 */
public class CentralService implements InitializingBean, ApplicationListener {	
	/**
	 * Cache keys and persisted summary file names are built as "<username>-<server>-<port>";
	 * parsing in identifyFilesToRead and updateCacheFromFiles relies on this layout.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(CentralService.class);

	/**
	 * Separator between username, server and port in cache keys and file names.
	 * identifyFilesToRead takes the text before the first occurrence as the username, so a
	 * username containing this character is cut short there.
	 */
	private static final String SEP = "-";

	/**
	 * Errors from background refreshes are matched against this text as a prefix. A match stops
	 * further refreshes for that user with the stored password, so a rejected password is not
	 * resent on every job run.
	 */
	private static final String ldapErrMsg = "Unable to authenticate user using LDAP.";
	private static final int ldapErrMsgLength = ldapErrMsg.length();

	/**
	 * Seconds a user must wait between cache refresh requests in doCacheTimedOut when no per-user
	 * interval is saved. It is static, so the value read on FetchUserDetailsEvent applies to every
	 * instance.
	 */
	private static int newReqFrequency = 300; // refresh cache if not fetched for last (seconds)

	private boolean showAllErrors = false; // false = report errors to the user as generic messages
	private boolean supportToken = true; // set to false to disable token login
	private ThreadPoolTaskExecutor taskExecutor;
	private ClientFactory clientFactory;
	private CentralDAO centralDao = CentralDAO.getInstance();
	private InfoResultsComparator comparator = new InfoResultsComparator();
	private DatabaseTypeComparator dbComparator = new DatabaseTypeComparator();
	private JobTrackerTracker<RemoteResultsRepository> jobTrackerTracker = new JobTrackerTracker<>();
	private CentralRepositoryService centralRepositoryService;
	private MyJAXRSClientFactoryBean localServiceFactory = null;
	private CentralKeyStore keyStore = null;

	private String detailAlarmLevel = null;
	private int detailCount = 200;

	private boolean performAutoUpdate = true;

	/**
	 * Parallel arrays handed to RetryableTask through the getters. The setters ignore null or
	 * empty input, so both arrays always have at least one element, but they are never checked
	 * against each other's length.
	 */
	private int[] retryIntervals = {10, 30, 60};
	private int[] retryAttempts = {1, 1, 1};

	private CacheManager cacheManager;
	private Cache cache;
	/**
	 * Starts at construction time, so the first doRefreshCacheJob run only does work once a full
	 * CENTRAL_CACHE_REFRESH_FREQUENCY period has passed. onApplicationEvent resets it.
	 */
	private long lastRefreshJobTime = System.currentTimeMillis();

	/**
	 * All three maps are keyed by username. lastRefreshPasswd holds the users that
	 * doRefreshCacheJob refreshes in the background; removing a user from it stops those
	 * refreshes.
	 */
	private Map<String, Long> lastRefreshTime = new ConcurrentHashMap<>();
	private Map<String, String> lastRefreshPasswd = new ConcurrentHashMap<>();
	private Map<String, Long> userRefreshInterval = new ConcurrentHashMap<>();
	/**
	 * Users whose summaries are not refreshed in the background: LDAP users seen in
	 * getRemoteRepositoryResults, or users with no password found. isLdapUser reads this set. It
	 * is a plain HashSet but is written from request threads and the event thread.
	 */
	private Set<String> nonDpaUsers = new HashSet<>();

	/**
	 * Placeholder error stored on a new cache entry while the first fetch runs in the background.
	 */
	private final String ASYNC_REQ_MSG = "Will re-try in next refresh cycle or try refresh manually";

	@Autowired
	private ParameterService parameterService;

	@Autowired
	private RepositoryManager repoManager;


	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
		// The "centralCache" cache must exist in the manager. Every cache operation in this class
		// uses this field without a null check.
		this.cache = cacheManager.getCache("centralCache");
	}


	/**
	 * Sets up local encryption and remote-property access through localServiceFactory. On any
	 * failure the factory stays null, and encryptString and addDomain then fall back for the
	 * central host.
	 */
	@Override
	public void afterPropertiesSet() {
		try {
			final NameValuePairs serviceProperties = centralRepositoryService.getServiceProperties();
			localServiceFactory = new MyJAXRSClientFactoryBean();
			ClientFactory.configureKeyInfo(localServiceFactory, serviceProperties);
			String sharedPrivateKey = localServiceFactory.getSharedPrivateKey();
			// keyStore must be set before this runs. If it is null, the resulting exception is
			// caught and the local factory is discarded.
			keyStore.setSecretSharedKey(sharedPrivateKey);
		} catch (Exception e) {
			// local service factory not available
			localServiceFactory = null;
		}

		// When auto update is off, the DAO updates the stored repositories. Otherwise the
		// repositories are only listed to the log.
		if(!performAutoUpdate) {
			centralDao.updateRemoteRepositories(this);
		} else {
			try {
				final List<RemoteRepository> remoteRepositories = getRemoteRepositories();
				for (RemoteRepository repository : remoteRepositories) {
					LOGGER.info(repository.toString());
				}
			} catch (Exception e) {
				LOGGER.warn("Error listing all RemoteRepositories");
			}
		}
	}


	public void setAutoUpdate(boolean performAutoUpdate) {
		this.performAutoUpdate = performAutoUpdate;
	}

	public void setRetryIntervals(int[] retryIntervals) {
		if (retryIntervals != null && retryIntervals.length > 0) {
			this.retryIntervals = retryIntervals;
		}
	}

	public int[] getRetryIntervals() {
		return this.retryIntervals;
	}

	public void setRetryAttempts(int[] retryAttempts) {
		if (retryAttempts != null && retryAttempts.length > 0) {
			this.retryAttempts = retryAttempts;
		}
	}

	public int[] getRetryAttempts() {
		return this.retryAttempts;
	}

	/**
	 * Sets a task executor, so we can await thread completion and handle
	 * partial results.
	 *
	 * @param taskExecutor
	 */
	public void setTaskExecutor(ThreadPoolTaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

	/**
	 * Set Central key store
	 *
	 * @param centralKeyStore Central key store
	 */
	public void setCentralKeyStore(CentralKeyStore centralKeyStore) {
		this.keyStore = centralKeyStore;
	}

	public void setDetailCount(int detailCount) {
		this.detailCount = detailCount;
	}

	public int getDetailCount() {
		return this.detailCount;
	}

	/**
	 * Sets the alarm level to search for
	 *
	 * @param detailAlarmLevel The Alarm Level to search for, can be null
	 */
	public void setDetailAlarmLevel(String detailAlarmLevel) {
		if (StringUtils.isEmpty(detailAlarmLevel)) {
			this.detailAlarmLevel = null;
		} else if (AlarmLevel.NORMAL.getString().equals(detailAlarmLevel)
				|| AlarmLevel.WARNING.getString().equals(detailAlarmLevel)
				|| AlarmLevel.CRITICAL.getString().equals(detailAlarmLevel)) {
			this.detailAlarmLevel = detailAlarmLevel;
		} else {
			throw new IllegalArgumentException(detailAlarmLevel + " is not an accepted value, must be ["
					+ AlarmLevel.NORMAL.getString() + ", "
					+ AlarmLevel.WARNING.getString() + ", "
					+ AlarmLevel.CRITICAL.getString() + "]");
		}
	}

	/**
	 * Returns true if there is an alarm level with a count greater than zero
	 *
	 * @return true if there is an alarm level with a count greater than zero
	 */
	public boolean hasDetailAlarmLevel() {
		// A count of zero or less turns off detail searching even when a level is set.
		return detailAlarmLevel != null && detailCount > 0;
	}

	/**
	 * Sets Central repository service of localhost
	 * 
	 * @param centralRepositoryService Central repository service of localhost
	 */
	public void setCentralRepositoryService(CentralRepositoryService centralRepositoryService) {
		this.centralRepositoryService = centralRepositoryService;
	}

	/**
	 * Sets the client factory
	 *
	 * @param clientFactory The client factory
	 */
	public void setClientFactory(ClientFactory clientFactory) {
		this.clientFactory = clientFactory;
	}

	/**
	 * Gets the client factory
	 *
	 * @return The client factory
	 *
	 */
	public ClientFactory getClientFactory() {
		return clientFactory;
	}

	/**
	 * See description for 'supportToken' above.
	 *
	 * @param supportToken
	 */
	public void setTokenLoginSupported(boolean supportToken) {
		this.supportToken = supportToken;
	}

	/**
	 * Acquire remote repositories.
	 *
	 * @return the remote repositories
	 */
    public List<RemoteRepository> getRemoteRepositories() throws CentralException {
		return centralDao.getRemoteRepositories();
	}

	/**
	 * Save a remote repository.
	 *
	 * @param repository Remote repository
	 * @param username Username of user saving repository
	 * @return The saved repository
	 * @throws CentralException Thrown when repository cannot be saved
	 */
	public RemoteRepository saveRemoteRepository(RemoteRepository repository, String username) throws CentralException {
		LOGGER.info("'{} [{}] ' was add to central by user '{}'", 
				repository.getDisplayName(), repository.getServer(), username);
		// A null or empty display name or notes value passes these length checks.
		if (!StringUtils.isEmpty(repository.getDisplayName()) && repository.getDisplayName().length() > 30) {
			throw new CentralException("Display Name cannot be more than 30 characters.");
		}
		if (!StringUtils.isEmpty(repository.getNotes()) && repository.getNotes().length() > 1000) {
			throw new CentralException("Notes cannot be more than 1000 characters.");
		}
		return centralDao.saveRemoteRepository(repository);
	}

	public RemoteRepository getRemoteRepositoryById(Long id) throws CentralException {
		return centralDao.getRemoteRepository(id);
	}

	public boolean removeRepositoryById(Long id) throws CentralException {
		// Throws if the id is unknown and the lookup returns null. The central host itself can
		// never be removed.
		if (getRemoteRepositoryById(id).getIsCentralHost()) {
			throw new CentralException("Can't delete local Ignite Server.");
		}
		final RemoteRepository remoteRepository = centralDao.getRemoteRepository(id);
		// Drops cached client connections before the row is deleted, so no connection to the
		// removed server is reused.
		clientFactory.removeConnectionsFromCache(remoteRepository);
		return centralDao.removeRepositoryById(id);
	}

	public Boolean isCentralHost() {
		return centralDao.isCentralHost();
	}

	/**
	 * Get whether all errors from remote servers should be shown to the user
	 *
	 * @return true if every error should be reported to the user
	 */
	public boolean getShowAllErrors() {
		return showAllErrors;
	}

	/**
	 * Set whether all errors from remote servers should be shown to the user
	 *
	 * @param showAllErrors
	 *            true if every error should be reported to the user
	 */
	public void setShowAllErrors(boolean showAllErrors) {
		this.showAllErrors = showAllErrors;
	}

	/**
	 * Tests the connection to a repository, retrying with the other protocol if needed.
	 *
	 * @param repository the repository to test
	 * @return the test result
	 */
	public RemoteConnectionTestResult testRepoConnection(RemoteRepository repository) {
		final RemoteConnectionTestResult result = new RemoteConnectionTestResult();
		try {
			result.setSuccess(testRepoConnectionImpl(repository));
			result.setSsl(repository.isHttps());
		} catch (Exception e) {
			if (retryOtherProtocol(e)) {
				try {
					repository.setProtocol(repository.isHttps() ? "http" : "https");
					result.setSuccess(testRepoConnectionImpl(repository));
					result.setSsl(repository.isHttps());
					return result;
				} catch (Exception e1) {
					// ignore
				}
			}
			result.setSuccess(false);
			result.setError(CentralUtils.getRootCauseString(e));
			// A refused connection to a host that answers within 5000 ms is reported as a wrong
			// port, not as an unreachable host.
			if (ExceptionUtils.getRootCause(e) instanceof ConnectException) {
				if (CentralUtils.isHostReachable(repository.getServer(), 5000)) {
					result.setError("Invalid port: " + repository.getPort());
				}
			}
			logException("Error getting remote properties on '" + repository.getServer() + "'", e);
		}
		return result;
	}

	/**
	 * Host lookup failures, refused connections and connect timeouts would fail the same way on
	 * the other protocol, so they are not retried. A read timeout means a server answered, so
	 * retrying with the other protocol may still help.
	 */
	private boolean retryOtherProtocol(Throwable e) {
		final Throwable rootCause = ExceptionUtils.getRootCause(e);
		if (rootCause instanceof UnknownHostException || rootCause instanceof ConnectException) {
			return false;
		}
		if (rootCause instanceof SocketTimeoutException) {
			// Throws if the timeout exception has no message.
			if (rootCause.getMessage().toLowerCase().contains("read timed out")) {
				return true;
			}
			return false;
		}
		return true; // other types of errors
	}

	/**
	 * @param repository The remote repository
	 * 
	 * @throws Exception Thrown when unable to get service properties
	 */
	private boolean testRepoConnectionImpl(RemoteRepository repository) throws Exception {
		// A null or empty property list counts as a failed connection even though no exception was
		// thrown.
		final NameValuePairs serviceProperties = getRestClient(repository, null, null, false).getServiceProperties();
		if (serviceProperties == null || serviceProperties.getNameValuePairs().isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Create token for passing through to remote servers as opposed to clear text logins and passwords
	 *
	 * @param remoteRepo the remote repository
	 * @param asUser the username
	 * @param asPassword the password
	 * @param tokenRequest the token request to encrypt and send
	 *
	 * @return the token, or null if not created
	 */
	public String createTokenForUser(final RemoteRepository remoteRepo, final String asUser, final String asPassword, final String tokenRequest) throws Exception {
		// Returns null when token login is off, when the remote version is newer than
		// TOKEN_VERSION, or when the request cannot be encrypted.
		String token = null;
		if (supportToken) {
			final ThreadLocalData localData = new ThreadLocalData(false);

			token = new RetryableTask<String>(remoteRepo, asUser, localData, this, true) {
				@Override
				public String doWork() throws Exception {
					final VersionCompareResults results = clientFactory.compareVersions(CentralRepositoryService.TOKEN_VERSION, remoteRepo, "token.version");
					// Only remotes reporting the same or an older token version get a token
					// request.
					if (results != VersionCompareResults.SAME && results != VersionCompareResults.OLDER) {
						String incompatibleMessage = null;
						if (LOGGER.isDebugEnabled()) {
							incompatibleMessage = clientFactory.getIncompatibleMessage(remoteRepo, results);
							LOGGER.debug("Not calling createTokenForUser(). {}", incompatibleMessage);
						}
					} else {
						final CentralRepositoryService restClient = getRestClient(remoteRepo, asUser, asPassword, false);
						final String encryptedString = encryptString(remoteRepo, tokenRequest);
						if (encryptedString != null) {
							LOGGER.trace("create token out 1: {}", tokenRequest);
							LOGGER.trace("create token out 2: {}", encryptedString);
							try {
								return restClient.createTokenForUser(encryptedString);
							} catch (Exception e) {
								LOGGER.debug("Error in remote call to {}.createTokenForUser()", remoteRepo.getServer(), e);
								throw e;
							}
						}
					}
					return null;
				}
			}.call();
		}
		return token;
	}

	/**
	 * Convenience method for encrypting a string.
	 *
	 * @param repository the RemoteRepository
	 * @param text the text to encrypt
	 *
	 * @return the encrypted text
	 */
	private String encryptString(RemoteRepository repository, String text) {
		// The central host is encrypted with the local factory's shared key. If that factory
		// failed to start, the result is null and no token is requested.
		if (isLocalRepo(repository)) {
			if (localServiceFactory != null) {
				try {
					return localServiceFactory.encrypt(text);
				} catch (Exception e) {
					// ignored; returns null if can't be encrypted
				}
			}
		} else {
			return clientFactory.encryptString(repository, text);
		}
		return null;
	}

	private RemoteResultsRepository getRemoteRepositoryResults(RemoteRepository repository, String username, String password, boolean forceRefresh, ThreadLocalData data) {
		RemoteResultsRepository repoResults;
		try {
			final IgniteUserDetails igniteUserDetails = SecurityUtils.getIgniteUserDetails();
			// LDAP users are added to nonDpaUsers, which keeps them out of the background refresh
			// and marks them as LDAP users for getRestClient.
			if (!nonDpaUsers.contains(username) && (igniteUserDetails != null && igniteUserDetails.isLdapUser())) {
				nonDpaUsers.add(username);
			}
			
			// Returns the cached entry, or a new placeholder, without waiting for the remote call.
			// A first call therefore gives a failed result with isNewReq set.
			final RepositorySummary result= getRepositorySummary(repository, username, password, forceRefresh, data);
			if (result == null) {
				repoResults = new RemoteResultsRepository(repository, false, null);
				repoResults.setError("Connected but got null response.");
			} else if (!result.isSuccess()) {
				repoResults = new RemoteResultsRepository(repository, false, null);
				repoResults.setNewReq(result.isNewReq());
				repoResults.setError(result.getError());
			} else {
				repoResults = new RemoteResultsRepository(repository, true, result);
				addDomain(repoResults, repository);
			}
		} catch (CentralException ex) {
			repoResults = new RemoteResultsRepository(repository, false, null);
			repoResults.setError(ex.getLocalizedMessage());
		} catch (Exception ex) {
			repoResults = new RemoteResultsRepository(repository, false, null);
			final CentralError centralError = CentralUtils.getCentralErrorFromException(ex);
			if (centralError != null) {
				repoResults.setError("Could not connect: " + centralError.getErrorMessage());
				repoResults.setErrorCode(centralError.getErrorCode());
			} else {
				repoResults.setError("Could not connect: " + CentralUtils.getRootCauseString(ex));
			}
			logException("Error getting RepositorySummary on '" + repository.getServer() + "' for user '" + username + "'", ex);
		}
		return repoResults;
	}

	/**
	 * Example: user "bob", server "db1", port 8124 gives "bob-db1-8124". With an empty username
	 * the result is "-db1-8124", which clearRepoCache uses as a suffix match.
	 */
	private String generateKey(String username, RemoteRepository repo) {
		return new StringBuilder(username).append(SEP).append(repo.getServer()).append(SEP).append(repo.getPort()).toString();
	}

	private List<File> identifyFilesToRead() {
		List<File> files = centralDao.listRepoSummaryFilesFromFolder();
		LOGGER.info("identifyFilesToRead No. of files {}", files.size());

		files.stream().forEach(file -> {
			String name = file.getName();
			// Removes a five-character file extension from the name to get the cache key.
			String noSuffix = name.substring(0, name.length() - 5);
			// Throws if the name has no separator. The exception escapes forEach and aborts the
			// whole scan.
			String username = noSuffix.substring(0, noSuffix.indexOf(SEP));
			if (nonDpaUsers.contains(username)) {
				return;
			}
			// Users who already have a stored password are skipped, so their entry in
			// lastRefreshTime is not reset here.
			if (lastRefreshPasswd.containsKey(username)) {
				return;
			}
			String password = retrieveUserPassword(username);
			if (password == null) {
				nonDpaUsers.add(username);
				return;
			}
			lastRefreshPasswd.put(username, password);
			lastRefreshTime.put(username, System.currentTimeMillis());
		});

		LOGGER.info("identifyFilesToRead No. of DPA users={}, Non-DPA users={}", lastRefreshPasswd.size(), nonDpaUsers.size());
		return files;
	}

	/**
	 * Loads persisted summaries into the cache on four worker threads. Entries already in the
	 * cache are kept, because fresher data wins over file data.
	 */
	private void updateCacheFromFiles(List<File> filesToProcess) {
		int count = filesToProcess.size();
		CountDownLatch cdl = new CountDownLatch(count);
		LOGGER.info("updateCacheFromFiles started count {}", count);
		ExecutorService executorService = Executors.newFixedThreadPool(4);

		filesToProcess.forEach(file -> {
			executorService.execute(() -> {
				String name = file.getName();
				String key = name.substring(0, name.length() - 5);
				RepositorySummary repoSummary = centralDao.retrieveRepoSummaryFromFile(file);
				cache.putIfAbsent(key, repoSummary);
				// If a file read throws, countDown is skipped. The wait below then runs the full
				// two minutes, and that file is counted as not loaded.
				cdl.countDown();
			});
		});
		executorService.shutdown();
		try {
			// Waits at most two minutes. Files still unread then finish loading in the background
			// after this method returns.
			cdl.await(2, TimeUnit.MINUTES);
			long loaded = count - cdl.getCount();
			LOGGER.info("updateCacheFromFiles ended count {}", loaded);
		} catch (InterruptedException e) {
			LOGGER.warn("updateCacheFromFiles failed {}", e.getMessage());
		}
	}

	/**
	 * Returns null for a missing user or any lookup failure. Callers treat null as a user who is
	 * not refreshed.
	 */
	private String retrieveUserPassword(String username) {
		String password = null;
		try {
			password = repoManager.getUserDetails(username).getPassword();
		} catch (Exception e) {
			LOGGER.warn("retrieveUserPassword failed {} {}", username, e.getMessage());
		}
		return password;
	}

	/**
	 * Removes the user's entries from the cache and the persisted files.
	 * 
	 * @param username user whose entries needs to be cleared from cache
	 */
	private void clearCacheByUser(String username) {
		LOGGER.info("clearCacheByUser started {} ", username);

		List<RemoteRepository> remoteRepositories = null;
		try {
			remoteRepositories = centralDao.getEnabledRemoteRepositories();
			remoteRepositories.forEach(repository -> {
				String key = generateKey(username, repository);
				cache.evictIfPresent(key);
			});
		} catch (CentralException e) {
			LOGGER.warn("clearCacheByUser cache evict failed: {} {}", username, e.getMessage());
		}

		// The true flag here, compared with false in clearCacheByRepo, appears to pick prefix
		// matching over suffix matching of file names.
		final String filePrefix = username + SEP;
		try {
			centralDao.deleteFilesFromFolder(filePrefix, true);
		} catch (IOException e) {
			LOGGER.warn("clearCacheByUser file delete failed: {} {}", username, e.getMessage());
		}

		LOGGER.info("clearCacheByUser ended {} ", username);
	}

	/**
	 * Removes the repository's entries from the cache and the persisted files.
	 * 
	 * @param repository repository whose entries needs to be cleared from cache
	 */
	public void clearCacheByRepo(RemoteRepository repository) {
		LOGGER.info("clearCacheByRepo started {} ", repository);

		// Only users present in lastRefreshTime are evicted. Entries for other users stay in the
		// cache until they expire or are replaced.
		Set<String> usernames = lastRefreshTime.keySet();
		for (String username : usernames) {
			String key = generateKey(username, repository);
			cache.evictIfPresent(key);
		}

		String filePrefix = generateKey("", repository); // username = ""
		try {
			centralDao.deleteFilesFromFolder(filePrefix, false);
		} catch (IOException e) {
			LOGGER.warn("clearCacheByRepo file delete failed: {} {}", repository, e.getMessage());
		}

		LOGGER.info("clearCacheByRepo ended {} ", repository);
	}

	/**
	 * delete cache entries for all entries
	 */
	public void clearCache() {
		LOGGER.info("clearCache started");
		// Clears the cache, the refresh bookkeeping and the persisted folder. userRefreshInterval
		// is kept.
		cache.clear();
		lastRefreshTime.clear();
		lastRefreshPasswd.clear();
		nonDpaUsers.clear();
		boolean deleted = centralDao.deleteRepoSummaryFolder();
		LOGGER.info("clearCache ended {}", deleted);
	}

	/**
	 * Refresh cache for users where last refresh duration is greater than mandatoryRefreshRate
	 * 
	 * @throws CentralException
	 */
	public void doRefreshCacheJob() throws CentralException {
		final int mandatoryRefreshRate = parameterService.getRepositoryParameterValueByName("CENTRAL_CACHE_REFRESH_FREQUENCY").getInteger();
		long now = System.currentTimeMillis();
		long durationInMins = (now - lastRefreshJobTime) / 60000;

		if (durationInMins >= mandatoryRefreshRate) {
			LOGGER.info("doRefreshCacheJob started now={}, lastRefreshJobTime={}, durationInMins={}, mandatoryRefreshRate={}", now, lastRefreshJobTime, durationInMins, mandatoryRefreshRate);
			// Set before any work is submitted, so a failure below does not make the next call
			// retry right away.
			lastRefreshJobTime = now;
			final List<RemoteRepository> remoteRepositories = centralDao.getEnabledRemoteRepositories();
			final int remoteReposCount = remoteRepositories.size();

			final Set<String> usernames = lastRefreshPasswd.keySet();
			for (String username : usernames) {
				LOGGER.trace("doRefreshCacheJob for username={}, remoteReposCount={}", username, remoteReposCount);

				lastRefreshTime.put(username, System.currentTimeMillis());
				String password = lastRefreshPasswd.get(username);

				for (RemoteRepository repository : remoteRepositories) {
					try {
						final String key = generateKey(username, repository);
						try {
							// Each user/repository pair becomes its own task. The results are
							// written to the cache and to files; nothing waits for them here.
							taskExecutor.submit(() -> {
								final RetryableTask repositorySummaryRetryableTask = getRepositorySummaryRetryableTask(repository, username, password, key, new ThreadLocalData(true, false), true);
								try {
									repositorySummaryRetryableTask.call();
								} catch (Exception e1) {
									RepositorySummary testSummary = new RepositorySummary();
									testSummary.setError(e1.getLocalizedMessage());
									testSummary.setSuccess(false);
									updateCache(key, testSummary);
									centralDao.persistRepoSummaryByKey(key, testSummary);

									String error = testSummary.getError();
									// Stops refreshes only when the error starts with the LDAP
									// message, so other failures keep being retried with the
									// stored password.
									if (!testSummary.isSuccess() && lastRefreshPasswd.containsKey(username)
											&& error != null && error.length() >= ldapErrMsgLength
											&& error.substring(0, ldapErrMsgLength).equals(ldapErrMsg)) {
										lastRefreshPasswd.remove(username); // stops further refreshes with this password
										LOGGER.warn("doRefreshCacheJob avoided being locked in LDAP for user: {}", username);
									}

									LOGGER.warn("doRefreshCacheJob Exception1: key={} isSuccess={} getError={}", key, testSummary.isSuccess(), error);
								}
							});
						} catch (Exception e) {
							LOGGER.warn("doRefreshCacheJob Exception2: {} {}", key, e.getMessage());
						}
						LOGGER.trace("doRefreshCacheJob repositorySummary={}", repository);
					} catch (Exception e) {
						LOGGER.warn("doRefreshCacheJob Exception3: {}", e.getMessage());
					}
				}
			}

			LOGGER.info("doRefreshCacheJob ended now={}", System.currentTimeMillis());
		}
	}

	/**
	 * Get RepositorySummary for each enabled repository
	 * 
	 * @param username User doing the search
	 * @param password Password for user doing the search
	 * @param forceRefresh whether to refresh the cache entry
	 * 
	 * @return A list of results by remote repository
	 * 
	 * @throws CentralException Thrown if the repositories cannot be read
	 */
	public List<RemoteResultsRepository> getRemoteRepositoriesData(String username, String password, boolean forceRefresh) throws CentralException {
		LOGGER.trace("getRemoteRepositoriesData starting: {} {}", username, forceRefresh);

		final List<RemoteRepository> remoteRepositories = centralDao.getEnabledRemoteRepositories();

		final List<RemoteResultsRepository> remoteReposData = remoteRepositories.stream().map(remoteRepo -> {
			try {
				LOGGER.trace("getRemoteRepositoriesData started: {} {} {}", username, forceRefresh, remoteRepo);
				// the cache entry is refreshed when forceRefresh is true
				return getRemoteRepositoryResults(remoteRepo, username, password, forceRefresh, new ThreadLocalData(true));
			} catch (Exception e) {
				// We should never get an exception here, but just in case do this so they can attempt to view the other repo info.
				LOGGER.warn("getRemoteRepositoriesData failed {} {} {}", username, forceRefresh, remoteRepo);
				return null;
			}
		}).collect(Collectors.toUnmodifiableList());

		LOGGER.trace("getRemoteRepositoriesData ended: {} {} {}", username, forceRefresh, remoteRepositories.size());
		return remoteReposData;
	}

	/**
	 * @param username User doing the search
	 * @param password Password for user doing the search
	 * 
	 * @return Whether previous population was too old to return to user
	 */
	public boolean doCacheTimedOut(String username, String password) {
		LOGGER.trace("doCacheTimedOut starting : {} ", username);

		Long mandatoryRefreshRateTemp = userRefreshInterval.get(username);
		// A saved per-user interval in seconds wins over the global default. Example: 300 seconds
		// gives a wait of 300000 ms.
		long refreshRateSecs = (mandatoryRefreshRateTemp == null) ? newReqFrequency
				: mandatoryRefreshRateTemp;
		long mandatoryRefreshRate = 1000L * refreshRateSecs;

		long now = System.currentTimeMillis();
		Long lastRefreshTimeTemp = lastRefreshTime.get(username);
		// A user never seen before counts as last refreshed at time 0, so the first call always
		// returns true.
		long lastRefreshTimeTemp2 = (lastRefreshTimeTemp == null) ? 0 : lastRefreshTimeTemp;
		long durationLapsed = now - lastRefreshTimeTemp2;

		boolean result = false;
		if (durationLapsed >= mandatoryRefreshRate) {
			lastRefreshTime.put(username, now);
			lastRefreshPasswd.put(username, password);
			result = true;
		}
		LOGGER.trace("doCacheTimedOut info {} {} {} {} {} {} {}", username, result, mandatoryRefreshRate, now, lastRefreshTimeTemp2, refreshRateSecs, durationLapsed);
		return result;
	}

	private void updateCache(String key, RepositorySummary repositorySummary) {
		LOGGER.trace("updateCache result : key={} getResponseReceivedTime={} isSuccess={} isNewReq={} getError={}",
				key, repositorySummary.getResponseReceivedTime(), repositorySummary.isSuccess(), repositorySummary.isNewReq(), repositorySummary.getError());
		cache.put(key, repositorySummary);
	}

	private RepositorySummary fetchCachedRepoSummary(String key) {
		final Cache.ValueWrapper valueWrapper = this.cache.get(key);
		RepositorySummary repositorySummary = null;
		if (valueWrapper != null) {
			repositorySummary = (RepositorySummary) valueWrapper.get();
		}
		LOGGER.trace("fetchCachedRepoSummary result : {} {}", key, repositorySummary == null);
		return repositorySummary;
	}

	private boolean isLdapUser(String username) {
		return nonDpaUsers.contains(username);
	}

	/**
	 * Only a missing entry or a forced update triggers a remote fetch. The caller always gets the
	 * value that was cached before the fetch.
	 */
	private RepositorySummary getRepositorySummary(final RemoteRepository remoteRepo, final String username,
			final String password, boolean updateCache, ThreadLocalData localData) throws Exception {
		final String key = generateKey(username, remoteRepo);
		RepositorySummary cachedRepoSummary = fetchCachedRepoSummary(key);
		// The placeholder is stored first, so requests made while the fetch runs see a pending
		// entry and do not start another fetch.
		if (cachedRepoSummary == null) {
			cachedRepoSummary = new RepositorySummary();
			cachedRepoSummary.setError(ASYNC_REQ_MSG);
			cachedRepoSummary.setNewReq(true);
			cachedRepoSummary.setSuccess(false);
			LOGGER.trace("CREATED NEW: updateCache = {}, key={} && isSuccess={} isNewReq={}", updateCache, key,
					cachedRepoSummary.isSuccess(), cachedRepoSummary.isNewReq());
			updateCache(key, cachedRepoSummary);
		} else if (!updateCache) {
			LOGGER.trace("updateCache = {}, key={} && cachedRepoSummary={} {}", updateCache, key,
					cachedRepoSummary.isSuccess(), cachedRepoSummary.getError());
			return cachedRepoSummary;
		}
		
		// The Future is discarded. A failure is written to the cache as an unsuccessful summary;
		// only the background job also writes it to a file.
		taskExecutor.submit(() -> {
			final RetryableTask repositorySummaryRetryableTask = getRepositorySummaryRetryableTask(remoteRepo, username, password, key, localData, false);
			RepositorySummary testSummary;
			try {
				testSummary = (RepositorySummary) repositorySummaryRetryableTask.call();
			} catch (Exception e) {
				testSummary = new RepositorySummary();
				testSummary.setError(e.getLocalizedMessage());
				testSummary.setSuccess(false);
				updateCache(key, testSummary);
				LOGGER.warn("ERROR new1: {} updateCache={} && isSuccess={} getError={}", key, updateCache, testSummary.isSuccess(), testSummary.getError());
			}
			return testSummary;
		});
		return cachedRepoSummary;
	}

	/**
	 * @param remoteRepo Remote repository
	 * @param username User doing the search
	 * @param password Password for user doing the search
	 * @param key Cache key
	 * @param localData Thread local information
	 * @param writeToFile Whether to write data to a file
	 * 
	 * @return Callable that will return a RepositorySummary
	 */
	private RetryableTask<RepositorySummary> getRepositorySummaryRetryableTask(
			final RemoteRepository remoteRepo, final String username, final String password, final String key,
			ThreadLocalData localData, boolean writeToFile) {
		return new RetryableTask<RepositorySummary>(remoteRepo, username, localData, this, false, writeToFile) {
			@Override
			public RepositorySummary doWork() throws Exception {
				final long startTime = System.currentTimeMillis();
				final VersionCompareResults results = clientFactory.compareVersions(CentralRepositoryService.REPOSITORY_SUMMARY_VERSION, remoteRepo, "repo.summary.version");
				// Only remotes reporting the same or an older summary version are queried. A newer
				// remote fails with the incompatibility message.
				if (results != VersionCompareResults.SAME && results != VersionCompareResults.OLDER) {
					String message = clientFactory.getIncompatibleMessage(remoteRepo, results);
					throw new CentralException(message);
				}
				try {
					final CentralRepositoryService restClient = getRestClient(remoteRepo, username, password, writeToFile);
					final RepositorySummary repositorySummary = restClient.getRepositorySummary(detailAlarmLevel);
					repositorySummary.setResponseReceivedTime(System.currentTimeMillis());
					if (LOGGER.isTraceEnabled()) {
						final ZonedDateTime localStartTime = ZonedDateTime.now();
						LOGGER.trace("Response Time for DPA {} getRepositoryInformation() is {} milliseconds.", remoteRepo.getDisplayName(), localStartTime.toInstant().toEpochMilli() - startTime);
					}
					LOGGER.trace("CLIENT DATA fetched {} {} {}", key, repositorySummary.isSuccess(), repositorySummary.isNewReq());

					// The file is written before the cache. It is written only for background job
					// fetches, so interactive fetches do not change the persisted state.
					if (writeToFile) {
						LOGGER.info("persistCacheFile {}", key);
						centralDao.persistRepoSummaryByKey(key, repositorySummary);
					}
					updateCache(key, repositorySummary);
					return repositorySummary;
				} catch (Exception e) {
					LOGGER.debug("Error in remote call to {} {} {} {}", username, remoteRepo.getServer(), remoteRepo.getPort(), e.getMessage());
					throw e;
				}
			}
		};
	}

	/**
	 * Saves the user's refresh interval in seconds.
	 *
	 * @param username
	 * @param interval
	 */
	public void saveRefreshInterval(String username, String interval) {
		try {
			Long refreshRate = Long.parseLong(interval);
			userRefreshInterval.put(username, refreshRate);
			LOGGER.trace("savedRefreshInterval {}={}", username, refreshRate);
		} catch (NumberFormatException e) {
			LOGGER.warn("savedRefreshInterval failed {}={}", username, interval);
		}
	}

	public void onApplicationEvent(ApplicationEvent event) {
		if (event instanceof FetchUserDetailsEvent) {
			LOGGER.info("FetchUserDetailsEvent action started ");
			List<File> filesToProcess = identifyFilesToRead();
			updateCacheFromFiles(filesToProcess);
			// Restarts the job timer after loading files, so the first scheduled refresh waits one
			// full period.
			lastRefreshJobTime = System.currentTimeMillis();
			newReqFrequency = parameterService.getRepositoryParameterValueByName("CENTRAL_NEW_REQUEST_FREQUENCY").getInteger();
			LOGGER.info("FetchUserDetailsEvent action ended userNewReqFrequency={}", newReqFrequency);
		}
	}

	/**
	 * Cancel the search in progress
	 *
	 * @param searchId
	 *            The thread ID of the search
	 */
	public List<RemoteResultsRepository> cancelRemoteRepositoriesJob(Integer searchId) {
		JobTracker<RemoteResultsRepository> jobTracker = jobTrackerTracker.removeJobTracker(searchId);
		if (jobTracker != null) {
			List<RemoteResultsRepository> remoteReposData = jobTracker.cancel();
			if (remoteReposData != null && !remoteReposData.isEmpty()) {
				Collections.sort(remoteReposData, comparator);
			}
			return remoteReposData;
		}
		return Collections.<RemoteResultsRepository>emptyList();
	}

	/**
	 * Search for a database matching the given string
	 *
	 * @param asUser User doing the search
	 * @param password Password for user doing the search
	 * @param text Text to search on
	 * @param dbType Type of database to compare on
	 * 
	 * @return A list of database search results
	 * 
	 * @throws CentralException Thrown if an error occurred
	 */
	public List<RemoteResultsSearch> searchForDatabaseAll(String asUser, String password, String text, String dbType) throws CentralException {
		final List<RemoteResultsSearch> resultList = new ArrayList<>();
		List<RemoteRepository> remoteRepositories = centralDao.getEnabledRemoteRepositories();

		// Repositories that do not finish within getJobTimeout are left out of the results. Each
		// task counts down the latch, even when it fails.
		final JobTracker<List<RemoteResultsSearch>> jobTracker = new JobTracker<>(remoteRepositories.size());
		for (final RemoteRepository remoteRepo : remoteRepositories) {
			final SearchForDatabaseCallable task = new SearchForDatabaseCallable(remoteRepo, asUser, password, text, dbType, jobTracker.getCountDownLatch());
			jobTracker.add(taskExecutor.submit(task));
		}
		final List<List<RemoteResultsSearch>> results = jobTracker.getProcessedData(getJobTimeout());
		for (List<RemoteResultsSearch> results2 : results) {
			if (!results2.isEmpty()) {
				resultList.addAll(results2);
			}
		}

		if (jobTracker.hasErrors()) {
			jobTracker.logErrors("searchForDatabaseAll()");
		}

		// Sorts by database type first and stores each position as the version sort value, then
		// sorts again with successes first and by display name.
		addDbTypeSort(resultList);

		Collections.sort(resultList, comparator);
		return resultList;
	}

	public void addDbTypeSort(List<RemoteResultsSearch> resultList) {
		Collections.sort(resultList, dbComparator);
		for (int i = 0; i < resultList.size(); i++) {
			resultList.get(i).setDatabaseVersionSortValue(i);
		}
	}

	/**
	 * Search for a database
	 * 
	 * @param remoteRepo Remote repository
	 * @param asUser User doing the search
	 * @param password Password for user doing the search
	 * @param text Database data to look for
	 * @param dbType Type of database to look for
	 * 
	 * @return List of results for remote repository search
	 */
	private List<RemoteResultsSearch> searchForDatabase(RemoteRepository remoteRepo, String asUser, String password, String text, String dbType, ThreadLocalData localData) {
		final List<RemoteResultsSearch> results = new ArrayList<>();
		try {
			DatabaseSummaries dbSummaries = searchForDatabaseImpl(remoteRepo, asUser, password, text, dbType, localData);
			if (dbSummaries != null) {
				boolean alertsCompatible = dbSummaries.getAlertsCompatibility();
				List<DatabaseSummary> dbs = dbSummaries.getDatabaseSummaries();
				for (DatabaseSummary db : dbs) {
					RemoteResultsSearch remoteResults = new RemoteResultsSearch(remoteRepo, true, db, alertsCompatible);
					addDomain(remoteResults, remoteRepo);
					results.add(remoteResults);
				}
			}
		} catch (Exception ex) {
			// Invalid credentials and errors marked for rethrow are not logged. Every failure on a
			// repository gives that repository an empty list.
			if (!isInvalidCredentialsException(ex) && !CentralException.isRethrowError(ex)) {
				logException("Error searching for databases on '" + remoteRepo.getServer() + "' for user '" + asUser + "'", ex);
			}
		}
		return results;
	}

	/**
	 * Searches a remote repository for databases matching the passed string
	 * 
	 * @param remoteRepo Remote repository
	 * @param text Database data to look for
	 * @param dbType Type of database to look for
	 * 
	 * @return A list of the databases matching the remote search
	 * 
	 * @throws Exception Thrown if there was an error in the method call
	 */
	private DatabaseSummaries searchForDatabaseImpl(final RemoteRepository remoteRepo, final String username,
			final String password, final String text, String dbType, ThreadLocalData localData) throws Exception {
		return new RetryableTask<DatabaseSummaries>(remoteRepo, username, localData, this) {
			@Override
			public DatabaseSummaries doWork() throws Exception {
				final VersionCompareResults results = clientFactory.compareVersions(CentralRepositoryService.SEARCH_VERSION, remoteRepo, "search.version");
				if (results != VersionCompareResults.SAME && results != VersionCompareResults.OLDER) {
					String message = clientFactory.getIncompatibleMessage(remoteRepo, results);
					throw new CentralException(message);
				}
				final CentralRepositoryService restClient = getRestClient(remoteRepo, username, password, false);
				try {
					return restClient.searchForDatabase(text, dbType);
				} catch (Exception e) {
					LOGGER.debug("Error in remote call to {}.searchForDatabase()", remoteRepo.getServer(), e);
					throw e;
				}
			}
		}.call();
	}

	/**
	 * Set the results domain and authentication type
	 * 
	 * @param results the results to update
	 * @param repo RemoteRepository
	 */
	public void addDomain(RemoteResults results, RemoteRepository repo) {
		try {
			String serverAuthType, serverDomain;
			// The central host reads its properties from the local factory. When that factory is
			// missing, the remote client path is used even for the central host.
			if (isLocalRepo(repo) && localServiceFactory != null) {
				serverAuthType = localServiceFactory.getRemoteProperty("auth.type");
				serverDomain = localServiceFactory.getRemoteProperty("ldap.domain");
			} else {
				serverAuthType = clientFactory.getRemoteProperty(repo, "auth.type", true);
				serverDomain = clientFactory.getRemoteProperty(repo, "ldap.domain", false);
			}

			if (!StringUtils.isEmpty(serverAuthType)) {
				results.setServerAuthType(serverAuthType);
			}
			if (!StringUtils.isEmpty(serverDomain)) {
				results.setServerDomain(serverDomain.toLowerCase());
			}
		} catch (Exception ex) {
			// properties may be unavailable; ignored
		}
	}

	private boolean isInvalidCredentialsException(Exception ex) {
		if (ex instanceof WebApplicationException) {
			WebApplicationException webEx = (WebApplicationException) ex;
			int status = webEx.getResponse().getStatus();
			// These status codes are used here to mean rejected credentials, not their standard
			// HTTP meaning.
			return (100 == status || 101 == status);
		}
		return false;
	}

	/**
	 * @return the job timeout in milliseconds
	 */
	private long getJobTimeout() {
		return 120000L;
	}

	/**
	 * Returns the proxy client for the given remote repository. If the
	 * repository is the central host then return the central service rest
	 * for the local repo.
	 *
	 * @param repository the repository
	 * @param username the username of the client
	 * @param password the password of the client
	 * @param writeToFile whether the data is written to a file
	 * 
	 * @return the CentralServiceRest for the remote repository
	 */
	private CentralRepositoryService getRestClient(RemoteRepository repository, String username, String password, boolean writeToFile) throws Exception {
		final CentralRepositoryService restClient;
		if (isLocalRepo(repository)) {
			restClient = centralRepositoryService;
		} else {
			restClient = clientFactory.getCentralRepositoryServiceRest(repository, username, password, isLdapUser(username), writeToFile);
		}
		return restClient;
	}

	/**
	 * Log an exception message against the logger at the warn level, with the exception when trace is enabled.
	 *
	 * @param message the message
	 * @param ex the exception
	 */
	private void logException(String message, Throwable ex) {

		if (LOGGER.isTraceEnabled()) {
			// Escaping and removing line breaks keep usernames and server names from adding lines
			// to the log.
			LOGGER.warn("{}", StringEscapeUtils.escapeJava(message).replaceAll("[\\r\\n]", " "), ex);
		} else {
			String rootCauseMessage = CentralUtils.getRootCauseString(ex);

			// Root causes reported as "unknown error" keep the stack trace; other root causes are
			// logged as the message only.
			if (rootCauseMessage.toLowerCase().contains("unknown error")) {
				LOGGER.warn("{}. {}", StringEscapeUtils.escapeJava(message).replaceAll("[\\r\\n]", " "), rootCauseMessage, ex);
			} else {
				LOGGER.warn("{}. {}", StringEscapeUtils.escapeJava(message).replaceAll("[\\r\\n]", " "), rootCauseMessage);
			}
		}
	}
	
	private class InfoResultsComparator implements Comparator<RemoteResults> {
		@Override
		public int compare(RemoteResults one, RemoteResults two) {
			// Successful results sort first, then by display name. A null display name throws.
			int result = Boolean.valueOf(one.getSuccess()).compareTo(two.getSuccess());
			if (result != 0) {
				return -result;	// flip it so true appears before false
			}

			result = one.getRemoteRepository().getDisplayName().compareTo(two.getRemoteRepository().getDisplayName());
			return result;
		}
	}

	private boolean isLocalRepo(RemoteRepository repo) {
		if (repo != null) {
			return repo.getIsCentralHost();
		}
		return false;
	}

	private class DatabaseTypeComparator implements Comparator<RemoteResultsSearch> {
		@Override
		public int compare(RemoteResultsSearch one, RemoteResultsSearch two) {
			DatabaseVersion oneDbv = one.getDatabaseVersion();
			DatabaseVersion twoDbv = two.getDatabaseVersion();
			
			int result;
			// Database types are compared by display name. The same type is ordered by version,
			// then by display string.
			if (oneDbv.getDatabaseType() != twoDbv.getDatabaseType()) {
				result = oneDbv.getDatabaseType().compareByDisplayName(twoDbv.getDatabaseType());
			} else {
				result = oneDbv.compareTo(twoDbv);
				if (result == 0) {
					result = one.getDatabaseSummary().getDatabaseDisplayString().compareTo(two.getDatabaseSummary().getDatabaseDisplayString());
				}
			}
			return result;
		}
	}

	private class SearchForDatabaseCallable implements Callable<List<RemoteResultsSearch>> {
		private final RemoteRepository remoteRepo;
		private final String asUser;
		private final String password;
		private final String text;
		private final String dbType;
		private final CountDownLatch countDownLatch;
		private final ThreadLocalData localData;

		private SearchForDatabaseCallable(RemoteRepository remoteRepo, String asUser, String password, String text, String dbType, CountDownLatch countDownLatch) {
			this.asUser = asUser;
			this.password = password;
			this.text = text;
			this.dbType = dbType;
			this.remoteRepo = remoteRepo;
			this.countDownLatch = countDownLatch;
			this.localData = new ThreadLocalData(true);
		}

		@Override
		public List<RemoteResultsSearch> call() throws Exception {
			final long startTime = System.currentTimeMillis();
			try {
				return searchForDatabase(remoteRepo, asUser, password, text, dbType, localData);
			} finally {
				// Counted down in finally, so a failed search still frees the tracker's wait.
				countDownLatch.countDown();
				if (LOGGER.isTraceEnabled()) {
					final ZonedDateTime localStartTime = DateTimeUtils.zdtFromMillis(startTime);
					final ZonedDateTime localEndTime = ZonedDateTime.now();
					LOGGER.trace("searchForDatabase({}) took {} milliseconds. [{} - {}]", remoteRepo.getDisplayName(),
							localEndTime.toInstant().toEpochMilli() - startTime,
							DateTimeUtils.zdtToString(localStartTime, "hh:mm:ss.SSS"),
							DateTimeUtils.zdtToString(localEndTime, "hh:mm:ss.SSS"));
				}
			}
		}
	}
}
