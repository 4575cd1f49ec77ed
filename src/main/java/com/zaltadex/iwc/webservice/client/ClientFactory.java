/*
 * Builds REST proxies for a remote repository's CentralRepositoryService and caches, for each
 * server and port, a factory holding encryption keys negotiated with that server. For a named
 * user, getCentralRepositoryServiceRest gets or creates the cached factory, encrypts the
 * credentials into an Authorization header, applies timeouts and TLS, then adds LDAP headers or
 * rejects the login. The decision depends on local authentication and on the remote's reported
 * auth.type and version. Puts and removes on the shared cache are synchronized on it; gets are
 * not. Remote properties and encryption are read from the cached factory.
 */
package com.zaltadex.iwc.webservice.client;

import com.zaltadex.central.RemoteLdapProvider;
import com.zaltadex.central.RemoteRepository;
import com.zaltadex.central.ThreadLocalCentralSession;
import com.zaltadex.central.util.CentralUtils;
import com.zaltadex.central.util.VersionCompareResults;
import com.zaltadex.ignite.common.crypto.utils.CodecUtils;
import com.zaltadex.ignite.common.crypto.utils.CryptoKeyUtils;
import com.zaltadex.ignite.common.utils.BoundedTimeoutHashMap;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.security.IgnitePasswordEncoder;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.web.controller.CentralSession;
import com.zaltadex.iwc.webservice.auth.CentralAuthenticationException;
import com.zaltadex.iwc.webservice.logging.LogInInterceptor;
import com.zaltadex.iwc.webservice.logging.LogOutInterceptor;
import com.zaltadex.iwc.webservice.model.CentralLdap;
import com.zaltadex.iwc.webservice.model.CentralRepositoryService;
import com.zaltadex.iwc.webservice.model.NameValuePair;
import com.zaltadex.iwc.webservice.model.NameValuePairs;

