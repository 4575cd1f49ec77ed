/*
 * Single no-argument callback that implementers provide to react to a change of mail server.
 */
package com.zaltadex.iwc.mail;

public interface MailServerChangeListener
{
	public void mailServerChanged();
}
