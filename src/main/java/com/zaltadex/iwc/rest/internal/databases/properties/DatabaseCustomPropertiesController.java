/*
 * Provides the admin endpoints for custom database properties: bulk assignment, create, update,
 * delete, and listing under /databases/properties. Each write handler calls validateAdminRights
 * and turns the request DTOs into the domain inputs of DatabaseCustomPropertiesService before
 * making one service call. The listing handler picks one of three service queries from the
 * "require" parameter. It then trims each value's assignment to the databases the repository
 * currently returns and sorts the DTOs by name.
 */
package com.zaltadex.iwc.rest.internal.databases.properties;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.properties.DatabaseCustomPropertiesService;
import com.zaltadex.iwc.database.properties.domain.AssignmentData;
import com.zaltadex.iwc.database.properties.domain.AssignmentDataKey;
import com.zaltadex.iwc.database.properties.domain.CreateValueData;
import com.zaltadex.iwc.database.properties.domain.DatabaseCustomProperty;
import com.zaltadex.iwc.database.properties.domain.DatabaseCustomPropertyValue;
import com.zaltadex.iwc.database.properties.domain.UpdateDatabaseCustomProperty;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.databases.properties.domain.CreateCustomPropertyWithValuesDto;
import com.zaltadex.iwc.rest.internal.databases.properties.domain.DatabaseCustomPropertyDto;
import com.zaltadex.iwc.rest.internal.databases.properties.domain.DatabaseCustomPropertyValueDto;
import com.zaltadex.iwc.rest.internal.databases.properties.domain.UpdateCustomPropertyWithValuesDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/databases")
public class DatabaseCustomPropertiesController extends DatabaseRestController {

    /**
     * Every read and write in this controller goes through this service.
     */
    private final DatabaseCustomPropertiesService databaseCustomPropertiesService;

    /**
     * These two tokens are the only ones accepted in the "require" query parameter of
     * getProperties.
     */
    private static final String VALUES = "values";
    private static final String ASSIGNMENT = "assignment";

    /**
     * Acts as an allow-list, so a request naming any other token is rejected before any service
     * call.
     */
    private static final Set<String> SUPPORTED_REQUIRE_ALL = Set.of(VALUES, ASSIGNMENT);

    @Autowired
    public DatabaseCustomPropertiesController(DatabaseCustomPropertiesService databaseCustomPropertiesService) {
        this.databaseCustomPropertiesService = databaseCustomPropertiesService;
    }

    @PutMapping("/properties/multiassignment")
    public ResponseEntity<RestResponse<Void>> assignMultipleProperties(
            @RequestBody List<DatabaseCustomPropertyDto> properties) throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Assign multiple custom properties");

        // Entries are keyed by the (property id, value id) pair, and their database-id sets are
        // merged. If two entries for property 5, value 9 carry {1,2} and {2,3}, the key ends up
        // with {1,2,3}.
        Map<AssignmentDataKey, Set<Integer>> assignmentDataMap = new HashMap<>();
        // New values have no id yet, so they are collected separately together with the assignment
        // requested for them.
        List<CreateValueData> newValuesData = new ArrayList<>();

        properties.stream()
                .filter(property -> property.getValues() != null && !property.getValues().isEmpty()) // skip empty properties
                .forEach(property -> property.getValues().forEach(value -> {
                    // The flag alone decides the branch, so an id sent on a new value is ignored.
                    if (value.isNewValue()) {
                        newValuesData.add(new CreateValueData(property.getId(), value.getValue(), value.getAssignment()));
                    } else {
                        assignmentDataMap
                                .computeIfAbsent(new AssignmentDataKey(property.getId(), value.getId()), key -> new HashSet<>())
                                .addAll(Objects.requireNonNullElseGet(value.getAssignment(), HashSet::new));
                    }
                }));

