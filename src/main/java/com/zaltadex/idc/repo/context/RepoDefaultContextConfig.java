/*
 * Supplies repository credentials from the repository properties when the DPA provider condition
 * holds, with no scheduling and no external lookup.
 */
package com.zaltadex.idc.repo.context;

import com.zaltadex.idc.credentials.CredentialsProviderTypeConditional;
import com.zaltadex.idc.repo.credentials.RepoPropertiesCredentialsSupplier;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.domain.RepoCredentialsSupplier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@CredentialsProviderTypeConditional(value = CredentialsProviderType.DPA, type = CredentialsType.REPOSITORY)
@Configuration
public class RepoDefaultContextConfig {

    /**
     * Shares the repoCredentialsSupplier name with the CyberArk config, so consumers find the
     * supplier by that name whichever condition matched.
     */
    @Bean({"repoCredentialsSupplier", "repoPropertiesCredentialsSupplier"})
    public RepoCredentialsSupplier repoCredentialsSupplier() {
        return new RepoPropertiesCredentialsSupplier();
    }

}
