/*
 * Holds a mail server type together with its own copy of the connection settings; the int
 * constructor maps ids with no match to the unknown type.
 */
package com.zaltadex.iwc.mail;

import java.util.Properties;

public class MailServer
{
	private MailServerType serverType;
	private Properties properties = new Properties();
	
	public MailServer(MailServerType serverType, Properties properties)
	{
		this.serverType = serverType;
		// Entries are copied, so later edits to the caller's Properties object don't reach this
		// instance.
		this.properties.putAll( properties );
	}

	public MailServer(int serverTypeId, Properties properties)
	{
		this( MailServerType.fromId( serverTypeId ), properties );
	}

	public MailServerType getServerType()
	{
		return this.serverType;
	}

	public Properties getMailProperties()
	{
		return this.properties;
	}
}
