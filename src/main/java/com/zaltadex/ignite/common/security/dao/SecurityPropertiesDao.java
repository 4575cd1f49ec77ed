/*
 * Loads the encryption settings into a SecurityProperties and saves them back. readProperties
 * first collects raw strings in a map keyed by the security.properties property names, taking them
 * from the file when it exists or else from the CONPRM parameters when a data source is set, and
 * then copies the map into a fresh bean. writeProperties only writes the file and leaves out null
 * fields. Once the file exists, later reads take it and no longer look at the repository.
 */
package com.zaltadex.ignite.common.security.dao;

import com.zaltadex.ignite.common.security.config.EncryptionType;
import com.zaltadex.ignite.common.security.domain.SecurityProperties;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.utils.FileUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads and writes the encryption settings. They are kept in security.properties in the IDC
 * configuration directory; without that file they are read from the ENC_* repository parameters,
 * which the scheme update writes as well.
 */
public class SecurityPropertiesDao extends AbstractRepositoryDao
{
    private static final String FILE_NAME = "security.properties";

    /**
     * Repository values are stored in the map under these same keys, so the code after the branch
     * reads both sources in the same way.
     */
    private static final String TYPE = "com.zaltadex.ignite.security.encryption.type";
    private static final String CUSTOM_PROVIDER = "com.zaltadex.ignite.security.encryption.customProvider";
    private static final String CUSTOM_ALGORITHM = "com.zaltadex.ignite.security.encryption.customAlgorithm";
    private static final String PASSPHRASE = "com.zaltadex.ignite.security.encryption.passphrase";
    private static final String PASSPHRASE_TIMESTAMP = "com.zaltadex.ignite.security.encryption.passphrase.timestamp";
    private static final String PASSPHRASE_VALIDATION = "com.zaltadex.ignite.security.encryption.passphrase.validation";

    /**
     * Only these four parameters are read; the custom provider and algorithm are packed into
     * ENC_TYPE.
     */
    private static final String SQL_GET_ENCRYPTION_PARAMETERS =
        "select P,V from CONPRM where P in ('ENC_TYPE','ENC_EPP','ENC_PPTS','ENC_PPVS')";

    /**
     * The path of security.properties; null when the IDC configuration directory is not found.
     */
    public String getFilePath()
    {
        String directory = FileUtils.getIDCConfigDirectoryPath(getClass());
        return directory == null ? null : directory + FILE_NAME;
    }

    public boolean getFileExists()
    {
        String path = getFilePath();
        // The null check comes first, so fileExists is never called without a path.
        return path != null && FileUtils.fileExists(path);
    }

    /**
     * The settings of the file, or of the repository parameters when there is no file; a DEFAULT
     * scheme when neither holds a type.
     */
    public SecurityProperties readProperties()
        throws IOException
    {
        Map<String, String> values = new HashMap<>();
        if (getFileExists())
        {
            Properties properties = FileUtils.getProperties(getFilePath());
            // A file that exists but cannot be loaded fails the read rather than falling back to
            // the repository parameters.
            if (properties == null)
            {
                throw new IOException("Unable to read " + getFilePath());
            }
            for (String key : properties.stringPropertyNames())
            {
                values.put(key, properties.getProperty(key).trim());
            }
        }
        else if (isDataSourceSet())
        {
            // The callback runs once per row, and rows with a blank V are dropped, so a blank
            // parameter reads the same as a missing one.
            getJdbcTemplate().query(SQL_GET_ENCRYPTION_PARAMETERS, rs -> {
                String value = rs.getString("V");
                if (StringUtils.hasText(value))
                {
                    putRepositoryValue(values, rs.getString("P"), value.trim());
                }
            });
        }

        SecurityProperties securityProperties = new SecurityProperties();
        // A missing or blank type keeps the DEFAULT a new bean holds; a name that is not an
        // EncryptionType constant makes valueOf throw IllegalArgumentException.
        if (StringUtils.hasText(values.get(TYPE)))
        {
            securityProperties.setEncryptionType(EncryptionType.valueOf(values.get(TYPE)));
        }
        securityProperties.setCustomProviderName(values.get(CUSTOM_PROVIDER));
        securityProperties.setCustomAlgorithmName(values.get(CUSTOM_ALGORITHM));
        securityProperties.setEncryptedPassphrase(values.get(PASSPHRASE));
        // A timestamp that StringUtils.isLong rejects is skipped and stays null, so the passphrase
        // age then reads as unknown.
        if (StringUtils.isLong(values.get(PASSPHRASE_TIMESTAMP)))
        {
            securityProperties.setPassphraseTimestamp(Long.valueOf(values.get(PASSPHRASE_TIMESTAMP).trim()));
        }
        securityProperties.setPassphraseValidationString(values.get(PASSPHRASE_VALIDATION));
        return securityProperties;
    }

    /**
     * ENC_TYPE holds "TYPE" or "CUSTOM|provider|algorithm".
     */
    private static void putRepositoryValue(Map<String, String> values, String parameter, String value)
    {
        switch (parameter)
        {
            case "ENC_TYPE":
                // split takes a regex, so the pipe is escaped. For example, "CUSTOM|prov|alg"
                // gives three parts and sets type, provider and algorithm, while "DEFAULT" gives
                // one part and sets only the type; any other count also keeps only the type.
                String[] parts = value.split("\\|");
                values.put(TYPE, parts[0]);
                if (parts.length == 3)
                {
                    values.put(CUSTOM_PROVIDER, parts[1]);
                    values.put(CUSTOM_ALGORITHM, parts[2]);
                }
                break;
            case "ENC_EPP":
                values.put(PASSPHRASE, value);
                break;
            case "ENC_PPTS":
                values.put(PASSPHRASE_TIMESTAMP, value);
                break;
            case "ENC_PPVS":
                values.put(PASSPHRASE_VALIDATION, value);
                break;
            // Other names are ignored; the query returns no others.
            default:
                break;
        }
    }

    /**
     * Writes the settings to security.properties, creating the file when needed.
     */
    public void writeProperties(SecurityProperties securityProperties)
        throws IOException
    {
        String path = getFilePath();
        if (path == null)
        {
            // Without a configuration directory there is nowhere to write, so the caller gets an
            // IOException instead of a silent skip.
            throw new IOException("IDC configuration directory not found; " + FILE_NAME + " not written");
        }
        Properties properties = new Properties();
        // Null fields are omitted; when read back they come out null, and an omitted type reads as
        // DEFAULT.
        setIfPresent(properties, TYPE, securityProperties.getEncryptionType() == null ? null : securityProperties.getEncryptionType().name());
        setIfPresent(properties, CUSTOM_PROVIDER, securityProperties.getCustomProviderName());
        setIfPresent(properties, CUSTOM_ALGORITHM, securityProperties.getCustomAlgorithmName());
        setIfPresent(properties, PASSPHRASE, securityProperties.getEncryptedPassphrase());
        setIfPresent(properties, PASSPHRASE_TIMESTAMP,
            securityProperties.getPassphraseTimestamp() == null ? null : securityProperties.getPassphraseTimestamp().toString());
        setIfPresent(properties, PASSPHRASE_VALIDATION, securityProperties.getPassphraseValidationString());
        FileUtils.writePropertiesToFile(path, properties, "Encryption settings");
    }

    private static void setIfPresent(Properties properties, String key, String value)
    {
        if (value != null)
        {
            properties.setProperty(key, value);
        }
    }
}
