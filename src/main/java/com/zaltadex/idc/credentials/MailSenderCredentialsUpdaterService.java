/*
 * Forwards each credential update to the BiConsumer given at construction, inheriting the failsafe
 * timing from AbstractEntityCredentialsUpdaterService.
 */
package com.zaltadex.idc.credentials;

import java.time.Duration;
import java.util.function.BiConsumer;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@Component
public class MailSenderCredentialsUpdaterService extends AbstractEntityCredentialsUpdaterService {

    private final BiConsumer<String, String> credentialsConsumer;

    public MailSenderCredentialsUpdaterService(BiConsumer<String, String> credentialsConsumer, Duration failsafeCredentialsTime) {
        super(failsafeCredentialsTime);
        this.credentialsConsumer = credentialsConsumer;
    }

    /**
     * Passes the username and password unchanged, in that order, to the consumer.
     */
    @Override
    protected void setEntityCredentials(String username, String password) {
        credentialsConsumer.accept(username, password);
    }
}
