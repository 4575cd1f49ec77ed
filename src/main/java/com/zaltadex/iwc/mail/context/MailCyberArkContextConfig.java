/*
 * Wires periodic retrieval of mail credentials from a CyberArk remote source, active only when the
 * conditional annotation matches the remote provider type for mail credentials. A scheduled job
 * runs the checking service, which obtains credentials through the retrieval service. It then
 * hands them to the updater, which passes them to the mail service's credential consumer. The
 * retrieval runs on the CyberArk thread pool only while the mail service allows the checker to
 * run.
 */
package com.zaltadex.iwc.mail.context;

import com.zaltadex.idc.credentials.CredentialsProviderTypeConditional;
import com.zaltadex.idc.credentials.MailSenderCredentialsUpdaterService;
import com.zaltadex.idc.credentials.NotifyingCredentialPeriodicCheckingService;
import com.zaltadex.iwc.mail.MailService;
import com.zaltadex.iwc.mail.credentials.MailCyberArkCredentialsRetrievalService;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;

import java.time.Duration;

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

/**
 * Owner class for beans enabled only when {@link CredentialsProviderTypeConditional} returns true
 *
 */
@Configuration
@EnableScheduling
@CredentialsProviderTypeConditional(
		value = CredentialsProviderType.CYBERARK_REMOTE,
		type = CredentialsType.MAIL)
public class MailCyberArkContextConfig implements SchedulingConfigurer {

	@Autowired
	private MailService mailService;

	@Autowired
	private TaskScheduler credentialsTaskScheduler;

	@Autowired
	@Qualifier("mailNotifyingCredentialPeriodicCheckingService")
	private NotifyingCredentialPeriodicCheckingService mailNotifyingCredentialPeriodicCheckingService;

	@Override
	public void configureTasks(ScheduledTaskRegistrar registrar) {
		// Scheduled methods in this context, including the credentials job below, run on the
		// injected credentials scheduler instead of Spring's default single-threaded one.
		registrar.setScheduler(credentialsTaskScheduler);
	}

	@Bean
	public MailCyberArkCredentialsRetrievalService mailCyberArkCredentialsRetrievalService() {
		return new MailCyberArkCredentialsRetrievalService();
	}

	@Bean
	@Autowired
	public MailSenderCredentialsUpdaterService mailSenderCredentialsUpdaterService(
			@Value("${com.telletix.dpa.cyberark.checker.mail.periodicClearCredentialsMinutes}") final int periodicClearCredentialsMinutes
	) {
		// The property is read as minutes; for example, a value of 30 becomes a thirty-minute
		// Duration for periodic clearing. Received credentials go to the mail service's
		// consumeCredentials method.
		return new MailSenderCredentialsUpdaterService(
				mailService::consumeCredentials,
				Duration.ofMinutes(periodicClearCredentialsMinutes)
		);
	}

	@Bean(value = "mailNotifyingCredentialPeriodicCheckingService")
	@Autowired
	public NotifyingCredentialPeriodicCheckingService mailNotifyingCredentialPeriodicCheckingService(
			@Qualifier("mailSenderCredentialsUpdaterService") MailSenderCredentialsUpdaterService mailSenderCredentialsUpdaterService,
			@Qualifier("cyberarkThreadPoolExecutor") ThreadPoolTaskExecutor threadPoolExecutor,
			@Qualifier("mailCyberArkCredentialsRetrievalService") MailCyberArkCredentialsRetrievalService mailCyberArkCredentialsRetrievalService,
			final MailService mailService
	) {
		return new NotifyingCredentialPeriodicCheckingService(mailCyberArkCredentialsRetrievalService::retrieveCredentials,
				(runnable -> {
					// When the mail service says the checker should not run, the runnable is
					// neither executed nor queued, so that cycle's work is skipped rather than
					// deferred.
					if (mailService.shouldPeriodicCheckerRun()) {
						threadPoolExecutor.execute(runnable);
					}
				}),
				mailSenderCredentialsUpdaterService
		);
	}

	/**
	 * With a fixed delay, the next invocation starts the configured number of milliseconds after
	 * the previous one returns, so calls to this method never overlap.
	 */
	@Scheduled(fixedDelayString = "${com.telletix.dpa.cyberark.checker.mail.periodicIntervalMillis}")
	public void executeGetCredentialsRequestJob(){
		mailNotifyingCredentialPeriodicCheckingService.run();
	}
}