        // The merged existing assignments and the new values go to the service together in one
        // call.
        databaseCustomPropertiesService.assignMultiple(new AssignmentData(assignmentDataMap), newValuesData);
        return buildOkResponse();
    }

    @PostMapping("/properties")
    public ResponseEntity<RestResponse<DatabaseCustomPropertyDto>> createProperty(
            @RequestBody CreateCustomPropertyWithValuesDto property) throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Create database custom property");

        DatabaseCustomProperty createdProperty;
        // A null or empty value list falls back to creating the bare property.
        if (property.getValues() == null || property.getValues().isEmpty()) {
            createdProperty = databaseCustomPropertiesService.createProperty(property.getName(), property.getDescription());
        } else {
            // Only the text of each value is kept; any ids or assignments on the value DTOs are
            // dropped.
            List<String> createdValues = property.getValues().stream()
                    .map(DatabaseCustomPropertyValueDto::getValue)
                    .collect(Collectors.toList());
            createdProperty = databaseCustomPropertiesService.createPropertyWithValues(property.getName(), property.getDescription(), createdValues);
        }
        // The reply omits assignments and is built through buildCreatedResponse, unlike the update
        // endpoint's buildOkResponse.
        return buildCreatedResponse(DatabaseCustomPropertyDto.fromPropertyWithoutAssignment(createdProperty));
    }


    @PutMapping("/properties/{propertyId}")
    public ResponseEntity<RestResponse<DatabaseCustomPropertyDto>> updateProperty(
            @PathVariable("propertyId") long propertyId,
            @RequestBody UpdateCustomPropertyWithValuesDto property
    ) throws RepositoryNotAccessibleException, RepositoryAccessException {
        // New values are deduplicated by text, so ["a","a","b"] adds only "a" and "b".
        List<String> valuesToAdd = property.getValues() != null ? property.getValues().stream().filter(DatabaseCustomPropertyValueDto::isNewValue)
                .map(DatabaseCustomPropertyValueDto::getValue)
                .distinct()
                .collect(Collectors.toList()) : List.of();
        // Existing values are keyed by id. Two entries for id 4 with the same text collapse into
        // one. Entries for id 4 with "x" and "y" raise IllegalArgumentException. Collectors.toMap
        // also throws on a null value text.
        Map<Long, String> existingValues = property.getValues() != null ? property.getValues().stream().filter(Predicate.not(DatabaseCustomPropertyValueDto::isNewValue))
                .collect(Collectors.toMap(DatabaseCustomPropertyValueDto::getId, DatabaseCustomPropertyValueDto::getValue,
                        (a, b) -> {
                            if (Objects.equals(a, b)) {
                                return a;
                            } else {
                                throw new IllegalArgumentException("Conflicting property values");
                            }
                        })) : Map.of();
        // For removals only the ids are used; any other fields on those DTOs are ignored.
        Set<Long> valuesIdsToRemove = property.getValuesToRemove() != null ? property.getValuesToRemove().stream()
                .map(DatabaseCustomPropertyValueDto::getId)
                .collect(Collectors.toSet()) : Set.of();

        // The rights check runs after the three collections above are built, so a
        // conflicting-values error from the body is raised before it.
        validateAdminRights("Update custom database property");
        UpdateDatabaseCustomProperty updatePropertyData = new UpdateDatabaseCustomProperty(
                propertyId,
                property.getName(),
                property.getDescription(),
                valuesToAdd,
                existingValues,
                valuesIdsToRemove
        );
        DatabaseCustomProperty updatedProperty = databaseCustomPropertiesService.updatePropertyWithValues(updatePropertyData);
        return buildOkResponse(DatabaseCustomPropertyDto.fromPropertyWithoutAssignment(updatedProperty));
    }

    /**
     * The path segment binds to a set, so a comma-separated segment such as 1,2,3 deletes several
     * properties, and a repeated id is passed only once. The reply is 204 with no body.
     */
    @DeleteMapping("/properties/{propertyIds}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteProperties(@PathVariable("propertyIds") Set<Long> propertyIds) throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Delete selected custom database properties");
        databaseCustomPropertiesService.deleteProperties(propertyIds);
    }

    @GetMapping("/properties")
    public ResponseEntity<RestResponse<List<DatabaseCustomPropertyDto>>> getProperties(
            @RequestParam(value = "require", required = false, defaultValue = "") Set<String> requireAll
    ) throws RepositoryNotAccessibleException, RepositoryAccessException {
        // An empty require set passes this check. A request such as require=values,foo fails it.
        if (!SUPPORTED_REQUIRE_ALL.containsAll(requireAll)) {
            throw new IllegalArgumentException("Invalid value for require parameter");
        }

        List<DatabaseCustomProperty> properties;
        // The assignment query takes precedence, so require=values,assignment behaves like
        // require=assignment.
        if (requireAll.contains(ASSIGNMENT)) {
            properties = databaseCustomPropertiesService.getPropertiesAssignment();
        } else if (requireAll.contains(VALUES)) {
            properties = databaseCustomPropertiesService.getPropertiesValues();
        } else {
            properties = databaseCustomPropertiesService.getProperties();
        }

        // Holds the ids of the databases the repository returns now. It is used both for trimming
        // and for the unassigned list.
        Set<Integer> databaseIds = Arrays.stream(getRepository().getDatabases()).map(MonitoredDatabase::getId).collect(Collectors.toSet());
        // retainAll changes each returned assignment set in place. With databases {1,2}, an
        // assignment {1,2,99} becomes {1,2}. This relies on every property having a values list
        // and every value an assignment set that can be changed.
        properties.forEach(property -> property.getValues().forEach(value -> value.getAssignment().retainAll(databaseIds)));

        List<DatabaseCustomPropertyDto> propertiesDto;
        // Only this branch adds the list of databases that no value of the property covers.
        if (requireAll.contains(ASSIGNMENT)) {
            propertiesDto = properties.stream()
                    .map(databaseCustomProperty -> {
                        var propertyDto = DatabaseCustomPropertyDto.fromPropertyWithAssignment(databaseCustomProperty);
                        propertyDto.setUnassigned(getUnassignedDatabases(databaseCustomProperty.getValues(), databaseIds));
                        return propertyDto;
                    })
                    .sorted(Comparator.comparing(DatabaseCustomPropertyDto::getName))
                    .collect(Collectors.toList());
        } else {
            propertiesDto = properties.stream()
                    .map(DatabaseCustomPropertyDto::fromPropertyWithoutAssignment)
                    .sorted(Comparator.comparing(DatabaseCustomPropertyDto::getName))
                    .collect(Collectors.toList());
        }

        return buildOkResponse(propertiesDto);
    }

    private Set<Integer> getDatabaseIds() throws RepositoryNotAccessibleException, RepositoryAccessException {
        return getDatabases().stream().map(MonitoredDatabase::getId).collect(Collectors.toSet());
    }

    /**
     * Takes the union of every value's assignment and returns the known database ids outside it.
     * With databases {1,2,3} and values assigned {1} and {3}, the result is [2]. The order follows
     * the iteration of the set, not id order.
     */
    private List<Integer> getUnassignedDatabases(List<DatabaseCustomPropertyValue> values, Set<Integer> databaseIds) {
        Set<Integer> assignedIds = values.stream()
                .map(DatabaseCustomPropertyValue::getAssignment)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        return databaseIds.stream().filter(id -> !assignedIds.contains(id)).collect(Collectors.toList());
    }
}
