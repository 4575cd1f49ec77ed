/*
 * Enables CyberArk-driven credential refresh for the monitored database data sources, active only
 * for the CYBERARK_REMOTE provider with DATABASE credentials. It defines an updater service over
 * both monitored data sources, main and GUI. It also defines a
 * NotifyingCredentialPeriodicCheckingService that fetches through the data source factory's
 * credentials supplier, runs requests on the CyberArk thread pool and notifies that updater. A
 * fixed-delay scheduled method, run on credentialsTaskScheduler, triggers each check. The updater
 * receives the fetched credentials, or the failure, and pushes them into the pools.
 */
package com.zaltadex.idc.credentials;

import com.zaltadex.idc.database.datasource.MonitoredDatabaseDataSource;
import com.zaltadex.idc.database.datasource.MonitoredDatabaseDataSourceFactory;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
@EnableScheduling
@CredentialsProviderTypeConditional(value = CredentialsProviderType.CYBERARK_REMOTE, type = CredentialsType.DATABASE)
public class CyberArkMonitoredDatabaseContextConfig implements SchedulingConfigurer {

    @Autowired
    private TaskScheduler credentialsTaskScheduler;

    /**
     * Receives the checking service defined further down, matched by its bean name.
     */
    @Autowired
    @Qualifier("monDbNotifyingCredentialPeriodicCheckingService")
    private NotifyingCredentialPeriodicCheckingService notifyingCredentialPeriodicCheckingService;


    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // Routes this configuration's scheduled tasks to credentialsTaskScheduler instead of
        // Spring's default scheduler.
        taskRegistrar.setScheduler(credentialsTaskScheduler);
    }

    @Bean
    @Autowired
    public MonDbDataSourcesCredentialsUpdaterService monDbDataSourcesCredentialsUpdaterService(@Qualifier("monitoredDatabaseDataSource") MonitoredDatabaseDataSource monitoredDatabaseDataSource,
                                                                                               @Qualifier("monitoredDatabaseGuiDataSource") MonitoredDatabaseDataSource monitoredDatabaseGuiDataSource,
                                                                                               @Value("${com.telletix.dpa.cyberark.checker.periodicClearCredentialsMinutes}") int cyberarkSnapshotTimeoutingMinutes) {
        // Both data sources share one updater, so every fetched credential pair is applied to the
        // main pool and the GUI pool together.
        return new MonDbDataSourcesCredentialsUpdaterService(List.of(monitoredDatabaseDataSource, monitoredDatabaseGuiDataSource), cyberarkSnapshotTimeoutingMinutes);
    }

    @Bean("monDbNotifyingCredentialPeriodicCheckingService")
    @Autowired
    public NotifyingCredentialPeriodicCheckingService notifyingCredentialPeriodicCheckingService(@Qualifier("monitoredDatabaseDataSourceFactory") MonitoredDatabaseDataSourceFactory monitoredDatabaseDataSourceFactory,
                                                                                                 @Qualifier("cyberarkThreadPoolExecutor") ThreadPoolTaskExecutor cyberarkThreadPoolExecutor,
                                                                                                 @Qualifier("monDbDataSourcesCredentialsUpdaterService") MonDbDataSourcesCredentialsUpdaterService monDbDataSourcesCredentialsUpdaterService) {
        // The updater is passed as the only listener through the varargs constructor. Its type
        // must therefore implement both listener interfaces to satisfy the generic bound, and it
        // handles both retrieved and failed events.
        return new NotifyingCredentialPeriodicCheckingService(monitoredDatabaseDataSourceFactory.getCredentialsSupplier(), cyberarkThreadPoolExecutor::execute,
                monDbDataSourcesCredentialsUpdaterService
        );
    }

    /**
     * Uses a fixed delay, so the next trigger is timed from the end of the previous call. Because
     * run only dispatches the fetch onto the thread pool, that end comes quickly.
     */
    @Scheduled(fixedDelayString = "${com.telletix.dpa.cyberark.checker.periodicIntervalMillis}")
    public void executeGetCredentialsRequestJob() {
        notifyingCredentialPeriodicCheckingService.run();
    }

}