import java.security.Key;
import java.security.PublicKey;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ProcessingException;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.jaxrs.client.Client;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(ClientFactory.class);

	private static final String KEY_DELIMITER = ":";

	/**
	 * Keyed by getFactoryKey, the lower-cased server name, ":" and the port. It is built from
	 * maxAgeSeconds and cleanupIntervalSeconds converted to milliseconds, plus maxSize.
	 */
	private BoundedTimeoutHashMap<String, MyJAXRSClientFactoryBean> clientFactories;
	/**
	 * Defaults to 10 s. The setter stores seconds times 1000.
	 */
	private long conTimeoutMillis = 10 * 1000;
	private long readTimeoutMillis = 10 * 1000;
	private boolean addLogging = true;
	private boolean chunking = false;
	/**
	 * When true, doNotAttemptRemoteLdapLogin returns false. That turns off the 108 rejection and
	 * the CNF-LDAP-SKIP header in every path that consults it.
	 */
	private boolean attemptRemoteLdapLoginOnFail = false;
	private IgnitePasswordEncoder encoder;

	public ClientFactory() {
		// Defaults are 50 cached factories, an 1800 s maximum age and a 300 s cleanup interval.
		this(50, 1800, 5 * 60);
	}

	public ClientFactory(int maxSize, int maxAgeSeconds, int cleanupIntervalSeconds) {
		// The products are computed in int, so 1800 becomes 1,800,000 ms. Second values above
		// about 2,147,483 overflow before they reach the map.
		this.clientFactories = new BoundedTimeoutHashMap<String, MyJAXRSClientFactoryBean>(maxAgeSeconds * 1000, cleanupIntervalSeconds * 1000, maxSize);
	}

	public void setPasswordEncoder(IgnitePasswordEncoder encoder) {
		this.encoder = encoder;
	}

	public void setConnectionTimeoutSeconds(int conTimeoutSeconds) {
		// Multiplied in int and then widened, so 30 gives 30000.
		this.conTimeoutMillis = conTimeoutSeconds * 1000;
	}

	public void setReadTimeoutSeconds(int readTimeoutSeconds) {
		this.readTimeoutMillis = readTimeoutSeconds * 1000;
	}

	public void setChunking(boolean chunking) {
		this.chunking = chunking;
	}

	public void setAttemptRemoteLdapLoginOnFail(boolean val) {
		this.attemptRemoteLdapLoginOnFail = val;
	}

	public void setLogging(boolean addLogging) {
		this.addLogging = addLogging;
	}

	/**
	 * A non-empty user selects the encrypted, LDAP-aware path. An empty or null user gets a fresh,
	 * uncached factory with no key headers and no Authorization header.
	 */
	public CentralRepositoryService getCentralRepositoryServiceRest(RemoteRepository rr, String user, String password, boolean ldapAuthenticated,
			boolean ldapRequested) throws Exception {
		MyJAXRSClientFactoryBean clientFactory = null;
		// The password is decoded only when an encoder is set and the password is non-null;
		// otherwise it passes through unchanged.
		password = getPassword(password);
		boolean isLdapUser = !StringUtils.isEmpty(user);
		if (isLdapUser) {
			// cached factory carrying the negotiated encryption keys
			clientFactory = getCentralRepositoryServiceClientFactory(rr, true);
		} else {
			// fresh factory without credentials or key headers
			clientFactory = getNewFactory(rr);
		}

		// A proxy created from the cached factory carries the CNF-PK1 and CNF-PK2 headers that
		// configureKeyInfo set on it.
		Client client = clientFactory.create();
		if (isLdapUser) {
			// encrypt user and password, add as encrypted credentials
			String encryptedUser = clientFactory.encrypt(user);
			String encryptedPassword = clientFactory.encrypt(password);
			addCredentials(client, encryptedUser, encryptedPassword);
		}
		configureClient(client, rr);
		if (isLdapUser) {
			// May throw CentralAuthenticationException with code 108, in which case no client is
			// returned.
			configureLdapInfo(clientFactory, rr, client, ldapAuthenticated, ldapRequested);
		}

		return (CentralRepositoryService) client;
	}

	private String getPassword(String password) {
		if (encoder != null && password != null) {
			return encoder.decodePassword(password);
		}
		return password;
	}

	private void addCredentials(Client client, String encryptedUser, String encryptedPassword) {
		// The header value becomes "Central " followed by the encrypted user, ":" and the
		// encrypted password.
		String authToken = encryptedUser + ":" + encryptedPassword;
		addHeader(client, "Authorization", "Central " + authToken);
	}

	public void addHeader(Client client, String headerName, String headerValue) {
		// WebClient.client gives a WebClient that shares the proxy's state, so the header applies
		// to the proxy's later calls.
		Client webClient = WebClient.client(client);
		webClient.header(headerName, headerValue);
	}

	/**
	 * Removing the entry forces the next named-user call to fetch service properties and negotiate
	 * a new key.
	 */
	public void removeConnectionsFromCache(RemoteRepository rr) {
		String key = getFactoryKey(rr);
		MyJAXRSClientFactoryBean myClientFactory = null;
		synchronized (clientFactories) {
			myClientFactory = clientFactories.remove(key);
		}
		if (myClientFactory == null) {
			LOGGER.debug("RemoteRepository client not found in cache by key '{}'", key);
		} else {
			LOGGER.debug("RemoteRepository client removed from cache by key '{}'", key);
		}
	}

	private void configureClient(Client client, RemoteRepository rr) {

		// Each call installs a new policy on this client's conduit, using the current timeout and
		// chunking settings.
		HTTPConduit httpConduit = WebClient.getConfig(client).getHttpConduit();
		HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();
		httpClientPolicy.setConnectionTimeout(conTimeoutMillis);
		httpClientPolicy.setReceiveTimeout(readTimeoutMillis);
		httpClientPolicy.setAllowChunking(chunking);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Adding property value for conTimeoutMillis : {}", conTimeoutMillis);
			LOGGER.trace("Adding property value for readTimeoutMillis : {}", readTimeoutMillis);
			LOGGER.trace("Adding property value for chunking : {}", chunking);
		}

		httpConduit.setClient(httpClientPolicy);

		// TLS parameters are set only for https repositories, with a default TLSClientParameters.
		if (rr.isHttps()) {
			addSslSupport(httpConduit);
		}
	}

	private static void addSslSupport(HTTPConduit httpConduit) {
		try {
			TLSClientParameters tlsParams = new TLSClientParameters();
			httpConduit.setTlsClientParameters(tlsParams);
		} catch (Exception e) {
			// Failures are logged, never thrown, and the client is still returned. The stack trace
			// is logged only at trace level.
			if (LOGGER.isTraceEnabled()) {
				LOGGER.warn("Error occurred setting up SSL support for client.", e);
			} else {
				LOGGER.warn("Error occurred setting up SSL support for client. {}", e.getMessage());
			}
		}
	}

	/**
	 * On a miss with createIfMissing false, returns null. Otherwise it builds a factory and asks
	 * the remote, without credentials, for its service properties. It derives keys from them and
	 * caches the factory only after all that succeeds. On failure nothing is cached and the
	 * exception is rethrown. The lookup is unsynchronized, so two threads may both create a
	 * factory, and the later put replaces the earlier.
	 */
	private MyJAXRSClientFactoryBean getCentralRepositoryServiceClientFactory(RemoteRepository rr, boolean createIfMissing) throws Exception {
		String key = getFactoryKey(rr);
		MyJAXRSClientFactoryBean cf = clientFactories.get(key);
		if (cf == null && createIfMissing) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("New Factory is created for repo {}", rr.getDisplayName());
			}

			// since we're getting a new ClientFactory we're also
			// resetting the ldap configuration.
			clearLdapStats(rr);
			cf = getNewFactory(rr);
			Client client = cf.create();
			configureClient(client, rr);
			NameValuePairs np = null;
			try {
				// start by getting server properties to find out what keys are
				// being used
				np = ((CentralRepositoryService) client).getServiceProperties();
				// Must run before the put, so a cached factory always has its keys and server
				// properties.
				configureKeyInfo(cf, np);

				synchronized (clientFactories) {
					clientFactories.put(key, cf);
				}
				if (LOGGER.isDebugEnabled()) {
					StringBuilder buf = new StringBuilder();
					buf.append("Created new ClientFactory for ").append(rr.getServer());
					buf.append(", Headers: ").append(cf.getHeaders()).append(",");
					// np is non-null here, because getServiceProperties and configureKeyInfo have
					// already succeeded.
					for (NameValuePair nvp : np.getNameValuePairs()) {
						buf.append(" ").append(nvp);
					}
					LOGGER.debug(buf.toString());
				}

			} catch (Exception e) {
				LOGGER.warn("Creation of new ClientFactory for {} failed {}", rr.getServer(), e.getMessage());
				throw e;
			}
		}
		return cf;
	}

	/**
	 * Drops the LDAP status the thread's session stored for this repository, so the next
	 * configureLdapInfo call decides afresh. It does nothing when there is no session or provider.
	 */
	private void clearLdapStats(RemoteRepository rr) {
		CentralSession session = ThreadLocalCentralSession.get();
		if (session != null) {
			if (session.getRemoteLdapProvider() != null) {
				RemoteLdapProvider.RemoteLdapStatus oldStats = session.getRemoteLdapProvider().clearServerStatus(rr);
				if (oldStats != null) {
					LOGGER.debug("Removed RemoteLdapStatus for {}", rr.getServer());
				}
			}
		}
	}

	/**
	 * Reads five server properties and rebuilds the remote RSA public key from public.key. It
	 * generates a 128-bit secret key of the algorithm the remote names and wraps that key with the
	 * asymmetric cipher. It sends the public key hash as CNF-PK1 and the wrapped key as CNF-PK2.
	 * The secret key and symmetric cipher are kept on the factory for encrypt.
	 */
	public static void configureKeyInfo(MyJAXRSClientFactoryBean cf, NameValuePairs np) throws Exception {
		String pub_key = np.getNameValuePair("public.key");
		String pub_key_hash = np.getNameValuePair("public.key.hash");
		String secretKeyAlgorithm = np.getNameValuePair("secret.key.algorithm");
		String symCipher = np.getNameValuePair("symmetric.cipher");
		String asymCipher = np.getNameValuePair("asymmetric.cipher");

		PublicKey pubKey = CryptoKeyUtils.generatePublicKeyFromEncodedBytes("RSA", CodecUtils.hexStringToBytes(pub_key));
		Key myPrivateKey = CryptoKeyUtils.generateSecretKey(secretKeyAlgorithm, 128);
		byte[] encryptedKey = CryptoKeyUtils.wrapKey(asymCipher, pubKey, myPrivateKey);
		String shared_private_key = CodecUtils.bytesToHexString(encryptedKey);

		cf.setPrivateKey(myPrivateKey);
		cf.setSymmetricCipher(symCipher);
		cf.setSharedPrivateKey(shared_private_key);
		cf.setServerProperties(np);
		// Without both keys, no key headers are set. The key, cipher and properties above are
		// still stored.
		if (pubKey != null && myPrivateKey != null) {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("CNF-PK1", pub_key_hash);
			headers.put("CNF-PK2", shared_private_key);
			cf.setHeaders(headers);
		}
	}

	/**
	 * Returns null in three cases: no factory when createIfMissing is false, the property is
	 * absent, or a non-transport exception occurs (logged at debug). A ProcessingException from
	 * the JAX-RS client is rethrown to the caller.
	 */
	public String getRemoteProperty(RemoteRepository rr, String propertyName, boolean createIfMissing) {
		try {
			MyJAXRSClientFactoryBean cf = getCentralRepositoryServiceClientFactory(rr, createIfMissing);
			if (cf == null) {
				return null;
			}
			String value = cf.getRemoteProperty(propertyName);
			return value;
		} catch (ProcessingException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.debug("Exception while trying to get remote server property [{}] from {}", propertyName, rr.getServer(), e);
			return null;
		}
	}

	/**
	 * Never creates a factory. Returns null when none is cached for the server or when encryption
	 * throws.
	 */
	public String encryptString(RemoteRepository rr, String toEncrypt) {
		String key = getFactoryKey(rr);
		MyJAXRSClientFactoryBean cf = clientFactories.get(key);
		if (cf != null) {
			try {
				return cf.encrypt(toEncrypt);
			} catch (Exception e) {
				return null;
			}
		}
		return null;

	}

	/**
	 * Each factory is marked thread-safe. When addLogging is set, it gets pretty-printing log
	 * interceptors on both directions.
	 */
	private MyJAXRSClientFactoryBean getNewFactory(RemoteRepository rr) {
		String serviceUrl = CentralUtils.getWebServiceUrl(rr);
		MyJAXRSClientFactoryBean cf = new MyJAXRSClientFactoryBean();
		cf.setServiceClass(CentralRepositoryService.class);
		cf.setAddress(serviceUrl);
		cf.setThreadSafe(true);
		if (addLogging) {
			LogInInterceptor login = new LogInInterceptor();
			LogOutInterceptor logout = new LogOutInterceptor();
			login.setPrettyLogging(true);
			logout.setPrettyLogging(true);
			cf.getInInterceptors().add(login);
			cf.getOutInterceptors().add(logout);
		}
		return cf;

	}

	private static String getFactoryKey(RemoteRepository rr) {
		StringBuilder keyBuilder = new StringBuilder();
		// For example, server "Repo.Example.COM" with port 8080 gives "repo.example.com:8080", so
		// server names that differ only in case share a factory.
		keyBuilder.append(rr.getServer().toLowerCase()).append(KEY_DELIMITER).append(rr.getPort().toString());
		return keyBuilder.toString();
	}

	/**
	 * There are three cases. If the current user details say LDAP, the method sends CNF-LDAP and
	 * may push the user's groups. If user details exist but not LDAP, or there are none and LDAP
	 * was requested but failed, then when the remote uses AD or LDAP it rejects with 108 for old
	 * remotes and sends CNF-LDAP-SKIP for newer ones. With no user details and no LDAP request, an
	 * old remote is rejected only if it uses LDAP, and a newer remote always gets CNF-LDAP-SKIP.
	 */
	private void configureLdapInfo(MyJAXRSClientFactoryBean cf, RemoteRepository rr, Client client, boolean ldapAuthenticated, boolean ldapRequested) {

		long startTime = System.currentTimeMillis();
		IgniteUserDetails userDetails = SecurityUtils.getIgniteUserDetails();
		if (userDetails != null) {
			if (userDetails.isLdapUser()) {
				addHeader(client, "CNF-LDAP", Boolean.TRUE.toString());

				CentralSession session = ThreadLocalCentralSession.get();
				if (session != null) {
					// A session with no RemoteLdapProvider sends no groups.
					RemoteLdapProvider rlp = session.getRemoteLdapProvider();
					// sendGroups consults the provider's stored per-server status, which
					// clearLdapStats resets when a new factory is built.
					if (rlp != null && rlp.sendGroups(rr)) { // only try to send if feature is
												// enabled
						RemoteLdapProvider.RemoteLdapStatus status = null;
						String localDomain = SecurityUtils.getLdapBaseDnAsDomainName();
						String remoteDomain = cf.getRemoteProperty("ldap.domain");
						// Domains are compared without regard to case. A null local domain, or a
						// mismatch, stores DO_NO_SEND instead of sending.
						if (localDomain != null && localDomain.equalsIgnoreCase(remoteDomain)) {
							status = sendLdapInfo(rr, client, userDetails, localDomain);
						} else {
							status = RemoteLdapProvider.RemoteLdapStatus.DO_NO_SEND;
						}
						// Null means the send failed or the versions were incompatible, so nothing
						// is stored and the next call tries again.
						if (status != null) {
							// save the RemoteLdapStatus so we don't have to
							// keep sending
							rlp.putServerStatus(rr, status);
							LOGGER.trace("LDAP send status [{}]: {}", rr.getServer(), status);
						}
					}
				}
			} else {
				if (doNotAttemptRemoteLdapLogin(cf)) {
					if (isRemoteBeforeLdapFlagSupport(cf)) {
						LOGGER.trace("Not attempting ANY remote authentication on {} because user was not authenticated locally using LDAP and remote server is using LDAP. (remote is < 9.0.205)",
								rr.getServer());
						String message = "Unable to authenticate user using LDAP.";
						throw new CentralAuthenticationException(message, 108);
					} else {
						// were not going to try to login remote
						LOGGER.trace("Not attempting remote LDAP authentication on {} because user was not authenticated locally using LDAP.", rr.getServer());
						addHeader(client, "CNF-LDAP-SKIP", Boolean.TRUE.toString());
					}
				}
			}
		} else {
			if (ldapRequested) {
				if (ldapAuthenticated) {
					// local ldap authentication was successful so add flag so
					// remote doesn't try to re-authenticate
					addHeader(client, "CNF-LDAP", Boolean.TRUE.toString());
				} else {
					if (doNotAttemptRemoteLdapLogin(cf)) {
						if (isRemoteBeforeLdapFlagSupport(cf)) {
							LOGGER.trace(
									"Not attempting ANY remote authentication on {} because user was not authenticated locally using LDAP and remote server is using LDAP. (remote is < 9.0.205)",
									rr.getServer());
							String message = "Unable to authenticate user using LDAP.";
							throw new CentralAuthenticationException(message, 108);
						} else {
							// were not going to try to login remote
							LOGGER.trace("Not attempting remote LDAP authentication on {} because user was not authenticated locally using LDAP.",
									rr.getServer());
							addHeader(client, "CNF-LDAP-SKIP", Boolean.TRUE.toString());
						}
					}
				}
			} else {
				// user was authenticated locally but NOT using ldap
				if (isRemoteBeforeLdapFlagSupport(cf)) {
					if (doNotAttemptRemoteLdapLogin(cf)) {
						LOGGER.trace(
								"Not attempting ANY remote authentication on {} because user was not authenticated locally and remote server is using LDAP. (remote is < 9.0.205)",
								rr.getServer());
						String message = "Unable to authenticate user using LDAP.";
						throw new CentralAuthenticationException(message, 108);
					}
				} else {
					// were not going to try to login remote
					LOGGER.trace("Not attempting remote LDAP authentication on {} because user was not authenticated locally.", rr.getServer());
					addHeader(client, "CNF-LDAP-SKIP", Boolean.TRUE.toString());
				}
			}
		}
		if (LOGGER.isTraceEnabled()) {
			ZonedDateTime now = ZonedDateTime.now();
			// Both values are epoch milliseconds, so their difference is the elapsed time.
			LOGGER.trace("ldap Configuration duration for {} repo -  {} milliseconds.", rr.getDisplayName(), now.toInstant().toEpochMilli() - startTime);
		}
	}

	/**
	 * True only when configuration does not allow remote LDAP login and the remote's auth.type is
	 * exactly "AD" or "LDAP", compared case-sensitively.
	 */
	private boolean doNotAttemptRemoteLdapLogin(MyJAXRSClientFactoryBean cf) {
		if (attemptRemoteLdapLoginOnFail) {
			// remote LDAP login allowed by configuration
			return false;
		}

		String authType = cf.getRemoteProperty("auth.type");
		if ("AD".equals(authType) || "LDAP".equals(authType)) {
			return true;
		}
		return false;
	}

	/**
	 * Examples: null gives true, "2024.1" gives false, "9.0.204" gives true and "9.0.205" gives
	 * false. "9.1.0" gives false, "8.5.3" gives true, and "10.0" gives true because it has fewer
	 * than three fields. A non-numeric major becomes 0 and gives true.
	 */
	private boolean isRemoteBeforeLdapFlagSupport(MyJAXRSClientFactoryBean cf) {
		boolean beforeBeforeLdapFlagSupport = false;
		String remoteVersion = cf.getRemoteProperty("ignite.version");
		String[] flds = null;
		if (remoteVersion == null) {
			// no version reported, so assume remote version is too old
			// to support the new LDAP Flag.
			beforeBeforeLdapFlagSupport = true;
		} else if (remoteVersion.startsWith("202")) {
			// remote is a build version. always new
			beforeBeforeLdapFlagSupport = false;
		} else if ((flds = remoteVersion.split("\\.")).length >= 3) {
			int major = getInt(flds[0], 0);
			if (major < 9) {
				beforeBeforeLdapFlagSupport = true;
			} else if (major == 9) {
				int minor = getInt(flds[1], 0);
				int revision = getInt(flds[2], 0);
				if (minor == 0 && revision < 205) {
					beforeBeforeLdapFlagSupport = true;
				}
			}
		} else {
			beforeBeforeLdapFlagSupport = true;
		}
		return beforeBeforeLdapFlagSupport;

	}

	/**
	 * Any parse failure, including null or blank input, yields defValue.
	 */
	private int getInt(String fld, int defValue) {
		int ret;
		try {
			ret = Integer.parseInt(fld);
		} catch (Exception e) {
			ret = defValue;
		}
		return ret;
	}

	/**
	 * Returns SENT after a successful call. It returns null when the versions are incompatible or
	 * any exception occurs; errors are logged, not thrown.
	 */
	private RemoteLdapProvider.RemoteLdapStatus sendLdapInfo(RemoteRepository rr, Client client, IgniteUserDetails ud, String domain) {
		RemoteLdapProvider.RemoteLdapStatus status = null;
		try {
			// Compares the local SET_LDAP_INFORMATION version against the remote's
			// ldap.info.version property. Only SAME, OLDER or UNKNOWN results allow sending.
			VersionCompareResults resultCode = compareVersions(CentralRepositoryService.SET_LDAP_INFORMATION, rr, "ldap.info.version");
			if (resultCode == VersionCompareResults.SAME || resultCode == VersionCompareResults.OLDER || resultCode == VersionCompareResults.UNKNOWN) {
				CentralLdap cl = new CentralLdap();
				cl.setDomain(domain);
				// Limited-group users send their DN and the limited flag instead of a group list.
				if (ud.isLimitedGroups()) {
					cl.setLimitedGroups(ud.isLimitedGroups());
					cl.setUserDn(ud.getUserDn());
				} else {
					cl.setGroups(ud.getGroups());
				}
				cl.setEnabled(ud.isEnabled());
				cl.setAccountNonLocked(ud.isAccountNonLocked());
				cl.setCredentialsNonExpired(ud.isCredentialsNonExpired());
				cl.setAccountNonExpired(ud.isAccountNonExpired());

				// Encrypts with the cached factory's key. The result is null if no factory is
				// cached, which the size logs count as 0 bytes.
				String sendTo = encryptString(rr, CentralUtils.centralLdapToString(cl));

				// An UNKNOWN version means the remote did not report ldap.info.version, so the
				// older setCentralLdap call is used.
				if (resultCode == VersionCompareResults.UNKNOWN) {
					// use old deprecated technique
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Sending LDAP information using OLD call. LDAP info out [{} bytes]", (sendTo == null ? 0 : sendTo.getBytes().length));
					}
					((CentralRepositoryService) client).setCentralLdap(sendTo);
				} else {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Sending LDAP information using NEW call. LDAP info out [{} bytes]", (sendTo == null ? 0 : sendTo.getBytes().length));
					}
					((CentralRepositoryService) client).setCentralLdapInfo(sendTo);
				}
				status = RemoteLdapProvider.RemoteLdapStatus.SENT;

			} else {
				LOGGER.warn("Can't send LDAP information to {}. {}", rr.getServer(), getIncompatibleMessage(rr, resultCode));
			}
		} catch (Exception e) {
			StringBuilder buf = new StringBuilder();
			buf.append("Error trying to send LDAP Information to remote DPA");
			if (rr != null) {
				buf.append(" '").append(rr.getServer()).append("'");
			}
			buf.append(".");
			LOGGER.error(buf.toString(), e);
		}
		return status;
	}

	/**
	 * The central host itself is always SAME, with no remote lookup. A missing property gives
	 * UNKNOWN. The lookup may create and cache a factory. A non-integer remote value throws
	 * NumberFormatException, which is logged at debug and rethrown.
	 */
	public VersionCompareResults compareVersions(Integer service, RemoteRepository remoteRepo, String remoteHostVersionProp) throws Exception {
		String remoteVersion = null;
		VersionCompareResults versionCompareResults = null;
		try {
			if (remoteRepo.getIsCentralHost()) {
				// when single server dpa calling to itself there is no
				// need to check the versions
				return VersionCompareResults.SAME;
			}
			remoteVersion = getRemoteProperty(remoteRepo, remoteHostVersionProp, true);
			if (remoteVersion == null) {
				return VersionCompareResults.UNKNOWN;
			}
			versionCompareResults = VersionCompareResults.compare(service, Integer.valueOf(remoteVersion.toString()));
			return versionCompareResults;
		} catch (Exception e) {
			LOGGER.debug("Error checking version for '{}' [{}] on {}, {}", remoteHostVersionProp, remoteVersion, remoteRepo.getServer(), e);
			throw e;
		}
	}

	/**
	 * Each branch completes the article "a". A NEWER result reads "is an older version" and OLDER
	 * reads "is a newer version", e.g. "Incompatible Ignite versions, host is an unknown version,
	 * 9.0.100".
	 */
	public String getIncompatibleMessage(RemoteRepository remoteRepo, VersionCompareResults resultCode) {

		StringBuilder message = new StringBuilder();
		message.append("Incompatible Ignite versions, ").append(remoteRepo.getServer()).append(" is a");
		if (resultCode == VersionCompareResults.NEWER) {
			message.append("n older version");
		} else if (resultCode == VersionCompareResults.OLDER) {
			message.append(" newer version");
		} else if (resultCode == VersionCompareResults.UNKNOWN) {
			message.append("n unknown version");
		} else {
			message.append("n unsupported version");
		}
		// Passes createIfMissing as false, so building the message never contacts the remote.
		// Without a cached factory, the message ends with ".".
		String remoteVersion = getRemoteProperty(remoteRepo, "ignite.version", false);
		if (StringUtils.isEmpty(remoteVersion)) {
			message.append(".");
		} else {
			message.append(", ").append(remoteVersion);
		}
		return message.toString();
	}
}
