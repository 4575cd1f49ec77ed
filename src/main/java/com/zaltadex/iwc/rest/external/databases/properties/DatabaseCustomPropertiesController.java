/*
 * Serves admin-only REST endpoints under /databases for custom database properties: it defines
 * properties, manages their values and assigns values to individual databases. Each handler first
 * calls the inherited validateAdminRights with an action label, then delegates to
 * DatabaseCustomPropertiesService and wraps the result with the inherited response builders. The
 * read endpoints take an optional require query set, which picks what the service loads and
 * whether per-value database assignments are returned. When assignments are requested, the
 * controller itself works out which known databases hold no value of a property, using
 * getDatabaseIds and getUnassignedDatabases. Property lists are sorted by name before they are
 * returned.
 */
package com.zaltadex.iwc.rest.external.databases.properties;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.properties.DatabaseCustomPropertiesService;
import com.zaltadex.iwc.database.properties.domain.DatabaseCustomProperty;
import com.zaltadex.iwc.database.properties.domain.DatabaseCustomPropertyValue;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.external.databases.properties.domain.CreateCustomPropertyDTO;
import com.zaltadex.iwc.rest.external.databases.properties.domain.DatabaseCustomPropertyDTO;
import com.zaltadex.iwc.rest.external.databases.properties.domain.DatabaseCustomPropertyValueDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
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

/**
 * Inherits validateAdminRights, getDatabases and the buildOkResponse and buildCreatedResponse
 * helpers from DatabaseRestController. The Authorization entry declares the Bearer scheme in the
 * Swagger description.
 */
@RestController
@RequestMapping(value = "/databases")
@Api(tags = "Database Custom Properties", description = "Manage database custom properties", authorizations = {@Authorization(value = "Bearer")})
public class DatabaseCustomPropertiesController extends DatabaseRestController {

	// These tokens are compile-time constants so the same strings can be used both in the require
	// checks and inside the @ApiParam text and allowableValues, which accept only constant
	// expressions.
	private static final String VALUES = "values";

	private static final String ASSIGNMENT = "assignment";

	// These are the tokens getProperties accepts; any other token in require makes it throw
	// IllegalArgumentException.
	private static final Set<String> SUPPORTED_REQUIRE_ALL = Set.of(VALUES, ASSIGNMENT);

	// These are the tokens getProperty accepts. Values is not among them, so require=values is
	// rejected on the single-property endpoint.
	private static final Set<String> SUPPORTED_REQUIRE_SINGLE = Set.of(ASSIGNMENT);

	private final DatabaseCustomPropertiesService databaseCustomPropertiesService;

	@Autowired
	public DatabaseCustomPropertiesController(DatabaseCustomPropertiesService databaseCustomPropertiesService) {
		this.databaseCustomPropertiesService = databaseCustomPropertiesService;
	}

