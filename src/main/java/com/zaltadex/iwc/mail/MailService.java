/*
 * Contract for the application's mail service. It covers sending single or batched messages;
 * reading, testing and saving server settings; reporting where those settings come from and
 * whether they validated; toggling JavaMail debug output; and accepting credentials.
 */
package com.zaltadex.iwc.mail;

import com.zaltadex.iwc.mail.message.MailMessage;
import com.zaltadex.iwc.mail.properties.MailServerProperties;
import com.zaltadex.iwc.mail.validation.MailServerTestResult;
import com.zaltadex.iwc.services.IgniteService;

import java.util.Properties;

public interface MailService extends IgniteService
{
	public void sendMail( MailMessage mailMessage );
	public void sendMail(MailMessage[] mailMessages);

	public MailServerProperties getCurrentMailServerProperties();
	/**
	 * Checks the given settings by sending a test message to the given recipient and reports the
	 * outcome without saving them.
	 */
	public MailServerTestResult testMailServer( MailServerProperties mailServerProperties, String recipient );
	/**
	 * Declared to throw any Exception, so callers must handle a failure to persist the settings.
	 */
	public void saveMailServer( MailServerProperties mailServerProperties ) throws Exception;

	public Properties getMailServerPropertiesFromFile();
	public MailServerType getMailServerType();
	public String getMailServerHost();
	public boolean getCustomMailPropertiesExist(); 
	/**
	 * Returns the error found when the custom settings were validated; MailServiceManager treats
	 * null as no error.
	 */
	public Throwable getCustomMailPropertiesValidationError();
	public boolean isEmbeddedMailServerSpecified();
	public boolean shouldPeriodicCheckerRun();
	public String getMailPropertiesFilePath();

	public void enableJavaMailDebugging( boolean enable );
	public boolean isJavaMailDebuggingEnabled();

	public String getMailServerDisplay();
	
	public void consumeCredentials( String username, String password );
	public String getCyberArkQuery();
}
