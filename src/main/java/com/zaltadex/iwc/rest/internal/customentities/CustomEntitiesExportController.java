/*
 * Serves the export of alerts, rules and custom properties. Each file-producing endpoint first
 * checks that the current repository user is an administrator. It then reads the entities from
 * their services and maps them to DTOs where needed. CustomEntitiesService turns the list into
 * JSON text, which is returned as a downloadable attachment named with a prefix and a timestamp.
 * The zip endpoint reuses three builder methods that repeat the same mapping, log what they export
 * and hand their JSON strings to the service, which writes the archive to the servlet response;
 * the summary endpoint passes the service's summary into the standard REST envelope.
 */
package com.zaltadex.iwc.rest.internal.customentities;

import com.zaltadex.iwc.alerts.Alert;
import com.zaltadex.iwc.alerts.AlertLevel;
import com.zaltadex.iwc.alerts.AlertLinkType;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.customentities.CustomEntitiesService;
import com.zaltadex.iwc.database.properties.DatabaseCustomPropertiesService;
import com.zaltadex.iwc.database.properties.domain.DatabaseCustomProperty;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.customentities.domain.AlertDetailDTO;
import com.zaltadex.iwc.rest.internal.customentities.domain.AlertExecutionIntervalDTO;
import com.zaltadex.iwc.rest.internal.customentities.domain.AlertLevelDTO;
import com.zaltadex.iwc.rest.internal.customentities.domain.AlertParameterDTO;
import com.zaltadex.iwc.rest.internal.customentities.domain.CustomEntityExportSummaryDTO;
import com.zaltadex.iwc.rest.internal.customentities.domain.CustomPropertyDTO;
import com.zaltadex.iwc.rest.internal.customentities.domain.RuleDTO;
import com.zaltadex.iwc.services.alerts.AlertManagementService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A {@link RestController REST} controller providing data required by the
 * user to export certain custom entities (e.g. alerts, rules, etc.) through a
 * user interface.
 */
@RestController
@RequestMapping("/customEntitiesExport")
@Api(tags = "Custom Entities Export Controller", description = " ")
public class CustomEntitiesExportController extends RepositoryRestController
{
    /**
     * Prefixes for the three download names; each endpoint builds prefix, then timestamp, then
     * JSON_FILE_EXTENSION, so a rules export is named Rules_ followed by the timestamp and .json.
     */
    private static final String ALERTS_FILE_NAME_PREFIX = "Alerts_";
    private static final String CUSTOM_PROPERTIES_FILE_NAME_PREFIX = "CustomProperties_";
    private static final String RULES_FILE_NAME_PREFIX = "Rules_";

    private static final String JSON_FILE_EXTENSION = ".json";

