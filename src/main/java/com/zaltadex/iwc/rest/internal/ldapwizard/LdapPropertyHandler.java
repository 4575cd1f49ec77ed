package com.zaltadex.iwc.rest.internal.ldapwizard;

import com.zaltadex.idc.ldap.DpaLdapName;
import com.zaltadex.idc.ldap.LdapConfigurationUtils;
import com.zaltadex.idc.ldap.LdapUtils;
import com.zaltadex.ignite.common.crypto.encryptors.pbe.StaticKeyPBEEncryptor;
import com.zaltadex.ignite.common.crypto.exceptions.CryptographicOperationException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.utils.PropertiesUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.rest.common.RestMessageHandler;
import com.zaltadex.iwc.rest.internal.ldapwizard.domain.LdapConfigDTO;
import com.zaltadex.iwc.rest.internal.ldapwizard.domain.LdapProperty;
import com.zaltadex.iwc.rest.internal.ldapwizard.domain.ServiceType;
import com.zaltadex.iwc.utils.FileUtils;
import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.service.AuditService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.InvalidNameException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code LdapPropertyHandler} handles the "system.properties" file and holds the handler functions to
 * read from and save to the file.
 */
final class LdapPropertyHandler {
    /** logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(LdapPropertyHandler.class);

    /** resource bundle for messages and labels. */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("idcWizard");

    /** encryptor used to encrypt LDAP password. */
    private static final StaticKeyPBEEncryptor ENCRYPTOR = new StaticKeyPBEEncryptor();

    /**
     * Private constructor to avoid instantiation of helper class.
     */
    private LdapPropertyHandler() {
        // no-op
    }

    /**
     * Gets the system properties file.
     *
     * @return the system properties file
     */
    private static File getSystemPropertiesFile() {
        return new File(FileUtils.getIDCConfigDirectoryPath(LdapPropertyHandler.class) + File.separator + "system.properties");
    }

    /**
     * Read properties.
     *
     * @param serviceType the service type
     * @param cyberArkEnabled whether LDAP credentials are taken from CyberArk
     * @return the ldap configuration data transfer object
     * @throws IOException if an error occurs while accessing the "system.properties" file
     * @throws InvalidNameException if a derived DN name is invalid
     */
    static Optional<LdapConfigDTO> readProperties(ServiceType serviceType, boolean cyberArkEnabled) throws IOException, InvalidNameException {
        //read properties from file
        Map<String, String> fileProperties = PropertiesUtils.readProperties(getSystemPropertiesFile());
        EnumSet<LdapProperty> properties = serviceType.getProperties();

        LdapConfigDTO configDto = new LdapConfigDTO();
        for (LdapProperty property : properties) {
            String value = fileProperties.get(property.getProperty());
            if (null != value) {
                switch (property) {
                    case SERVERURL1:
                        parseDomainAndPort(configDto, value);
                        break;

                    case BASEDN:
                        configDto.setBaseDN(value);
                        break;

                    case USER:
                        // With CyberArk enabled, credentials come from the query, so a stored
                        // username is not shown.
                        if (!cyberArkEnabled) {
                            configDto.setUsername(value);
                        }
                        break;

                    case CYBERARK_QUERY:
                        if (cyberArkEnabled) {
                            configDto.setCredentialsQuery(value);
                        }
                        break;

                    case USER_SEARCH:
                        // The file stores the search base relative to the base DN. When BASEDN has
                        // not been read into the DTO yet (set iteration order), the raw file value
                        // is passed as the fallback.
                        configDto.setUserSearchBase(getAdvancedSearch(configDto, value, fileProperties.get(LdapProperty.BASEDN.getProperty())));
                        break;

                    case GROUP_SEARCH:
                        configDto.setGroupSearchBase(getAdvancedSearch(configDto, value, fileProperties.get(LdapProperty.BASEDN.getProperty())));
                        break;

                    case IS_AD:
                        if (Boolean.parseBoolean(value)) {
                            configDto.setServiceType(ServiceType.AD);
                        } else {
                            configDto.setServiceType(ServiceType.LDAP);
                        }
                        break;

                    case SERVERURL2:
                    case SERVERURL3:
                    case SERVERURL4:
                    case SERVERURL5:
                        // Failover URLs are not loaded into the DTO. Only the file location is
                        // recorded, set once however many SERVERURL2-5 entries exist.
                        if (StringUtils.isEmpty(configDto.getFailoverConfigLocation())) {
                            configDto.setFailoverConfigLocation(getSystemPropertiesFile().getAbsolutePath());
                        }
                        break;

                    default:
                        //nothing to do
                        break;
                }
            }
        }

        // Port stays 0 unless SERVERURL1 parsed cleanly, so a missing or malformed server URL
        // yields empty rather than a partial configuration.
        if (configDto.getPort() != 0) {
            //port is mandatory so set only when there's value
            return Optional.of(configDto);
        }
        return Optional.empty();
    }

