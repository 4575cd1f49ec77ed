/*
 * Switches every stored secret to a new encryptor as one operation. This covers repository
 * password columns, the API secret, the repository encryption parameters, and the security, SQL
 * auth, repository and CyberArk property files. runUpdate reads all current values first, writes a
 * master backup of the old encrypted values and copies each existing file aside. It then registers
 * the new encryptor as the custom codec in CodecRegistry and rewrites everything inside a new
 * transaction. SecurityFile records whether each file existed, was backed up and was changed; on
 * success the backups are deleted, and on failure the old codec is restored and changed files are
 * put back.
 */
package com.zaltadex.ignite.common.security.config;

import com.zaltadex.idc.repo.PasswordTableRegistry;
import com.zaltadex.idc.repo.RepositoryPropertiesService;
import com.zaltadex.ignite.common.crypto.encryptors.Encryptor;
import com.zaltadex.ignite.common.database.ColumnDataType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.repo.RepositoryProperty;
import com.zaltadex.ignite.common.security.api.ApiSecretService;
import com.zaltadex.ignite.common.security.dao.PasswordUpdateDao;
import com.zaltadex.ignite.common.security.dao.SecurityPropertiesDao;
import com.zaltadex.ignite.common.security.domain.PasswordBean;
import com.zaltadex.ignite.common.security.domain.PasswordTableProperties;
import com.zaltadex.ignite.common.security.domain.SecurityProperties;
import com.zaltadex.ignite.common.security.sql.SQLSecurityDao;
import com.zaltadex.ignite.common.security.sql.SQLSecurityProperties;
import com.zaltadex.iwc.core.utils.CodecRegistry;
import com.zaltadex.iwc.utils.FileUtils;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.cyberark.CyberArkProperty;
import com.telletix.dpa.credentials.cyberark.CyberArkSettingsService;
import com.telletix.dpa.credentials.domain.CredentialsType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.StringUtils;

