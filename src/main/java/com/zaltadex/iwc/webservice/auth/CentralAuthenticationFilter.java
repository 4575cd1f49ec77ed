/*
 * Authenticates each request that carries a "Central " Authorization header, whose user name and
 * password are decrypted with an AES key unwrapped from the CNF-PK2 header by this server's RSA
 * private key in CentralKeyStore. doFilterInternal checks repository access, puts the LDAP-skip
 * flag on a thread local, checks the public-key digest and decrypts the credentials. It then uses
 * a cached Authentication, LDAP details pushed in the centralLdap parameter, or the
 * AuthenticationManager. Successful LDAP authentications are cached in a TimeoutHashMap and reused
 * while the same password is presented; pushed LDAP details evict that entry first. Each
 * AuthenticationException becomes a CentralAuthenticationException with a numeric code, feeds
 * login throttling unless the code is 102 or 107, and goes to the entry point instead of the
 * chain.
 */
package com.zaltadex.iwc.webservice.auth;

import com.zaltadex.central.util.CentralUtils;
import com.zaltadex.idc.ldap.LdapDao;
import com.zaltadex.idc.ldap.LdapException;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.security.AuthenticationProperties;
import com.zaltadex.iwc.security.AuthenticationPropertiesThreadLocal;
import com.zaltadex.iwc.security.IgnitePasswordEncoder;
import com.zaltadex.iwc.security.InvalidPasswordException;
import com.zaltadex.iwc.security.LoginThrottle;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.zaltadex.iwc.webservice.model.CentralLdap;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

/**
 * A {@code BasicAuthenticationFilter} which uses the standard
 * {@link AuthenticationManager} to authenticate the user.
 */
public class CentralAuthenticationFilter extends BasicAuthenticationFilter {

	private static final Logger LOGGER = LoggerFactory.getLogger(CentralAuthenticationFilter.class);

	/**
	 * Builds the request details attached to every token this filter creates, both those sent to
	 * the manager and those built from pushed LDAP details.
	 */
	private AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource = new WebAuthenticationDetailsSource();
	private AuthenticationManager authenticationManager;
	private AuthenticationEntryPoint authenticationEntryPoint;
	private CentralKeyStore keyStore;
	private IgnitePasswordEncoder encoder;
	/**
	 * Successful LDAP authentications keyed by buildCacheKey; written only in
	 * onSuccessfulAuthentication, and evicted on a password mismatch or when new LDAP details are
	 * pushed.
	 */
	private TimeoutHashMap<String, Authentication> authCache;
	private RepositoryManagementService repositoryManagementService;
	private LdapDao ldapDao;
	/**
	 * When true, getLdapUser looks up an AD user's tokenGroups through ldapDao if the pushed
	 * payload marks its groups as limited.
	 */
	private boolean doTokenGroupSearch;
	/**
	 * Defaults to true: an LDAP-flagged request without usable pushed details then fails with 107
	 * or 110 unless the group search failed; false lets it fall back to the AuthenticationManager
	 * with the plain credentials.
	 */
	private boolean requireLdapPush = true;
	
	/**
	 * Creates an instance which will authenticate against the supplied
	 * {@code AuthenticationManager}.
	 *
	 * @param authenticationManager
	 *            the bean to submit authentication requests to
	 * @param userCachedAuthExpirationTime
	 *            minutes a cached authentication stays valid
	 */
	public CentralAuthenticationFilter(AuthenticationManager authenticationManager,
			AuthenticationEntryPoint authenticationEntryPoint, int userCachedAuthExpirationTime) {
		super(authenticationManager, authenticationEntryPoint);
		this.authenticationManager = authenticationManager;
		this.authenticationEntryPoint = authenticationEntryPoint;
		// Minutes become milliseconds in long arithmetic, e.g. 30 gives 1000L * 60 * 30 =
		// 1,800,000 ms, so large minute values do not overflow an int.
		this.authCache = new TimeoutHashMap<>(1000L * 60 * userCachedAuthExpirationTime);
	}