    /**
     * Helper method to save properties.
     *
     * @param dto the ldap config DTO
     * @param auditService the auditService
     * @throws IOException if any IO error occurs
     */
    static void writeProperties(LdapConfigDTO dto, AuditService auditService) throws IOException {
        Map<String, String> propertiesToWrite = getPropertiesToWrite(dto);

        LOGGER.info("Updating system.properties with {} values.", dto.getServiceType());
        LOGGER.info("Directory Service Configuration Values:");
        propertiesToWrite.forEach((key, value) -> {
            if (StringUtils.isEmpty(value)) {
                value = "null";
            }
            // Any key containing "password" is masked in the log, whether encrypted or not.
            if (key.toLowerCase(Locale.ROOT).contains("password")) {
                value = "*****";
            }
            LOGGER.info("Property: {}; Value: {}", key, value);
        });
        try {
            // Empty DTO fields are removed from the file so that stale values cannot survive a
            // save. For AD, every property outside the AD set is also dropped, e.g. the LDAP-only
            // filter defaults.
            Set<LdapProperty> removeProperties = getPropertiesToRemove(dto);
            if (dto.getServiceType() == ServiceType.AD) {
                removeProperties.addAll(EnumSet.complementOf(ServiceType.AD.getProperties()));
            }

            // The old values are read before the file is changed, because auditing compares them
            // with the new configuration. A null result skips the audit but not the save.
            Map<String, String> oldProperties = null;
            try {
                oldProperties = PropertiesUtils.readProperties(getSystemPropertiesFile());
            } catch (Exception e) {
                // oldProperties are optional for audit, not required for the ldap config to work
            }

            File systemPropertiesFile = getSystemPropertiesFile();
            // Removal runs before save. A key that is both removed and written therefore ends up
            // with the new value.
            PropertiesUtils.removeProperties(removeProperties.stream().map(LdapProperty::getProperty).collect(Collectors.toList()),
                    systemPropertiesFile);
            PropertiesUtils.saveProperties(propertiesToWrite, true, systemPropertiesFile);

            auditChange(auditService, oldProperties, dto);
        } catch (Exception e) {
            LOGGER.error("Unable to update configuration properties.", e);
            RestMessageHandler.addMessage(ExceptionCode.DS_CONFIG_UPDATE_PROPERTIES, MessageSeverity.ERROR);
        }
    }

