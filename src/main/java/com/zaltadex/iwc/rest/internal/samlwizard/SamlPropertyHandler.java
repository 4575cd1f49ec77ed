/*
 * Loads the SAML settings from the system.properties file in the configuration directory into a
 * SamlConfigDTO, and writes a DTO back to that same file. On write, the DTO is first flattened
 * into a property-name map and each value is logged. The current file is then read for auditing,
 * the new values are saved, and field changes are audited. Read and write failures are logged
 * instead of thrown; a failed write also queues an error message for the REST response.
 */
package com.zaltadex.iwc.rest.internal.samlwizard;

import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.utils.PropertiesUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.rest.common.RestMessageHandler;
import com.zaltadex.iwc.rest.internal.samlwizard.config.SamlConfigDTO;
import com.zaltadex.iwc.rest.internal.samlwizard.config.SamlProperty;
import com.zaltadex.iwc.utils.FileUtils;
import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.service.AuditService;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only utility; the private constructor blocks instantiation.
 */
public final class SamlPropertyHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(SamlPropertyHandler.class);

    private SamlPropertyHandler() {
    }

    /**
     * The path is rebuilt on every call, so reads, saves and audit reads all resolve to the same
     * system.properties file.
     */
    private static File getSystemPropertiesFile() {
        return new File(FileUtils.getIDCConfigDirectoryPath(SamlPropertyHandler.class) + File.separator + "system.properties");
    }

    /**
     * Any failure while reading is logged and swallowed, so the result is never an empty Optional.
     * On failure the DTO simply has unset fields.
     */
    public static Optional<SamlConfigDTO> readProperties() throws IOException {
        SamlConfigDTO samlConfig = new SamlConfigDTO();

        try {
            // Keys absent from the file come back as null from the map, leaving the matching DTO
            // field null.
            Map<String, String> configMap = PropertiesUtils.readProperties(getSystemPropertiesFile());

            samlConfig.setDpaURL(configMap.get(SamlProperty.DPAURL.getProperty()));
            samlConfig.setAudienceURI(configMap.get(SamlProperty.AUDIENCEURI.getProperty()));
            samlConfig.setIdentityProviderName(configMap.get(SamlProperty.IDENTITYPROVIDERNAME.getProperty()));
            samlConfig.setSsoTargetURL(configMap.get(SamlProperty.SSOTARGETURL.getProperty()));
            samlConfig.setIssuerEntityID(configMap.get(SamlProperty.ISSUERENTITYID.getProperty()));
            samlConfig.setMetaPath(configMap.get(SamlProperty.IDPMETADATAPATH.getProperty()));

        } catch (Exception e) {
            LOGGER.error("Unable to read configuration properties.", e);
        }

        return Optional.of(samlConfig);
    }

    /**
     * Saving and auditing errors are reported through RestMessageHandler rather than thrown, so
     * callers get no exception.
     */
    public static void writeProperties(SamlConfigDTO samlConfig, AuditService auditService) {
        // obtain correct map format for saving
        final Map<String, String> samlProperties = getPropertiesToWrite(samlConfig);

        // log new values
        samlProperties.forEach((l, v) -> {
            String value = v;
            // Null and empty values are both logged as the literal text null.
            if (StringUtils.isEmpty(value)) {
                value = "null";
            }
            LOGGER.info("Property: {}; Value: {}", l, value);
        });

        try {
            Map<String, String> currentProperties = null;
            // The old values are read before saving so the audit can compare them with the new
            // ones. If this read fails, currentProperties stays null: the save still happens, but
            // auditing is skipped.
            try {
                // read current properties that are used for audit
                currentProperties = PropertiesUtils.readProperties(getSystemPropertiesFile());
            } catch (Exception e) {
                LOGGER.error("Unable to read configuration properties.", e);
            }
            // save new properties
            PropertiesUtils.saveProperties(samlProperties, true, getSystemPropertiesFile());
            // audit changes
            auditChange(auditService, currentProperties, samlConfig);
        } catch (Exception e) {
            LOGGER.error("Unable to update configuration properties.", e);
            // Reached if either the save or the audit throws; in the audit case the new values may
            // already be on disk.
            RestMessageHandler.addMessage(ExceptionCode.DS_CONFIG_UPDATE_PROPERTIES, MessageSeverity.ERROR);
        }
    }

    /**
     * ENABLED is always written as true, whatever the DTO holds. The other entries copy DTO fields
     * as they are, nulls included.
     */
    private static Map<String, String> getPropertiesToWrite(SamlConfigDTO samlConfig) {
        // obtain correct map format for saving
        Map<SamlProperty, String> samlProperties = new EnumMap<>(SamlProperty.class);
        samlProperties.put(SamlProperty.ENABLED, Boolean.TRUE.toString());
        samlProperties.put(SamlProperty.DPAURL, samlConfig.getDpaURL());
        samlProperties.put(SamlProperty.AUDIENCEURI, samlConfig.getAudienceURI());
        samlProperties.put(SamlProperty.IDENTITYPROVIDERNAME, samlConfig.getIdentityProviderName());
        samlProperties.put(SamlProperty.ISSUERENTITYID, samlConfig.getIssuerEntityID());
        samlProperties.put(SamlProperty.SSOTARGETURL, samlConfig.getSsoTargetURL());
        // The metadata path is trimmed and backslashes become forward slashes, so "
        // C:\idp\meta.xml " is stored as "C:/idp/meta.xml". A null path stays null.
        samlProperties.put(SamlProperty.IDPMETADATAPATH, (samlConfig.getMetaPath() != null) ? samlConfig.getMetaPath().trim().replace('\\', '/') : samlConfig.getMetaPath());

        // collected into a HashMap so that unset (null) values are kept
        return samlProperties.entrySet().stream()
                .collect(HashMap::new, (m, t) -> m.put(t.getKey().getProperty(), t.getValue()), HashMap::putAll);
    }

    /**
     * Each field is passed as a pair of suppliers giving the old value from the file map and the
     * new value from the DTO. No audit is recorded when the audit service or the old map is null.
     */
    private static void auditChange(AuditService auditService, Map<String, String> currentConfiguration, SamlConfigDTO newConfiguration) {
        if (auditService != null && currentConfiguration != null) {
            auditService.auditFieldChange(AuditActivityType.SAML_CHANGED, null, "SSO Service URL", () -> currentConfiguration.get(SamlProperty.SSOSERVICEURL.getProperty()),
                newConfiguration::getSsoServiceURL);
            auditService.auditFieldChange(AuditActivityType.SAML_CHANGED, null, "Issuer Entity ID", () -> currentConfiguration.get(SamlProperty.ISSUERENTITYID.getProperty()),
                newConfiguration::getIssuerEntityID);
            auditService.auditFieldChange(AuditActivityType.SAML_CHANGED, null, "SSO Target URL", () -> currentConfiguration.get(SamlProperty.SSOTARGETURL.getProperty()),
                newConfiguration::getSsoTargetURL);
        }
    }

    /**
     * Checks whether a file exists at the given path.
     *
     * @param cleanedFile the already cleaned file path
     * @return boolean indicating if a file exists at the given file path
     */
    public static boolean isFileExists(String cleanedFile) {
        File file = new File(cleanedFile);
        // File.exists also returns true for a directory, so this does not prove the path is a
        // regular file.
        return file.exists();
    }
}
