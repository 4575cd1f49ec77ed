package com.zaltadex.iwc.mail.events;

import com.zaltadex.iwc.mail.MailServerType;

import javax.mail.Address;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link MailDeliveryListener} used by the mail test processing.  
 * Tracks whether or not the message received a <code>messageDelivered</code> event and 
 * the content of the event.  
 *
 */
public class MailDeliveryTestListener implements MailDeliveryListener {


	private static final Logger LOGGER = LoggerFactory.getLogger(MailDeliveryTestListener.class);


	private MailServerType serverType;
	private boolean deliverySucceeded = false; 
	private MailDeliveryEvent event = null;


	public MailDeliveryTestListener(MailServerType serverType) {
		this.serverType = serverType;
	}


	/**
	 * Was a {@link MailDeliveryEvent} received by this listener?
	 *
	 * @return <code>true</code> if an event was received
	 */
	public boolean getEventReceived() {
		return (event!=null);
	}


	/**
	 * Was the delivery success or failure?
	 * 
	 * @return <code>true</code> if <code>messageDelivered</code> (success) was received
	 */
	public boolean getDeliverySucceeded() {
		return deliverySucceeded;
	}


	/**
	 * Get the actual {@link MailDeliveryEvent} received, or <code>null</code> if none received
	 */
	public MailDeliveryEvent getEvent() {
		return event;
	}


	/**
	 * Null or empty input gives "", otherwise the addresses joined by commas with no spaces, e.g.
	 * "a@x,b@y".
	 */
	private String getAddressList(Address[] addresses) {
		if (addresses==null || addresses.length<=0) {
			return "";
		}
		String list = addresses[0].toString();
		for (int i=1; i<addresses.length; ++i) {
			list += "," + addresses[i].toString();
		}
		return list;
	}


	@Override
	public void messageDelivered(MailDeliveryEvent event) {
		// Each callback overwrites the previous event, so only the last delivery outcome is kept.
		this.event = event;
		deliverySucceeded = true;
		String validAddresses = getAddressList(event.getValidSentAddresses());
		LOGGER.debug( "Test mail delivery to [{}] succeeded using [{}]", validAddresses, serverType);
	}


	@Override
	public void messageNotDelivered(MailDeliveryEvent event) {
		this.event = event;
		deliverySucceeded = false;
		String unsentAddresses = getAddressList(event.getValidUnsentAddresses());
		String invalidAddresses = getAddressList(event.getInvalidAddresses());
		LOGGER.warn( "Test mail using [{}] failed [validUnsentRecipients=<{}>, invalidRecipients=<{}>]",
				serverType, unsentAddresses, invalidAddresses);
	}


	@Override
	public void messagePartiallyDelivered(MailDeliveryEvent event) {
		this.event = event;
		// Partial delivery counts as failure for test purposes; only a full delivery sets success.
		deliverySucceeded = false;
		String validAddresses = getAddressList(event.getValidSentAddresses());
		String unsentAddresses = getAddressList(event.getValidUnsentAddresses());
		String invalidAddresses = getAddressList(event.getInvalidAddresses());
		LOGGER.warn( "Test mail using [{}] delivered only to some recipients [validRecipients=<{}>, validUnsentRecipients=<{}>, invalidRecipients=<{}>]",
				serverType, validAddresses, unsentAddresses, invalidAddresses);
	}


}
