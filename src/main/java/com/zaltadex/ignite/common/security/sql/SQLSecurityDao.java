package com.zaltadex.ignite.common.security.sql;

import com.zaltadex.iwc.core.utils.ValueTransformer;
import com.zaltadex.iwc.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes sqlauth.xml in the IWC configuration directory, a properties file in XML form
 * whose "password" entry protects custom SQL. The password is stored encrypted with the current
 * codec; a value typed in by an administrator is read as it is.
 */
public class SQLSecurityDao
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SQLSecurityDao.class);

    private static final String FILE_NAME = "sqlauth.xml";
    private static final String PASSWORD = "password";
    private static final int CODEC_SCOPE_PASSWORD = 1;
    private static final int CODEC_ENCODE = 0;
    private static final int CODEC_DECODE = 1;

    /**
     * The path of sqlauth.xml; null when the IWC configuration directory is not found.
     */
    public String getSecurityFilePath()
    {
        // The directory is joined by plain concatenation, so it has to end with a separator.
        String directory = FileUtils.getIWCConfigDirectoryPath(getClass());
        return directory == null ? null : directory + FILE_NAME;
    }

    /**
     * The file's password, decrypted; no password when the file is missing or unreadable.
     */
    public SQLSecurityProperties getSecurityProperties()
    {
        String path = getSecurityFilePath();
        // A missing file is not an error. It means no SQL password, which disables SQL
        // authentication.
        if (path == null || !new File(path).isFile())
        {
            return new SQLSecurityProperties(null);
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path))
        {
            properties.loadFromXML(in);
        }
        catch (IOException e)
        {
            // An unreadable or malformed file is logged and read as having no password, so the
            // caller does not fail.
            LOGGER.warn("Unable to read SQL authentication file [{}]: {}", path, e.toString());
            return new SQLSecurityProperties(null);
        }
        String stored = properties.getProperty(PASSWORD);
        // A blank value counts as no password, and surrounding whitespace is dropped before
        // decoding.
        if (stored == null || stored.trim().isEmpty())
        {
            return new SQLSecurityProperties(null);
        }
        return new SQLSecurityProperties(transform(stored.trim(), CODEC_DECODE));
    }

    /**
     * Writes the password encrypted with the current codec.
     */
    public void writeSecurityProperties(SQLSecurityProperties securityProperties)
        throws IOException
    {
        String path = getSecurityFilePath();
        if (path == null)
        {
            throw new IOException("IWC configuration directory not found; " + FILE_NAME + " not written");
        }
        Properties properties = new Properties();
        // Without a password the file is written with no entry, which reads back as no password.
        if (securityProperties.getPasswordExists())
        {
            properties.setProperty(PASSWORD, transform(securityProperties.getPassword(), CODEC_ENCODE));
        }
        // FileOutputStream truncates, so the whole file is replaced and entries other than the
        // password are not kept.
        try (OutputStream out = new FileOutputStream(path))
        {
            properties.storeToXML(out, "SQL authentication");
        }
    }

    private static String transform(String value, int toggle)
    {
        Object holder = new Object();
        ValueTransformer.applyTransform(holder, CODEC_SCOPE_PASSWORD, toggle, value);
        Object result = ValueTransformer.resolveValue(holder);
        // When the transformer yields nothing, the input is returned unchanged.
        return result == null ? value : result.toString();
    }
}
