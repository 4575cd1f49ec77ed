/*
 * Stand-in for org.masukomi.aspirin.core.MailQue of the embedded mail sender library (the versions
 * on the registry dropped this API): a queue that delivers messages itself, without a relay. For
 * each recipient domain the mail exchangers are looked up in DNS (the domain itself when it has
 * none) and the message is sent to them over SMTP with javax.mail, in order of preference. A domain
 * that cannot be reached is tried again later, up to three attempts; the watchers are told the
 * outcome per recipient and per message.
 */
package org.masukomi.aspirin.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.mailet.MailAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MailQue {

    private static final Logger LOGGER = LoggerFactory.getLogger(MailQue.class);

    private static final int MAX_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MINUTES = 5;
    private static final String TIMEOUT_MILLIS = "60000";

    private static final List<MailWatcher> WATCHERS = new CopyOnWriteArrayList<>();
    private static ScheduledExecutorService executor;

    private MailQue() {
    }

    public static void addWatcher(MailWatcher watcher) {
        WATCHERS.add(watcher);
    }

    public static void removeWatcher(MailWatcher watcher) {
        WATCHERS.remove(watcher);
    }

    /**
     * Queues the message for delivery to all its recipients (To, Cc and Bcc).
     */
    public static void queMail(MimeMessage message) throws MessagingException {
        Address[] addresses = message.getAllRecipients();
        if (addresses == null || addresses.length == 0) {
            throw new MessagingException("The message has no recipients");
        }
        Address[] from = message.getFrom();
        if (from == null || from.length == 0) {
            throw new MessagingException("The message has no sender");
        }
        message.saveChanges();
        Map<String, List<MailAddress>> byDomain = new LinkedHashMap<>();
        for (Address address : addresses) {
            MailAddress recipient = new MailAddress((InternetAddress) address);
            byDomain.computeIfAbsent(recipient.getDomain().toLowerCase(Locale.ROOT), d -> new ArrayList<>()).add(recipient);
        }
        Delivery delivery = new Delivery(message, ((InternetAddress) from[0]).getAddress(), byDomain);
        for (String domain : byDomain.keySet()) {
            schedule(() -> delivery.attempt(domain, 1), 0);
        }
    }

    /**
     * Stops delivering; messages still queued are dropped.
     */
    public static synchronized void destroy() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private static synchronized void schedule(Runnable task, long delayMinutes) {
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "MailQue");
                thread.setDaemon(true);
                return thread;
            });
        }
        executor.schedule(task, delayMinutes, TimeUnit.MINUTES);
    }

    /**
     * The mail exchangers of the domain by preference, or the domain itself when it has none.
     */
    static List<String> mailExchangers(String domain) {
        Hashtable<String, String> env = new Hashtable<>();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        List<String[]> records = new ArrayList<>();
        try {
            DirContext context = new InitialDirContext(env);
            try {
                Attributes attributes = context.getAttributes(domain, new String[] {"MX"});
                Attribute mx = attributes.get("MX");
                if (mx != null) {
                    NamingEnumeration<?> values = mx.getAll();
                    while (values.hasMore()) {
                        String[] parts = values.next().toString().trim().split("\\s+");
                        if (parts.length == 2) {
                            records.add(parts);
                        }
                    }
                }
            } finally {
                context.close();
            }
        } catch (NamingException e) {
            LOGGER.debug("MX lookup for {} failed: {}", domain, e.toString());
        }
        records.sort((a, b) -> Integer.compare(Integer.parseInt(a[0]), Integer.parseInt(b[0])));
        List<String> hosts = new ArrayList<>();
        for (String[] record : records) {
            String host = record[1].endsWith(".") ? record[1].substring(0, record[1].length() - 1) : record[1];
            hosts.add(host);
        }
        if (hosts.isEmpty()) {
            hosts.add(domain);
        }
        return hosts;
    }

    /**
     * One queued message: its recipients by domain and the outcome so far.
     */
    private static final class Delivery {

        private final MimeMessage message;
        private final String sender;
        private final Map<String, List<MailAddress>> byDomain;
        private final List<MailAddress> delivered = new ArrayList<>();
        private final List<MailAddress> failed = new ArrayList<>();
        private int domainsDone;

        Delivery(MimeMessage message, String sender, Map<String, List<MailAddress>> byDomain) {
            this.message = message;
            this.sender = sender;
            this.byDomain = byDomain;
        }

        void attempt(String domain, int attempt) {
            List<MailAddress> pending = new ArrayList<>(byDomain.get(domain));
            List<MailAddress> rejected = new ArrayList<>();
            for (String host : mailExchangers(domain)) {
                try {
                    send(host, pending);
                    succeeded(pending);
                    pending.clear();
                    break;
                } catch (SendFailedException e) {
                    // Addresses the server refused for good are not tried again.
                    List<MailAddress> invalid = toMailAddresses(e.getInvalidAddresses());
                    rejected.addAll(invalid);
                    pending.removeAll(invalid);
                    List<MailAddress> sent = toMailAddresses(e.getValidSentAddresses());
                    succeeded(sent);
                    pending.removeAll(sent);
                    LOGGER.warn("Delivery to {} via {} partly failed: {}", domain, host, e.getMessage());
                    if (pending.isEmpty()) {
                        break;
                    }
                } catch (MessagingException e) {
                    LOGGER.warn("Delivery to {} via {} failed: {}", domain, host, e.getMessage());
                }
            }
            failed(rejected);
            if (pending.isEmpty()) {
                domainDone();
            } else if (attempt < MAX_ATTEMPTS) {
                byDomain.put(domain, pending);
                schedule(() -> attempt(domain, attempt + 1), RETRY_DELAY_MINUTES);
            } else {
                failed(pending);
                domainDone();
            }
        }

        private void send(String host, List<MailAddress> recipients) throws MessagingException {
            Properties properties = new Properties();
            properties.setProperty("mail.smtp.host", host);
            properties.setProperty("mail.smtp.port", "25");
            properties.setProperty("mail.smtp.from", sender);
            properties.setProperty("mail.smtp.connectiontimeout", TIMEOUT_MILLIS);
            properties.setProperty("mail.smtp.timeout", TIMEOUT_MILLIS);
            properties.setProperty("mail.smtp.writetimeout", TIMEOUT_MILLIS);
            properties.setProperty("mail.smtp.starttls.enable", "true");
            Session session = Session.getInstance(properties);
            Address[] addresses = new Address[recipients.size()];
            for (int i = 0; i < addresses.length; i++) {
                addresses[i] = recipients.get(i).toInternetAddress();
            }
            try (Transport transport = session.getTransport("smtp")) {
                transport.connect();
                transport.sendMessage(message, addresses);
            }
        }

        private void succeeded(List<MailAddress> recipients) {
            synchronized (this) {
                delivered.addAll(recipients);
            }
            for (MailAddress recipient : recipients) {
                for (MailWatcher watcher : WATCHERS) {
                    watcher.deliverySuccess(message, recipient);
                }
            }
        }

        private void failed(List<MailAddress> recipients) {
            synchronized (this) {
                failed.addAll(recipients);
            }
            for (MailAddress recipient : recipients) {
                for (MailWatcher watcher : WATCHERS) {
                    watcher.deliveryFailure(message, recipient);
                }
            }
        }

        private void domainDone() {
            Collection<MailAddress> failures;
            Collection<MailAddress> successes;
            synchronized (this) {
                if (++domainsDone < byDomain.size()) {
                    return;
                }
                failures = Collections.unmodifiableList(new ArrayList<>(failed));
                successes = Collections.unmodifiableList(new ArrayList<>(delivered));
            }
            for (MailWatcher watcher : WATCHERS) {
                if (failures.isEmpty()) {
                    watcher.deliverySuccess(message, successes);
                } else {
                    watcher.deliveryFailure(message, failures);
                }
            }
        }

        private static List<MailAddress> toMailAddresses(Address[] addresses) {
            List<MailAddress> result = new ArrayList<>();
            for (Address address : addresses == null ? new Address[0] : addresses) {
                try {
                    result.add(new MailAddress((InternetAddress) address));
                } catch (AddressException e) {
                    LOGGER.debug("Not a mail address: {}", Arrays.toString(addresses));
                }
            }
            return result;
        }
    }
}