public class EncryptionUpdateHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(EncryptionUpdateHandler.class);
    private IgniteParameterService parameterService;
    private RepositoryPropertiesService repoPropsService;
    private PasswordTableRegistry passwordTableRegistry;
    private SecurityPropertiesDao securityPropertiesDao;
    private SQLSecurityDao sqlSecurityDao;
    private PasswordUpdateDao pwdDao;
    private ApiSecretService apiSecretService;
    private CredentialsInitializer credentialsInitializer;
    private CyberArkSettingsService cyberArkSettingsService;
    private PlatformTransactionManager transactionManager;

    public void setSecurityPropertiesDao(SecurityPropertiesDao securityPropertiesDao) {
        this.securityPropertiesDao = securityPropertiesDao;
    }

    public void setRepositoryPropertiesService(RepositoryPropertiesService repositoryPropertiesService) {
        this.repoPropsService = repositoryPropertiesService;
    }

    public void setPasswordTableRegistry(PasswordTableRegistry passwordTableRegistry) {
        this.passwordTableRegistry = passwordTableRegistry;
    }

    public void setSqlSecurityDao(SQLSecurityDao sqlSecurityDao) {
        this.sqlSecurityDao = sqlSecurityDao;
    }

    public void setPasswordUpdateDao(PasswordUpdateDao pwdDao) {
        this.pwdDao = pwdDao;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public void setApiSecretService(ApiSecretService apiSecretService) {
        this.apiSecretService = apiSecretService;
    }

    public void setCyberArkSettingsService(CyberArkSettingsService cyberArkSettingsService) {
        this.cyberArkSettingsService = cyberArkSettingsService;
    }

    public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer) {
        this.credentialsInitializer = credentialsInitializer;
    }

    /**
     * isUpgrade affects only the master backup file: its name, and whether the original encryption
     * parameters are included. Any Exception is rethrown after cleanup, so the caller sees the
     * original failure.
     */
    public void runUpdate(Encryptor encryptor, SecurityProperties newProperties, boolean isUpgrade) throws Exception {
        boolean encryptorSwapped = false;
        Object oldCustomCodec = null;
        List<SecurityFile> filesToBackup = new ArrayList<SecurityFile>();
        SecurityFile securityProps = null;

        SecurityFile repoProps = null;
        SecurityFile sqlAuthFile = null;
        SecurityFile cyberArkPropsFile = null;

        // Everything that must be re-encrypted is read here, before the codec swap further down,
        // so these values are obtained while the previous codec is still registered.
        try {
            // Determine which files need to be backed up
            SQLSecurityProperties sqlAuthProps = sqlSecurityDao.getSecurityProperties();
            // The CyberArk passwords are kept as plain characters so they can be written back
            // later and encrypted under the new encryptor. Null means the property has no value.
            char[] cyberArkKeystorePassword = getCyberArkPasswordPropertyValue(CyberArkProperty.KEYSTORE_PASSWORD);
            char[] cyberArkKeyPassword = getCyberArkPasswordPropertyValue(CyberArkProperty.KEY_PASSWORD);
            char[] repoPropsPassword = null;
            // When the repository's credentials come from CyberArk, repository.properties is not
            // read, backed up or rewritten. repoPropsPassword then stays null, which also skips
            // the rewrite step inside the transaction.
            if (!credentialsInitializer.isCyberArkEnabled(CredentialsType.REPOSITORY)) {
                repoPropsPassword = repoPropsService.getProperty(RepositoryProperty.PASSWORD).toCharArray();
                repoProps = new SecurityFile(SecurityFileType.REPOSITORY_PROPS, repoPropsService.getFilePath());
                filesToBackup.add(repoProps);
            }
            // The SQL auth file is handled only when it holds a password.
            if (sqlAuthProps.getPasswordExists()) {
                sqlAuthFile = new SecurityFile(SecurityFileType.SQL_AUTH, sqlSecurityDao.getSecurityFilePath());
                filesToBackup.add(sqlAuthFile);
            }
            if (securityPropertiesDao.getFileExists()) {
                String oldSecurityPropFilePath = securityPropertiesDao.getFilePath();
                // Both the DAO's existence flag and the file on disk must agree. If either says
                // the file is absent, the placeholder below is used instead.
                if (FileUtils.fileExists(oldSecurityPropFilePath)) {
                    securityProps = new SecurityFile(SecurityFileType.SECURITY_PROPS, oldSecurityPropFilePath);
                    filesToBackup.add(securityProps);
                }
            }
            // A null path marks the SecurityFile as not existing and gives it no backup path.
            // validateAndBackupFiles then skips it, and revertFiles can later delete the file that
            // writeProperties creates.
            if (securityProps == null) {
                // Placeholder for a security properties file that does not exist yet
                securityProps = new SecurityFile(SecurityFileType.SECURITY_PROPS, null);
                filesToBackup.add(securityProps);
            }
            String cyberArkConfigFilePath = cyberArkSettingsService.getConfigFilePath();
            if (FileUtils.fileExists(cyberArkConfigFilePath)) {
                cyberArkPropsFile = new SecurityFile(SecurityFileType.CYBER_ARK_PROPS, cyberArkConfigFilePath);
                filesToBackup.add(cyberArkPropsFile);
            }

            // Get current API secret so that it can be re-saved with the new encryptor
            UUID currentApiSecret = apiSecretService.getApiSecret();

            // Get current encrypted passwords
            Map<PasswordTableProperties, List<PasswordBean>> encryptedPasswordMap = getCurrentPasswords();

            // Create a master backup file containing the current encrypted passwords & encrypted security properties
            createMasterBackupFile(encryptedPasswordMap, isUpgrade);

            // Backup all existing files. Must be done after reading all of the properties needed for the backups.
            validateAndBackupFiles(filesToBackup);

            // Swap out the current codec for a custom codec using the new encryptor.
            // Any encryption attempts between this point and when we reset the codec will use the new Encryptor!
            oldCustomCodec = CodecRegistry.swapCustomCodec(encryptor,
                                                             encryptor.getClass().getMethod("encryptString", new Class[] { String.class }),
                                                             encryptor.getClass().getMethod("decryptString", new Class[] { String.class }));
            // From here on the flag tells the outer catch to restore oldCustomCodec. getMethod
            // throws if the encryptor has no public encryptString or decryptString taking a
            // String; in that case the flag stays false and only the files are reverted.
            encryptorSwapped = true;

            // Start transaction for the update
            DefaultTransactionDefinition def = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            // REQUIRES_NEW starts a transaction separate from any the caller holds, so the
            // repository writes below commit or roll back on their own.
            TransactionStatus status = transactionManager.getTransaction(def);
            try {
                // Re-save the passwords in the Repository using the new Encryptor
                resetPasswords(encryptedPasswordMap);

                // Re-save the API secret (this will use the new encryptor)
                apiSecretService.saveApiSecret(currentApiSecret);

                // Update Repository properties (this will use the new encryptor)
                String encryptionTypeString = newProperties.getEncryptionType().toString();
                // For CUSTOM, the provider and algorithm are appended with '|' separators; for
                // example, provider P and algorithm A give "CUSTOM|P|A". createMasterBackupFile
                // splits this form back into its three parts.
                if (newProperties.getEncryptionType() == EncryptionType.CUSTOM) {
                    encryptionTypeString += '|' + newProperties.getCustomProviderName() + '|' + newProperties.getCustomAlgorithmName();
                }
                parameterService.updateRepositoryParameterValue(Parameter.ENC_TYPE, ParameterValue.createStringValue(encryptionTypeString));
                parameterService.updateRepositoryParameterValue(Parameter.ENC_EPP, ParameterValue.createStringValue(newProperties.getEncryptedPassphrase()));
                // The passphrase timestamp is stored as its String.valueOf text.
                parameterService.updateRepositoryParameterValue(Parameter.ENC_PPTS, ParameterValue.createStringValue(String.valueOf(newProperties.getPassphraseTimestamp())));
                parameterService.updateRepositoryParameterValue(Parameter.ENC_PPVS, ParameterValue.createStringValue(newProperties.getPassphraseValidationString()));

                // Save security properties
                securityPropertiesDao.writeProperties(newProperties);
                // Recording the new path lets revertFiles delete a file that did not exist before
                // the update.
                if (!securityProps.existedPriorToUpdate) {
                    // Security properties file was created in writeProperties(), so update our filename/path
                    securityProps.filePath = securityPropertiesDao.getFilePath();
                }
                // The changed flag is set after writeProperties returns, and it is what tells
                // revertFiles to act on this file.
                securityProps.changed = true;

                // Re-encrypt passwords in SQL auth file
                if (sqlAuthFile != null) {
                    // The SQLSecurityProperties object read before the swap is written again, so
                    // its password is written out under the new codec.
                    sqlSecurityDao.writeSecurityProperties(sqlAuthProps);
                    sqlAuthFile.changed = true;
                }

                // Re-encrypt passwords in repository.properties
                // Set plain-text password so it will be encrypted using new custom codec
                if (credentialsInitializer.isCyberArkEnabled(CredentialsType.REPOSITORY) == false && repoPropsPassword != null) {
                    // The plain-text password read before the swap is set again, and writeFile
                    // then writes the file while the new codec is registered.
                    repoPropsService.setProperty(RepositoryProperty.PASSWORD, String.valueOf(repoPropsPassword), false);
                    repoPropsService.writeFile(true);
                    repoProps.changed = true;
                }

                // Re-encrypt passwords in CyberArk file
                if (cyberArkPropsFile != null) {
                    setCyberArkPasswordProperty(CyberArkProperty.KEYSTORE_PASSWORD, cyberArkKeystorePassword);
                    setCyberArkPasswordProperty(CyberArkProperty.KEY_PASSWORD, cyberArkKeyPassword);
                    // The CyberArk file is rewritten only when at least one of the two passwords
                    // had a value; null ones were skipped by setCyberArkPasswordProperty.
                    if (cyberArkKeystorePassword != null || cyberArkKeyPassword != null) {
                        cyberArkSettingsService.updateFileWithEncryptedProperties();
                    }
                }
            } catch (Exception e) {
                // Updating passwords failed
                transactionManager.rollback(status);
                // Rethrowing sends control to the outer catch, which restores the codec and
                // reverts the files after this rollback.
                throw e;
            }
            // A failure during commit is also caught by the outer catch, so the files are reverted
            // in that case too.
            transactionManager.commit(status);

            // Transaction was committed, so delete all of the backup files.
            deleteBackupFiles(filesToBackup);
        } catch (Exception e) {
            // Reset codec before reverting files
            if (encryptorSwapped) {
                // oldCustomCodec is whatever swapCustomCodec returned, so the registry goes back
                // to its state before the swap.
                CodecRegistry.setCustomCodec(oldCustomCodec);
            }
            // This runs for failures at any stage. If the failure came during backup, no file is
            // marked changed yet, so this only deletes the backups made so far.
            revertFiles(filesToBackup);
            throw e;
        }
    }

    /**
     * Null values are skipped, so that CyberArk property keeps its current value.
     */
    private void setCyberArkPasswordProperty(CyberArkProperty propertyType, char[] value) {
        if (value != null) {
            cyberArkSettingsService.updatePasswordPropertyValue(propertyType, new String(value));
        }
    }

    /**
     * Copies only files that existed, and each one must exist and be readable and writable. Any
     * problem is rethrown as an Exception naming the path, which aborts runUpdate before the codec
     * swap. backedUp is set for each file only after its copy succeeds, so a failure part way
     * still leaves the earlier copies marked for cleanup.
     */
    private void validateAndBackupFiles(List<SecurityFile> filesToBackup) throws Exception {
        for (SecurityFile file : filesToBackup) {
            if (file.existedPriorToUpdate) {
                try {
                    File fileToBackup = new File(file.filePath);
                    if (!fileToBackup.exists()) {
                        throw new FileNotFoundException();
                    }
                    if (!fileToBackup.canRead() || !fileToBackup.canWrite()) {
                        throw new IOException("File is not readable and/or writable");
                    }
                    FileUtils.copyFile(file.filePath, file.backupFilePath);
                    file.backedUp = true;
                } catch (Exception e) {
                    throw new Exception("Backup failed for file [" + file.filePath + "]: " + e, e);
                }
            }
        }
    }

    /**
     * Called only after the commit. Removes each backup copy that was made and keeps the updated
     * files.
     */
    private void deleteBackupFiles(List<SecurityFile> filesToBackup) {
        for (SecurityFile file : filesToBackup) {
            if (file.backedUp) {
                deleteFile(file.backupFilePath);
            }
        }
    }

    /**
     * For each changed file, a file that the update created is deleted. A backed-up file is
     * replaced by deleting the changed file and renaming the backup onto its path; if that delete
     * fails, the rename is skipped and the backup stays on disk. Unchanged files only lose their
     * backup copy. Errors are logged per file, so the remaining files are still processed.
     */
    private void revertFiles(List<SecurityFile> filesToBackup) {
        for (SecurityFile file : filesToBackup) {
            if (file.changed) {
                try {
                    if (!file.existedPriorToUpdate && file.filePath != null) {
                        // File didn't exist prior to update, so delete the newly created file
                        deleteFile(file.filePath);
                    }
                    if (file.backedUp) {
                        // Replace the changed file with the backup file
                        File backupFile = new File(file.backupFilePath);
                        File changedFile = new File(file.filePath);

                        if (changedFile.delete()) {
                            backupFile.renameTo(changedFile);

                        }
                    }
                } catch (Exception e) {
                    // Swallow the error - there's nothing more we can do here
                    LOGGER.warn("Error reverting file {}", file.fileType.fileName, e);
                }
            } else if (file.backedUp) {
                // File was not changed, so it's safe to delete the backup
                deleteFile(file.backupFilePath);
            }
        }
    }

    /**
     * Never throws: a false result or an exception from FileUtils.deleteFile is only logged.
     */
    private void deleteFile(String filePath) {
        // Swallow any exceptions and just log them
        try {
            if (!FileUtils.deleteFile(filePath)) {
                LOGGER.warn("The file [{}] was not properly deleted.", filePath);
            }
        } catch (Exception e) {
            LOGGER.warn("An error occurred while deleting the file [{}]: {}", filePath, e.toString());
        }
    }

    /**
     * Hands each table's beans to pwdDao.updatePasswords while the transaction started in
     * runUpdate is open and the new codec is registered.
     */
    private void resetPasswords(Map<PasswordTableProperties, List<PasswordBean>> encryptedPasswordMap) {
        for (Map.Entry<PasswordTableProperties, List<PasswordBean>> entry : encryptedPasswordMap.entrySet()) {
            pwdDao.updatePasswords(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Tables that currently hold no passwords are left out of the map, so they appear neither in
     * the master backup nor in resetPasswords. Because the map is a HashMap, the order of tables
     * in the backup file is not fixed.
     */
    private Map<PasswordTableProperties, List<PasswordBean>> getCurrentPasswords() {
        Collection<PasswordTableProperties> properties = passwordTableRegistry.getPasswordTableProperties();
        LOGGER.info("Will re-encrypt the following repository table columns: {}", properties);

        Map<PasswordTableProperties, List<PasswordBean>> encryptedPasswordMap = new HashMap<PasswordTableProperties, List<PasswordBean>>();
        for (PasswordTableProperties table : properties) {
            List<PasswordBean> list = pwdDao.getPasswords(table);
            if (!list.isEmpty()) {
                encryptedPasswordMap.put(table, list);
            }
        }
        return encryptedPasswordMap;
    }

    /**
     * Creates a master password backup file in the IDC config directory to be used in case the user has to manually undo
     * password changes.
     */
    private void createMasterBackupFile(Map<PasswordTableProperties, List<PasswordBean>> encryptedPasswordMap, boolean isUpgrade) {
        // Every failure inside is logged and swallowed, so a missing or partial backup file never
        // stops the encryption update.
        try {
            String idcConfigDirectoryPath = FileUtils.getIDCConfigDirectoryPath(getClass());
            // Without a config directory, no file is written and the update carries on.
            if (idcConfigDirectoryPath == null) {
                LOGGER.warn("Could not obtain IDC config directory path - no password backup file written");
                return;
            }

            String lineBreak = "\n";
            StringBuilder sb = new StringBuilder();

            // On upgrades the original encryption parameters are left out, and only the SQL
            // rollback section is written.
            if (!isUpgrade) {
                // Not an upgrade - add the original encrypted property values
                try {
                    Parameter[] encryptionParams = {
                        Parameter.ENC_TYPE, Parameter.ENC_EPP, Parameter.ENC_PPTS, Parameter.ENC_PPVS
                    };
                    String[] propValues = new String[encryptionParams.length];
                    for (int i = 0; i < encryptionParams.length; i++) {
                        ParameterValue paramValue = parameterService.getRepositoryParameterValue(encryptionParams[i]);
                        // Blank or missing values are written as a marker text, which also keeps
                        // propValues[0] non-null for the split below.
                        if (StringUtils.hasText(paramValue.getValue())) {
                            propValues[i] = paramValue.getValue();
                        } else {
                            propValues[i] = "<not found in Repository>";
                        }
                    }

                    // Encryption type may also contain the custom provider and algorithm names
                    String[] encTypeParts = propValues[0].split("\\|");

                    sb.append("-- Original Security Properties\n\n");
                    sb.append("com.zaltadex.ignite.security.encryption.type")
                        .append('=')
                        .append(encTypeParts[0])
                        .append(lineBreak);
                    // Only the three-part CUSTOM form adds the provider and algorithm lines. For
                    // example, "AES128" splits into one part and "CUSTOM|P|A" into three.
                    if (encTypeParts.length == 3) {
                        // Positions 1 & 2 contain the custom provider name and custom algorithm name
                        sb.append("com.zaltadex.ignite.security.encryption.customProvider")
                            .append('=')
                            .append(encTypeParts[1])
                            .append(lineBreak);
                        sb.append("com.zaltadex.ignite.security.encryption.customAlgorithm")
                            .append('=')
                            .append(encTypeParts[2])
                            .append(lineBreak);
                    }
                    sb.append("com.zaltadex.ignite.security.encryption.passphrase")
                        .append('=')
                        .append(propValues[1])
                        .append(lineBreak);
                    sb.append("com.zaltadex.ignite.security.encryption.passphrase.timestamp")
                        .append('=')
                        .append(propValues[2])
                        .append(lineBreak);
                    sb.append("com.zaltadex.ignite.security.encryption.passphrase.validation")
                        .append('=')
                        .append(propValues[3])
                        .append(lineBreak);
                } catch (Exception e) {
                    // Swallow any exception here, log it and continue on to add the other values to the file
                    LOGGER.warn("Error retrieving security properties from Repository - properties not written to " +
                            "password backup file [error={}]", e.toString());
                }
            }

            sb.append(lineBreak).append("\n--SQL to rollback password changes\n");
            for (Map.Entry<PasswordTableProperties, List<PasswordBean>> entry : encryptedPasswordMap.entrySet()) {
                sb.append(lineBreak);
                PasswordTableProperties table = entry.getKey();
                for (PasswordBean bean : entry.getValue()) {
                    // Each bean gets one statement that restores its old encrypted value. For
                    // example, table USERS, column PWD, numeric id column ID and bean id 7 give
                    // "update USERS set PWD='<old value>' where ID=7". TEXTUAL ids are wrapped in
                    // single quotes.
                    sb.append("update ")
                        .append(table.getTableName())
                        .append(" set ")
                        .append(table.getPasswordColumn())
                        .append("='")
                        .append(bean.getEncryptedPassword())
                        .append("' where ")
                        .append(table.getIdColumn())
                        .append('=')
                        .append(table.getIdColumnType() == ColumnDataType.TEXTUAL ? "'" + bean.getId() + "'" : bean.getId())
                        .append(lineBreak);
                }
            }

            String backupFilePath;
            if (isUpgrade) {
                // The file name is appended to the directory path with no separator, so that path
                // must already end with one. Upgrades reuse a fixed name, while other updates add
                // the current time in milliseconds.
                backupFilePath = idcConfigDirectoryPath + "encUpgradeBackup.txt";
            } else {
                backupFilePath = idcConfigDirectoryPath + "encUpdateBackup_" + System.currentTimeMillis() + ".txt";
            }

            FileUtils.writeTextToFile(backupFilePath, sb.toString());

        } catch (Exception e) {
            // Swallow any exception here, log it and continue on
            LOGGER.warn("Error creating password backup file", e);
        }
    }

    /**
     * Converts the stored CyberArk password to a char array, passing null through when none is
     * set.
     */
    private char[] getCyberArkPasswordPropertyValue(CyberArkProperty propertyType) {
        String password = cyberArkSettingsService.getPasswordPropertyValue(propertyType);
        if (password == null) {
            return null;
        }
        return password.toCharArray();
    }

    /**
     * Per-file bookkeeping shared by backup, cleanup and revert. filePath is null only for the
     * security properties placeholder, and backupFilePath is set only when filePath is known.
     * backedUp and changed start false.
     */
    private class SecurityFile {
        SecurityFileType fileType;
        String filePath;
        String backupFilePath;
        boolean backedUp;
        boolean changed;
        boolean existedPriorToUpdate = true;

        SecurityFile(SecurityFileType fileType, String filePath) {
            this.fileType = fileType;
            this.filePath = filePath;
            if (filePath != null) {
                // For example, "/conf/sqlauth.xml" becomes "/conf/sqlauth.xml_<millis>.bak", in
                // the same directory as the original.
                this.backupFilePath = filePath + '_' + System.currentTimeMillis() + ".bak";
            } else {
                existedPriorToUpdate = false;
            }
        }
    }

    /**
     * fileName is used only in the warning logged when reverting a file fails.
     */
    private enum SecurityFileType {
        REPOSITORY_PROPS("repo.properties"),
        SQL_AUTH("sqlauth.xml"),
        SECURITY_PROPS("security.properties"),
        CYBER_ARK_PROPS("cyberark.properties");

        private final String fileName;

        SecurityFileType(String fileName) {
            this.fileName = fileName;
        }
    }
}
