/*
 * Runs a remote-repository call with a per-host blacklist: a host that failed is skipped until its
 * CentralRetryHelper allows another try. call installs the thread-local data, checks the
 * blacklist, runs doWork, and always clears the data afterwards. On a failure that is not rethrown
 * directly, it drops the cached connections for the repository and gives key or LDAP-auth errors
 * one more doWork attempt. The host is then blacklisted, and the caller receives a
 * CentralException saying when the next try happens.
 */
package com.zaltadex.central.util;

import com.zaltadex.central.CentralException;
import com.zaltadex.central.CentralService;
import com.zaltadex.central.RemoteRepository;
import com.zaltadex.central.ThreadLocalData;
import com.zaltadex.iwc.web.controller.CentralSession;
import com.zaltadex.iwc.webservice.client.ClientFactory;

import java.util.concurrent.Callable;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RetryableTask<T> implements Callable<T> {

	final private static Logger LOGGER = LoggerFactory.getLogger(RetryableTask.class);
	
	private ThreadLocalData localData;
	private RemoteRepository remoteRepository;
	private String username;

	private int[] retryIntervals;
	private int[] retryAttempts;
	private boolean ignoreBlacklist;
	private boolean writeToFile;
	
	private ClientFactory clientFactory;
	
	public RetryableTask(RemoteRepository remoteRepository, String username, ThreadLocalData localData, CentralService cenServ) {
		// writeToFile defaults to false here, as it also does with the five-argument constructor.
		this(remoteRepository, username, localData, cenServ, false, false);
	}
	
	public RetryableTask(RemoteRepository remoteRepository, String username, ThreadLocalData localData, CentralService cenServ, boolean ignoreBlacklist) {
		this.remoteRepository = remoteRepository;
		this.localData = localData;
		this.username = username;
				
		this.clientFactory = cenServ.getClientFactory();
				
		this.retryIntervals = cenServ.getRetryIntervals();
		this.retryAttempts = cenServ.getRetryAttempts();
		this.ignoreBlacklist = ignoreBlacklist;
	}
	
	public RetryableTask(RemoteRepository remoteRepository, String username, ThreadLocalData localData, CentralService cenServ, boolean ignoreBlacklist, boolean writeToFile) {
		this(remoteRepository, username, localData, cenServ, ignoreBlacklist);
		
		this.writeToFile = writeToFile;
	}
	
	public abstract T doWork() throws Exception;
	
	private void shouldRunTask() throws CentralException {
		
		// With ignoreBlacklist set, the task runs even against a host that is waiting to retry.
		if(!ignoreBlacklist) {
			String reposhostPort = CentralUtils.getRepoHostAndPort(remoteRepository);
			
			CentralRetryHelper retryHelper = localData.getFromBlacklist(reposhostPort);
	        LOGGER.trace("shouldRunTask {} {} {}", username, reposhostPort, retryHelper);
			
			if(retryHelper !=  null) {
				
				// Fails fast only while the retry time lies ahead; once it has passed the task
				// runs, and a new failure advances the schedule.
				if(!retryHelper.shouldRetry()) {
					String sFailureMsg = getFailureMessage(retryHelper);
			        LOGGER.info("shouldRunTask shouldRetry=true {} {} {} {}", username, reposhostPort, retryHelper, sFailureMsg);
					throw new CentralException(sFailureMsg, true);
				}
			}
		}
	}
	
	private void addToBlacklist(Exception ex) throws CentralException {
		
		String reposhostPort = CentralUtils.getRepoHostAndPort(remoteRepository);
		CentralRetryHelper retryHelper = localData.getFromBlacklist(reposhostPort);
		
		// The first failure fixes the message shown for this host; later failures only call
		// setNext, which moves the schedule on only if the current wait has ended.
		if(retryHelper == null) {
			retryHelper = new CentralRetryHelper(retryIntervals, retryAttempts, CentralUtils.getRootCauseString(ex));
			localData.addToBlacklist(reposhostPort, retryHelper);
		} else {
			retryHelper.setNext();
		}
		
		// Always throws, so callers never return normally from here.
		throw new CentralException(getFailureMessage(retryHelper), CentralException.isRethrowError(ex));
	}

	private String getFailureMessage(CentralRetryHelper retryHelper) {
		
		StringBuilder builder = new StringBuilder();
		
		builder.append(retryHelper.getFailureMessage());
		
		// A message ending in a comma continues the sentence in lower case; otherwise a period is
		// ensured, so Timeout becomes Timeout. <i>Will retry in 45 seconds</i>.
		if(builder.charAt(builder.length()-1) == ',') {
			builder.append(" <i>will retry in ");
		} else {
			if(builder.charAt(builder.length()-1) != '.') {
				builder.append(".");
			}
			builder.append(" <i>Will retry in ");
		}
		
		long retryMinutes = retryHelper.getMinutesRemaining();
		
		// The remaining value is in milliseconds: below 60000 it is shown in seconds, otherwise in
		// whole minutes, so 150000 gives 2 minutes.
		if(retryMinutes < 60000L ) {
			retryMinutes = retryMinutes/1000L;
			builder.append(retryMinutes).append(retryMinutes==1 ? " second" : " seconds");
		} else {
			retryMinutes = retryMinutes/1000L/60L;
			builder.append(retryMinutes).append(retryMinutes==1 ? " minute" : " minutes");
		}
		
		builder.append("</i>");
		return builder.toString();
	}
	
	@Override
	public T call() throws Exception {
		
		try {
			
			// Called before any other step and paired with clear in the finally block, so the data
			// is released on every exit path.
			localData.transferThreadLocal();
			
			shouldRunTask();
			
			LOGGER.trace("RETRY_TASK::{} {} {} {}", localData, username, remoteRepository.getServer(), remoteRepository.getPort());
			
			T t = doWork();
			
			return t;
		} catch(Exception ex) {
			
			//Re throw errors that we expect
			Exception allErrorsExcpetEx = ex;
			
			// Expected errors pass straight through without blacklisting, unless writeToFile is
			// set.
			if(CentralException.isRethrowError(ex) && !writeToFile) {
				throw ex;
			} else {
		        LOGGER.debug("An error occurred on {}, removing clientFactory from cache.", remoteRepository.getServer());
				clientFactory.removeConnectionsFromCache(remoteRepository);
				
				// Only one extra attempt is made; its success returns normally, and its failure
				// replaces the original exception for blacklisting.
				if(isPublicKeyError(ex)) {
					try {
						return doWork();
					} catch(Exception ex2) {
						allErrorsExcpetEx = ex2;
					}					
				}
			}
			
			addToBlacklist(allErrorsExcpetEx);
			throw allErrorsExcpetEx;
			
		} finally {
			localData.clear();
		}
	}
	
	private boolean isPublicKeyError(Exception ex) {
		
		if(ex instanceof WebApplicationException) {
			WebApplicationException wae = (WebApplicationException)ex;
			
			Response resp = wae.getResponse();
			MultivaluedMap<String,Object> map = resp.getMetadata();
			
			// Only a WebApplicationException with a CEN-CODE header can count; codes 107, 102 and
			// 106 return true and any other code returns false.
			String cenCode = (String)map.getFirst("CEN-CODE");
	        LOGGER.debug("isPublicKeyError() ServerWebApplicationException map: {}", map);
			if(cenCode != null) {
				
				// 107 = MISSING_LDAP_AUTH
				if(107 == Integer.parseInt(cenCode)) {
					
					// For code 107, also clears the remote LDAP provider's status for this
					// repository when the session has one.
					CentralSession cenSess = localData.getCentralSession();
					if(cenSess != null && cenSess.getRemoteLdapProvider() != null) {
						cenSess.getRemoteLdapProvider().clearServerStatus(remoteRepository);
					}
					
					LOGGER.debug("isPublicKeyError() returning true (MISSING_LDAP_AUTH)");

					return true;
				} else {
					// 102 = INVALID_PUBLIC_KEY, 106 = INVALID_KEY_ERROR
					boolean b = (102 == Integer.parseInt(cenCode) ||
								106 == Integer.parseInt(cenCode));

					LOGGER.debug("isPublicKeyError() returning {} (CEN-CODE ({}) = INVALID_PUBLIC_KEY ({}) || CEN-CODE = INVALID_KEY_ERROR ({}))", b, cenCode, 102, 106);
					return b;
				}
			}
		}
		
		LOGGER.debug("isPublicKeyError() returning false, {}", ex.toString());

		return false;
	}
}
