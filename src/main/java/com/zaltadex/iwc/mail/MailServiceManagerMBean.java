/*
 * Management interface whose attributes and operations report the mail configuration and adjust
 * mail logging and JavaMail debugging; MailServiceManager implements it by delegation.
 */
package com.zaltadex.iwc.mail;

public interface MailServiceManagerMBean
{
	public String getMailPropertiesFilePath();
	public String getMailServerHost();
	public String getMailServerType();
	public boolean isEmbeddedMailServerSpecified();

	public boolean getCustomMailPropertiesExist();
	public String getCustomMailPropertiesValidationError();

	public String getMailLoggingLevel();
	public void setMailLoggingLevel( String level );

	public boolean isJavaMailDebuggingEnabled();
	public void enableJavaMailDebugging();
	public void disableJavaMailDebugging();
}
