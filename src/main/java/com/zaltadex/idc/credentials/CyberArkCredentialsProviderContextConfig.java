/*
 * Spring configuration that is active only when the CYBERARK_REMOTE provider is set up for at
 * least one of the default credential types. It wires the remote credentials manager with an HTTP
 * executor and a base URI, and a request DAO on the repository data source. It also wires the
 * runtime manager that swaps executors on trust store changes, and a thread pool and a scheduler
 * sized from idc-core.properties.
 */
package com.zaltadex.idc.credentials;

import com.zaltadex.ignite.common.executors.NamedDaemonThreadFactory;
import com.zaltadex.iwc.security.certificates.TrustedCertificatesManagementService;
import com.telletix.dpa.credentials.cyberark.CyberArkRemoteCredentialsManager;
import com.telletix.dpa.credentials.dao.CyberArkCredentialsRequestDao;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@PropertySource("classpath:properties/idc-core.properties")
@CredentialsProviderTypeConditional(CredentialsProviderType.CYBERARK_REMOTE)
public class CyberArkCredentialsProviderContextConfig {

    @Bean
    @Autowired
    public CyberArkRemoteCredentialsManager cyberArkRemoteCredentialsManager(
            @Qualifier("cyberArkRemoteHttpExecutorFactory") CyberArkHttpExecutorFactory httpExecutorFactory,
            @Value("#{cyberArkSettingsService.getPropertyValue('BASE_URI')}") String baseUri) {
        // The factory is called once here; later executors come from CredentialsRuntimeManager
        // when the trust store changes.
        return new CyberArkRemoteCredentialsManager(httpExecutorFactory.newHttpExecutor(), baseUri);
    }

    @Bean
    @Autowired
    public CyberArkCredentialsRequestDao cyberArkRemoteCredentialsRequestDao(
            @Qualifier("repositoryDataSource") DataSource dataSource) {
        CyberArkCredentialsRequestDao dao = new CyberArkCredentialsRequestDao();
        dao.setDataSource(dataSource);
        return dao;
    }

    @Bean(name = "cyberArkRemoteHttpExecutorFactory")
    public CyberArkHttpExecutorFactory cyberArkRemoteHttpExecutorFactory() {
        return new CyberArkHttpExecutorFactory();
    }

    @Bean(name = "credentialsRuntimeManager")
    public CredentialsRuntimeManager credentialsRuntimeManager(
            @Qualifier("trustedCertificatesManagementService") TrustedCertificatesManagementService trustedCertificatesManagementService) {
        // Created with new, yet Spring still fills its @Autowired fields by type after this method
        // returns.
        return new CredentialsRuntimeManager(trustedCertificatesManagementService);
    }

    @Bean(name = "cyberarkThreadPoolExecutor")
    public ThreadPoolTaskExecutor cyberarkThreadPoolExecutor(
            @Value("${com.telletix.dpa.cyberark.checker.corePoolSize}") int corePoolSize,
            @Value("${com.telletix.dpa.cyberark.checker.maxPoolSize}") int maxPoolSize,
            @Value("${com.telletix.dpa.cyberark.checker.queueCapacity}") int queueCapacity,
            @Value("${com.telletix.dpa.cyberark.checker.keepAliveSeconds}") int keepAliveSeconds) {
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        // Threads come from NamedDaemonThreadFactory under the name "cyberark-periodic".
        threadPoolTaskExecutor.setThreadFactory(new NamedDaemonThreadFactory("cyberark-periodic", true));
        threadPoolTaskExecutor.setCorePoolSize(corePoolSize);
        threadPoolTaskExecutor.setMaxPoolSize(maxPoolSize);
        // ThreadPoolTaskExecutor adds threads beyond the core size only once this queue is full,
        // and rejects tasks when both the queue and the max pool are full.
        threadPoolTaskExecutor.setQueueCapacity(queueCapacity);
        threadPoolTaskExecutor.setKeepAliveSeconds(keepAliveSeconds);
        // Lets even core threads end after keepAliveSeconds of idleness, so the pool can shrink to
        // zero between checks.
        threadPoolTaskExecutor.setAllowCoreThreadTimeOut(true);

        return threadPoolTaskExecutor;
    }

    @Bean(name = "credentialsTaskScheduler")
    public TaskScheduler credentialsTaskScheduler(
            @Value("${com.telletix.dpa.cyberark.checker.scheduler.poolSize}") int poolSize) {
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        // Returned uninitialised; Spring initialises the scheduler as a bean lifecycle step.
        threadPoolTaskScheduler.setPoolSize(poolSize);
        return threadPoolTaskScheduler;
    }

}
