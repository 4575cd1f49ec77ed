/*
 * Records an LDAP status per remote repository in a concurrent map keyed by repository id.
 * sendGroups answers from the mere presence of an entry, and clearServerStatus removes the entry
 * and returns the previous status or null.
 */
package com.zaltadex.central;

import java.util.concurrent.ConcurrentHashMap;

public class RemoteLdapProvider {
    
    public enum RemoteLdapStatus {
        SENT,DO_NO_SEND
    }
    
    private ConcurrentHashMap<Long,RemoteLdapStatus> ldapMap = new ConcurrentHashMap<Long,RemoteLdapStatus>();
    
    public RemoteLdapProvider () {};
    
    public RemoteLdapStatus getServerStatus(RemoteRepository repo) {
        return ldapMap.get(repo.getId());
    }
    
    public void putServerStatus(RemoteRepository repo, RemoteLdapStatus status) {
        ldapMap.put(repo.getId(), status);
    }
    
    public RemoteLdapStatus clearServerStatus(RemoteRepository repo) {
    	return ldapMap.remove(repo.getId());
    }
    
    /**
     * Any recorded status, SENT or DO_NO_SEND alike, makes this false; only a repository with no
     * entry gets true.
     */
    public boolean sendGroups(RemoteRepository repo) {
    	if (ldapMap.containsKey(repo.getId())) {
    		return false;
    	} else {
    		return true;
    	}
    }
}
