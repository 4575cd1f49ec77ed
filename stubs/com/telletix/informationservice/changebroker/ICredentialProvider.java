/*
 * Stand-in for the maker's information-service interface of the same name (no registry serves it):
 * stores the credentials the change broker uses to reach subscribers, by id.
 */
package com.telletix.informationservice.changebroker;

import com.telletix.informationservice.changebroker.pubsub.NetworkCredential;

public interface ICredentialProvider {

    void saveCredential(String id, String username, String password);

    void deleteCredential(String id);

    NetworkCredential getCredential(String id);
}
