/*
 * Shared helpers for mail settings held in Properties. They name the property keys, decide which
 * server the settings select, build attachment data sources with a MIME type map, and render the
 * settings as a log string without the password. The embedded-server flag is read from two
 * alternative keys. useCustomMailServer combines that flag with the default-server flag and the
 * host.
 */
package com.zaltadex.iwc.mail;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.Properties;
import java.util.stream.Collectors;

import javax.activation.FileDataSource;
import javax.activation.FileTypeMap;

import org.springframework.mail.javamail.ConfigurableMimeFileTypeMap;

public class MailUtils
{
	public static final String MAIL_USE_DEFAULT_SERVER = "mail.useDefaultServer";
	public static final String MAIL_USE_EMBEDDED_SERVER = "mail.useEmbeddedServer";
	public static final String MAIL_USE_EMBEDDED = "mail.embedded";
	public static final String MAIL_TRANSFER_PROTOCOL = "mail.transfer.protocol";
	public static final String MAIL_HOST = "mail.host";
	public static final String MAIL_DOMAIN = "mail.domain";
	public static final String MAIL_REPLY_TO = "mail.reply-to";
	public static final String MAIL_FROM = "mail.from";
	public static final String MAIL_PASSWORD = "mail.password";
	public static final String CYBERARK_QUERY = "mail.cyberArkQuery";
	public static final String MAIL_USER = "mail.user";
	public static final String MAIL_PORT = "mail.port";
	public static final String MAIL_SMTP_AUTH = "mail.smtp.auth";
	public static final String MAIL_SMTP_TIMEOUT = "mail.smtp.timeout";
	public static final String MAIL_SMTP_CON_TIMEOUT = "mail.smtp.connectiontimeout";
	public static final String MAIL_DEBUG = "mail.debug";

	public static boolean useEmbeddedServer( Properties properties )
	{
		if (properties != null)
		{
			String embedded = getEmbeddedServerProp(properties);

			// Only the text true, in any letter case and ignoring surrounding spaces, selects the
			// embedded server; yes, 1 or a missing key all count as false.
			if ( (embedded != null) && embedded.trim().equalsIgnoreCase( Boolean.toString( true ) ) )
			{
				return true;
			}
		}

		return false;
	}

	public static String getEmbeddedServerProp(Properties properties)
	{
		String strEmbedded = null;

		if (properties != null)
		{
			// The mail.useEmbeddedServer key wins; mail.embedded is read only when the first key
			// is absent, not when it is empty or false.
			strEmbedded = properties.getProperty( MailUtils.MAIL_USE_EMBEDDED_SERVER );
			if (strEmbedded == null)
			{
				strEmbedded = properties.getProperty( MailUtils.MAIL_USE_EMBEDDED );
			}
		}
		return strEmbedded;
	}

	public static boolean useCustomMailServer( Properties properties )
	{
		if (properties != null)
		{
			String host = properties.getProperty( MAIL_HOST );
			String useZaltadex = properties.getProperty( MAIL_USE_DEFAULT_SERVER );
			String useEmbedded = getEmbeddedServerProp(properties);

			boolean isZaltadexServer = (useZaltadex != null) && useZaltadex.trim().equalsIgnoreCase( Boolean.toString( true ) );
			boolean isEmbeddedServer = (useEmbedded != null) && useEmbedded.trim().equalsIgnoreCase(Boolean.toString(true));

			// A custom server needs both flags off and a non-empty host; for example
			// mail.host=smtp.local with mail.useDefaultServer=TRUE returns false.
			if ( isZaltadexServer == false && isEmbeddedServer == false && StringUtils.isNotEmpty( host ) )
			{
				return true;
			}
		}
		return false;
	}
	public static FileDataSource getFileDataSourceWithCorrectMimeType( String filename )
	{
		FileDataSource fileDataSource = new FileDataSource( filename );
		// With the augmented map attached, the data source derives the content type from the file
		// extension using the mappings bundled with Spring.
		fileDataSource.setFileTypeMap( MailUtils.getAugmentedFileTypeMap() );

		return fileDataSource;
	}

	private static FileTypeMap AUGMENTED_FILE_TYPE_MAP = null;

	public static FileTypeMap getAugmentedFileTypeMap()
	{
		// Built once on first use and then reused; afterPropertiesSet must run before use because
		// it loads the map's type mappings.
		if ( AUGMENTED_FILE_TYPE_MAP == null )
		{
			ConfigurableMimeFileTypeMap configurableMimeFileTypeMap = new ConfigurableMimeFileTypeMap();
			configurableMimeFileTypeMap.afterPropertiesSet();

			AUGMENTED_FILE_TYPE_MAP = configurableMimeFileTypeMap;
		}

		return AUGMENTED_FILE_TYPE_MAP;
	}

	public static String mailPropertiesToString( Properties props )
	{
		return mailPropertiesToString( props, false );
	}
	
	public static String mailPropertiesToString( Properties props, boolean newline )
	{
		if ( props == null )
		{
			return "null";
		}
		
		// When a query value is present the user name is dropped too: with mail.user,
		// mail.password, mail.host and a query set, only the host and query entries are printed.
		boolean hasCyberArkQuery = !(props.getProperty( MailUtils.CYBERARK_QUERY, "" ).isEmpty());
		// newline=true gives one key=value per line with no brackets; false gives [k1=v1, k2=v2].
		String delim = newline ? "\n" : ", ";
		String prefix = newline ? "" : "[";
		String suffix = newline ? "" : "]";

		return props.entrySet()
				.stream()
				.filter( entry -> !MailUtils.MAIL_PASSWORD.equals( entry.getKey() ) )
				.filter( entry -> !hasCyberArkQuery || !MailUtils.MAIL_USER.equals( entry.getKey() ) )
				.map( entry -> ( entry.getKey() + "=" + entry.getValue() ) )
				.collect( Collectors.joining( delim, prefix, suffix ) );
	}
}
