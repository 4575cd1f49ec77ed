/*
 * Stand-in for org.masukomi.aspirin.core.MailWatcher of the embedded mail sender library (the
 * versions on the registry dropped this API): told how the delivery of a queued message went.
 */
package org.masukomi.aspirin.core;

import java.util.Collection;

import javax.mail.internet.MimeMessage;

import org.apache.mailet.MailAddress;

public interface MailWatcher {

    /** The message reached this recipient. */
    void deliverySuccess(MimeMessage message, MailAddress recipient);

    /** The message could not be delivered to this recipient. */
    void deliveryFailure(MimeMessage message, MailAddress recipient);

    /** The message reached all of these recipients (all of its recipients). */
    @SuppressWarnings("rawtypes")
    void deliverySuccess(MimeMessage message, Collection recipients);

    /** Delivery is over and failed for these recipients. */
    @SuppressWarnings("rawtypes")
    void deliveryFailure(MimeMessage message, Collection recipients);
}
