/*
 * Reads and writes the mail properties file that configures outgoing mail, treating its path as a
 * classpath resource. Reading first creates a default file when the resource cannot be found, then
 * loads whatever the path resolves to. Writing works on a copy of the given properties: it
 * encrypts a plain password when a decryptor is supplied, and fills every expected key with an
 * empty or "false" default. It then locates the file through the context class loader, creating an
 * empty one in the config directory if needed, and writes it with a header of usage notes.
 */
package com.zaltadex.iwc.mail.properties;

import com.zaltadex.ignite.common.crypto.encryptors.StringEncryptorDecryptor;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.mail.MailServiceImpl;
import com.zaltadex.iwc.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to write Spring mail properties to the mail.properties file
 * and used to load mail properties from the mail.properties file.
 */
public class MailPropertiesFileHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(MailPropertiesFileHandler.class);

    /**
     * Keys always present in a written file, blank when unset, so a user editing the file sees
     * every setting; these are the same eight keys MailServerProperties keeps as standard
     * properties.
     */
    private String[] DEFAULT_PROPERTY_NAMES = {"mail.domain", "mail.host", "mail.port", "mail.user", "mail.password",
    		"mail.cyberArkQuery", "mail.from", "mail.reply-to"};
    /**
     * Resolved through the class loader as a classpath resource, not as a file system path.
     */
    private String mailPropertiesFilePath;

    /**
     * Header text handed to FileUtils.writePropertiesToFile with the properties on each write,
     * describing how the keys are used.
     */
    private String getComments() {
    	StringBuilder builder = new StringBuilder();
    	builder.append("This file is used to configure the mail server used by Ignite to send emails.\n\n");
    	builder.append("To configure your own server, enter the mail properties below.\n");
    	builder.append("At a minimum, the mail.host property must be set.\n\n");
    	builder.append("For SMTP servers that require authentication, the mail.user and mail.password properties ");
    	builder.append("or mail.cyberArkQuery property must be set.\n\n");

    	builder.append("To use SSL, set the mail.transfer.protocol property to smtps (mail.transfer.protocol=smtps).");
    	builder.append("\n\n");

    	builder.append("Set the mail.useEmbeddedServer property to true to force Ignite to use its own internal\n");
    	builder.append("mail server. All other properties will be ignored when this property is set to true.\n\n");

    	builder.append("Set the mail.useDefaultServer property to true to force Ignite to use a Acme or Google public \n");
    	builder.append("mail server. All other properties will be ignored when this property is set to true.\n\n");

    	return builder.toString();
    }
    
    public MailPropertiesFileHandler(String mailPropertiesFilePath){
        // Rejected up front because every later classpath lookup depends on this path.
        if (mailPropertiesFilePath == null) {
            throw new IllegalArgumentException("MailPropertiesFilePath is null");
        }
        // set mail.properties path
        this.mailPropertiesFilePath = mailPropertiesFilePath;
    }
    
    /**
     * A failure to create the default file is only logged, so loading is still attempted and
     * whatever FileUtils.getProperties does with the path decides the result.
     */
    public Properties getMailPropertiesFromFile() throws Exception {
    	if (FileUtils.getURLFromClasspath(this.mailPropertiesFilePath) == null) {
    		LOGGER.info("Creating default mail.properties file [path={}]", this.mailPropertiesFilePath);
    		try {
    			// Null properties and a null decryptor produce a file holding only the default
    			// keys, with nothing encrypted.
    			writeMailPropertiesToFile(null, null);
    		} catch (Exception e) {
    			LOGGER.warn("Error creating default mail.properties file [path={}]: {}", this.mailPropertiesFilePath, e);
    		}
    	}

    	Properties props = FileUtils.getProperties(this.mailPropertiesFilePath);
        
        return props;
    }

    
    public void writeMailPropertiesToFile(Properties mailProperties, StringEncryptorDecryptor decryptor) throws IOException {
        if (mailProperties == null) {
            mailProperties = new Properties();
        } else {
            // Cloned so the defaults and encryption below never change the caller's object.
            mailProperties = (Properties)mailProperties.clone();
        }

        if (decryptor != null){
            //handles the case where the decryptor may be null
            //encrypt the password before storing it in the file
            String plainPwd = mailProperties.getProperty("mail.password");
            // Empty and already encrypted passwords are left alone, so saving the same properties
            // twice does not encrypt the password twice.
            if (StringUtils.isNotEmpty(plainPwd) && !decryptor.isStringEncrypted(plainPwd)) {
            	mailProperties.setProperty("mail.password", decryptor.encryptString(plainPwd));
            	LOGGER.debug("Encrypting password to be stored in file");
            }
        }

        // A missing key and an empty value both get "false"; an existing "true" is kept.
        if (StringUtils.isEmpty(mailProperties.getProperty("mail.useEmbeddedServer"))) {
        	mailProperties.setProperty("mail.useEmbeddedServer", "false");
        }
        if (StringUtils.isEmpty(mailProperties.getProperty("mail.useDefaultServer"))) {
        	mailProperties.setProperty("mail.useDefaultServer", "false");
        }
        for (int i = 0; i < DEFAULT_PROPERTY_NAMES.length; i++) {
        	String defaultPropertyName = DEFAULT_PROPERTY_NAMES[i];
        	// Only blank keys are filled; any value already set, and any extra key not in the
        	// list, is written unchanged.
        	if (StringUtils.isEmpty(mailProperties.getProperty(defaultPropertyName))) {
        		mailProperties.setProperty(defaultPropertyName, "");
        	}
        }

        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        URL mailPropsURL = contextClassLoader.getResource(mailPropertiesFilePath);

        //The file may not be in the classpath yet if it has just been created
        if (contextClassLoader.getResource(mailPropertiesFilePath) == null) {
        	String iwcConfigPath = FileUtils.getIWCConfigDirectoryPath(this.getClass());
        	String mailPropsFile = iwcConfigPath + File.separator +
        			MailServiceImpl.MAIL_PROPS_FILE_PATH;
        	// createNewFile leaves an existing file untouched and only creates one when it is
        	// absent.
        	new File(mailPropsFile).createNewFile();

        	mailPropsURL = contextClassLoader.getResource(mailPropertiesFilePath);

        	if (mailPropsURL == null) {
        		throw new IllegalStateException("Ignite was unable to find the " +
        				"'" + mailPropertiesFilePath + "' resource.");
        	}
        }

    	String mailPropsPath = mailPropsURL.getPath();
    	try {
			// URL paths are percent-encoded, so "/opt/my%20dir/mail.properties" becomes "/opt/my
			// dir/mail.properties"; if decoding fails the encoded path is used as is.
			mailPropsPath = URLDecoder.decode(mailPropsPath, "UTF-8");
		} catch (Exception e) {
			//Keep the undecoded path
		}

        FileUtils.writePropertiesToFile(mailPropsPath, mailProperties, getComments());
    }
    
}
