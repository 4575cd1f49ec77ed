/*
 * Spring configuration for fetching vSphere credentials from the remote credentials provider on a
 * schedule. It builds two beans. The first is an updater service, built from the delegating
 * datasource, its factory, the server, a clear interval in minutes and a notification service. The
 * second is a periodic checking service. It reads credentials for the vsphereId bean through the
 * vsphere credentials service, submits work to the pool executor, and passes results to that
 * updater. configureTasks makes credentialsTaskScheduler run this context's scheduled methods.
 * executeGetCredentialsRequestJob then runs the checking service again after each fixed delay.
 */
package com.zaltadex.idc.vsphere.context;

import com.zaltadex.idc.credentials.AbstractEntityCredentialsUpdaterService;
import com.zaltadex.idc.credentials.CredentialsProviderTypeConditional;
import com.zaltadex.idc.credentials.NotifyingCredentialPeriodicCheckingService;
import com.zaltadex.idc.credentials.VsphereDataSourceCredentialsUpdaterService;
import com.zaltadex.idc.vsphere.datasource.VSphereDatasourceFactory;
import com.zaltadex.idc.vsphere.datasource.VSphereDelegatingDatasource;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.iwc.notifications.credentials.CyberArkVsphereNotificationService;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * The property file supplies the interval and clear-minutes values that the placeholders below
 * resolve against.
 */
@Configuration
@EnableScheduling
@PropertySource(value = "classpath:properties/idc-vsphere-monitor.properties")
@CredentialsProviderTypeConditional(value = CredentialsProviderType.CYBERARK_REMOTE, type = CredentialsType.VSPHERE)
public class VsphereCyberArkContextConfig implements SchedulingConfigurer {

    @Autowired
    private TaskScheduler credentialsTaskScheduler;

    /**
     * The same bean that notifyingCredentialPeriodicCheckingService defines, injected by name for
     * the scheduled job.
     */
    @Autowired
    @Qualifier("vsphereNotifyingCredentialPeriodicCheckingService")
    private NotifyingCredentialPeriodicCheckingService vsphereNotifyingCredentialPeriodicCheckingService;

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        taskRegistrar.setScheduler(credentialsTaskScheduler);
    }

    /**
     * The bean name comes from the method name, and the checking-service bean below refers to that
     * name through its qualifier. The minutes property must convert to an int, or the context
     * fails to start.
     */
    @Bean
    @Autowired
    public AbstractEntityCredentialsUpdaterService vmDataSourceCredentialsUpdaterService(
            @Qualifier("vsphereDatasource") VSphereDelegatingDatasource vmDataSource,
            @Qualifier("vSphereDatasourceFactory") VSphereDatasourceFactory vmDataSourceFactory,
            @Qualifier("vsphereServer") VSphereServer vsphereServer,
            @Qualifier("cyberArkVsphereNotificationService") CyberArkVsphereNotificationService cyberArkVsphereNotificationService,
            @Value("${com.telletix.dpa.cyberark.checker.vsphere.periodicClearCredentialsMinutes}") int periodicClearCredentialsMinutes) {
        return new VsphereDataSourceCredentialsUpdaterService(
                vmDataSource, vmDataSourceFactory, vsphereServer, periodicClearCredentialsMinutes, cyberArkVsphereNotificationService);
    }

    /**
     * "#{vsphereId}" is a SpEL expression that resolves a bean named vsphereId, not a property
     * placeholder. The lambda defers the credentials lookup so each check fetches fresh values.
     * The method reference hands work to the thread pool.
     */
    @Bean("vsphereNotifyingCredentialPeriodicCheckingService")
    @Autowired
    public NotifyingCredentialPeriodicCheckingService notifyingCredentialPeriodicCheckingService(
            @Value("#{vsphereId}") long vsphereId,
            @Qualifier("vsphereCredentialsService") CredentialsService vsphereCredentialsService,
            @Qualifier("cyberarkThreadPoolExecutor") ThreadPoolTaskExecutor cyberarkThreadPoolExecutor,
            @Qualifier("vmDataSourceCredentialsUpdaterService") AbstractEntityCredentialsUpdaterService vmDataSourceCredentialsUpdaterService) {
        return new NotifyingCredentialPeriodicCheckingService(
                () -> vsphereCredentialsService.getCredentials(vsphereId),
                cyberarkThreadPoolExecutor::execute,
                new AbstractEntityCredentialsUpdaterService[]{vmDataSourceCredentialsUpdaterService});
    }

    /**
     * With fixedDelay, each run starts the configured number of milliseconds after the previous
     * run finishes, so runs never overlap.
     */
    @Scheduled(fixedDelayString = "${com.telletix.dpa.cyberark.checker.vsphere.periodicIntervalMillis}")
    public void executeGetCredentialsRequestJob() {
        vsphereNotifyingCredentialPeriodicCheckingService.run();
    }

}
