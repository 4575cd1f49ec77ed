/*
 * Captures the caller's Spring authentication, user details and central session when constructed,
 * along with the creating thread, so they can be installed on another thread. The expected order
 * is construct on the originating thread, call transferThreadLocal at the start of the worker task
 * and clear at its end. Both calls do nothing on the originating thread, so the caller's own
 * context is neither overwritten nor wiped. The blacklist methods read and write the captured
 * session's blacklist by repository name and are no-ops or return null when no session was
 * captured.
 */
package com.zaltadex.central;

import com.zaltadex.central.util.CentralRetryHelper;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.web.controller.CentralSession;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Class to grab user data from security contexts and store it in the encapsulating class.
 * It can then be transferred to another thread if desired.
 * 
 */
public class ThreadLocalData {
    
    private Authentication springAuth;
    private IgniteUserDetails igniteUserDetails;
    private CentralSession cSession;
    private Thread originalThread;
    
    public ThreadLocalData(boolean getSecurity) {
        // The one-argument form always captures the central session.
        this(getSecurity, true);
    }
    
    public ThreadLocalData(boolean getSecurity, boolean getCentralSession) {
        if (getSecurity) {
            springAuth = SecurityUtils.getAuthentication();
            igniteUserDetails = SecurityUtils.getIgniteUserDetails();
        }
        if (getCentralSession) {
            cSession = CentralSession.get();
        }
        // Recorded so transferThreadLocal and clear can tell the creating thread apart from a
        // worker.
        originalThread = Thread.currentThread();
    }
    
    public CentralRetryHelper getFromBlacklist(String repoName) {
        return (cSession != null) ? cSession.getBlacklist().get(repoName) : null;
    }
    
    public void addToBlacklist(String repoName, CentralRetryHelper bcr) {
        if (cSession != null) {
            cSession.getBlacklist().put(repoName, bcr);
        }
    }
    
    public CentralSession getCentralSession() {
        return cSession;
    }
    
    public IgniteUserDetails getIgniteUserDetails() {
        return igniteUserDetails;
    }
    
    public Authentication getAuthentication() {
        return springAuth;
    }
    
    public void transferThreadLocal() {
        if (!Thread.currentThread().equals(originalThread)) {
        	// Installs the session even when none was captured, which leaves the worker's holder
        	// empty rather than holding an earlier value.
        	ThreadLocalCentralSession.set(cSession);
            // Authentication is installed only when one was captured, so a worker keeps its
            // existing context otherwise.
            if (springAuth != null) SecurityContextHolder.getContext().setAuthentication(springAuth);
        }
    }
    
    public void clear() {
    	if (!Thread.currentThread().equals(originalThread)) {
    		// Clears the whole security context, not just the authentication set by
    		// transferThreadLocal.
    		SecurityContextHolder.clearContext();
    		ThreadLocalCentralSession.clear();
    	}
    }
}