	@PostMapping("/properties")
	@ApiResponses(value = {
			@ApiResponse(code = 400, message = "An error occurred")
	})
	@ApiOperation(value = "Create database custom property.")
	public ResponseEntity<RestResponse<DatabaseCustomPropertyDTO>> createProperty(
			@ApiParam(name = "createPropertyInfo",
					value = "The name and optional description of the database custom property.",
					required = true)
			@RequestBody final CreateCustomPropertyDTO dto)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		// The rights check comes before any service call, and every handler in this class keeps
		// that order.
		validateAdminRights("Create database custom property");
		// The new property is mapped without value assignments and sent through the
		// created-response helper.
		return buildCreatedResponse(DatabaseCustomPropertyDTO.fromPropertyWithoutAssignment(
				databaseCustomPropertiesService
						.createProperty(dto.getName(), dto.getDescription())));
	}

	@PutMapping("/properties/{propertyId}")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 400, message = "An error occurred")
	})
	@ApiOperation(value = "Update database custom property.")
	public ResponseEntity<RestResponse<DatabaseCustomPropertyDTO>> updateProperty(
			@ApiParam(value = "The ID of the database custom property.", required = true)
			@PathVariable("propertyId") final long propertyId,
			@ApiParam(name = "createPropertyInfo",
					value = "The new name and optional description of the database custom property.",
					required = true)
			@RequestBody final CreateCustomPropertyDTO dto)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		validateAdminRights("Update custom database property");
		// Name and description are both taken from the body for the property with this ID. The
		// reply uses the same no-assignment mapping as creation.
		return buildOkResponse(DatabaseCustomPropertyDTO.fromPropertyWithoutAssignment(
				databaseCustomPropertiesService
						.updateProperty(propertyId, dto.getName(), dto.getDescription())));
	}

	@DeleteMapping("/properties/{propertyId}")
	@ApiResponses(value = {
			@ApiResponse(code = 204, message = "No content"),
			@ApiResponse(code = 400, message = "An error occurred"),
			@ApiResponse(code = 404, message = "Property not found")
	})
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ApiOperation(value = "Delete database custom property.")
	public void deleteProperty(
			@ApiParam(value = "The ID of the database custom property.", required = true)
			@PathVariable("propertyId") final long propertyId)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		validateAdminRights("Delete custom database property");
		// The handler returns void, so a successful call answers with the NO_CONTENT status set
		// above and no body.
		databaseCustomPropertiesService.deleteProperty(propertyId);
	}

	@PostMapping("/properties/{propertyId}/values")
	@ApiResponses(value = {
			@ApiResponse(code = 400, message = "An error occurred")
	})
	@ApiOperation(value = "Create value for specified property.")
	public ResponseEntity<RestResponse<DatabaseCustomPropertyValueDTO>> createPropertyValue(
			@ApiParam(value = "The ID of the database custom property.", required = true)
			@PathVariable("propertyId") final long propertyId,
			@ApiParam(name = "value", value = "The value to create.", required = true)
			@RequestBody final String value)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		validateAdminRights("Set custom database property value");
		// The whole request body is bound as the value text. The value the service creates is
		// mapped with fromPropertyValue and returned through the created-response helper.
		return buildCreatedResponse(DatabaseCustomPropertyValueDTO
				.fromPropertyValue(databaseCustomPropertiesService.createValue(propertyId, value), false));
	}

	@PutMapping("/properties/values/{valueId}")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 400, message = "An error occurred")
	})
	@ApiOperation(value = "Update value for specific property.")
	public ResponseEntity<RestResponse<String>> updatePropertyValue(
			@ApiParam(value = "The ID of the property value.", required = true)
			@PathVariable("valueId") final long valueId,
			@ApiParam(name = "value", value = "The new value to set.", required = true)
			@RequestBody final String value)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		validateAdminRights("Update property value");
		// Only the stored value's text is returned, not a value DTO, which is why the response
		// payload type is String.
		return buildOkResponse(databaseCustomPropertiesService.updateValue(valueId, value).getValue());
	}

	@DeleteMapping("/properties/values/{valueId}")
	@ApiResponses(value = {
			@ApiResponse(code = 204, message = "Deleted"),
			@ApiResponse(code = 400, message = "An error occurred"),
			@ApiResponse(code = 404, message = "Property not found")
	})
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ApiOperation(value = "Delete database custom property value.")
	public void deletePropertyValue(
			@ApiParam(value = "The ID of the property value.", required = true)
			@PathVariable("valueId") final long valueId)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		validateAdminRights("Delete property value");
		databaseCustomPropertiesService.deleteValue(valueId);
	}

	@PostMapping("/{databaseId}/properties/{propertyId}/values/{valueId}")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 400, message = "An error occurred")
	})
	@ApiOperation(value = "Assign custom property value to database.")
	public ResponseEntity<RestResponse<Void>> assignPropertyValue(
			@ApiParam(value = "The ID of the database to set the property for.", required = true)
			@PathVariable("databaseId") final int databaseId,
			@ApiParam(value = "The ID of the database custom property.", required = true)
			@PathVariable("propertyId") final long propertyId,
			@ApiParam(value = "The ID of value to assign.", required = true)
			@PathVariable("valueId") final long valueId)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		validateAdminRights("Assign custom database property value");
		// The three path IDs go to the service in database, property, value order. The no-argument
		// buildOkResponse then answers with an empty payload.
		databaseCustomPropertiesService.assignValue(databaseId, propertyId, valueId);
		return buildOkResponse();
	}

	@DeleteMapping("/{databaseId}/properties/{propertyId}")
	@ApiResponses(value = {
			@ApiResponse(code = 204, message = "Unassigned"),
			@ApiResponse(code = 400, message = "An error occurred"),
			@ApiResponse(code = 404, message = "Property value not found")
	})
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ApiOperation(value = "Unassign all values for specific custom property from database.")
	public void unassignPropertyValues(
			@ApiParam(value = "The ID of the database to set the property for.", required = true)
			@PathVariable("databaseId") final int databaseId,
			@ApiParam(value = "The ID of the database custom property.", required = true)
			@PathVariable("propertyId") final long propertyId)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		validateAdminRights("Unassign custom database property values");
		// Removes every value of this property from the database, whereas unassignPropertyValue
		// removes only the one value ID it is given.
		databaseCustomPropertiesService.unassignValues(databaseId, propertyId);
	}

	@DeleteMapping("/{databaseId}/properties/{propertyId}/values/{valueId}")
	@ApiResponses(value = {
			@ApiResponse(code = 204, message = "Unassigned"),
			@ApiResponse(code = 400, message = "An error occurred"),
			@ApiResponse(code = 404, message = "Property value not found")
	})
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ApiOperation(value = "Unassign custom property value from database.")
	public void unassignPropertyValue(
			@ApiParam(value = "The ID of the database to set the property for.", required = true)
			@PathVariable("databaseId") final int databaseId,
			@ApiParam(value = "The ID of the database custom property.", required = true)
			@PathVariable("propertyId") final long propertyId,
			@ApiParam(value = "The ID of value to unassign.", required = true)
			@PathVariable("valueId") final long valueId)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		validateAdminRights("Unassign custom database property value");
		databaseCustomPropertiesService.unassignValue(databaseId, propertyId, valueId);
	}

	@GetMapping("/properties")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 400, message = "An error occurred")
	})
	@ApiOperation(value = "Get all available custom database properties.")
	public ResponseEntity<RestResponse<List<DatabaseCustomPropertyDTO>>> getProperties(
			@ApiParam(value = "Enter \"" + VALUES + "\" to return all the possible values of a custom property." +
					"\nEnter \"" + ASSIGNMENT + "\" to return all the possible values of a custom property with their database assignments.",
					allowableValues = VALUES + "," + ASSIGNMENT)
			@RequestParam(value = "require", required = false, defaultValue = "") final Set<String> require)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		validateAdminRights("Get custom database properties");

		// containsAll over an empty require set is true, so leaving require out passes this check
		// and reaches the plain getProperties branch. A set such as {values, foo} fails the check
		// and throws.
		if (!SUPPORTED_REQUIRE_ALL.containsAll(require)) {
			throw new IllegalArgumentException("Invalid value for require parameter");
		}

		List<DatabaseCustomProperty> propertiesValues;
		// VALUES takes priority over ASSIGNMENT when choosing the loader. With
		// require=values,assignment the service's getPropertiesValues runs; with
		// require=assignment alone its getPropertiesAssignment runs.
		if (require.contains(VALUES)) {
			propertiesValues = databaseCustomPropertiesService.getPropertiesValues();
		} else if (require.contains(ASSIGNMENT)) {
			propertiesValues = databaseCustomPropertiesService.getPropertiesAssignment();
		} else {
			propertiesValues = databaseCustomPropertiesService.getProperties();
		}

		List<DatabaseCustomPropertyDTO> properties;
		// How results are mapped depends only on ASSIGNMENT, not on which loader ran. With both
		// tokens, properties loaded by getPropertiesValues are still mapped with assignments and
		// given an unassigned list.
		if (require.contains(ASSIGNMENT)) {
			// The known database IDs are fetched once, before the stream, so every property is
			// compared against the same set without a fetch per property.
			final Set<Integer> databaseIds = getDatabaseIds();
			properties = propertiesValues
					.stream()
					.map(property -> {
						DatabaseCustomPropertyDTO dto = DatabaseCustomPropertyDTO.fromPropertyWithAssignment(property);
						// Unassigned holds the known databases that carry none of this property's
						// values.
						dto.setUnassigned(getUnassignedDatabases(property.getValues(), databaseIds));
						return dto;
					})
					.sorted(Comparator.comparing(DatabaseCustomPropertyDTO::getName))
					.collect(Collectors.toList());
		} else {
			// Without ASSIGNMENT, whichever data was loaded is mapped without assignments and
			// sorted by name.
			properties = propertiesValues
					.stream()
					.map(DatabaseCustomPropertyDTO::fromPropertyWithoutAssignment)
					.sorted(Comparator.comparing(DatabaseCustomPropertyDTO::getName))
					.collect(Collectors.toList());
		}

		return buildOkResponse(properties);
	}

	@GetMapping("/properties/{propertyId}")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 400, message = "An error occurred")
	})
	@ApiOperation(value = "Get details about specific custom database property.")
	public ResponseEntity<RestResponse<DatabaseCustomPropertyDTO>> getProperty(
			@ApiParam(value = "The ID of the database custom property.", required = true)
			@PathVariable("propertyId") final long propertyId,
			@ApiParam(value = "Enter \"" + ASSIGNMENT + "\" to return database assignments for all the property values.",
					allowableValues = ASSIGNMENT)
			@RequestParam(value = "require", required = false, defaultValue = "") final Set<String> require)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		validateAdminRights("Get custom database property");

		// Only assignment is allowed here. An empty set passes, and any other token, values
		// included, throws IllegalArgumentException.
		if (!SUPPORTED_REQUIRE_SINGLE.containsAll(require)) {
			throw new IllegalArgumentException("Invalid value for require parameter");
		}

		DatabaseCustomPropertyDTO dto;
		if (require.contains(ASSIGNMENT)) {
			// The assignment path loads the property through getPropertyAssignment and adds the
			// same unassigned list that getProperties computes, here for a single property.
			DatabaseCustomProperty propertyAssignment = databaseCustomPropertiesService.getPropertyAssignment(propertyId);
			dto = DatabaseCustomPropertyDTO.fromPropertyWithAssignment(propertyAssignment);
			final Set<Integer> databaseIds = getDatabaseIds();
			dto.setUnassigned(getUnassignedDatabases(propertyAssignment.getValues(), databaseIds));
		} else {
			// Without require, the service's getPropertyValues result is mapped without assignment
			// data.
			dto = DatabaseCustomPropertyDTO.fromPropertyWithoutAssignment(
					databaseCustomPropertiesService.getPropertyValues(propertyId));
		}

		return buildOkResponse(dto);
	}

	@GetMapping("/properties/values/{valueId}")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 400, message = "An error occurred")
	})
	@ApiOperation(value = "Get property value DB assignment.")
	public ResponseEntity<RestResponse<Set<Integer>>> getPropertyValueAssignment(
			@ApiParam(value = "The ID of the property value.", required = true)
			@PathVariable("valueId") final long valueId)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		validateAdminRights("Get property value assignment");
		// The reply carries only the set of database IDs, read through getAssignment on the value
		// the service returns.
		return buildOkResponse(databaseCustomPropertiesService
				.getValueAssignment(valueId).getAssignment());
	}

	@GetMapping("/{databaseId}/properties")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 400, message = "An error occurred")
	})
	@ApiOperation(value = "Get all property values for specific database.")
	public ResponseEntity<RestResponse<List<DatabaseCustomPropertyDTO>>> getDatabaseProperties(
			@ApiParam(value = "The ID of the database to get the properties for.", required = true)
			@PathVariable("databaseId") final int databaseId)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		validateAdminRights("Get custom database properties for DB");
		// Returns the properties the service reports for this one database, mapped without
		// assignments and sorted by name.
		return buildOkResponse(databaseCustomPropertiesService.getPropertiesValues(databaseId).stream()
				.map(DatabaseCustomPropertyDTO::fromPropertyWithoutAssignment)
				.sorted(Comparator.comparing(DatabaseCustomPropertyDTO::getName))
				.collect(Collectors.toList()));
	}

	@GetMapping("/{databaseId}/properties/{propertyId}")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 400, message = "An error occurred")
	})
	@ApiOperation(value = "Get all property values for specific database and property.")
	public ResponseEntity<RestResponse<DatabaseCustomPropertyDTO>> getDatabaseProperty(
			@ApiParam(value = "The ID of the database to get the properties for.", required = true)
			@PathVariable("databaseId") final int databaseId,
			@ApiParam(value = "The ID of the database custom property.", required = true)
			@PathVariable("propertyId") final long propertyId)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		validateAdminRights("Get custom database property for DB");
		// Passes the property ID before the database ID to the service, the reverse of the path
		// order.
		return buildOkResponse(DatabaseCustomPropertyDTO.fromPropertyWithoutAssignment(
				databaseCustomPropertiesService.getPropertyValues(propertyId, databaseId)));
	}

	// Collects the IDs of every database returned by the inherited getDatabases into a set, so any
	// duplicate ID appears once. Repository exceptions from that call pass up to the handler.
	private Set<Integer> getDatabaseIds() throws RepositoryNotAccessibleException, RepositoryAccessException {
		return getDatabases().stream()
				.map(MonitoredDatabase::getId)
				.collect(Collectors.toSet());
	}

	// Returns the IDs in databaseIds that no value in values is assigned to. For example, values
	// assigned to {1,2} and {2,5} with databaseIds {1,2,3} give assignedIds {1,2,5} and the result
	// [3]; ID 5 has no effect because it is not in databaseIds. An empty values list returns every
	// ID, and the order follows the iteration of databaseIds, which Collectors.toSet leaves
	// undefined.
	private List<Integer> getUnassignedDatabases(final List<DatabaseCustomPropertyValue> values,
			final Set<Integer> databaseIds) {
		final Set<Integer> assignedIds = values.stream()
				.map(DatabaseCustomPropertyValue::getAssignment)
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
		return databaseIds.stream()
				.filter(id -> !assignedIds.contains(id))
				.collect(Collectors.toList());
	}
}
