/*
 * Registers the CyberArk-backed vSphere credentials service and a credentials request service
 * typed for VSPHERE. It is active only for the CYBERARK_REMOTE provider with VSPHERE credentials.
 * Consumers look these up by the bean names vsphereCredentialsService and
 * vsphereCredentialsRequestService.
 */
package com.zaltadex.idc.credentials;

import com.zaltadex.idc.vsphere.credentials.VsphereCyberArkCredentialsService;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsRequestService;
import com.telletix.dpa.credentials.service.CyberArkCredentialsRequestService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@CredentialsProviderTypeConditional(value = CredentialsProviderType.CYBERARK_REMOTE, type = CredentialsType.VSPHERE)
public class VsphereCyberArkCredentialsProviderContextConfig {

    @Bean(name = {"vsphereCredentialsService"})
    public VsphereCyberArkCredentialsService vsphereCredentialsService() {
        return new VsphereCyberArkCredentialsService();
    }

    @Bean(name = {"vsphereCredentialsRequestService"})
    public CredentialsRequestService vsphereCyberArkCredentialsRequestService() {
        // The VSPHERE type keeps these requests separate from the DATABASE-typed request service
        // built for monitored databases.
        return new CyberArkCredentialsRequestService(CredentialsType.VSPHERE);
    }

}
