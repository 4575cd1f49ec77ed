/*
 * Contract for storing, removing and reading username and password credentials by string id, plus
 * a bulk read that returns every stored credential keyed by id.
 */
package com.telletix.dpa.swis.credential.dao;

import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.telletix.informationservice.changebroker.pubsub.NetworkCredential;

import java.util.Map;

public interface OrionCredentialDao extends RepositoryAccessingDao {

    void saveCredential(String id, String username, String password);

    void deleteCredential(String id);

    NetworkCredential getCredential(String id);
    
    Map<String, NetworkCredential> getCredentials();
}
