/*
 * Acts as the credential provider by forwarding each save, delete and lookup to the injected
 * OrionCredentialDao, without changing arguments or results. The DAO must be set through the
 * setter before use.
 */
package com.telletix.dpa.swis.credential.service;

import com.telletix.dpa.swis.credential.dao.OrionCredentialDao;
import com.telletix.informationservice.changebroker.ICredentialProvider;
import com.telletix.informationservice.changebroker.pubsub.NetworkCredential;

import java.util.Map;

public class OrionCredentialImpl implements ICredentialProvider {
    
    private OrionCredentialDao orionCredentialDao;

    public void setOrionCredentialDao(OrionCredentialDao orionCredentialDao) {
        this.orionCredentialDao = orionCredentialDao;
    }

    @Override
    public void saveCredential(String id, String username, String password) {
        orionCredentialDao.saveCredential(id, username, password);
    }

    @Override
    public void deleteCredential(String id) {
        orionCredentialDao.deleteCredential(id);
    }

    @Override
    public NetworkCredential getCredential(String id) {
        return orionCredentialDao.getCredential(id);
    }

	/**
	 * Bulk read of all stored credentials keyed by id, returned exactly as the DAO gives them.
	 */
	public Map<String, NetworkCredential> getCredentials() {
		return orionCredentialDao.getCredentials();
	}
}
