/*
 * Builds a test mail for one recipient with a fixed subject line and a body that describes how the
 * given sender's mail server is set up.
 */
package com.zaltadex.iwc.mail.validation;

import com.zaltadex.iwc.mail.MailServerType;
import com.zaltadex.iwc.mail.MailUtils;
import com.zaltadex.iwc.mail.message.MailMessage;
import com.zaltadex.iwc.mail.senders.IgniteJavaMailSenderImpl;

public class MailTestMessage extends MailMessage {

    public MailTestMessage(String recipient, IgniteJavaMailSenderImpl mailSender) {
        super();
        setTo(recipient);
        setSubject("DPA Mail Server Test");

        // EMBEDDED and ZALTADEX each get a one-line label. Every other server type lists the
        // sender's mail properties, formatted by MailUtils.
        MailServerType mailServerType = mailSender.getMailServerType();
        StringBuilder sb = new StringBuilder();
        sb.append("This email was sent from DPA as a test of the mail server configuration.\n\n");
        if (mailServerType == MailServerType.EMBEDDED) {
            sb.append("Mail Server: Embedded");
        } else if (mailServerType == MailServerType.ZALTADEX) {
            sb.append("Mail Server: Default (using TelleTix SMTP server)");
        } else {
            sb.append("Company Mail Server Settings:\n");
            sb.append(MailUtils.mailPropertiesToString(mailSender.getMailProperties(), true));
        }
        setText(sb.toString());
    }

}
