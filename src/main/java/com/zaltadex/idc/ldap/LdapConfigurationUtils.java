/*
 * Helpers for setting up an LDAP connection: suggested ports, a plain TCP reachability check, JNDI
 * environment building, a credential test that binds and reads the server's base DN, and
 * validation of a base DN or search base. The local host's domain name is cached in a static
 * ExpiringObject. A worker thread fills it, either in the background when the class loads or
 * inline when getDomainName finds it missing or expired. The search-base filter template is static
 * too, so changing it through the singleton affects every caller.
 */
package com.zaltadex.idc.ldap;

import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.ignite.common.security.ssl.TrustAllSSLSocketFactory;
import com.zaltadex.ignite.common.utils.ExpiringObject;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.rest.internal.ldapwizard.domain.LdapConnectionProperties;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.support.LdapEncoder;

public class LdapConfigurationUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(LdapConfigurationUtils.class);
	
	/**
	 * Null until the first lookup finishes, then replaced at each refresh. The refresh stores a
	 * value even when no domain was found.
	 */
	private static ExpiringObject<String> expiringDomainName;
	
	static {
		// Call asynchronously
		initializeDomainName(false);
	}

	/**
	 * String.replace fills "{0}" with the filter-encoded DN and "{1}" with the per-RDN ":dn:"
	 * match built in validateSearchBase. The placeholders are not MessageFormat indexes.
	 */
	private static String searchBaseQuery = "(&(objectClass=organizationalUnit)(|(distinguishedName={0})({1})))";

	private LdapConfigurationUtils() {}
	private static LdapConfigurationUtils instance;
	/**
	 * The instance holds no state of its own. Its only instance method, setSearchBaseQuery, writes
	 * the static template.
	 */
	public static synchronized LdapConfigurationUtils getInstance() {
		if (instance == null) {
			instance = new LdapConfigurationUtils();
		}
		return instance;
	}
	
	/**
	 * Sets the filter used to validate a search base.
	 * @param searchBaseQuery
	 */
	public void setSearchBaseQuery(String searchBaseQuery) {
		LdapConfigurationUtils.searchBaseQuery = searchBaseQuery;
	}
	
	/**
	 * With sync true, run() executes on the caller's thread and no new thread starts. With false,
	 * the lookup runs in the background.
	 */
	public static void initializeDomainName(boolean sync) {
		Thread expiringDomainNameInit = new ExpiringDomainNameInitializer();
		if (sync) {
			expiringDomainNameInit.run();
		}
		else {
			expiringDomainNameInit.start();
		}
	}
	
	/**
	 * Gets the domain of the current host.
	 * @return String - The domain of the current host.
	 */
	public static String getDomainName() {
		try {
			// A missing or expired cache is refreshed inline before reading. Any exception,
			// including a cache that is still null after a failed lookup, yields an empty string.
			if ((expiringDomainName == null) || expiringDomainName.isExpired()) {
				initializeDomainName(true);
			}
			return expiringDomainName.getValue();
		}
		catch (Exception e) {
			return "";
		}
	}
	
	/*
	 * Helper method to calculate LDAP default ports.
	 */
	public static List<LdapPortDesc> getPortDescriptions(boolean isAD) {
		// The recommended SSL port comes first. AD yields five entries and other servers three, so
		// a capacity of 5 covers both.
		List<LdapPortDesc> ret = new ArrayList<>(5);
		
		if (isAD) {
			LdapPortDesc port = new LdapPortDesc();
			port.setPortNumber(3269);
			port.setDescription("3269 (AD global catalog, SSL) - recommended");
			port.setSupportsSSL(true);
			port.setRecommended(true);
			ret.add(port);
			
			port = new LdapPortDesc();
			port.setPortNumber(3268);
			port.setDescription("3268 (AD global catalog, non-SSL)");
			port.setSupportsSSL(false);
			port.setRecommended(false);
			ret.add(port);
			
			port = new LdapPortDesc();
			port.setPortNumber(636);
			port.setDescription("636 (AD, SSL)");
			port.setSupportsSSL(true);
			port.setRecommended(false);
			ret.add(port);
			
			port = new LdapPortDesc();
			port.setPortNumber(389);
			port.setDescription("389 (AD, non-SSL)");
			port.setSupportsSSL(false);
			port.setRecommended(false);
			ret.add(port);
		}
		else {
			LdapPortDesc port = new LdapPortDesc();
			port.setPortNumber(636);
			port.setDescription("636 (LDAP, SSL) - recommended");
			port.setSupportsSSL(true);
			port.setRecommended(true);
			ret.add(port);
			
			port = new LdapPortDesc();
			port.setPortNumber(389);
			port.setDescription("389 (LDAP, non-SSL)");
			port.setSupportsSSL(false);
			port.setRecommended(false);
			ret.add(port);
		}
		
		// We always add the capability of entering a custom port.
		LdapPortDesc port = new LdapPortDesc();
		// -1 marks the entry that lets the user type a custom port.
		port.setPortNumber(-1);
		port.setDescription("Other non-standard port...");
		port.setSupportsSSL(false);
		port.setRecommended(false);
		ret.add(port);
		
		return ret;
	}
	
	/**
	 * Helper method - runs a simple network test to determine if the server hostname & port is reachable. 
	 */
	public static boolean verifyHostAndPort(String host, int port) {
		boolean portReachable = true;
		try (Socket socket = new Socket()) {
			// Only a TCP connect with a 5000 ms timeout; no LDAP traffic is sent. An unresolved
			// host or a refused connection both give false.
			socket.connect(new InetSocketAddress(host, port), 5000);
		}
		catch (Exception e) {
			portReachable = false;
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Error occurred verifying host ({}) and port ({})", host, port, e);
			}
			else {
				LOGGER.warn("Error occurred verifying host ({}) and port ({}): {}", host, port, e.toString());
			}
		}

		return portReachable;
	}

	public static void testUserPassword(LdapConnectionProperties ldapProps) throws Exception {
		// A successful simple bind plus a root DSE read counts as valid credentials.
		// AuthenticationException is caught first because it is itself a NamingException.
		try {
			// If we can get the Base DN, then we should be mostly good...
			getBaseDn(ldapProps);
		}
		catch (AuthenticationException ae) {
			LOGGER.trace("Invalid username or password", ae);
			throw new Exception("Invalid username or password", ae);
		}
		catch (NamingException ne) {
			// An SSL handshake failure is rethrown as is, so callers can tell certificate problems
			// apart from bad credentials.
			SSLHandshakeException sslException = ExceptionUtils.findExceptionOrSubclassInStack(SSLHandshakeException.class, ne);
			if (sslException != null) {
				LOGGER.trace("SSL exception occurred testing username and password.", sslException);
				throw sslException;
			}
			else {
				LOGGER.trace("Invalid username or password", ne);
				throw new Exception("Exception occurred testing username and password", ne);
			}
		}
	}

	public static void validateEnteredBaseDn(String domain, String baseDn) throws Exception {
		// Spaces are rejected before any parsing.
		if (baseDn.contains(" ")) {
			throw new Exception("Invalid base DN (spaces not supported): " + baseDn);
		}

		DpaLdapName domainName = new DpaLdapName(domain);
		DpaLdapName searchBase = new DpaLdapName(baseDn);

		// The domain LdapUtils derives from the domain DN must end with the one it derives from
		// the base DN, compared trimmed and in lowercase.
		if (!LdapUtils.getDomainFromDistinguishedName(domainName).toLowerCase().trim()
					.endsWith(LdapUtils.getDomainFromDistinguishedName(searchBase).toLowerCase().trim())) {
			throw new Exception("Invalid base DN: " + baseDn);
		}
	}

	public static void validateSearchBase(LdapConnectionProperties ldapProps, String basePath,
						String searchBase) throws Exception {
		if (!LdapUtils.isValidDN(ldapProps.getUser()) && !LdapUtils.isUserPrincpalName(ldapProps.getUser())) {
				throw new Exception(ldapProps.getUser() + " is an invalid format");
		}

		DirContext dirContext = null;
		NamingEnumeration<SearchResult> groups = null;

		try {
			Hashtable<String, String> env = getInitialDirContextEnv(ldapProps);

			dirContext = new InitialDirContext(env);

			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			String filterSearchBase = searchBase;

			if (StringUtils.isNotEmpty(basePath)) {
				String suffix = LdapUtils.getRelativeSearchBase(basePath, searchBase);
				// addAll appends at the leftmost positions, so the relative suffix becomes the
				// more specific part of the DN, placed in front of basePath.
				filterSearchBase = new DpaLdapName(basePath).addAll(new DpaLdapName(suffix)).toString();
			}

			String searchFilter = searchBaseQuery.replace("{0}", LdapEncoder.filterEncode(filterSearchBase));

			StringBuilder dnFilter = new StringBuilder();

			try {
					DpaLdapName ldapName = new DpaLdapName(filterSearchBase);

					for (Rdn name : ldapName.getRdns()) {
						// getRdns lists the rightmost RDN first. For example,
						// "OU=Sales,DC=ex,DC=com" gives "&(DC:dn:=com)(DC:dn:=ex)(OU:dn:=Sales)".
						// If parsing fails, the builder stays empty and "{1}" is replaced with
						// nothing.
						dnFilter.append("(" + name.getType() + ":dn:=" + LdapEncoder.filterEncode(String.valueOf(name.getValue())) + ")");
					}

					if (dnFilter.length() > 0) {
						dnFilter.insert(0, '&');
					}
			}
			catch (Exception e) {
				LOGGER.trace("Could not parse search FQDN: {}: {}", filterSearchBase, e.getLocalizedMessage());
			}

			// Update search filter, if necessary...
			searchFilter = searchFilter.replace("{1}", dnFilter.toString());

			// A null basePath becomes the empty name, which searches from the context named by the
			// provider URL.
			groups = dirContext.search(basePath == null ? "" : basePath, searchFilter, searchControls);

			boolean validated = false;

			while (groups.hasMore()) {
				SearchResult result = groups.next();
				// A non-empty distinguishedName attribute on any hit is enough. Otherwise the
				// hit's full name is compared with the target as parsed names, not raw strings.
				Attribute dn = result.getAttributes().get("distinguishedName");

				if (dn != null) {
					String fullParsedDn = (String)dn.get();

					if (StringUtils.isNotEmpty(fullParsedDn)) {
						validated = true;
					}
				}
				else {
					String fullNameInNs = result.getNameInNamespace();

					if (StringUtils.isNotEmpty(fullNameInNs)) {
						validated = new DpaLdapName(fullNameInNs).equals(new DpaLdapName(filterSearchBase));
					}
				}

				if (validated) {
					break;
				}
			}

			if (!validated) {
				throw new Exception("Could not validate search base: " + searchFilter);
			}
		}
		finally {
			if (groups != null) {
				try {
				groups.close();
				}
				catch (Exception e) {}
			}
			if (dirContext != null) {
				try {
				dirContext.close();
				}
				catch (Exception e) {}
			}
		}
	}
	
	/**
	 * The URL takes "ldaps" only when SSL is set. Binding is simple authentication with the stored
	 * user and password.
	 */
	public static Hashtable<String, String> getInitialDirContextEnv(LdapConnectionProperties ldapProps) {
		Hashtable<String, String> env = new Hashtable<>();
		String prefix = "ldap";
		
		if (ldapProps.isSsl()) {
			prefix = "ldaps";
		}

		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		String ldapUrl = prefix + "://" + ldapProps.getDomain() + ":" + ldapProps.getPort();
		env.put(Context.PROVIDER_URL, ldapUrl);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, ldapProps.getUser());
		env.put(Context.SECURITY_CREDENTIALS, ldapProps.getPassword());
		
		return env;
	}
	
	public static Hashtable<String, String> getSslTrustAllDirContextEnv(Hashtable<String, String> baseEnv) {
		@SuppressWarnings("unchecked")
		Hashtable<String, String> env = (Hashtable<String, String>) baseEnv.clone();
		// The base environment is cloned first, so the caller's table keeps its default socket
		// factory.
		env.put("java.naming.ldap.factory.socket", TrustAllSSLSocketFactory.class.getName());
		return env;
	}
	
	/**
	 * This can be used to get the base DN for an LDAP server
	 * @param ldapProps
	 * @return the base DN, or null if none was found
	 * @throws Exception
	 * @throws NamingException
	 */
	public static String getBaseDn(LdapConnectionProperties ldapProps) throws Exception, NamingException {
		return getBaseDn(ldapProps, false);
	}
	
	/**
	 * This can be used to get the base DN for an LDAP server
	 * @param ldapProps
	 * @param trustAllSSL
	 * @return the base DN, or null if none was found
	 * @throws Exception
	 * @throws NamingException
	 */
	public static String getBaseDn(LdapConnectionProperties ldapProps, boolean trustAllSSL) throws Exception, NamingException {
		if (!LdapUtils.isValidDN(ldapProps.getUser()) && !LdapUtils.isUserPrincpalName(ldapProps.getUser())) {
				throw new Exception(ldapProps.getUser() + " is an invalid format");
		}

		String ret = null;
		DirContext dirContext = null;

		try {
			Hashtable<String, String> env = getInitialDirContextEnv(ldapProps);
			
			// If the developer indicates to trust any SSL certificate, then we do not use the default SSL Factory.
			if (ldapProps.isSsl() && trustAllSSL) {
				env = getSslTrustAllDirContextEnv(env);
			}
	
			dirContext = new InitialDirContext(env);
			// The empty name reads the root DSE. "+" and "*" ask for operational and user
			// attributes, and namingContexts is listed explicitly.
			Attributes attributes = dirContext.getAttributes("", new String[]{"+", "*", "namingContexts"});
			Attribute attribute = attributes.get("defaultNamingContext");
			if (attribute==null){
				// defaultNamingContext is preferred. Otherwise the first value of namingContexts
				// is used, and null is returned when neither attribute is present.
				attribute = attributes.get("namingContexts");
			}
			if (attribute!=null) {
				Object value = attribute.get();
				ret = value==null ? null : value.toString();
			}
	
			LOGGER.trace("base DN: {}", ret);
		}
		finally {
			// Always close the directory context.
			if (dirContext != null) {
				try {
					dirContext.close();
				}
				catch (Exception e) {
					LOGGER.warn("Could not close directory context", e);
				}
			}
		}

		return ret;
	}
	
	public static String createLdapUrl(String hostname, int port, boolean ssl) {
		StringBuilder ldapUrl = new StringBuilder();
		if (ssl) {
			ldapUrl.append("ldaps://");
		}
		else {
			ldapUrl.append("ldap://");
		}
		ldapUrl.append(hostname).append(':').append(port);
		return ldapUrl.toString();
	}
	
	/**
	 * tryLock lets one thread do the lookup. Any other thread waits until the lock is free and
	 * then returns without a value of its own, leaving the caller to read the shared field.
	 */
	static class ExpiringDomainNameInitializer extends Thread {
		private static final int EXPIRATION_TIME = 3600;  // In seconds
		private static final ReentrantLock domainLock = new ReentrantLock();
		
		public void run() {
			if (domainLock.tryLock()) {
				try {
					String domainName = null;
					String hostname = InetAddress.getLocalHost().getCanonicalHostName();
					LOGGER.trace("Local Host : {}", hostname);
					
					boolean isIpAddress = false;					
					InetAddress.getLocalHost();
					
					for (InetAddress inetAddress : InetAddress.getAllByName(hostname)) {
						LOGGER.trace("inetAddress: {}", inetAddress);
						// If the canonical host name contains one of its own addresses, it is
						// treated as an IP address and no domain is taken from it.
						if (hostname.contains(inetAddress.getHostAddress())) {
							isIpAddress = true;
							break;
						}
					}
	
					if (!isIpAddress) {
						int index = hostname.indexOf('.');
						if (index > 0) {
							// The domain is everything after the first dot, so
							// "host1.corp.example" gives "corp.example".
							domainName = hostname.substring(index +1);
						}
					}
					
					LOGGER.trace("isIpAddress: {}", isIpAddress);
					LOGGER.trace("domainName : {}", domainName);
					
					// Some string testing...
					if (StringUtils.isEmpty(domainName)) {
						// Check for user domain...
						domainName = System.getenv("USERDNSDOMAIN");
						LOGGER.trace("USERDNSDOMAIN: {}", domainName);
						
						// Try to get the domain off of hostname...
						if (StringUtils.isEmpty(domainName)) {
							// Last fallback: the HOSTNAME environment variable, cut after its
							// first dot in the same way.
							hostname = System.getenv("HOSTNAME");
							LOGGER.trace("HOSTNAME: {}", hostname);
							
							if (StringUtils.isNotEmpty(hostname)) {
								int index = hostname.indexOf('.');
								if (index > 0) {
									domainName = hostname.substring(index+1);
								}
							}
						}
					}

					// EXPIRATION_TIME is in seconds, so the value is looked up again about once an
					// hour. A failed lookup keeps the previous cache.
					expiringDomainName = new ExpiringObject<String>(domainName, EXPIRATION_TIME);
				}
				catch (Exception e) {
					// Do nothing...
				}
				finally {
					if (domainLock.isHeldByCurrentThread()) {
						domainLock.unlock();
					}
				}
			}
			else {
				// The lock is held by another thread, wait until it is done...
				while (domainLock.isLocked()) {
					// The loop polls every 100 ms until the running lookup releases the lock.
					try {
						Thread.sleep(100);
					}
					catch (Exception ie){
						// Ignored
					}
				}
			}

		}
	}
		
}
