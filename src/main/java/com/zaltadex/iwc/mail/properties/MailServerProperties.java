/*
 * Holds mail server settings in typed form: the server type given by the caller, eight standard
 * keys with empty defaults, an SMTPS flag, and every other key in a separate map. Parsing a
 * Properties object drops the embedded and default server flags, because getMailProperties
 * rebuilds them from the server type. getMailProperties flattens everything back into one
 * Properties object, so a parse and rebuild round trip keeps unknown keys and normalizes the
 * flags.
 */
package com.zaltadex.iwc.mail.properties;

import com.zaltadex.iwc.mail.MailServerType;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MailServerProperties {

	private MailServerType serverType;
	/**
	 * Always holds all eight standard keys with non-null values, because initialize seeds them and
	 * the setters ignore null.
	 */
	private Map<String, String> standardProperties = new HashMap<String, String>();
	/**
	 * Keys that are neither standard nor flags, passed through unchanged; getAdditionalProperties
	 * returns this live map, so changes to it show up in getMailProperties.
	 */
	private Map<String, String> additionalProperties = new HashMap<String, String>();
	private boolean smtps = false;
	
	public MailServerProperties(MailServerType serverType) {
		this(serverType, null);
	}
	
	/**
	 * A null Properties object yields all standard keys empty, no additional keys and SMTPS off.
	 */
	public MailServerProperties(MailServerType serverType, Properties mailServerProperties) {
		this.serverType = serverType;
		
		initialize(mailServerProperties);
	}
	
	private void initialize(Properties mailServerProperties) {
		if (null == mailServerProperties) {
			mailServerProperties = new Properties();
		}
		
		//Populate properties map with empty defaults for the standard properties
		standardProperties.put("mail.domain", "");
		standardProperties.put("mail.host", "");
		standardProperties.put("mail.port", "");
		standardProperties.put("mail.user", "");
		standardProperties.put("mail.password", "");
		standardProperties.put("mail.cyberArkQuery", "");
		standardProperties.put("mail.from", "");
		standardProperties.put("mail.reply-to", "");
		
		for (Map.Entry<Object, Object> mailProperty : mailServerProperties.entrySet()) {
			String propName = (String) mailProperty.getKey();
			// Keys and values are cast to String and values are trimmed, so " smtp.example.org "
			// is stored as "smtp.example.org".
			String propValue = ((String) mailProperty.getValue()).trim();
			if (standardProperties.containsKey(propName)) {
				standardProperties.put(propName, propValue);
			} else if ("mail.embedded".equals(propName) || 
					"mail.useEmbeddedServer".equals(propName) || "mail.useDefaultServer".equals(propName)) {
				//Ignore, handled with server type
			} else if ("mail.transfer.protocol".equals(propName)) {
				// Only the exact value "smtps" after trimming turns SMTPS on; "SMTPS" or "smtp"
				// turn it off, and the last occurrence wins.
				if ("smtps".equals(propValue)) {
					smtps = true;
				} else {
					smtps = false;
				}
			} else {
				additionalProperties.put(propName, propValue);
			}
		}
	}
	
	public MailServerType getServerType() {
		return this.serverType;
	}
	
	public String getDomain() {
		return standardProperties.get("mail.domain");
	}
	
	public void setDomain(String domain) {
		// Null leaves the current value in place; passing "" is the way to clear a key, and the
		// other setters below follow the same rule.
		if (null != domain) {
			standardProperties.put("mail.domain", domain);
		}
	}
	
	public String getHost() {
		return standardProperties.get("mail.host");
	}
	
	public void setHost(String host) {
		if (null != host) {
			standardProperties.put("mail.host", host);
		}
	}
	
	public String getPort() {
		return standardProperties.get("mail.port");
	}
	
	public void setPort(String port) {
		if (null != port) {
			standardProperties.put("mail.port", port);
		}
	}

	public String getUser() {
		return standardProperties.get("mail.user");
	}
	
	public void setUser(String user) {
		if (null != user) {
			standardProperties.put("mail.user", user);
		}
	}
	
	public String getPassword() {
		return standardProperties.get("mail.password");
	}
	
	public void setPassword(String password) {
		if (null != password) {
			standardProperties.put("mail.password", password);
		}
	}
	
	public String getCyberArkQuery() {
		return standardProperties.get("mail.cyberArkQuery");
	}
	
	public void setCyberArkQuery(String cyberArkQuery) {
		if (null != cyberArkQuery) {
			standardProperties.put("mail.cyberArkQuery", cyberArkQuery);
		}
	}
	
	public String getFrom() {
		return standardProperties.get("mail.from");
	}
	
	public void setFrom(String from) {
		if (null != from) {
			standardProperties.put("mail.from", from);
		}
	}
	
	public String getReplyTo() {
		return standardProperties.get("mail.reply-to");
	}
	
	public void setReplyTo(String replyTo) {
		if (null != replyTo) {
			standardProperties.put("mail.reply-to", replyTo);
		}
	}
	
	public boolean isSecureSMTP() {
		return smtps;
	}
	
	public void setSecureSMTP(boolean secureSMTP) {
		this.smtps = secureSMTP;
	}

	public void addAdditionalProperty(String key, String value) {
		additionalProperties.put(key, value);
	}
	
	public Map<String, String> getAdditionalProperties() {
		return additionalProperties;
	}
	
	public Properties getMailProperties() {
		Properties props = new Properties();
		// Additional entries are added after standard ones, so a standard key added through
		// addAdditionalProperty overrides the standard value.
		props.putAll(standardProperties);
		props.putAll(additionalProperties);
		
		// When SMTPS is off no protocol key is written at all, rather than an explicit "smtp".
		if (smtps) {
			props.put("mail.transfer.protocol", "smtps");
		}
		
		// The flag keys are put last, overriding any additional entries with the same names:
		// EMBEDDED gives embedded=true and default=false, and other types give embedded=false with
		// default set from isDefaultServerType.
		if (serverType == MailServerType.EMBEDDED) {
			props.put("mail.useEmbeddedServer", "true");
			props.put("mail.useDefaultServer", "false");
		} else {
			props.put("mail.useEmbeddedServer", "false");
			if (serverType.isDefaultServerType()) {
				props.put("mail.useDefaultServer", "true");
			} else {
				props.put("mail.useDefaultServer", "false");
			}
		}
		
		return props;
	}
	
}
