package com.zaltadex.iwc.mail.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteRuntimeException;
import com.zaltadex.iwc.mail.message.MailMessage;

/**
 * Exception thrown when an unexpected error occurs while sending a mail message.
 *
 */
public class MailException extends IgniteRuntimeException {


	/** The serialVersionUID */
	private static final long serialVersionUID = 6161936910262609730L;

	private MailMessage[] messages; 


	/**
	 * Initialize new MailException. 
	 */
	public MailException(MailMessage mailMessage, Throwable cause) {
		super("Error sending mail" + ((cause!=null) ? ": "+cause : ""), cause);
		// The single message is wrapped in an array so getMessages has one shape for both
		// constructors; a null message becomes a one-element array holding null.
		this.messages = new MailMessage[] {mailMessage};
	}


	/**
	 * Initialize new MailException. 
	 */
	public MailException(MailMessage[] mailMessages, Throwable cause) {
		super("Error sending mail" + ((cause!=null) ? ": "+cause : ""), cause);
		// Stored as given, so a null or empty array is passed straight through to getMessages.
		this.messages = mailMessages;
	}



	/**
	 * @return the messages
	 */
	public MailMessage[] getMessages() {
		return messages;
	}


}
