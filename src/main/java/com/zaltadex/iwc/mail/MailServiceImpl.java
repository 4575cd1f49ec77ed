/*
 * Sends application mail through one current JavaMail sender that is replaced at runtime whenever
 * the mail properties file changes. At startup, init reads the file and hands it to a background
 * initializer. The initializer chooses an embedded server, the first reachable default server, or
 * a user-defined server, installs it, and then creates a file monitor whose callbacks re-run the
 * same initializer. Sending, lookups and swaps all synchronize on one lock, so each message is
 * built and sent with a single sender. Saving new settings writes the file, forces a monitor check
 * and audits each changed field, while testing builds throwaway senders and sends a probe message.
 */
package com.zaltadex.iwc.mail;

import com.zaltadex.ignite.common.crypto.encryptors.StringEncryptorDecryptor;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.logs.RepositoryLogEntry;
import com.zaltadex.iwc.logs.RepositoryLogLevel;
import com.zaltadex.iwc.mail.events.MailDeliveryEvent;
import com.zaltadex.iwc.mail.events.MailDeliveryListener;
import com.zaltadex.iwc.mail.events.MailDeliveryTestListener;
import com.zaltadex.iwc.mail.exceptions.MailException;
import com.zaltadex.iwc.mail.message.MailMessage;
import com.zaltadex.iwc.mail.properties.MailPropertiesFileHandler;
import com.zaltadex.iwc.mail.properties.MailServerProperties;
import com.zaltadex.iwc.mail.senders.AspirinJavaMailSenderImpl;
import com.zaltadex.iwc.mail.senders.IgniteJavaMailSenderImpl;
import com.zaltadex.iwc.mail.validation.MailServerTestResult;
import com.zaltadex.iwc.mail.validation.MailTestMessage;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.services.RepositoryLogService;
import com.zaltadex.iwc.utils.ArrayUtils;
import com.zaltadex.iwc.utils.FileUtils;
import com.zaltadex.iwc.utils.properties.PropertyFileListener;
import com.zaltadex.iwc.utils.properties.PropertyFileMonitor;
import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.service.AuditService;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.cyberark.CyberArkRemoteCredentialsManager;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.database.utils.JdbcUtils;
import com.telletix.dpa.notification.email.EmailFileAttachment;
import com.telletix.dpa.notification.email.EmailInlineResource;
import com.telletix.dpa.notification.email.EmailMessage;
import com.telletix.dpa.notification.email.EmailService;
import com.telletix.dpa.notification.service.model.NotificationSendResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;

import org.apache.mailet.MailAddress;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * Implements two send contracts: the MailService sendMail methods throw MailException on failure,
 * while sendEmail catches exceptions and reports them in its returned NotificationSendResult.
 */
