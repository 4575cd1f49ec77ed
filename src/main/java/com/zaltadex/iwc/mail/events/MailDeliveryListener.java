package com.zaltadex.iwc.mail.events;

/**
 * Exactly one of these callbacks is expected per sent message, chosen by whether all, none or some
 * recipients received it.
 */
public interface MailDeliveryListener {

	/**
	 * Indicates that a mail message has been successfully sent to all
	 * of the recipients specified in the message.
	 */
	public void messageDelivered(MailDeliveryEvent event);
	
	/**
	 * Indicates that a mail message has not been sent to any of the
	 * recipients specified in the message.
	 */
	public void messageNotDelivered(MailDeliveryEvent event);
	
	/**
	 * Indicates that a mail message has been sent to only some of the 
	 * recipients specified in the message, but not to others. 
	 */
	public void messagePartiallyDelivered(MailDeliveryEvent event);
	
}
