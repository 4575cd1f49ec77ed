/*
 * Registers the CyberArk implementations of the monitored-database credentials service and
 * credentials request service. It is active only for CYBERARK_REMOTE with DATABASE credentials.
 * The DPA configuration registers its own implementations under the same two bean names, so
 * consumers get one variant or the other by provider type.
 */
package com.zaltadex.idc.credentials;

import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsRequestService;
import com.telletix.dpa.credentials.service.CredentialsService;
import com.telletix.dpa.credentials.service.CyberArkCredentialsRequestService;
import com.telletix.dpa.credentials.service.MonitoredDatabaseCyberarkCredentialsServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@CredentialsProviderTypeConditional(value = CredentialsProviderType.CYBERARK_REMOTE, type = CredentialsType.DATABASE)
public class MonDbCyberArkRemoteCredentialsProviderContextConfig {
    @Bean(name = "monDbCredentialsService")
    public CredentialsService monitoredDatabaseCyberArkCredentialsService(@Autowired CredentialsInitializer credentialsInitializer) {
        return new MonitoredDatabaseCyberarkCredentialsServiceImpl();
    }

    @Bean(name = "monitoredDatabaseCredentialsRequestService")
    public CredentialsRequestService monitoredDatabaseCyberArkCredentialsRequestService() {
        // The request service is tied to DATABASE credentials, separate from the VSPHERE instance
        // registered elsewhere.
        return new CyberArkCredentialsRequestService(CredentialsType.DATABASE);
    }

}
