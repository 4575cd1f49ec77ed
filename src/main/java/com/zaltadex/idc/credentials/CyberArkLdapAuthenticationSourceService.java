/*
 * Supplies LDAP bind credentials fetched from CyberArk. It runs the periodic checking base class
 * on the dedicated CyberArk thread pool, with fetch asking CyberArkRemoteCredentialsManager for
 * the configured query. triggerAsyncJob runs once at bean initialisation and then on a fixed
 * delay, but only while LDAP is enabled. getPrincipal and getCredentials read the value the base
 * class currently holds from get(). After a failing timeout that value is wiped, and both then
 * return empty strings.
 */
package com.zaltadex.idc.credentials;

import com.zaltadex.idc.periodiccheck.AbstractCachingTimeoutingPeriodicCheckingService;
import com.telletix.dpa.credentials.cyberark.CyberArkRemoteCredentialsManager;
import com.telletix.dpa.credentials.domain.Credentials;

import java.time.Duration;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.ldap.core.AuthenticationSource;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class CyberArkLdapAuthenticationSourceService extends AbstractCachingTimeoutingPeriodicCheckingService<Credentials> implements AuthenticationSource {
    @Autowired
    @Qualifier("cyberarkThreadPoolExecutor")
    private ThreadPoolTaskExecutor cyberarkThreadPoolExecutor;

    @Value("${com.zaltadex.security.ldap.cyberark.query:@null}")
    private String cyberarkQuery;

    @Value("${com.zaltadex.security.ldap.enabled}")
    private String ldapEnabled;

    @Autowired
    private CyberArkRemoteCredentialsManager cyberArkRemoteCredentialsManager;

    /**
     * The minutes value becomes the failsafe Duration handed to the base class; for example, 15
     * gives Duration.ofMinutes(15).
     */
    public CyberArkLdapAuthenticationSourceService(int failsafeMinutesTimeout) {
        super(Duration.ofMinutes(failsafeMinutesTimeout));
    }

    /**
     * Fetches run on cyberarkThreadPoolExecutor, not on the scheduler thread that triggered them.
     */
    protected void runRequest(@NotNull Runnable runnable) {
        cyberarkThreadPoolExecutor.execute(runnable);
    }

    @Override
    protected Credentials fetch() {
        return cyberArkRemoteCredentialsManager.getCredentials(cyberarkQuery);
    }

    /**
     * Clearing the held credentials stops stale CyberArk values from being used once fetches have
     * kept failing past the failsafe duration.
     */
    protected void onFailingTimeout(@Nullable Duration intervalTime) {
        wipeCached();
    }

    @Override
    @PostConstruct
    @Scheduled(fixedDelayString = "${com.telletix.dpa.cyberark.checker.ldap.periodicIntervalMillis}")
    protected void triggerAsyncJob() {
        // The comparison ignores case, so "TRUE" also enables checks, while any other value,
        // including a missing one, skips them.
        if ("true".equalsIgnoreCase(ldapEnabled)) {
            super.triggerAsyncJob();
        }
    }

    @Override
    public String getPrincipal() {
        // A null result from get() becomes "", not null.
        return Optional.ofNullable(get()).map(Credentials::getUsername).orElse("");
    }

    @Override
    public String getCredentials() {
        return Optional.ofNullable(get()).map(Credentials::getStringPassword).orElse("");
    }
}