    /**
     * Content-Disposition value; the attachment type asks the client to save the body as a file
     * under the formatted name instead of showing it inline.
     */
    private static final String FILE_FORMAT = "attachment; filename=%s";

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomEntitiesExportController.class);

    /**
     * Source of the alerts that getAlerts and exportALert map; the other two services supply the
     * custom properties, resolve rule names and rules, and produce all JSON text and the zip.
     */
    private final AlertManagementService alertManagementService;

    private final DatabaseCustomPropertiesService databaseCustomPropertiesService;

    private final CustomEntitiesService customEntitiesService;

    /**
     * Initialises a newly created {@link CustomEntitiesExportController} with the given parameters.
     *
     * @param alertManagementService        the {@link AlertManagementService}
     * @param databaseCustomPropertiesService the {@link DatabaseCustomPropertiesService}
     * @param customEntitiesService           the {@link CustomEntitiesService}
     */
    @Autowired
    public CustomEntitiesExportController(
        final AlertManagementService alertManagementService,
        final DatabaseCustomPropertiesService databaseCustomPropertiesService,
        final CustomEntitiesService customEntitiesService
    )
    {
        this.alertManagementService = alertManagementService;
        this.databaseCustomPropertiesService = databaseCustomPropertiesService;
        this.customEntitiesService = customEntitiesService;
    }

    /**
     * {@link GetMapping GET} method to export the existing alerts in a json format file.
     *
     * @return a {@link ResponseEntity} including the alerts as a json format file
     * @throws RepositoryNotAccessibleException the repository is not accessible
     * @throws RepositoryAccessException        an unexpected error occurred while
     *                                          accessing the repository
     */
    @GetMapping("/alerts")
    @ApiOperation("Retrieve all alerts.")
    @ApiResponses({
        @ApiResponse(code = 200, message = "OK"),
        @ApiResponse(code = 400, message = "An error occurred"),
    })
    public ResponseEntity<byte[]> getAlerts() throws RepositoryNotAccessibleException,
        RepositoryAccessException
    {
        // Checked before any repository read, so a non-administrator gets
        // InsufficientRepositoryPrivilegesException and no alert data is loaded.
        validateAdminRights("Export alerts");

        // A databaseId of -1 makes getAlertExportDetail accept every alert, so no element of this
        // list is null and each alert yields one DTO, in the order getAlerts returns them.
        final List<AlertDetailDTO> exportedAlertsDtos =
            Arrays.stream(alertManagementService.getAlerts(getRepository()))
            .map(alert -> getAlertExportDetail(alert, -1)).collect(Collectors.toList());

        String content = customEntitiesService.exportAlerts(exportedAlertsDtos, getRepository());

        // Truncating to milliseconds leaves at most three fraction digits in the ISO-8601 text,
        // and removing every colon keeps that text usable in a file name; all three file endpoints
        // build the stamp the same way.
        final String timestamp = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString().replace(":", "");
        final String fileName =
            ALERTS_FILE_NAME_PREFIX
                + timestamp
                + JSON_FILE_EXTENSION;

        final String responseHeader = String.format(FILE_FORMAT, fileName);

        // Length and body both come from content.getBytes(), so the declared length matches the
        // bytes sent.
        return ResponseEntity
            .ok()
            .header(HttpHeaders.CONTENT_DISPOSITION, responseHeader)
            .contentType(org.springframework.http.MediaType.APPLICATION_JSON)
            .contentLength(content.getBytes().length)
            .body(content.getBytes());

    }

    /**
     * Helper method which maps {@link Alert} to {@link AlertDetailDTO} object.
     *
     * @param alert      an {@link Alert} to be converted
     * @param databaseId the resource id to filter alert, or a negative value to accept any alert
     * @return a {@link AlertDetailDTO AlertDetailDTO} including {@link Alert AlertDetailDTO} details,
     *         or {@code null} if the alert is not explicitly linked to the given resource
     */
    private AlertDetailDTO getAlertExportDetail(Alert alert, int databaseId)
    {
        final AlertDetailDTO exportedAlertDto = new AlertDetailDTO();
        // A negative id disables the filter by starting as found; a non-negative id must equal the
        // database id of one of the alert's EXPLICIT links, so a database linked any other way
        // does not count as a match.
        boolean databaseFound = (databaseId < 0);
        List<Integer> linkedExplicitDatabaseIdList = new ArrayList<>();
        for (DatabaseAlert dbAlert : alert.getDatabaseAlerts())
        {
            if (dbAlert.getLinkType() == AlertLinkType.EXPLICIT)
            {
                linkedExplicitDatabaseIdList.add(dbAlert.getDatabaseId());
                if (!databaseFound && dbAlert.getDatabaseId() == databaseId)
                {
                    databaseFound = true;
                }
            }
        }

        if (databaseFound)
        {
            linkedExplicitDatabaseIdList.sort(Integer::compareTo);
            // Generic properties
            exportedAlertDto.setName(alert.getName());
            AlertParameterDTO parameter = new AlertParameterDTO();
            exportedAlertDto.setTemplate(alert.getTemplate().getTemplateId());
            exportedAlertDto.setAlertParameters(alert.getAlertParameters());
            // The rule id is read only for rule-based alerts, and the service resolves it to a
            // rule name so the export refers to the rule by name rather than by id.
            if (alert.isRuleBased()) {
                exportedAlertDto.setRuleName(customEntitiesService.getRuleName(
                    alert.getRuleId().get()
                ));
            }


            if (alert.isEnabled())
            {
                exportedAlertDto.setActive(true);
            }
            else
            {
                exportedAlertDto.setActive(false);
            }

            // Execution Interval
            AlertExecutionIntervalDTO alertExecutionIntervalDto =
                new AlertExecutionIntervalDTO();
            Integer frequencyValue = 0;
            String frequencyUnits = "";
            // The stored frequency is in minutes and is written in the largest unit that divides
            // it exactly: 2880 gives 2 days, 120 gives 2 hours because 120 % 1440 is not 0, and 90
            // stays 90 minutes. A frequency of 0 passes the first test and is written as 0 days.
            if (alert.getFrequency() % 1440 == 0)
            {
                frequencyValue = alert.getFrequency() / 1440;
                frequencyUnits = "days";
            }
            else if (alert.getFrequency() % 60 == 0)
            {
                frequencyValue = alert.getFrequency() / 60;
                frequencyUnits = "hours";
            }
            else
            {
                frequencyValue = alert.getFrequency();
                frequencyUnits = "minutes";
            }

            alertExecutionIntervalDto.setValue(frequencyValue);
            alertExecutionIntervalDto.setUnits(frequencyUnits);
            exportedAlertDto.setExecutionInterval(alertExecutionIntervalDto);

            // Notification Details
            exportedAlertDto.setNotificationText(alert.getAlertComment());

            // Alert Edit Properties
            exportedAlertDto.setType(alert.getTemplate().getCategory().toString());

            // Output the alert level
            List<AlertLevelDTO> alertLevels = new ArrayList<>();
            Map<String,AlertLevelDTO> descriptionMap = new HashMap<>();
            alert.getLevelMap().entrySet().stream().forEach(entry -> {
                AlertStatus key = entry.getKey();
                AlertLevel value = entry.getValue();
                // A level with neither a minimum nor a maximum is left out, so alertLevels holds
                // only statuses with at least one bound; a level with a single bound keeps null
                // for the other, and the status description becomes the severity text.
                if (value.getLevelMin() != null || value.getLevelMax() != null)
                {
                    AlertLevelDTO alertLevelDTO = new AlertLevelDTO();
                    alertLevelDTO.setLevelMin(value.getLevelMin());
                    alertLevelDTO.setLevelMax(value.getLevelMax());
                    alertLevelDTO.setSeverity(key.getDescription());
                    alertLevels.add(alertLevelDTO);
                }
            });

            exportedAlertDto.setAlertLevelDTO(alertLevels);
            return exportedAlertDto;
        }
        else
        {
            // Reached only with a non-negative databaseId that no explicit link matches; every
            // caller in this class passes -1, so none of them gets null.
            return null;
        }
    }

    /**
     * {@link GetMapping GET} method to export the existing custom properties in a json format file.
     *
     * @return a {@link ResponseEntity} including the custom properties as a json format file
     * @throws RepositoryNotAccessibleException the repository is not accessible
     * @throws RepositoryAccessException        an unexpected error occurred while
     *                                          accessing the repository
     */
    @GetMapping("/customProperties")
    @ApiOperation("Retrieve all custom properties and values.")
    @ApiResponses({
        @ApiResponse(code = 200, message = "OK"),
        @ApiResponse(code = 400, message = "An error occurred"),
    })
    public ResponseEntity<byte[]> getCustomProperties() throws RepositoryNotAccessibleException,
        RepositoryAccessException
    {
        // Same administrator check as the alert export, done before any property is read.
        validateAdminRights("Export Custom Properties");

        List<DatabaseCustomProperty> databaseCustomProperties =
            databaseCustomPropertiesService.getPropertiesValues();

        List<CustomPropertyDTO> propertyDetailDTOValues = new ArrayList<>();
        // Each property becomes one DTO with its name, description and the plain string of every
        // value, in the order getValues yields them; a property with no values gets an empty list.
        databaseCustomProperties.stream().forEach(property -> {
            CustomPropertyDTO customPropertyDTO = new CustomPropertyDTO();
            customPropertyDTO.setName(property.getName());
            customPropertyDTO.setDescription(property.getDescription());
            List<String> values = new ArrayList<>();
            property.getValues().forEach(value ->{
                values.add(value.getValue());
            });

            customPropertyDTO.setValues(values);
            propertyDetailDTOValues.add(customPropertyDTO);
        });

        final String content =
            customEntitiesService.exportCustomValuesAndProperties(propertyDetailDTOValues, getRepository());

        final String timestamp = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString().replace(":", "");
        final String fileName =
            CUSTOM_PROPERTIES_FILE_NAME_PREFIX
                + timestamp
                + JSON_FILE_EXTENSION;
        final String responseHeader = String.format(FILE_FORMAT, fileName);
        return ResponseEntity
            .ok()
            .header(HttpHeaders.CONTENT_DISPOSITION, responseHeader)
            .contentType(org.springframework.http.MediaType.APPLICATION_JSON)
            .contentLength(content.getBytes().length)
            .body(content.getBytes());
    }

    /**
     * {@link GetMapping GET} method to export the existing rules in a json format file.
     *
     * @return a {@link ResponseEntity} including the rules as a json format file
     * @throws RepositoryNotAccessibleException the repository is not accessible
     * @throws RepositoryAccessException        an unexpected error occurred while
     *                                          accessing the repository
     */
    @GetMapping("/rules")
    @ApiOperation("Retrieve all rules.")
    @ApiResponses({
        @ApiResponse(code = 200, message = "OK"),
        @ApiResponse(code = 400, message = "An error occurred"),
    })
    public ResponseEntity<byte[]> getRules() throws RepositoryNotAccessibleException,
        RepositoryAccessException
    {
        validateAdminRights("Export rules");

        // Rules arrive from the service already as DTOs, so no mapping happens here, unlike the
        // alert and property exports.
        final List<RuleDTO> rulesList = customEntitiesService.getRules();

        final String content = customEntitiesService.exportRules(rulesList, getRepository());

        // Timestamp, file name and Content-Disposition header are built exactly as in getAlerts.
        final String timestamp = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString().replace(":", "");
        final String fileName =
            RULES_FILE_NAME_PREFIX
                + timestamp
                + JSON_FILE_EXTENSION;

        final String responseHeader = String.format(FILE_FORMAT, fileName);

        return ResponseEntity
            .ok()
            .header(HttpHeaders.CONTENT_DISPOSITION, responseHeader)
            .contentType(org.springframework.http.MediaType.APPLICATION_JSON)
            .contentLength(content.getBytes().length)
            .body(content.getBytes());
    }

    /**
     * Returns the service's export summary wrapped by buildOkResponse in the common RestResponse
     * envelope, as a JSON body rather than a downloadable file.
     */
    @GetMapping("/summary")
    public ResponseEntity<RestResponse<CustomEntityExportSummaryDTO>> getExportSummary()
    {
        return buildOkResponse(customEntitiesService.getCustomEntityExportSummary());
    }

    /**
     * Overrides the base check so that only the repository's administrator flag decides; the
     * action text goes into InsufficientRepositoryPrivilegesException to name what was refused.
     */
    @Override
    protected void validateAdminRights(final String action)
        throws RepositoryNotAccessibleException, RepositoryAccessException
    {
        final Repository repository = getRepository();

        if (!repository.getIsRepositoryAdministrator())
        {
            throw new InsufficientRepositoryPrivilegesException(repository,
                action
            );

        }
    }

    /**
     * {@link GetMapping GET} method to export alerts, rules and custom properties in a zip format file.
     *
     * @param response the response the zip file is written to
     * @throws RepositoryNotAccessibleException the repository is not accessible
     * @throws RepositoryAccessException        an unexpected error occurred while
     *                                          accessing the repository
     */
    @GetMapping("/zipCustomEntities")
    @ApiOperation("Download zip file.")
    @ApiResponses({
        @ApiResponse(code = 200, message = "OK"),
        @ApiResponse(code = 400, message = "An error occurred"),
    })
    public void getZipFile(HttpServletResponse response) throws RepositoryNotAccessibleException,
        RepositoryAccessException, IOException, IOException {

        // The admin check runs first. The three builder calls are then evaluated left to right,
        // alerts, rules and custom properties, and all finish before the service writes the zip;
        // if any of them throws, the zip call is not made.
        validateAdminRights("Export zip file");
        customEntitiesService.zipExportCustomEntities(
            response,
            exportALert(),
            exportRules(),
            exportCustomProperties()
        );
    }

    /**
     * Export Alerts as json String.
     * @return  String
     * @throws RepositoryAccessException
     * @throws RepositoryNotAccessibleException
     */
    public String exportALert()
        throws RepositoryAccessException, RepositoryNotAccessibleException {
        // Same mapping as getAlerts, with -1 so every alert is kept; when reached through
        // getZipFile, the administrator check has already run.
        final List<AlertDetailDTO> exportedAlertsDtos =
            Arrays.stream(alertManagementService.getAlerts(getRepository()))
                .map(alert -> getAlertExportDetail(alert, -1)).collect(Collectors.toList());

        // Logs the user and the count, then, only for a non-empty list, each exported alert name
        // between marker lines.
        LOGGER.info("User name  :: "+ getRepository().getUserName());
        LOGGER.info("Alert exported count  :: "+ exportedAlertsDtos.size());
        if(exportedAlertsDtos.size() > 0){
            LOGGER.info("---- Exported Alert   ----- ");
            exportedAlertsDtos.stream().forEach(e -> {
                LOGGER.info(e.getName());
            });
            LOGGER.info("--------------------------- ");
        }

        return customEntitiesService.exportAlerts(exportedAlertsDtos, getRepository());
    }

    /**
     * Export Rules as json String.
     * @return String
     * @throws RepositoryAccessException
     * @throws RepositoryNotAccessibleException
     */
    public String exportRules()
        throws RepositoryAccessException, RepositoryNotAccessibleException {

        // Same lookup and JSON step as getRules, with the count and then each rule name logged in
        // between.
        final List<RuleDTO> rulesList = customEntitiesService.getRules();
        LOGGER.info("Rules exported count  :: "+ rulesList.size());
        if(rulesList.size() > 0){
            LOGGER.info("---- Exported Rules   ----- ");
            rulesList.stream().forEach(e -> {
                LOGGER.info(e.getName());
            });
            LOGGER.info("--------------------------- ");
        }
        return customEntitiesService.exportRules(rulesList, getRepository());
    }

    /**
     * Export Custom properties as json String.
     * @return String
     * @throws RepositoryAccessException
     * @throws RepositoryNotAccessibleException
     */
    public String exportCustomProperties()
        throws RepositoryAccessException, RepositoryNotAccessibleException {

        List<DatabaseCustomProperty> databaseCustomProperties =
            databaseCustomPropertiesService.getPropertiesValues();

        List<CustomPropertyDTO> propertyDetailDTOValues = new ArrayList<>();
        // Repeats the property-to-DTO mapping of getCustomProperties; a change to one mapping has
        // to be made in both for the single-file download and the zip entry to stay alike.
        databaseCustomProperties.stream().forEach(property -> {
            CustomPropertyDTO customPropertyDTO = new CustomPropertyDTO();
            customPropertyDTO.setName(property.getName());
            customPropertyDTO.setDescription(property.getDescription());
            List<String> values = new ArrayList<>();
            property.getValues().forEach(value ->{
                values.add(value.getValue());
            });

            customPropertyDTO.setValues(values);
            propertyDetailDTOValues.add(customPropertyDTO);
        });
        // Logs the count, then each property name between marker lines when at least one property
        // was exported.
        LOGGER.info("Custom property exported count  :: "+ propertyDetailDTOValues.size());
        if(propertyDetailDTOValues.size() > 0){
            LOGGER.info("---- Exported Custom Properties   ----- ");
            propertyDetailDTOValues.stream().forEach(e -> {
                LOGGER.info(e.getName());
            });
            LOGGER.info("--------------------------- ");
        }

        // Returns the JSON text that getZipFile passes as the custom properties part of the
        // archive.
        return customEntitiesService.exportCustomValuesAndProperties(
            propertyDetailDTOValues,
            getRepository()
        );
    }

}