public class MailServiceImpl extends AbstractRepositoryService implements MailService, EmailService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MailServiceImpl.class);

    /**
     * Forced as the from address for every message built on a ZALTADEX-type sender, whatever
     * address the message itself asks for.
     */
    private static final String ZALTADEX_FROM = "notifier@sender.example";

    /**
     * Last-resort from address, used when neither the message nor the session's mail.from supplies
     * one; it is also named in warnings when a configured from address fails to parse.
     */
    private static final String DEFAULT_FROM = "alerts@mailhost.example";

    /**
     * Relative path that init prefixes with "iwc" and the file separator to form the monitored
     * file path.
     */
    public static final String MAIL_PROPS_FILE_PATH = "properties" + File.separator + "mail.properties";

    /**
     * Header that getMimeMessage for EmailMessage fills with the message's correlation id.
     */
    private static final String HEADER_CORRELATION_ID = "X-Correlation-ID";

    /**
     * Optional bean, read only in createJavaMailSender and only when CyberArk is enabled for mail
     * credentials and the server type is USER_DEFINED.
     */
    @Autowired(required = false)
    private CyberArkRemoteCredentialsManager cyberArkRemoteCredentialsManager;

    @Autowired
    private CredentialsInitializer credentialsInitializer;

    private RepositoryLogService repoLogService;

    private AuditService auditService;

    private MailPropertiesFileHandler propertyFileHandler;

    private IgniteJavaMailSenderImpl currentMailSender;

    private String mailPropertiesFilePath;

    /**
     * Poll period in milliseconds for the properties file monitor; the default 60000 means a file
     * change is picked up within about a minute.
     */
    private long propertyCheckInterval = 60000L;

    /**
     * Millisecond timestamp of the last logged file-read warning; the monitor's access-error
     * callback uses it to log at most one such warning per hour, and zero means the next error is
     * logged at once.
     */
    private long lastLoggedErrorTime = 0;

    /**
     * Ordered fallback list tried by the initializer when the file selects neither the embedded
     * nor a custom server; the first entry that passes a connection test is used.
     */
    private List<MailServer> defaultMailServers = new ArrayList<>();

    private List<MailServerChangeListener> mailServerChangeListeners = new ArrayList<>();

    private StringEncryptorDecryptor stringEncryptorDecryptor;

    /**
     * True only when the most recent initializer run chose a user-defined server; each run resets
     * it first.
     */
    private boolean customMailPropertiesExist = false;

    /**
     * True only when the most recent initializer run found the embedded flag in the properties;
     * each run resets it first.
     */
    private boolean embeddedMailServerSpecified = false;

    /**
     * Null until enableJavaMailDebugging is called; after that, its value is applied to every
     * newly created sender and stops the initializer from using the file's mail.debug.
     */
    private Boolean javaMailDebugOverride = null;

    /**
     * Last connection failure of a user-defined server, cleared to null when such a server
     * connects.
     */
    private Throwable customMailServerConnectionError = null;

    /**
     * Guards currentMailSender: every read, swap, message build and send that uses the current
     * sender happens inside this monitor.
     */
    private final Object mailSenderLock = new Object();

    private PropertyFileMonitor mailPropsMonitor;

    /**
     * Added to every sender that becomes current, so delivery outcomes of regular mail are logged.
     */
    private final MailDeliveryListener internalMailDeliveryListener = new InternalDeliveryListener();

    /**
     * CyberArk query from the most recently loaded or saved properties; with a USER_DEFINED
     * sender, a non-empty value makes shouldPeriodicCheckerRun return true.
     */
    private String cyberArkQuery;

    public void setRepositoryLogService(RepositoryLogService repoLogService) {
        this.repoLogService = repoLogService;
    }

    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    /**
     * An existing monitor is updated in place; if none exists yet, createMonitor uses the stored
     * value when it builds one.
     */
    public void setMailPropertyCheckInterval(long intervalInMillis) {
        LOGGER.trace("setMailPropertyCheckInterval(intervalInMillis = [{}])", intervalInMillis);

        propertyCheckInterval = intervalInMillis;

        if (mailPropsMonitor != null) {
            mailPropsMonitor.setMonitorInterval(propertyCheckInterval);
        }
    }

    /**
     * A null list is ignored and the previous list (initially empty) is kept; the list is stored
     * by reference.
     */
    public void setDefaultMailServers(List<MailServer> mailServers) {
        if (mailServers == null) {
            logger.debug("Invalid DefaultMailServers argument: mail servers list is null");
            return;
        }

        defaultMailServers = mailServers;
    }

    /**
     * A null list is allowed, because notifyMailServerChangeListeners checks for it before
     * iterating.
     */
    public void setMailServerChangeListeners(List<MailServerChangeListener> mailServerChangeListeners) {
        this.mailServerChangeListeners = mailServerChangeListeners;
    }

    public void setStringEncryptorDecryptor(StringEncryptorDecryptor stringEncryptorDecryptor) {
        this.stringEncryptorDecryptor = stringEncryptorDecryptor;
    }

    /**
     * When the config directory cannot be found, it returns before creating the file handler, the
     * initializer or the monitor, so the first send lazily creates the embedded sender. Otherwise,
     * sender creation runs on a daemon thread and init returns before any sender is installed.
     * Calls made in the meantime get a lazily created embedded sender, which the initializer later
     * replaces.
     */
    public void init() {
        logger.info("Initializing Mail Service");

        try {
            // locate the IWC configuration directory
            String configDirectory = FileUtils.getIWCConfigDirectoryPath(getClass());

            if (configDirectory == null) {
                logger.warn("Configuration file path could not be located. Mail properties file cannot be read. Using embedded SMTP server");
                return;
            }

            // The located directory serves only as a presence check; the file path itself is
            // relative, for example iwc/properties/mail.properties where the separator is '/'.
            mailPropertiesFilePath = "iwc" + File.separator + MAIL_PROPS_FILE_PATH;

            logger.info("Mail properties file location: {}", mailPropertiesFilePath);

            propertyFileHandler = new MailPropertiesFileHandler(mailPropertiesFilePath);

            Properties mailProperties = getMailServerPropertiesFromFile();

            // the file may be unreadable, in which case the initializer falls back to the embedded server
            cyberArkQuery = mailProperties != null ? mailProperties.getProperty("mail.cyberArkQuery") : null;

            logger.info("Starting asynchronous mail sender initialization");
            // true marks a startup run: change listeners are not notified, and a successful
            // custom-server connection is not written to the repository log.
            AsynchronousMailSenderInitializer initializer = new AsynchronousMailSenderInitializer(mailProperties, true);
            initializer.initializeMailSender();
        } catch (Exception ex) {
            logger.error("Error occurred initializing Mail Service", ex);
        }
    }

    @Override
    public boolean isJavaMailDebuggingEnabled() {
        // Reading the current sender can create the embedded sender if none is installed yet.
        return getCurrentMailSender().getSession().getDebug();
    }

    @Override
    public void enableJavaMailDebugging(boolean enabled) {
        logger.info("JavaMail Debugging level changed to [{}]", enabled);

        // Storing the override also makes later initializer runs skip the file's mail.debug
        // setting for default servers.
        this.javaMailDebugOverride = enabled;

        // Set debugging on the current mail sender, but for any subsequent attempts to create sender transports, the
        // override value will be used.
        getCurrentMailSender().getSession().setDebug(enabled);
    }

    @Override
    public String getMailPropertiesFilePath() {
        return mailPropertiesFilePath;
    }

    @Override
    public String getMailServerHost() {
        synchronized (mailSenderLock) {
            // Taken under the lock so the answer describes the sender in place at that moment;
            // this may create the embedded sender.
            return getCurrentMailSender().getMailServerHost();
        }
    }

    @Override
    public MailServerType getMailServerType() {
        synchronized (mailSenderLock) {
            return getCurrentMailSender().getMailServerType();
        }
    }

    @Override
    public Properties getMailServerPropertiesFromFile() {
        // Returns null when the file cannot be read, including when init never created the
        // handler, because that exception is caught too. A failure also stamps
        // lastLoggedErrorTime, so the monitor's first access-error warning within the next hour is
        // suppressed.
        Properties fileProperties = null;
        try {
            // this method throws if mail properties file cannot be read. The exception handler logs a warning
            fileProperties = propertyFileHandler.getMailPropertiesFromFile();

            if (logger.isInfoEnabled()) {
                logger.info("Initial contents for mail.properties {}", MailUtils.mailPropertiesToString(fileProperties));
            }
        } catch (Exception ex) {
            lastLoggedErrorTime = System.currentTimeMillis();
            logger.warn("Error reading mail properties [filePath={}]: {}", mailPropertiesFilePath, ex.toString());
        }

        return fileProperties;
    }

    @Override
    public MailServerProperties getCurrentMailServerProperties() {
        // Prefers the file contents and falls back to the live sender's properties. Example: a
        // ZALTADEX sender with an unreadable file yields ZALTADEX with empty properties, while a
        // USER_DEFINED sender with an unreadable file yields a copy of its live properties.
        synchronized (mailSenderLock) {
            IgniteJavaMailSenderImpl currentMailSender = getCurrentMailSender();

            MailServerType mailServerType = currentMailSender.getMailServerType();

            // A cloned table, so the result does not hand out the live sender's own Properties
            // object.
            Properties currentProperties = (Properties) currentMailSender.getMailProperties().clone();

            Properties retVal = null;
            Properties fileProperties = null;
            try {
                fileProperties = propertyFileHandler.getMailPropertiesFromFile();
                retVal = fileProperties;
            } catch (Exception ex) {
                logger.debug("Error reading mail.properties [{}]: {}", mailPropertiesFilePath, ex.toString());
                retVal = currentProperties;
            }

            // When a default mail server is in use and the mail.properties file could not be read, default to empty
            //  properties so that the default mail server's host and port aren't shown.
            if (mailServerType.isDefaultServerType() && fileProperties == null) {
                retVal = new Properties();
            }

            return new MailServerProperties(mailServerType, retVal);
        }
    }

    @Override
    public String getCyberArkQuery() {
        return cyberArkQuery;
    }

    @Override
    public void saveMailServer(MailServerProperties serverProperties) throws Exception {
        // Old values are read before the file is overwritten so the audit can compare before and
        // after; if they cannot be read, nothing is audited.
        MailServerProperties oldValues = null;
        try {
            oldValues = getCurrentMailServerProperties();
        } catch (Exception e) {
            // Ignore it since we just don't have old values to audit.
        }
        Properties mailProperties = serverProperties.getMailProperties();

        String newCyberArkQuery = mailProperties.getProperty("mail.cyberArkQuery");

        // The query is updated before the write and stays updated even if the write fails.
        this.cyberArkQuery = newCyberArkQuery;

        String mailPropertiesString = MailUtils.mailPropertiesToString(mailProperties);

        logger.info("Saving new mail server configuration [serverType={}, properties={}]", serverProperties.getServerType(), mailPropertiesString);

        try {
            propertyFileHandler.writeMailPropertiesToFile(serverProperties.getMailProperties(), stringEncryptorDecryptor);

            // this will trigger creation of a new mail sender using the file's contents
            if (mailPropsMonitor != null) {
                mailPropsMonitor.runFileCheck();
            }

            // Auditing runs only after the write and the forced file check finished without
            // throwing; any failure is logged and rethrown unchanged.
            auditChange(oldValues, serverProperties);
        } catch (Exception ex) {
            logger.warn("Error saving new mail server configuration", ex);
            throw ex;
        }
    }

    /**
     * Tests the given mail server configuration by sending a test message to the recipient.
     *
     * @param serverProperties The new configuration to test
     * @param recipient The address the test message is sent to
     */
    @Override
    public MailServerTestResult testMailServer(MailServerProperties serverProperties, String recipient) {
        // An empty recipient is rejected with IllegalArgumentException before any sender is built.
        if (StringUtils.isEmpty(recipient)) {
            throw new IllegalArgumentException("Recipient cannot be empty.");
        }

        List<IgniteJavaMailSenderImpl> mailSenders = new ArrayList<IgniteJavaMailSenderImpl>();

        MailServerType serverType = serverProperties.getServerType();

        if (serverType == MailServerType.EMBEDDED) {
            // The embedded test sender gets the submitted from and reply-to;
            // createEmbeddedMailServer drops either one with a warning if it fails to parse.
            mailSenders.add(createEmbeddedMailServer(serverProperties.getFrom(), serverProperties.getReplyTo()));
        } else if (serverType.isDefaultServerType()) {
            // if the user selected one of the default types, we will test each one
            for (int i = 0; i < defaultMailServers.size(); i++) {
                MailServer mailServer = defaultMailServers.get(i);

                Properties mailProperties = mailServer.getMailProperties();
                // Copying into a fresh Properties keeps the reply-to overlay below out of the
                // default server's own properties.
                Properties clonedProperties = new Properties();

                for (Object o : mailProperties.keySet()) {
                    clonedProperties.put(o, mailProperties.get(o));
                }

                String replyTo = serverProperties.getMailProperties().getProperty("mail.reply-to");

                if (!StringUtils.isEmpty(replyTo)) {
                    clonedProperties.put("mail.reply-to", replyTo);
                }

                // Exceptions from createJavaMailSender here, such as a non-numeric mail.port, are
                // thrown outside the per-sender try block and reach the caller.
                IgniteJavaMailSenderImpl mailSender = createJavaMailSender(clonedProperties, mailServer.getServerType());
                mailSender.prepare();
                mailSenders.add(mailSender);
            }
        } else {
            // A custom configuration is tested exactly as submitted, under its own server type.
            mailSenders.add(createJavaMailSender(serverProperties.getMailProperties(), serverType));
        }

        MailServerTestResult testResult = new MailServerTestResult(recipient);

        // try each mail sender in turn, recording failures, and stop at the first successful delivery
        for (int i = 0; i < mailSenders.size(); i++) {
            IgniteJavaMailSenderImpl mailSender = mailSenders.get(i);
            MailServerType mailServerType = mailSender.getMailServerType();
            MailDeliveryTestListener deliveryTestListener = new MailDeliveryTestListener(mailServerType);

            try {
                // JavaMail debug output is switched on for every test sender, regardless of the
                // stored override.
                mailSender.getSession().setDebug(true);

                mailSender.testTransportConnection();
                MailTestMessage message = new MailTestMessage(recipient, mailSender);
                mailSender.addMailDeliveryListener(deliveryTestListener);
                MimeMessage mimeMessage = getMimeMessage(message, mailSender);

                mailSender.send(mimeMessage);

                testResult.deliverySucceeded(mailServerType);
                // The finally block still runs before this return, so the successful sender is
                // also cleaned up (and, for EMBEDDED, waited on) before the result reaches the
                // caller.
                return testResult;
            } catch (Throwable th) {
                // Catching Throwable means that even an Error from one server is recorded and the
                // next sender is still tried.
                testResult.addServerTestError(mailServerType, th);
            } finally {
                if (mailServerType == MailServerType.EMBEDDED) {
                    // Embedded delivery is asynchronous, so this polls every 2000 ms for up to
                    // 30000 ms (at most 15 checks) for the test listener's event before the sender
                    // is destroyed. An interrupt ends the wait early.
                    long maxWait = 30000L;
                    long totalWait = 0L;

                    try {
                        while (totalWait < maxWait) {
                            Thread.sleep(2000L);
                            totalWait += 2000L;

                            if (deliveryTestListener.getEventReceived()) {
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                }

                // clean up
                mailSender.removeMailDeliveryListener(deliveryTestListener);
                mailSender.destroy();
            }
        }

        // Reached only when every sender failed; the result then holds one error for each server
        // tried.
        return testResult;
    }

    /**
     * The whole build-and-send runs under the lock, so concurrent callers are serialized and the
     * sender cannot be swapped mid-send. A MailSendException is narrowed by getSpecificException
     * before wrapping; any other exception is wrapped as it is.
     */
    @Override
    public void sendMail(MailMessage mail) {
        if (mail == null) {
            throw new IllegalArgumentException("MailMessage argument cannot be null");
        }

        try {
            synchronized (mailSenderLock) {
                logger.debug("Sending mail message: {}", mail);

                IgniteJavaMailSenderImpl mailSender = getCurrentMailSender();

                if (logger.isTraceEnabled()) {
                    logger.trace("Using server: {} {}", mailSender.getMailServerType(), MailUtils.mailPropertiesToString(mailSender.getMailProperties()));
                }

                MimeMessage mimeMessage = getMimeMessage(mail);
                mailSender.send(mimeMessage);
            }

        } catch (MailSendException exc) {
            Throwable realException = getSpecificException(exc);
            logger.error("Error sending mail [{}]", mail, realException);
            throw new MailException(mail, realException);
        } catch (Exception e) {
            logger.error("Error sending mail [{}]", mail, e);
            throw new MailException(mail, e);
        }
    }

    /**
     * Null and empty arrays are rejected. All messages are built under the lock and handed to the
     * sender in one send call. Any failure wraps the whole array in a single MailException,
     * without narrowing.
     */
    @Override
    public void sendMail(MailMessage[] mail) {
        if (mail == null) {
            throw new IllegalArgumentException("MailMessages argument cannot be null");
        } else if (mail.length == 0) {
            throw new IllegalArgumentException("MailMessages argument contains no elements");
        }

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Sending mail messages: {}", ArrayUtils.delimit(mail, "||"));
            }

            // The sender is fetched before the lock below is taken, and this same instance both
            // builds and sends every message.
            IgniteJavaMailSenderImpl mailSender = getCurrentMailSender();

            if (logger.isTraceEnabled()) {
                logger.trace("Using server: {} {}", mailSender.getMailServerType(), MailUtils.mailPropertiesToString(mailSender.getMailProperties()));
            }

            MimeMessage[] messages = new MimeMessage[mail.length];

            synchronized (mailSenderLock) {
                for (int index = 0; index < messages.length; index++) {
                    messages[index] = getMimeMessage(mail[index]);
                }

                mailSender.send(messages);
            }

        } catch (Exception ex) {
            logger.error("Error sending mail: {}", ex.toString());
            throw new MailException(mail, ex);
        }
    }

    /**
     * Failures come back as NotificationSendResult.error carrying the exception message (narrowed
     * for a MailSendException) instead of being thrown; ok is returned only after send returned
     * normally.
     */
    public NotificationSendResult sendEmail(@NotNull final EmailMessage emailMessage) {
        try {
            synchronized (mailSenderLock) {
                logger.debug("Sending mail message: {}", emailMessage);

                IgniteJavaMailSenderImpl mailSender = getCurrentMailSender();

                MimeMessage message = getMimeMessage(emailMessage, mailSender);

                if (logger.isTraceEnabled()) {
                    logger.trace("Using server: {} {}", mailSender.getMailServerType(), MailUtils.mailPropertiesToString(mailSender.getMailProperties()));
                }

                mailSender.send(message);
            }
        } catch (MailSendException exc) {
            Throwable realException = getSpecificException(exc);
            logger.error("Error sending mail [{}]", emailMessage, realException);
            return NotificationSendResult.error(realException.getMessage());
        } catch (Exception e) {
            logger.error("Error sending mail [{}]", emailMessage, e);
            return NotificationSendResult.error(e.getMessage());
        }

        return NotificationSendResult.ok();
    }

    private MimeMessage getMimeMessage(EmailMessage mail, IgniteJavaMailSenderImpl mailSender) throws MessagingException {
        MimeMessage mimeMessage = mailSender.createMimeMessage();
        // Multipart mode is needed whenever the helper must hold more than one body part. Example:
        // text "Hi" with html "<b>Hi</b>" and no attachments gives true and an alternative
        // text/html body; text "Hi" with html null and no attachments gives a single-part message.
        boolean multiPart = StringUtils.isNotEmpty(mail.getText()) && StringUtils.isNotEmpty(mail.getHtml()) ||
                !mail.getFileAttachments().isEmpty() ||
                !mail.getInlineResources().isEmpty();
        MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, multiPart, "UTF-8");

        helper.setTo(mail.getTo().toArray(String[]::new));
        helper.setCc(mail.getCc().toArray(String[]::new));
        helper.setBcc(mail.getBcc().toArray(String[]::new));
        helper.setSubject(mail.getSubject());
        helper.setPriority(mail.getPriority().getValue());

        String text = mail.getText();
        String html = mail.getHtml();

        // Order of checks: both non-empty sends both versions. Otherwise, non-null text with an
        // empty or null html is sent as plain text, even when the text is empty. Failing that, a
        // non-null html is sent as HTML, and when both are null the body is left unset.
        if (StringUtils.isNotEmpty(text) && StringUtils.isNotEmpty(html)) {
            helper.setText(text, html);
        } else if (text != null && StringUtils.isEmpty(html)) {
            helper.setText(text, false);
        } else if (html != null) {
            helper.setText(html, true);
        }

        for (EmailFileAttachment fileAttachment : mail.getFileAttachments()) {
            helper.addAttachment(fileAttachment.getFileName(), fileAttachment.getFile());
        }

        for (EmailInlineResource inlineResource : mail.getInlineResources()) {
            // Inline resources are added as inline parts referenced by their identifier.
            helper.addInline(inlineResource.getIdentifier(), inlineResource.getFile());
        }

        String from = getFrom(mailSender, mail.getFrom());

        mimeMessage.setFrom(new InternetAddress(from));

        // The session's mail.reply-to is only a fallback when the message sets none. The message's
        // own reply-to is applied otherwise.
        if (mail.getReplyTo() == null) {
            String replyTo = mailSender.getSession().getProperty("mail.reply-to");
            if (StringUtils.hasText(replyTo)) {
                mimeMessage.setReplyTo(new InternetAddress[]{new InternetAddress(replyTo)});
            }
        } else {
            helper.setReplyTo(mail.getReplyTo());
        }

        // Every message built here carries the correlation id as a custom header.
        mimeMessage.addHeader(HEADER_CORRELATION_ID, mail.getCorrelationId());

        return mimeMessage;
    }

    /**
     * Example: for a USER_DEFINED sender, a message with no from and a session whose mail.from is
     * empty gives DEFAULT_FROM; for a ZALTADEX sender, the message's from is never consulted.
     */
    @NotNull
    private String getFrom(IgniteJavaMailSenderImpl mailSender, String mailFrom) {
        String from;

        MailServerType mailServerType = mailSender.getMailServerType();

        // The ZALTADEX server type ignores the message's own from address. For other types, the
        // session's mail.from is used, then DEFAULT_FROM, but only when the message gives no from;
        // an empty non-null from is kept as is.
        if (mailServerType == MailServerType.ZALTADEX) {
            // the Zaltadex mail server always sends from its own fixed address
            from = ZALTADEX_FROM;
        } else {
            from = mailFrom;
        }

        if (from == null) {
            from = mailSender.getSession().getProperty("mail.from");

            if (StringUtils.isEmpty(from)) {
                from = DEFAULT_FROM;
            }
        }
        return from;
    }

    /**
     * The two-argument overload resolves the current sender under the lock.
     */
    private MimeMessage getMimeMessage(MailMessage mailMsg) throws MessagingException {
        return getMimeMessage(mailMsg, null);
    }

    /**
     * The message fills in its own content through configureMimeMessage. This method then sets the
     * from address, and it adds the session's mail.reply-to only when the message has none. Java
     * monitors are reentrant, so callers that already hold mailSenderLock can call it.
     */
    private MimeMessage getMimeMessage(MailMessage mailMsg, IgniteJavaMailSenderImpl mailSender) throws MessagingException {
        IgniteJavaMailSenderImpl selectedSender = mailSender;

        synchronized (mailSenderLock) {
            // if caller didn't provide a mail sender object, use the default
            if (selectedSender == null) {
                selectedSender = getCurrentMailSender();
            }

            // The lock also covers getCurrentMailSender so the sender can't change while the message is configured.
            MimeMessage mimeMsg = selectedSender.createMimeMessage();

            mailMsg.configureMimeMessage(mimeMsg);

            String from = getFrom(selectedSender, mailMsg.getFrom());

            mimeMsg.setFrom(new InternetAddress(from));

            if (mailMsg.getReplyTo() == null) {
                String replyTo = selectedSender.getSession().getProperty("mail.reply-to");
                if (StringUtils.hasText(replyTo)) {
                    mimeMsg.setReplyTo(new InternetAddress[]{new InternetAddress(replyTo)});
                }
            }

            return mimeMsg;
        }
    }

    /**
     * A from or reply-to that fails MailAddress parsing is set to null with a warning rather than
     * failing creation. The sender is not prepared here; setCurrentMailSender does that when it
     * becomes current.
     */
    private IgniteJavaMailSenderImpl createEmbeddedMailServer(String from, String replyTo) {
        if (StringUtils.hasText(from)) {
            try {
                testMailAddress(from);
            } catch (Exception e) {
                logger.warn("Invalid mail.from address [{}]. Default [{}] will be used. [parsingError={}]", from, DEFAULT_FROM, e.getMessage());
                from = null;
            }
        }

        if (StringUtils.hasText(replyTo)) {
            try {
                testMailAddress(replyTo);
            } catch (Exception e) {
                logger.warn("Invalid mail.reply-to address [{}]. [parsingError={}]", replyTo, e.getMessage());
                replyTo = null;
            }
        }

        IgniteJavaMailSenderImpl jms = new AspirinJavaMailSenderImpl(from, replyTo);

        if (javaMailDebugOverride != null) {
            jms.getSession().setDebug(javaMailDebugOverride);
        }

        return jms;
    }

    private IgniteJavaMailSenderImpl getCurrentMailSender() {
        synchronized (mailSenderLock) {
            // Lazily installs an embedded sender with no from or reply-to whenever no sender is
            // current, for example before the initializer finishes or after it set null, so this
            // never returns null.
            if (currentMailSender == null) {
                logger.info("MailSender not initialized. Creating default embedded mail sender.");
                setCurrentMailSender(createEmbeddedMailServer(null, null));
            }

            return currentMailSender;
        }
    }

    /**
     * The old sender is destroyed before the new one gets the internal listener and is prepared.
     * Passing null only destroys the old sender, which leaves the next getCurrentMailSender call
     * to create an embedded one.
     */
    private void setCurrentMailSender(IgniteJavaMailSenderImpl mailSender) {
        synchronized (mailSenderLock) {
            if (mailSender != null) {
                logger.info("Setting new mail sender {}", mailSender);
            } else {
                logger.info("No mail sender has been set.");
            }

            // clean up existing instance
            if (currentMailSender != null) {
                currentMailSender.destroy();
            }

            if (mailSender != null) {
                mailSender.addMailDeliveryListener(internalMailDeliveryListener);
                mailSender.prepare();
            }

            currentMailSender = mailSender;
        }
    }

    private IgniteJavaMailSenderImpl createJavaMailSender(Properties mailProperties, MailServerType serverType) {
        IgniteJavaMailSenderImpl mailSender = new IgniteJavaMailSenderImpl(serverType);

        logger.info("Creating mail sender {}", mailSender);

        String mailUser = null;
        String mailPassword = null;

        // Make a copy since we may need to modify the contents and don't want to mess with the original
        Properties props = (Properties) mailProperties.clone();

        // CyberArk applies only to USER_DEFINED servers; default servers always take their
        // credentials from their own properties.
        boolean useCyberArk = credentialsInitializer.isCyberArkEnabled(CredentialsType.MAIL) && serverType == MailServerType.USER_DEFINED;

        /*
        * If CyberArk is enabled, use the query to fetch credentials from the CyberArk store.  Otherwise, check if
        *  non-empty credentials are found in the mail.properties file.  To enable SMTP authentication using the credentials
        *  (regardless of source), we then need to add the mail.smtp.auth=true property to the properties map that will
        *  be used by the IgniteJavaMailSenderImpl when creating a session since JavaMail defaults this property to false
        *  and will not use the authentication.
         */
        if (useCyberArk) {
            String query = props.getProperty("mail.cyberArkQuery");

            // With CyberArk enabled but no query, no credentials are fetched and SMTP
            // authentication stays off.
            if (!StringUtils.isEmpty(query)) {
                props.setProperty("mail.smtp.auth", "true");

                Credentials credentials = cyberArkRemoteCredentialsManager.getCredentials(query);
                mailUser = credentials.getUsername();
                mailPassword = credentials.getStringPassword();
            }
        } else {
            // we know we need to set the auth properties flag to true if we have a non-empty user and password
            mailUser = (String) props.remove("mail.user");
            mailPassword = (String) props.remove("mail.password");

            // Both values must be non-empty. For example, a user with an empty password turns auth
            // off and clears both values.
            if (StringUtils.isEmpty(mailUser) || StringUtils.isEmpty(mailPassword)) {
                mailUser = null;
                mailPassword = null;
            } else {
                props.setProperty("mail.smtp.auth", "true");
            }
        }

        // An unparseable mail.from is removed from the copy, so getFrom later falls back to
        // DEFAULT_FROM for messages without their own from.
        String from = props.getProperty("mail.from");
        if (from != null) {
            try {
                testMailAddress(from);
            } catch (Exception e) {
                logger.warn("Invalid mail.from address [{}]. Default [{}] will be used [parsingError={}]", from, DEFAULT_FROM, e.getMessage());
                props.remove("mail.from");
            }
        }

        // Set the connection and I/O timeouts if not already set, preferring the system properties and otherwise
        // using 60 seconds. They default to infinite.

        if (StringUtils.isEmpty(props.getProperty("mail.smtp.connectiontimeout"))) {
            // Precedence example: a value in the properties wins; if there is none and the JVM was
            // started with -Dmail.smtp.connectiontimeout=5000, then 5000 is used; otherwise 60000
            // is used.
            String connectionTimeout = System.getProperty("mail.smtp.connectiontimeout");

            if (StringUtils.isNotEmpty(connectionTimeout)) {
                props.setProperty("mail.smtp.connectiontimeout", connectionTimeout);
            } else {
                // 60 seconds
                props.setProperty("mail.smtp.connectiontimeout", "60000");
            }
        }

        if (StringUtils.isEmpty(props.getProperty("mail.smtp.timeout"))) {
            String timeout = System.getProperty("mail.smtp.timeout");

            if (StringUtils.isNotEmpty(timeout)) {
                props.setProperty("mail.smtp.timeout", timeout);
            } else {
                // 60 seconds
                props.setProperty("mail.smtp.timeout", "60000");
            }
        }

        // The password, from either source, is decrypted only when the encryptor recognizes it as
        // encrypted; otherwise it is used as it is.
        if (stringEncryptorDecryptor.isStringEncrypted(mailPassword)) {
            mailPassword = stringEncryptorDecryptor.decryptString(mailPassword);
        }

        // Set the parsed properties and username/password in the newly created mail sender
        mailSender.setJavaMailProperties(props);
        mailSender.setUsername(mailUser);
        mailSender.setPassword(mailPassword);

        String host = props.getProperty("mail.host");
        if (!StringUtils.isEmpty(host)) {
            mailSender.setHost(host);
        }

        String port = props.getProperty("mail.port");
        if (!StringUtils.isEmpty(port)) {
            // A non-numeric mail.port throws NumberFormatException out of this method.
            mailSender.setPort(Integer.parseInt(port));
        }

        String protocol = props.getProperty("mail.transfer.protocol");
        if (StringUtils.hasText(protocol)) {
            mailSender.setProtocol(protocol);
        }

        if (logger.isInfoEnabled()) {
            logger.info("Created mail sender [properties={}, protocol={}]", MailUtils.mailPropertiesToString(props), mailSender.getProtocol());
        }

        // Applied last, so the stored override takes precedence over any mail.debug in the
        // properties.
        if (javaMailDebugOverride != null) {
            mailSender.getSession().setDebug(javaMailDebugOverride);
        }

        return mailSender;
    }

    private void createMonitor(Properties initialConfiguration) {
        // Builds the monitor only once and only when a file path is known, passing the initial
        // properties as its starting state. Creation errors are logged and leave mailPropsMonitor
        // null, so the next initializer run tries again.
        if (mailPropsMonitor == null && mailPropertiesFilePath != null) {
            try {
                PropertyFileListener propertyFileListener = new PropertyFileListener() {
                    @Override
                    public void propertiesChanged(Properties oldProperties, Properties newProperties) {
                        // Reset so that the first access error after a successful change is logged
                        // immediately.
                        lastLoggedErrorTime = 0L;

                        logger.info("Mail properties changed detected: Creating new mail sender");

                        cyberArkQuery = newProperties.getProperty("mail.cyberArkQuery");

                        initializeMailSender(newProperties);
                    }

                    @Override
                    public void propertyFileAccessError(String propertyFilePath, Throwable t) {
                        long now = System.currentTimeMillis();

                        // Logs only when the last logged warning is more than 3600000 ms (one
                        // hour) old. For example, errors every minute produce one warning per
                        // hour, yet each error still starts a reinitialization.
                        if (lastLoggedErrorTime < now - 60L * 60L * 1000L) {
                            lastLoggedErrorTime = now;
                            logger.warn("Mail Property File Access Error [path={}]: {}", mailPropertiesFilePath, t.toString());
                        }

                        // if the file has been deleted, we will create a new mail sender using the embedded email server.
                        initializeMailSender(null);
                    }

                    // Each callback starts a new daemon initializer with startUp false, so
                    // listeners are notified and a successful custom-server connection is written
                    // to the repository log.
                    private void initializeMailSender(Properties updatedProperties) {
                        try {
                            AsynchronousMailSenderInitializer initializer = new AsynchronousMailSenderInitializer(updatedProperties, false);
                            initializer.initializeMailSender();
                        } catch (Exception e) {
                            logger.error("Error starting AsynchronousMailSenderInitializer", e);
                        }
                    }
                };

                logger.info("Creating Property File Monitor for Mail Properties File at {}", mailPropertiesFilePath);
                mailPropsMonitor = new PropertyFileMonitor(mailPropertiesFilePath, propertyCheckInterval, "MailPropertiesMonitor",
                        initialConfiguration, new String[]{"mail.password"});

                mailPropsMonitor.addListener(propertyFileListener);
            } catch (Exception ex) {
                logger.error("Error creating mail properties file monitor. Dynamic changes will not be allowed to mail properties.", ex);
            }
        }
    }

    /**
     * Destroys the current sender outside the lock and leaves the field set; errors are logged,
     * not thrown.
     */
    public void destroy() {
        logger.info("Shutting down mail sender");

        try {
            if (currentMailSender != null) {
                currentMailSender.destroy();
            }
        } catch (Exception ex) {
            logger.error("Error shutting down mail sender", ex);
        }
    }

    @Override
    public boolean isEmbeddedMailServerSpecified() {
        return embeddedMailServerSpecified;
    }

    @Override
    public boolean shouldPeriodicCheckerRun() {
        // Reads the field directly, so unlike most getters it never creates the embedded sender.
        return (currentMailSender != null && currentMailSender.getMailServerType() == MailServerType.USER_DEFINED) && StringUtils.isNotEmpty(cyberArkQuery);
    }

    @Override
    public boolean getCustomMailPropertiesExist() {
        return customMailPropertiesExist;
    }

    @Override
    public Throwable getCustomMailPropertiesValidationError() {
        return customMailServerConnectionError;
    }

    /**
     * Only logs and never changes state: successful deliveries are logged at debug level, while
     * failed and partial deliveries are logged at warn.
     */
    private class InternalDeliveryListener implements MailDeliveryListener {

        /**
         * Falls back to a placeholder so that a message whose subject cannot be read still
         * produces a log line.
         */
        private String getSubject(MimeMessage message) {
            try {
                return message.getSubject();
            } catch (Exception ex) {
                return "<unknown subject>";
            }
        }

        /**
         * Example: two addresses a and b give "a,b", with no spaces; null or empty input gives "".
         */
        private String getAddressList(Address[] addresses) {
            if (addresses == null || addresses.length <= 0) {
                return "";
            }

            StringBuilder builder = new StringBuilder(addresses[0].toString());

            for (int i = 1; i < addresses.length; i++) {
                builder.append(',').append(addresses[i].toString());
            }

            return builder.toString();
        }

        @Override
        public void messageDelivered(MailDeliveryEvent event) {
            if (logger.isDebugEnabled()) {
                String subject = getSubject(event.getMessage());
                String recipients = getAddressList(event.getValidSentAddresses());
                logger.debug("Mail delivery succeeded [subject={}, recipients=<{}>]", subject, recipients);
            }
        }

        @Override
        public void messageNotDelivered(MailDeliveryEvent event) {
            String subject = getSubject(event.getMessage());
            String recipients = getAddressList(event.getValidUnsentAddresses());
            String invalidAddresses = getAddressList(event.getInvalidAddresses());

            if (logger.isWarnEnabled()) {
                logger.warn("Mail delivery failed [subject={}, validUnsentRecipients=<{}>, invalidRecipients=<{}>]", subject, recipients, invalidAddresses);
            }
        }

        @Override
        public void messagePartiallyDelivered(MailDeliveryEvent event) {
            String subject = getSubject(event.getMessage());
            String validRecipients = getAddressList(event.getValidSentAddresses());
            String validUnsentRecipients = getAddressList(event.getValidUnsentAddresses());
            String invalidRecipients = getAddressList(event.getInvalidAddresses());

            logger.warn("Mail delivered only to some recipients [subject={}, validRecipients=<{}>, validUnsentRecipients=<{}>, invalidRecipients=<{}>]",
                    subject, validRecipients, validUnsentRecipients, invalidRecipients);
        }
    }

    /**
     * Example: a USER_DEFINED sender with host "mailhost" gives "Company Mail Server (mailhost)";
     * a sender with an empty host gets just the label. This call may create the embedded sender.
     */
    @Override
    public String getMailServerDisplay() {
        StringBuilder sb = new StringBuilder();

        IgniteJavaMailSenderImpl wrapper = getCurrentMailSender();
        MailServerType serverType = wrapper.getMailServerType();

        switch (serverType) {
            case EMBEDDED:
                sb.append("Embedded Mail Server");
                break;
            case ZALTADEX:
                sb.append("Default Mail Server");
                break;
            case USER_DEFINED:
                sb.append("Company Mail Server");
                break;
            default:
                sb.append("Unknown Mail Server");
                break;
        }

        // if we have a hostname to show, display it too
        if (StringUtils.isNotEmpty(wrapper.getMailServerHost())) {
            sb.append(" (").append(wrapper.getMailServerHost()).append(')');
        }

        return sb.toString();
    }

    /**
     * Runs on the initializer thread after a reloaded sender is installed. An exception from a
     * listener skips the remaining listeners and reaches the initializer's handler, which then
     * sets no sender.
     */
    private void notifyMailServerChangeListeners() {
        if (mailServerChangeListeners != null && !mailServerChangeListeners.isEmpty()) {
            for (MailServerChangeListener listener : mailServerChangeListeners) {
                listener.mailServerChanged();
            }
        }
    }

    /**
     * Replaces the credentials only when the current sender is USER_DEFINED; otherwise, including
     * when no sender is installed, the values are dropped.
     */
    @Override
    public void consumeCredentials(String user, String password) {
        if (currentMailSender != null && currentMailSender.getMailServerType() == MailServerType.USER_DEFINED) {
            currentMailSender.setUsername(user);
            currentMailSender.setPassword(password);
        }
    }

    /**
     * Example: a single SendFailedException whose next exception is an SMTP error yields that
     * error; one without a next exception yields itself; two or more message exceptions yield the
     * MailSendException itself.
     */
    private Throwable getSpecificException(MailSendException mse) {
        Exception[] exceptions = mse.getMessageExceptions();

        if (exceptions.length == 1) {
            Exception sendFail = exceptions[0];
            Throwable retVal = null;

            // We can get specific information about the send failure by looking at the chained exception
            if (sendFail instanceof SendFailedException) {
                Exception e = ((SendFailedException) sendFail).getNextException();

                if (e != null) {
                    retVal = e;
                } else {
                    retVal = sendFail;
                }
            } else {
                retVal = sendFail;
            }

            return retVal;
        }

        // If for any reason we can't get the specific exception, return the merged version.
        return mse;
    }

    /**
     * Each instance chooses, installs and validates one sender on its own daemon thread. Runs
     * started by successive monitor callbacks each spawn a thread, so they can overlap, and
     * setCurrentMailSender serializes only the final swap.
     */
    private class AsynchronousMailSenderInitializer implements Runnable {
        private final Properties mailProperties;

        // True if invoked as part of container startup. False if as part of a re-load of the mail.properties file
        //  due to changes detected
        private final boolean startUp;

        AsynchronousMailSenderInitializer(Properties mailProperties, boolean startUp) {
            this.mailProperties = mailProperties;
            this.startUp = startUp;
        }

        public void initializeMailSender() {
            try {
                logger.debug("Starting MailSenderInitialization thread");
                // A daemon thread does not keep the JVM alive; failures to start the thread are
                // only logged.
                Thread initThread = new Thread(this, "MailSenderInitializationThread");
                initThread.setDaemon(true);
                initThread.start();
            } catch (Exception e) {
                logger.error("Error starting MailSenderInitialization thread", e);
            }
        }

        @Override
        public void run() {
            try {
                this.initializeMailSenderImpl();
            } catch (Exception e) {
                logger.error("Error caught in run() method of AsynchronousMailSenderInitializer", e);
            }
        }

        /**
         * Decision order: null properties leave no sender, so the embedded one is created lazily
         * later. Otherwise, the embedded flag gives an embedded sender; without a custom server,
         * the first default server that connects is used. If neither applies, a user-defined
         * sender is installed even when its connection test fails.
         */
        private void initializeMailSenderImpl() {
            try {
                String mailPropertiesString = MailUtils.mailPropertiesToString(mailProperties);

                logger.info("Initializing mail sender using {}", mailPropertiesString);

                IgniteJavaMailSenderImpl mailSender = null;

                // Reset first so that the flags describe only this run's choice.
                customMailPropertiesExist = false;
                embeddedMailServerSpecified = false;

                if (mailProperties != null) {
                    if (MailUtils.useEmbeddedServer(mailProperties)) {
                        embeddedMailServerSpecified = true;

                        String from = mailProperties.getProperty("mail.from");
                        String replyTo = mailProperties.getProperty("mail.reply-to");

                        logger.info("Embedded flag detected in mail properties. Using embedded SMTP server [from={}, replyTo={}]", from, replyTo);
                        mailSender = createEmbeddedMailServer(from, replyTo);
                    } else if (!MailUtils.useCustomMailServer(mailProperties)) {
                        logger.info("Creating email sender for default SMTP server.");

                        // Attempt to find a valid mail sender using the list of default servers in order
                        for (int i = 0; i < defaultMailServers.size(); i++) {
                            MailServer mailServer = defaultMailServers.get(i);
                            // This is the default server's own Properties object, so the timeouts
                            // written below remain in it across runs.
                            Properties properties = mailServer.getMailProperties();

                            // Apply any timeout settings given as system properties
                            String connectionTimeout = System.getProperty("mail.smtp.connectiontimeout");
                            if (StringUtils.isNotEmpty(connectionTimeout)) {
                                properties.setProperty("mail.smtp.connectiontimeout", connectionTimeout);
                            }

                            String timeout = System.getProperty("mail.smtp.timeout");
                            if (StringUtils.isNotEmpty(timeout)) {
                                properties.setProperty("mail.smtp.timeout", timeout);
                            }

                            // If we can connect, this is the mail sender we should use.
                            mailSender = createJavaMailSender(properties, mailServer.getServerType());
                            if (validateMailSenderConnection(mailSender)) {
                                if (javaMailDebugOverride == null) {
                                    // Used only without an override; "TRUE" is compared
                                    // case-insensitively, so "true" enables debugging, and any
                                    // other value or a missing one disables it.
                                    String debugEnabled = mailSender.getMailProperties().getProperty("mail.debug");
                                    mailSender.getSession().setDebug("TRUE".equalsIgnoreCase(debugEnabled));
                                }
                                break;
                            }
                        }
                    } else {
                        customMailPropertiesExist = true;

                        logger.info("Creating mail sender for user-defined SMTP server: {}", mailPropertiesString);
                        mailSender = createJavaMailSender(mailProperties, MailServerType.USER_DEFINED);
                        // The result is ignored: the custom sender is installed regardless, and
                        // validation only records the error and the repository log entry.
                        validateMailSenderConnection(mailSender);
                    }
                }

                setCurrentMailSender(mailSender);

                // if the thread didn't run due to container start up and instead as a result of a new file being loaded, invoke the change listeners
                if (!startUp) {
                    notifyMailServerChangeListeners();
                }
            } catch (Exception e) {
                logger.error("Error occurred initializing Mail Service.", e);

                // After any exception no sender is installed, so the next send creates the
                // embedded one.
                setCurrentMailSender(null);
            }

            // create the file monitor if there isn't one yet
            if (mailPropsMonitor == null) {
                // Runs after a failure too, and passes this run's properties as the monitor's
                // starting state.
                createMonitor(mailProperties);
            }
        }

        /**
         * Catches Throwable so that any failure counts as false. Only USER_DEFINED outcomes update
         * customMailServerConnectionError and the repository log.
         */
        private boolean validateMailSenderConnection(IgniteJavaMailSenderImpl mailSender) {
            String mailPropertiesString = MailUtils.mailPropertiesToString(mailSender.getMailProperties());
            boolean retVal = true;

            try {
                logger.info("Validating Mail Server connection using properties {}", mailPropertiesString);
                mailSender.testTransportConnection();
                logger.info("Mail Server connection succeeded for properties {}", mailPropertiesString);

                // Clear any previous connection error after a successful connection attempt
                if (mailSender.getMailServerType() == MailServerType.USER_DEFINED) {
                    customMailServerConnectionError = null;
                    logCustomMailServerTestResult(mailPropertiesString, null);
                }
            } catch (Throwable th) {
                logger.warn("Mail Sender connection failed for properties {}: {}", mailPropertiesString, th.toString());
                if (mailSender.getMailServerType() == MailServerType.USER_DEFINED) {
                    customMailServerConnectionError = th;
                    logCustomMailServerTestResult(mailPropertiesString, th);
                }
                retVal = false;
            }

            return retVal;
        }

        private void logCustomMailServerTestResult(String mailPropertiesString, Throwable throwable) {
            // A success during startup is not logged; a failure during startup, and any outcome
            // after a reload, is logged.
            if (startUp && throwable == null) {
                return;
            }

            boolean repoAccessible = true;

            try {
                getManagedRepository();
            } catch (Exception e) {
                // Only a RepositoryNotAccessibleException cause leads to a deferred entry; any
                // other failure returns without logging anything.
                if (e.getCause() != null && e.getCause() instanceof RepositoryNotAccessibleException) {
                    repoAccessible = false;
                }
                else {
                    return;
                }
            }

            RepositoryLogEntry entry = new RepositoryLogEntry();
            RepositoryLogLevel level;
            String message;

            if (throwable != null) {
                entry.setStackTrace(throwable);
                level = RepositoryLogLevel.WARN;

                String messageFormat;
                if (startUp) {
                    messageFormat = "A connection could not be established to the mail server defined with properties %s: %s. Changes to these properties can be made by updating the mail.properties file.";
                } else {
                    messageFormat = "A connection could not be established to the mail server using the updated properties %s: %s. Changes to these properties can be made by updating the mail.properties file.";
                }
                // The %s for the throwable prints its toString, so the message contains the
                // exception class and text.
                message = String.format(messageFormat, mailPropertiesString, throwable);
            } else {
                // The connection succeeded using updated properties.
                level = RepositoryLogLevel.INFO;
                String messageFormat = "A successful connection was established to the mail server using the updated mail properties %s";
                message = String.format(messageFormat, mailPropertiesString);
            }

            entry.setLevel(level);
            entry.setMessage(message);
            entry.setModule("MailService");

            if (repoAccessible) {
                try {
                    repoLogService.addRepositoryLogEntry(entry);
                } catch (Exception e) {
                    logger.warn("Error writing custom mail properties test result to log", e);
                }
            } else {
                // The managed repository isn't accessible yet, so log this entry from a separate thread once it is.
                if (throwable != null) {
                    // Only failures are deferred; a success while the repository is inaccessible
                    // is dropped. This retries every 10000 ms for up to 300000 ms (5 minutes),
                    // about 30 attempts, and writes the entry once the repository becomes
                    // accessible.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            boolean repoAccessible = false;
                            long end = System.currentTimeMillis() + (5 * 60 * 1000L);

                            // While the repo is not accessible and we've not reached the stop time, keep trying on an
                            //  interval of 10 seconds.
                            while (!repoAccessible && end > System.currentTimeMillis()) {
                                try {
                                    getManagedRepository();
                                    repoAccessible = true;
                                } catch (Exception e) {
                                    try {
                                        Thread.sleep(10000L);
                                    } catch (InterruptedException e1) {
                                        // do nothing
                                    }
                                }
                            }

                            if (repoAccessible) {
                                try {
                                    repoLogService.addRepositoryLogEntry(entry);
                                } catch (Exception e) {
                                    logger.warn("Error writing custom mail properties test result to log", e);
                                }
                            }
                        }
                    };

                    Thread mailLogThread = new Thread(runnable, "MailLogThread");
                    mailLogThread.setDaemon(true);
                    mailLogThread.start();
                }
            }
        }
    }

    /**
     * Validates by constructing a Mailet MailAddress, which throws ParseException for an address
     * it cannot parse; the object itself is discarded.
     */
    private void testMailAddress(String address) throws ParseException {
        new MailAddress(address);
    }

    /**
     * Skipped when the old values are unknown. Otherwise eleven fields are compared, each passed
     * as a pair of suppliers; ten go through auditFieldChange and the password goes through
     * auditSecretFieldChange.
     */
    private void auditChange(MailServerProperties oldValues, MailServerProperties newValues) {
        if (oldValues != null) {
            auditService.auditFieldChange(AuditActivityType.SMTP_CHANGED, null, "Server Type", () -> oldValues.getServerType().name(), () -> newValues.getServerType().name());
            auditService.auditFieldChange(AuditActivityType.SMTP_CHANGED, null, "From", oldValues::getFrom, newValues::getFrom);
            auditService.auditFieldChange(AuditActivityType.SMTP_CHANGED, null, "Reply To", oldValues::getReplyTo, newValues::getReplyTo);
            auditService.auditFieldChange(AuditActivityType.SMTP_CHANGED, null, "Secure", () -> Boolean.toString(oldValues.isSecureSMTP()), () -> Boolean.toString(newValues.isSecureSMTP()));
            auditService.auditFieldChange(AuditActivityType.SMTP_CHANGED, null, "Domain", oldValues::getDomain, newValues::getDomain);
            auditService.auditFieldChange(AuditActivityType.SMTP_CHANGED, null, "Host", oldValues::getHost, newValues::getHost);
            auditService.auditFieldChange(AuditActivityType.SMTP_CHANGED, null, "Port", oldValues::getPort, newValues::getPort);
            auditService.auditFieldChange(AuditActivityType.SMTP_CHANGED, null, "User", oldValues::getUser, newValues::getUser);
            auditService.auditSecretFieldChange(AuditActivityType.SMTP_CHANGED, null, "Password", oldValues::getPassword, newValues::getPassword);
            auditService.auditFieldChange(AuditActivityType.SMTP_CHANGED, null, "CyberArk Query", oldValues::getCyberArkQuery, newValues::getCyberArkQuery);
            auditService.auditFieldChange(AuditActivityType.SMTP_CHANGED, null, "Additional Properties",
                    () -> JdbcUtils.serializeProperties(oldValues.getAdditionalProperties()),
                    () -> JdbcUtils.serializeProperties(newValues.getAdditionalProperties()));
        }
    }

}
