/*
 * Registers the DPA-managed variants of the monitored-database credentials service, its cached DAO
 * and its credentials request service. It is active only for the DPA provider with DATABASE
 * credentials. The service and request-service bean names match those of the CyberArk
 * configuration, so consumers see one variant per provider type. DPA-managed credentials have no
 * request string, so the request service rejects every operation.
 */
package com.zaltadex.idc.credentials;

import com.telletix.dpa.credentials.dao.CredentialsDao;
import com.telletix.dpa.credentials.dao.MonitoredDatabaseCredentialsDaoCache;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsRequestService;
import com.telletix.dpa.credentials.service.CredentialsService;
import com.telletix.dpa.credentials.service.MonitoredDatabaseDpaCredentialsServiceImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@CredentialsProviderTypeConditional(value = CredentialsProviderType.DPA, type = CredentialsType.DATABASE)
public class MonDbDpaCredentialsProviderContextConfig {
    @Bean(name = "monDbCredentialsService")
    public CredentialsService monitoredDatabaseDpaCredentialsService() {
        return new MonitoredDatabaseDpaCredentialsServiceImpl();
    }

    @Bean(name = "monitoredDatabaseDpaCredentialsDao")
    public CredentialsDao monitoredDatabaseDpaCredentialsDao() {
        // The cached DAO is exposed under its own name, and only this DPA configuration defines
        // it.
        return new MonitoredDatabaseCredentialsDaoCache();
    }

    @Bean(name = "monitoredDatabaseCredentialsRequestService")
    public CredentialsRequestService monitoredDatabaseDpaCredentialsRequestService() {
        // Each of the three methods throws UnsupportedOperationException. Code that reads, stores
        // or removes a request for a credential id therefore fails immediately under the DPA
        // provider, rather than silently doing nothing.
        return new CredentialsRequestService() {
            @Override
            public String getCredentialsRequest(long id) {
                throw new UnsupportedOperationException("Getting request is not supported for DPA managed credentials.");
            }

            @Override
            public void setCredentialsRequest(long id, String request) {
                throw new UnsupportedOperationException("Setting request is not supported for DPA managed credentials.");
            }

            @Override
            public void removeCredentialsRequest(long id) {
                throw new UnsupportedOperationException("Removing request is not supported for DPA managed credentials.");
            }
        };
    }
}
