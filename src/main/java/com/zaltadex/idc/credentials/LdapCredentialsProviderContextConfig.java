/*
 * Chooses the bean exposed as "ldapAuthenticationSource" according to the configured LDAP
 * credentials provider. For CYBERARK_REMOTE it is a CyberArkLdapAuthenticationSourceService that
 * refreshes its credentials periodically. For DPA it is a StaticAuthenticationSource holding the
 * manager DN user and password from properties. Each bean also has its own provider-specific
 * alias. The two conditions differ only in provider type, so at most one of them defines the
 * shared name.
 */
package com.zaltadex.idc.credentials;

import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.ldap.core.AuthenticationSource;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
public class LdapCredentialsProviderContextConfig {

    @CredentialsProviderTypeConditional(value = CredentialsProviderType.CYBERARK_REMOTE, type = CredentialsType.LDAP)
    @Bean({"ldapAuthenticationSource", "cyberArkLdapAuthenticationSource"})
    @Autowired
    public AuthenticationSource cyberArkLdapContextUpdaterService(@Value("${com.telletix.dpa.cyberark.checker.ldap.periodicClearCredentialsMinutes}") int failsafeMinutesTimeout) {
        return new CyberArkLdapAuthenticationSourceService(failsafeMinutesTimeout);
    }

    @CredentialsProviderTypeConditional(value = CredentialsProviderType.DPA, type = CredentialsType.LDAP)
    @Bean({"ldapAuthenticationSource", "dpaLdapAuthenticationSource"})
    @Autowired
    public AuthenticationSource dpaLdapContextUpdaterService(@Value("${com.zaltadex.security.ldap.manager.dn.user}") String username,
                                                             @Value("${com.zaltadex.security.ldap.manager.dn.password}") String password) {
        // Values are bound once at startup, so a change to the manager DN properties needs a
        // context restart.
        return new StaticAuthenticationSource(username, password);
    }

    /**
     * Returns the same username and password on every call, exactly as given to the constructor,
     * including null.
     */
    public static class StaticAuthenticationSource implements AuthenticationSource {
        private final String username;
        private final String password;

        StaticAuthenticationSource(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        public String getPrincipal() {
            return username;
        }

        @Override
        public String getCredentials() {
            return password;
        }
    }


}
