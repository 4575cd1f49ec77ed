/*
 * Spring configuration, active under the DPA provider type for vSphere credentials, that registers
 * three named beans: the vSphere DPA credentials service, a caching credentials DAO, and a
 * credentials request service.
 */
package com.zaltadex.idc.credentials;

import com.zaltadex.idc.vsphere.credentials.VsphereDpaCredentialsService;
import com.telletix.dpa.credentials.dao.CredentialsDao;
import com.telletix.dpa.credentials.dao.VsphereCredentialsDaoCache;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsRequestService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@CredentialsProviderTypeConditional(value = CredentialsProviderType.DPA, type = CredentialsType.VSPHERE)
public class VsphereDpaCredentialsProviderContextConfig {

	@Bean(name = "vsphereCredentialsService")
	public VsphereDpaCredentialsService vsphereCredentialsService() {
		return new VsphereDpaCredentialsService();
	}

	@Bean(name = "vsphereCredentialsDao")
	public CredentialsDao vsphereCredentialsDao() {
		// Exposed by the bean name vsphereCredentialsDao and typed as the CredentialsDao
		// interface, so injection by type gets the caching implementation.
		return new VsphereCredentialsDaoCache();
	}

	@Bean(name = "vsphereCredentialsRequestService")
	public CredentialsRequestService vsphereDpaCredentialsRequestService() {
		// Every request operation throws UnsupportedOperationException, because DPA-managed
		// credentials have no stored request; any caller of get, set or remove fails at once.
		return new CredentialsRequestService() {
			@Override
			public String getCredentialsRequest(long instanceId) {
				throw new UnsupportedOperationException("Getting request is not supported for DPA managed credentials.");
			}

			@Override
			public void setCredentialsRequest(long instanceId, String credentialsRequest) {
				throw new UnsupportedOperationException("Setting request is not supported for DPA managed credentials.");
			}

			@Override
			public void removeCredentialsRequest(long instanceId) {
				throw new UnsupportedOperationException("Removing request is not supported for DPA managed credentials.");
			}
		};
	}
}
