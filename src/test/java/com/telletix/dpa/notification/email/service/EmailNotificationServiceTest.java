/*
 * Sends the email test notification end to end over a real SMTP conversation with a minimal server
 * on a loopback socket. A background task accepts one connection and records every line the client
 * sends. The test points a mail sender at that port, plants the sender into the mail service by
 * reflection and calls testService for a contact. It then searches the recorded session for the
 * recipient, the subject and the contact name.
 */
package com.telletix.dpa.notification.email.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.iwc.mail.MailServerType;
import com.zaltadex.iwc.mail.MailServiceImpl;
import com.zaltadex.iwc.mail.senders.IgniteJavaMailSenderImpl;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.email.domain.EmailContact;
import com.telletix.dpa.notification.service.model.NotificationSendResult;
import com.telletix.dpa.notification.service.model.NotificationSendResultType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EmailNotificationServiceTest {

    /**
     * Answers one SMTP session and returns the commands and the message it received.
     */
    private static String receiveOneMail(ServerSocket serverSocket) throws Exception {
        StringBuilder session = new StringBuilder();
        // Blocks until the client connects. There is a single accept, so exactly one session is
        // served.
        try (Socket socket = serverSocket.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = socket.getOutputStream();
            // The 220 greeting must be sent first, because an SMTP client waits for it before
            // sending EHLO.
            out.write("220 localhost ESMTP\r\n".getBytes(StandardCharsets.US_ASCII));
            boolean data = false;
            String line;
            while ((line = in.readLine()) != null) {
                session.append(line).append('\n');
                String reply;
                // While in DATA, message lines are recorded without any reply until a lone dot
                // ends the message. That dot is then acknowledged with 250.
                if (data) {
                    if (!".".equals(line)) {
                        continue;
                    }
                    data = false;
                    reply = "250 queued";
                } else if (line.startsWith("EHLO")) {
                    reply = "250 localhost";
                } else if (line.startsWith("DATA")) {
                    data = true;
                    reply = "354 go ahead";
                } else if (line.startsWith("QUIT")) {
                    out.write("221 bye\r\n".getBytes(StandardCharsets.US_ASCII));
                    break;
                } else {
                    // Every other command, such as MAIL FROM or RCPT TO, is accepted with 250.
                    reply = "250 OK";
                }
                out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
            }
        }
        return session.toString();
    }

    @Test
    void testMailIsDeliveredByTheMailServiceToTheContactAddress() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 covers the single expected
        // connection.
        try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The server runs asynchronously so that accept does not block the test thread.
            // Checked exceptions are wrapped because supplyAsync takes a Supplier.
            CompletableFuture<String> session = CompletableFuture.supplyAsync(() -> {
                try {
                    return receiveOneMail(smtp);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            IgniteJavaMailSenderImpl sender = new IgniteJavaMailSenderImpl(MailServerType.USER_DEFINED);
            Properties properties = new Properties();
            properties.setProperty("mail.smtp.host", "127.0.0.1");
            properties.setProperty("mail.smtp.port", String.valueOf(smtp.getLocalPort()));
            properties.setProperty("mail.from", "dpa@localhost");
            sender.setJavaMailProperties(properties);
            // prepare() is called after setJavaMailProperties, so it sees the local host and port.
            sender.prepare();
            MailServiceImpl mailService = new MailServiceImpl();
            // The private currentMailSender field is set by reflection to install the prepared
            // sender.
            Field currentMailSender = MailServiceImpl.class.getDeclaredField("currentMailSender");
            currentMailSender.setAccessible(true);
            currentMailSender.set(mailService, sender);

            NotificationSendResult result = new EmailNotificationService(mailService)
                    .testService(new EmailContact(null, "DBA team", ContactStatus.ACTIVE, null, "dba@localhost"));

            // The result message serves as the assertion message, so a failed send shows its
            // reason.
            assertEquals(NotificationSendResultType.OK, result.getSendResultType(), result.getSendResultMessage());
            // Waits at most 10 seconds for the server task, so a mail that never arrives fails
            // instead of hanging.
            String received = session.get(10, TimeUnit.SECONDS);
            // The contact's address must appear as the SMTP recipient, and its name must appear in
            // brackets in the message.
            assertTrue(received.contains("RCPT TO:<dba@localhost>"), received);
            assertTrue(received.contains("Subject: " + EmailNotificationService.TEST_SUBJECT), received);
            assertTrue(received.contains("[DBA team]"), received);
        }
    }
}
