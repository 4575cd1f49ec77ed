/*
 * Holds the central-connection state kept in one HTTP session: the local and remote central URLs,
 * the signed-in central user, a blacklist of keys mapped to retry helpers, and a lazily created
 * LDAP provider. The static get methods find or create the instance stored under a fixed session
 * attribute, either from a given request or from the request Spring binds to the current thread.
 * clear removes it, so the next get starts with an empty instance. Reading the blacklist prunes it
 * at most once per cleaning interval.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.central.CentralUser;
import com.zaltadex.central.RemoteLdapProvider;
import com.zaltadex.central.util.CentralRetryHelper;
import com.zaltadex.iwc.security.SecurityUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class CentralSession {
	private static final String CENTRAL_SESSION_KEY = "centralSession";
	/**
	 * Ten minutes in milliseconds (10 × 60 × 1000 = 600,000) between blacklist prunes.
	 */
	private static final long CLEAN_FREQUENCY = 10 * 60 * 1000;
	private String localCentralUrl;
	private String remoteCentralUrl;
	private CentralUser centralUser;
	private ConcurrentHashMap<String, CentralRetryHelper> blacklist;
	/**
	 * Starting at 0 makes the first getBlacklist call on a non-empty map prune at once.
	 */
	private long nextClean = 0;
	private RemoteLdapProvider ldapProvider;
	
	public CentralSession() {
		this.blacklist = new ConcurrentHashMap<String, CentralRetryHelper>();
	}

	public CentralUser getCentralUser() {
		return centralUser;
	}

	public void setCentralUser(CentralUser centralUser) {
		this.centralUser = centralUser;
	}
	
	public String getLocalCentralUrl() {
		return localCentralUrl;
	}

	public void setLocalCentralUrl(String localCentralUrl) {
		this.localCentralUrl = localCentralUrl;
	}

	public String getRemoteCentralUrl() {
		return remoteCentralUrl;
	}

	public void setRemoteCentralUrl(String remoteCentralUrl) {
		this.remoteCentralUrl = remoteCentralUrl;
	}

	/**
	 * The live map is returned, not a copy, so entries callers add are kept in the session.
	 */
	public ConcurrentHashMap<String, CentralRetryHelper> getBlacklist() {
		if (!this.blacklist.isEmpty()) {
			pruneBlackList();
		}
		return this.blacklist;
	}
	public RemoteLdapProvider getRemoteLdapProvider() {
		// A provider is created only when a base DN domain name is configured; otherwise this
		// returns whatever is stored, which is null if none was ever created.
		if (SecurityUtils.getLdapBaseDnAsDomainName() != null) {
			if (this.ldapProvider == null) {
				createRemoteLdapProvider();
			}
		}
		return ldapProvider;
	}

	/**
	 * Synchronized with a second null check, so concurrent requests in one session create at most
	 * one provider.
	 */
	private synchronized void createRemoteLdapProvider() {
		if (this.ldapProvider == null) {
			this.ldapProvider = new RemoteLdapProvider();
		}
	}
	private void pruneBlackList() {
		if (System.currentTimeMillis() > this.nextClean) {
			for (Map.Entry<String, CentralRetryHelper> entry : this.blacklist
					.entrySet()) {
				// Entries whose helper reports shouldRetry leave the blacklist. ConcurrentHashMap
				// iterators allow removal during iteration.
				if (entry.getValue().shouldRetry()) {
					this.blacklist.remove(entry.getKey());
				}
			}
			this.nextClean = System.currentTimeMillis() + CLEAN_FREQUENCY;
		}
	}

	public static CentralSession get(HttpServletRequest request) {
		// getSession() creates a session when the request has none.
		HttpSession session = request.getSession();
		CentralSession centralSession = (CentralSession) session
				.getAttribute(CENTRAL_SESSION_KEY);
		if (centralSession == null) {
			centralSession = new CentralSession();
			session.setAttribute(CENTRAL_SESSION_KEY, centralSession);
		}
		return centralSession;
	}

	public static CentralSession get() {
		// Spring throws IllegalStateException here when no request is bound to the current thread.
		ServletRequestAttributes attr = (ServletRequestAttributes) RequestContextHolder
				.currentRequestAttributes();
		HttpServletRequest request = attr.getRequest();
		return get(request);
	}

	public static void clear(HttpServletRequest request) {
		HttpSession session = request.getSession();
		session.removeAttribute(CENTRAL_SESSION_KEY);
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append(getClass().getSimpleName())
				.append(" [localCentralUrl=")
				.append(this.localCentralUrl)
				.append(", remoteCentralUrl=")
				.append(this.remoteCentralUrl)
				.append(", centralUser=")
				.append(this.centralUser)
				.append(", blacklist=")
				.append(this.blacklist)
				.append("]").toString();
	}
}
