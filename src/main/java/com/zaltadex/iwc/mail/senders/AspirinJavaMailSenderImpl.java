package com.zaltadex.iwc.mail.senders;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.mail.MailServerType;
import com.zaltadex.iwc.mail.events.MailDeliveryEvent;
import com.zaltadex.iwc.mail.events.MailDeliveryListener;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.mailet.MailAddress;
import org.masukomi.aspirin.core.MailQue;
import org.masukomi.aspirin.core.MailWatcher;
import org.springframework.mail.MailException;
import org.springframework.mail.MailSendException;

/**
 * JavaMailSender implementation that uses Aspirin to deliver to local internal mail server.
 * 
 */
public class AspirinJavaMailSenderImpl extends IgniteJavaMailSenderImpl {
    private Session session;

    /**
     * Only sender addresses that contain text are set on the session.
     */
    public AspirinJavaMailSenderImpl(String fromAddress, String replyToAddress) {
    	super(MailServerType.EMBEDDED);

    	Properties props = new Properties();

		if (StringUtils.hasText(fromAddress)) {
			props.setProperty("mail.from", fromAddress);
		}
		if (StringUtils.hasText(replyToAddress)) {
			props.setProperty("mail.reply-to", replyToAddress);
		}

    	session = Session.getInstance(props);

        // Register MailWatcher
        try {
            // MailQue is static, so every instance registers one more watcher; a failure here is
            // only logged, and delivery events are then not reported.
            MailQue.addWatcher(new InternalMailWatcher());
        } catch (Exception e) {
            logger.warn("Error adding MailWatcher", e);
        }

	}

    @Override
	public String getMailServerHost() {
		//Embedded server uses the machine name, falling back to the IP
		String machineName = ServerInfoUtils.getServerMachineName();

		if (machineName == null) {
			try {
				machineName = ServerInfoUtils.getIP();
			} catch (Exception e1) {
				//We must not be able to resolve the IP either, return default name
			}
		}
		// Falls back to a fixed label when neither the name nor the IP can be resolved.
		return machineName != null ? machineName : "PI Server (Name/IP Unknown)";
	}

    @Override
	public boolean isInitialized() {
		//The embedded sender is always ready
		return true;
	}

    /**
     * Stops the shared static queue, which affects every instance of this class.
     */
    @Override
    public void destroy() {
        //Stop the mail queue
        MailQue.destroy();
    }

    /**
     * Return the JavaMail Session created in the constructor.
     * Can be used for creating MimeMessages.
     */
    @Override
    public Session getSession() {
    	return this.session;
    }

    @Override
	public void testTransportConnection() throws MailException {
    	//Embedded server needs no connection test
	}

    @Override
    protected void doSend(MimeMessage[] mimeMessages, Object[] originalMessages) throws MailException {
        // Maps each original message, or the MimeMessage when no originals are given, to the
        // exception raised while queuing it. One failure does not stop the remaining messages from
        // being queued.
        Map failedMessages = new HashMap();

        for (int i = 0; i < mimeMessages.length; i++) {
            MimeMessage mimeMessage = mimeMessages[i];
            try {
            	// A sent date that is already set is kept.
            	if (mimeMessage.getSentDate() == null) {
            		mimeMessage.setSentDate(new Date());
            	}
                // Pass mail to mail que system
            	MailQue.queMail(mimeMessage);
            }
            catch (MessagingException ex) {
                Object original = (originalMessages != null ? originalMessages[i] : mimeMessage);
                failedMessages.put(original, ex);
            }
        }

        // Report any messages that could not be queued
        if (!failedMessages.isEmpty()) {
            // Thrown only after every message has been tried, so the messages that were queued are
            // not undone.
            throw new MailSendException(failedMessages);
        }
    }

    /**
     * Only the single-recipient callbacks notify listeners; the collection variants are ignored.
     */
    private class InternalMailWatcher implements MailWatcher {

		@SuppressWarnings("rawtypes")
		@Override
        public void deliverySuccess(MimeMessage mimeMessage, Collection somecoll) {
        	//Ignore results for messages to more than one recipient
        }

		@SuppressWarnings("rawtypes")
		@Override
        public void deliveryFailure(MimeMessage mimeMessage, Collection somecol) {
        	//Ignore results for messages to more than one recipient
        }

        @Override
        public void deliverySuccess(MimeMessage mimeMessage, MailAddress mailAddress) {
        	MailDeliveryListener[] listeners = getMailDeliveryListeners();
        	for (int ii = 0; ii < listeners.length; ii++) {
        		// The event's source is the watcher, not the sender.
        		listeners[ii].messageDelivered(new MailDeliveryEvent(this, mimeMessage,
        				new Address[] { mailAddress.toInternetAddress() }, null, null));
        	}
        }

        @Override
        public void deliveryFailure(MimeMessage mimeMessage, MailAddress mailAddress) {
        	MailDeliveryListener[] listeners = getMailDeliveryListeners();
        	for (int ii = 0; ii < listeners.length; ii++) {
        		listeners[ii].messageNotDelivered(new MailDeliveryEvent(this, mimeMessage,
        				null, new Address[] { mailAddress.toInternetAddress() }, null));
        	}
        }
    }

}
