/*
 * Fetches repository credentials from CyberArk using the query held in the repository properties.
 * It skips the call while the repository is valid but not yet created.
 */
package com.zaltadex.idc.repo.credentials;

import com.zaltadex.idc.repo.RepositoryPropertiesService;
import com.zaltadex.idc.repo.RepositoryPropertiesState;
import com.telletix.dpa.credentials.cyberark.CyberArkRemoteCredentialsManager;
import com.telletix.dpa.credentials.domain.Credentials;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RepoCyberarkCredentialsRetrievalService {
    private static final Logger LOGGER = LoggerFactory.getLogger(RepoCyberarkCredentialsRetrievalService.class);
    @Autowired
    private RepositoryPropertiesService repositoryPropertiesService;
    @Autowired
    private CyberArkRemoteCredentialsManager cyberArkRemoteCredentialsManager;

    @Nullable
    public Credentials retrieveCredentials() {
        LOGGER.trace("retrieveCredentials()");

        // A null return here means no fetch was attempted; this state raises no exception.
        if (repositoryPropertiesService.getState() == RepositoryPropertiesState.VALID_REPO_NOT_CREATED) {
            return null;
        }

        final String cyberArkQuery = repositoryPropertiesService.getCyberArkQuery();
        // A missing query is treated as a configuration error and thrown to the caller, unlike the
        // not-created state above, which returns null.
        if (cyberArkQuery != null) {
            return cyberArkRemoteCredentialsManager.getCredentials(cyberArkQuery);
        } else {
            throw new IllegalStateException("CyberArk query not set in repo.properties.");
        }
    }
}
