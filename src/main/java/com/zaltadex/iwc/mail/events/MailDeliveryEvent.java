package com.zaltadex.iwc.mail.events;

import java.util.EventObject;

import javax.mail.Address;
import javax.mail.event.TransportEvent;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event generated for successful and unsuccessful mail message delivery.
 * 
 *
 */
public class MailDeliveryEvent extends EventObject {


	private static final Logger LOGGER = LoggerFactory.getLogger(MailDeliveryEvent.class);


	/** The serialVersionUID */
	private static final long serialVersionUID = -8844480527421309230L;

	private MimeMessage message;
	private Address[] validSentAddresses; 
	private Address[] validUnsentAddresses;
	private Address[] invalidAddresses;


	/**
	 * The message stays null when the transport message is not a MimeMessage; the address arrays
	 * are still copied.
	 */
	public MailDeliveryEvent(TransportEvent transportEvent) {
		super(transportEvent.getSource());
		// The cast failure is logged and swallowed so the event can still be built and delivered.
		try {
			message = (MimeMessage) transportEvent.getMessage();
		} catch (ClassCastException e) {
			LOGGER.warn("Message from TransportEvent not MimeMessage: {}", e.toString());
		}
		validSentAddresses = transportEvent.getValidSentAddresses();
		validUnsentAddresses = transportEvent.getValidUnsentAddresses();
		invalidAddresses = transportEvent.getInvalidAddresses();
	}


	/**
	 * Arrays are stored as given, without copying; any of them may be null.
	 */
	public MailDeliveryEvent(Object source, MimeMessage message, Address[] validSentAddresses, Address[] validUnsentAddresses, Address[] invalidAddresses) {
		super(source);
		this.message = message;
		this.validSentAddresses = validSentAddresses;
		this.validUnsentAddresses = validUnsentAddresses;
		this.invalidAddresses = invalidAddresses;
	}


	/**
	 * Get the message. Could be null if the transport message was not a MimeMessage.
	 *
	 * @return The message associated with this event.
	 */
	public MimeMessage getMessage() {
		return message;
	}


	/**
	 * Get the valid sent addresses, or null if no valid addresses were
	 * sent to, or we don't know.
	 *
	 * @return the valid sent addresses
	 */
	public Address[] getValidSentAddresses() {
		return validSentAddresses;
	}


	/**
	 * Get the valid unsent addresses, or null if unknown.
	 *
	 * @return valid unsent addresses
	 */
	public Address[] getValidUnsentAddresses() {
		return validUnsentAddresses;
	}


	/**
	 * Get the invalid addresses, or null if unknown.
	 *
	 * @return invalid addresses
	 */
	public Address[] getInvalidAddresses() {
		return invalidAddresses;
	}


}
