/*
 * Extends the Kerberos ticket validator so that failed initialization does not stop startup. Setup
 * runs only while SecurityUtils reports single sign-on as enabled. Any exception from the parent's
 * afterPropertiesSet is logged, and single sign-on is switched off in SecurityUtils instead of the
 * exception propagating.
 */
package com.zaltadex.iwc.security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.kerberos.authentication.sun.SunJaasKerberosTicketValidator;

/** Disables single sign-on if the Kerberos ticket validator cannot be initialized. */
public class IgniteJaasKerberosTicketValidator extends SunJaasKerberosTicketValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(IgniteJaasKerberosTicketValidator.class);

    @Override
    public void afterPropertiesSet() throws Exception {
        if (SecurityUtils.isSsoEnabled()) {
            try {
                super.afterPropertiesSet();
            } catch (Exception e) {
                LOGGER.info("Unable to initialize Kerberos Ticket Validator. Ignite will start with " +
                    "'Single Sign-on' disabled.", e);
                SecurityUtils.getInstance().setIsSsoEnabled(false);
            }
        }
    }
}