	public void setCentralKeyStore(CentralKeyStore centralKeyStore) {
		this.keyStore = centralKeyStore;
	}
	
	public void setEncoder(IgnitePasswordEncoder ignitePasswordEncoder) {
		this.encoder = ignitePasswordEncoder;

	}

	public void setRepositoryManagementService(RepositoryManagementService repositoryManagementService) {
		this.repositoryManagementService = repositoryManagementService;
	}

	public void setRequireLdapPush(boolean requireLdapPush) {
		this.requireLdapPush = requireLdapPush;
	}
	
	public void setLdapDao(LdapDao ldapDao) {
		this.ldapDao = ldapDao;			
	}
	
	public void setDoTokenGroupSearch(boolean doTokenGroupSearch) {
		this.doTokenGroupSearch = doTokenGroupSearch;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		// The walk over parameters and headers is skipped entirely unless debug logging is on.
		if (LOGGER.isDebugEnabled()) {
			logRequestParmsAndHeaders(request);
		}

		boolean isLdapUser = false;
		Authentication authResult = null;
		String userName = null;

		try {

			String password = null;
			
			// Checked before any header is read, so an unreachable repository fails with code 103
			// even for malformed requests.
			if (!repositoryManagementService.isRepositoryAccessible()) {
				LOGGER.debug("repository is not accessible");
				throw new CentralAuthenticationException(new RepositoryNotAccessibleException().getMessage(),
						103);
			}
			
			// Set before any authentication runs for this request and cleared again in the finally
			// block below.
			setAuthPropsOnThreadLocal(request);
			
			// should be done first
			isLdapUser = isLdapUser(request);
			LOGGER.debug("isLdapUser: {}", isLdapUser);
			// The public-key digest is verified before anything is decrypted, so a client holding
			// a different public key fails with 102 rather than with a decryption error.
			isPublicKeyValid(request);
			
			// Index 0 is the decrypted user name and index 1 the password; header problems throw
			// code 100 or 106.
			String[] credentials = getUsernamePassword(request);
			userName = credentials[0];
			password = credentials[1];
			
			LOGGER.debug("Central Authentication header found for user: '{}'", userName);

			// Set when getLdapUser could not obtain AD group information; it later allows a
			// password-based fallback for an LDAP user.
			boolean doGroupSearchError = false;
			IgniteUserDetails ldapUserDetails = null;
			
			// Runs before the cache lookup because accepted pushed details evict the cached entry,
			// forcing a new token built from the new groups.
			try {
				ldapUserDetails = getLdapUser(request, userName, password);
			} catch(TokenGroupException e) {
				doGroupSearchError = true;
			}
			
			// if the user is already logged in, reuse previous authentication.
			authResult = getUserFromCache(userName, password, isLdapUser);
			LOGGER.debug("cached Authentication: {}", authResult);
									
			// Order for LDAP users: pushed details come first. Next, the manager is used if
			// requireLdapPush is false, or if the group search failed, both only with a non-empty
			// user name and password. Otherwise the request fails with 110 when LDAP is off here,
			// else 107. Example: with the default requireLdapPush and no centralLdap parameter,
			// the result is 107.
			if (authResult == null) {
				
				if (isLdapUser) {
	
					if (ldapUserDetails != null) {
						LOGGER.debug("authenticating from provided LDAP information.");
						// The three-argument constructor yields an already-authenticated token
						// carrying the details' authorities, so the AuthenticationManager is not
						// called on this path.
						UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(ldapUserDetails, password, ldapUserDetails.getAuthorities());
						authRequest.setDetails(this.authenticationDetailsSource.buildDetails(request));
						authResult = authRequest;
						LOGGER.debug("LDAP Authentication success for user: '{}'", authResult.getName());
					
	
					} else if (!requireLdapPush && (StringUtils.isNotEmpty(userName) && StringUtils.isNotEmpty(password))) {
						LOGGER.debug("We have a request from a LDAP user but don't have his/her groups , authenticating");
	
						// LDAP user but no group information
						authResult = authenticate(request, userName, password);
					
	
					} else if(doGroupSearchError && (StringUtils.isNotEmpty(userName) && StringUtils.isNotEmpty(password))) {
						LOGGER.debug("We have a request from a LDAP user but don't have his/her groups , authenticating with limited groups");
						
						// LDAP user could not get groups
						authResult = authenticate(request, userName, password);
					} else {
						
						if (!SecurityUtils.isLdapEnabled()) {
							String localHost = ServerInfoUtils.getServerMachineName();
							LOGGER.debug("{} is not configured to use LDAP but the current user is logged in using LDAP.",
									localHost);

							throw new CentralAuthenticationException(localHost
									+ " is not configured to use LDAP but the current user is logged in using LDAP.",
									110);
						}

						LOGGER.debug("Unable to authenticate user using LDAP.");
						throw new CentralAuthenticationException("Unable to authenticate user using LDAP.", 107);
					}
				} else {
					LOGGER.debug("Not an LDAP user, authenticating.");
					authResult = authenticate(request, userName, password);
				}
			} else {
				LOGGER.debug("User '{}' authenticated from cache.", authResult.getName());
			}

			// Set before onSuccessfulAuthentication so the success hook runs with this result
			// already current in the context.
			SecurityContextHolder.getContext().setAuthentication(authResult);
			onSuccessfulAuthentication(request, response, authResult);
		} catch (AuthenticationException e) {
			AuthenticationException authError = null;
			LOGGER.debug("AuthenticationException!", e);

			// A CentralAuthenticationException passes through unchanged; any other
			// AuthenticationException becomes 101 when exceptionExistsInStack finds an
			// InvalidPasswordException, else 100.
			if (e instanceof CentralAuthenticationException) {
				authError = e;
			} else {
				int error = ExceptionUtils.exceptionExistsInStack(InvalidPasswordException.class,
						e) ? 101 : 100;
				authError = new CentralAuthenticationException("Invalid credentials provided for repository.",
						error);
			}

			SecurityContextHolder.clearContext();
			LOGGER.debug("Authentication failure reason: {}", e.toString());

			if (authError != e) {
				LOGGER.debug("Authentication request failed: {}", authError.toString());
			}

			// log for admin
			if (isLdapUser && !SecurityUtils.isLdapEnabled()) {
				String clientHost = ServerInfoUtils.getHostName(request.getRemoteHost());
				LOGGER.warn("Unable to authenticate user '{}'. User was authenticated using LDAP on server '{}' but LDAP is not enabled on this server.",
						userName, clientHost);
			}

			// Throttling and the entry point both receive the wrapped error, so on this path
			// throttleLogin always sees a CentralAuthenticationException.
			onUnsuccessfulAuthentication(request, response, authError);

			LOGGER.debug("Adding the following authError to the response: {}", authError.toString());

			authenticationEntryPoint.commence(request, response, authError);

			// Returning skips chain.doFilter, so a failed request never reaches later filters; the
			// finally block still clears the thread local.
			return;

		} finally {
			// clear authentication properties on thread local
			AuthenticationPropertiesThreadLocal.clear();
		}

		// Reached only on success, after the finally block has already cleared the authentication
		// properties.
		chain.doFilter(request, response);
	}
	
