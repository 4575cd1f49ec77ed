/*
 * Defines the CyberArk-backed repository credential beans. It applies only under the
 * CYBERARK_REMOTE provider condition for repository credentials, and it imports the companion
 * config that schedules the periodic credential checks.
 */
package com.zaltadex.idc.repo.context;

import com.zaltadex.idc.credentials.CredentialsProviderTypeConditional;
import com.zaltadex.idc.repo.credentials.RepoCyberarkCredentialsRetrievalService;
import com.zaltadex.idc.repo.credentials.RepoCyberarkCredentialsSupplier;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.domain.RepoCredentialsSupplier;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;

@CredentialsProviderTypeConditional(value = CredentialsProviderType.CYBERARK_REMOTE, type = CredentialsType.REPOSITORY)
@Configuration
@PropertySource("classpath:properties/idc-core.properties")
@Import(RepoCyberarkContextConfigExt.class)
public class RepoCyberarkContextConfig {

    /**
     * The bean has two names. repoCredentialsSupplier is the same name the properties-based config
     * uses, so consumers look up one name whatever the provider. repoCyberarkCredentialsSupplier
     * is the qualifier the scheduling config uses to get the concrete type.
     */
    @Bean({"repoCredentialsSupplier", "repoCyberarkCredentialsSupplier"})
    @Autowired
    public RepoCredentialsSupplier repoCyberarkCredentialsSupplier(@Value("${com.telletix.dpa.cyberark.checker.repo.periodicClearCredentialsMinutes}") int periodicClearCredentialsMinutes) {
        // The property is read as whole minutes, so a value of 30 becomes Duration.ofMinutes(30)
        // for the base class.
        return new RepoCyberarkCredentialsSupplier(Duration.ofMinutes(periodicClearCredentialsMinutes));
    }

    @Bean
    public RepoCyberarkCredentialsRetrievalService repoCyberarkCredentialsRetrievalService() {
        return new RepoCyberarkCredentialsRetrievalService();
    }
}
