/*
 * Records the outcome of a mail server test for one recipient. Errors are stored per server type,
 * and recording a successful server type marks the whole test as succeeded, no matter how many
 * errors were added.
 */
package com.zaltadex.iwc.mail.validation;

import com.zaltadex.iwc.mail.MailServerType;

import java.util.HashMap;
import java.util.Map;

public class MailServerTestResult {

    private String recipient;
    /**
     * Keyed by server type, so a second error for the same type replaces the first one.
     */
    private Map<MailServerType, Throwable> serverTestExceptions = new HashMap<>();
    private MailServerType successfulServerType = null;

    public MailServerTestResult(String recipient) {
        this.recipient = recipient;
    }

    public String getRecipient() {
        return recipient;
    }

    public boolean testSucceeded() {
        return successfulServerType != null;
    }

    /**
     * Passing null clears the success, so testSucceeded returns false again.
     */
    public void deliverySucceeded(MailServerType mailServerType) {
        this.successfulServerType = mailServerType;
    }

    public MailServerType getServerTypeThatSucceeded() {
        return successfulServerType;
    }

    public void addServerTestError(MailServerType mailServerType, Throwable e) {
        this.serverTestExceptions.put(mailServerType, e);
    }

    /**
     * Returns the internal map itself, so changes made by the caller also change this result.
     */
    public Map<MailServerType, Throwable> getTestErrors() {
        return serverTestExceptions;
    }

    /**
     * Returns null once a successful server type has been recorded; the text is built only when
     * none has.
     */
    public String getFailureReason() {

        if (!testSucceeded()) {
            StringBuilder sb = new StringBuilder();
            if (serverTestExceptions.size() == 1) {
            }
            return sb.toString();
        }

        return null;
    }

}