	/**
	 * Sends an unauthenticated username/password token with request details to the
	 * AuthenticationManager; any AuthenticationException propagates to doFilterInternal's catch.
	 */
	private Authentication authenticate(HttpServletRequest request, String userName, String password) {
		
		Authentication authResult = null;
		
		UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(userName, password);
		authRequest.setDetails(this.authenticationDetailsSource.buildDetails(request));
		
		authResult = this.authenticationManager.authenticate(authRequest);
		LOGGER.debug("Authentication success for user: '{}'", authResult.getName());
		
		return authResult;
	}
	
	/**
	 * Returns the cached entry only when its principal is a UserDetails whose stored password,
	 * decoded by the encoder, equals the presented one. A mismatch, or a principal that is not a
	 * UserDetails, evicts the entry; a null password returns null and leaves the entry in place.
	 */
	private Authentication getUserFromCache(String userName, String password, boolean isLdapUser) {
		
		Authentication authResult = null;
		String cacheKey = buildCacheKey(userName, isLdapUser);
		authResult = authCache.get(cacheKey);
				
		if (authResult != null && password != null) {
			//make sure it is valid i.e password must match
			Object details = authResult.getPrincipal();
			if (details instanceof UserDetails) {
				String hashedPw = ((UserDetails)details).getPassword();
				String cleartextPw = encoder.decodePassword(hashedPw);
				if (password.equals(cleartextPw)) {
					return authResult;
				}				
			}		
			authCache.remove(cacheKey);
		}	
		
		return null;
	}

