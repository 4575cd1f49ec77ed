/*
 * Extends Spring's JavaMailSenderImpl with a mail server type, delivery listeners and a local host
 * name override. prepare() resolves sender settings once for types other than user defined, and
 * creates the transport listener. getTransport attaches that listener and the override to each
 * transport it hands out. The listener relays transport events to registered MailDeliveryListeners
 * through a snapshot taken under a lock. testTransportConnection opens and closes one transport;
 * when the server rejects the local host name as an invalid domain, it retries with the local IP
 * and then with a fixed name.
 */
package com.zaltadex.iwc.mail.senders;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.utils.ValueTransformer;
import com.zaltadex.iwc.mail.MailServerType;
import com.zaltadex.iwc.mail.MailUtils;
import com.zaltadex.iwc.mail.events.MailDeliveryEvent;
import com.zaltadex.iwc.mail.events.MailDeliveryListener;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.sun.mail.smtp.SMTPTransport;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.MailAuthenticationException;
import org.springframework.mail.MailException;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSenderImpl;

/**
 * Spring JavaMailSenderImpl extension that tracks the mail server type,
 * notifies delivery listeners and supports a local host name override.
 */
public class IgniteJavaMailSenderImpl extends JavaMailSenderImpl {

	/**
	 * Protected and built from getClass(), so subclasses share it and log under their own class
	 * name.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	private boolean initialized;

   	private MailServerType mailServerType;
    private List<MailDeliveryListener> deliveryListeners = new ArrayList<MailDeliveryListener>();
    private TransportListener transportListener;
    /**
     * Guards deliveryListeners, since listeners may be added or removed while transport events are
     * being relayed.
     */
    private Object deliveryListenerLock = new Object();
    /**
     * Null or empty leaves JavaMail's own choice of local host name; testTransportConnection may
     * set it to a bracketed IP or a fixed name.
     */
    private String localHostNameOverride = null;

    public IgniteJavaMailSenderImpl(MailServerType mailServerType) {
    	super();
    	this.mailServerType = mailServerType;
    }

    public MailServerType getMailServerType() {
    	return mailServerType;
    }

	/*
	 * Tell mail sender to clean up any connections
	 */
	public void destroy() {
	}

	/**
	 * @return True once prepare() has been called.
	 */
	public boolean isInitialized() {
		// Subclasses may override this; it only becomes true through prepare().
		return initialized;
	}

	public void setLocalHostNameOverride(String localHostNameOverride) {
		this.localHostNameOverride = localHostNameOverride;
	}

    /**
     * Add a mail message delivery listener the listener is notified after
     * a message has been delivered or when an attempt to an address has failed.
     *
     * @param deliveryListener
     */
    public void addMailDeliveryListener(MailDeliveryListener deliveryListener) {
    	synchronized (deliveryListenerLock) {
    		deliveryListeners.add(deliveryListener);
		}
    }

    /**
     * Remove a mail message delivery listener.
     *
     * @param deliveryListener
     */
    public void removeMailDeliveryListener(MailDeliveryListener deliveryListener) {
    	synchronized (deliveryListenerLock) {
    		deliveryListeners.remove(deliveryListener);
		}
    }

    protected MailDeliveryListener[] getMailDeliveryListeners() {
    	MailDeliveryListener[] listeners;
    	synchronized (deliveryListenerLock) {
    		// Copies the list under the lock, so callers can iterate and notify without holding
    		// it, and listeners changing registrations meanwhile cannot break the loop.
    		listeners = deliveryListeners.toArray(new MailDeliveryListener[deliveryListeners.size()]);
		}
    	return listeners;
    }

    /**
     * Resolves the sender's properties once, unless the mail server is user defined,
     * and registers the transport listener.
     */
	public void prepare() {

		if (!initialized) {

			// A null or USER_DEFINED type skips the value transforms and keeps the properties as
			// configured.
			if (null == this.getMailServerType() || this.getMailServerType() == MailServerType.USER_DEFINED) {
				logger.info("No Need to call prepare phase for user defined mail server");
			}
			else {
		        //apply transformers to this sender's properties
				ValueTransformer.applyTransform(this, 10, 1, this);
				// Resolve these values next.
				ValueTransformer.resolveValue(this);
			}


	        //create the listener that is added to each transport
	        this.transportListener = new InternalTransportListener();
		}
        // Set outside the guard, so repeated calls do nothing more once the first has run.
        this.initialized = true;
	}


    @Override
    protected Transport getTransport(Session session) throws NoSuchProviderException {
    	Transport transport = super.getTransport(session);
    	// The listener is the one created in prepare(), so prepare() must run before transports
    	// are requested for events to be relayed.
    	transport.addTransportListener(transportListener);
		// The override applies only to SMTP transports and only when non-empty.
		if (!StringUtils.isEmpty(localHostNameOverride) && transport instanceof SMTPTransport) {
			((SMTPTransport)transport).setLocalHost(localHostNameOverride);
		}
		return transport;
    }