    /**
     * Builds the property name to value map to be saved for the given configuration.
     *
     * @param dto the ldap config DTO
     * @return the properties to write
     * @throws IOException if the system properties file can't be read
     */
    private static Map<String, String> getPropertiesToWrite(LdapConfigDTO dto) throws IOException {
        Map<LdapProperty, String> rawProperties = new EnumMap<>(LdapProperty.class);

        rawProperties.put(LdapProperty.ENABLED, Boolean.TRUE.toString());
        rawProperties.put(LdapProperty.IS_AD, Boolean.toString(dto.getServiceType() == ServiceType.AD));
        rawProperties.put(LdapProperty.BASEDN, dto.getBaseDN());
        rawProperties.put(LdapProperty.SERVERURL1, LdapConfigurationUtils.createLdapUrl(dto.getDomain(), dto.getPort(), dto.isSsl()));

        if (StringUtils.isNotEmpty(dto.getUsername())) {
            rawProperties.put(LdapProperty.USER, dto.getUsername());
        }

        if (StringUtils.isNotEmpty(dto.getPassword())) {
            try {
                // Stored as "ENC(<ciphertext>)". auditChange relies on this exact wrapper when it
                // strips four leading characters and one trailing character.
                rawProperties.put(LdapProperty.PASSWORD, "ENC(" + ENCRYPTOR.encryptString(dto.getPassword()) + ")");
            } catch (CryptographicOperationException e) {
                LOGGER.error("Failed to encrypt LDAP password to property file.", e);
                // If encryption fails, the password is stored in plain text with backslashes
                // doubled, e.g. a\b becomes a\\b, so that properties-file escaping reads back the
                // same string.
                rawProperties.put(LdapProperty.PASSWORD, dto.getPassword().replace("\\", "\\\\"));
            }
        }

        if (StringUtils.isNotEmpty(dto.getCredentialsQuery())) {
            rawProperties.put(LdapProperty.CYBERARK_QUERY, dto.getCredentialsQuery());
        }

        if (StringUtils.isNotEmpty(dto.getUserSearchBase())) {
            rawProperties.put(LdapProperty.USER_SEARCH, LdapUtils.getRelativeSearchBase(dto.getBaseDN(), dto.getUserSearchBase()));
        }

        if (StringUtils.isNotEmpty(dto.getGroupSearchBase())) {
            rawProperties.put(LdapProperty.GROUP_SEARCH, LdapUtils.getRelativeSearchBase(dto.getBaseDN(), dto.getGroupSearchBase()));
        }

        // Plain LDAP gets fixed attribute and filter values. In the filters, {0} and {1} are
        // placeholders filled in elsewhere.
        if (dto.getServiceType() == ServiceType.LDAP) {
            //default/hard-code values for different types of LDAP server configuration
            rawProperties.put(LdapProperty.USER_ATTRIBUTES, "uid");
            rawProperties.put(LdapProperty.GROUP_SEARCH_FILTER, "(&(|(objectClass=posixGroup)(objectClass=groupOfNames)"
                    + "(objectClass=groupOfUniqueNames))(|(memberUid={1})(member={0})(uniqueMember={0})))");
            rawProperties.put(LdapProperty.USER_SEARCH_FILTER, "(&(objectClass=inetorgperson)(uid={0}))");
            rawProperties.put(LdapProperty.IGNORE_PARTIAL_RESULT, "false");
            rawProperties.put(LdapProperty.GROUP_QUERY, "(&(|(objectClass=posixGroup)(objectClass=groupOfNames)"
                    + "(objectClass=groupOfUniqueNames))(cn={0}))");
            rawProperties.put(LdapProperty.COMPONENT, "infer");

            List<String> findProperties = new ArrayList<>();
            findProperties.add(LdapProperty.SSO_ENABLED.getProperty());
            // SSO is forced to false only when the file already contains the SSO key. Otherwise it
            // stays absent.
            if (!PropertiesUtils.findProperties(findProperties, getSystemPropertiesFile()).isEmpty()) {
                rawProperties.put(LdapProperty.SSO_ENABLED, Boolean.FALSE.toString());
            }
        }

        // Keys are unique because they come from an EnumMap, so toMap cannot hit a duplicate key.
        // A null value, such as a null base DN, makes toMap throw NullPointerException.
        return rawProperties.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().getProperty(), Map.Entry::getValue));
    }

    /**
     * Collects the properties whose values are empty in the given configuration and must be removed from the file.
     *
     * @param dto the ldap config DTO
     * @return the properties to remove
     */
    private static Set<LdapProperty> getPropertiesToRemove(LdapConfigDTO dto) {
        Set<LdapProperty> removeProperties = EnumSet.noneOf(LdapProperty.class);
        if (StringUtils.isEmpty(dto.getUserSearchBase())) {
            removeProperties.add(LdapProperty.USER_SEARCH);
        }

        if (StringUtils.isEmpty(dto.getGroupSearchBase())) {
            removeProperties.add(LdapProperty.GROUP_SEARCH);
        }

        if (StringUtils.isEmpty(dto.getUsername())) {
            removeProperties.add(LdapProperty.USER);
        }

        if (StringUtils.isEmpty(dto.getPassword())) {
            removeProperties.add(LdapProperty.PASSWORD);
        }

        if (StringUtils.isEmpty(dto.getCredentialsQuery())) {
            removeProperties.add(LdapProperty.CYBERARK_QUERY);
        }
        return removeProperties;
    }

    /**
     * Helper method to parse domain name and port from server url.
     *
     * @param configDto the configDto where parsed values will be persisted
     * @param value the url value to be parsed
     */
    private static void parseDomainAndPort(LdapConfigDTO configDto, String value) {
        String[] values = value.split(":");
        if (values.length == 3) {
            configDto.setSsl("ldaps".equals(values[0]));
            // Strips the leading "//" left after splitting on ":".
            configDto.setDomain(values[1].substring(2));
            configDto.setPort(Integer.parseInt(values[2]));
        }
    }

    /**
     * Get advanced search group and user base.
     *
     * @param configDto the dto where parsed values will be set
     * @param value the value to be parsed
     * @param configFileBaseDn Base DN from system.properties, in case the form field is empty
     * @return Full base dn
     */
    private static String getAdvancedSearch(LdapConfigDTO configDto, String value, String configFileBaseDn) throws InvalidNameException {
        String fullBaseDn = null;
        // Prefers the DTO's base DN and falls back to the file's. With neither, the stored value
        // is returned unchanged.
        String baseDn = configDto.getBaseDN() == null ? configFileBaseDn : configDto.getBaseDN();
        if (baseDn != null) {
            // getRelativeSearchBase is applied first so that a value already holding the base DN
            // does not get the base appended twice.
            String childBaseDn = LdapUtils.getRelativeSearchBase(baseDn, value);
            DpaLdapName baseDnName = new DpaLdapName(baseDn);
            baseDnName.addAll(new DpaLdapName(childBaseDn));
            fullBaseDn = baseDnName.toString();
        } else {
            fullBaseDn = value;
        }
        return fullBaseDn;
    }

    /**
     * Audits the changes between the previously stored properties and the new configuration.
     *
     * @param auditService the auditService
     * @param oldProperties the properties read before saving, may be null
     * @param newProperties the new configuration
     */
    private static void auditChange(AuditService auditService, Map<String, String> oldProperties, LdapConfigDTO newProperties) {
        if (oldProperties == null) {
            return;
        }

        String wasAd = oldProperties.get(LdapProperty.IS_AD.getProperty());
        final ServiceType oldServiceType;

        // Without a readable IS_AD value there is no known previous type, so nothing at all is
        // audited.
        if ("true".equalsIgnoreCase(wasAd)) {
            oldServiceType = ServiceType.AD;
        } else if ("false".equalsIgnoreCase(wasAd)) {
            oldServiceType = ServiceType.LDAP;
        } else {
            // was type not set? Something is wrong
            return;
        }

        // Each field is passed as a supplier. The old server URL is compared in its raw file form
        // against the rebuilt new URL.
        auditService.auditFieldChange(AuditActivityType.LDAP_CHANGED, null, "Type", oldServiceType::toString, () -> newProperties.getServiceType().toString());
        auditService.auditFieldChange(AuditActivityType.LDAP_CHANGED,
            null,
            "Server",
            () -> oldProperties.get(LdapProperty.SERVERURL1.getProperty()),
            () -> LdapConfigurationUtils.createLdapUrl(newProperties.getDomain(), newProperties.getPort(), newProperties.isSsl()));
        auditService.auditFieldChange(AuditActivityType.LDAP_CHANGED,
            null,
            "User",
            () -> oldProperties.get(LdapProperty.USER.getProperty()),
            newProperties::getUsername);
        auditService.auditSecretFieldChange(AuditActivityType.LDAP_CHANGED,
            null,
            "Password",
            () -> {
                try {
                    String value = oldProperties.get(LdapProperty.PASSWORD.getProperty());

                    // property is encrypted with value "ENC(${encryptedPassword})" -> account for "ENC(" at the beginning and ")" at end
                    value = value.substring(4, value.length() - 1);

                    return ENCRYPTOR.decryptString(value);
                } catch (Exception e) {
                    // password is optional, don't have to fail here for that
                    return null;
                }
            },
            newProperties::getPassword);

        auditService.auditFieldChange(AuditActivityType.LDAP_CHANGED,
                null,
                "CyberArk Query",
                () -> oldProperties.get(LdapProperty.CYBERARK_QUERY.getProperty()),
                newProperties::getCredentialsQuery);

        auditService.auditFieldChange(AuditActivityType.LDAP_CHANGED,
            null,
            "Base DN",
            () -> oldProperties.get(LdapProperty.BASEDN.getProperty()),
            newProperties::getBaseDN);
        auditService.auditFieldChange(AuditActivityType.LDAP_CHANGED,
            null,
            "Group Search Base",
            () -> oldProperties.get(LdapProperty.GROUP_SEARCH.getProperty()),
            newProperties::getGroupSearchBase);
        auditService.auditFieldChange(AuditActivityType.LDAP_CHANGED,
            null,
            "User Search Base",
            () -> oldProperties.get(LdapProperty.USER_SEARCH.getProperty()),
            newProperties::getUserSearchBase);
    }

}