	//CNF-PK1 is the hex digest of the public key
	private void isPublicKeyValid(HttpServletRequest request) {

		// Returns normally only when this header exactly equals the local hash; a missing header,
		// a null local hash or any difference throws code 102.
		String publicKeyHash = request.getHeader("CNF-PK1");

		String localPublicKeyHash = keyStore.getPublicKeyHash();

		if (localPublicKeyHash == null || publicKeyHash == null || !localPublicKeyHash.equals(publicKeyHash)) {
			LOGGER.debug("isPublicKeyValid: false");
			throw new CentralAuthenticationException("Invalid public key.", 102);
		}
		LOGGER.debug("isPublicKeyValid: true");
	}
	
	/*
	 * decrypt the passed in username and password
	 */
	private String[] getUsernamePassword(HttpServletRequest request) {
		
		// Expected form is "Central <user>:<password>", with both values as hex ciphertext
		// decrypted with the key from CNF-PK2.
		String base64Credentials = request.getHeader("Authorization");

		if (base64Credentials == null || !base64Credentials.startsWith("Central ")) {
			throw new CentralAuthenticationException("Unknown authentication request.", 100);
		}

		// substring(8) drops the eight-character "Central " prefix. split drops trailing empty
		// strings, so "Central u:" yields one part and "Central a:b:c" yields three; both fail the
		// length check with 100.
		String[] userPass = base64Credentials.substring(8).split(":");
		
		if (userPass.length != 2) {
			throw new CentralAuthenticationException("Missing authentication.", 100);
		}
			
		return decryptString(request, userPass);
	}
	
	private String[] decryptString(HttpServletRequest request, String... values) {	
		
		// One secret key, unwrapped from the CNF-PK2 header, decrypts every value in turn; each
		// result keeps its input's position.
		String[] decrypted = new String[values.length];
		try {
			String encKey = request.getHeader("CNF-PK2");
			Key secretKey = keyStore.getSecretKey(encKey);
			
			for (int i = 0; i < values.length; i++) {
				decrypted[i] = keyStore.decrypt(secretKey, values[i]);
			}	
		
		} catch (GeneralSecurityException e) {
			
			StringBuilder sb = new StringBuilder();
			sb.append("Error decrypting string from host [");
			sb.append(ServerInfoUtils.getHostName(request.getRemoteHost()));
			sb.append("] at [");
			sb.append(request.getRemoteAddr());
			sb.append("] ");
			sb.append(e.getLocalizedMessage());
			LOGGER.error(sb.toString(), e);
			throw new CentralAuthenticationException("Invalid key, " + e.getMessage(), 106);

		} catch (Exception e) {
			LOGGER.error("Error decrypting String", e);
			throw new CentralAuthenticationException("Invalid authentication key, " + e.getMessage(), 100);
		}
		
		return decrypted;
	}
	
	private boolean isLdapUser(HttpServletRequest request) {
		// Only a case-insensitive "true" counts; a missing header parses as false.
		return Boolean.parseBoolean(request.getHeader("CNF-LDAP"));
	}

	/**
	 * Checked signal from getLdapUser that AD group information could not be obtained;
	 * doFilterInternal catches it and sets doGroupSearchError instead of failing.
	 */
	private class TokenGroupException extends Exception {

		private static final long serialVersionUID = 560884821362616910L;

		public TokenGroupException(String message, LdapException err) {
			super(message, err);
		}
	};
	
