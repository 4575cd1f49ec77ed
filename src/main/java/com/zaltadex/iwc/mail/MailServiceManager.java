/*
 * Exposes mail service state and controls through the MailServiceManagerMBean interface, passing
 * each call on to the injected MailService. The logging level is read from and written to the
 * LoggingService. Both setters must run before any getter or operation is used, since every one of
 * those dereferences one of the two fields.
 */
package com.zaltadex.iwc.mail;

import com.zaltadex.iwc.logging.LoggingService;
import com.telletix.dpa.logging.LogLevel;

public class MailServiceManager implements MailServiceManagerMBean
{
	private MailService mailService;
	private LoggingService loggingService;

	public void setMailService(MailService mailService)
	{
		this.mailService = mailService;
	}

	public void setLoggingService(LoggingService loggingService)
	{
		this.loggingService = loggingService;
	}

	@Override
	public String getMailServerHost()
	{
		return mailService.getMailServerHost();
	}
	
	@Override
	public String getMailServerType()
	{
		return mailService.getMailServerType().getDescription();
	}
	
	@Override
	public String getMailPropertiesFilePath()
	{
		return this.mailService.getMailPropertiesFilePath();
	}

	@Override
	public boolean isEmbeddedMailServerSpecified()
	{
		return this.mailService.isEmbeddedMailServerSpecified();
	}
	
	@Override
	public boolean getCustomMailPropertiesExist()
	{
		return this.mailService.getCustomMailPropertiesExist();
	}
	
	@Override
	public String getCustomMailPropertiesValidationError()
	{
		Throwable throwable = this.mailService.getCustomMailPropertiesValidationError();
		// Reduces the throwable to its message so a management client gets a plain string; null
		// means no validation error was recorded.
		return ( throwable == null ? null : throwable.getMessage() );
	}
	
	@Override
	public boolean isJavaMailDebuggingEnabled()
	{
		return this.mailService.isJavaMailDebuggingEnabled();
	}
	
	@Override
	public String getMailLoggingLevel()
	{
		// Reads the level from the package-named logger, while the setter below writes it under
		// the component name mail, so the two sides use different keys.
		return loggingService.getLoggerLevel( "com.zaltadex.iwc.mail" ).getName();
	}
	
	@Override
	public void setMailLoggingLevel(String logLevel)
	{
		loggingService.setLoggerLevelForComponent( "mail", LogLevel.fromName( logLevel ) );
	}
	
	@Override
	public void enableJavaMailDebugging()
	{
		this.mailService.enableJavaMailDebugging( true );
	}
	
	@Override
	public void disableJavaMailDebugging()
	{
		this.mailService.enableJavaMailDebugging( false );
	}
}
