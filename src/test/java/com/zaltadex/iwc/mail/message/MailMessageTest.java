package com.zaltadex.iwc.mail.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

class MailMessageTest {

    @Test
    void htmlMailWithAnEmptyBodyIsBuilt() throws Exception {
        // an HTML alert template with an empty body gives empty text and HTML alternatives
        MailMessage mail = new MailMessage();
        mail.setTo("dba@localhost");
        mail.setSubject("Alert");
        // Both bodies are empty.
        mail.setContent("", "");
        MimeMessage mimeMessage = new MimeMessage(Session.getInstance(new Properties()));

        mail.configureMimeMessage(mimeMessage);

        // Building the message must not throw, and its content reads back as the empty string.
        assertEquals("", mimeMessage.getContent());
    }
}