	/**
	 * Opens and closes a single transport to check the settings; authentication failures become
	 * MailAuthenticationException without any retry.
	 */
	public void testTransportConnection() throws MailException, MessagingException {
		try {
			transportConnect();
		} catch (AuthenticationFailedException e) {
			throw new MailAuthenticationException(e);
		} catch (MessagingException e) {
			// Saved so a failed retry can restore the previous override; a successful retry keeps
			// the new override for later sends.
			String origOverride = localHostNameOverride;

			//If the exception is because of an invalid domain name exception, try again with
			//the local IP as host name. If using IP instead, the name needs to be surrounded with [].

			if (isInvalidDomainException(e)) {
				try {
					// The IP is wrapped in brackets, as SMTP expects for an address literal in
					// place of a host name.
					String hostOverride = getLocalHostPropertyOverrideIp();
					setLocalHostNameOverride(hostOverride);

					transportConnect();
					logger.warn("Using local host name override '{}'", hostOverride);
				} catch (MessagingException e2) {
					if (isInvalidDomainException(e2)) {
						try {
							//Last attempt with a fixed host name
							String hostOverride = "mailhost.example";
							setLocalHostNameOverride(hostOverride);

							transportConnect();
							logger.warn("Using local host name override '{}'", hostOverride);
						} catch (MessagingException e3) {
							setLocalHostNameOverride(origOverride);
							// The first exception, not the retry's, is wrapped, so the caller sees
							// the server's original complaint.
							throw new MailSendException("Mail server connection failed", e);
						}
					} else {
						setLocalHostNameOverride(origOverride);
						throw new MailSendException("Mail server connection failed", e);
					}
				}
			} else {
				throw new MailSendException("Mail server connection failed", e);
			}
		}
	}

	private void transportConnect() throws MessagingException {
		Transport transport = null;
		try {
			// prepare() is called on each attempt but does its work only once.
			prepare();
			transport = getTransport(getSession());
			transport.connect(getHost(), getPort(), getUsername(), getPassword());
		} catch (MessagingException e) {
			if (isInvalidDomainException(e) && transport instanceof SMTPTransport) {
				logger.warn("Invalid local host name '{}'", ((SMTPTransport)transport).getLocalHost());
			}
			throw e;
		} finally {
			// The transport is always closed, and a failure while closing is only logged so it
			// cannot hide the connect result.
			if (transport != null) {
				try {
					transport.close();
				} catch (MessagingException e) {
					logger.warn("Error closing transport connection during test", e);
				}
			}
		}
	}

	/**
	 * @return A new copy of current mail properties
	 */
	public Properties getMailProperties() {
		// A copy of the session properties, so callers can change the result without touching the
		// session; user and password are added, with "" for null.
		Properties props = (Properties) getSession().getProperties().clone();
		String user = getUsername();
		props.put("mail.user", user != null ? user : "");
		String password = getPassword();
		props.put("mail.password", password != null ? password : "");
		
		return props;
	}
	
	public String getMailServerHost() {
		String host = this.getHost();
		
		if (StringUtils.isEmpty(host)) {
			// Falls back to the session's mail.host, then to "unknown" when neither is set.
			host = this.getSession().getProperty("mail.host");
		}
		
		return host != null ? host : "unknown";
	}

    private class InternalTransportListener implements TransportListener {
		public void messageDelivered(TransportEvent ev) {
			MailDeliveryListener[] listeners = getMailDeliveryListeners();
			for (int ii = 0; ii < listeners.length; ii++) {
				listeners[ii].messageDelivered(new MailDeliveryEvent(ev));
			}
		}

		public void messageNotDelivered(TransportEvent ev) {
			MailDeliveryListener[] listeners = getMailDeliveryListeners();
			for (int ii = 0; ii < listeners.length; ii++) {
				listeners[ii].messageNotDelivered(new MailDeliveryEvent(ev));
			}
		}

		public void messagePartiallyDelivered(TransportEvent ev) {
			MailDeliveryListener[] listeners = getMailDeliveryListeners();
			for (int ii = 0; ii < listeners.length; ii++) {
				listeners[ii].messagePartiallyDelivered(new MailDeliveryEvent(ev));
			}
		}
    }

	/**
	 * Walks the cause chain and matches only the exact MessagingException class, so subclasses
	 * such as AuthenticationFailedException never match; the check ignores case, so "501 Invalid
	 * Domain Name" matches.
	 */
	private boolean isInvalidDomainException(Throwable e) {
		Throwable inner = e;
		while (inner != null) {
			if (MessagingException.class.equals(inner.getClass()) && inner.getMessage() != null &&
					inner.getMessage().toLowerCase().contains("invalid domain name")) {
				return true;
			}
			inner = inner.getCause();
		}
		return false;
	}

	private String getLocalHostPropertyOverrideIp() {
		try {
			return "[" +  ServerInfoUtils.getIP() + "]";
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return "[type=" + mailServerType.getDescription() + "]: " +
				"MailProperties " + MailUtils.mailPropertiesToString(getMailProperties());
	}

}
