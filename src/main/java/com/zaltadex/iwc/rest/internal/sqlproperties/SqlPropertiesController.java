/*
 * Serves REST endpoints that read and update the stored properties of a SQL statement in one
 * monitored database, keyed by its numeric hash. Each handler first runs the user-manager access
 * guard, then resolves the database from the path id, then calls SqlStatementService with the hash
 * as a decimal string. SqlPropertiesUtils converts between the service's SQLProperties and the
 * SqlPropertiesDTO sent over the wire.
 */
package com.zaltadex.iwc.rest.internal.sqlproperties;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.sqlproperties.domain.SqlPropertiesDTO;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.sqlstatement.exceptions.SQLNamingException;

import io.swagger.annotations.Api;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/databases/{databaseId}/sql-hashes")
@Api(tags = "SQL Properties Controller",
		description = " ")
public class SqlPropertiesController extends DatabaseRestController {

	/**
	 * Injected by qualifier and shared by all three handlers; the controller holds no other state.
	 */
	private final SqlStatementService sqlStatementService;

	@Autowired
	public SqlPropertiesController(@Qualifier("sqlStatementService") SqlStatementService sqlStatementService) {
		this.sqlStatementService = sqlStatementService;
	}

	/**
	 * The "require" query parameter is a list, but only the value "sqlText" is checked, and it
	 * decides whether the service loads the statement text; without it the DTO's sqlText stays
	 * null.
	 */
	@GetMapping("/{sqlHash}/properties")
	public ResponseEntity<RestResponse<SqlPropertiesDTO>> getSqlProperties(@PathVariable("databaseId") int databaseId,
	                                                                       @PathVariable("sqlHash") long sqlHash,
	                                                                       @RequestParam(value = "require",
	                                                                                     required = false,
	                                                                                     defaultValue = "") List<String> require)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		preventUserManagerAccess("Get SQL properties");
		MonitoredDatabase database = getDatabase(databaseId);
		SqlPropertiesDTO dto = SqlPropertiesUtils.convertFromLegacy(
				sqlStatementService.getSQLProperties(database, Long.toString(sqlHash), require.contains("sqlText")));
		// The SQL ID display flag comes from the database settings rather than from the stored
		// properties, so it is set after conversion.
		dto.setShowOracleSqlId(database.getDisplaySqlId());
		return buildOkResponse(dto);
	}

	/**
	 * The target statement is not in the path: its hash and database id travel inside the body and
	 * are copied into SQLProperties by convertToLegacy.
	 */
	@PutMapping("/properties")
	public ResponseEntity<RestResponse<Object>> updateSqlProperties(@PathVariable("databaseId") int databaseId,
	                                                                @RequestBody SqlPropertiesDTO dto)
			throws RepositoryNotAccessibleException, RepositoryAccessException, SQLNamingException {
		preventUserManagerAccess("Update SQL properties");
		MonitoredDatabase database = getDatabase(databaseId);
		sqlStatementService.setSQLProperties(database, SqlPropertiesUtils.convertToLegacy(dto));
		return buildCreatedResponse();
	}

	/**
	 * Same method name as the properties getter but a separate path; returns only the formatted
	 * text of the statement rather than the whole property set.
	 */
	@GetMapping("/{sqlHash}/sql-text")
	public ResponseEntity<RestResponse<String>> getSqlProperties(@PathVariable("databaseId") int databaseId,
	                                                             @PathVariable("sqlHash") long sqlHash)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		preventUserManagerAccess("Get SQL properties text");
		MonitoredDatabase database = getDatabase(databaseId);
		return buildOkResponse(sqlStatementService.getSQLText(database, Long.toString(sqlHash)).getFormattedText());
	}

}
