/*
 * Converts SQL statement properties in both directions between the service-layer SQLProperties
 * object and the REST SqlPropertiesDTO, using static helpers only.
 */
package com.zaltadex.iwc.rest.internal.sqlproperties;

import com.zaltadex.iwc.rest.internal.sqlproperties.domain.SqlPropertiesDTO;
import com.zaltadex.iwc.sqlstatement.SQLProperties;

public final class SqlPropertiesUtils {

	private SqlPropertiesUtils() {
	}

	public static SqlPropertiesDTO convertFromLegacy(SQLProperties properties) {
		SqlPropertiesDTO dto = new SqlPropertiesDTO();
		dto.setDatabaseId(properties.getDatabaseId());
		// The legacy hash is a string, and Long.parseLong throws NumberFormatException if it is
		// not a plain decimal number.
		dto.setHash(Long.parseLong(properties.getHash()));
		dto.setOracleSqlId(properties.getOracleSqlId());
		dto.setName(properties.getName());
		dto.setDescription(properties.getDescription());
		// Text is copied only when the service loaded it; otherwise the DTO's sqlText stays null.
		if (properties.getSQLText() != null) {
			dto.setSqlText(properties.getSQLText().getFormattedText());
		}
		dto.setRenamingSupported(properties.getCanBeRenamed());
		dto.setMatched(properties.isMatched());
		return dto;
	}

	public static SQLProperties convertToLegacy(SqlPropertiesDTO dto) {
		// A changed name is passed to the constructor as an empty string when cleared and null otherwise;
		// the actual value is applied through the setter afterwards.
		String name = dto.getName();
		if (dto.isNameChanged()) {
			// Example: a name changed to "Q1" gives null here and setName("Q1") below; a name
			// changed to null gives "" here and setName(null) below; an unchanged name passes the
			// DTO value straight through.
			name = dto.getName() != null ? null : "";
		}
		// Same here.
		String description = dto.getDescription();
		if (dto.isDescriptionChanged()) {
			description = dto.getDescription() != null ? null : "";
		}
		SQLProperties properties = new SQLProperties(dto.getDatabaseId(),
		                                             Long.toString(dto.getHash()),
		                                             dto.getOracleSqlId(),
		                                             name,
		                                             description,
		                                             dto.isRenamingSupported(),
		                                             dto.isMatched());
		// Setters run only for flagged fields and only after construction, so unflagged fields
		// keep whatever the constructor stored.
		if (dto.isNameChanged()) {
			properties.setName(dto.getName());
		}
		if (dto.isDescriptionChanged()) {
			properties.setDescription(dto.getDescription());
		}
		return properties;
	}

}
