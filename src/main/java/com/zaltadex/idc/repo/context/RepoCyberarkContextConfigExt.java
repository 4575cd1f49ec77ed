/*
 * Builds the checking service for repository CyberArk credentials from the retrieval service, the
 * qualified thread pool and the supplier. It then runs that service once at startup and again on a
 * fixed delay.
 */
package com.zaltadex.idc.repo.context;

import com.zaltadex.idc.credentials.NotifyingCredentialPeriodicCheckingService;
import com.zaltadex.idc.repo.credentials.RepoCyberarkCredentialsRetrievalService;
import com.zaltadex.idc.repo.credentials.RepoCyberarkCredentialsSupplier;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableScheduling
@PropertySource("classpath:properties/idc-core.properties")
public class RepoCyberarkContextConfigExt {

    /**
     * Spring fills this from the bean declared below in this same class, and
     * executeGetCredentialsRequestJob needs it set before it runs.
     */
    @Autowired
    @Qualifier("repoNotifyingCredentialPeriodicCheckingService")
    private NotifyingCredentialPeriodicCheckingService repoNotifyingCredentialPeriodicCheckingService;

    @Bean("repoNotifyingCredentialPeriodicCheckingService")
    @Autowired
    public NotifyingCredentialPeriodicCheckingService repoNotifyingCredentialPeriodicCheckingService(@Qualifier("cyberarkThreadPoolExecutor") ThreadPoolTaskExecutor executor,
                                                                                                       @Qualifier("repoCyberarkCredentialsRetrievalService") RepoCyberarkCredentialsRetrievalService service,
                                                                                                       @Qualifier("repoCyberarkCredentialsSupplier") RepoCyberarkCredentialsSupplier supplier) {
        return new NotifyingCredentialPeriodicCheckingService(service::retrieveCredentials, executor::execute, supplier);
    }

    @Scheduled(fixedDelayString = "${com.telletix.dpa.cyberark.checker.repo.periodicIntervalMillis}")
    @PostConstruct
    public void executeGetCredentialsRequestJob() {
        repoNotifyingCredentialPeriodicCheckingService.run();
    }
}