	// don't return an exception if we are not using ldap
	private IgniteUserDetails getLdapUser(HttpServletRequest request, String userName, String password) throws TokenGroupException, CentralAuthenticationException {

		// Returns null without error when there is no centralLdap parameter, when the payload's
		// domain differs from the local one, or when getting user details fails for a reason other
		// than the two rethrown below.
		String encCentralLdap = request.getParameter("centralLdap");
		
		if (!StringUtils.isEmpty(encCentralLdap)) {
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("LDAP info in [{} bytes]", encCentralLdap.getBytes().length);
			}
			
			// Decrypted with the same CNF-PK2 key as the credentials; decryption errors here lie
			// outside the inner try and propagate as 106 or 100.
			String jsonCentralLdap = decryptString(request, encCentralLdap)[0];
			CentralLdap ldapData = CentralUtils.centralLdapFromString(jsonCentralLdap);
		
			String localDomain = SecurityUtils.getLdapBaseDnAsDomainName();	
			String remoteDomain =  ldapData.getDomain();
			LOGGER.debug("locaDomain: {}, remoteDomain{}", localDomain, remoteDomain);
			// The comparison ignores case, and a null local domain never matches, so pushed
			// details are then ignored.
			if (localDomain != null && localDomain.equalsIgnoreCase(remoteDomain)) {
			
				try {

					// Example: AD, limited groups and doTokenGroupSearch on. A non-empty
					// tokenGroups result replaces the groups and clears the limited flag and the
					// user DN. With the search off, or with an empty result, an empty group list
					// throws TokenGroupException.
					if (SecurityUtils.isAd() && ldapData.isLimitedGroups()) {
						//get the tokenGroups for an AD user when only limited groups were provided
						String userDn = ldapData.getUserDn();
						if (doTokenGroupSearch) {
							try {
							
								String[] attributes = { "tokenGroups" };
								List tokenGroups = (List) ldapDao.getAttributesForDn(userDn, attributes).get("tokenGroups");
								
								if (tokenGroups != null && !tokenGroups.isEmpty()) {
									ldapData.setGroups(tokenGroups);
									ldapData.setLimitedGroups(false);
									ldapData.setUserDn(null);
								} 
							} catch (LdapException err) {
								throw new TokenGroupException("Error occurred retrieving tokengGroups for AD user '" + userDn + "'", err);
							}
						}
						
						if (ldapData.getGroups() == null || ldapData.getGroups().isEmpty()) {
							throw new TokenGroupException("tokenGroups list was empty for AD user '" + userDn + "'", null);
						}
					} 
					
					// Builds the user from the pushed groups, limited flag, user DN and account
					// flags; the password is passed along unchanged.
					IgniteUserDetails user = this.repositoryManagementService.getUserDetails(userName, password, ldapData.getGroups(), ldapData.isLimitedGroups(), ldapData.getUserDn(), ldapData.isEnabled(), ldapData.isAccountNonLocked(), ldapData.isCredentialsNonExpired(), ldapData.isAccountNonExpired());
					
					//invalidate any cached authentication of this LDAP user
					String cacheKey = buildCacheKey(userName, true);
					// Drops any cached LDAP authentication so the new groups take effect;
					// onSuccessfulAuthentication stores the new result under the same key.
					authCache.remove(cacheKey);
					
					LOGGER.debug("getLdapUser() returning IgniteUserDetails");
					
					return user;

				} catch (Exception e) {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.debug("Error occurred getting user details", e);
					} else {
						LOGGER.debug("Error occurred getting user details {}", e.toString());
					}

					if (StringUtils.isEmpty(password)) {
						LOGGER.debug("Password is empty, user may be using single sign-on");
					}

					// The broad catch also catches the TokenGroupException thrown above, so it is
					// rethrown explicitly. Repository inaccessibility becomes 103, and anything
					// else falls through to return null.
					if (e instanceof TokenGroupException) {
						throw (TokenGroupException)e;
					}
					
					if (e instanceof RepositoryNotAccessibleException) {
						throw new CentralAuthenticationException(e.getMessage(), 103);
					}

				}
			}
		}
		
		LOGGER.debug("getLdapUser() returning null");
		return null;
	}
	
	
	@Override
	protected void onSuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response,
											  Authentication authResult) throws IOException {
		super.onSuccessfulAuthentication(request, response, authResult);
		
		// Only LDAP users with IgniteUserDetails are cached, keyed by the details' user name
		// rather than the name decrypted from the header.
		boolean isLdap = SecurityUtils.isLdapUser();

		IgniteUserDetails details = SecurityUtils.getIgniteUserDetails();		
		if (details != null && isLdap) {
			String userName = details.getUsername();
			String cacheKey = buildCacheKey(userName, isLdap);
			authCache.put(cacheKey, authResult);
		} 
	}

	@Override
	protected void onUnsuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response, AuthenticationException e) throws IOException {

		super.onUnsuccessfulAuthentication(request, response, e);

		// The user name is read again from the Authorization header; if that fails, null goes to
		// LoginThrottle.onFailure and the failure is still recorded.
		if (throttleLogin(e)) {
			// record the failure for login throttling
			String userName = null;

			try {
				userName = getUsernamePassword(request)[0];
			} catch (Exception ignore) {
				LOGGER.trace("Error getting username and password for onUnsuccessfulAuthentication(): {}", ignore.toString());
			}

			LoginThrottle.onFailure(request, userName);
		} else {
			LOGGER.trace("Authentication failed, connection needs to be reset. {}", e.getMessage());
		}
	}

	private boolean throttleLogin(AuthenticationException e) {
		// Codes 102 (invalid public key) and 107 (LDAP authentication impossible) are exempt from
		// throttling; every other code, and any exception that is not a
		// CentralAuthenticationException, counts as a failure.
		if (e instanceof CentralAuthenticationException) {
			CentralAuthenticationException ce = (CentralAuthenticationException) e;
			return ce.getCode() != 102 && ce.getCode() != 107;
		}
		return true;
	}

	private String buildCacheKey(String user, boolean isLdap) {
		// Example: "jdoe" becomes "jdoe|L" for LDAP and "jdoe|I" otherwise, so the two kinds of
		// login never share an entry.
		return user + "|" + (isLdap ? "L" : "I");
	}

	private void logRequestParmsAndHeaders(HttpServletRequest request) {
		Map<String, String[]> parms = request.getParameterMap();
		StringBuilder log = new StringBuilder();

		for (Map.Entry<String, String[]> entry : parms.entrySet()) {
			String k = entry.getKey();
			String[] v = entry.getValue();
			String out = Arrays.asList(v).toString();
			// Each parameter's value list is cut to its first 1000 characters plus "...".
			out = (out.length() > 1000 ? out.subSequence(0, 1000) + "..." : out);
			log.append("[key=").append(k).append(", value=").append(out).append("]  ");
		}

		LOGGER.debug("Request Parameters: {}", log);

		Enumeration<String> headerNames = request.getHeaderNames();
		StringBuilder headers = new StringBuilder();
		while (headerNames.hasMoreElements()) {
			String key = headerNames.nextElement();
			// getHeader yields only the first value of a repeated header; entries are joined with
			// ", ", with none after the last.
			String val = request.getHeader(key);
			String divider = (headerNames.hasMoreElements() ? ", " : "");
			headers.append(key).append("[").append(val).append("]").append(divider);
		}
		LOGGER.debug("Request Headers: {}", headers);
	}

	private void setAuthPropsOnThreadLocal(HttpServletRequest request) {

		boolean skipLdap = Boolean.parseBoolean(request.getHeader("CNF-LDAP-SKIP"));

		// Reuses properties already on this thread and registers a new object only when none
		// exists; only the skip-LDAP flag is overwritten, false when the header is absent.
		AuthenticationProperties authProps = AuthenticationPropertiesThreadLocal.get();
		if (authProps == null) {
			authProps = new AuthenticationProperties();
			AuthenticationPropertiesThreadLocal.set(authProps);
		}

		authProps.setSkipLdapAuthentication(skipLdap);
		LOGGER.debug("AuthenticationProperties: {}", authProps);
	}
}
